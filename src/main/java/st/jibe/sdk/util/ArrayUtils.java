/*
 * Copies a list of boxed longs into a new long array of the same size and order.
 */
package st.jibe.sdk.util;

import java.util.List;

/**
 * Conversions between lists and the primitive arrays that Binder interfaces carry.
 */
public final class ArrayUtils {

    private ArrayUtils() {
    }

    public static long[] toLongArray(List<Long> values) {
        long[] result = new long[values.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = values.get(i);
        }
        return result;
    }
}
