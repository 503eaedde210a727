/*
 * Round-trips XML that the document model does not map. parse copies an element subtree into
 * Element objects holding the name with its prefix, the attributes in order and the mixed text and
 * children, and Element.a writes it back through an XmlSerializer. parseOther and serializeAll
 * keep and write such elements in a list owned by the caller. parseDocument and writeDocument wrap
 * a pull parser and a serializer around a whole document whose root is an XmlSerializable. The
 * parse helpers expect a namespace-aware parser standing on a start tag and leave it on the
 * matching end tag.
 */
package com.brivavex.rcs.core.utils.xml;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Keeps the elements a document does not know, so that they are written back as they were read,
 * and writes the elements that write themselves.
 */
public final class XmlElements {

	private XmlElements() {
	}

	/**
	 * Reads the element the parser stands on, with its attributes, text and children, and leaves
	 * the parser on its end tag.
	 *
	 * @param name namespace and local name of the element
	 * @param parser parser on the start tag of the element
	 * @return the element, which writes itself back through {@link #serialize(Object, XmlSerializer)}
	 */
	public static Object parse(QName name, XmlPullParser parser) throws XmlPullParserException, IOException {
		// QName rejects a null prefix, so prefixOf maps it to ""; the prefix read here is kept so
		// it can be reused when writing.
		Element element = new Element(new QName(name.getNamespaceURI(), name.getLocalPart(), prefixOf(parser.getPrefix())));
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			String ns = parser.getAttributeNamespace(i);
			element.attributes.put(new QName(ns == null ? "" : ns, parser.getAttributeName(i), prefixOf(parser.getAttributePrefix(i))),
					parser.getAttributeValue(i));
		}

		// Nested parse calls consume their own end tags, so the first END_TAG seen in this loop
		// belongs to this element.
		int eventType = parser.next();
		while (eventType != XmlPullParser.END_TAG) {
			if (eventType == XmlPullParser.START_TAG) {
				String ns = parser.getNamespace();
				element.children.add(parse(new QName(ns == null ? "" : ns, parser.getName()), parser));
			} else if (eventType == XmlPullParser.TEXT || eventType == XmlPullParser.CDSECT || eventType == XmlPullParser.ENTITY_REF) {
				// Text is kept as String children among the child elements, in document order, so
				// mixed content is written back in place.
				element.children.add(parser.getText());
			} else if (eventType == XmlPullParser.END_DOCUMENT) {
				// Without this check, next() would keep returning END_DOCUMENT and the loop would
				// never end.
				throw new XmlPullParserException("Unexpected end of document in " + name, parser, null);
			}
			eventType = parser.next();
		}
		return element;
	}

	/**
	 * Writes an element that writes itself: one kept by {@link #parse(QName, XmlPullParser)} or any
	 * other {@link org.a.a.a_2}.
	 */
	public static void serialize(Object o, XmlSerializer serializer) throws IOException {
		if (o instanceof org.a.a.a_2) {
			((org.a.a.a_2) o).a(serializer);
		} else {
			throw new IllegalArgumentException("Not an XML element: " + o);
		}
	}

	/**
	 * Keeps an element that the reader does not know, as read, in the list (made if null).
	 */
	public static List<Object> parseOther(List<Object> others, QName name, XmlPullParser parser)
			throws XmlPullParserException, IOException {
		// The list is only made for the first unknown element, so a caller with none keeps null;
		// the caller must keep the returned list.
		List<Object> list = others == null ? new ArrayList<Object>() : others;
		list.add(parse(name, parser));
		return list;
	}

	/**
	 * Writes the kept elements, if any.
	 */
	public static void serializeAll(List<Object> others, XmlSerializer serializer) throws IOException {
		if (others != null) {
			for (Object o : others) {
				serialize(o, serializer);
			}
		}
	}

	/**
	 * Reads a whole document into its root element, after checking the root's name.
	 *
	 * @throws IOException if the document can't be read or its root is another element
	 */
	public static <T extends XmlSerializable> T parseDocument(Reader reader, String namespace, String name, T root)
			throws IOException {
		try {
			XmlPullParser parser = newParser(reader);
			// The parser already stands on the root start tag, so its namespace and local name are
			// checked before root.parse reads it.
			if (!namespace.equals(parser.getNamespace()) || !name.equals(parser.getName())) {
				throw new IOException("Not a " + name + " document: {" + parser.getNamespace() + "}" + parser.getName());
			}
			root.parse(parser);
			return root;
		} catch (XmlPullParserException e) {
			// Parser errors reach the caller as IOException carrying the parser's message.
			throw new IOException("Invalid " + name + " document: " + e.getMessage());
		}
	}

	/**
	 * Writes a whole document of the root element.
	 */
	public static void writeDocument(XmlSerializable root, Writer writer) throws IOException {
		XmlSerializer serializer = newSerializer(writer);
		// Nothing here writes the root tag, so the root's serialize must write its own start and
		// end tags.
		root.serialize(serializer);
		// endDocument closes any tags still open, and flush pushes buffered output into the
		// writer.
		serializer.endDocument();
		serializer.flush();
	}

	/**
	 * A namespace aware pull parser on the reader, standing on the root element.
	 */
	public static XmlPullParser newParser(Reader reader) throws XmlPullParserException, IOException {
		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
		// Namespace processing must be turned on before parsing starts; without it getNamespace
		// gives "" and the root check fails.
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(reader);
		// nextTag skips the prolog and whitespace to reach the root start tag, and throws if other
		// content comes first.
		parser.nextTag();
		return parser;
	}

	/**
	 * A serializer writing to the writer, the XML declaration already written.
	 */
	public static XmlSerializer newSerializer(Writer writer) throws IOException {
		try {
			XmlSerializer serializer = XmlPullParserFactory.newInstance().newSerializer();
			serializer.setOutput(writer);
			// The null standalone value leaves the standalone attribute out of the XML
			// declaration.
			serializer.startDocument("UTF-8", null);
			return serializer;
		} catch (XmlPullParserException e) {
			throw new IOException(e.getMessage());
		}
	}

	private static String prefixOf(String prefix) {
		return prefix == null ? "" : prefix;
	}

	/**
	 * An element kept as read: its name (with the prefix it had), attributes in order, and its
	 * text and child elements in order.
	 */
	private static final class Element implements org.a.a.a_2 {
		private final QName name;

		/**
		 * LinkedHashMap keeps the attributes in the order they were read.
		 */
		private final Map<QName, String> attributes = new LinkedHashMap<QName, String>();

		/**
		 * Holds only String text and Element children, as parse adds them; a() relies on this for
		 * its cast.
		 */
		private final List<Object> children = new ArrayList<Object>();

		Element(QName name) {
			this.name = name;
		}

		@Override
		public void a(XmlSerializer serializer) throws IOException {
			// The prefix the element was read with is used again where it is still free.
			bind(serializer, name, true);
			// Prefixes are bound before startTag, because the serializer only declares namespaces
			// that were set before the tag opens.
			for (QName attribute : attributes.keySet()) {
				bind(serializer, attribute, false);
			}
			serializer.startTag(name.getNamespaceURI(), name.getLocalPart());
			for (Map.Entry<QName, String> attribute : attributes.entrySet()) {
				serializer.attribute(attribute.getKey().getNamespaceURI(), attribute.getKey().getLocalPart(), attribute.getValue());
			}
			for (Object child : children) {
				if (child instanceof String) {
					serializer.text((String) child);
				} else {
					((Element) child).a(serializer);
				}
			}
			serializer.endTag(name.getNamespaceURI(), name.getLocalPart());
		}

		private static void bind(XmlSerializer serializer, QName qname, boolean element) throws IOException {
			String ns = qname.getNamespaceURI();
			// getPrefix with false only looks up a binding and does not create one. A namespace
			// already bound in scope is left as it is, and an attribute without a namespace needs
			// no binding.
			if (ns.length() > 0 && serializer.getPrefix(ns, false) == null) {
				// An attribute never takes the default namespace; the serializer names one then.
				if (element || qname.getPrefix().length() > 0) {
					serializer.setPrefix(qname.getPrefix(), ns);
				}
			}
		}

		@Override
		public String toString() {
			// QName renders as {namespace}local.
			return name.toString();
		}
	}
}
