/*
 * Stand-in for the app store's in-app billing service (IInAppBillingService): a store that takes
 * no payment. Every purchase is refused with RESULT_BILLING_UNAVAILABLE and no item is owned,
 * unless a test's own call to addPurchase records one. Like the phone's store, it gives the details
 * of the products it is given (addProduct) and of no other. Bound by the app through the host (the
 * start or a test registers it for the bind intent).
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class InAppBillingServiceStandIn extends Binder implements IInAppBillingService {

    /** Purchase JSON texts by purchase token. */
    private final Map<String, String> purchases = new LinkedHashMap<String, String>();

    /** Product details JSON texts by product id. */
    private final Map<String, String> products = new LinkedHashMap<String, String>();

    public InAppBillingServiceStandIn() {
        attachInterface(this, DESCRIPTOR);
    }

    /**
     * Records a purchase of the item, as if it had been paid. For tests only.
     */
    public synchronized void addPurchase(final String sku, final String token, final long purchaseTime) {
        purchases.put(token, "{\"orderId\":\"" + token + "\",\"productId\":\"" + sku
                + "\",\"purchaseTime\":" + purchaseTime + ",\"purchaseState\":0,\"purchaseToken\":\""
                + token + "\"}");
    }

    /**
     * Sells the product at that price (its display text and its amount in millionths of the unit).
     */
    public synchronized void addProduct(final String sku, final String price, final long priceAmountMicros) {
        products.put(sku, "{\"productId\":\"" + sku + "\",\"price\":\"" + price + "\",\"price_amount_micros\":"
                + priceAmountMicros + "}");
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public int isBillingSupported(final String packageName) {
        // RESULT_OK for any package, where the store answers per package and item type.
        return RESULT_OK;
    }

    @Override
    public synchronized Bundle getSkuDetails(final String packageName, final ArrayList<String> skus) {
        final ArrayList<String> details = new ArrayList<String>();
        for (final String sku : skus) {
            if (products.containsKey(sku)) {
                details.add(products.get(sku));
            }
        }
        final Bundle answer = new Bundle();
        answer.putInt(RESPONSE_CODE, RESULT_OK);
        answer.putStringArrayList(DETAILS_LIST, details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(final String packageName, final String sku) {
        final Bundle answer = new Bundle();
        answer.putInt(RESPONSE_CODE, RESULT_BILLING_UNAVAILABLE);
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(final String packageName) {
        final Bundle answer = new Bundle();
        answer.putInt(RESPONSE_CODE, RESULT_OK);
        // Every recorded purchase is listed whatever the package, with no item list, signature
        // list or continuation token beside it as the store sends.
        answer.putStringArrayList(PURCHASE_DATA_LIST, new ArrayList<String>(purchases.values()));
        return answer;
    }

    @Override
    public synchronized int consumePurchase(final String packageName, final String purchaseToken) {
        // The package is not checked: any recorded token is consumed.
        return purchases.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }
}
