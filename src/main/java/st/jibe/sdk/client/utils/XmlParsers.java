/*
 * Provides shared steps for pull parsers: checking the current start tag, testing for an end tag
 * and reading an element's trimmed text. Each text reader leaves the parser on the element's end
 * tag, so callers can test for that tag and go on. The variants differ only in how they treat
 * empty text: return it, log a warning, throw, or return null for an unparseable date.
 */
package st.jibe.sdk.client.utils;

import android.text.TextUtils;
import android.util.Log;

import com.brivavex.rcs.core.utils.DateTime;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Helpers for the pull parsers of the sticker catalog and sticker messages. Element names match
 * without regard to case.
 */
public final class XmlParsers {

    private static final String TAG = XmlParsers.class.getCanonicalName();

    private XmlParsers() {
    }

    /**
     * @throws XmlPullParserException if the parser is not on a start tag of that name
     */
    public static void requireStartTag(XmlPullParser parser, String name) throws XmlPullParserException, IOException {
        // Checks only the current event and never advances the parser, so the caller must already
        // have moved onto the tag.
        if (parser.getEventType() != XmlPullParser.START_TAG || !name.equalsIgnoreCase(parser.getName())) {
            throw new XmlPullParserException("Expected start tag " + name, parser, null);
        }
    }

    public static void expectStartTag(XmlPullParser parser, String name) throws XmlPullParserException, IOException {
        requireStartTag(parser, name);
    }

    public static boolean isEndTag(XmlPullParser parser, String name) throws XmlPullParserException {
        return parser.getEventType() == XmlPullParser.END_TAG && name.equalsIgnoreCase(parser.getName());
    }

    /**
     * Reads the text of the element the parser is on and leaves the parser on its end tag.
     *
     * @return the trimmed text, or null if the element has none
     */
    public static String readText(XmlPullParser parser) throws XmlPullParserException, IOException {
        String text = null;
        // An empty element makes next() return its END_TAG, leaving the parser there with null.
        // Text is trimmed, so text made only of whitespace becomes "".
        if (parser.next() == XmlPullParser.TEXT) {
            text = parser.getText().trim();
            // Moves past the text to the following tag, which for a text-only element is its end
            // tag.
            parser.nextTag();
        }
        return text;
    }

    /**
     * Like {@link #readText(XmlPullParser)}, and logs the message when the element has no text.
     */
    public static String readText(XmlPullParser parser, String emptyMessage) throws XmlPullParserException, IOException {
        String text = readText(parser);
        // Null and "" are both reported, but the text is still returned as it is.
        if (TextUtils.isEmpty(text)) {
            Log.w(TAG, emptyMessage);
        }
        return text;
    }

    /**
     * @throws XmlPullParserException with the message when the element has no text
     */
    public static String readRequiredText(XmlPullParser parser, String emptyMessage) throws XmlPullParserException, IOException {
        String text = readText(parser);
        // Whitespace-only text has been trimmed to "", so it fails here as well.
        if (TextUtils.isEmpty(text)) {
            throw new XmlPullParserException(emptyMessage, parser, null);
        }
        return text;
    }

    /**
     * Reads the element's text as a date and time.
     *
     * @return the date, or null if the element has no text or the text is not a date
     */
    public static DateTime parseDateTime(XmlPullParser parser) throws XmlPullParserException, IOException {
        String text = readText(parser);
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            return DateTime.parse(text);
        } catch (Exception e) {
            Log.w(TAG, "Invalid date: " + text);
            return null;
        }
    }

    public static DateTime readDateTime(XmlPullParser parser) throws XmlPullParserException, IOException {
        return parseDateTime(parser);
    }
}
