/*
 * Holds one entry of a resource list: its uri attribute and the children read from the entry
 * element, kept in order and written back unchanged. Equality and hash code use the uri alone, so
 * two entries with the same uri but different display names are equal.
 */
package com.brivavex.rcs.core.ims.xml.resourcelists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import com.brivavex.rcs.core.utils.xml.XmlElements;

/**
 *	<entry uri="...">
 *		<display-name> ?
 *	</entry>
 *
 * Two entries are equal when their URIs are.
 */
public final class ResourceListEntry implements ResourceListItem {
	/**
	 * the uri attribute
	 */
	private String uri;

	/**
	 * the children, display-name included, kept as read
	 */
	private List<Object> children;

	public ResourceListEntry() {
	}

	public ResourceListEntry(String uri) {
		this.uri = uri;
	}

	public final String getUri() {
		return this.uri;
	}

	@Override
	public final void serialize(XmlSerializer serializer) throws IOException {
		// The uri is written every time, and the children follow it, as the serializer requires.
		serializer.attribute("", "uri", this.uri);
		if (this.children != null) {
			for (Object o : this.children) {
				XmlElements.serialize(o, serializer);
			}
		}
	}

	@Override
	public final void parse(XmlPullParser parser) throws XmlPullParserException, IOException {
		this.uri = parser.getAttributeValue("", "uri");

		// enter the element
		int eventType = parser.nextTag();
		while (eventType != XmlPullParser.END_TAG) {
			// The list is made only when a child appears. An empty entry therefore keeps children
			// null, and serialize writes no children for it.
			if (this.children == null) {
				this.children = new ArrayList<Object>();
			}
			this.children.add(XmlElements.parse(new QName(parser.getNamespace(), parser.getName()), parser));
			eventType = parser.nextTag();
		}
	}

	@Override
	public final boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof ResourceListEntry)) {
			return false;
		}
		String other = ((ResourceListEntry) o).uri;
		// Two entries without a uri are equal. For example, new ResourceListEntry() equals another
		// one, and both hash to 0 below.
		return this.uri == null ? other == null : this.uri.equals(other);
	}

	@Override
	public final int hashCode() {
		return this.uri == null ? 0 : this.uri.hashCode();
	}

	@Override
	public final String toString() {
		return this.uri;
	}
}
