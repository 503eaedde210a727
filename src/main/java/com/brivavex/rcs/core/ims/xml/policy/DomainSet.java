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
 * The many element: a domain with its exceptions.
 */
public final class DomainSet implements XmlSerializable {
	/**
	 * Written as, and read from, the domain attribute of many.
	 */
	private String domain;

	private List<Object> children;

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
		// <domain>
		serializer.attribute("", "domain", this.domain);

		if (this.children != null) {
			for (Object o : this.children) {
				// ExceptId entries are wrapped in except tags; other children are written only
				// when they are org.a.a.a_2.
				if (o instanceof ExceptId) {
					serializer.startTag("urn:ietf:params:xml:ns:common-policy", "except");
					((ExceptId)o).serialize(serializer);
					serializer.endTag("urn:ietf:params:xml:ns:common-policy", "except");
				} else
				if (o instanceof org.a.a.a_2) {
					((org.a.a.a_2)o).a(serializer);
				}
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
		this.domain = parser.getAttributeValue(null, "domain");

		// enter the element
		int eventType = parser.nextTag();

		String ns = parser.getNamespace();
		String localName = parser.getName();
		while (!(eventType == XmlPullParser.END_TAG & localName.equals(name))) {
			// except is matched in the common-policy namespace, as serialize writes it.
			if ("urn:ietf:params:xml:ns:common-policy".equals(ns)) {
				if (localName.equals("except") && eventType == XmlPullParser.START_TAG) {
					ExceptId exceptId = new ExceptId();
					exceptId.parse(parser);
					getChildren().add(exceptId);
				}
			} else {
				// Any child outside common-policy is kept through XmlElements.
				getChildren().add(XmlElements.parse(new javax.xml.namespace.QName(ns, localName), parser));
			}

			eventType = parser.nextTag();
			ns = parser.getNamespace();
			localName = parser.getName();
		}
	}
}
