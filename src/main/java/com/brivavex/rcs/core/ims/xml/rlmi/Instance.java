/*
 * Holds one RLMI instance element: its id, state, reason and cid attributes, plus any children as
 * read. parse reads the attributes from the start tag and rejects a state that State.fromValue
 * does not return. serialize writes the attributes and children, and a wraps that output in the
 * instance tags.
 */
package com.brivavex.rcs.core.ims.xml.rlmi;

import java.io.IOException;
import java.util.List;

import javax.xml.namespace.QName;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import com.brivavex.rcs.core.utils.xml.XmlElements;
import com.brivavex.rcs.core.utils.xml.XmlSerializable;

/**
 * A subscription to a resource of a list (RLMI, RFC 4662):
 *
 *	<instance id="..." state="active|pending|terminated" reason="..." cid="..."/>
 *
 * cid names the body part of the notification that holds the resource's state.
 */
public final class Instance implements XmlSerializable, org.a.a.a_2 {
	private String id;

	/**
	 * Never null after parse, which throws otherwise. serialize calls getValue on it, so it must
	 * be set before writing.
	 */
	private State state;

	private String reason;

	private String cid;

	private List<Object> others;

	public final State getState() {
		return this.state;
	}

	@Override
	public final void a(XmlSerializer serializer) throws IOException {
		serializer.startTag("urn:ietf:params:xml:ns:rlmi", "instance");
		serialize(serializer);
		serializer.endTag("urn:ietf:params:xml:ns:rlmi", "instance");
	}

	@Override
	public final void serialize(XmlSerializer serializer) throws IOException {
		serializer.attribute("", "id", this.id);
		// id and state are written every time; reason and cid only when present.
		serializer.attribute("", "state", this.state.getValue());
		if (this.reason != null) {
			serializer.attribute("", "reason", this.reason);
		}
		if (this.cid != null) {
			serializer.attribute("", "cid", this.cid);
		}
		XmlElements.serializeAll(this.others, serializer);
	}

	@Override
	public final void parse(XmlPullParser parser) throws XmlPullParserException, IOException {
		this.id = parser.getAttributeValue("", "id");
		this.state = State.fromValue(parser.getAttributeValue("", "state"));
		// When fromValue gives null, for example for a value it does not know, the parse fails
		// with the raw attribute value in the message.
		if (this.state == null) {
			throw new XmlPullParserException("Invalid instance state: " + parser.getAttributeValue("", "state"), parser, null);
		}
		this.reason = parser.getAttributeValue("", "reason");
		this.cid = parser.getAttributeValue("", "cid");

		// enter the element
		int eventType = parser.nextTag();
		while (eventType != XmlPullParser.END_TAG) {
			// Any child is kept as read and written back after the attributes.
			this.others = XmlElements.parseOther(this.others, new QName(parser.getNamespace(), parser.getName()), parser);
			eventType = parser.nextTag();
		}
	}

	@Override
	public final String toString() {
		return "instance " + this.id + " " + this.state;
	}
}
