/*
 * Wraps the store's IInAppBillingService, reached through a ServiceConnector. startSetup must
 * succeed first: it sets setupDone, and every other call fetches the service only while that flag
 * is true, reporting RESULT_NOT_SET_UP otherwise. queryInventory and consume run synchronously and
 * throw IabException carrying a response code. A purchase is split in two: launchPurchaseFlow
 * stores the listener and SKU, and handleActivityResult takes them back and reports once. dispose
 * marks the helper unusable and disconnects.
 */
package st.jibe.sca.util.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the app store's billing service: checks that billing is there, reads the user's
 * purchases and item details, buys and consumes items. Only what the store reports counts as
 * bought.
 */
public class BillingHelper {

    private static final String TAG = BillingHelper.class.getCanonicalName();

    public static final int RESULT_OK = IInAppBillingService.RESULT_OK;

    /** The store could not be reached or a call to it failed. */
    public static final int RESULT_REMOTE_EXCEPTION = -1001;
    /** The store's answer could not be read. */
    public static final int RESULT_BAD_RESPONSE = -1002;
    /** The user left the store's purchase screen without buying. */
    public static final int RESULT_USER_CANCELLED = -1005;
    /** The helper is not set up, or its setup failed. */
    public static final int RESULT_NOT_SET_UP = -1008;

    /** Request code of the store's purchase screen. */
    private static final int PURCHASE_REQUEST_CODE = 10001;

    /**
     * Told when setup is over, whether it succeeded or not.
     */
    public interface SetupListener {
        void onSetupFinished(BillingResult result);
    }

    /**
     * Told the outcome of a purchase; the purchase is null unless it succeeded.
     */
    public interface PurchaseListener {
        void onPurchaseResult(BillingResult result, Purchase purchase);
    }

    /**
     * The connector supplies both the bound service and the package name sent with every store
     * call.
     */
    private final ServiceConnector connector;
    /**
     * This flag is written from the connection callback and read by the other methods; volatile
     * makes the write visible to callers on other threads.
     */
    private volatile boolean setupDone;
    /**
     * Checked in the connection callback, so a connection that completes after dispose still
     * reports failure.
     */
    private boolean disposed;
    /**
     * This field and purchasingSku hold the one pending purchase. A second launchPurchaseFlow
     * before the result arrives replaces both.
     */
    private PurchaseListener purchaseListener;
    private String purchasingSku;

    public BillingHelper(Context context, ServiceConnector connector) {
        this.connector = connector;
    }

    /**
     * Connects to the store and checks that it sells to this app. The listener, which may be null,
     * hears the outcome.
     */
    public final void startSetup(final SetupListener listener) {
        // The outcome is decided only in this callback; until it runs, setupDone stays false and
        // every call reports not set up.
        connector.connect(new ServiceConnector.ConnectionListener() {
            @Override
            public void onConnected(IInAppBillingService service) {
                BillingResult result;
                // Disposal is checked before the service, so a disposed helper never reports
                // success even if the service bound.
                if (disposed) {
                    result = new BillingResult(RESULT_NOT_SET_UP, "Billing helper disposed");
                } else if (service == null) {
                    result = new BillingResult(IInAppBillingService.RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device");
                } else {
                    result = checkBillingSupported(service);
                }
                // Each outcome is stored, so a failed later setup clears an earlier success.
                setupDone = result.isSuccess();
                if (listener != null) {
                    listener.onSetupFinished(result);
                }
            }
        });
    }

    private BillingResult checkBillingSupported(IInAppBillingService service) {
        try {
            // The store's own code is kept in the result, so a refusal reports the store's reason
            // rather than a generic one.
            int response = service.isBillingSupported(connector.getPackageName());
            return new BillingResult(response, response == RESULT_OK
                    ? "Setup successful" : "Billing not supported");
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to check billing support", e);
            return new BillingResult(RESULT_REMOTE_EXCEPTION, "RemoteException while setting up billing");
        }
    }

    public final boolean isSetupDone() {
        return setupDone;
    }

    /**
     * Reads the user's purchases and, if asked, the details of the given items.
     *
     * @throws IabException if the helper is not set up or the store fails to answer
     */
    public final BillingInventory queryInventory(boolean querySkuDetails, List<String> moreSkus)
            throws IabException {
        // requireService throws before any store call, so an unset helper never reaches the
        // service.
        IInAppBillingService service = requireService();
        BillingInventory inventory = new BillingInventory();
        String packageName = connector.getPackageName();
        try {
            Bundle purchases = service.getPurchases(packageName);
            checkResponse(purchases, "Error refreshing inventory (querying owned items)");
            ArrayList<String> purchaseData =
                    purchases.getStringArrayList(IInAppBillingService.PURCHASE_DATA_LIST);
            if (purchaseData != null) {
                for (String json : purchaseData) {
                    inventory.addPurchase(new Purchase(json));
                }
            }

            // Details are fetched only when asked for and the SKU list is non-empty; an empty list
            // skips that store call.
            if (querySkuDetails && moreSkus != null && !moreSkus.isEmpty()) {
                Bundle details = service.getSkuDetails(packageName, new ArrayList<String>(moreSkus));
                checkResponse(details, "Error refreshing inventory (querying prices of items)");
                ArrayList<String> detailsList =
                        details.getStringArrayList(IInAppBillingService.DETAILS_LIST);
                if (detailsList != null) {
                    for (String json : detailsList) {
                        inventory.addSkuDetails(new SkuDetails(json));
                    }
                }
            }
        } catch (RemoteException e) {
            throw new IabException(RESULT_REMOTE_EXCEPTION, "Remote exception while refreshing inventory", e);
        } catch (JSONException e) {
            throw new IabException(RESULT_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory", e);
        }
        return inventory;
    }

    /**
     * Uses up a purchase in the store, so that the item can be bought again.
     *
     * @throws IabException if the store refuses or fails
     */
    public final void consume(Purchase purchase) throws IabException {
        IInAppBillingService service = requireService();
        String token = purchase.getToken();
        // A purchase without a token is rejected before contacting the store, which consumes by
        // token.
        if (token == null || token.length() == 0) {
            throw new IabException(RESULT_BAD_RESPONSE, "PurchaseInfo is missing token for sku: " + purchase.getSku());
        }
        try {
            int response = service.consumePurchase(connector.getPackageName(), token);
            // Any non-OK code the store returns is thrown as that code, so callers can tell the
            // store's reasons apart.
            if (response != RESULT_OK) {
                throw new IabException(response, "Error consuming sku " + purchase.getSku());
            }
        } catch (RemoteException e) {
            throw new IabException(RESULT_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase, e);
        }
    }

    /**
     * Asks the store to sell the item. The store's purchase screen is started for a result, which
     * the activity hands to handleActivityResult; a refusal reaches the listener at once.
     */
    public final void launchPurchaseFlow(Activity activity, String sku, PurchaseListener listener) {
        // This is the same check requireService makes, but a failure here goes to the listener
        // instead of being thrown.
        IInAppBillingService service = setupDone ? connector.getService() : null;
        if (service == null) {
            listener.onPurchaseResult(new BillingResult(RESULT_NOT_SET_UP, "Billing is not set up"), null);
            return;
        }
        try {
            Bundle buyIntentBundle = service.getBuyIntent(connector.getPackageName(), sku);
            // getResponseCode maps a null bundle or a missing code to RESULT_BAD_RESPONSE, which
            // then goes to the listener as a refusal.
            int response = getResponseCode(buyIntentBundle);
            if (response != RESULT_OK) {
                Log.e(TAG, "Unable to buy item, Error response: " + response);
                listener.onPurchaseResult(new BillingResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(IInAppBillingService.BUY_INTENT);
            // Listener and SKU are stored before the screen starts, because the result comes back
            // later through handleActivityResult.
            purchaseListener = listener;
            purchasingSku = sku;
            // The fixed request code is what handleActivityResult uses to recognize this screen's
            // result.
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), PURCHASE_REQUEST_CODE,
                    new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            Log.e(TAG, "SendIntentException while launching purchase flow for sku " + sku, e);
            // No result will come back, so the listener is dropped and is called here instead.
            purchaseListener = null;
            listener.onPurchaseResult(new BillingResult(RESULT_REMOTE_EXCEPTION, "Failed to send intent."), null);
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException while launching purchase flow for sku " + sku, e);
            listener.onPurchaseResult(new BillingResult(RESULT_REMOTE_EXCEPTION,
                    "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Takes the result of the store's purchase screen.
     *
     * @return false if the result is not the purchase screen's
     */
    public final boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning false for other request codes leaves those results to the caller's own
        // handling.
        if (requestCode != PURCHASE_REQUEST_CODE) {
            return false;
        }
        // The listener is taken and cleared first, so each purchase is reported at most once. A
        // repeated result with this code returns true without a callback.
        PurchaseListener listener = purchaseListener;
        purchaseListener = null;
        if (listener == null) {
            return true;
        }

        BillingResult result;
        Purchase purchase = null;
        // Missing data is checked before the result code, so a cancellation without data reports
        // RESULT_BAD_RESPONSE, not RESULT_USER_CANCELLED.
        if (data == null) {
            result = new BillingResult(RESULT_BAD_RESPONSE, "Null data in billing activity result.");
        } else if (resultCode == Activity.RESULT_CANCELED) {
            result = new BillingResult(RESULT_USER_CANCELLED, "User canceled.");
        } else {
            // A missing response code defaults to OK, so success then rests on the result code and
            // the purchase data.
            int response = data.getIntExtra(IInAppBillingService.RESPONSE_CODE, RESULT_OK);
            String purchaseData = data.getStringExtra(IInAppBillingService.PURCHASE_DATA);
            // For example, activity result OK with a store response of 7 reports 7; a result code
            // that is neither OK nor canceled also fails here with the store's code.
            if (resultCode != Activity.RESULT_OK || response != RESULT_OK) {
                result = new BillingResult(response, "Problem purchasing item.");
            } else if (purchaseData == null) {
                result = new BillingResult(RESULT_BAD_RESPONSE, "IAB returned null purchaseData");
            } else {
                try {
                    purchase = new Purchase(purchaseData);
                    // When no SKU was recorded, any returned item is accepted; otherwise the
                    // returned SKU must match the one requested.
                    result = purchasingSku == null || purchasingSku.equals(purchase.getSku())
                            ? new BillingResult(RESULT_OK, "Success")
                            : new BillingResult(RESULT_BAD_RESPONSE, "Purchase of another item returned");
                } catch (JSONException e) {
                    Log.e(TAG, "Failed to parse purchase data.", e);
                    result = new BillingResult(RESULT_BAD_RESPONSE, "Failed to parse purchase data.");
                }
                // The purchase is dropped on any failure, so the listener gets a purchase only
                // together with a success.
                if (result.isFailure()) {
                    purchase = null;
                }
            }
        }
        // The SKU is cleared before the listener runs, so a purchase the listener starts from its
        // callback keeps its own SKU.
        purchasingSku = null;
        listener.onPurchaseResult(result, purchase);
        return true;
    }

    /**
     * Lets go of the store; the helper cannot be used afterwards.
     */
    public final void dispose() {
        // disposed is set before disconnecting, so a connection callback still pending reports
        // RESULT_NOT_SET_UP. Clearing setupDone makes every later call fail as not set up.
        disposed = true;
        setupDone = false;
        purchaseListener = null;
        connector.disconnect();
    }

    private IInAppBillingService requireService() throws IabException {
        IInAppBillingService service = setupDone ? connector.getService() : null;
        if (service == null) {
            throw new IabException(RESULT_NOT_SET_UP, "Billing is not set up");
        }
        return service;
    }

    private static void checkResponse(Bundle answer, String message) throws IabException {
        int response = getResponseCode(answer);
        if (response != RESULT_OK) {
            throw new IabException(response, message);
        }
    }

    /**
     * A null bundle, a missing code or a non-numeric value all give RESULT_BAD_RESPONSE. An
     * Integer or a Long code is read through Number, so 0 in either type is OK.
     */
    private static int getResponseCode(Bundle answer) {
        if (answer == null) {
            return RESULT_BAD_RESPONSE;
        }
        Object code = answer.get(IInAppBillingService.RESPONSE_CODE);
        return code instanceof Number ? ((Number) code).intValue() : RESULT_BAD_RESPONSE;
    }
}
