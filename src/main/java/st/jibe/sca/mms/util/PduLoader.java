/*
 * A singleton that loads MmsMessage slideshows by URI on one background thread and keeps up to 50
 * of them in an LRU cache. init creates or replaces the instance; load answers from the cache or
 * queues work on the executor; remove, trimMemory and release manage what is kept. The caller's
 * thread and the executor thread share the cache, and Android's LruCache synchronizes its own
 * operations.
 */
package st.jibe.sca.mms.util;

import android.content.Context;
import android.net.Uri;
import android.util.LruCache;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import st.jibe.sca.mms.model.MmsMessage;

/**
 * Loads stored MMS off the calling thread and keeps the recent slideshows. Callbacks run on the
 * loader's thread, or at once on the caller's when the slideshow is already known.
 */
public final class PduLoader {

    /** A loaded MMS: its URI and, when asked for, its slideshow. */
    public static final class PduLoadResult {
        public final Uri uri;
        public final MmsMessage slideshow;

        public PduLoadResult(Uri uri, MmsMessage slideshow) {
            this.uri = uri;
            this.slideshow = slideshow;
        }
    }

    /**
     * This LruCache keeps the default sizeOf of 1, so the limit counts entries: at most 50
     * slideshows.
     */
    private static final int CACHE_SIZE = 50;
    private static PduLoader instance;

    private final Context context;
    private final LruCache<Uri, MmsMessage> cache = new LruCache<Uri, MmsMessage>(CACHE_SIZE);
    /**
     * A single thread runs the loads one at a time, in the order they were submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private PduLoader(Context context) {
        this.context = context;
    }

    /** Makes the loader of the application; a loader made for another context is released. */
    public static synchronized void init(Context context) {
        // Keyed on the application context when there is one, so calls from different activities
        // of the same app reuse the same loader.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // The comparison is by reference: a loader built for another context is shut down,
        // executor included, before a new one takes its place.
        if (instance != null && instance.context != app) {
            instance.release();
            instance = null;
        }
        if (instance == null) {
            instance = new PduLoader(app);
        }
    }

    public static synchronized PduLoader getInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Loads the MMS at the URI (content://mms/ID). Without withSlideshow only the load is
     * confirmed: a message whose body is not downloaded has no slideshow to read.
     */
    public void load(final Uri uri, final boolean withSlideshow, final MmsCallback callback) {
        MmsMessage known = withSlideshow ? cache.get(uri) : null;
        // Two answers come at once on the caller's thread: a cached slideshow, or, when
        // withSlideshow is false, a null slideshow without touching the provider.
        if (known != null || !withSlideshow) {
            callback.onComplete(new PduLoadResult(uri, known), null);
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                MmsMessage slideshow = null;
                Throwable error = null;
                try {
                    slideshow = MmsMessage.load(context, uri);
                    // Stored only after a successful load; if load returns null, LruCache.put
                    // throws NullPointerException, which is caught below and reported as the
                    // error.
                    cache.put(uri, slideshow);
                } catch (RuntimeException e) {
                    error = e;
                }
                // Runs on the executor thread, so callers that touch the UI must switch threads
                // themselves.
                callback.onComplete(new PduLoadResult(uri, slideshow), error);
            }
        });
    }

    /** The slideshow of the MMS if it has been loaded and is still kept; null otherwise. */
    public MmsMessage getCached(Uri uri) {
        // A null URI returns null here and never reaches LruCache, which rejects null keys.
        return uri == null ? null : cache.get(uri);
    }

    /** Forgets the loaded slideshow of an MMS, which changed or was deleted. */
    public void remove(Uri uri) {
        cache.remove(uri);
    }

    public void trimMemory() {
        cache.evictAll();
    }

    /** Stops the loader thread and forgets the slideshows, when the app ends. */
    public void release() {
        // shutdownNow interrupts a running load and drops queued ones, whose callbacks never run;
        // later loads that need the executor are rejected.
        executor.shutdownNow();
        cache.evictAll();
    }
}
