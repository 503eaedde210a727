/*
 * Holds one list of a resource-lists document: its name, its display name, its entry and external
 * items in order, and any other child as read. parse fills these from the list element the parser
 * sits on. serialize writes them back inside list tags that the caller writes. Entries and
 * references share one items list and are told apart only by type when written.
 */
package com.brivavex.rcs.core.ims.xml.resourcelists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.namespace.QName;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import com.brivavex.rcs.core.utils.xml.XmlElements;
import com.brivavex.rcs.core.utils.xml.XmlSerializable;

/**
 *	<list name="...">
 *		<display-name> ?
 *		<entry> or <external> *
 *	</list>
 *
 * Nested lists, entry-ref and elements of other namespaces are kept as read and written after
 * the items.
 */
public final class ResourceList implements XmlSerializable {
	private String name;

	private String displayName;

	/**
	 * Holds entries and references in document order. It stays null until first needed.
	 */
	private List<ResourceListItem> items;

	/**
	 * Holds every other child, gathered by XmlElements.parseOther and written after all items,
	 * whatever its place when read.
	 */
	private List<Object> others;

	public ResourceList() {
	}

	public ResourceList(String name) {
		this.name = name;
	}

	public ResourceList(String name, String displayName) {
		this.name = name;
		this.displayName = displayName;
	}

	/**
	 * A copy whose items can be changed without changing the list it was made from.
	 */
	public ResourceList(ResourceList list) {
		this.name = list.name;
		this.displayName = list.displayName;
		if (list.items != null) {
			// Only the lists are new. The items and other elements in them are shared with the
			// source, so a change made inside an item shows in both.
			this.items = new ArrayList<ResourceListItem>(list.items);
		}
		if (list.others != null) {
			this.others = new ArrayList<Object>(list.others);
		}
	}

	public final String getName() {
		return this.name;
	}

	public final List<ResourceListItem> getItems() {
		if (this.items == null) {
			this.items = new ArrayList<ResourceListItem>();
		}
		return this.items;
	}

	/**
	 * The items, read only.
	 */
	public final List<ResourceListElement> getEntries() {
		// Returns a view over the same items list, made first if needed. The view reflects later
		// changes, but add or set through it throws UnsupportedOperationException.
		return Collections.<ResourceListElement>unmodifiableList(getItems());
	}

	/* (non-Javadoc)
	 * @see com.brivavex.rcs.core.utils.xml.XmlSerializable#serialize(org.xmlpull.v1.XmlSerializer)
	 */
	@Override
	public final void serialize(XmlSerializer serializer) throws IOException {
		if (this.name != null) {
			// The name attribute must be written before display-name, the first child, because the
			// serializer accepts attributes only right after the start tag.
			serializer.attribute("", "name", this.name);
		}
		if (this.displayName != null) {
			serializer.startTag("urn:ietf:params:xml:ns:resource-lists", "display-name");
			serializer.text(this.displayName);
			serializer.endTag("urn:ietf:params:xml:ns:resource-lists", "display-name");
		}
		if (this.items != null) {
			for (ResourceListItem item : this.items) {
				// The item's type picks the tag: a ResourceListReference is written as external,
				// anything else as entry. The item then writes its attribute and children inside
				// that tag.
				String tag = item instanceof ResourceListReference ? "external" : "entry";
				serializer.startTag("urn:ietf:params:xml:ns:resource-lists", tag);
				item.serialize(serializer);
				serializer.endTag("urn:ietf:params:xml:ns:resource-lists", tag);
			}
		}
		XmlElements.serializeAll(this.others, serializer);
	}

	/* (non-Javadoc)
	 * @see com.brivavex.rcs.core.utils.xml.XmlSerializable#parse(org.xmlpull.v1.XmlPullParser)
	 */
	@Override
	public final void parse(XmlPullParser parser) throws XmlPullParserException, IOException {
		// The parser must sit on the list start tag. A missing name attribute leaves name null,
		// and serialize then writes no name.
		this.name = parser.getAttributeValue("", "name");

		// enter the element
		int eventType = parser.nextTag();
		while (eventType != XmlPullParser.END_TAG) {
			String ns = parser.getNamespace();
			String localName = parser.getName();
			if ("urn:ietf:params:xml:ns:resource-lists".equals(ns) && localName.equals("display-name")) {
				// nextText leaves the parser on the display-name end tag, so nextTag below moves
				// on to the next child. A second display-name replaces the first.
				this.displayName = parser.nextText();
			} else if ("urn:ietf:params:xml:ns:resource-lists".equals(ns) && localName.equals("entry")) {
				ResourceListEntry entry = new ResourceListEntry();
				entry.parse(parser);
				getItems().add(entry);
			} else if ("urn:ietf:params:xml:ns:resource-lists".equals(ns) && localName.equals("external")) {
				ResourceListReference reference = new ResourceListReference();
				reference.parse(parser);
				getItems().add(reference);
			} else {
				this.others = XmlElements.parseOther(this.others, new QName(ns, localName), parser);
			}
			eventType = parser.nextTag();
		}
	}

	@Override
	public final String toString() {
		return this.name + " " + getItems();
	}
}
