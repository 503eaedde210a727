/*
 * Converts a Sticker to and from XML. A sticker element carries the sticker's attributes and holds
 * category, image, fallback and an optional sound element. toXml needs the category, image and
 * fallback set on the sticker. Parsing reads the root sticker tag's attributes first, then walks
 * the child elements until the closing sticker tag.
 */
package st.jibe.sdk.client.chatsession.message;

import android.text.TextUtils;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

import st.jibe.sdk.client.utils.XmlParsers;

public final class StickerXml {

	/**
	 * A null namespace makes tags and attributes unqualified.
	 */
	private static final String NAMESPACE = null;

	public static String toXml(Sticker sticker) throws IllegalArgumentException,
			IllegalStateException, IOException {
		StringWriter writer = new StringWriter(1024);
		XmlSerializer serializer = Xml.newSerializer();
		serializer.setOutput(writer);

		// Declares UTF-8 encoding and standalone="yes".
		serializer.startDocument("UTF-8", true);
		serializer.startTag(NAMESPACE, "sticker");
		serializer.attribute(NAMESPACE, "name", sticker.getName());
		serializer.attribute(NAMESPACE, "id", String.valueOf(sticker.getId()));
		// Key and ref are left out when they are null or empty, so parsing reads them back as
		// null.
		if (!TextUtils.isEmpty(sticker.getKey()))
			serializer.attribute(NAMESPACE, "key",
					String.valueOf(sticker.getKey()));
		if (!TextUtils.isEmpty(sticker.getReference()))
			serializer.attribute(NAMESPACE, "ref",
					String.valueOf(sticker.getReference()));

		serializer.startTag(NAMESPACE, "category");
		// A null category causes a NullPointerException on the next line.
		Sticker.Category category = sticker.getCategory();
		serializer.attribute(NAMESPACE, "name", category.name);
		serializer
				.attribute(NAMESPACE, "id", String.valueOf(category.id));
		if (!TextUtils.isEmpty(category.key))
			serializer.attribute(NAMESPACE, "key", category.key);
		if (!TextUtils.isEmpty(category.reference))
			serializer.attribute(NAMESPACE, "ref", category.reference);

		serializer.endTag(NAMESPACE, "category");

		serializer.startTag(NAMESPACE, "image");
		// Image and fallback are always written, so both must be set; sound below is optional.
		serializer.text(sticker.getImage().toString());
		serializer.endTag(NAMESPACE, "image");

		serializer.startTag(NAMESPACE, "fallback");
		serializer.text(sticker.getFallback().toString());
		serializer.endTag(NAMESPACE, "fallback");

		if (sticker.getSound() != null) {
			serializer.startTag(NAMESPACE, "sound");
			serializer.text(sticker.getSound().toString());
			serializer.endTag(NAMESPACE, "sound");
		}
		serializer.endTag(NAMESPACE, "sticker");
		serializer.endDocument();

		return writer.toString();
	}

	public static Sticker parseSticker(byte[] bytes) throws IOException,
			XmlPullParserException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser parser = factory.newPullParser();
		// The bytes are decoded as UTF-8, and nextTag skips the prolog and whitespace so the
		// parser stands on the root element.
		parser.setInput(new ByteArrayInputStream(bytes), "utf-8");
		parser.nextTag(); // move to the root tag
		return parseSticker(parser);
	}

	public static Sticker parseSticker(XmlPullParser parser)
			throws IOException, XmlPullParserException {
		XmlParsers.requireStartTag(parser, "sticker");
		String name = parser.getAttributeValue(NAMESPACE, "name");
		String id = parser.getAttributeValue(NAMESPACE, "id");
		String key = parser.getAttributeValue(NAMESPACE, "key");
		String ref = parser.getAttributeValue(NAMESPACE, "ref");

		// A missing or non-numeric id makes parseInt throw NumberFormatException.
		Sticker sticker = new Sticker(name, Integer.parseInt(id), key, ref);

		// Each pass moves to the next tag; end tags of child elements are skipped, and the loop
		// stops at the closing sticker tag.
		while (!XmlParsers.isEndTag(parser, "sticker")) {
			int eventType = parser.nextTag();
			if (eventType != XmlPullParser.START_TAG)
				continue;

			String tag = parser.getName();
			// Child tag names are matched ignoring case, and any other tag is passed over.
			if ("category".equalsIgnoreCase(tag)) {
				String catName = parser.getAttributeValue(NAMESPACE, "name");
				String catId = parser.getAttributeValue(NAMESPACE, "id");
				String catKey = parser.getAttributeValue(NAMESPACE, "key");
				String catRef = parser.getAttributeValue(NAMESPACE, "ref");
				sticker.setCategory(catName, Integer.parseInt(catId), catKey,
						catRef);
			} else if ("image".equalsIgnoreCase(tag)) {
				String url = XmlParsers.readRequiredText(parser,
						"Image URL is empty!");
				sticker.setImage(url);
			} else if ("sound".equalsIgnoreCase(tag)) {
				// Sound text is optional; empty text leaves the sound null.
				String url = XmlParsers.readText(parser);
				if (!TextUtils.isEmpty(url))
					sticker.setSound(url);
			} else if ("fallback".equalsIgnoreCase(tag)) {
				String url = XmlParsers.readRequiredText(parser,
						"Fallback URL is empty!");
				sticker.setFallback(url);
			}
		}

		return sticker;
	}
}
