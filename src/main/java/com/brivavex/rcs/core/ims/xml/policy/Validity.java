/*
 * Stores a validity condition as a list of from/until periods. parse walks the common-policy from
 * and until children of the validity element in order, reading each text with DateTime.parse, and
 * closes a period each time an until is read. serialize writes every period back as a from element
 * followed by an until element, without the validity wrapper, which the caller writes.
 */
package com.brivavex.rcs.core.ims.xml.policy;

import com.brivavex.rcs.core.utils.DateTime;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * &lt;validity>
 * 
 *  a sequence of from/until pairs
 */

public final class Validity extends PolicyElement {
	private List<ValidityPeriod> periods;
	
	private List<ValidityPeriod> getPeriods() {
		if (this.periods == null) {
			this.periods = new ArrayList<ValidityPeriod>();
		}
		return this.periods;
	}

	/* (non-Javadoc)
	 * @see com.brivavex.rcs.core.utils.xml.XmlSerializable#serialize(org.xmlpull.v1.XmlSerializer)
	 */
	@Override
	public final void serialize(XmlSerializer serializer) throws IOException {
		if (this.periods != null) {
			for (ValidityPeriod period : this.periods) {
				serializer.startTag("urn:ietf:params:xml:ns:common-policy", "from");
				serializer.text(period.from.toString());
				serializer.endTag("urn:ietf:params:xml:ns:common-policy", "from");

				serializer.startTag("urn:ietf:params:xml:ns:common-policy", "until");
				serializer.text(period.until.toString());
				serializer.endTag("urn:ietf:params:xml:ns:common-policy", "until");
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.brivavex.rcs.core.utils.xml.XmlSerializable#parse(org.xmlpull.v1.XmlPullParser)
	 */
	@Override
	public final void parse(XmlPullParser parser) throws XmlPullParserException, IOException {
		String name = parser.getName();

		// enter the element
		int eventType = parser.nextTag();

		String ns = parser.getNamespace();
		String localName = parser.getName();

		// validity period
		ValidityPeriod period = new ValidityPeriod();

		while (!(eventType == XmlPullParser.END_TAG & localName.equals(name))) {
			if ("urn:ietf:params:xml:ns:common-policy".equals(ns)) {
				if (localName.equals("from")) {
					// nextText moves the parser onto the from end tag, so the following nextTag
					// lands on the next sibling.
					period.from = DateTime.parse(parser.nextText());
				} else
				if (localName.equals("until")) {
					period.until = DateTime.parse(parser.nextText());
					// A period is added only when its until arrives: from A, until B, from C,
					// until D gives two periods, and a from with no later until is dropped.
					getPeriods().add(period);
					// next period
					period = new ValidityPeriod();
				}
			}

			eventType = parser.nextTag();
			ns = parser.getNamespace();
			localName = parser.getName();
		}
	}

	/**
	 * A from/until pair.
	 */
	public static final class ValidityPeriod {
		private DateTime from, until;
	}
}
