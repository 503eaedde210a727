/*
 * Represents the RPID status-icon element: an image URL as text plus every attribute found on the
 * element, whatever its namespace, so attributes from other specifications, such as an etag,
 * survive a read and write. parse copies the attributes before reading the text, and serialize
 * writes them before the text. getAttributes hands out the live map, so callers add or change
 * entries there.
 */
package com.brivavex.rcs.core.ims.xml.presence.ext;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import com.brivavex.rcs.core.utils.xml.XmlSerializable;

/**
 * The status icon of the presentity (RPID, RFC 4480), the URL of an image, with the attributes
 * other specifications put on it, such as the etag of the OMA presence data extensions
 * (urn:oma:xml:pde:pidf:ext):
 *
 *	<rpid:status-icon opd:etag="...">url</rpid:status-icon>
 */
public final class StatusIcon implements XmlSerializable, org.a.a.a_2 {
	private String url;

	/**
	 * all the attributes of the element, by namespace and name; a null value is not written
	 */
	private final Map<QName, String> attributes = new LinkedHashMap<QName, String>();

	public StatusIcon() {
	}

	public StatusIcon(String url) {
		this.url = url;
	}

	public final String getUrl() {
		return this.url;
	}

	public final void setUrl(String url) {
		this.url = url;
	}

	public final Map<QName, String> getAttributes() {
		return this.attributes;
	}

	@Override
	public final void a(XmlSerializer serializer) throws IOException {
		serializer.startTag("urn:ietf:params:xml:ns:pidf:rpid", "status-icon");
		serialize(serializer);
		serializer.endTag("urn:ietf:params:xml:ns:pidf:rpid", "status-icon");
	}

	@Override
	public final void serialize(XmlSerializer serializer) throws IOException {
		// Attributes must be written right after the start tag and before any text, so this loop
		// runs before the URL is added.
		for (Map.Entry<QName, String> attribute : this.attributes.entrySet()) {
			if (attribute.getValue() != null) {
				serializer.attribute(attribute.getKey().getNamespaceURI(), attribute.getKey().getLocalPart(), attribute.getValue());
			}
		}
		if (this.url != null) {
			serializer.text(this.url);
		}
	}

	@Override
	public final void parse(XmlPullParser parser) throws XmlPullParserException, IOException {
		// Attributes can only be read while the parser is on the start tag, so they are copied
		// before nextText moves it to the end tag.
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			String ns = parser.getAttributeNamespace(i);
			// A null namespace is stored as the empty string, so an unqualified attribute is found
			// with new QName("", name); entries left from an earlier parse stay unless
			// overwritten.
			this.attributes.put(new QName(ns == null ? "" : ns, parser.getAttributeName(i)), parser.getAttributeValue(i));
		}
		this.url = parser.nextText().trim();
	}
}
