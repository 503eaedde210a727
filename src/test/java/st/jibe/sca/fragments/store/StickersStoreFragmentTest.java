/*
 * Runs the sticker store against the local server that TwoUsers starts. The test points the
 * catalog URL preference at that server and starts the app. It then clears the app's gates: signed
 * up, overlay permission, and no battery optimization. Once the free pack is present, it opens
 * StickersActivity, reads the store list, opens the pack's details and tries to buy it. The
 * try-with-resources block closes the server even when an assertion fails.
 */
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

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
import st.jibe.sdk.filetransfer.TwoUsers;

/**
 * Job 10: the sticker store lists the pack for sale of the catalog the network ships (not its free
 * pack, which every user has) with the price the phone's app store gives it; the app store takes
 * no payment, so the pack stays locked.
 */
@RunWith(RobolectricTestRunner.class)
public class StickersStoreFragmentTest {

    @Test
    public void paidPackListedWithItsPriceStaysLocked() throws Exception {
        try (TwoUsers network = new TwoUsers()) {
            String catalog = network.server.getHttpBase() + "/stickers/catalog";
            // Written before startApp, so the app has the test server's catalog URL from its first
            // start.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString(StickerCatalogManager.CATALOG_URL_PREFERENCE, catalog).commit();
            Application app = ContactsTabFragmentTest.startApp();
            // The signed-up state and the two permissions are set before any activity opens, so
            // the app's gates let StickersActivity through.
            StatePreferences.setSignedUp(true);
            ShadowSettings.setCanDrawOverlays(true);
            shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                    .setIgnoringBatteryOptimizations(app.getPackageName(), true);
            // The user has the free pack
            assertTrue(TwoUsers.await(
                    () -> StickerCatalogManager.getInstance().getCatalog().getCategoryByKey("smileys") != null));
            StickersActivity activity = Robolectric.buildActivity(StickersActivity.class).setup().get();
            StickersStoreFragment storeFragment = (StickersStoreFragment) activity.getSupportFragmentManager()
                    .findFragmentByTag(StickersStoreFragment.TAG);
            // The adapter is set only once the catalog and its prices have loaded, so the test
            // waits for it.
            assertTrue(TwoUsers.await(() -> storeFragment.getListAdapter() != null));
            ListView list = storeFragment.getListView();
            // ListView creates its rows only during layout, so the list is measured and laid out
            // by hand before getChildAt is used.
            list.measure(480, 2000);
            list.layout(0, 0, 480, 2000);
            // Footer views are left out of the count, so 1 means the store lists just the paid
            // Cats pack and not the free smileys.
            assertEquals(1, list.getAdapter().getCount() - list.getFooterViewsCount());
            assertEquals("Cats", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
            assertEquals("$0.99", ((TextView) list.getChildAt(0).findViewById(R.id.price)).getText().toString());

            // The click opens the details fragment through a fragment transaction, so it is found
            // by tag only after waiting.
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
            // The pack is checked on the activity's own catalog; the price still on the button
            // shows it is still offered for sale.
            assertFalse(activity.getStickerCatalog().getCategoryByKey("cats").isPurchased());
            assertEquals("$0.99", buy.getText().toString());
        }
    }
}
