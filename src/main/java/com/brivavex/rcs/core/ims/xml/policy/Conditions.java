/*
 * Maps the children of a conditions element to typed objects and back. Common-policy identity,
 * sphere and validity children become Identity, Sphere and Validity objects, each of which parses
 * its own element; children in other namespaces go through XmlElements. serialize wraps the three
 * typed kinds in their common-policy tags, since their own serialize writes only the content, and
 * hands anything else to XmlElements.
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
 *	<conditions>
 *		identity or sphere or validity*
 *	</conditions>
 */
public final class Conditions implements XmlSerializable {
	private List<Object> children;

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
				// Checked in this order; any other object, such as one read by XmlElements.parse,
				// is passed back to XmlElements without a wrapper tag.
				if (o instanceof Identity) {
					serializer.startTag("urn:ietf:params:xml:ns:common-policy", "identity");
					((Identity)o).serialize(serializer);
					serializer.endTag("urn:ietf:params:xml:ns:common-policy", "identity");
				} else
				if (o instanceof Sphere) {
					serializer.startTag("urn:ietf:params:xml:ns:common-policy", "sphere");
					((Sphere)o).serialize(serializer);
					serializer.endTag("urn:ietf:params:xml:ns:common-policy", "sphere");
				} else
				if (o instanceof Validity) {
					serializer.startTag("urn:ietf:params:xml:ns:common-policy", "validity");
					((Validity)o).serialize(serializer);
					serializer.endTag("urn:ietf:params:xml:ns:common-policy", "validity");
				} else {
					XmlElements.serialize(o, serializer);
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

		// enter the element
		int eventType = parser.nextTag();

		String ns = parser.getNamespace();
		String localName = parser.getName();
		// Stops on the end tag whose local name matches the element parse started on, so a nested
		// child with the same name must be consumed by its own parser first.
		while (!(eventType == XmlPullParser.END_TAG & localName.equals(name))) {
			// A common-policy child other than the three listed is not stored; the next nextTag
			// simply steps into or past it.
			if ("urn:ietf:params:xml:ns:common-policy".equals(ns)) {
				if (localName.equals("identity")) {
					Identity identity = new Identity();
					identity.parse(parser);
					getChildren().add(identity);
				} else
				if (localName.equals("sphere")) {
					Sphere sphere = new Sphere();
					sphere.parse(parser);
					getChildren().add(sphere);
				} else
				if (localName.equals("validity")) {
					Validity validity = new Validity();
					validity.parse(parser);
					getChildren().add(validity);
				}
			} else {
				getChildren().add(XmlElements.parse(new javax.xml.namespace.QName(ns, localName), parser));
			}

			eventType = parser.nextTag();
			ns = parser.getNamespace();
			localName = parser.getName();
		}
	}
}
