/*
 * Holds the list of rules of a ruleset document and converts it to and from XML. Unlike the other
 * containers here, serialize writes its own ruleset start and end tags and wraps each Rule in a
 * rule tag. parse expects the parser on the ruleset start tag and adds one Rule per common-policy
 * rule child, in document order.
 */
package com.brivavex.rcs.core.ims.xml.policy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import com.brivavex.rcs.core.utils.xml.XmlSerializable;

/**
 *	<ruleset>
 *		<rule> +
 *	</ruleset>
 *
 */

public final class RuleSet implements XmlSerializable {
	private List<Rule> rules;

	public final List<Rule> getRules() {
		if (this.rules == null) {
			this.rules = new ArrayList<Rule>();
		}
		return this.rules;
	}

	@Override
	public final void serialize(XmlSerializer serializer) throws IOException {
		// Written even with no rules, giving an empty ruleset element.
		serializer.startTag("urn:ietf:params:xml:ns:common-policy", "ruleset");
		if (this.rules != null) {
			for (Rule rule : this.rules) {
				serializer.startTag("urn:ietf:params:xml:ns:common-policy", "rule");
				rule.serialize(serializer);
				serializer.endTag("urn:ietf:params:xml:ns:common-policy", "rule");
			}
		}
		serializer.endTag("urn:ietf:params:xml:ns:common-policy", "ruleset");
	}

	@Override
	public final void parse(XmlPullParser parser) throws XmlPullParserException, IOException {
		// always start with element event
		String name = parser.getName();

		// enter the element
		int eventType = parser.nextTag();

		String ns = parser.getNamespace();
		String localName = parser.getName();
		while (!(eventType == XmlPullParser.END_TAG & localName.equals(name))) {
			if ("urn:ietf:params:xml:ns:common-policy".equals(ns)) {
				// Other children are skipped, so they do not appear in getRules.
				if (localName.equals("rule")) {
					Rule rule = new Rule();
					rule.parse(parser);
					getRules().add(rule);
				}
			}

			eventType = parser.nextTag();
			ns = parser.getNamespace();
			localName = parser.getName();
		}
	}
}
