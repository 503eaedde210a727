/*
 * Keeps decoded bitmaps in one process-wide LRU map keyed by string and measured in bytes rather
 * than entries. getInstance returns null until init has run, and later init calls keep the first
 * cache. Callers read with get, store with put, and drop everything with trimMemory.
 */
package st.jibe.sca.mms.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Memory cache of the images decoded from MMS parts, sized to an eighth of the memory the app
 * may use, and emptied when the system asks the app to trim its memory.
 */
public final class ImageCache {

    private static ImageCache instance;

    private final LruCache<String, Bitmap> cache;

    private ImageCache(int maxBytes) {
        // sizeOf reports each bitmap's byte count, so the limit given to LruCache is a byte
        // budget; the default size of 1 would count bitmaps instead.
        cache = new LruCache<String, Bitmap>(maxBytes) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    public static synchronized void init(Context context) {
        if (instance == null) {
            // maxMemory()/8 is a long, so Math.min caps it at Integer.MAX_VALUE before the cast;
            // for example, a 256 MB heap gives 33554432 bytes.
            instance = new ImageCache((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8));
        }
    }

    public static synchronized ImageCache getInstance() {
        return instance;
    }

    public Bitmap get(String key) {
        return cache.get(key);
    }

    public void put(String key, Bitmap bitmap) {
        cache.put(key, bitmap);
    }

    public void trimMemory() {
        cache.evictAll();
    }
}
