/*
 * A logging front over android.util.Log that is filtered by one shared level.
 */
package cn.com.lorvatix.sdk.hke.util.log;

import android.util.Log;

/**
 * The SDK's log over android.util.Log. Only messages at or above the level set are written.
 */
public final class Logger {

    /**
     * volatile so a level set on one thread is seen by logging on the others; the default,
     * Log.ERROR, lets only e write.
     */
    private static volatile int logLevel = Log.ERROR;

    /**
     * @param level one of Log's levels, Log.VERBOSE to Log.ASSERT
     */
    public static void setLogLevel(int level) {
        // For example, Log.WARN makes w and e write and keeps d silent, while Log.DEBUG lets all
        // three write.
        logLevel = level;
    }

    /**
     * Whether debug messages are written.
     */
    public static boolean isEnabled() {
        return logLevel <= Log.DEBUG;
    }

    public static void d(String tag, String format, Object... args) {
        if (logLevel <= Log.DEBUG) {
            // The message is formatted only when it will actually be written.
            Log.d(tag, String.format(format, args));
        }
    }

    public static void w(String tag, String format, Object... args) {
        if (logLevel <= Log.WARN) {
            Log.w(tag, String.format(format, args));
        }
    }

    public static void e(String tag, Throwable tr, String format, Object... args) {
        if (logLevel <= Log.ERROR) {
            Log.e(tag, String.format(format, args), tr);
        }
    }

    public static void debug(Class<?> tag, String message) {
        // The message is passed as an argument to "%s", so a percent sign in it is printed instead
        // of being read as a format code.
        d(tag.getSimpleName(), "%s", message);
    }

    public static void error(Class<?> tag, String message) {
        // With a null Throwable only the message is logged.
        e(tag.getSimpleName(), null, "%s", message);
    }

    public static void exception(Class<?> tag, String message, Throwable tr) {
        e(tag.getSimpleName(), tr, "%s", message);
    }
}
