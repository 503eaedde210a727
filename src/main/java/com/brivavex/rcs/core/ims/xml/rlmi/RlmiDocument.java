/*
 * Reads the RLMI part of a list notification from bytes and writes it back. The static parse
 * builds a namespace-aware pull parser, checks that the root is an rlmi list and hands it to the
 * instance parse. That parse takes the four attributes, reads each resource child into a Resource,
 * and keeps names and other children as read in the same list. serialize writes the root list tag
 * itself, then its attributes, then the children in the order held.
 */
package com.brivavex.rcs.core.ims.xml.rlmi;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

import com.brivavex.rcs.core.utils.xml.XmlElements;
import com.brivavex.rcs.core.utils.xml.XmlSerializable;

/**
 * The resource list meta-information of a list notification (RLMI, RFC 4662):
 *
 *	<list uri="..." version="..." fullState="true|false" cid="...">
 *		<name> *
 *		<resource> *
 *	</list>
 *
 * The resources are read as Resource, the names and any other element kept as read, all in
 * document order. Like RuleSet, it writes its own list tag.
 */
public final class RlmiDocument implements XmlSerializable {
	private String uri;

	private String version;

	/**
	 * Kept as the attribute's text rather than a boolean, so it is written back exactly as read.
	 */
	private String fullState;

	private String cid;

	private List<Object> any;

	public final List<Object> getAny() {
		if (this.any == null) {
			this.any = new ArrayList<Object>();
		}
		return this.any;
	}

	/**
	 * @param content an RLMI document, its encoding given by its XML declaration (UTF-8 without
	 *            one)
	 * @throws IOException if the document can't be read or is not an RLMI document
	 */
	public static RlmiDocument parse(byte[] content) throws IOException {
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			// Namespace processing must be on for getNamespace to report the namespaces that the
			// root check and the child tests in Resource and Instance compare against.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(new ByteArrayInputStream(content), null);
			// Moves to the root start tag, skipping the declaration and whitespace. Content that
			// begins with non-whitespace text throws XmlPullParserException instead.
			parser.nextTag();
			if (!"urn:ietf:params:xml:ns:rlmi".equals(parser.getNamespace()) || !"list".equals(parser.getName())) {
				throw new IOException("Not an RLMI document: {" + parser.getNamespace() + "}" + parser.getName());
			}
			RlmiDocument document = new RlmiDocument();
			document.parse(parser);
			return document;
		} catch (XmlPullParserException e) {
			// Parser errors become an IOException carrying the parser's message, so callers handle
			// a single exception type.
			throw new IOException("Invalid RLMI document: " + e.getMessage());
		}
	}

	@Override
	public final void serialize(XmlSerializer serializer) throws IOException {
		// The empty prefix, set before the root start tag, makes rlmi the default namespace of the
		// written document.
		serializer.setPrefix("", "urn:ietf:params:xml:ns:rlmi");
		serializer.startTag("urn:ietf:params:xml:ns:rlmi", "list");
		// uri, version and fullState are written every time, cid only when set. All attributes
		// must come before the first child.
		serializer.attribute("", "uri", this.uri);
		serializer.attribute("", "version", this.version);
		serializer.attribute("", "fullState", this.fullState);
		if (this.cid != null) {
			serializer.attribute("", "cid", this.cid);
		}
		if (this.any != null) {
			for (Object o : this.any) {
				XmlElements.serialize(o, serializer);
			}
		}
		serializer.endTag("urn:ietf:params:xml:ns:rlmi", "list");
	}

	@Override
	public final void parse(XmlPullParser parser) throws XmlPullParserException, IOException {
		// The parser must sit on the root list start tag. A missing attribute leaves its field
		// null.
		this.uri = parser.getAttributeValue("", "uri");
		this.version = parser.getAttributeValue("", "version");
		this.fullState = parser.getAttributeValue("", "fullState");
		this.cid = parser.getAttributeValue("", "cid");

		// enter the element
		int eventType = parser.nextTag();
		while (eventType != XmlPullParser.END_TAG) {
			String ns = parser.getNamespace();
			String localName = parser.getName();
			// Only rlmi resource children get their own type. Each is read to its end tag, so
			// nextTag below moves on to the next child or the root end tag.
			if ("urn:ietf:params:xml:ns:rlmi".equals(ns) && localName.equals("resource")) {
				Resource resource = new Resource();
				resource.parse(parser);
				getAny().add(resource);
			} else {
				getAny().add(XmlElements.parse(new QName(ns, localName), parser));
			}
			eventType = parser.nextTag();
		}
	}
}
