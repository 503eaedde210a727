/*
 * Checks a device selection when built and writes the transformation as a provide-devices element
 * holding all-devices.
 */
package com.brivavex.rcs.core.ims.xml.presrules.transformations;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

/**
 * The provide-devices transformation of a presence rule (RFC 5025): which devices of the presence
 * document the watcher gets. The selection 0 gives all of them.
 *
 * <pre>
 *	&lt;pr:provide-devices>
 *		&lt;pr:all-devices/>
 *	&lt;/pr:provide-devices>
 * </pre>
 */
public class ProvideDevices implements org.a.a.a_2 {

	/**
	 * all-devices: every device
	 */
	public static final byte ALL = 0;

	/**
	 * Any byte other than ALL, such as 1, throws, so every instance stands for all devices.
	 */
	public ProvideDevices(byte selection) {
		// all-devices is the only selection that needs no further value
		if (selection != ALL) {
			throw new IllegalArgumentException("Unknown selection: " + selection);
		}
	}

	@Override
	public final void a(XmlSerializer serializer) throws IOException {
		// The selection is not stored. Since only ALL passes the constructor, a always writes
		// all-devices inside provide-devices.
		serializer.startTag("urn:ietf:params:xml:ns:pres-rules", "provide-devices");
		serializer.startTag("urn:ietf:params:xml:ns:pres-rules", "all-devices");
		serializer.endTag("urn:ietf:params:xml:ns:pres-rules", "all-devices");
		serializer.endTag("urn:ietf:params:xml:ns:pres-rules", "provide-devices");
	}
}
