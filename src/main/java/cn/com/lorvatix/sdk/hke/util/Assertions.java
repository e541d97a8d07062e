/*
 * Precondition helpers that throw the matching unchecked exception. checkNotNull returns its
 * argument, so a check can sit inside an assignment or a call, as in this.x = checkNotNull(x,
 * "x").
 */
package cn.com.lorvatix.sdk.hke.util;

/**
 * Precondition checks. Each throws the standard exception with the given message when it fails.
 */
public final class Assertions {

    public static <T> T checkNotNull(T reference, String message) {
        if (reference == null) {
            throw new NullPointerException(message);
        }
        return reference;
    }

    public static void checkArgument(boolean expression, String message) {
        if (!expression) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void checkState(boolean expression, String message) {
        if (!expression) {
            throw new IllegalStateException(message);
        }
    }
}
