package st.jibe.sca.util;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Handles creation of disk caches for image loaders.
 *
 */
public class DiskCacheManager {

    private static final String TAG = DiskCacheManager.class.getCanonicalName();

    private static volatile DiskCacheManager instance;

    private final HashMap<String, DiskLruCache> caches;

    private DiskCacheManager() {
    	super();
        caches = new HashMap<String, DiskLruCache>(2);
    }

    /**
     * Fetches the singleton instance of <code>DiskCacheManager</code>.
     *
     * @return The singleton instance.
     */
    public static DiskCacheManager getInstance() {
        // This is double-checked locking; the volatile field makes the published instance safe to
        // read without the lock.
        DiskCacheManager inst = instance;
        if (inst == null) {
            synchronized (DiskCacheManager.class) {
                inst = instance;
                if (inst == null) {
                    inst = new DiskCacheManager();
                    instance = inst;
                }
            }
        }

        return inst;
    }

    /**
     * Opens a disk cache at the given <code>directory</code>. If a disk cache was already opened
     * for this directory, that cache is returned.
     *
     * @param directory Directory where the files for this cache should be stored.
     * @param maxSize Maximum number of bytes allowed to be stored in the cache.
     * @return The disk cache for the given <code>directory</code>.
     * @throws IOException If something goes wrong while reading from or writing to the filesystem.
     */
    public synchronized DiskLruCache openCache(final File directory, final long maxSize)
            throws IOException {
        final String path = directory.getAbsolutePath();
        // Caches are keyed by absolute path, so two File objects for the same directory share one
        // cache, and the later maxSize is ignored.
        DiskLruCache cache = caches.get(path);
        if (cache == null) {
            cache = DiskLruCache.a(directory, maxSize);
            caches.put(path, cache);
        }

        return cache;
    }

    /**
     * Closes cache and disk objects.
     */
    public synchronized void closeAll() {
        // Nothing to close when no cache was opened.
        if (caches.isEmpty()) {
            return;
        }

            try {
                // Each entry is removed only after it closes successfully. If an IOException
                // occurs, the remaining caches stay in the map and open.
                final Iterator<String> iter = caches.keySet().iterator();

                while (iter.hasNext()) {
                	final String key = iter.next();

                    final DiskLruCache cache = caches.get(key);
                    cache.close();
                    iter.remove();
                }
            }
            catch (IOException e) {
                // Unable to close the cache; the failure is only reported.
            	Analytics.logException(e);
            }
    }
}
