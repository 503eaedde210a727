/*
 * Holds one RLMI resource: its uri and its children in document order, with instance elements
 * parsed as Instance and everything else kept as read. serialize writes the uri and the children
 * back in the same order, and a wraps that output in the resource tags.
 */
package com.brivavex.rcs.core.ims.xml.rlmi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import com.brivavex.rcs.core.utils.xml.XmlElements;
import com.brivavex.rcs.core.utils.xml.XmlSerializable;

/**
 * A resource of a list (RLMI, RFC 4662):
 *
 *	<resource uri="...">
 *		<name> *
 *		<instance> *
 *	</resource>
 *
 * The instances are read as Instance, the names and any other element kept as read, all in
 * document order.
 */
public final class Resource implements XmlSerializable, org.a.a.a_2 {
	private String uri;

	/**
	 * Holds names, instances and other children together in the order read; each element's type
	 * shows which it is.
	 */
	private List<Object> any;

	public final String getUri() {
		return this.uri;
	}

	/**
	 * Makes the list on the first call, so a caller's additions are written by serialize.
	 */
	public final List<Object> getAny() {
		if (this.any == null) {
			this.any = new ArrayList<Object>();
		}
		return this.any;
	}

	@Override
	public final void a(XmlSerializer serializer) throws IOException {
		serializer.startTag("urn:ietf:params:xml:ns:rlmi", "resource");
		serialize(serializer);
		serializer.endTag("urn:ietf:params:xml:ns:rlmi", "resource");
	}

	@Override
	public final void serialize(XmlSerializer serializer) throws IOException {
		// The uri is written every time, before any child, as the serializer requires.
		serializer.attribute("", "uri", this.uri);
		if (this.any != null) {
			for (Object o : this.any) {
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
			String ns = parser.getNamespace();
			String localName = parser.getName();
			// Only an rlmi instance gets its own type, so its state can be read through getState.
			// Names stay as read.
			if ("urn:ietf:params:xml:ns:rlmi".equals(ns) && localName.equals("instance")) {
				Instance instance = new Instance();
				instance.parse(parser);
				getAny().add(instance);
			} else {
				getAny().add(XmlElements.parse(new QName(ns, localName), parser));
			}
			eventType = parser.nextTag();
		}
	}

	@Override
	public final String toString() {
		return "resource " + this.uri + " " + getAny();
	}
}
