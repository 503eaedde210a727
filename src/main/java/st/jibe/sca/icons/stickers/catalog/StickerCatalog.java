/*
 * Holds an ordered list of sticker categories with a key index, a validity end in epoch
 * milliseconds and an optional update date. Validity is set either as an absolute end or as a
 * period in seconds counted from now. Key lookups synchronize on a transient lock that readObject
 * recreates after deserialization.
 */
package st.jibe.sca.icons.stickers.catalog;

import com.brivavex.rcs.core.utils.DateTime;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class StickerCatalog implements Serializable {

	private static final long serialVersionUID = -1090657886404894667L;

	protected ArrayList<StickerCategory> mCategories = new ArrayList<StickerCategory>();
    protected HashMap<String, StickerCategory> mCategoryKeyMap = new HashMap<String, StickerCategory>();

    /**
     * Transient, so it would be null after deserialization without readObject, and synchronized on
     * null throws NullPointerException.
     */
    protected transient Object lock = new Object();
    
    private long mValidityEnd;
    private DateTime mUpdatedAt;

    /**
     * A zero period ends validity at construction time, so isValid returns false.
     */
    public StickerCatalog() {
    	setValidityPeriod(0);
	}

    // Creates a catalog that stays valid for one day
    public StickerCatalog(byte unused) {
    	setValidityPeriod(86400L);
    }
    
    /**
     * Converts seconds to milliseconds and adds the current time: 3600 gives now plus 3,600,000
     * ms.
     */
    public final void setValidityPeriod(long seconds) {
    	setValidityEnd(seconds * 1000 + System.currentTimeMillis());
    }

	public final void setValidityEnd(long validityEnd) {
		mValidityEnd = validityEnd;
	}

	/**
	 * Appends, and ArrayList.add always returns true. A repeated key replaces the map entry while
	 * the list keeps both categories.
	 */
	public boolean addCategory(StickerCategory category) {
		boolean result = mCategories.add(category);
		if (result) {
			mCategoryKeyMap.put(category.getKey(), category);
		}
		return result;
	}

	public final boolean isEmpty() {
		return mCategories.isEmpty();
    }

    /**
     * Returns a copy, so callers can iterate or modify it without touching the catalog's own list.
     */
    public final List<StickerCategory> getCategories() {
        return new ArrayList<StickerCategory>(mCategories);
    }
    
    public final long getValidityEnd() {
    	return mValidityEnd;
    }

	public final StickerCategory getCategoryByKey(final String key) {
		synchronized (lock) {
			return mCategoryKeyMap.get(key);
		}
	}

    /**
     * Truncates to whole seconds and never goes below zero: 1,500 ms left gives 1, and an ended
     * validity gives 0.
     */
    public final long getRemainingSeconds() {
    	long now = System.currentTimeMillis();
        return Math.max(0, (mValidityEnd - now) / 1000);
    }

    public final boolean isValid() {
        return System.currentTimeMillis() < mValidityEnd;
    }

    public final void setUpdatedAt(DateTime updatedAt) {
		this.mUpdatedAt = updatedAt;
	}

	public final DateTime getUpdatedAt() {
		return mUpdatedAt;
	}

	@Deprecated
	public final void sortCategoriesByOrder() {
		Collections.sort(mCategories, new OrderComparator());
	}

	@Deprecated
	private final class OrderComparator implements Comparator {
		@Override
		public final int compare(Object object0, Object object1) {
			StickerCategory category0 = (StickerCategory)object0;
			StickerCategory category1 = (StickerCategory)object1;
			// Orders categories ascending by their deprecated order value.
			return category0.getOrder() - category1.getOrder();
		}
	}
	
	/**
	 * Restores the lock that default deserialization leaves null.
	 */
	private void readObject(ObjectInputStream inputStream) throws IOException, ClassNotFoundException {
		inputStream.defaultReadObject();
		lock = new Object();
	}

}
