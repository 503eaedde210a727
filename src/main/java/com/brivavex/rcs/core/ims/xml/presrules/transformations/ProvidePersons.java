/*
 * Checks a person selection when built and writes the transformation as a provide-persons element
 * holding all-persons.
 */
package com.brivavex.rcs.core.ims.xml.presrules.transformations;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

/**
 * The provide-persons transformation of a presence rule (RFC 5025): which persons of the presence
 * document the watcher gets. The selection 0 gives all of them.
 *
 * <pre>
 *	&lt;pr:provide-persons>
 *		&lt;pr:all-persons/>
 *	&lt;/pr:provide-persons>
 * </pre>
 */
public class ProvidePersons implements org.a.a.a_2 {

	/**
	 * all-persons: every person
	 */
	public static final byte ALL = 0;

	/**
	 * Any byte other than ALL, such as 1, throws, so every instance stands for all persons.
	 */
	public ProvidePersons(byte selection) {
		// all-persons is the only selection that needs no further value
		if (selection != ALL) {
			throw new IllegalArgumentException("Unknown selection: " + selection);
		}
	}

	@Override
	public final void a(XmlSerializer serializer) throws IOException {
		// The selection is not stored. Since only ALL passes the constructor, a always writes
		// all-persons inside provide-persons.
		serializer.startTag("urn:ietf:params:xml:ns:pres-rules", "provide-persons");
		serializer.startTag("urn:ietf:params:xml:ns:pres-rules", "all-persons");
		serializer.endTag("urn:ietf:params:xml:ns:pres-rules", "all-persons");
		serializer.endTag("urn:ietf:params:xml:ns:pres-rules", "provide-persons");
	}
}
