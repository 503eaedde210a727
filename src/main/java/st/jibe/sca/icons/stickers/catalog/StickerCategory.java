/*
 * Extends the base sticker list with catalog and billing data: creation and update dates,
 * publisher, store data, purchase and expiration times, a preset flag, an archive URL and an
 * external reference. Every add method first sets each sticker's category to this category's
 * Sticker.Category reference, so stickers added by any route point back here. LocalStickerCatalog
 * uses the update date to decide on refreshes, and the two times to decide expiry and purchase
 * state.
 */
package st.jibe.sca.icons.stickers.catalog;

import com.brivavex.rcs.core.utils.DateTime;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;

import st.jibe.sdk.client.chatsession.message.Sticker;

public class StickerCategory extends BaseStickerCategory {

	private static final long serialVersionUID = -2087735914153229399L;

	private DateTime mCreatedAt;
	private DateTime mUpdatedAt;
	private Publisher mPublisher;
	/**
	 * Transient, so it is not serialized and is null after a catalog is restored.
	 */
	private transient StoreData storeData;

	/**
	 * In milliseconds. Zero or less means not purchased.
	 */
	private long mPurchaseTime;
	/**
	 * Epoch milliseconds. Zero or less means the category never expires.
	 */
	private long mExpirationTime;
	private boolean mIsPreset;

	private URL mArchive;
	
	private String mExternalRef;

	@Deprecated
	private int mOrder;

	public StickerCategory(String name, int id, String key, String externalRef) {
		super(name, id, key);
		this.mExternalRef = externalRef;
	}

	public final void setCreatedAt(DateTime createdAt) {
		this.mCreatedAt = createdAt;
	}

	public final void setUpdatedAt(DateTime updatedAt) {
		this.mUpdatedAt = updatedAt;
	}

	public final DateTime getUpdatedAt() {
		return mUpdatedAt;
	}

	public final void setExpirationTime(long expirationTime) {
		this.mExpirationTime = expirationTime;
	}

	/**
	 * For example, expiration 1000 with a current time of 2000 is expired, while expiration 0
	 * never is.
	 */
	public final boolean isExpired() {
		return mExpirationTime > 0 &&
				System.currentTimeMillis() > mExpirationTime;
	}

	public final boolean isPreset() {
		return mIsPreset;
	}

	public final void setPreset(boolean isPreset) {
		this.mIsPreset = isPreset;
	}

	private URL getArchive() {
		return mArchive;
	}

	/**
	 * Stores the archive URL. It is private and separate from BaseStickerCategory's private
	 * setImage, which sets the image.
	 */
	private void setImage(URL archive) {
		this.mArchive = archive;
	}

	/**
	 * Throws MalformedURLException for an unparseable string, leaving the archive unchanged.
	 */
	public final void setArchive(String archiveUrlString)
			throws MalformedURLException {
		setImage(new URL(archiveUrlString));
	}

	public final Publisher getPublisher() {
		return mPublisher;
	}

	public final StoreData getStoreData() {
		return storeData;
	}

	public final void setStoreData(StoreData storeData) {
		this.storeData = storeData;
	}

	public final void setPublisher(Publisher publisher) {
		this.mPublisher = publisher;
	}

	@Deprecated
	public final void setOrder(int order) {
		this.mOrder = order;
	}

	@Deprecated
	public final int getOrder() {
		return mOrder;
	}

	/**
	 * Returns opaque reference data given in the /catalog/category@ref XML element.
	 * @return The category reference data, or null if none given.
	 */
	public final String getExternalRef() {
		return mExternalRef;
	}

	/**
	 * Presets added by LocalStickerCatalog.fromCatalog receive a purchase time and so count as
	 * purchased.
	 */
	public final boolean isPurchased() {
		return mPurchaseTime > 0;
	}

	public final void setPurchaseTime(long purchaseTime) {
		mPurchaseTime = purchaseTime;
	}

	public final long getPurchaseTime() {
		return mPurchaseTime;
	}

	/**
	 * Sets the sticker's category before appending.
	 */
	public final boolean addSticker(final Sticker sticker) {
		StickerCategory category = this;
		sticker.setCategory(category.mReference);
		return super.add(sticker);
	}

	private void insertSticker(final int index, final Sticker sticker) {
		sticker.setCategory(mReference);
		super.add(index, sticker);
	}
	
	/**
	 * Changes the stickers in place before appending. A collection taken from another category
	 * ends up pointing here, which mergeCatalog relies on when it copies delta stickers into a
	 * local category.
	 */
	@Override
	public boolean addAll(Collection<? extends Sticker> collection) {
		for (Sticker sticker : collection) {
			sticker.setCategory(mReference);
		}
		return super.addAll(collection);
	}

	@Override
	public boolean addAll(int index, Collection<? extends Sticker> collection) {
		for (Sticker sticker : collection) {
			sticker.setCategory(mReference);
		}
		return super.addAll(index, collection);
	}

	/**
	 * Both single-sticker add overrides route through the helpers above, so the reference is set
	 * however a sticker is added.
	 */
	@Override
	public void add(int index, Sticker sticker) {
		StickerCategory category = this;
		category.insertSticker(index, (Sticker)sticker);
	}

	@Override
	public boolean add(Sticker sticker) {
		StickerCategory category = this;
		return category.addSticker((Sticker)sticker);
	}

	@Override
	public String toString() {
		return "StickerCategory [mName=" + getName() + ", mId=" + getId()
				+ ", mKey=" + getKey() + ", mCreatedAt=" + mCreatedAt
				+ ", mUpdatedAt=" + mUpdatedAt + ", mPublisher=" + mPublisher
				+ ", mStoreData=" + storeData + ", mPurchaseTime="
				+ mPurchaseTime + ", mExpirationTime=" + mExpirationTime
				+ ", mImage=" + getImage() + ", mImageHighlighted="
				+ getImageHighlighted() + ", mArchive=" + getArchive()
				+ ", mReference=" + getReference() + "]";
	}

}
