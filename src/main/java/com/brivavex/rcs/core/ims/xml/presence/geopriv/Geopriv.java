/*
 * Models the geopriv element of a presence document: a location-info holding geometric shapes, the
 * usage rules and any other children. Shapes are Point or Circle objects owned by the nested
 * LocationInfo, which parse fills and serialize replays; everything else is kept as read in
 * others. create and update replace the shapes with a single one built from a coordinate and a
 * radius. The usageRules flag ties parse to serialize: a usage-rules that was read is written back
 * from others, otherwise an empty one is written.
 */
package com.brivavex.rcs.core.ims.xml.presence.geopriv;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import com.brivavex.rcs.core.ims.xml.presence.geopriv.shapes.Point;
import com.brivavex.rcs.core.utils.xml.XmlElements;
import com.brivavex.rcs.core.utils.xml.XmlSerializable;

/**
 * The geographic location of the presentity (RFC 4119):
 *
 *	<gp:geopriv>
 *		<gp:location-info>
 *			shape *
 *		</gp:location-info>
 *		<gp:usage-rules>
 *	</gp:geopriv>
 *
 * The usage rules and the other elements are kept as read; a location made here gets empty usage
 * rules, which the schema asks for.
 */
public final class Geopriv implements XmlSerializable, org.a.a.a_2 {
	private LocationInfo locationInfo;

	private List<Object> others;

	/**
	 * whether usage-rules was read, kept in others
	 */
	private boolean usageRules;

	/**
	 * A location at this point: a circle of the radius (metres) around it, or the point itself
	 * when the radius is not above 0.
	 */
	public static Geopriv create(double latitude, double longitude, double radius) {
		Geopriv geopriv = new Geopriv();
		update(geopriv, latitude, longitude, radius);
		return geopriv;
	}

	/**
	 * Replaces the shapes of the location with the one {@link #create(double, double, double)}
	 * would give.
	 */
	public static void update(Geopriv geopriv, double latitude, double longitude, double radius) {
		// getLocationInfo creates the location-info on first use, so update works on a new or a
		// parsed Geopriv; clear drops every shape, parsed ones included, but leaves the other
		// location data kept in LocationInfo.
		List<Shape> shapes = geopriv.getLocationInfo().getShapes();
		shapes.clear();
		// Zero and negative radii give a Point: radius 0 at (48.85, 2.35) yields a gml:Point,
		// radius 30 a Circle of 30 metres.
		if (radius > 0) {
			shapes.add(new Circle(latitude, longitude, radius));
		} else {
			shapes.add(new Point(latitude, longitude));
		}
	}

	public final LocationInfo getLocationInfo() {
		// Created lazily, so a parsed element without location-info still writes an empty one and
		// callers never get null.
		if (this.locationInfo == null) {
			this.locationInfo = new LocationInfo();
		}
		return this.locationInfo;
	}

	@Override
	public final void a(XmlSerializer serializer) throws IOException {
		serializer.startTag("urn:ietf:params:xml:ns:pidf:geopriv10", "geopriv");
		serialize(serializer);
		serializer.endTag("urn:ietf:params:xml:ns:pidf:geopriv10", "geopriv");
	}

	@Override
	public final void serialize(XmlSerializer serializer) throws IOException {
		// location-info is always written, even with no shapes, and comes before usage-rules.
		serializer.startTag("urn:ietf:params:xml:ns:pidf:geopriv10", "location-info");
		getLocationInfo().serialize(serializer);
		serializer.endTag("urn:ietf:params:xml:ns:pidf:geopriv10", "location-info");
		// A usage-rules that was read sits in others and is written by serializeAll below, so
		// writing it here too would give two.
		if (!this.usageRules) {
			serializer.startTag("urn:ietf:params:xml:ns:pidf:geopriv10", "usage-rules");
			serializer.endTag("urn:ietf:params:xml:ns:pidf:geopriv10", "usage-rules");
		}
		XmlElements.serializeAll(this.others, serializer);
	}

	@Override
	public final void parse(XmlPullParser parser) throws XmlPullParserException, IOException {
		// enter the element
		int eventType = parser.nextTag();
		while (eventType != XmlPullParser.END_TAG) {
			String ns = parser.getNamespace();
			String localName = parser.getName();
			if ("urn:ietf:params:xml:ns:pidf:geopriv10".equals(ns) && localName.equals("location-info")) {
				// A second location-info adds its shapes to those of the first, because both are
				// read into the same LocationInfo.
				getLocationInfo().parse(parser);
			} else {
				if ("urn:ietf:params:xml:ns:pidf:geopriv10".equals(ns) && localName.equals("usage-rules")) {
					// The element is still kept in others with its content, so it is written back
					// unchanged.
					this.usageRules = true;
				}
				this.others = XmlElements.parseOther(this.others, new QName(ns, localName), parser);
			}
			eventType = parser.nextTag();
		}
	}

	/**
	 * The location-info element: the shapes, and any other location (a civic address) kept as
	 * read.
	 */
	public static final class LocationInfo implements XmlSerializable {
		/**
		 * Final and handed out by getShapes, so callers edit it in place; its order is the order
		 * in which shapes are written.
		 */
		private final List<Shape> shapes = new ArrayList<Shape>();

		/**
		 * Children that are neither a gml Point nor a geoShape Circle, such as a civic address, in
		 * read order.
		 */
		private List<Object> others;

		public final List<Shape> getShapes() {
			return this.shapes;
		}

		@Override
		public final void serialize(XmlSerializer serializer) throws IOException {
			for (Shape shape : this.shapes) {
				// Each shape writes its own tag through a, while the kept elements below are
				// written by XmlElements.
				shape.a(serializer);
			}
			XmlElements.serializeAll(this.others, serializer);
		}

		@Override
		public final void parse(XmlPullParser parser) throws XmlPullParserException, IOException {
			// enter the element
			int eventType = parser.nextTag();
			while (eventType != XmlPullParser.END_TAG) {
				String ns = parser.getNamespace();
				String localName = parser.getName();
				Shape shape = null;
				// Only these two shapes become objects; a Polygon or any other GML shape goes to
				// others and is written back as read.
				if ("http://www.opengis.net/gml".equals(ns) && localName.equals("Point")) {
					shape = new Point();
				} else if ("urn:ietf:params:xml:ns:pidf:geopriv10:geoShape".equals(ns) && localName.equals("Circle")) {
					shape = new Circle();
				}
				if (shape != null) {
					// The shape reads its own srsName and children and has to leave the parser on
					// its end tag for the next nextTag.
					shape.parse(parser);
					this.shapes.add(shape);
				} else {
					this.others = XmlElements.parseOther(this.others, new QName(ns, localName), parser);
				}
				eventType = parser.nextTag();
			}
		}
	}
}
