/*
 * Parses the store's JSON for one sale item into immutable fields. Only productId is required:
 * JSON without it throws JSONException, while a missing price gives "" and a missing amount gives
 * 0.
 */
package st.jibe.sca.util.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store's details of an item for sale, read from the JSON text the store gives for it.
 */
public class SkuDetails {

    private final String sku;
    private final String price;
    private final long priceAmount;

    public SkuDetails(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        sku = object.getString("productId");
        price = object.optString("price");
        // price_amount_micros counts millionths, so a price of 1.99 arrives as 1990000.
        priceAmount = object.optLong("price_amount_micros");
    }

    final String getSku() {
        return sku;
    }

    /**
     * @return the price as the store formats it, with its currency
     */
    public final String getPrice() {
        return price;
    }

    /**
     * @return the price in millionths of the currency unit
     */
    public final long getPriceAmount() {
        return priceAmount;
    }
}
