/*
 * Holds one process-wide installer, created by init, with a disk cache over the same folder
 * StickerManager uses and a single worker thread. The constructor queues the cache opening first,
 * and the thread runs tasks in order, so every install runs after it. Each install walks a
 * snapshot of the category, caching every image and sound, then flushes the cache. getInstance
 * returns null before init and after release.
 */
package st.jibe.sca.icons.stickers;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import st.jibe.sca.icons.stickers.catalog.BaseStickerCategory;
import st.jibe.sdk.client.chatsession.message.Sticker;

/**
 * Installs sticker packs: downloads the images and sounds of every sticker of a category into the
 * sticker disk cache, so the pack shows and plays without waiting for the network. Packs are
 * installed one at a time in the background; a sticker that cannot be downloaded is left out and
 * loaded when it is first shown.
 */
public final class StickerPackManager {

    private static final String TAG = StickerPackManager.class.getCanonicalName();

    private static StickerPackManager instance;

    private final HttpDiskCache diskCache;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private StickerPackManager(Context context) {
        diskCache = new HttpDiskCache(new HttpDiskCache.CacheConfig(context.getApplicationContext(),
                StickerManager.CACHE_FOLDER));
        executor.execute(new Runnable() {
            @Override
            public void run() {
                diskCache.init();
            }
        });
    }

    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new StickerPackManager(context);
        }
    }

    public static synchronized StickerPackManager getInstance() {
        return instance;
    }

    /**
     * Starts installing the pack.
     *
     * @return the installation, done when every sticker has been tried
     */
    public Future<?> install(BaseStickerCategory category) {
        // Copied on the caller's thread, so changes made to the category after this call do not
        // affect the install.
        final List<Sticker> stickers = new ArrayList<Sticker>(category);
        return executor.submit(new Runnable() {
            @Override
            public void run() {
                for (Sticker sticker : stickers) {
                    cache(sticker.getImage());
                    cache(sticker.getSound());
                }
                diskCache.flush();
            }
        });
    }

    private void cache(URL url) {
        // A sticker with no image or no sound has a null URL there, and that URL is skipped.
        if (url == null) {
            return;
        }
        try {
            diskCache.ensureCached(url);
        } catch (IOException e) {
            Log.e(TAG, "Cannot install sticker " + url, e);
        }
    }

    /**
     * Ends the installations; ones not yet started are dropped.
     */
    public void release() {
        synchronized (StickerPackManager.class) {
            // Clears the field only while it still points here, so an older instance released late
            // cannot drop a newer one.
            if (instance == this) {
                instance = null;
            }
        }
        // Interrupts the running install and discards queued ones. The executor cannot be
        // restarted, so a later init must create a new instance.
        executor.shutdownNow();
    }
}
