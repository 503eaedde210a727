/*
 * Represents a one element: its id attribute and any child elements, kept as opaque objects
 * through XmlElements. serialize must follow the caller's start of the one tag, since it writes
 * the attribute before the children. parse reads the id while the parser is still on the start
 * tag, then collects children until the matching end tag.
 */
package com.brivavex.rcs.core.ims.xml.policy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import com.brivavex.rcs.core.utils.xml.XmlElements;
import com.brivavex.rcs.core.utils.xml.XmlSerializable;

/**
 * The one element: a single identity given by its id attribute.
 */
public final class SingleIdentity implements XmlSerializable {
	/**
	 * the id attribute of the single identity
	 */
	private String id;

	private List<Object> children;

	public SingleIdentity() {
	}

	public SingleIdentity(String id) {
		this.id = id;
	}

	/**
	 * Children can be added only by parse; a SingleIdentity built with the id constructor
	 * serializes the id alone.
	 */
	private List<Object> getChildren() {
		if (this.children == null) {
			this.children = new ArrayList<Object>();
		}
		return this.children;
	}

	/* (non-Javadoc)
	 * @see com.brivavex.rcs.core.utils.xml.XmlSerializable#serialize(org.xmlpull.v1.XmlSerializer)
	 */
	@Override
	public final void serialize(XmlSerializer serializer) throws IOException {
		// <attributes>
		serializer.attribute("", "id", this.id);

		if (this.children != null) {
			for (Object o : this.children) {
				XmlElements.serialize(o, serializer);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.brivavex.rcs.core.utils.xml.XmlSerializable#parse(org.xmlpull.v1.XmlPullParser)
	 */
	@Override
	public final void parse(XmlPullParser parser) throws XmlPullParserException, IOException {
		// <attributes>
		this.id = parser.getAttributeValue("", "id");

		// always start with element event
		String name = parser.getName();

		// enter the element
		int eventType = parser.nextTag();

		// The namespace is read afresh from the parser's current tag at each step; the loop needs
		// XmlElements.parse to leave the parser on the child's end tag so nextTag moves on to the
		// next sibling.
		String localName = parser.getName();
		while (!(eventType == XmlPullParser.END_TAG & localName.equals(name))) {
			getChildren().add(XmlElements.parse(new javax.xml.namespace.QName(parser.getNamespace(), localName), parser));

			eventType = parser.nextTag();
			localName = parser.getName();
		}
	}
}
