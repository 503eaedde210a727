/*
 * Keeps a copy-on-write list of values for each key in a concurrent map, and drops a key once its
 * list empties. addValue and removeValue are synchronized on the map, so creating and removing a
 * key's list cannot interleave between them; countValues reads without that lock.
 */
package com.brivavex.rcs.core.utils;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MapOfLists<K, V> extends ConcurrentHashMap<K, CopyOnWriteArrayList<V>> {

    private static final long serialVersionUID = 1L;

    public final synchronized V addValue(K key, V value) {
        @SuppressWarnings("unchecked")
        CopyOnWriteArrayList<V> obsoleteInlineWarning = this.get(key);
        CopyOnWriteArrayList<V> list = obsoleteInlineWarning;
        if (list == null) {
            list = new CopyOnWriteArrayList<V>();
            this.put(key, list);
        }
        list.add(value);
        return value;
    }

    public final synchronized boolean removeValue(K key, V value) {
        boolean removed = false;
        List<V> list = this.get(key);
        if (list != null) {
            boolean localRemoved = false;
            do {
                // List.remove drops only the first equal element, so this loops until none is
                // left. For example, [a, a] loses both entries, and the emptied key is removed.
                localRemoved = list.remove(value);
                removed |= localRemoved;
            } while (localRemoved);
            if (list.size() == 0) {
                this.remove(key);
            }
        }
        return removed;
    }

    public final int countValues(K key) {
        int size = 0;
        List<V> list = this.get(key);
        if (list != null) {
            size = list.size();
        }
        return size;
    }
}
