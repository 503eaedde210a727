/*
 * Holds an ordered list of stickers together with the data of the category they belong to: display
 * name, numeric id, key and two image URLs. A Sticker.Category reference is built from name, id
 * and key at construction, and stickers can point back to it. Equality and hashing combine the
 * sticker list contents with the id.
 */
package st.jibe.sca.icons.stickers.catalog;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import st.jibe.sdk.client.chatsession.message.Sticker;

public class BaseStickerCategory extends ArrayList<Sticker> implements Serializable {

	private static final long serialVersionUID = -2790401454534011464L;

	/**
	 * Built once in the constructor from name, id and key, with a null fourth argument. setKey
	 * does not touch it, so code that changes the key must also update its key field, as
	 * LocalStickerCatalog.findMatchingCategory does.
	 */
	protected Sticker.Category mReference;
	
	private String mName;
	private String mKey;
	private int mId;

	private URL mImage;
	private URL mImageHighlighted;

	public BaseStickerCategory(String name, int id, String key) {
		super();
		this.mName = name;
		this.mId = id;
		this.mKey = key;
		mReference = new Sticker.Category(name, id, key, null);
	}

	public final String getName() {
		return mName;
	}

	public final int getId() {
		return mId;
	}

	public final String getKey() {
		return mKey;
	}
	
	public final void setKey(final String key) {
		this.mKey = key;
	}

	public final URL getImage() {
		return mImage;
	}

	private void setImage(URL mImage) {
		this.mImage = mImage;
	}

	/**
	 * Parses the string with java.net.URL. An unparseable value throws MalformedURLException and
	 * leaves the previous image in place.
	 */
	public final void setImage(String imageUrlString)
			throws MalformedURLException {
		setImage(new URL(imageUrlString));
	}

	public final URL getImageHighlighted() {
		return mImageHighlighted;
	}

	private void setImageHighlighted(URL mImageHighlighted) {
		this.mImageHighlighted = mImageHighlighted;
	}

	public final void setImageHighlighted(String imageHighlightedUrlString)
			throws MalformedURLException {
		setImageHighlighted(new URL(imageHighlightedUrlString));
	}

	public final Sticker.Category getReference() {
		return mReference;
	}

	/**
	 * Mixes ArrayList's content-based hash with the id, so the hash changes whenever stickers are
	 * added or removed.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + mId;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		// ArrayList.equals returns false for null and for objects that are not lists. The cast
		// below therefore only runs on a same-class category holding equal stickers in the same
		// order.
		if (!super.equals(obj)) return false;
		if (getClass() != obj.getClass()) return false;
		BaseStickerCategory other = (BaseStickerCategory) obj;
		if (mId != other.mId) return false;
		return true;
	}

	@Override
	public String toString() {
		return "StickerCategory [mName=" + mName + ", mId=" + mId + ", mKey="
				+ mKey + ", mImage=" + mImage + ", mImageHighlighted="
				+ mImageHighlighted + ", mReference=" + mReference + "]";
	}

}
