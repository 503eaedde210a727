/*
 * Writes the empty provide-anonymous element of the OMA pres-rules namespace, with no attributes
 * or content. It keeps no state.
 */
package com.brivavex.rcs.core.ims.xml.presrules.transformations;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

/**
 * The provide-anonymous transformation of a presence rule, which RFC 5025 does not hold: it is
 * written in the OMA pres-rules namespace that extends it.
 *
 * <pre>
 *	&lt;op:provide-anonymous/>
 * </pre>
 */
public final class ProvideAnonymous implements org.a.a.a_2 {

	@Override
	public final void a(XmlSerializer serializer) throws IOException {
		// Nothing is written between the tags, so the output is a single empty element.
		serializer.startTag("urn:oma:xml:prs:pres-rules", "provide-anonymous");
		serializer.endTag("urn:oma:xml:prs:pres-rules", "provide-anonymous");
	}
}
