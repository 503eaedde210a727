/*
 * Parses the store's JSON for one purchase once, in the constructor, into immutable fields.
 * Purchases compare by purchase time, so a sorted list runs from oldest to newest. Only the
 * product id is required; every other field falls back to a default when the JSON lacks it.
 */
package st.jibe.sca.util.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase of one item, read from the JSON text the store gives for it.
 */
public class Purchase implements Comparable<Purchase> {

    private final String orderId;
    private final String sku;
    private final long purchaseTime;
    private final int purchaseState;
    private final String token;

    public Purchase(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        orderId = object.optString("orderId");
        // productId is read with getString, so JSON without it makes the constructor throw
        // JSONException. The opt reads yield "" for missing strings and 0 for missing numbers, so
        // a purchase without purchaseState counts as state 0.
        sku = object.getString("productId");
        purchaseTime = object.optLong("purchaseTime");
        purchaseState = object.optInt("purchaseState");
        token = object.optString("purchaseToken");
    }

    public final String getOrderId() {
        return orderId;
    }

    public final String getSku() {
        return sku;
    }

    public final long getPurchaseTime() {
        return purchaseTime;
    }

    /**
     * @return 0 for a purchase in force, 1 for a cancelled one, 2 for a refunded one
     */
    public final int getPurchaseState() {
        return purchaseState;
    }

    public final String getToken() {
        return token;
    }

    /**
     * Orders purchases from the oldest to the newest.
     */
    @Override
    public int compareTo(Purchase another) {
        // Long.compare is used rather than subtracting the times, so two far-apart times cannot
        // overflow an int and reverse the order. Equal times compare as 0.
        return Long.compare(purchaseTime, another.purchaseTime);
    }

    @Override
    public String toString() {
        return "Purchase: " + sku + " order " + orderId + " state " + purchaseState;
    }
}
