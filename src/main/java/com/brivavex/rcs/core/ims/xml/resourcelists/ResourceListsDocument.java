/*
 * Reads and writes a whole resource-lists document. The static parse gives a new instance to
 * XmlElements.parseDocument with the expected root namespace and name. The instance's parse then
 * reads each list child into a ResourceList and keeps other children as read. The static serialize
 * gives the document to XmlElements.writeDocument. The instance serialize writes the root tag
 * itself, each list inside its own list tags, and then the other children.
 */
package com.brivavex.rcs.core.ims.xml.resourcelists;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.namespace.QName;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import com.brivavex.rcs.core.utils.xml.XmlElements;
import com.brivavex.rcs.core.utils.xml.XmlSerializable;

/**
 * The resource lists document (RFC 4826):
 *
 *	<resource-lists>
 *		<list> *
 *	</resource-lists>
 *
 * Like RuleSet, it writes its own resource-lists tag.
 */
public final class ResourceListsDocument implements XmlSerializable {
	/**
	 * Holds the lists in document order. It stays null until first needed or set.
	 */
	private List<ResourceList> lists;

	private List<Object> others;

	public final List<ResourceList> getLists() {
		if (this.lists == null) {
			this.lists = new ArrayList<ResourceList>();
		}
		return this.lists;
	}

	/**
	 * Replaces the lists of the document with these.
	 */
	public final void setLists(Collection<ResourceList> lists) {
		// Copies the given collection, so later changes to that collection do not reach the
		// document. The ResourceList objects themselves are shared.
		this.lists = new ArrayList<ResourceList>(lists);
	}

	/**
	 * @param reader the resource-lists document
	 * @throws IOException if the document can't be read or is not a resource-lists document
	 */
	public static ResourceListsDocument parse(Reader reader) throws IOException {
		return XmlElements.parseDocument(reader, "urn:ietf:params:xml:ns:resource-lists", "resource-lists", new ResourceListsDocument());
	}

	public static void serialize(ResourceListsDocument document, Writer writer) throws IOException {
		XmlElements.writeDocument(document, writer);
	}

	@Override
	public final void serialize(XmlSerializer serializer) throws IOException {
		// The empty prefix, set before the root start tag, makes resource-lists the default
		// namespace, so its elements are written without a prefix.
		serializer.setPrefix("", "urn:ietf:params:xml:ns:resource-lists");
		serializer.startTag("urn:ietf:params:xml:ns:resource-lists", "resource-lists");
		if (this.lists != null) {
			for (ResourceList list : this.lists) {
				// ResourceList writes only its attribute and content, so the list tags are written
				// here.
				serializer.startTag("urn:ietf:params:xml:ns:resource-lists", "list");
				list.serialize(serializer);
				serializer.endTag("urn:ietf:params:xml:ns:resource-lists", "list");
			}
		}
		// Other children are written after all lists, whatever their place when read.
		XmlElements.serializeAll(this.others, serializer);
		serializer.endTag("urn:ietf:params:xml:ns:resource-lists", "resource-lists");
	}

	@Override
	public final void parse(XmlPullParser parser) throws XmlPullParserException, IOException {
		// enter the element
		int eventType = parser.nextTag();
		// No root attribute is read. Each child is consumed by its own parse or by parseOther,
		// which leaves the parser on the child's end tag, so nextTag reaches the next child or the
		// root end tag.
		while (eventType != XmlPullParser.END_TAG) {
			String ns = parser.getNamespace();
			String localName = parser.getName();
			if ("urn:ietf:params:xml:ns:resource-lists".equals(ns) && localName.equals("list")) {
				ResourceList list = new ResourceList();
				list.parse(parser);
				getLists().add(list);
			} else {
				this.others = XmlElements.parseOther(this.others, new QName(ns, localName), parser);
			}
			eventType = parser.nextTag();
		}
	}

	@Override
	public final String toString() {
		return "resource-lists " + getLists();
	}
}
