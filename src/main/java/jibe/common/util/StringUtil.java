/*
 * A null-safe test: both null and the zero-length string count as empty.
 */
package jibe.common.util;

public final class StringUtil {

    private StringUtil() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }
}
