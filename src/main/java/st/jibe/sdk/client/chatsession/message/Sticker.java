/*
 * Describes a sticker by name, numeric ID, key and reference, plus a category and image, sound and
 * fallback URLs, and renders it to XML through StickerXml. URL setters take strings and parse
 * them, so a malformed value throws MalformedURLException and leaves the old URL in place.
 * Equality and hashing cover every field except the reference, so two stickers that differ only by
 * reference are equal.
 */
package st.jibe.sdk.client.chatsession.message;

import android.util.Log;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

public class Sticker implements Serializable {
	
	/**
	 * Groups stickers; its fields are public and can be changed after construction.
	 */
	public static class Category implements Serializable {
		private static final long serialVersionUID = -3168267958882238773L;
		public int id;
		public String name;
		public String key;
		public String reference;

		public Category(String name, int id, String key, String reference) {
			this.name = name;
			this.id = id;
			this.key = key;
			this.reference = reference;
		}

		/**
		 * Hashes id, key and name only, matching equals, which also ignores the reference.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + id;
			result = prime * result + ((key == null) ? 0 : key.hashCode());
			result = prime * result + ((name == null) ? 0 : name.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Category other = (Category) obj;
			if (id != other.id)
				return false;
			if (key == null) {
				if (other.key != null)
					return false;
			} else if (!key.equals(other.key))
				return false;
			if (name == null) {
				if (other.name != null)
					return false;
			} else if (!name.equals(other.name))
				return false;
			return true;
		}

		@Override
		public String toString() {
			return "Category [name=" + name + ", id=" + id + ", key=" + key
					+ "]";
		}
	}

	private static final long serialVersionUID = 2219725803566749998L;

	private static final String TAG = Sticker.class.getCanonicalName();

	private String mName;
	private int mId = -1;
	private String mKey;
	private String mReference;
	private Category mCategory;
	private URL mImage;
	private URL mSound;
	private URL mFallback;

	/**
	 * The ID given here replaces the default of -1.
	 */
	public Sticker(String name, int id, String key, String reference) {
		mName = name;
		mId = id;
		mKey = key;
		mReference = reference;
	}

	public final String getName() {
		return mName;
	}

	public final int getId() {
		return mId;
	}

	public final String getReference() {
		return mReference;
	}

	public final String getKey() {
		return mKey;
	}

	public final Category getCategory() {
		return mCategory;
	}

	public final void setCategory(Category category) {
		mCategory = category;
	}

	/**
	 * Builds a new Category from the parts and stores it, replacing any earlier category.
	 */
	public final void setCategory(String name, int id, String key,
			String reference) {
		setCategory(new Category(name, id, key, reference));
	}

	public final URL getImage() {
		return mImage;
	}

	private void setImage(URL image) {
		mImage = image;
	}

	/**
	 * Only this string form is public; the URL overload stays private, so every stored image URL
	 * comes from parsing a string.
	 */
	public final void setImage(String image) throws MalformedURLException {
		setImage(new URL(image));
	}

	public final URL getSound() {
		return mSound;
	}

	private void setSound(URL sound) {
		mSound = sound;
	}

	public final void setSound(String sound) throws MalformedURLException {
		setSound(new URL(sound));
	}

	public final URL getFallback() {
		return mFallback;
	}

	private void setFallback(URL fallback) {
		mFallback = fallback;
	}

	public final void setFallback(String fallback)
			throws MalformedURLException {
		setFallback(new URL(fallback));
	}

	/**
	 * Combines the fields with the usual multiply-by-31 scheme; the fields used here are the ones
	 * equals compares.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((mCategory == null) ? 0 : mCategory.hashCode());
		result = prime * result
				+ ((mFallback == null) ? 0 : mFallback.hashCode());
		result = prime * result + mId;
		result = prime * result + ((mImage == null) ? 0 : mImage.hashCode());
		result = prime * result + ((mKey == null) ? 0 : mKey.hashCode());
		result = prime * result + ((mName == null) ? 0 : mName.hashCode());
		result = prime * result + ((mSound == null) ? 0 : mSound.hashCode());
		return result;
	}

	/**
	 * Compares category, fallback, ID, image, key, name and sound, with null equal only to null.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Sticker other = (Sticker) obj;
		if (mCategory == null) {
			if (other.mCategory != null)
				return false;
		} else if (!mCategory.equals(other.mCategory))
			return false;
		if (mFallback == null) {
			if (other.mFallback != null)
				return false;
		} else if (!mFallback.equals(other.mFallback))
			return false;
		if (mId != other.mId)
			return false;
		if (mImage == null) {
			if (other.mImage != null)
				return false;
		} else if (!mImage.equals(other.mImage))
			return false;
		if (mKey == null) {
			if (other.mKey != null)
				return false;
		} else if (!mKey.equals(other.mKey))
			return false;
		if (mName == null) {
			if (other.mName != null)
				return false;
		} else if (!mName.equals(other.mName))
			return false;
		if (mSound == null) {
			if (other.mSound != null)
				return false;
		} else if (!mSound.equals(other.mSound))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "Sticker [mName=" + mName + ", mId=" + mId + ", mKey=" + mKey
				+ ", mCategory=" + mCategory + ", mImage=" + mImage
				+ ", mSound=" + mSound + ", mFallback=" + mFallback + "]";
	}

	/**
	 * Any exception from StickerXml is logged and null is returned, so a sticker without a
	 * category, image or fallback gives null instead of XML.
	 */
	public final String toXml() {
		String result = null;
		try {
			result = StickerXml.toXml(this);
		} catch (Exception e) {
			Log.e(TAG, "toXml error. ", e);
		}
		return result;
	}
}
