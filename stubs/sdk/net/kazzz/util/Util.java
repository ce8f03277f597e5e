// Stand-in for the FeliCa command library's general helper: only getHexString.
package net.kazzz.util;

/** General helpers. */
public final class Util {
    private Util() {
    }

    /**
     * Uppercase hex with no separators. With no range, the whole array; with range
     * {offset, length}, only that part.
     */
    public static String getHexString(byte[] data, int... range) {
        int offset = 0;
        int length = data.length;
        if (range != null && range.length >= 2) {
            offset = range[0];
            length = range[1];
        }
        StringBuilder sb = new StringBuilder(length * 2);
        for (int i = offset; i < offset + length; i++) {
            sb.append(String.format("%02X", data[i] & 0xFF));
        }
        return sb.toString();
    }
}
