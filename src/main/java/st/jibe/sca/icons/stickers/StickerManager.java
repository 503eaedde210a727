/*
 * Keeps decoded bitmaps in a memory cache shared by every loader, keyed by URL and size, and falls
 * back to the disk cache on a shared two-thread pool. A load records the URL as the view's latest
 * target. It then shows a cached bitmap at once, or clears the view and either queues a request or
 * starts one; queued requests wait in pending until setPaused(false). Background work is checked
 * against the view's target before fetching and again on the main thread, so stale results are
 * dropped. The sound-stopping call reaches the shared player of PlayerManager.
 */
package st.jibe.sca.icons.stickers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import st.jibe.sca.R;
import st.jibe.sca.icons.recents.RecentsManager;
import st.jibe.sca.util.DiskLruCache;
import st.jibe.sdk.client.chatsession.message.Sticker;

/**
 * Loads sticker images from their URLs into image views, scaled down to a given size. Images are
 * downloaded once into the sticker disk cache, which sticker packs are also installed into, and
 * the decoded bitmaps are kept in memory.
 * <p>
 * A paused loader keeps new requests waiting until it is resumed, for example while a list is
 * flung; a stopped one drops them. A view shows the image it asked for last, so a recycled view
 * never shows the image of its previous row.
 */
public final class StickerManager {

    private static final String TAG = StickerManager.class.getCanonicalName();

    /** The folder of the sticker disk cache, under the app's cache folder. */
    static final String CACHE_FOLDER = "stickers";

    /**
     * Shared by every loader, so at most two fetches or cache openings run at once across all
     * instances.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);
    /**
     * The budget is in bytes, because sizeOf returns each bitmap's byte count: a sixteenth of the
     * heap limit, clamped to Integer.MAX_VALUE because maxMemory is a long. Keys carry the
     * loader's size, so loaders of different sizes never share entries.
     */
    private static final LruCache<String, Bitmap> MEMORY_CACHE =
            new LruCache<String, Bitmap>((int) Math.min(Runtime.getRuntime().maxMemory() / 16, Integer.MAX_VALUE)) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getByteCount();
                }
            };

    /**
     * Created by the first getInstance call and then kept; loaders made by create() are separate
     * from it.
     */
    private static StickerManager sharedInstance;

    private final Context context;
    private final int width;
    private final int height;
    private final HttpDiskCache diskCache;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The URL each view asked for last. */
    private final Map<ImageView, String> targets = new WeakHashMap<ImageView, String>();
    /**
     * Requests made while paused, in arrival order. It may hold several requests for one view, but
     * only the one matching the view's latest URL is shown.
     */
    private final List<Request> pending = new ArrayList<Request>();
    private boolean initialized;
    private boolean paused;
    private boolean stopped;

    private StickerManager(Context context, int width, int height, HttpDiskCache.CacheListener listener) {
        // The application context is kept, so a loader held in a static field does not hold an
        // activity.
        this.context = context.getApplicationContext();
        this.width = width;
        this.height = height;
        this.diskCache = new HttpDiskCache(new HttpDiskCache.CacheConfig(this.context, CACHE_FOLDER));
        if (listener != null) {
            diskCache.setListener(listener);
        }
    }

    /**
     * The loader the sticker picker and the message details share. Its size is set by the first
     * call.
     */
    public static synchronized StickerManager getInstance(Context context, int width, int height) {
        if (sharedInstance == null) {
            sharedInstance = new StickerManager(context, width, height, null);
        }
        return sharedInstance;
    }

    /**
     * The shared loader, at the size of the picker's icons when it does not exist yet.
     */
    public static StickerManager getInstance(Context context) {
        // Used only when the shared loader does not exist yet; otherwise the size it already has
        // stays.
        int size = context.getResources().getDimensionPixelSize(R.dimen.stickers_grid_icon_size);
        return getInstance(context, size, size);
    }

    /**
     * A loader of its own for a screen that shows stickers at another size.
     */
    public static StickerManager create(Context context, int width, int height) {
        return new StickerManager(context, width, height, null);
    }

    /**
     * As {@link #create(Context, int, int)}, telling the listener when an image could not be
     * downloaded.
     */
    public static StickerManager create(Context context, int width, int height, HttpDiskCache.CacheListener listener) {
        return new StickerManager(context, width, height, listener);
    }

    /**
     * Opens the disk cache in the background; loads wait for it. Calling it again does nothing.
     */
    public synchronized void initialize() {
        if (initialized) {
            return;
        }
        // Set under the monitor before the task is queued, so the cache opening is queued only
        // once even with concurrent callers.
        initialized = true;
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                diskCache.init();
            }
        });
    }

    public void init() {
        initialize();
    }

    /**
     * Brings the recently sent stickers into memory in the background, so they show at once.
     */
    public void loadCache() {
        initialize();
        final List<String> urls = new ArrayList<String>();
        // Iterates over a copy of the recents, so changes made to them meanwhile do not disturb
        // the loop.
        for (Sticker sticker : new ArrayList<Sticker>(RecentsManager.getStickerRecents().getCategory())) {
            if (sticker.getImage() != null) {
                urls.add(sticker.getImage().toString());
            }
        }
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                for (String url : urls) {
                    // Skips URLs already decoded at this loader's size; a failed fetch leaves the
                    // URL out of memory, to be tried again later.
                    if (MEMORY_CACHE.get(cacheKey(url)) == null) {
                        fetchBitmap(url);
                    }
                }
            }
        });
    }

    public void preload() {
        loadCache();
    }

    public void loadImage(String url, ImageView view) {
        load(url, view, null);
    }

    public void loadImage(String url, ImageView view, ProgressBar progress) {
        load(url, view, progress);
    }

    public void loadSticker(String url, ImageView view) {
        load(url, view, null);
    }

    public void loadSticker(String url, ImageView view, ProgressBar progress) {
        load(url, view, progress);
    }

    public void loadStickerImage(String url, ImageView view) {
        load(url, view, null);
    }

    /**
     * While paused, new loads wait; resuming starts them.
     */
    public void setPaused(boolean paused) {
        List<Request> resumed = null;
        synchronized (this) {
            this.paused = paused;
            if (!paused && !pending.isEmpty()) {
                // Copied and cleared under the lock, then started outside it, so the monitor is
                // not held while work is handed to the executor.
                resumed = new ArrayList<Request>(pending);
                pending.clear();
            }
        }
        if (resumed != null) {
            for (Request request : resumed) {
                start(request);
            }
        }
    }

    /**
     * A list being flung loads nothing until it settles.
     */
    public void setFlinging(boolean flinging) {
        setPaused(flinging);
    }

    /**
     * While stopped, loads are dropped and views keep the default sticker picture.
     */
    public void setStopped(boolean stopped) {
        synchronized (this) {
            this.stopped = stopped;
        }
        // Only waiting requests are dropped; ones already handed to the executor still run and may
        // set their views.
        if (stopped) {
            clearPending();
        }
    }

    /**
     * Leaving the screen drops the waiting loads; a running one still completes into the cache.
     */
    public void setActive(boolean active) {
        if (!active) {
            clearPending();
        }
    }

    /**
     * Turning playback off stops the sticker sound that is playing in the shared player.
     */
    public void setPlaybackEnabled(boolean enabled) {
        if (!enabled) {
            stopSharedPlayer();
        }
    }

    public synchronized void clearPending() {
        pending.clear();
    }

    /**
     * Writes the disk cache's bookkeeping out; runs in the background.
     */
    public void flush() {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                diskCache.flush();
            }
        });
    }

    private void load(String url, ImageView view, ProgressBar progress) {
        synchronized (targets) {
            // Recorded first, so any earlier request still running for this recycled view stops
            // counting as wanted.
            targets.put(view, url);
        }
        Bitmap cached = MEMORY_CACHE.get(cacheKey(url));
        if (cached != null) {
            // A memory hit is shown at once on the calling thread, without going through the
            // executor.
            show(view, progress, cached);
            return;
        }

        // Removes the previous row's picture while this one loads.
        view.setImageDrawable(null);
        if (progress != null) {
            progress.setVisibility(View.VISIBLE);
        }

        Request request = new Request(url, view, progress);
        synchronized (this) {
            // Stopped takes precedence over paused: the view gets the default picture and nothing
            // is queued.
            if (stopped) {
                showDefault(view, progress);
                return;
            }
            if (paused) {
                pending.add(request);
                return;
            }
        }
        start(request);
    }

    private void start(final Request request) {
        initialize();
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // A view that asked for another image meanwhile is not loaded for this one.
                if (!request.isWanted()) {
                    return;
                }
                final Bitmap bitmap = fetchBitmap(request.url);
                // Views are touched only on the main thread; the second check there catches a view
                // that was rebound during the download.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (request.isWanted()) {
                            if (bitmap != null) {
                                show(request.view, request.progress, bitmap);
                            } else {
                                // A null bitmap, from a failed fetch or an undecodable image,
                                // shows the default picture.
                                showDefault(request.view, request.progress);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Reads the image from the disk cache, downloading it first when it is not there.
     *
     * @return the image scaled to fit this loader's size, or null if it cannot be had
     */
    private Bitmap fetchBitmap(String url) {
        DiskLruCache.Snapshot snapshot = null;
        try {
            // A null snapshot means the entry cannot be had, and nothing is put in memory.
            snapshot = diskCache.getEntry(url);
            if (snapshot == null) {
                return null;
            }
            byte[] data = readAll(snapshot.getInputStream());
            Bitmap bitmap = decode(data, width, height);
            if (bitmap != null) {
                // Only successful decodes are cached, so a failure is tried again on the next
                // load.
                MEMORY_CACHE.put(cacheKey(url), bitmap);
            }
            return bitmap;
        } catch (IOException | IllegalStateException e) {
            Log.e(TAG, "Cannot load sticker " + url, e);
            return null;
        } finally {
            if (snapshot != null) {
                // Closed on every path, including after an exception, so the cache entry is
                // released.
                snapshot.close();
            }
        }
    }

    private String cacheKey(String url) {
        // For example, a 96 by 96 loader and the URL u give the key 96x96:u.
        return width + "x" + height + ":" + url;
    }

    /**
     * Decodes the image at the largest power-of-two reduction that still covers the given size.
     */
    static Bitmap decode(byte[] data, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions into options, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int sampleSize = 1;
        if (width > 0 && height > 0) {
            // The sample size doubles while halving once more still covers both dimensions. A
            // 512x512 image for 128x128 goes 1, 2, 4 and stops because 512/8 = 64 < 128, so it
            // decodes at 128x128. A non-positive width or height decodes at full size. An
            // undecodable array leaves outWidth negative, so the loop never runs and the second
            // decode returns null.
            while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
                sampleSize *= 2;
            }
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        // Reads in 8 KiB chunks until the end of the stream; the stream is not closed here.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    private static void show(ImageView view, ProgressBar progress, Bitmap bitmap) {
        view.setImageBitmap(bitmap);
        if (progress != null) {
            progress.setVisibility(View.GONE);
        }
    }

    private static void showDefault(ImageView view, ProgressBar progress) {
        view.setImageResource(R.drawable.ic_default_sticker);
        if (progress != null) {
            progress.setVisibility(View.GONE);
        }
    }

    private final class Request {
        final String url;
        final ImageView view;
        final ProgressBar progress;

        Request(String url, ImageView view, ProgressBar progress) {
            this.url = url;
            this.view = view;
            this.progress = progress;
        }

        /**
         * Compares with the view's latest URL under the targets lock, because WeakHashMap is not
         * synchronized and load writes it from the caller's thread.
         */
        boolean isWanted() {
            synchronized (targets) {
                return url.equals(targets.get(view));
            }
        }
    }

    private static void stopSharedPlayer() {
        MediaPlayer player = PlayerManager.getInstance().getPlayer();
        try {
            if (player.isPlaying()) {
                player.stop();
            }
        } catch (IllegalStateException e) {
            // Not prepared: nothing plays.
        }
    }
}
