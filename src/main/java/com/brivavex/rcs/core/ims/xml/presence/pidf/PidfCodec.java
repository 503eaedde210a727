/*
 * Decodes and encodes a whole PIDF presence document and holds its content: the entity attribute
 * and an ordered list of top-level elements. decode checks the root element and passes the parser
 * to parse, which turns tuple children into Tuple objects and keeps every other child through
 * XmlElements. encode runs serialize on a new serializer, which declares the namespace prefixes,
 * writes the presence element and has XmlElements write each kept element. PresenceElements and
 * getStatusList search this one list, so changes to objects found there show in the next encode.
 */
package com.brivavex.rcs.core.ims.xml.presence.pidf;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

import com.brivavex.rcs.core.ims.xml.presence.elements.Status;
import com.brivavex.rcs.core.ims.xml.presence.tuple.Tuple;
import com.brivavex.rcs.core.utils.xml.XmlElements;
import com.brivavex.rcs.core.utils.xml.XmlSerializable;

/**
 * A presence document (PIDF, RFC 3863), with what it decodes from and encodes to:
 *
 *	<presence entity="...">
 *		<tuple> *
 *		<note>, person, device and other elements *
 *	</presence>
 *
 * The elements other than tuples are kept as read, in their order. Like RuleSet, it writes its
 * own presence tag.
 */
public final class PidfCodec implements XmlSerializable {
	private String entity;

	/**
	 * Tuples and kept elements mixed in document order; null until first needed.
	 */
	private List<Object> elements;

	public final String getEntity() {
		return this.entity;
	}

	public final void setEntity(String entity) {
		this.entity = entity;
	}

	/**
	 * The tuples and the other elements of the document.
	 */
	public final List<Object> getElements() {
		// Created on the first call, so callers can add to it even on an empty document.
		if (this.elements == null) {
			this.elements = new ArrayList<Object>();
		}
		return this.elements;
	}

	/**
	 * @return the status of each tuple that has one, in document order
	 */
	public final List<Status> getStatusList() {
		// Only top-level tuples are searched, and the Status objects collected are the ones the
		// tuples hold, so editing one changes the document; a tuple with two status elements adds
		// both.
		List<Status> statusList = new ArrayList<Status>();
		for (Object o : getElements()) {
			if (o instanceof Tuple) {
				for (Object element : ((Tuple) o).getElements()) {
					if (element instanceof Status) {
						statusList.add((Status) element);
					}
				}
			}
		}
		return statusList;
	}

	/**
	 * @param content a PIDF document, its encoding given by its XML declaration (UTF-8 without one)
	 * @throws IOException if the document can't be read or is not a presence document
	 */
	public static PidfCodec decode(byte[] content) throws IOException {
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			// A null encoding lets the parser take it from the XML declaration.
			parser.setInput(new ByteArrayInputStream(content), null);
			// Moves from the start of the document to the root start tag.
			parser.nextTag();
			// Both the namespace and the name are checked, so a presence element in another
			// namespace is rejected.
			if (!"urn:ietf:params:xml:ns:pidf".equals(parser.getNamespace()) || !"presence".equals(parser.getName())) {
				throw new IOException("Not a presence document: {" + parser.getNamespace() + "}" + parser.getName());
			}
			PidfCodec document = new PidfCodec();
			document.parse(parser);
			return document;
		} catch (XmlPullParserException e) {
			// Parse errors become IOException, so callers of decode handle a single exception
			// type.
			throw new IOException("Invalid presence document: " + e.getMessage());
		}
	}

	/**
	 * @return the document in UTF-8
	 */
	public static byte[] encode(PidfCodec document) throws IOException {
		StringWriter writer = new StringWriter();
		XmlSerializer serializer = XmlElements.newSerializer(writer);
		// serialize writes only the presence element; endDocument then closes the output and flush
		// pushes buffered text into the writer before it is read.
		document.serialize(serializer);
		serializer.endDocument();
		serializer.flush();
		// The returned bytes are always UTF-8.
		return writer.toString().getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public final void serialize(XmlSerializer serializer) throws IOException {
		// Prefixes are declared before the presence start tag so they land on the root and apply
		// to every nested element; pidf is the default namespace, so tuple, status and note come
		// out unprefixed.
		serializer.setPrefix("", "urn:ietf:params:xml:ns:pidf");
		serializer.setPrefix("op", "urn:oma:xml:prs:pidf:oma-pres");
		serializer.setPrefix("rpid", "urn:ietf:params:xml:ns:pidf:rpid");
		serializer.setPrefix("ci", "urn:ietf:params:xml:ns:pidf:cipid");
		// opd and pde are separate namespaces: opd, without a version, is the one used for
		// attributes such as the status-icon etag, while pde is the 1.1 namespace of elements such
		// as link and location-text.
		serializer.setPrefix("opd", "urn:oma:xml:pde:pidf:ext");
		serializer.setPrefix("pde", "urn:oma:xml:pde:pidf:ext:1.1");
		serializer.setPrefix("gp", "urn:ietf:params:xml:ns:pidf:geopriv10");
		serializer.setPrefix("gml", "http://www.opengis.net/gml");
		serializer.setPrefix("gs", "urn:ietf:params:xml:ns:pidf:geopriv10:geoShape");
		serializer.startTag("urn:ietf:params:xml:ns:pidf", "presence");
		if (this.entity != null) {
			serializer.attribute("", "entity", this.entity);
		}
		// Reads the field directly, so writing a document never creates an empty list.
		if (this.elements != null) {
			for (Object o : this.elements) {
				XmlElements.serialize(o, serializer);
			}
		}
		serializer.endTag("urn:ietf:params:xml:ns:pidf", "presence");
	}

	@Override
	public final void parse(XmlPullParser parser) throws XmlPullParserException, IOException {
		// Taken before nextTag, while the parser is on the presence start tag; if it is missing it
		// is null, and then no entity attribute is written.
		this.entity = parser.getAttributeValue("", "entity");

		// enter the element
		int eventType = parser.nextTag();
		while (eventType != XmlPullParser.END_TAG) {
			String ns = parser.getNamespace();
			String localName = parser.getName();
			// Only pidf tuples get their own type; a note or person child is kept through
			// XmlElements in its place in the list.
			if ("urn:ietf:params:xml:ns:pidf".equals(ns) && localName.equals("tuple")) {
				Tuple tuple = new Tuple();
				tuple.parse(parser);
				// Appends to any elements already there, so parsing into a used document adds to
				// it rather than replacing it.
				getElements().add(tuple);
			} else {
				getElements().add(XmlElements.parse(new QName(ns, localName), parser));
			}
			eventType = parser.nextTag();
		}
	}

	@Override
	public final String toString() {
		return "presence " + this.entity + " " + getElements();
	}
}
