package st.jibe.sca.fragments.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.InAppBillingServiceStandIn;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import st.jibe.sca.R;
import st.jibe.sca.activity.StickersActivity;
import st.jibe.sca.app.StatePreferences;
import st.jibe.sca.fragments.ContactsTabFragmentTest;
import st.jibe.sca.icons.stickers.StickerCatalogManager;

/**
 * Job 10: the sticker store lists a pack of the catalog fetched from the network with the price
 * the app store gives it; the app store takes no payment, so the pack stays locked.
 */
@RunWith(RobolectricTestRunner.class)
public class StickersStoreFragmentTest {

    private static void idle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void paidPackListedWithItsPriceStaysLocked() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().equals("/catalog")
                    ? ("<?xml version=\"1.0\" encoding=\"utf-8\"?><catalog><refresh>3600</refresh>"
                    + "<category name=\"Cats\" id=\"7\" key=\"cats\"><image>" + base + "/cat.png</image>"
                    + "<storeData><description>Purring cats</description><image>" + base + "/cat.png</image></storeData>"
                    + "<sticker name=\"Purr\" id=\"71\"><image>" + base + "/purr.png</image><fallback>" + base
                    + "/f/purr</fallback></sticker></category></catalog>").getBytes("UTF-8")
                    : new byte[] {1};
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            Application app = ContactsTabFragmentTest.startApp();
            StatePreferences.setSignedUp(true);
            ShadowSettings.setCanDrawOverlays(true);
            shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                    .setIgnoringBatteryOptimizations(app.getPackageName(), true);
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString(StickerCatalogManager.CATALOG_URL_PREFERENCE, base + "/catalog").commit();
            // The app store sells the pack for 0.99 and takes no payment
            InAppBillingServiceStandIn store = new InAppBillingServiceStandIn() {
                @Override
                public Bundle getSkuDetails(String packageName, ArrayList<String> skus) {
                    Bundle answer = super.getSkuDetails(packageName, skus);
                    answer.getStringArrayList(DETAILS_LIST).add(
                            "{\"productId\":\"cats\",\"price\":\"$0.99\",\"price_amount_micros\":990000}");
                    return answer;
                }
            };
            Intent bind = new Intent(IInAppBillingService.BIND_ACTION).setPackage(IInAppBillingService.STORE_PACKAGE);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                    new ComponentName(IInAppBillingService.STORE_PACKAGE, "BillingService"), store);

            StickersActivity activity = Robolectric.buildActivity(StickersActivity.class).setup().get();
            idle();
            StickersStoreFragment storeFragment = (StickersStoreFragment) activity.getSupportFragmentManager()
                    .findFragmentByTag(StickersStoreFragment.TAG);
            ListView list = storeFragment.getListView();
            list.measure(480, 2000);
            list.layout(0, 0, 480, 2000);
            assertEquals("Cats", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
            assertEquals("$0.99", ((TextView) list.getChildAt(0).findViewById(R.id.price)).getText().toString());

            list.performItemClick(list.getChildAt(0), 0, 0);
            idle();
            StickerDetailsFragment details = (StickerDetailsFragment) activity.getSupportFragmentManager()
                    .findFragmentByTag(StickerDetailsFragment.TAG);
            Button buy = (Button) details.getView().findViewById(R.id.btn_purchase);
            assertEquals("$0.99", buy.getText().toString());
            buy.performClick();
            idle();
            // Refused by the store: still for sale, not unlocked
            assertFalse(activity.getStickerCatalog().getCategoryByKey("cats").isPurchased());
            assertEquals("$0.99", buy.getText().toString());
        } finally {
            server.stop(0);
        }
    }
}
