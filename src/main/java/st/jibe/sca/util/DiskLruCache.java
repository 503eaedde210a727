/*
 * Keeps files in one directory under the limit maxSize, with an in-memory index of key to length
 * in access order. Open it with a, which rebuilds the index from the files on disk. Read with get,
 * which returns a Snapshot to close. Write with edit, whose Editor streams into key.tmp and on
 * commit renames it over the entry. Every change that adds bytes ends in trimToSize, which deletes
 * the oldest entries not under edit, and all index access is synchronized on the cache.
 */
package st.jibe.sca.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import st.jibe.sca.util.helpers.IoUtils;
import st.jibe.sca.util.helpers.Md5Hasher;

/**
 * A size-bounded cache of files in one directory, one file per key. Entries are kept in access
 * order; when the total size goes over the limit the least recently used ones are deleted. An
 * entry is written through an {@link Editor} into a temporary file that replaces the entry only
 * on commit, so readers never see a partial entry. The access order of entries found on disk when
 * the cache opens is their modification time; a read refreshes that time.
 */
public final class DiskLruCache {

    private static final String TEMP_SUFFIX = ".tmp";

    private final File directory;
    private final long maxSize;
    /**
     * The sum of the lengths in entries, kept in step by every put and removeEntry; temporary
     * files and subdirectories are not counted.
     */
    private long size;
    private boolean closed;

    /** Key to entry size, least recently used first. */
    private final LinkedHashMap<String, Long> entries = new LinkedHashMap<String, Long>(16, 0.75f, true);
    /**
     * Keys with an open Editor; get returns null for them, and trimToSize skips them until the
     * edit ends.
     */
    private final Set<String> editing = new HashSet<String>();

    private DiskLruCache(final File directory, final long maxSize) {
        this.directory = directory;
        this.maxSize = maxSize;
    }

    /**
     * Opens the cache in the directory, creating the directory if needed and taking in the entries
     * already there. Leftover temporary files of unfinished edits are deleted.
     *
     * @throws IOException if the directory cannot be created
     */
    public static DiskLruCache a(final File directory, final long maxSize) throws IOException {
        if (maxSize <= 0) {
            throw new IllegalArgumentException("maxSize <= 0");
        }
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create cache directory " + directory);
        }
        final DiskLruCache cache = new DiskLruCache(directory, maxSize);
        final File[] files = directory.listFiles();
        if (files != null) {
            // Oldest first, so putting the files into the index in this order makes the least
            // recently modified file the first to be evicted.
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(final File lhs, final File rhs) {
                    return Long.compare(lhs.lastModified(), rhs.lastModified());
                }
            });
            for (final File file : files) {
                // Subdirectories are neither indexed nor counted in size.
                if (!file.isFile()) {
                    continue;
                }
                if (file.getName().endsWith(TEMP_SUFFIX)) {
                    file.delete();
                } else {
                    cache.entries.put(file.getName(), file.length());
                    cache.size += file.length();
                }
            }
        }
        // A maxSize smaller than at the last open, or files added outside the cache, is dealt with
        // here by evicting at once.
        cache.trimToSize();
        return cache;
    }

    /**
     * @return the cache key for a URL or other text: its MD5 in hex, which is also a valid file
     * name
     */
    public static String hashKey(final String text) {
        try {
            final String hash = Md5Hasher.md5(text);
            if (hash != null) {
                return hash.toLowerCase(java.util.Locale.US);
            }
        } catch (NoSuchAlgorithmException e) {
            // falls back below
        }
        // Used when MD5 is unavailable or gives null: the hash code as an unsigned decimal, so a
        // hashCode of -1 becomes 4294967295; different texts can share such a key.
        return String.valueOf(text.hashCode() & 0xffffffffL);
    }

    /**
     * @return the total size in bytes of the files in the directory and its subdirectories
     */
    public static long calculateSize(final File directory) {
        long total = 0;
        final File[] files = directory.listFiles();
        if (files != null) {
            for (final File file : files) {
                // Recurses into subdirectories and counts every file, temporary ones too, so the
                // result can differ from the cache's own size.
                total += file.isDirectory() ? calculateSize(file) : file.length();
            }
        }
        return total;
    }

    /**
     * @return a snapshot of the entry, open for reading, or null if there is none or it is being
     * written
     */
    public synchronized Snapshot get(final String key) throws IOException {
        checkNotClosed();
        // A key under edit reads as absent even when a committed value exists, until the edit
        // ends.
        if (!entries.containsKey(key) || editing.contains(key)) {
            return null;
        }
        final File file = new File(directory, key);
        // If the file has vanished, its index entry is dropped so size stops counting it, and the
        // read misses.
        final InputStream in;
        try {
            in = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            // deleted behind the cache's back
            removeEntry(key);
            return null;
        }
        entries.get(key);
        // get() marked the entry as most recently used; the file time keeps that for a reopen
        file.setLastModified(System.currentTimeMillis());
        // The caller owns the open stream and must close the Snapshot, or the file handle stays
        // open.
        return new Snapshot(in);
    }

    /**
     * @return an editor for the entry, or null if another edit of it is in progress
     */
    public synchronized Editor edit(final String key) throws IOException {
        checkNotClosed();
        if (editing.contains(key)) {
            return null;
        }
        // Marking the key here means a second edit gets null until commit or abort; an Editor that
        // is never ended keeps the key locked.
        editing.add(key);
        return new Editor(key);
    }

    /**
     * Brings the cache back within its size, deleting the least recently used entries.
     */
    public synchronized void flush() throws IOException {
        checkNotClosed();
        trimToSize();
    }

    /**
     * Closes the cache. Edits still open are aborted when they end; the cache cannot be used
     * afterwards.
     */
    public synchronized void close() throws IOException {
        if (!closed) {
            // Trims once more so the directory is within the limit at the next open; a second
            // close does nothing.
            trimToSize();
            closed = true;
        }
    }

    private void checkNotClosed() {
        if (closed) {
            throw new IllegalStateException("cache is closed");
        }
    }

    private void trimToSize() {
        final Iterator<Map.Entry<String, Long>> iterator = entries.entrySet().iterator();
        final ArrayList<String> evicted = new ArrayList<String>();
        // Walks oldest first and stops as soon as size fits: with maxSize 100 and entries A=60
        // then B=50, A goes and size becomes 50. Entries under edit are skipped, so size can stay
        // above the limit.
        while (size > maxSize && iterator.hasNext()) {
            final Map.Entry<String, Long> entry = iterator.next();
            if (editing.contains(entry.getKey())) {
                continue;
            }
            size -= entry.getValue();
            evicted.add(entry.getKey());
            iterator.remove();
        }
        // Files are deleted only after the index walk has ended.
        for (final String key : evicted) {
            new File(directory, key).delete();
        }
    }

    private void removeEntry(final String key) {
        // Only the index and size change; the file itself is left to the caller.
        final Long length = entries.remove(key);
        if (length != null) {
            size -= length;
        }
    }

    private synchronized void completeEdit(final Editor editor, final boolean success) {
        editing.remove(editor.key);
        final File temp = editor.tempFile;
        // A commit counts only while the cache is open and after newOutputStream created the temp
        // file; otherwise the temp file is just deleted.
        if (success && !closed && temp.exists()) {
            final File file = new File(directory, editor.key);
            removeEntry(editor.key);
            // File.renameTo may fail when the target exists, so the old entry and its file go
            // first; if the rename still fails, the key is left with no entry.
            file.delete();
            if (temp.renameTo(file)) {
                entries.put(editor.key, file.length());
                size += file.length();
                // Being the newest entry, the one just written is evicted last.
                trimToSize();
                return;
            }
        }
        temp.delete();
    }

    /**
     * A read of one entry; close it when done so the stream is released.
     */
    public static final class Snapshot {
        private final InputStream in;

        private Snapshot(final InputStream in) {
            this.in = in;
        }

        /**
         * @return the stream of the entry's value; close the snapshot when done
         */
        public InputStream getInputStream() {
            return in;
        }

        public void close() {
            IoUtils.closeQuietly(in);
        }
    }

    /**
     * Writes one entry. Exactly one of commit or abort ends the edit.
     */
    public final class Editor {
        private final String key;
        private final File tempFile;
        /**
         * Set before completeEdit so that a second commit or abort throws instead of ending the
         * edit twice.
         */
        private boolean done;

        private Editor(final String key) {
            this.key = key;
            this.tempFile = new File(directory, key + TEMP_SUFFIX);
        }

        /**
         * @return a stream that writes the new value of the entry
         */
        public OutputStream newOutputStream() throws IOException {
            return new FileOutputStream(tempFile);
        }

        /**
         * Makes the written value the entry's value, replacing any earlier one.
         */
        public void commit() throws IOException {
            end(true);
        }

        /**
         * Drops the written value; the entry keeps its earlier value, if any.
         */
        public void abort() throws IOException {
            end(false);
        }

        private void end(final boolean success) {
            if (done) {
                throw new IllegalStateException("edit already ended");
            }
            done = true;
            completeEdit(this, success);
        }
    }
}
