/*
 * Wraps one BillingHelper and gives callers blocking purchase, inventory and consume calls on top
 * of it. Each of these calls first runs ensureHelperSetup. If there is no helper yet, or its setup
 * is not done, it disposes the old helper, builds a new one and waits on setupLatch until the
 * setup listener reports back. Query and consume failures are logged, and the query methods then
 * return null rather than throw. handleActivityResult and dispose use whatever helper is current,
 * without that check.
 */
package st.jibe.sca.util.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CountDownLatch;

public class BillingManager {

    private final static String className = BillingManager.class.getCanonicalName();
    /**
     * Counts down when the setup that setupHelperAndWait started reports back.
     */
    private CountDownLatch setupLatch = new CountDownLatch(1);

    private BillingHelper helper;

    public BillingManager() {
    }

    public BillingManager(Context ctx) {
	createHelper(ctx);
    }

    private void createHelper(Context ctx) {
	helper = new BillingHelper(ctx, ServiceConnector.createServiceConnector(ctx));
	// Setup is started without a listener and is not waited for, so the first call through
	// ensureHelperSetup may still find setup not done and rebuild the helper.
	helper.startSetup(null);
    }

    private void setupHelperAndWait(Context ctx) {
	// A CountDownLatch cannot be reset, so each setup gets a fresh one; a reused latch already at
	// zero would let await return before setup finished.
	setupLatch = new CountDownLatch(1);
	helper = new BillingHelper(ctx, ServiceConnector.createServiceConnector(ctx));
	helper.startSetup(new BillingHelper.SetupListener() {

	    @Override
	    public void onSetupFinished(BillingResult result) {
		if (result.isFailure()) {
		    Log.e(className, "Failed to setupInventory, service connection failed");
		}

		// Counted down on failure as well as success, so the waiting thread is released either
		// way.
		setupLatch.countDown();
	    }
	});

	try {
	    // Blocks the calling thread until the listener above runs.
	    setupLatch.await();
	} catch (InterruptedException e) {
	    // interrupted while waiting for setup; continue without it
	}
    }

    private void ensureHelperSetup(Context ctx) {
	if (helper == null || !helper.isSetupDone()) {
	    // The old helper is disposed before the field is replaced.
	    dispose();
	    setupHelperAndWait(ctx);
	}
    }

    public final BillingInventory queryPurchases(Context ctx) {
	ensureHelperSetup(ctx);
	// Setup can still fail after the wait, so this is checked again; on failure the method returns
	// null.
	if (helper.isSetupDone()) {
	    try {
		return helper.queryInventory(false, null);
	    } catch (IabException e) {
		Log.e(className, "Failed to query purchases", e);
	    }
	}

	return null;
    }

    public final BillingInventory queryInventoryWithSkus(Context ctx, List<String> skus) {
	return queryInventoryInternal(ctx, true, skus);
    }

    public final BillingInventory queryInventory(Context ctx) {
	return queryInventoryInternal(ctx, false, null);
    }

    private BillingInventory queryInventoryInternal(Context ctx, boolean querySkuDetails, List<String> skuList) {
	ensureHelperSetup(ctx);
	if (helper.isSetupDone()) {
	    try {
		return helper.queryInventory(querySkuDetails, skuList);
	    } catch (IabException e) {
		Log.e(className, "Failed to query Inventory", e);
	    }
	}

	return null;
    }

    public final void consumePurchase(Context ctx, Purchase purchaseToConsume) {
	ensureHelperSetup(ctx);
	if (helper.isSetupDone()) {
	    try {
		helper.consume(purchaseToConsume);
	    } catch (IabException e) {
		Log.e(className, "Failed to consume purchase " + purchaseToConsume, e);
	    }
	}
    }

    public final void launchPurchaseFlow(Activity activity, String sku, BillingHelper.PurchaseListener listener) {
	ensureHelperSetup(activity);
	helper.launchPurchaseFlow(activity, sku, listener);
    }

    /**
     * Forwards to the current helper with no setup step, unlike the other public calls.
     */
    public final boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
	return helper.handleActivityResult(requestCode, resultCode, data);
    }

    public final void dispose() {
	if (helper != null) {
	    helper.dispose();
	}
    }
}
