/*
 * Stand-in for org.a.a.a_2 of an outside XML library that the first commit names but does not
 * hold: an XML element that writes itself, start tag to end tag, to an XmlSerializer. Only the
 * member that the callers use (a: write the element) is here, worked out from
 * com.brivavex.rcs.core.ims.xml.policy.DomainSet.
 */
package org.a.a;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public interface a_2 {

	/**
	 * Writes the whole element, its own tag included.
	 */
	void a(XmlSerializer serializer) throws IOException;
}
