/*
 * Drives BillingManager against an in-process IInAppBillingService that the application shadow
 * returns for the store's bind intent. Each test builds a manager and idles the main looper so the
 * connection callback runs before the manager is used. The tests cover a refused purchase that
 * starts no store screen, a purchase reported by the store that is listed and then removed by
 * consumption, and an activity result for a request with no purchase in progress being rejected.
 */
package st.jibe.sca.util.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.InAppBillingServiceStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Buying a sticker pack through the app's billing code against the store stand-in, which takes
 * no payment.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {

    private static final String PACK_SKU = "stickers.pack.cats";

    private Application app;
    private InAppBillingServiceStandIn store;

    @Before
    public void bindStore() {
        app = RuntimeEnvironment.getApplication();
        store = new InAppBillingServiceStandIn();
        // The shadow answers only a bind intent equal to this one, so both action and package must
        // match what BillingManager binds with.
        Intent bind = new Intent(IInAppBillingService.BIND_ACTION).setPackage(IInAppBillingService.STORE_PACKAGE);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(IInAppBillingService.STORE_PACKAGE, "BillingService"), store);
    }

    private BillingManager connectedManager() {
        BillingManager manager = new BillingManager(app);
        // The service connection is delivered through the main looper; idling runs it, so the
        // manager is connected when it is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return manager;
    }

    @Test
    public void refusedPurchaseLeavesThePackLocked() {
        BillingManager manager = connectedManager();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final Object[] outcome = new Object[2];

        // The listener is called before launchPurchaseFlow returns, which the reads right after it
        // rely on.
        manager.launchPurchaseFlow(activity, PACK_SKU, new BillingHelper.PurchaseListener() {
            @Override
            public void onPurchaseResult(BillingResult result, Purchase purchase) {
                outcome[0] = result;
                outcome[1] = purchase;
            }
        });

        BillingResult result = (BillingResult) outcome[0];
        assertNotNull(result);
        assertTrue(result.isFailure());
        // The store's refusal code, 3, reaches the result unchanged.
        assertEquals(3, result.getResponse());
        assertNull(outcome[1]);
        // A refused purchase starts no purchase screen for a result.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        BillingInventory inventory = manager.queryPurchases(app);
        assertNotNull(inventory);
        assertNull(inventory.getPurchase(PACK_SKU));
    }

    @Test
    public void onlyAPurchaseTheStoreReportsUnlocksThePackUntilConsumed() {
        // Seeded before the manager connects, so the first query already sees it with purchase
        // time 1234.
        store.addPurchase(PACK_SKU, "token-1", 1234L);
        BillingManager manager = connectedManager();

        Purchase purchase = manager.queryPurchases(app).getPurchase(PACK_SKU);
        assertNotNull(purchase);
        assertEquals(0, purchase.getPurchaseState());
        assertEquals(1234L, purchase.getPurchaseTime());

        // Consuming removes the purchase at the store, so the next query no longer lists the pack.
        manager.consumePurchase(app, purchase);
        assertNull(manager.queryPurchases(app).getPurchase(PACK_SKU));
    }

    @Test
    public void purchaseScreenResultIsOnlyTakenForItsRequest() {
        BillingManager manager = connectedManager();
        // Request code 1 comes with no purchase in progress, so handleActivityResult does not take
        // it and returns false.
        assertTrue(!manager.handleActivityResult(1, Activity.RESULT_OK, new Intent()));
    }
}
