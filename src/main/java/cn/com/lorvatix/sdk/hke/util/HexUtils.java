/*
 * Converts bytes to hex text, two digits per byte with the high digit first, in the case chosen;
 * an empty array gives an empty string.
 */
package cn.com.lorvatix.sdk.hke.util;

public final class HexUtils {

    private static final char[] LOWER = "0123456789abcdef".toCharArray();
    private static final char[] UPPER = "0123456789ABCDEF".toCharArray();

    /**
     * Two hex digits per byte, e.g. {0x0f, (byte) 0xa0} gives "0fa0" or "0FA0".
     */
    public static String toHex(byte[] bytes, boolean upperCase) {
        final char[] digits = upperCase ? UPPER : LOWER;
        final char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask removes sign extension: (byte) 0xa0 is -96, shifting gives -6, masking
            // gives 10, which is 'a'.
            out[i * 2] = digits[(bytes[i] >> 4) & 0x0f];
            out[i * 2 + 1] = digits[bytes[i] & 0x0f];
        }
        return new String(out);
    }
}
