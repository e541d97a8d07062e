/*
 * Formats error text and raises argument errors with one shared code.
 */
package cn.com.lorvatix.sdk.hke.util;

import cn.com.lorvatix.sdk.hke.HKEException;

public class ErrorUtils {

    /**
     * Produces code:[method]message, so 268500993, "sign", "x" gives 268500993:[sign]x.
     */
    public static String formatErrorMessage(int code, String method, String message) {
        final StringBuilder sb = new StringBuilder();
        sb.append(code);
        sb.append(":");
        sb.append("[");
        sb.append(method);
        sb.append("]");
        sb.append(message);
        return sb.toString();
    }

    /**
     * String.valueOf turns a null value into "null" in the message.
     */
    public static void checkArgument(boolean argument, String method, Object value) throws HKEException {
        if (!argument) {
            // 268500993: 参数错误
            throw new HKEException(268500993,
                    formatErrorMessage(268500993, method, String.valueOf(value)));
        }
    }

}
