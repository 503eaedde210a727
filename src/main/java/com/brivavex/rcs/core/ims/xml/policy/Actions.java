/*
 * Holds an ordered list of arbitrary child elements for a rule's actions or transformations and
 * round-trips it through XML. parse starts on the container's start tag, hands each child to
 * XmlElements.parse keyed by its namespace and local name, and stops on the matching end tag.
 * serialize writes the children back in list order without the enclosing tag, which the caller
 * opens and closes.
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
 * A container of arbitrary child elements, used for the actions and
 * the transformations of a rule.
 */
public final class Actions implements XmlSerializable {
	private List<Object> children;

	/**
	 * Created on first use, so serialize writes nothing until a caller has asked for the list or
	 * parse has added a child.
	 */
	public final List<Object> getChildren() {
		if (children == null) {
			children = new ArrayList<Object>();
		}
		return children;
	}

	/* (non-Javadoc)
	 * @see com.brivavex.rcs.core.utils.xml.XmlSerializable#serialize(org.xmlpull.v1.XmlSerializer)
	 */
	@Override
	public final void serialize(XmlSerializer serializer) throws IOException {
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
		// always start with element event
		String name = parser.getName();

		// enter the element
		int eventType = parser.nextTag();

		String localName = parser.getName();
		while (!(eventType == XmlPullParser.END_TAG & localName.equals(name))) {
			getChildren().add(XmlElements.parse(new javax.xml.namespace.QName(parser.getNamespace(), localName), parser));

			eventType = parser.nextTag();
			localName = parser.getName();
		}
	}
}
