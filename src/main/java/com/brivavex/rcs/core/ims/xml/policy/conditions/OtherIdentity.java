/*
 * Writes the empty common-policy other-identity condition of a rule; it holds no state and reads
 * nothing.
 */
package com.brivavex.rcs.core.ims.xml.policy.conditions;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

/**
 * The OMA common policy other-identity condition: matches any watcher that no other rule of the
 * rule set names.
 *
 * <pre>
 *	&lt;ocp:other-identity/>
 * </pre>
 */
public final class OtherIdentity implements org.a.a.a_2 {

	@Override
	public final void a(XmlSerializer serializer) throws IOException {
		// Closing the start tag at once gives an element with no content and no attributes.
		serializer.startTag("urn:oma:xml:xdm:common-policy", "other-identity");
		serializer.endTag("urn:oma:xml:xdm:common-policy", "other-identity");
	}
}
