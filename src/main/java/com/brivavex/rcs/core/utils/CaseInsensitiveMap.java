/*
 * Maps String keys to values while ignoring letter case, storing entries in one array kept sorted
 * by a case-folded hash so that lookups use binary search instead of hash buckets. Every lookup
 * and write runs through searchEntry, which yields a Position holding an index and a found flag.
 * That Position then reads, overwrites, inserts or removes at that index, shifting the array tail
 * with System.arraycopy. size counts the live slots at the front of entries, and modCount is
 * bumped on each insert, removal or clear so that EntryIterator can detect edits made outside it.
 * The entry set is a view over the same array, created on first use.
 */
package com.brivavex.rcs.core.utils;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

public class CaseInsensitiveMap<V> extends AbstractMap implements Serializable {

    private static final long serialVersionUID = 3362718337611953298L;

    private int size = 0;
    private transient int modCount = 0;

    /**
     * Starts with 20 slots, since Math.max(20, 3) is 20. Slots [0, size) stay ordered by
     * CIMEntry.hashCode ascending, with equal hashes adjacent, and slots at index size and above
     * are always null.
     */
    private CIMEntry<V> entries[] = new CIMEntry[Math.max(3 + 17, 3)];
    /**
     * Transient and created lazily in entrySet(), so after deserialization it is rebuilt on
     * demand.
     */
    private transient Set<Entry<String, V>> entrySetCache;

    @Override
    public Object put(Object key, Object value) {
        // Unchecked casts mean a non-String key fails here with ClassCastException before the map
        // changes.
        return putValue((String) key, (V) value);
    }

    private CaseInsensitiveMap(@SuppressWarnings("unused") byte caseInsensitiveHash) {
        /* Do nothing */
    }

    public CaseInsensitiveMap() {
        this((byte) 0);
    }

    @Override
    public void clear() {
        // Only the first size slots can be non-null, so clearing them is enough; the array keeps
        // its current length.
        for (int i = 0; i < size; i++) {
            entries[i] = null;
        }
        size = 0;
        modCount++;
    }

    @Override
    public boolean isEmpty() {
        return size == 0;
    }

    @Override
    public int size() {
        return this.size;
    }

    public final V putValue(String key, V value) {
        int hash = caseInsensitiveHash(key);
        // searchEntry returns either the matching entry's index or the sorted insertion point.
        // storeAt overwrites in the first case and inserts in the second, returning the old value
        // or null.
        return searchEntry(key, hash).storeAt(key, hash, value);
    }

    @Override
    public boolean containsKey(Object key) {
        return locate(key).isFound();
    }

    @Override
    public V get(Object key) {
        return locate(key).getValue2();
    }

    @Override
    public V remove(Object key) {
        return locate(key).removeEntry();
    }

    @Override
    public Set<Entry<String, V>> entrySet() {
        if (this.entrySetCache == null) {
            this.entrySetCache = new EntrySet();
        }
        return this.entrySetCache;
    }

    /**
     * A non-String key can never be stored, so it gets a not-found Position without a search. A
     * null key is searched like any other and hashes to Integer.MIN_VALUE.
     */
    private Position locate(Object key) {
        Position position;
        if ((key == null) || (key instanceof String)) {
            String stringKey = (String) key;
            position = searchEntry(stringKey, caseInsensitiveHash(stringKey));
        } else {
            position = new Position(0, false);
        }
        return position;
    }

    /**
     * Binary search over entries ordered by hash. On a hash hit the scan moves to findInBucket,
     * because several keys can share a hash. On a miss, indexFrom ends at the first slot with a
     * larger hash, which is where a new entry keeps the order. For example, with hashes [5, 9, 14]
     * and key hash 10: guess 1 gives 9 < 10, so from becomes 2; guess 2 gives 14 > 10, so to
     * becomes 1; the loop stops with indexFrom 2.
     */
    private Position searchEntry(String key, int keyHashCode) {
        Position lookup;

        if (size == 0) {
            lookup = new Position(0, false);
        } else {
            // Binary search
            int indexFrom = 0;
            int indexTo = size - 1;
            while (indexFrom <= indexTo) {
                // pick an entry and compare hashcodes
                int guessIndex = indexFrom + indexTo >> 1;
                CIMEntry<V> guessedEntry = entries[guessIndex];
                if (guessedEntry.hashCode < keyHashCode) {
                    indexFrom = guessIndex + 1;
                } else if (guessedEntry.hashCode > keyHashCode) {
                    indexTo = guessIndex - 1;
                } else {
                    lookup = findInBucket(key, keyHashCode, guessIndex);
                    return lookup;
                }
            }
            lookup = new Position(indexFrom, false);
        }

        return lookup;
    }

    /**
     * Walks back to the first entry with this hash, then forward through that run comparing keys
     * while ignoring case. If none matches, the index ends one past the run, so an insert lands
     * after the equal-hash entries and the sort order holds.
     */
    private Position findInBucket(String key, int keyHashCode, int index) {
        Position lookup;
        // Find start of bucket
        int remapIndex = index;
        while ((remapIndex > 0) && (entries[remapIndex - 1].hashCode == keyHashCode)) {
            remapIndex--;
        }
        boolean found;
        for (;;) {
            // try to match the search key to any key in the bucket
            if (entries[remapIndex].matchesKey(key)) {
                found = true;
            } else {
                remapIndex++;
                if ((remapIndex < size) && (entries[remapIndex].hashCode == keyHashCode)) {
                    continue;
                }
                found = false;
            }
            break;
        }
        lookup = new Position(remapIndex, found);
        return lookup;
    }

    /**
     * Same scheme as String.hashCode (h = 31 * h + c), but applied to Character.toLowerCase of
     * each char, so "Abc" and "aBC" hash alike. Overflow wraps around; only the equality and order
     * of the resulting int are used.
     */
    private static int caseInsensitiveHash(String string) {
        int hashCode = 0;
        if (string == null) {
            // A null key gets the smallest int, so if stored it sorts at the start of the array.
            hashCode = Integer.MIN_VALUE;
        } else {
            int length = string.length();
            for (int i = 0; i < length; ++i) {
                char c = string.charAt(i);
                int lowerCaseCharCode = Character.toLowerCase((int) c);
                hashCode = lowerCaseCharCode + (31 * hashCode);
            }
        }
        return hashCode;
    }

    /**
     * hashCode is fixed at creation, while key may later be replaced by storeAt with another
     * spelling of the same key.
     */
    private static class CIMEntry<V> implements Serializable, Entry {

        private static final long serialVersionUID = 6713986085221148350L;

        private String key;

        private final int hashCode;

        V value;

        @Override
        public Object getKey() {
            return rawKey();
        }

        public CIMEntry(String key, int hashCode, V value) {
            super();
            this.key = key;
            this.hashCode = hashCode;
            this.value = value;
        }

        private String rawKey() {
            return key;
        }

        @Override
        public V getValue() {
            return value;
        }

        /**
         * Writes straight into the stored entry, so setValue on an entry obtained from the entry
         * set changes the map without touching modCount.
         */
        @Override
        public Object setValue(Object newValue) {
            Object oldValue = value;
            value = (V) newValue;
            return oldValue;
        }

        final boolean matchesKey(String matchKey) {
            // The identity check covers two null keys; otherwise equalsIgnoreCase is used, which
            // returns false against a null stored key.
            return (matchKey == key) || ((matchKey != null) && matchKey.equalsIgnoreCase(key));
        }

        final boolean matchesValue(Object matchValue) {
            return (matchValue == value) || ((matchValue != null) && matchValue.equals(value));
        }
    }

    /**
     * Tuple defining the position of a {@link CIMEntry entry} in its map
     */
    private final class Position {
        /**
         * When found is true, index is the matched slot; otherwise it is the insertion point. A
         * Position is only meaningful until the next insert or removal shifts the array.
         */
        private final int index;
        private final boolean found;

        Position(int index, boolean found) {
            this.index = index;
            this.found = found;
        }

        final boolean isFound() {
            return found;
        }

        final CIMEntry<V> getEntry() {
            return entries[index];
        }

        final V getValue2() {
            return found ? entries[index].value : null;
        }

        final V removeEntry() {
            Object value = null;
            if (found) {
                value = entries[index].value;
                // Closes the gap by moving the size - index - 1 later entries one slot left. For
                // example, with size 4 and index 1, entries 2 and 3 move to slots 1 and 2, and
                // slot 3 is then nulled.
                System.arraycopy(entries, index + 1, entries, index, size - index - 1);
                entries[--size] = null;
                modCount++;
            }
            return (V) value;
        }

        final V storeAt(String key, int keyHashCode, V newValue) {

            Object oldValue = null;

            if (found) {
                // replace old entry
                CIMEntry<V> entry = entries[index];
                oldValue = entry.value;
                // The caller's spelling replaces the stored key, so the latest put decides what
                // getKey reports. The hash stays valid because matches are only searched among
                // entries with the same hash.
                entry.key = key;
                entry.value = newValue;
            } else {
                // insert new entry
                if (size + 1 == entries.length) {
                    // allocate larger array and insert item in it
                    CIMEntry<V>[] newArr = new CIMEntry[size * 3 / 2 + 1];
                    // Growth happens when the insert would fill the last slot, so a null slot
                    // always remains at the end. The new length is size * 3 / 2 + 1; for example,
                    // 19 entries in 20 slots move into 29. The two copies leave a gap at index for
                    // the new entry.
                    System.arraycopy(entries, 0, newArr, 0, index);
                    System.arraycopy(entries, index, newArr, index + 1, size - index);
                    entries = newArr;
                } else {
                    // shuffle items and insert item
                    System.arraycopy(entries, index, entries, index + 1, size - index);
                }
                // The hash already computed by putValue is stored, so later searches compare ints
                // without rehashing keys.
                CIMEntry<V> entry = new CIMEntry(key, keyHashCode, newValue);
                entries[index] = entry;
                size++;
                modCount++;
            }

            return (V) oldValue;
        }
    }

    /**
     * View backed by the live entries array. contains and remove go through the map's own lookup,
     * so key matching ignores case.
     */
    private final class EntrySet extends AbstractSet {

        @Override
        public final Iterator iterator() {
            return new EntryIterator();
        }

        @Override
        public final int size() {
            return size;
        }

        @Override
        public final void clear() {
            CaseInsensitiveMap.this.clear();
        }

        @Override
        public final boolean contains(Object objChild) {
            boolean contains = false;
            if (objChild instanceof Entry) {
                Entry entryIt = (Entry) objChild;
                // The key is found while ignoring case, then the value must be the same reference
                // or equal. An Entry whose key is not a String or null never matches.
                Position pos = locate(entryIt.getKey());
                if (pos.isFound()) {
                    CIMEntry<V> entryFound = pos.getEntry();
                    contains = entryFound.matchesValue(entryIt.getValue());
                }
            }
            return contains;
        }

        @Override
        public final boolean remove(Object objChild) {
            boolean removed = false;
            if (objChild instanceof Entry) {
                Entry entryIt = (Entry) objChild;
                Position pos = locate(entryIt.getKey());
                if (pos.isFound()) {
                    CIMEntry<V> entryFound = pos.getEntry();
                    // A key match alone is not enough; the entry is removed only when the value
                    // matches too.
                    if (entryFound.matchesValue(entryIt.getValue())) {
                        removed = true;
                        pos.removeEntry();
                    }
                }
            }
            return removed;
        }
    }

    /**
     * Walks the array in hash order and hands out the stored CIMEntry objects themselves.
     * expectedModCount is captured when the iterator is created.
     */
    private final class EntryIterator implements Iterator {

        int cursor;
        int lastReturned = -1;
        int expectedModCount = modCount;

        @Override
        public final boolean hasNext() {
            // hasNext does not check modCount; only next and remove do.
            return cursor < size;
        }

        @Override
        public final Object next() {

            checkModCount();

            if (cursor >= size) {
                throw new NoSuchElementException();
            }

            lastReturned = cursor++;
            return entries[lastReturned];
        }

        @Override
        public final void remove() {

            checkModCount();

            if (lastReturned < 0) {
                throw new NoSuchElementException();
            }

            // Uses the same removal path as map.remove, which bumps modCount; refreshing
            // expectedModCount afterwards keeps this iterator usable.
            new Position(lastReturned, true).removeEntry();
            // entries after the removed one shifted left by one
            cursor = lastReturned;
            // Resetting lastReturned makes a second remove() without an intervening next() throw
            // NoSuchElementException.
            lastReturned = -1;
            expectedModCount = modCount;
        }

        private void checkModCount() {
            if (expectedModCount != modCount) {
                throw new ConcurrentModificationException();
            }
        }
    }
}
