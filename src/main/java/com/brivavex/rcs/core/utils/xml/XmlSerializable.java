/*
 * Defines the two-way contract that XmlElements relies on: parseDocument hands a root type the
 * parser on its start tag, and writeDocument calls serialize to write the whole document.
 */
package com.brivavex.rcs.core.utils.xml;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * An XML type that writes itself to an XmlSerializer and reads itself from an XmlPullParser.
 * Unless the type says otherwise, its element tag is written by the parent, so serialize writes
 * the attributes and children only; parse starts on the element's start tag and leaves the parser
 * on its end tag.
 */
public interface XmlSerializable {

	void serialize(XmlSerializer serializer) throws IOException;

	void parse(XmlPullParser parser) throws XmlPullParserException, IOException;
}
