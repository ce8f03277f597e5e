// Stand-in for the FeliCa command library's array helper: only containArray.
package net.kazzz.util;

import java.util.Arrays;

/** Array helpers. */
public final class ArrayUtil {
    private ArrayUtil() {
    }

    /** True when every element of b is also in a (order does not matter). */
    public static boolean containArray(String[] a, String[] b) {
        if (a == null || b == null) {
            return false;
        }
        return Arrays.asList(a).containsAll(Arrays.asList(b));
    }
}
