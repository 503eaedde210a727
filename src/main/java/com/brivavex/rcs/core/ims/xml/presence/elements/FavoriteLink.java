/*
 * Carries the favourite-link URL of the OMA presence data extensions as text, in the ext 1.1
 * namespace. a writes the link tag and leaves its content to serialize; parse reads the content of
 * the tag the parser stands on and keeps any surrounding whitespace.
 */
package com.brivavex.rcs.core.ims.xml.presence.elements;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import com.brivavex.rcs.core.utils.xml.XmlSerializable;

/**
 * The favourite link of the presentity, a URL, from the OMA presence data extensions (urn:oma:xml:pde:pidf:ext:1.1).
 *
 *	<link>link</link>
 */
public final class FavoriteLink implements XmlSerializable, org.a.a.a_2 {
	private String link;

	public FavoriteLink() {
	}

	public FavoriteLink(String link) {
		this.link = link;
	}

	public final String getLink() {
		return this.link;
	}

	public final void setLink(String link) {
		this.link = link;
	}

	@Override
	public final void a(XmlSerializer serializer) throws IOException {
		serializer.startTag("urn:oma:xml:pde:pidf:ext:1.1", "link");
		serialize(serializer);
		serializer.endTag("urn:oma:xml:pde:pidf:ext:1.1", "link");
	}

	@Override
	public final void serialize(XmlSerializer serializer) throws IOException {
		// With no link set the element is still written, empty.
		if (this.link != null) {
			serializer.text(this.link);
		}
	}

	@Override
	public final void parse(XmlPullParser parser) throws XmlPullParserException, IOException {
		// The parser must be on the link start tag; nextText throws if the element holds child
		// elements.
		this.link = parser.nextText();
	}
}
