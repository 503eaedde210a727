/*
 * Reads a watcher information document from bytes into WatcherList entries and writes it back,
 * root tag included. The static parse sets up a namespace-aware pull parser and checks the root
 * element. It then lets the instance parse walk the children, and each watcher-list parses its own
 * watchers. Lists keep document order and are looked up or replaced by event package. Version and
 * state are carried through as read, and unknown root children are written after the lists.
 */
package com.brivavex.rcs.core.ims.xml.watcherinfo;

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
 * The watcher information document (RFC 3858):
 *
 *	<watcherinfo version="..." state="full|partial">
 *		<watcher-list> *
 *	</watcherinfo>
 *
 * Like RuleSet, it writes its own watcherinfo tag.
 */
public final class WatcherInfoDocument implements XmlSerializable {
	private String version;

	private String state;

	private final List<WatcherList> watcherLists = new ArrayList<WatcherList>();

	private List<Object> others;

	/**
	 * @param content a watcher information document, its encoding given by its XML declaration
	 *            (UTF-8 without one)
	 * @throws IOException if the document can't be read or is not a watcherinfo document
	 */
	public static WatcherInfoDocument parse(byte[] content) throws IOException {
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			// With a null encoding the parser takes the encoding from the XML declaration or the
			// byte stream.
			parser.setInput(new ByteArrayInputStream(content), null);
			// Moves to the root start tag, skipping the declaration and whitespace, so the
			// namespace and name checked below are the root's.
			parser.nextTag();
			if (!"urn:ietf:params:xml:ns:watcherinfo".equals(parser.getNamespace()) || !"watcherinfo".equals(parser.getName())) {
				throw new IOException("Not a watcherinfo document: {" + parser.getNamespace() + "}" + parser.getName());
			}
			WatcherInfoDocument document = new WatcherInfoDocument();
			document.parse(parser);
			return document;
		} catch (XmlPullParserException e) {
			// Parser errors leave here as IOException carrying only their message, so callers deal
			// with a single exception type.
			throw new IOException("Invalid watcherinfo document: " + e.getMessage());
		}
	}

	/**
	 * @return the watcher list of the event package, null when there is none
	 */
	public final WatcherList getWatcherList(String eventPackage) {
		// When several lists share the package, the first one is returned. eventPackage must not
		// be null, and a list without a package never matches.
		for (WatcherList list : this.watcherLists) {
			if (eventPackage.equals(list.getPackage())) {
				return list;
			}
		}
		return null;
	}

	/**
	 * Puts the list in place of the one of the same event package, or adds it when there is none.
	 */
	public final void setWatcherList(WatcherList watcherList) {
		for (int i = 0; i < this.watcherLists.size(); i++) {
			String eventPackage = this.watcherLists.get(i).getPackage();
			// Lists match on the event package alone; the resource is not compared. Two null
			// packages count as equal, and only the first match is replaced.
			if (eventPackage == null ? watcherList.getPackage() == null : eventPackage.equals(watcherList.getPackage())) {
				this.watcherLists.set(i, watcherList);
				return;
			}
		}
		this.watcherLists.add(watcherList);
	}

	@Override
	public final void serialize(XmlSerializer serializer) throws IOException {
		// Declared before startTag, so the root and every child in this namespace are written
		// without a prefix.
		serializer.setPrefix("", "urn:ietf:params:xml:ns:watcherinfo");
		serializer.startTag("urn:ietf:params:xml:ns:watcherinfo", "watcherinfo");
		serializer.attribute("", "version", this.version);
		serializer.attribute("", "state", this.state);
		for (WatcherList list : this.watcherLists) {
			serializer.startTag("urn:ietf:params:xml:ns:watcherinfo", "watcher-list");
			list.serialize(serializer);
			serializer.endTag("urn:ietf:params:xml:ns:watcherinfo", "watcher-list");
		}
		XmlElements.serializeAll(this.others, serializer);
		serializer.endTag("urn:ietf:params:xml:ns:watcherinfo", "watcherinfo");
	}

	@Override
	public final void parse(XmlPullParser parser) throws XmlPullParserException, IOException {
		this.version = parser.getAttributeValue("", "version");
		this.state = parser.getAttributeValue("", "state");

		// enter the element
		int eventType = parser.nextTag();
		while (eventType != XmlPullParser.END_TAG) {
			String ns = parser.getNamespace();
			String localName = parser.getName();
			if ("urn:ietf:params:xml:ns:watcherinfo".equals(ns) && localName.equals("watcher-list")) {
				WatcherList list = new WatcherList();
				list.parse(parser);
				this.watcherLists.add(list);
			} else {
				this.others = XmlElements.parseOther(this.others, new QName(ns, localName), parser);
			}
			eventType = parser.nextTag();
		}
	}
}
