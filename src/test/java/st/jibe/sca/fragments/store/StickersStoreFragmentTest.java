package st.jibe.sca.fragments.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import st.jibe.sca.R;
import st.jibe.sca.activity.StickersActivity;
import st.jibe.sca.app.StatePreferences;
import st.jibe.sca.fragments.ContactsTabFragmentTest;
import st.jibe.sca.icons.stickers.StickerCatalogManager;
import st.jibe.sca.icons.stickers.catalog.StickerCategory;
import st.jibe.sdk.filetransfer.TwoUsers;

/**
 * Job 10: the sticker store lists the pack for sale of the catalog the network ships (not its free
 * pack, which every user has) with the price the phone's app store gives it; the app store takes
 * no payment, so the pack stays locked. Its list ends paging at the catalog's end: after a retry
 * once the app store is back, and past a catalog of two full pages whose first holds the free pack.
 */
@RunWith(RobolectricTestRunner.class)
public class StickersStoreFragmentTest {

    @Test
    public void paidPackListedWithItsPriceStaysLocked() throws Exception {
        try (TwoUsers network = new TwoUsers()) {
            String catalog = network.server.getHttpBase() + "/stickers/catalog";
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString(StickerCatalogManager.CATALOG_URL_PREFERENCE, catalog).commit();
            Application app = ContactsTabFragmentTest.startApp();
            StatePreferences.setSignedUp(true);
            ShadowSettings.setCanDrawOverlays(true);
            shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                    .setIgnoringBatteryOptimizations(app.getPackageName(), true);
            // The user has the free pack
            assertTrue(TwoUsers.await(
                    () -> StickerCatalogManager.getInstance().getCatalog().getCategoryByKey("smileys") != null));
            StickersActivity activity = Robolectric.buildActivity(StickersActivity.class).setup().get();
            ListView list = storeList(activity);
            list.measure(480, 2000);
            list.layout(0, 0, 480, 2000);
            assertEquals(1, list.getAdapter().getCount() - list.getFooterViewsCount());
            assertEquals("Cats", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
            assertEquals("$0.99", ((TextView) list.getChildAt(0).findViewById(R.id.price)).getText().toString());

            list.performItemClick(list.getChildAt(0), 0, 0);
            FragmentManager fragments = activity.getSupportFragmentManager();
            assertTrue(TwoUsers.await(() -> fragments.findFragmentByTag(StickerDetailsFragment.TAG) != null));
            StickerDetailsFragment details = (StickerDetailsFragment) fragments
                    .findFragmentByTag(StickerDetailsFragment.TAG);
            Button buy = (Button) details.getView().findViewById(R.id.btn_purchase);
            assertEquals("$0.99", buy.getText().toString());
            buy.performClick();
            // Refused by the store: still for sale, not unlocked
            assertTrue(TwoUsers.await(() -> app.getString(R.string.stickers_store_purchase_error, "Cats").equals(
                    ShadowToast.getTextOfLatestToast())));
            assertFalse(activity.getStickerCatalog().getCategoryByKey("cats").isPurchased());
            assertEquals("$0.99", buy.getText().toString());

            // The store opened again while the app store can't be reached: the error overlay; its
            // retry, the app store back, lists the one-page catalog and ends paging
            shadowOf(app).setThrowInBindService(new SecurityException("app store unreachable"));
            StickersActivity again = Robolectric.buildActivity(StickersActivity.class).setup().get();
            View overlay = again.findViewById(R.id.error_overlay);
            assertTrue(TwoUsers.await(() -> overlay.getVisibility() == View.VISIBLE));
            shadowOf(app).setThrowInBindService(null);
            again.findViewById(R.id.btn_retry).performClick();
            ListView retried = storeList(again);
            assertEquals("Cats", ((StickerCategory) retried.getItemAtPosition(0)).getName());
            assertTrue(TwoUsers.await(() -> footer(retried).getVisibility() == View.GONE));

            // A catalog of twenty, two pages (the free pack first, then Cats and 18 free packs):
            // scrolled to its end, the 19 packs for sale in order, paging ended with no error
            StringBuilder packs = new StringBuilder();
            List<String> expected = new ArrayList<>(Arrays.asList("Cats"));
            for (int id = 3; id <= 20; id++) {
                packs.append("<category name=\"Pack " + id + "\" id=\"" + id + "\" key=\"pack" + id
                        + "\"><image>{stickers}/free/icon.png</image><storeData><image>{stickers}/free/icon.png</image>"
                        + "</storeData></category>");
                expected.add("Pack " + id);
            }
            byte[] twenty = new String(Files.readAllBytes(Paths.get("stubs/network/data/stickers/catalog")), "UTF-8")
                    .replace("</catalog>", packs + "</catalog>")
                    .replace("{stickers}", network.server.getHttpBase() + "/stickers").getBytes("UTF-8");
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/catalog", exchange -> {
                exchange.sendResponseHeaders(200, twenty.length);
                exchange.getResponseBody().write(twenty);
                exchange.close();
            });
            server.start();
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString(StickerCatalogManager.CATALOG_URL_PREFERENCE,
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/catalog").commit();
            StickersActivity big = Robolectric.buildActivity(StickersActivity.class).setup().get();
            ListView paged = storeList(big);
            assertTrue(TwoUsers.await(() -> {
                paged.setSelection(paged.getCount() - 1);
                paged.measure(480, 2000);
                paged.layout(0, 0, 480, 2000);
                return footer(paged).getVisibility() == View.GONE;
            }));
            server.stop(0);
            List<String> listed = new ArrayList<>();
            for (int i = 0; i < paged.getCount() - paged.getFooterViewsCount(); i++) {
                listed.add(((StickerCategory) paged.getItemAtPosition(i)).getName());
            }
            assertEquals(expected, listed);
            assertEquals(View.GONE, big.findViewById(R.id.error_overlay).getVisibility());
        }
    }

    /** The store screen's list, once its first page is in. */
    private static ListView storeList(StickersActivity activity) throws Exception {
        StickersStoreFragment store = (StickersStoreFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(StickersStoreFragment.TAG);
        assertTrue(TwoUsers.await(() -> store.getListAdapter() != null));
        return store.getListView();
    }

    /** The progress footer under the list (the adapter gives the footer at its last position). */
    private static View footer(ListView list) {
        return list.getAdapter().getView(list.getCount() - 1, null, list).findViewById(R.id.progress_container);
    }
}
