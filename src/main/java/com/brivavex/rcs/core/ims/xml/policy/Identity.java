/*
 * Holds the one and many children of an identity condition as SingleIdentity and DomainSet
 * objects, plus any foreign elements read through XmlElements. parse expects the parser on the
 * identity start tag and leaves it on the matching end tag, delegating each recognised child to a
 * parser that runs through that child's own end tag. serialize emits the one and many wrapper tags
 * itself, because the child serialize methods write only attributes and content.
 */
package com.brivavex.rcs.core.ims.xml.policy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import com.brivavex.rcs.core.utils.xml.XmlElements;

/**
 *	<identity>
 *		one or many
 *	</identity>
 */
public final class Identity extends PolicyElement {
	private List<Object> children;

	public Identity() {
	}

	/**
	 * Keeps the arguments in the order given, so Identity(new SingleIdentity("a"), new
	 * SingleIdentity("b")) serializes two one elements, a then b.
	 */
	public Identity(Object... args) {
		children = new ArrayList<Object>();
		for (int i = 0; i < args.length; ++i) {
			children.add(args[i]);
		}
	}

	/**
	 * Private, so children come only from the varargs constructor or from parse.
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
		if (this.children != null) {
			for (Object o : this.children) {
				// SingleIdentity and DomainSet objects get the common-policy one and many
				// wrappers; anything else goes to XmlElements unwrapped.
				if (o instanceof SingleIdentity) {
					serializer.startTag("urn:ietf:params:xml:ns:common-policy", "one");
					((SingleIdentity)o).serialize(serializer);
					serializer.endTag("urn:ietf:params:xml:ns:common-policy", "one");
				} else
				if (o instanceof DomainSet) {
					serializer.startTag("urn:ietf:params:xml:ns:common-policy", "many");
					((DomainSet)o).serialize(serializer);
					serializer.endTag("urn:ietf:params:xml:ns:common-policy", "many");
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
		while (!(eventType == XmlPullParser.END_TAG & localName.equals(name))) {
			if ("urn:ietf:params:xml:ns:common-policy".equals(ns)) {
				if (localName.equals("one")) {
					SingleIdentity singleIdentity = new SingleIdentity();
					singleIdentity.parse(parser);
					getChildren().add(singleIdentity);
				} else
				if (localName.equals("many")) {
					DomainSet domainSet = new DomainSet();
					domainSet.parse(parser);
					getChildren().add(domainSet);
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
