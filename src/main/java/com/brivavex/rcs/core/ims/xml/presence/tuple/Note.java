/*
 * Holds the free text of a PIDF note element. a writes the note tag around serialize, which adds
 * only the text, and parse takes the text of the note the parser stands on without trimming it.
 */
package com.brivavex.rcs.core.ims.xml.presence.tuple;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import com.brivavex.rcs.core.utils.xml.XmlSerializable;

/**
 * A note of a PIDF tuple (RFC 3863), free text.
 *
 *	<note>text</note>
 */
public final class Note implements XmlSerializable, org.a.a.a_2 {
	private String text;

	public Note() {
	}

	public Note(String text) {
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
		serializer.startTag("urn:ietf:params:xml:ns:pidf", "note");
		serialize(serializer);
		serializer.endTag("urn:ietf:params:xml:ns:pidf", "note");
	}

	@Override
	public final void serialize(XmlSerializer serializer) throws IOException {
		// A null text still gives a note element, empty.
		if (this.text != null) {
			serializer.text(this.text);
		}
	}

	@Override
	public final void parse(XmlPullParser parser) throws XmlPullParserException, IOException {
		// nextText needs the parser on the note start tag and leaves it on the end tag; nested
		// child elements make it throw.
		this.text = parser.nextText();
	}
}
