/*
 * Holds one external item of a resource list: the anchor attribute and the children read from the
 * element, written back in the same order. It keeps the default identity equality, so two
 * references with the same anchor are not equal.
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
 * A reference to a list held elsewhere, given by its XCAP URI:
 *
 *	<external anchor="...">
 *		<display-name> ?
 *	</external>
 */
public final class ResourceListReference implements ResourceListItem {
	/**
	 * the anchor attribute
	 */
	private String anchor;

	/**
	 * Holds the children as read, display-name included. It stays null until parse meets a child.
	 */
	private List<Object> children;

	public ResourceListReference() {
	}

	public ResourceListReference(String anchor) {
		this.anchor = anchor;
	}

	@Override
	public final void serialize(XmlSerializer serializer) throws IOException {
		serializer.attribute("", "anchor", this.anchor);
		if (this.children != null) {
			for (Object o : this.children) {
				XmlElements.serialize(o, serializer);
			}
		}
	}

	@Override
	public final void parse(XmlPullParser parser) throws XmlPullParserException, IOException {
		// The parser must sit on the external start tag. A missing anchor leaves anchor null.
		this.anchor = parser.getAttributeValue("", "anchor");

		// enter the element
		int eventType = parser.nextTag();
		while (eventType != XmlPullParser.END_TAG) {
			if (this.children == null) {
				this.children = new ArrayList<Object>();
			}
			this.children.add(XmlElements.parse(new QName(parser.getNamespace(), parser.getName()), parser));
			eventType = parser.nextTag();
		}
	}

	@Override
	public final String toString() {
		return this.anchor;
	}
}
