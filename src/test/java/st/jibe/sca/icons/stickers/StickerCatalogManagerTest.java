/*
 * Runs the pack and catalog managers against the TwoUsers server and waits until one category has
 * changed. It checks that only the free pack came in and installs it. It then closes the server
 * and reads the installed images from a fresh disk cache. Finally it resets and reinitializes the
 * manager, with the server gone, to show the catalog is read back from what was saved.
 */
package st.jibe.sca.icons.stickers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import st.jibe.sca.icons.stickers.catalog.LocalStickerCatalog;
import st.jibe.sca.icons.stickers.catalog.StickerCategory;
import st.jibe.sdk.filetransfer.TwoUsers;

/**
 * Job 10: the catalog the network ships gives the user its free pack (not the one for sale),
 * installed so that its stickers show without the server, and kept for the next start.
 */
@RunWith(RobolectricTestRunner.class)
public class StickerCatalogManagerTest {
    @Test
    public void catalogFetchedAndPackInstalled() throws Exception {
        TwoUsers network = new TwoUsers();
        String stickers = network.server.getHttpBase() + "/stickers";
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(StickerCatalogManager.CATALOG_URL_PREFERENCE, stickers + "/catalog").commit();
        // The pack manager is set up before the catalog manager, and install below goes through
        // its instance.
        StickerPackManager.init(app);
        StickerCatalogManager.initialize(app);
        StickerCatalogManager manager = StickerCatalogManager.getInstance();
        // Exactly one changed category: the free pack; the paid one is not counted.
        assertTrue(TwoUsers.await(() -> manager.getChangedCategories().countChanged() == 1));
        LocalStickerCatalog catalog = manager.getCatalog();
        StickerCategory smileys = catalog.getCategoryByKey("smileys");
        assertEquals(2, smileys.size());
        assertNull(catalog.getCategoryByKey("cats"));
        assertTrue(catalog.isValid());
        // Installed: the cache answers without the server.
        StickerPackManager.getInstance().install(smileys).get(5, TimeUnit.SECONDS);
        // The server is closed only after the install has finished, within its 5 second limit, so
        // the cache hits below cannot come from the network.
        network.close();
        // A new cache on the same "stickers" directory reads only what the install wrote to disk.
        HttpDiskCache cache = new HttpDiskCache(new HttpDiskCache.CacheConfig(app, "stickers"));
        cache.init();
        assertNotNull(cache.getEntry(stickers + "/free/smile.png"));
        assertNotNull(cache.getEntry(stickers + "/free/wink.png"));
        // A second manager run reads the saved catalog
        manager.reset();
        // The server is already closed, so the smileys found after this start must come from the
        // saved catalog.
        StickerCatalogManager.initialize(app);
        assertTrue(TwoUsers.await(() -> manager.getCatalog().getCategoryByKey("smileys") != null));
        assertEquals(2, manager.getCatalog().getCategoryByKey("smileys").size());
    }
}
