/*
 * Keeps a free-text description of the place next to the geographic location, in the OMA data
 * extensions 1.1 namespace. a writes the location-text tag around serialize, which adds only the
 * text. parse fills the text from the element the parser stands on without trimming, so leading
 * and trailing whitespace is kept.
 */
package com.brivavex.rcs.core.ims.xml.presence.ext;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import com.brivavex.rcs.core.utils.xml.XmlSerializable;

/**
 * The place of the presentity as free text, beside its geographic location; written in the OMA presence data extensions namespace (urn:oma:xml:pde:pidf:ext:1.1).
 *
 *	<location-text>text</location-text>
 */
public final class LocationText implements XmlSerializable, org.a.a.a_2 {
	private String text;

	public LocationText() {
	}

	public LocationText(String text) {
		this.text = text;
	}

	public final String getText() {
		return this.text;
	}

	public final void setText(String text) {
		this.text = text;
	}

	@Override
	public final void a(XmlSerializer serializer) throws IOException {
		serializer.startTag("urn:oma:xml:pde:pidf:ext:1.1", "location-text");
		serialize(serializer);
		serializer.endTag("urn:oma:xml:pde:pidf:ext:1.1", "location-text");
	}

	@Override
	public final void serialize(XmlSerializer serializer) throws IOException {
		// A null text gives an empty element, not a missing one; an empty string gives the same
		// output.
		if (this.text != null) {
			serializer.text(this.text);
		}
	}

	@Override
	public final void parse(XmlPullParser parser) throws XmlPullParserException, IOException {
		// Replaces any earlier text; nextText ends on the end tag of location-text.
		this.text = parser.nextText();
	}
}
