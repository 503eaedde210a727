/*
 * Keeps the device's own sticker catalog, made of purchased categories and preset ones, with
 * lookup maps from sticker id and from fallback URL host and path to the sticker. fromCatalog
 * builds it from a server catalog and a purchase list. mergeCatalog later folds a server delta in,
 * first running syncBilling, which removes expired categories and consumes matching purchases
 * through BillingManager. Insertions and removals run under the inherited lock and index stickers,
 * while the sticker lookups read the maps without it. Analytics events record expiry, removal,
 * cancellation and refund.
 */
package st.jibe.sca.icons.stickers.catalog;

import android.annotation.SuppressLint;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.util.Analytics;
import st.jibe.sca.util.billing.BillingInventory;
import st.jibe.sca.util.billing.BillingManager;
import st.jibe.sca.util.billing.Purchase;
import st.jibe.sdk.client.chatsession.message.Sticker;

@SuppressLint("UseSparseArrays")
public class LocalStickerCatalog extends StickerCatalog implements Serializable {

    private static final long serialVersionUID = 4963267785047694694L;

    /**
     * Keyed by the fallback URL's host followed directly by its path, without scheme, port or
     * query.
     */
    private HashMap<String, Sticker> mFallbackLookupMap = new HashMap<String, Sticker>();
    private HashMap<Integer, Sticker> mStickerIdLookupMap = new HashMap<Integer,Sticker>();

    /**
     * Passes the byte marker up to StickerCatalog, which starts a one-day validity period.
     */
    public LocalStickerCatalog() {
    	super((byte) 0);
    }

    // Creates a catalog whose validity ends immediately
    public LocalStickerCatalog(byte unused) {
    }

    /**
     * Stickers are indexed only when the base add succeeds. ArrayList.add returns true, so every
     * added category is indexed.
     */
    @Override
	public final boolean addCategory(StickerCategory category) {
		synchronized (lock) {
			boolean result = super.addCategory(category);
			if (result) {
				indexStickers(category);
			}
			return result;
		}
	}
    
    /**
     * Places the category at the given list position, unlike addCategory, which appends. The index
     * must lie within 0..size, or ArrayList throws IndexOutOfBoundsException.
     */
    public final void insertCategory(int index, StickerCategory category) {
    	synchronized (lock) {
    		mCategories.add(index, category);
    		mCategoryKeyMap.put(category.getKey(), category);
    		indexStickers(category);
    	}
    }
    
    /**
     * Drops the key mapping and the list entry but leaves the category's stickers in the id and
     * fallback maps. Returns false when the key is unknown.
     */
    private boolean removeCategory(String categoryKey) {
    	synchronized (lock) {
    		StickerCategory category = mCategoryKeyMap.remove(categoryKey);
    		boolean removed = category != null ? mCategories.remove(category) : false;
    		return removed;
    	}
    }
    
    /**
     * A later sticker with the same id, or the same fallback host and path, replaces the earlier
     * one in the maps. addCategory and insertCategory call this under the lock; mergeCatalog calls
     * it without the lock.
     */
    private void indexStickers(StickerCategory category) {
    	for (Sticker sticker : category) {
			int id = sticker.getId();
			mStickerIdLookupMap.put(id, sticker);

			URL sendUrl = sticker.getFallback();
			if (sendUrl != null) {
				String key = sendUrl.getHost() + sendUrl.getPath();
				mFallbackLookupMap.put(key, sticker);
			}
		}
    }

    public final Sticker getStickerById(int stickerId) {
        return mStickerIdLookupMap.get(stickerId);
    }

    /**
     * Tries the whole URL string first, then host plus path, which is the form indexStickers
     * stores. A null stickerUrl throws NullPointerException.
     */
    public final Sticker getStickerByUrl(URL stickerUrl) {
        Sticker result = null;

		String sendStickerUrlString = stickerUrl.toString();
		result = mFallbackLookupMap.get(sendStickerUrlString);

		if (result == null) {
			String sendStickerHostAndPath = stickerUrl.getHost() + stickerUrl.getPath();
			result = mFallbackLookupMap.get(sendStickerHostAndPath);
		}

        return result;
    }

    /**
     * Create a sticker catalog based on the supplied catalog and purchase set.
     * Purchased categories are added first, followed by the presets of the base catalog.
     *
     * @param baseCatalog the catalog as retrieved from the server
     * @param purchases the sticker category purchases
     * @return the new local catalog
     */
    public static LocalStickerCatalog fromCatalog(StickerCatalog baseCatalog, List<Purchase> purchases) {
        // Sorts the caller's list in place using Purchase's natural order.
        Collections.sort(purchases);

    	LocalStickerCatalog catalog = new LocalStickerCatalog();
    	// Only the validity end is copied. The update date stays null, which makes the first
    	// mergeCatalog match categories by id in findMatchingCategory.
    	catalog.setValidityEnd(baseCatalog.getValidityEnd());
    	catalog.addPurchasedCategories(purchases, baseCatalog);

        for (StickerCategory category : baseCatalog.getCategories()) {
            if (category.isPreset()) {
            	// Presets get the current time as purchase time, so isPurchased reports true for
            	// them.
            	category.setPurchaseTime(System.currentTimeMillis());
                catalog.addCategory(category);
            }
        }
        
        return catalog;
    }

    /**
     * Only purchases with state 0 count, and SKUs missing from the base catalog or already present
     * locally are skipped. Each accepted category is inserted at index 0, so the final order is
     * the reverse of the list: purchases A, B give categories B, A. Returns the ids of the
     * categories added.
     */
    public final Set<Integer> addPurchasedCategories(List<Purchase> purchases, StickerCatalog baseCatalog) {
        Set<Integer> categoryIds = new HashSet<Integer>();

    	for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() != 0) {
                continue;
            }

    		final String key = purchase.getSku();
    		StickerCategory category = baseCatalog.getCategoryByKey(key);
    		if (category == null) {
        		continue;
        	}

        	StickerCategory local = getCategoryByKey(key);
    		if (local != null) {
        		continue;
        	}

        	category.setPurchaseTime(purchase.getPurchaseTime());
        	insertCategory(0, category);
        	categoryIds.add(category.getId());
    	}

        return categoryIds;
    }

    public final Set<Integer> mergeCatalog(final StickerCatalog delta) {
    	Set<Integer> updatedCategoryIds = new HashSet<Integer>();

    	// Decided before any change. The catalog date only moves forward, or is set when there was
    	// none. When a local date exists, the delta's date must be non-null, or compareTo throws.
    	boolean updateDate = getUpdatedAt() == null || delta.getUpdatedAt().compareTo(getUpdatedAt()) > 0;

        // Billing sync runs first, so expired categories are gone before delta categories are
        // matched against the local list.
        syncBilling();

        setValidityEnd(delta.getValidityEnd());

        // i counts inserted presets, so new presets land at the front in the delta's order. Two
        // new presets go to positions 0 and 1, ahead of all existing categories.
        int i = 0;
        for (StickerCategory category : delta.getCategories()) {
    		StickerCategory local = findMatchingCategory(category);

        	if (category.isPreset() && local == null) {
        		insertCategory(i++, category);
        		updatedCategoryIds.add(category.getId());
        		continue;
        	}

    		// When the delta category is strictly newer, the local category's stickers are
    		// replaced by the delta's. addAll points each sticker at the local category's
    		// reference. The delta category object itself is not inserted, so the local one keeps
    		// its position and other data.
    		if (isNewer(local, category)) {
    			local.clear();
    			local.addAll(category);
    			indexStickers(category);
    			updatedCategoryIds.add(category.getId());
    		}
    	}
        
        if (updateDate) {
        	setUpdatedAt(delta.getUpdatedAt());
        }

        return updatedCategoryIds;
    }

    /**
     * When the catalog has no update date, a category is matched by id first. The match takes the
     * delta's key in the key map, on itself and on its sticker reference, and is marked preset.
     * Otherwise, and when no id matches, lookup is by key. Returns null when nothing matches.
     */
    private StickerCategory findMatchingCategory(final StickerCategory category) {
    	StickerCategory local = null;
		if (getUpdatedAt() == null) {
            for (StickerCategory temp : mCategories) {
    			if (temp.getId() == category.getId()) {
    				local = temp;

    				String key = category.getKey();
    				mCategoryKeyMap.put(key, local);
    				local.setKey(key);
    				local.setPreset(true);
    				local.getReference().key = key;
    				break;
    			}
            }
            if (local == null) {
            	local = getCategoryByKey(category.getKey());
            }
		} else {
			local = getCategoryByKey(category.getKey());
		}
		return local;
	}

	/**
	 * False when local is null or either timestamp is missing, so categories without dates are
	 * never refreshed.
	 */
	private static boolean isNewer(final StickerCategory local, final StickerCategory delta) {
		return local != null && delta.getUpdatedAt() != null && local.getUpdatedAt() != null &&
				delta.getUpdatedAt().compareTo(local.getUpdatedAt()) > 0;
	}

	/**
	 * Collects the keys of expired categories, asks billing which purchases to consume, consumes
	 * them and disposes the manager, then removes every collected key. Removal comes after the
	 * query because collectOwnedSkus can add more keys to the set.
	 */
	private void syncBilling() {
		Set<String> toQuery = new HashSet<String>();
		for (Iterator<StickerCategory> iter = mCategories.iterator(); iter.hasNext();) {
        	StickerCategory category = iter.next();

			if (category.isExpired()) {
				toQuery.add(category.getKey());

                if (category.isPurchased()) {
    				logCategoryEvent("billing_purchase_expired", category);
                } else {
					logCategoryEvent("messaging_stickers_expired", category);
                }
			}
		}

        BillingManager billingManager = new BillingManager(JibeApplication.getInstance());

        Set<Purchase> toConsume = queryPurchases(billingManager, toQuery);
        applyPurchases(billingManager, toConsume);

        billingManager.dispose();

        // The category is fetched before removal so the event can still report its key and
        // purchase time.
        for (String sku : toQuery) {
        	StickerCategory category = getCategoryByKey(sku);
        	removeCategory(sku);
        	logCategoryEvent("billing_purchase_removed", category);
        }
	}

	/**
	 * Returns an empty set when the inventory query gives null. Nothing is consumed then, but
	 * syncBilling still removes the expired keys.
	 */
	private Set<Purchase> queryPurchases(BillingManager billingManager, Set<String> toQuery) {
		BillingInventory inventory = billingManager.queryInventory(JibeApplication.getInstance());

        if (inventory == null) {
            return Collections.emptySet();
        }

		List<Purchase> nativePurchases = inventory.getPurchases();
        Set<Purchase> toConsume = null;
        if (nativePurchases != null && !nativePurchases.isEmpty()) {
            toConsume = new HashSet<Purchase>();
            for (Purchase purchase : nativePurchases) {
                // State 1 removes the category and consumes the purchase. State 2 is only logged.
                // Any other state consumes the purchase only when its SKU is among the expired
                // keys.
                switch(purchase.getPurchaseState()) {
                case 1:
                	logPurchaseEvent("billing_purchase_transaction_canceled", purchase);
                    removeCategory(purchase.getSku());
                    toConsume.add(purchase);
                    break;
                case 2:
                	logPurchaseEvent("billing_purchase_refunded", purchase);
                    break;
                default:
                    if (toQuery.contains(purchase.getSku())) {
                    	toConsume.add(purchase);
                    }
                    break;
                }
			}
        } else {
        	// With no purchases reported, every local key the inventory marks as owned joins the
        	// set, so syncBilling removes those categories too.
        	collectOwnedSkus(billingManager, toQuery);
        	toConsume = Collections.emptySet();
        }
		return toConsume;
	}

	private void collectOwnedSkus(BillingManager billingManager, Set<String> toQuery) {
		final JibeApplication context = JibeApplication.getInstance();
		// Copies the keys so the query gets a fixed list.
		List<String> skus = new ArrayList<String>(mCategoryKeyMap.keySet());
		BillingInventory inventory = billingManager.queryInventoryWithSkus(context, skus);
		if (inventory != null) {
			for (String sku : skus) {
				if (inventory.isOwned(sku)) {
					toQuery.add(sku);
				}
			}
		}
	}

	private static void applyPurchases(BillingManager billingManager, Set<Purchase> toConsume) {
		final JibeApplication context = JibeApplication.getInstance();
        for (Purchase purchase : toConsume) {
        	billingManager.consumePurchase(context, purchase);
        }
	}

    /**
     * The purchase time is sent as its decimal string. The category must not be null, or getKey
     * throws.
     */
    private static void logCategoryEvent(String event, StickerCategory category) {
    	HashMap<String, String> params = new HashMap<String, String>();
    	params.put("billing_sku", category.getKey());
    	params.put("billing_purchase_time", String.valueOf(category.getPurchaseTime()));
		Analytics.logEventWithParams(event, params);
	}
	
    /**
     * Sends order id and token along with SKU and purchase time.
     */
    private static void logPurchaseEvent(String event, final Purchase purchase) {
    	HashMap<String, String> params = new HashMap<String, String>();
    	params.put("billing_sku", purchase.getSku());
    	params.put("billing_purchase_order_id", purchase.getOrderId());
    	params.put("billing_purchase_time", String.valueOf(purchase.getPurchaseTime()));
    	params.put("billing_purchase_token", purchase.getToken());
		Analytics.logEventWithParams(event, params);
	}

}
