/*
 * Builds a StickerCategory from a category element. Attributes give name, id, key, preset flag,
 * external ref and the deprecated order. Child elements give the dates, the image, highlighted
 * image and archive URLs, the publisher, store data and stickers, and unknown children are
 * skipped. The parser must start on the category start tag and is left on its end tag.
 */
package st.jibe.sca.icons.stickers.catalog;

import com.brivavex.rcs.core.utils.DateTime;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import st.jibe.sdk.client.chatsession.message.StickerXml;
import st.jibe.sdk.client.utils.XmlParsers;
import st.jibe.sdk.client.utils.XmlSkipper;

@SuppressWarnings("unchecked")
public final class StickerCategoryParser {

	private static final String namespace = null;

	@SuppressWarnings("deprecation")
	public static StickerCategory parseCategory(final XmlPullParser parser)
			throws XmlPullParserException, IOException {
    	XmlParsers.expectStartTag(parser, "category");

    	String categoryName = parser.getAttributeValue(namespace, "name");
    	String categoryId = parser.getAttributeValue(namespace, "id");
    	String categoryKey = parser.getAttributeValue(namespace, "key");
    	String categoryPreset = parser.getAttributeValue(namespace, "preset");
		String categoryRef = parser.getAttributeValue(namespace, "ref");

		String categoryOrder = parser.getAttributeValue(namespace, "order");

		// The id attribute is required: Integer.parseInt throws NumberFormatException when it is
		// missing or not numeric.
		StickerCategory category = new StickerCategory(
				categoryName,
				Integer.parseInt(categoryId),
				categoryKey,
				categoryRef
		);

		if (categoryPreset != null) {
			// Boolean.parseBoolean gives true only for "true" in any letter case; any other text
			// gives false.
			category.setPreset(Boolean.parseBoolean(categoryPreset));
		} else { // No preset flag: a category without a key is a preset
			if (categoryKey == null) {
				category.setPreset(true);
			}
		}

		// A non-numeric order throws NumberFormatException.
		if (categoryOrder != null) {
			category.setOrder(Integer.parseInt(categoryOrder)); // deprecated
		}

		// Same loop pattern as the catalog parser: the start tag passes the check, and nextTag
		// advances until this category's end tag.
		while (!XmlParsers.isEndTag(parser, "category")) {
			int event = parser.nextTag();
			if (event == XmlPullParser.START_TAG) {
				String elementName = parser.getName();

				if ("createdAt".equalsIgnoreCase(elementName)) {
					// A null result from parseDateTime leaves the field unset.
					DateTime createdAt = XmlParsers.parseDateTime(parser);
					if (createdAt != null) {
						category.setCreatedAt(createdAt);
					}
				} else if ("updatedAt".equalsIgnoreCase(elementName)) {
					DateTime updatedAt = XmlParsers.parseDateTime(parser);
					if (updatedAt != null) {
						category.setUpdatedAt(updatedAt);
					}
				} else if ("image".equalsIgnoreCase(elementName)) {
                    // The URL children throw MalformedURLException on bad text, which ends the
                    // whole catalog parse.
                    category.setImage(XmlParsers.readText(parser, "Image URL is empty!"));
				} else if ("imageHighlighted".equalsIgnoreCase(elementName)) {
                    category.setImageHighlighted(XmlParsers.readText(parser, "ImageHighlighted URL is empty!"));
				} else if ("archive".equalsIgnoreCase(elementName)) {
                    category.setArchive(XmlParsers.readText(parser, "Archive URL is empty!"));
				} else if ("publisher".equalsIgnoreCase(elementName)) {
					category.setPublisher(PublisherParser.parsePublisher(parser));
                } else if ("storeData".equalsIgnoreCase(elementName)) {
					category.setStoreData(StoreDataParser.parseStoreData(parser));
                } else if ("sticker".equalsIgnoreCase(elementName)) {
					// addSticker links each parsed sticker to this category's reference.
					category.addSticker(StickerXml.parseSticker(parser));
				} else {
					XmlSkipper.skip(parser);
				}
			}
		}

		return category;
	}

}
