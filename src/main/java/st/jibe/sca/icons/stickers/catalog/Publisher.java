/*
 * Value object for a category's publisher, holding the name and reference read from the publisher
 * element's name and ref attributes; either may be null.
 */
package st.jibe.sca.icons.stickers.catalog;

import java.io.Serializable;

public class Publisher implements Serializable {

	private static final long serialVersionUID = 8797322064414651043L;
	
	private String mName;
	private String mReference;

	public Publisher(String name, String reference) {
		this.mName = name;
		this.mReference = reference;
	}

	public final String getName() {
		return mName;
	}

	public final String getReference() {
		return mReference;
	}

	@Override
	public String toString() {
		return "Publisher [mName=" + mName + ", mReference=" + mReference
				+ "]";
	}

}
