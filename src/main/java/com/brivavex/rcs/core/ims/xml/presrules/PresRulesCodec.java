/*
 * Converts between a pres-rules document and a RuleSet. parse checks that the root is a
 * common-policy ruleset before RuleSet reads it. serialize binds the four namespace prefixes
 * before RuleSet writes its own tags.
 */
package com.brivavex.rcs.core.ims.xml.presrules;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import com.brivavex.rcs.core.ims.xml.policy.RuleSet;
import com.brivavex.rcs.core.utils.xml.XmlElements;

/**
 * Reads and writes the presence rules document (RFC 5025 with the OMA extensions), an
 * RFC 4745 ruleset.
 */
public final class PresRulesCodec {

	private PresRulesCodec() {
	}

	/**
	 * @param reader the pres-rules document
	 * @return its rules
	 * @throws IOException if the document can't be read or is not a ruleset
	 */
	public static RuleSet parse(Reader reader) throws IOException {
		try {
			XmlPullParser parser = XmlElements.newParser(reader);
			// The check reads the current element, so newParser must leave the parser on the root
			// start tag. Any other root, such as resource-lists, is refused.
			if (!"urn:ietf:params:xml:ns:common-policy".equals(parser.getNamespace()) || !"ruleset".equals(parser.getName())) {
				throw new IOException("Not a ruleset: {" + parser.getNamespace() + "}" + parser.getName());
			}
			RuleSet ruleSet = new RuleSet();
			ruleSet.parse(parser);
			return ruleSet;
		} catch (XmlPullParserException e) {
			// Parser errors become an IOException carrying the parser's message, so callers deal
			// with a single exception type.
			throw new IOException("Invalid pres-rules document: " + e.getMessage());
		}
	}

	/**
	 * Writes the rules as a pres-rules document.
	 */
	public static void serialize(RuleSet ruleSet, Writer writer) throws IOException {
		XmlSerializer serializer = XmlElements.newSerializer(writer);
		// Prefixes set before the first startTag are declared on the ruleset root tag that RuleSet
		// writes, so the whole document uses cr, pr, ocp and op.
		serializer.setPrefix("cr", "urn:ietf:params:xml:ns:common-policy");
		serializer.setPrefix("pr", "urn:ietf:params:xml:ns:pres-rules");
		serializer.setPrefix("ocp", "urn:oma:xml:xdm:common-policy");
		serializer.setPrefix("op", "urn:oma:xml:prs:pres-rules");
		ruleSet.serialize(serializer);
		serializer.endDocument();
		serializer.flush();
	}
}
