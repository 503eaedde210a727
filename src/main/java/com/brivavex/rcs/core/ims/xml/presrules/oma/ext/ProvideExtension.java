/*
 * Writes the empty provide-extension element of the OMA pres-rules namespace. It keeps no state,
 * so every instance writes the same output.
 */
package com.brivavex.rcs.core.ims.xml.presrules.oma.ext;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

/**
 * The OMA extension transformation of a presence rule, in the OMA pres-rules namespace.
 *
 * <pre>
 *	&lt;op:provide-extension/>
 * </pre>
 */
public final class ProvideExtension implements org.a.a.a_2 {

	@Override
	public final void a(XmlSerializer serializer) throws IOException {
		serializer.startTag("urn:oma:xml:prs:pres-rules", "provide-extension");
		serializer.endTag("urn:oma:xml:prs:pres-rules", "provide-extension");
	}
}
