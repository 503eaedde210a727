package st.jibe.sca.util;

import java.util.Comparator;
import java.util.List;

/**
 * Merges two sorted lists
 *
 */
public final class ListMerger {

    /**
     * Merge new items into the arraylist to preserve proper sorted order.
     */
    public static <T> void mergeSorted(final List<T> list, final List<T> newItems,
    		final Comparator<T> comparator) {
        int currentIndex = 0;
        int newIndex = 0;
        // Both lists must already be sorted by comparator. Items equal to existing ones go after
        // them. For example, merging [2] into [1,3] compares 1 then 3, giving [1,2,3].
        while (currentIndex < newItems.size()) {
            if (newIndex == list.size()
            		|| comparator.compare(list.get(newIndex), newItems.get(currentIndex)) > 0) {
                // After an insert, newIndex is advanced too, so the next item is compared past the
                // one just inserted.
                list.add(newIndex, newItems.get(currentIndex++));
            }
            newIndex++;
        }
    }
}
