/*
 * Collects what queryInventory parsed, keyed by SKU in two maps. The maps are filled only through
 * the package-private add methods, while callers outside the package only read them. A later entry
 * for the same SKU replaces an earlier one.
 */
package st.jibe.sca.util.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the store reported: the user's purchases and the details of the items asked for, by SKU.
 */
public class BillingInventory {

    private final Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();
    private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    /**
     * The package-private constructor means only the billing package creates inventories.
     */
    BillingInventory() {
    }

    /**
     * @return the item's details, or null if they were not asked for or the store has none
     */
    public final SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }

    /**
     * @return the user's purchase of the item, or null if the user has none
     */
    public final Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    /**
     * @return true if the user has a purchase of the item in force
     */
    public final boolean isOwned(String sku) {
        Purchase purchase = purchases.get(sku);
        // Only a purchase whose state is 0 counts as owned. A purchase in any other state is still
        // returned by getPurchase, but this returns false for it.
        return purchase != null && purchase.getPurchaseState() == 0;
    }

    public final List<Purchase> getPurchases() {
        // Returns a new list, so callers can change it without touching the inventory; its order
        // follows the HashMap and is not fixed.
        return new ArrayList<Purchase>(purchases.values());
    }

    final void addSkuDetails(SkuDetails details) {
        // A second details entry for the same SKU overwrites the first.
        skuDetails.put(details.getSku(), details);
    }

    final void addPurchase(Purchase purchase) {
        // Only one purchase per SKU is kept; a later one for the same SKU replaces the earlier.
        purchases.put(purchase.getSku(), purchase);
    }
}
