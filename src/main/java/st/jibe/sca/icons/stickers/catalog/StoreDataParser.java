/*
 * Builds a StoreData from a storeData XML element read through an XmlPullParser. The parser must
 * be positioned on the storeData start tag. The method walks the child elements and matches tag
 * names case-insensitively. It copies the text of each known child into the matching StoreData
 * setter and hands any other child to XmlSkipper. Errors from parsing numbers and URLs are not
 * caught, so they propagate to the caller.
 */
package st.jibe.sca.icons.stickers.catalog;

import android.text.TextUtils;

import com.brivavex.rcs.core.utils.DateTime;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import st.jibe.sdk.client.utils.XmlParsers;
import st.jibe.sdk.client.utils.XmlSkipper;

public final class StoreDataParser {

    public static StoreData parseStoreData(XmlPullParser parser) throws XmlPullParserException, IOException {
        XmlParsers.requireStartTag(parser, "storeData");
        StoreData data = new StoreData();

        // Loops until the parser sits on the storeData end tag. A repeated child element
        // overwrites the value from an earlier one, so the last one wins.
        while (!XmlParsers.isEndTag(parser, "storeData")) {
            if (parser.nextTag() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if ("copyright".equalsIgnoreCase(name)) {
                data.setCopyright(XmlParsers.readText(parser, "Copyright is empty!"));
            } else if ("description".equalsIgnoreCase(name)) {
                data.setDescription(XmlParsers.readText(parser, "Description is empty!"));
            } else if ("price".equalsIgnoreCase(name)) {
                data.setPrice(XmlParsers.readText(parser, "price is empty!"));
            } else if ("priceCents".equalsIgnoreCase(name)) {
                // Non-numeric text throws NumberFormatException out of the parse. Empty text
                // leaves priceCents at 0.
                String priceCentsStr = XmlParsers.readText(parser, "price cents is empty!");
                if (!TextUtils.isEmpty(priceCentsStr)) {
                    data.setPriceCents(Long.parseLong(priceCentsStr));
                }
            } else if ("image".equalsIgnoreCase(name)) {
                String image = XmlParsers.readText(parser, "Image is empty!");
                // Only null is filtered out here. Any other text goes to new URL and can throw
                // MalformedURLException.
                if (image != null) {
                    data.setImageUrl(image);
                }
            } else if ("sound".equalsIgnoreCase(name)) {
                String sound = XmlParsers.readText(parser, "Sound is empty!");
                if (sound != null) {
                    data.setSoundUrl(sound);
                }
            } else if ("expiresAt".equalsIgnoreCase(name)) {
                // The value is read by XmlParsers.readDateTime, not as plain text. A null result
                // leaves expiresAt unset.
                DateTime expiresAt = XmlParsers.readDateTime(parser);
                if (expiresAt != null) {
                    data.setExpiresAt(expiresAt);
                }
            } else if ("daysValid".equalsIgnoreCase(name)) {
                String daysValidStr = XmlParsers.readText(parser, "Days valid is empty!");
                // Empty text leaves daysValid at 0, which getExpiryMillis treats as no day limit.
                if (!TextUtils.isEmpty(daysValidStr)) {
                    data.setDaysValid(Integer.parseInt(daysValidStr));
                }
            } else {
                // Elements with unrecognised names go to XmlSkipper.skip instead of being stored.
                XmlSkipper.skip(parser);
            }
        }
        return data;
    }

}
