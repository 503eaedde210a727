package st.jibe.sca.activity.media;

import android.support.v4.util.LruCache;

/**
 * In-memory cache for video durations.
 */
public final class VideoDurationCache extends LruCache {

    /** Singleton instance of the video cache. */
    private static VideoDurationCache instance;

    /** Maximum cache size. */
    private static int maxEntries = 1024;

    // Every entry counts as 4 units of the cache size
    @Override
    protected final int sizeOf(Object key, Object value) {
        // With a fixed weight of 4 and a limit of 1024, the cache holds at most 256 durations, for
        // example 1024 / 4 = 256.
        return 4;
    }

    /**
     * Initialize the video duration cache instance.
     */
    public static void initialize() {
        // Calling again replaces the instance and drops all cached durations.
        instance = new VideoDurationCache();
    }

    /**
     * Get the video duration cache instance.
     *
     * @return Instance
     * @throws IllegalStateException
     *      If not initialized.
     */
    public static VideoDurationCache getInstance() {
        // getInstance is only usable after initialize has run once.
        if (instance == null) {
            throw new IllegalStateException("VideoDurationCache not yet initialized");
        }
        return instance;
    }

    /**
     * Create a new in-memory video duration cache.
     *
     */
    public VideoDurationCache() {
        // maxEntries is read at construction, so a later change only affects instances created
        // afterwards.
        super(maxEntries);
    }

}
