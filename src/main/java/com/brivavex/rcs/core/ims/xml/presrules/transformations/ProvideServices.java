/*
 * Checks a service selection when built and writes the transformation as a provide-services
 * element holding all-services.
 */
package com.brivavex.rcs.core.ims.xml.presrules.transformations;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

/**
 * The provide-services transformation of a presence rule (RFC 5025): which services of the presence
 * document the watcher gets. The selection 0 gives all of them.
 *
 * <pre>
 *	&lt;pr:provide-services>
 *		&lt;pr:all-services/>
 *	&lt;/pr:provide-services>
 * </pre>
 */
public class ProvideServices implements org.a.a.a_2 {

	/**
	 * all-services: every service
	 */
	public static final byte ALL = 0;

	/**
	 * Any byte other than ALL, such as 1, throws, so every instance stands for all services.
	 */
	public ProvideServices(byte selection) {
		// all-services is the only selection that needs no further value
		if (selection != ALL) {
			throw new IllegalArgumentException("Unknown selection: " + selection);
		}
	}

	@Override
	public final void a(XmlSerializer serializer) throws IOException {
		// The selection is not stored. Since only ALL passes the constructor, a always writes
		// all-services inside provide-services.
		serializer.startTag("urn:ietf:params:xml:ns:pres-rules", "provide-services");
		serializer.startTag("urn:ietf:params:xml:ns:pres-rules", "all-services");
		serializer.endTag("urn:ietf:params:xml:ns:pres-rules", "all-services");
		serializer.endTag("urn:ietf:params:xml:ns:pres-rules", "provide-services");
	}
}
