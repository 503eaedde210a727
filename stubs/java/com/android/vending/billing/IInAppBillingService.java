/*
 * Stand-in for the app store's in-app billing service, the Binder interface the store app
 * (package com.android.vending) serves to apps that sell items. Only the calls the app's
 * BillingHelper makes. InAppBillingServiceStandIn beside it is a store that takes no payment.
 */
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;

/**
 * The store's own interface takes an API version, and for most calls an item type, as extra
 * arguments that these calls leave out.
 */
public interface IInAppBillingService extends IInterface {

    /** The name the service is registered under in its binder. */
    String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

    /** Action of the intent an app binds with to reach the service. */
    String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";

    /** Package of the store app serving it. */
    String STORE_PACKAGE = "com.android.vending";

    /** Bundle key of the response code in every answer. */
    String RESPONSE_CODE = "RESPONSE_CODE";

    /** Bundle key of the JSON texts of the asked items, in a getSkuDetails answer. */
    String DETAILS_LIST = "DETAILS_LIST";

    /** Bundle key of the PendingIntent that starts the store's purchase screen. */
    String BUY_INTENT = "BUY_INTENT";

    /** Bundle key of the JSON texts of the purchases, in a getPurchases answer and a purchase result. */
    String PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";

    /** Intent extra of the JSON text of the purchase the store's purchase screen made. */
    String PURCHASE_DATA = "INAPP_PURCHASE_DATA";

    /** Response codes. */
    int RESULT_OK = 0;
    int RESULT_BILLING_UNAVAILABLE = 3;
    int RESULT_ITEM_NOT_OWNED = 8;

    /**
     * @return RESULT_OK if the store sells items to the package
     */
    int isBillingSupported(String packageName) throws RemoteException;

    /**
     * @return the response code and, for RESULT_OK, the DETAILS_LIST of the items the store knows
     */
    Bundle getSkuDetails(String packageName, ArrayList<String> skus) throws RemoteException;

    /**
     * @return the response code and, for RESULT_OK, the BUY_INTENT to start
     */
    Bundle getBuyIntent(String packageName, String sku) throws RemoteException;

    /**
     * @return the response code and, for RESULT_OK, the PURCHASE_DATA_LIST of the package's
     * purchases
     */
    Bundle getPurchases(String packageName) throws RemoteException;

    /**
     * Uses up the purchase with the token, so the item can be bought again.
     *
     * @return the response code
     */
    int consumePurchase(String packageName, String purchaseToken) throws RemoteException;

    /**
     * @return the service behind a binder got from bindService, or null if it does not serve it
     */
    static IInAppBillingService asInterface(final IBinder binder) {
        if (binder == null) {
            return null;
        }
        final IInterface local = binder.queryLocalInterface(DESCRIPTOR);
        // A binder from another process gives null here, where AIDL-generated asInterface wraps it
        // in a proxy.
        return local instanceof IInAppBillingService ? (IInAppBillingService) local : null;
    }
}
