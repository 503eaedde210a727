package com.brivavex.rcs.core.ims.xml.policy;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import com.brivavex.rcs.core.utils.xml.XmlSerializable;

/**
 * The except element of a many element.
 */
public final class ExceptId implements XmlSerializable {

	/**
	 * the id attribute, always written
	 */
	private String id;

	/**
	 * the domain attribute, written only when present
	 */
	private String domain;

	/* (non-Javadoc)
	 * @see com.brivavex.rcs.core.utils.xml.XmlSerializable#serialize(org.xmlpull.v1.XmlSerializer)
	 */
	@Override
	public final void serialize(XmlSerializer serializer) throws IOException {
		// id is always written, even when null, so it must be set before serializing.
		serializer.attribute("", "id", this.id);
		if (this.domain != null) {
			// domain is left out when null, so an absent attribute is parsed and written back the
			// same way.
			serializer.attribute("", "domain", this.domain);
		}
	}

	/* (non-Javadoc)
	 * @see com.brivavex.rcs.core.utils.xml.XmlSerializable#parse(org.xmlpull.v1.XmlPullParser)
	 */
	@Override
	public final void parse(XmlPullParser parser) throws XmlPullParserException, IOException {
		// always mandatory
		this.id = parser.getAttributeValue("", "id");
		// optional
		this.domain = parser.getAttributeValue("", "domain");
	}
}
