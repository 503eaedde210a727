package com.brivavex.rcs.core.ims.xml.policy;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * The sphere condition.
 */
public final class Sphere extends PolicyElement {

	/**
	 *	the value attribute of the sphere
	 */
	private String value;

	/* (non-Javadoc)
	 * @see com.brivavex.rcs.core.utils.xml.XmlSerializable#serialize(org.xmlpull.v1.XmlSerializer)
	 */
	@Override
	public final void serialize(XmlSerializer serializer) throws IOException {
		// value is always written, even when null.
		serializer.attribute("", "value", this.value);
	}

	/* (non-Javadoc)
	 * @see com.brivavex.rcs.core.utils.xml.XmlSerializable#parse(org.xmlpull.v1.XmlPullParser)
	 */
	@Override
	public final void parse(XmlPullParser parser) throws XmlPullParserException, IOException {
		// attributes
		this.value = parser.getAttributeValue("", "value");

		// just skip this element
		parser.nextTag();
	}
}
