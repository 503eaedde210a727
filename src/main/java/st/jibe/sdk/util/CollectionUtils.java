/*
 * Copies any collection of boxed longs into a long array in one pass, in iteration order.
 */
package st.jibe.sdk.util;

import java.util.Collection;

/**
 * Conversions from collections to the primitive arrays that Binder interfaces carry.
 */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    /**
     * @return the values in the collection's iteration order
     */
    public static long[] toLongArray(Collection<Long> values) {
        long[] result = new long[values.size()];
        // A separate index is needed because a collection, unlike a list, has no positional
        // access.
        int i = 0;
        for (Long value : values) {
            result[i++] = value;
        }
        return result;
    }
}
