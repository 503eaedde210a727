/*
 * Gives the three sub-handling values and writes the chosen one as the text of a pres-rules
 * sub-handling element.
 */
package com.brivavex.rcs.core.ims.xml.presrules;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

/**
 * The sub-handling action of a presence rule (RFC 5025): what the presence server does with a
 * subscription that the rule matches.
 *
 * <pre>
 *	&lt;pr:sub-handling>allow&lt;/pr:sub-handling>
 * </pre>
 */
public enum SubscriptionHandling implements org.a.a.a_2 {
	BLOCK("block"),
	CONFIRM("confirm"),
	ALLOW("allow");

	/**
	 * The text written for this constant; for example, ALLOW gives allow.
	 */
	private final String value;

	SubscriptionHandling(String value) {
		this.value = value;
	}

	@Override
	public final void a(XmlSerializer serializer) throws IOException {
		serializer.startTag("urn:ietf:params:xml:ns:pres-rules", "sub-handling");
		serializer.text(this.value);
		serializer.endTag("urn:ietf:params:xml:ns:pres-rules", "sub-handling");
	}
}
