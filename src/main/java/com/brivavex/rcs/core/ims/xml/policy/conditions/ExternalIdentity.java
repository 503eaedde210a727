/*
 * Writes the common-policy external-list condition of a rule: a fixed two-level element whose
 * single entry carries the anchor URI as its anc attribute. The object only writes; it has no
 * parse step, and the anchor is set once at construction.
 */
package com.brivavex.rcs.core.ims.xml.policy.conditions;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

/**
 * The OMA common policy external-list condition: matches the watchers held by the resource list
 * that the anchor URI points at.
 *
 * <pre>
 *	&lt;ocp:external-list>
 *		&lt;ocp:entry anc="anchor"/>
 *	&lt;/ocp:external-list>
 * </pre>
 */
public final class ExternalIdentity implements org.a.a.a_2 {

	/**
	 * the XCAP URI of the resource list
	 */
	private final String anchor;

	public ExternalIdentity(String anchor) {
		this.anchor = anchor;
	}

	@Override
	public final void a(XmlSerializer serializer) throws IOException {
		serializer.startTag("urn:oma:xml:xdm:common-policy", "external-list");
		serializer.startTag("urn:oma:xml:xdm:common-policy", "entry");
		// The attribute has to follow the entry start tag directly, since XmlSerializer takes
		// attributes only before any content.
		serializer.attribute("", "anc", this.anchor);
		serializer.endTag("urn:oma:xml:xdm:common-policy", "entry");
		serializer.endTag("urn:oma:xml:xdm:common-policy", "external-list");
	}
}
