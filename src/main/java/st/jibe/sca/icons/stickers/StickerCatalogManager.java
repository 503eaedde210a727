/*
 * Holds the sticker catalog in memory, saves it by Java serialization to the app's files and
 * refreshes it from an HTTP server. initialize queues a read of the saved file on a single
 * background thread, followed by a fetch when the catalog is no longer valid; a fetched catalog is
 * merged in, saved, and its new or updated categories are installed and marked in
 * ChangedCategoryStore. Listeners hear about loads and changes on the main thread. The catalog
 * reference and the updating flag are guarded by one lock, and file work and fetches run in queue
 * order on the executor.
 */
package st.jibe.sca.icons.stickers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.xmlpull.v1.XmlPullParserException;

import st.jibe.sca.app.UserPreferences;
import st.jibe.sca.icons.recents.RecentsManager;
import st.jibe.sca.icons.stickers.catalog.LocalStickerCatalog;
import st.jibe.sca.icons.stickers.catalog.StickerCatalog;
import st.jibe.sca.icons.stickers.catalog.StickerCatalogParser;
import st.jibe.sca.icons.stickers.catalog.StickerCategory;

/**
 * Keeps the user's sticker catalog: the preset categories and the ones bought in the store. The
 * catalog is saved in the app's files and brought up to date from the sticker server once its
 * validity ends. The server's address is the catalog URL of the chosen sticker environment, or
 * the "stickersCatalogUrl" setting when that is set.
 * <p>
 * Categories that arrive new or updated are installed as packs and counted as changed until the
 * user opens them.
 */
public final class StickerCatalogManager {

    public interface CatalogListener {
        /** The saved catalog has been read. */
        void onCatalogLoaded(LocalStickerCatalog catalog);

        /** Categories were added or updated. */
        void onCatalogChanged(LocalStickerCatalog catalog);
    }

    private static final String TAG = StickerCatalogManager.class.getCanonicalName();
    private static final String CATALOG_FILE = "sticker_catalog";
    /** The setting that overrides the environment's catalog address. */
    public static final String CATALOG_URL_PREFERENCE = "stickersCatalogUrl";
    /**
     * Used for both the connect and the read timeout, fifteen seconds each.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    /**
     * Null until the first initialize.
     */
    private static StickerCatalogManager instance;

    private final Context context;
    private final ChangedCategoryStore changedCategories;
    private final List<CatalogListener> listeners = new CopyOnWriteArrayList<CatalogListener>();
    /**
     * One thread, so the saved-file read, a fetch and the writes run one after another in the
     * order they were queued.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Used to deliver listener calls on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Guards catalog and updating.
     */
    private final Object lock = new Object();
    /** Validity ends at once, so an unread or missing catalog is fetched. */
    private LocalStickerCatalog catalog = new LocalStickerCatalog((byte) 0);
    /**
     * True from the moment a fetch is queued until it ends, so that only one fetch is queued at a
     * time.
     */
    private boolean updating;

    private StickerCatalogManager(Context context) {
        this.context = context.getApplicationContext();
        this.changedCategories = new ChangedCategoryStore(this.context);
    }

    /**
     * Creates the manager if needed, then reads the saved catalog and updates it if stale, in the
     * background.
     */
    public static synchronized void initialize(Context context) {
        // Later calls keep the same manager but queue another read of the saved file.
        if (instance == null) {
            instance = new StickerCatalogManager(context);
        }
        instance.loadSavedCatalog();
    }

    /**
     * Returns null until initialize has been called.
     */
    public static synchronized StickerCatalogManager getInstance() {
        return instance;
    }

    public LocalStickerCatalog getCatalog() {
        synchronized (lock) {
            return catalog;
        }
    }

    public ChangedCategoryStore getChangedCategories() {
        return changedCategories;
    }

    public void addListener(CatalogListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(CatalogListener listener) {
        listeners.remove(listener);
    }

    private void loadSavedCatalog() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // A missing or unreadable file leaves the empty catalog in place, whose validity
                // is already over, so the update below fetches.
                LocalStickerCatalog saved = readCatalog();
                if (saved != null) {
                    synchronized (lock) {
                        catalog = saved;
                    }
                }
                RecentsManager.getStickerRecents().loadFromCatalog(getCatalog());
                notifyListeners(true);
                // Running on the executor, this queues the fetch behind the read, never ahead of
                // it.
                updateIfStale();
            }
        });
    }

    /**
     * Fetches the catalog from the server in the background when the one held is no longer valid
     * and no fetch is running. New and updated categories are merged into it.
     */
    public void updateIfStale() {
        synchronized (lock) {
            // Checking and setting under the lock means two quick callers cannot both queue a
            // fetch.
            if (updating || catalog.isValid()) {
                return;
            }
            updating = true;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    mergeCatalog(fetchCatalog());
                } catch (IOException e) {
                    Log.e(TAG, "Cannot fetch the sticker catalog", e);
                } catch (XmlPullParserException e) {
                    Log.e(TAG, "Cannot read the sticker catalog", e);
                } finally {
                    // The finally clears the flag even when the fetch fails, so a later call can
                    // try again.
                    synchronized (lock) {
                        updating = false;
                    }
                }
            }
        });
    }

    /**
     * Reads the sticker server's catalog.
     *
     * @throws IOException if the server cannot be reached or does not answer with the catalog
     * @throws XmlPullParserException if the catalog is not well formed
     */
    public StickerCatalog fetchCatalog() throws IOException, XmlPullParserException {
        // A malformed address throws MalformedURLException, which is an IOException.
        URL url = new URL(getCatalogUrl());
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        try {
            int status = connection.getResponseCode();
            // A redirect or error status ends here, without reading a body.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("Sticker catalog request to " + url + " answered " + status);
            }
            InputStream in = new BufferedInputStream(connection.getInputStream());
            try {
                return StickerCatalogParser.parse(in);
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    private String getCatalogUrl() {
        String url = PreferenceManager.getDefaultSharedPreferences(context).getString(CATALOG_URL_PREFERENCE, null);
        // An empty setting counts as unset, just as a missing one does.
        if (TextUtils.isEmpty(url)) {
            url = context.getString(UserPreferences.getStickersCatalogEnvironment().getCatalogUrlResId());
        }
        return url;
    }

    private void mergeCatalog(StickerCatalog delta) {
        Set<Integer> updatedIds;
        LocalStickerCatalog local;
        synchronized (lock) {
            local = catalog;
        }
        // Merged outside the lock: the merge waits for the app store, whose answer comes on the
        // main thread, which reads the catalog through this lock.
        updatedIds = local.mergeCatalog(delta);
        // The catalog is saved even when no category changed.
        onCategoriesChanged(local, updatedIds);
    }

    /**
     * Adds a bought or granted category at the front of the catalog; a category already in it is
     * left as it is.
     */
    public void addCategory(StickerCategory category) {
        LocalStickerCatalog local;
        synchronized (lock) {
            local = catalog;
            // Both the check and the insert are done under the lock, so two calls with the same
            // key add the category once.
            if (local.getCategoryByKey(category.getKey()) != null) {
                return;
            }
            local.insertCategory(0, category);
        }
        onCategoriesChanged(local, Collections.singleton(category.getId()));
    }

    private void onCategoriesChanged(final LocalStickerCatalog local, Set<Integer> categoryIds) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                writeCatalog(local);
            }
        });
        // The write above is queued even when no ids are given, so a merge that changed nothing
        // still rewrites the file.
        if (categoryIds.isEmpty()) {
            return;
        }

        StickerPackManager packManager = StickerPackManager.getInstance();
        Set<Integer> installed = new HashSet<Integer>();
        for (StickerCategory category : local.getCategories()) {
            // The installed set lets a category listed twice be installed only once; with no pack
            // manager, nothing is installed, but the categories are still marked.
            if (categoryIds.contains(category.getId()) && installed.add(category.getId()) && packManager != null) {
                packManager.install(category);
            }
        }
        // This runs after the installs have been started, and the change count listeners see
        // includes these ids.
        changedCategories.addAll(categoryIds);
        notifyListeners(false);
    }

    private void notifyListeners(final boolean loaded) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Reads the catalog when the post runs, not when it was queued, so listeners
                // always get the latest one.
                LocalStickerCatalog current = getCatalog();
                for (CatalogListener listener : listeners) {
                    if (loaded) {
                        listener.onCatalogLoaded(current);
                    } else {
                        listener.onCatalogChanged(current);
                    }
                }
            }
        });
    }

    private File getCatalogFile() {
        return new File(context.getFilesDir(), CATALOG_FILE);
    }

    /**
     * Returns null for a missing file, and also for one that cannot be read or holds some other
     * type.
     */
    private LocalStickerCatalog readCatalog() {
        File file = getCatalogFile();
        if (!file.exists()) {
            return null;
        }
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)));
            return (LocalStickerCatalog) in.readObject();
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            Log.e(TAG, "Cannot read the saved sticker catalog", e);
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    private void writeCatalog(LocalStickerCatalog local) {
        File file = getCatalogFile();
        // Written to a side file first and then renamed, so a failed write leaves the previous
        // file as it was.
        File temp = new File(file.getPath() + ".tmp");
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
            // Taking the lock keeps addCategory from inserting while the object is being written
            // out.
            synchronized (lock) {
                out.writeObject(local);
            }
            out.close();
            // Set to null after a successful close so the finally does not close it again.
            out = null;
            if (!temp.renameTo(file)) {
                Log.e(TAG, "Cannot save the sticker catalog to " + file);
            }
        } catch (IOException e) {
            Log.e(TAG, "Cannot save the sticker catalog", e);
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * Swallows the close error because the data is already written, or the failure already logged.
     */
    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing more to do
            }
        }
    }

    /**
     * Forgets the listeners and the catalog held in memory; the next initialize reads the saved
     * catalog again.
     */
    public void reset() {
        listeners.clear();
        synchronized (lock) {
            // The new catalog's validity is already over, so the next update fetches.
            catalog = new LocalStickerCatalog((byte) 0);
        }
    }
}
