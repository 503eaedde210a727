/*
 * Holds one pres-content document as plain strings and moves it between XML and fields.
 * parse(Reader) hands the reader to XmlElements with the namespace and root name;
 * parse(XmlPullParser) reads the children of content, and serialize writes them back in a fixed
 * order. Child elements it does not know are kept in others and written after the known ones, so a
 * document read and written again keeps them.
 */
package com.brivavex.rcs.core.ims.xml.content;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.List;

import javax.xml.namespace.QName;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import com.brivavex.rcs.core.utils.xml.XmlElements;
import com.brivavex.rcs.core.utils.xml.XmlSerializable;

/**
 * A presence content document of the OMA presence content XDM (urn:oma:xml:prs:pres-content),
 * such as the portrait icon of the presentity:
 *
 *	<content>
 *		<mime-type> ?
 *		<encoding> ?
 *		<description> ?
 *		<data>
 *	</content>
 *
 * The data is kept as written in the document, in the given encoding (base64 for binary
 * content). The ETag is the one the XCAP server gave the document; it is not part of it. Like
 * RuleSet, it writes its own content tag.
 */
public final class XmlDocument implements XmlSerializable {
	private String contentType;

	private String encoding;

	private String description;

	private String data;

	private String etag;

	/**
	 * Unknown child elements; starts null and is replaced by what XmlElements.parseOther returns
	 * for each unknown child.
	 */
	private List<Object> others;

	public final String getContentType() {
		return this.contentType;
	}

	public final void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public final void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public final String getDescription() {
		return this.description;
	}

	public final void setDescription(String description) {
		this.description = description;
	}

	public final String getData() {
		return this.data;
	}

	public final void setData(String data) {
		this.data = data;
	}

	public final void setEtag(String etag) {
		this.etag = etag;
	}

	/**
	 * @param reader the pres-content document
	 * @throws IOException if the document can't be read or is not a pres-content document
	 */
	public static XmlDocument parse(Reader reader) throws IOException {
		return XmlElements.parseDocument(reader, "urn:oma:xml:prs:pres-content", "content", new XmlDocument());
	}

	public static void write(XmlDocument document, Writer writer) throws IOException {
		XmlElements.writeDocument(document, writer);
	}

	@Override
	public final void serialize(XmlSerializer serializer) throws IOException {
		// Binding the namespace as the default before the start tag lets content and its children
		// be written without a prefix.
		serializer.setPrefix("", "urn:oma:xml:prs:pres-content");
		serializer.startTag("urn:oma:xml:prs:pres-content", "content");
		writeText(serializer, "mime-type", this.contentType);
		writeText(serializer, "encoding", this.encoding);
		writeText(serializer, "description", this.description);
		// Children go out in the order mime-type, encoding, description, data, then others;
		// writeText skips null fields, so a document with nothing set is a bare content element.
		writeText(serializer, "data", this.data);
		XmlElements.serializeAll(this.others, serializer);
		serializer.endTag("urn:oma:xml:prs:pres-content", "content");
	}

	private static void writeText(XmlSerializer serializer, String name, String value) throws IOException {
		if (value != null) {
			serializer.startTag("urn:oma:xml:prs:pres-content", name);
			serializer.text(value);
			serializer.endTag("urn:oma:xml:prs:pres-content", name);
		}
	}

	@Override
	public final void parse(XmlPullParser parser) throws XmlPullParserException, IOException {
		// enter the element
		int eventType = parser.nextTag();
		// The parser must stand on the content start tag: nextTag then lands on the first child or
		// on the closing content tag, which ends the loop at once for an empty element.
		while (eventType != XmlPullParser.END_TAG) {
			String ns = parser.getNamespace();
			String localName = parser.getName();
			if ("urn:oma:xml:prs:pres-content".equals(ns) && localName.equals("mime-type")) {
				// nextText leaves the parser on the child's end tag, so the nextTag at the loop's
				// end moves to the next child or to the closing content tag.
				this.contentType = parser.nextText().trim();
			} else if ("urn:oma:xml:prs:pres-content".equals(ns) && localName.equals("encoding")) {
				this.encoding = parser.nextText().trim();
			} else if ("urn:oma:xml:prs:pres-content".equals(ns) && localName.equals("description")) {
				// Unlike the other fields, the description keeps its surrounding whitespace.
				this.description = parser.nextText();
			} else if ("urn:oma:xml:prs:pres-content".equals(ns) && localName.equals("data")) {
				this.data = parser.nextText().trim();
			} else {
				// Anything else, elements of other namespaces included, goes to parseOther, which
				// must consume it up to its end tag for the loop to go on.
				this.others = XmlElements.parseOther(this.others, new QName(ns, localName), parser);
			}
			eventType = parser.nextTag();
		}
	}
}
