/*
 * Reads a publisher element into a Publisher, taking only its name and ref attributes. The parser
 * must be positioned on the publisher start tag.
 */
package st.jibe.sca.icons.stickers.catalog;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import st.jibe.sdk.client.utils.XmlParsers;
import st.jibe.sdk.client.utils.XmlSkipper;

public final class PublisherParser {
   
	/**
	 * With a null namespace, XmlPullParser does not check attribute namespaces.
	 */
	private static final String namespace = null;

    public static Publisher parsePublisher(final XmlPullParser parser)
			throws XmlPullParserException, IOException {
    	XmlParsers.expectStartTag(parser, "publisher");

		String name = parser.getAttributeValue(namespace, "name");
		String reference = parser.getAttributeValue(namespace, "ref");

        Publisher publisher = new Publisher(name, reference);

		// All child content is skipped up to the publisher end tag, leaving the parser there for
		// the caller's loop.
		while (!XmlParsers.isEndTag(parser, "publisher")) {
		    XmlSkipper.skip(parser);
        }

        return publisher;
    }
	
}
