/*
 * Holds one watcher element of a watcher list. parse reads its attributes and then its text, and
 * serialize writes them back in the same shape. The enclosing WatcherList opens and closes the tag
 * around both calls. Namespaced attributes, and unnamespaced ones other than id, status and event,
 * go into others in document order so they survive a round trip.
 */
package com.brivavex.rcs.core.ims.xml.watcherinfo;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import com.brivavex.rcs.core.utils.xml.XmlSerializable;

/**
 * A watcher of a resource (RFC 3858), the URI of the watcher as text:
 *
 *	<watcher id="..." status="..." event="..." display-name="..." expiration="..."
 *		duration-subscribed="...">uri</watcher>
 *
 * The attributes other than id, status and event are kept as read. An event this class has no
 * constant for is kept too, and read as null.
 */
public final class Watcher implements XmlSerializable {
	private String uri;

	private String id;

	private Status status;

	/**
	 * the event attribute as read
	 */
	private String event;

	/**
	 * LinkedHashMap keeps the attributes in the order they were read, so they are written back in
	 * that order.
	 */
	private final Map<QName, String> others = new LinkedHashMap<QName, String>();

	public final String getUri() {
		return this.uri;
	}

	public final String getId() {
		return this.id;
	}

	public final Status getStatus() {
		return this.status;
	}

	public final Event getEvent() {
		return Event.fromValue(this.event);
	}

	@Override
	public final void serialize(XmlSerializer serializer) throws IOException {
		serializer.attribute("", "id", this.id);
		serializer.attribute("", "status", this.status.getValue());
		serializer.attribute("", "event", this.event);
		for (Map.Entry<QName, String> attribute : this.others.entrySet()) {
			serializer.attribute(attribute.getKey().getNamespaceURI(), attribute.getKey().getLocalPart(), attribute.getValue());
		}
		// The text comes last because no attribute can be written once content has started.
		serializer.text(this.uri);
	}

	@Override
	public final void parse(XmlPullParser parser) throws XmlPullParserException, IOException {
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			String ns = parser.getAttributeNamespace(i);
			String name = parser.getAttributeName(i);
			String value = parser.getAttributeValue(i);
			if (ns != null && ns.length() > 0) {
				this.others.put(new QName(ns, name), value);
			} else if (name.equals("id")) {
				this.id = value;
			} else if (name.equals("status")) {
				this.status = Status.fromValue(value);
				if (this.status == null) {
					// An unknown status fails the whole parse, whereas an unknown event is kept as
					// text.
					throw new XmlPullParserException("Invalid watcher status: " + value, parser, null);
				}
			} else if (name.equals("event")) {
				this.event = value;
			} else {
				this.others.put(new QName("", name), value);
			}
		}
		// nextText reads the text up to the end tag and leaves the parser on it, as WatcherList's
		// loop expects. It throws if the element holds child elements.
		this.uri = parser.nextText().trim();
	}

	@Override
	public final String toString() {
		return this.uri + " " + this.status + " " + this.event;
	}
}
