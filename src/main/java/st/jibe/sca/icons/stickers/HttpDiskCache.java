package st.jibe.sca.icons.stickers;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import st.jibe.sca.util.Analytics;
import st.jibe.sca.util.DiskCacheManager;
import st.jibe.sca.util.DiskLruCache;
import st.jibe.sca.util.FileUtils;

/**
 * Provides cached connection handling.
 */
public class HttpDiskCache {
    private static final String TAG = HttpDiskCache.class.getCanonicalName();

    private DiskLruCache diskCache;
    private CacheConfig config;

    /**
     * Volatile so the wait loops see the change made by init; they also read it under initLock.
     */
    private volatile boolean initPending = true;
    private final Object initLock = new Object();
    
    private WeakReference<CacheListener> listener = null;

    public static final class CacheConfig {
        public int maxCacheSize = 30 * 1024 * 1024; // 30MB default
        public int maxEntrySize = 512 * 1000; // 500K default
        public File directory;
        
        public CacheConfig(Context context, String folder) {
            directory = FileUtils.getDiskCacheFile(context, folder);
        }
    }
    
    public interface CacheListener {
        void onCacheMiss();
    }

    public HttpDiskCache(CacheConfig config) {
        this.config = config;
    }

    public final void init() {
        synchronized (initLock) {
            if (config.directory != null) {
                File dir = config.directory;
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                // The disk cache is opened only when the disk has more free space than
                // maxCacheSize; otherwise diskCache stays null and lookups return nothing.
                if (dir.getUsableSpace() > config.maxCacheSize) {
                    try {
                        DiskCacheManager manager = DiskCacheManager.getInstance();
                        diskCache = manager.openCache(dir, config.maxCacheSize);
                    } catch (IOException e) {
                        Log.e(TAG, "Error cache initialization", e);
                        Analytics.logException(e);
                        
                        diskCache = null;
                    }
                }

            }

            // This runs even when the directory is null or opening fails, so waiters always wake
            // and never block forever.
            initPending = false;
            initLock.notifyAll();
        }
    }
    
    /**
     * Flushes the disk cache, if it is open.
     */
    public final void flush(){
        synchronized (initLock) {
            try {
                if (diskCache != null) {
                    diskCache.flush();
                }
            } catch (IOException e) {
                Log.e(TAG, "flush - " + e);
            }
        }
    }

    /**
     * Prefetch url resource to cache dir.
     * @throws IOException 
     */
    public final void ensureCached(Object uri) throws IOException {
        synchronized (initLock) {
            
            // Blocks until init has run; interrupts are swallowed, so a thread that calls before
            // init waits until it does.
            while (initPending) {
                try {
                    initLock.wait();
                } catch (InterruptedException e) {
                    // keep waiting until initialization is complete
                }
            }

            String urlString = String.valueOf(uri);
            
            String key = DiskLruCache.hashKey(urlString);
            if (diskCache != null) {
                DiskLruCache.Snapshot snapshot = diskCache.get(key);
                if (snapshot == null) {
                    // The download runs while holding initLock, so all cache access and downloads
                    // are serialized across threads.
                    downloadAndStore(key, urlString);
                } else {
                    // The snapshot is closed at once because only its presence matters; leaving it
                    // open would hold the entry's streams.
                    snapshot.close();
                }
            }
        }
    }
    
    public final void setListener(CacheListener listener) {
        this.listener = new WeakReference<CacheListener>(listener);
    }
    
    /**
     * Returns the cached entry, downloading it first when it is missing.
     * @param url download url
     * @return snapshot of the entry, or null if the cache is not available
     *         or the download failed
     * @throws IOException if an I/O error occurs
     */
    public final DiskLruCache.Snapshot getEntry(String url)
            throws IOException, IllegalStateException {
        String key = DiskLruCache.hashKey(url);
        DiskLruCache.Snapshot value = null;

        synchronized (initLock) {
            // Wait for the cache to be initialized
            while (initPending) {
                try {
                    initLock.wait();
                } catch (InterruptedException e) {
                    // keep waiting until initialization is complete
                }
            }

            if (diskCache != null) { 
                value = diskCache.get(key);
                if (value == null) {
                    // The listener is told of a miss only when the download fails or the entry is
                    // being edited elsewhere, and only if it is still reachable.
                    if(!downloadAndStore(key, url)){
                        if(listener != null){
                            CacheListener l = listener.get();
                            if(l != null){
                                l.onCacheMiss();
                            }
                        }
                    }
                    
                    // Read again after the store, so a failed download returns null rather than a
                    // partial entry.
                    value = diskCache.get(key);
                }
            }
        }

        return value;
    }

    /**
     * Downloads the given URL into a new cache entry
     * @throws IOException if an I/O error occurs
     * @return true if download was successful, false otherwise
     */
    private boolean downloadAndStore(String key, String url) throws IOException {
        if (diskCache != null) {
            DiskLruCache.Editor editor = diskCache.edit(key);
            // edit returns null when the entry is already being edited, and that counts as a
            // failed download.
            if (editor != null) {
                if (downloadToStream(url, editor.newOutputStream())) {
                    editor.commit();
                    return true;
                } else {
                    // Aborting discards the partial write so no truncated entry is committed.
                    editor.abort();
                }
            }
        }

        return false;
    }

    /**
     * Downloads the url to the provided output stream
     * @return true if download was successful, false otherwise
     */
    private boolean downloadToStream(String url, OutputStream outputStream) {
        HttpURLConnection urlConnection = null;
        BufferedOutputStream out = null;
        BufferedInputStream in = null;

        try {
            final URL about = new URL(url);
            urlConnection = (HttpURLConnection) about.openConnection();
            urlConnection.setConnectTimeout(15000);
            urlConnection.setReadTimeout(15000);

            in = new BufferedInputStream(urlConnection.getInputStream(), 8192);
            out = new BufferedOutputStream(outputStream, 8192);

            int t;
            int readCount = 0;
            // Reads one byte at a time through the buffer so the size limit is checked exactly.
            // For example, with 512000 allowed, byte 512001 throws.
            while ((t = in.read()) != -1) {
                readCount++;
                if(readCount > config.maxEntrySize){
                    throw new IllegalStateException("Input stream size is over " +
                            "max allowed: " + config.maxEntrySize + " bytes");
                }
                out.write(t);
            }

            return true;
        } catch (final IOException e) {
            Log.e(TAG, "Error in downloadUrlToStream", e);
            Analytics.logException(e);
        } catch (final IllegalStateException e) {
            Log.e(TAG, "Possible URL injection: " +  url, e);
            Analytics.logException(e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            // Closing out also closes the editor's stream; close errors are ignored because the
            // result is already decided.
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (final IOException e) {
            }
        }
        return false;
    }
}
