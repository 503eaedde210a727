package st.jibe.sca.icons.stickers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import st.jibe.sca.icons.stickers.catalog.LocalStickerCatalog;
import st.jibe.sca.icons.stickers.catalog.StickerCategory;

@RunWith(RobolectricTestRunner.class)
public class StickerCatalogManagerTest {
    @Test
    public void catalogFetchedAndPackInstalled() throws Exception {
        final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final int port = server.getAddress().getPort();
        final String base = "http://127.0.0.1:" + port;
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            hits.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
            byte[] body;
            if (path.equals("/catalog")) {
                body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><catalog><refresh>3600</refresh>"
                    + "<category name=\"Cats\" id=\"7\" key=\"cats\" preset=\"true\"><image>" + base + "/cat.png</image>"
                    + "<sticker name=\"Purr\" id=\"71\"><image>" + base + "/purr.png</image><sound>" + base + "/purr.mp3</sound><fallback>" + base + "/f/purr</fallback></sticker>"
                    + "<sticker name=\"Nap\" id=\"72\"><image>" + base + "/nap.png</image><fallback>" + base + "/f/nap</fallback></sticker>"
                    + "</category></catalog>").getBytes("UTF-8");
            } else {
                body = ("data:" + path).getBytes("UTF-8");
            }
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream o = ex.getResponseBody()) { o.write(body); }
        });
        server.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString(StickerCatalogManager.CATALOG_URL_PREFERENCE, base + "/catalog").commit();
            StickerPackManager.init(app);
            StickerCatalogManager.initialize(app);
            StickerCatalogManager manager = StickerCatalogManager.getInstance();
            long deadline = System.currentTimeMillis() + 10000;
            while ((hits.get("/purr.mp3") == null || hits.get("/nap.png") == null) && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
            LocalStickerCatalog catalog = manager.getCatalog();
            StickerCategory cats = catalog.getCategoryByKey("cats");
            assertNotNull(cats);
            assertEquals(2, cats.size());
            assertTrue(catalog.isValid());
            assertEquals(1, manager.getChangedCategories().countChanged());
            // Installed: the cache answers without the server.
            StickerPackManager.getInstance().install(cats).get(5, TimeUnit.SECONDS);
            server.stop(0);
            HttpDiskCache cache = new HttpDiskCache(new HttpDiskCache.CacheConfig(app, "stickers"));
            cache.init();
            assertNotNull(cache.getEntry(base + "/purr.png"));
            assertNotNull(cache.getEntry(base + "/purr.mp3"));
            assertEquals(1, hits.get("/purr.png").get());
            // second manager run reads the saved catalog
            manager.reset();
            StickerCatalogManager.initialize(app);
            deadline = System.currentTimeMillis() + 10000;
            while (manager.getCatalog().getCategoryByKey("cats") == null && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
            }
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(2, manager.getCatalog().getCategoryByKey("cats").size());
            assertEquals(1, hits.get("/catalog").get());
        } finally {
            server.stop(0);
        }
    }
}
