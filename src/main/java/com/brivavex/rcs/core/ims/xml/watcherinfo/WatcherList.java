/*
 * Holds the watchers of one resource and event package and converts them to and from a
 * watcher-list element. The enclosing WatcherInfoDocument opens and closes the tag. parse reads
 * the resource and package attributes, then hands each watcher child to a new Watcher. serialize
 * writes the attributes, then the watchers, then any unknown children that were kept. Because
 * unknown children always follow the watchers, their place among the watchers is lost on a round
 * trip.
 */
package com.brivavex.rcs.core.ims.xml.watcherinfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import com.brivavex.rcs.core.utils.xml.XmlElements;
import com.brivavex.rcs.core.utils.xml.XmlSerializable;

/**
 * The watchers of one resource for one event package (RFC 3858):
 *
 *	<watcher-list resource="..." package="...">
 *		<watcher> *
 *	</watcher-list>
 */
public final class WatcherList implements XmlSerializable {
	private String resource;

	private String eventPackage;

	private final List<Watcher> watchers = new ArrayList<Watcher>();

	private List<Object> others;

	public WatcherList() {
	}

	public WatcherList(String resource, String eventPackage) {
		this.resource = resource;
		this.eventPackage = eventPackage;
	}

	public final String getResource() {
		return this.resource;
	}

	public final String getPackage() {
		return this.eventPackage;
	}

	/**
	 * Returns the live list, so watchers added to it are the ones serialize writes.
	 */
	public final List<Watcher> getWatchers() {
		return this.watchers;
	}

	/**
	 * @return the watcher of this subscription id, null when there is none
	 */
	public final Watcher findWatcher(String id) {
		for (Watcher watcher : this.watchers) {
			// A null id matches a watcher without an id. Otherwise equals picks the first watcher
			// with the same id.
			if (id == null ? watcher.getId() == null : id.equals(watcher.getId())) {
				return watcher;
			}
		}
		return null;
	}

	@Override
	public final void serialize(XmlSerializer serializer) throws IOException {
		serializer.attribute("", "resource", this.resource);
		serializer.attribute("", "package", this.eventPackage);
		for (Watcher watcher : this.watchers) {
			serializer.startTag("urn:ietf:params:xml:ns:watcherinfo", "watcher");
			watcher.serialize(serializer);
			serializer.endTag("urn:ietf:params:xml:ns:watcherinfo", "watcher");
		}
		XmlElements.serializeAll(this.others, serializer);
	}

	@Override
	public final void parse(XmlPullParser parser) throws XmlPullParserException, IOException {
		this.resource = parser.getAttributeValue("", "resource");
		this.eventPackage = parser.getAttributeValue("", "package");

		// enter the element
		int eventType = parser.nextTag();
		// nextTag skips whitespace between children and stops on the next child's start tag or
		// this element's end tag. Text other than whitespace makes it throw.
		while (eventType != XmlPullParser.END_TAG) {
			String ns = parser.getNamespace();
			String localName = parser.getName();
			if ("urn:ietf:params:xml:ns:watcherinfo".equals(ns) && localName.equals("watcher")) {
				Watcher watcher = new Watcher();
				watcher.parse(parser);
				this.watchers.add(watcher);
			} else {
				this.others = XmlElements.parseOther(this.others, new QName(ns, localName), parser);
			}
			eventType = parser.nextTag();
		}
	}

	@Override
	public final String toString() {
		return this.eventPackage + " " + this.resource + " " + this.watchers;
	}
}
