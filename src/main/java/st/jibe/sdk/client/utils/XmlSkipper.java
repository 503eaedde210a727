/*
 * Skips an element the caller does not read by counting nesting depth, leaving the parser on the
 * element's closing tag.
 */
package st.jibe.sdk.client.utils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Skips XML elements the parsers do not read.
 */
public final class XmlSkipper {

    private XmlSkipper() {
    }

    /**
     * On a start tag, moves the parser to the matching end tag, past any nested elements. On any
     * other event, moves it one event on.
     */
    public static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            parser.next();
            return;
        }
        // Depth counts the open elements, starting with the one the parser is on. For <a><b/></a>,
        // <b> raises it to 2, </b> lowers it to 1 and </a> to 0, and the parser stops on </a>.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.END_DOCUMENT:
                    // A document that ends inside the element raises an exception instead of
                    // looping on past the end.
                    throw new XmlPullParserException("Unexpected end of document", parser, null);
                default:
                    break;
            }
        }
    }
}
