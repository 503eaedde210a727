/*
 * Turns a catalog XML document into a StickerCatalog. Children of the root catalog element set the
 * update date, the refresh period and the categories, each category being parsed by
 * StickerCategoryParser. Other elements are skipped. A version element among them makes the
 * categories sort by their order attribute once parsing ends.
 */
package st.jibe.sca.icons.stickers.catalog;

import com.brivavex.rcs.core.utils.DateTime;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import st.jibe.sdk.client.utils.XmlParsers;
import st.jibe.sdk.client.utils.XmlSkipper;

public final class StickerCatalogParser {

	public static StickerCatalog parse(final InputStream document)
			throws XmlPullParserException, IOException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser parser = factory.newPullParser();
		// Reads the bytes as UTF-8. nextTag then moves to the root start tag, which parseCatalog
		// expects to be catalog.
		parser.setInput(document, "utf-8");
		parser.nextTag();

    	return parseCatalog(parser);
    }

    private static StickerCatalog parseCatalog(final XmlPullParser parser)
			throws XmlPullParserException, IOException {
    	XmlParsers.expectStartTag(parser, "catalog");

		boolean sortCategories = false;
		// Starts with a one-day validity, replaced if a refresh element is present.
		StickerCatalog catalog = new StickerCatalog((byte) 0);
		// The check runs on the current event before advancing. On entry it passes the catalog
		// start tag, and it stops once nextTag reaches the matching end tag.
		while (!XmlParsers.isEndTag(parser, "catalog")) {
			int event = parser.nextTag();
			if (event == XmlPullParser.START_TAG) {
				String elementName = parser.getName();
				if ("updatedAt".equalsIgnoreCase(elementName)) {
					DateTime updatedAt = XmlParsers.parseDateTime(parser);
					if (updatedAt != null) {
						catalog.setUpdatedAt(updatedAt);
					}
				} else if ("refresh".equalsIgnoreCase(elementName)) {
	                // Refresh is given in seconds. Non-numeric text throws NumberFormatException.
	                long validityPeriod =
	                		Long.parseLong(XmlParsers.readText(parser, "Refresh is empty!"));
	                catalog.setValidityPeriod(validityPeriod);
				} else if ("category".equalsIgnoreCase(elementName)) {
					catalog.addCategory(StickerCategoryParser.parseCategory(parser));
				} else {
					if ("version".equalsIgnoreCase(elementName)) {
						sortCategories = true; // deprecated
					}
					XmlSkipper.skip(parser);
				}
			}
		}

		if (sortCategories) {
			catalog.sortCategoriesByOrder(); // deprecated
		}

		return catalog;
	}

}
