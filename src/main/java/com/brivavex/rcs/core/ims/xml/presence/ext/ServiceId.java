/*
 * Models the OMA service-description of a tuple: the service-id text plus any sibling elements
 * such as version or description, held as read. a writes the service-description tag; serialize
 * puts service-id first, then the kept elements. parse walks the children with nextTag until the
 * closing tag and takes only a service-id in the oma-pres namespace as the id. A ServiceId built
 * from a string has no kept elements, so it writes only the service-id.
 */
package com.brivavex.rcs.core.ims.xml.presence.ext;

import java.io.IOException;
import java.util.List;

import javax.xml.namespace.QName;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import com.brivavex.rcs.core.utils.xml.XmlElements;
import com.brivavex.rcs.core.utils.xml.XmlSerializable;

/**
 * The service a PIDF tuple describes, from the OMA presence extensions to PIDF:
 *
 *	<op:service-description>
 *		<op:service-id>
 *		<op:version>, <op:description> ?
 *	</op:service-description>
 *
 * The elements beside service-id are kept as read.
 */
public final class ServiceId implements XmlSerializable, org.a.a.a_2 {
	private String id;

	/**
	 * Children other than service-id, in read order; null until XmlElements.parseOther returns a
	 * list.
	 */
	private List<Object> others;

	public ServiceId() {
	}

	public ServiceId(String id) {
		this.id = id;
	}

	@Override
	public final void a(XmlSerializer serializer) throws IOException {
		serializer.startTag("urn:oma:xml:prs:pidf:oma-pres", "service-description");
		serialize(serializer);
		serializer.endTag("urn:oma:xml:prs:pidf:oma-pres", "service-description");
	}

	@Override
	public final void serialize(XmlSerializer serializer) throws IOException {
		// Without an id only the kept elements are written, so the output then has no service-id
		// element.
		if (this.id != null) {
			serializer.startTag("urn:oma:xml:prs:pidf:oma-pres", "service-id");
			serializer.text(this.id);
			serializer.endTag("urn:oma:xml:prs:pidf:oma-pres", "service-id");
		}
		XmlElements.serializeAll(this.others, serializer);
	}

	@Override
	public final void parse(XmlPullParser parser) throws XmlPullParserException, IOException {
		// enter the element
		int eventType = parser.nextTag();
		while (eventType != XmlPullParser.END_TAG) {
			String ns = parser.getNamespace();
			String localName = parser.getName();
			if ("urn:oma:xml:prs:pidf:oma-pres".equals(ns) && localName.equals("service-id")) {
				// Trimmed, so a service-id spread over indented lines gives just the identifier;
				// with a repeated service-id the last one is kept.
				this.id = parser.nextText().trim();
			} else {
				// A service-id in another namespace lands here and is kept, not taken as the id.
				this.others = XmlElements.parseOther(this.others, new QName(ns, localName), parser);
			}
			eventType = parser.nextTag();
		}
	}

	@Override
	public final String toString() {
		return "service " + this.id;
	}
}
