/*
 * Holds one PIDF tuple and moves it between XML and objects. parse reads the id, the typed or
 * as-read children, notes, contact and timestamp from a tuple element. serialize writes them back
 * as the attribute and children, and a wraps that output in the tuple start and end tags. Lists
 * are made on first use, so a null field means nothing was read or added, and serialize then
 * writes nothing for it.
 */
package com.brivavex.rcs.core.ims.xml.presence.tuple;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import com.brivavex.rcs.core.ims.xml.presence.contact.DisplayName;
import com.brivavex.rcs.core.ims.xml.presence.elements.FavoriteLink;
import com.brivavex.rcs.core.ims.xml.presence.elements.Status;
import com.brivavex.rcs.core.ims.xml.presence.ext.LocationText;
import com.brivavex.rcs.core.ims.xml.presence.ext.ServiceId;
import com.brivavex.rcs.core.ims.xml.presence.ext.StatusIcon;
import com.brivavex.rcs.core.ims.xml.presence.geopriv.Geopriv;
import com.brivavex.rcs.core.utils.xml.XmlElements;
import com.brivavex.rcs.core.utils.xml.XmlSerializable;

/**
 * A PIDF tuple (RFC 3863):
 *
 *	<tuple id="...">
 *		<status>
 *		extension elements *
 *		<contact> ?
 *		<note> *
 *		<timestamp> ?
 *	</tuple>
 *
 * The status and the extension elements the presence documents use are held in the elements list,
 * any other element as read; they are written in the order of the schema, status first.
 */
public final class Tuple implements XmlSerializable, org.a.a.a_2 {
	private String id;

	/**
	 * Holds status and extension elements: typed where parse knows the namespace and name,
	 * otherwise as XmlElements.parse returns them, in document order.
	 */
	private List<Object> elements;

	private List<Note> notes;

	/**
	 * contact and timestamp, kept as read
	 */
	private Object contact, timestamp;

	public Tuple() {
	}

	public Tuple(String id) {
		this.id = id;
	}

	/**
	 * Makes the list on the first call, so an element a caller adds to the returned list is
	 * written by serialize.
	 */
	public final List<Object> getElements() {
		if (this.elements == null) {
			this.elements = new ArrayList<Object>();
		}
		return this.elements;
	}

	public final List<Note> getNotes() {
		if (this.notes == null) {
			this.notes = new ArrayList<Note>();
		}
		return this.notes;
	}

	@Override
	public final void a(XmlSerializer serializer) throws IOException {
		serializer.startTag("urn:ietf:params:xml:ns:pidf", "tuple");
		serialize(serializer);
		serializer.endTag("urn:ietf:params:xml:ns:pidf", "tuple");
	}

	@Override
	public final void serialize(XmlSerializer serializer) throws IOException {
		if (this.id != null) {
			serializer.attribute("", "id", this.id);
		}
		if (this.elements != null) {
			// Two passes put every Status ahead of the other elements, whatever the list order.
			// For example, [ServiceId, Status] is written as status, then service-description.
			for (Object o : this.elements) {
				if (o instanceof Status) {
					XmlElements.serialize(o, serializer);
				}
			}
			for (Object o : this.elements) {
				if (!(o instanceof Status)) {
					XmlElements.serialize(o, serializer);
				}
			}
		}
		if (this.contact != null) {
			XmlElements.serialize(this.contact, serializer);
		}
		if (this.notes != null) {
			for (Note note : this.notes) {
				note.a(serializer);
			}
		}
		if (this.timestamp != null) {
			XmlElements.serialize(this.timestamp, serializer);
		}
	}

	@Override
	public final void parse(XmlPullParser parser) throws XmlPullParserException, IOException {
		// The parser must sit on the tuple start tag, the only place the id attribute can be read.
		this.id = parser.getAttributeValue("", "id");

		// enter the element
		int eventType = parser.nextTag();
		// Each pass handles one child start tag. The loop relies on each child's parse leaving the
		// parser on that child's end tag, so nextTag reaches either the next child or the tuple
		// end tag, which ends the loop.
		while (eventType != XmlPullParser.END_TAG) {
			String ns = parser.getNamespace();
			String localName = parser.getName();
			// Set only for the typed elements, which are parsed after the branch. Note, contact,
			// timestamp and unmatched elements are consumed inside the branch.
			XmlSerializable element = null;
			if ("urn:ietf:params:xml:ns:pidf".equals(ns)) {
				if (localName.equals("status")) {
					element = new Status();
				} else if (localName.equals("note")) {
					Note note = new Note();
					note.parse(parser);
					getNotes().add(note);
				} else if (localName.equals("contact")) {
					this.contact = XmlElements.parse(new QName(ns, localName), parser);
				} else if (localName.equals("timestamp")) {
					this.timestamp = XmlElements.parse(new QName(ns, localName), parser);
				} else {
					getElements().add(XmlElements.parse(new QName(ns, localName), parser));
				}
			} else {
				if ("urn:oma:xml:prs:pidf:oma-pres".equals(ns) && localName.equals("service-description")) {
					element = new ServiceId();
				} else if ("urn:ietf:params:xml:ns:pidf:rpid".equals(ns) && localName.equals("status-icon")) {
					element = new StatusIcon();
				} else if ("urn:ietf:params:xml:ns:pidf:cipid".equals(ns) && localName.equals("display-name")) {
					element = new DisplayName();
				} else if ("urn:oma:xml:pde:pidf:ext:1.1".equals(ns) && localName.equals("link")) {
					element = new FavoriteLink();
				} else if ("urn:oma:xml:pde:pidf:ext:1.1".equals(ns) && localName.equals("location-text")) {
					element = new LocationText();
				} else if ("urn:ietf:params:xml:ns:pidf:geopriv10".equals(ns) && localName.equals("geopriv")) {
					element = new Geopriv();
				} else {
					getElements().add(XmlElements.parse(new QName(ns, localName), parser));
				}
			}
			if (element != null) {
				element.parse(parser);
				getElements().add(element);
			}
			eventType = parser.nextTag();
		}
	}

	@Override
	public final String toString() {
		return "tuple " + this.id + " " + getElements();
	}
}
