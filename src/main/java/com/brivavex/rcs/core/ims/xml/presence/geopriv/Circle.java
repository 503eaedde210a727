/*
 * Reads and writes a GML circle of a geopriv location: a centre position and a radius in metres,
 * wrapped in the geoShape Circle tag with the srsName attribute taken from Shape. serialize writes
 * srsName through Shape, then the gml:pos centre, then the radius with a fixed unit. parse reads
 * srsName, then walks the children with nextTag, keeping pos and radius and skipping anything
 * else.
 */
package com.brivavex.rcs.core.ims.xml.presence.geopriv;

import java.io.IOException;

import javax.xml.namespace.QName;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import com.brivavex.rcs.core.utils.xml.XmlElements;

/**
 *	<gs:Circle srsName="urn:ogc:def:crs:EPSG::4326">
 *		<gml:pos>latitude longitude</gml:pos>
 *		<gs:radius uom="urn:ogc:def:uom:EPSG::9001">metres</gs:radius>
 *	</gs:Circle>
 */
public final class Circle extends Shape {
	/**
	 * Null for a circle built empty and not yet parsed; no pos is written then.
	 */
	private Position center;

	/**
	 * in metres
	 */
	private double radius;

	public Circle() {
	}

	public Circle(double latitude, double longitude, double radius) {
		this.center = new Position(latitude, longitude);
		this.radius = radius;
	}

	public final Position getCenter() {
		return this.center;
	}

	public final double getRadius() {
		return this.radius;
	}

	@Override
	public final void a(XmlSerializer serializer) throws IOException {
		serializer.startTag("urn:ietf:params:xml:ns:pidf:geopriv10:geoShape", "Circle");
		serialize(serializer);
		serializer.endTag("urn:ietf:params:xml:ns:pidf:geopriv10:geoShape", "Circle");
	}

	@Override
	public final void serialize(XmlSerializer serializer) throws IOException {
		// srsName must come before the child elements, since the serializer takes attributes only
		// right after the start tag.
		super.serialize(serializer);
		if (this.center != null) {
			writePosition(this.center, serializer);
		}
		// The radius is always written, as 0.0 for a circle that has none; String.valueOf turns 25
		// into "25.0".
		serializer.startTag("urn:ietf:params:xml:ns:pidf:geopriv10:geoShape", "radius");
		serializer.attribute("", "uom", "urn:ogc:def:uom:EPSG::9001");
		serializer.text(String.valueOf(this.radius));
		serializer.endTag("urn:ietf:params:xml:ns:pidf:geopriv10:geoShape", "radius");
	}

	@Override
	public final void parse(XmlPullParser parser) throws XmlPullParserException, IOException {
		// Reads srsName while the parser still stands on the Circle start tag; after nextTag the
		// attributes can no longer be read.
		super.parse(parser);

		// enter the element
		int eventType = parser.nextTag();
		while (eventType != XmlPullParser.END_TAG) {
			String ns = parser.getNamespace();
			String localName = parser.getName();
			if ("http://www.opengis.net/gml".equals(ns) && localName.equals("pos")) {
				this.center = readPosition(parser);
			} else if ("urn:ietf:params:xml:ns:pidf:geopriv10:geoShape".equals(ns) && localName.equals("radius")) {
				// The uom attribute is not checked; the number is stored as it is.
				String value = parser.nextText().trim();
				try {
					this.radius = Double.parseDouble(value);
				} catch (NumberFormatException e) {
					// A radius that is not a number, such as "10m", fails the whole parse, with
					// the NumberFormatException kept as the cause.
					throw new XmlPullParserException("Invalid radius: " + value, parser, e);
				}
			} else {
				// not kept: a circle holds its center and radius only
				XmlElements.parse(new QName(ns, localName), parser);
			}
			eventType = parser.nextTag();
		}
	}
}
