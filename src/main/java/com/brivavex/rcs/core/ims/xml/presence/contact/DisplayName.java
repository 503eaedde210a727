/*
 * Holds the CIPID display name as plain text and moves it to and from XML. serialize writes only
 * the text, and a wraps it in the display-name tag. parse expects the parser on the start tag and
 * takes the element's text as is, with no trimming.
 */
package com.brivavex.rcs.core.ims.xml.presence.contact;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import com.brivavex.rcs.core.utils.xml.XmlSerializable;

/**
 * The display name of the presentity, from the contact information for PIDF (CIPID, RFC 4482).
 *
 *	<display-name>name</display-name>
 */
public final class DisplayName implements XmlSerializable, org.a.a.a_2 {
	private String name;

	public DisplayName() {
	}

	public DisplayName(String name) {
		this.name = name;
	}

	public final String getName() {
		return this.name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	@Override
	public final void a(XmlSerializer serializer) throws IOException {
		serializer.startTag("urn:ietf:params:xml:ns:pidf:cipid", "display-name");
		serialize(serializer);
		serializer.endTag("urn:ietf:params:xml:ns:pidf:cipid", "display-name");
	}

	@Override
	public final void serialize(XmlSerializer serializer) throws IOException {
		// A null name still gives a display-name element, empty, rather than no element.
		if (this.name != null) {
			serializer.text(this.name);
		}
	}

	@Override
	public final void parse(XmlPullParser parser) throws XmlPullParserException, IOException {
		// nextText leaves the parser on the end tag, so the next nextTag moves past this element;
		// nested child elements make it throw.
		this.name = parser.nextText();
	}
}
