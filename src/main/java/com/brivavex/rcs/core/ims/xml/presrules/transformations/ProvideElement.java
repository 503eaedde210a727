/*
 * Holds a namespace and an element name and writes them as the ns and name attributes of a
 * provide-unknown-attribute element whose text is true.
 */
package com.brivavex.rcs.core.ims.xml.presrules.transformations;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

/**
 * The provide-unknown-attribute transformation of a presence rule (RFC 5025): gives the watcher
 * the presence element of the given namespace and name, one that the pres-rules schema has no
 * transformation of its own for.
 *
 * <pre>
 *	&lt;pr:provide-unknown-attribute ns="namespace" name="name">true&lt;/pr:provide-unknown-attribute>
 * </pre>
 */
public final class ProvideElement implements org.a.a.a_2 {

	private final String namespace;

	private final String name;

	public ProvideElement(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	@Override
	public final void a(XmlSerializer serializer) throws IOException {
		serializer.startTag("urn:ietf:params:xml:ns:pres-rules", "provide-unknown-attribute");
		// Both attributes follow startTag before the text, as the serializer requires, and carry
		// the values exactly as given to the constructor.
		serializer.attribute("", "ns", this.namespace);
		serializer.attribute("", "name", this.name);
		serializer.text("true");
		serializer.endTag("urn:ietf:params:xml:ns:pres-rules", "provide-unknown-attribute");
	}
}
