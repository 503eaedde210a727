/*
 * Models the status element of a PIDF tuple: an optional basic value plus any other child
 * elements, which are kept as read and written back after basic. parse walks the children of
 * status with nextTag until its end tag, sending pidf basic to the Basic enum and everything else
 * through XmlElements.parseOther. serialize replays them in that order inside the tag that a
 * writes.
 */
package com.brivavex.rcs.core.ims.xml.presence.elements;

import java.io.IOException;
import java.util.List;

import javax.xml.namespace.QName;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import com.brivavex.rcs.core.ims.xml.presence.pidf.Basic;
import com.brivavex.rcs.core.utils.xml.XmlElements;
import com.brivavex.rcs.core.utils.xml.XmlSerializable;

/**
 * The status of a PIDF tuple (RFC 3863):
 *
 *	<status>
 *		<basic> ?
 *		any other status element *
 *	</status>
 */
public final class Status implements XmlSerializable, org.a.a.a_2 {
	private Basic basic;

	/**
	 * Children other than basic, in read order; null until one is read, because the list returned
	 * by XmlElements.parseOther is stored back each time.
	 */
	private List<Object> others;

	public Status() {
	}

	public Status(Basic basic) {
		this.basic = basic;
	}

	public final Basic getBasic() {
		return this.basic;
	}

	public final void setBasic(Basic basic) {
		this.basic = basic;
	}

	@Override
	public final void a(XmlSerializer serializer) throws IOException {
		serializer.startTag("urn:ietf:params:xml:ns:pidf", "status");
		serialize(serializer);
		serializer.endTag("urn:ietf:params:xml:ns:pidf", "status");
	}

	@Override
	public final void serialize(XmlSerializer serializer) throws IOException {
		// basic goes first, before the kept elements, following the layout shown above.
		if (this.basic != null) {
			serializer.startTag("urn:ietf:params:xml:ns:pidf", "basic");
			serializer.text(this.basic.getValue());
			serializer.endTag("urn:ietf:params:xml:ns:pidf", "basic");
		}
		XmlElements.serializeAll(this.others, serializer);
	}

	@Override
	public final void parse(XmlPullParser parser) throws XmlPullParserException, IOException {
		// enter the element
		int eventType = parser.nextTag();
		// Every branch must leave the parser on the child's end tag, so that nextTag reaches
		// either the next child or the status end tag.
		while (eventType != XmlPullParser.END_TAG) {
			String ns = parser.getNamespace();
			String localName = parser.getName();
			if ("urn:ietf:params:xml:ns:pidf".equals(ns) && localName.equals("basic")) {
				// Whitespace is trimmed before the lookup, so " open " gives OPEN; an unknown
				// value such as "busy" leaves basic null, and a second basic replaces the first.
				this.basic = Basic.fromValue(parser.nextText().trim());
			} else {
				this.others = XmlElements.parseOther(this.others, new QName(ns, localName), parser);
			}
			eventType = parser.nextTag();
		}
	}

	@Override
	public final String toString() {
		return "status " + this.basic;
	}
}
