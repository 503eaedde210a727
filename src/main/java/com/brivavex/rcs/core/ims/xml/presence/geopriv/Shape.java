/*
 * Base class for the GML shapes of a location. It holds the srsName coordinate system shared by
 * Point and Circle, and the helpers both use to read and write a gml:pos. Subclasses call
 * serialize and parse of this class first, while the writer or parser is still on their start tag,
 * because srsName is an attribute; then they handle their own children.
 */
package com.brivavex.rcs.core.ims.xml.presence.geopriv;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import com.brivavex.rcs.core.utils.xml.XmlSerializable;

/**
 * A geographic shape of a location (the GML shapes of RFC 5491), in WGS 84 coordinates.
 */
public abstract class Shape implements XmlSerializable, org.a.a.a_2 {
	/**
	 * the srsName attribute: the coordinate system, 2D WGS 84 unless read otherwise
	 */
	private String srsName = "urn:ogc:def:crs:EPSG::4326";

	protected Shape() {
	}

	@Override
	public void serialize(XmlSerializer serializer) throws IOException {
		// Written even when it is the default, so every shape carries its coordinate system.
		serializer.attribute("", "srsName", this.srsName);
	}

	@Override
	public void parse(XmlPullParser parser) throws XmlPullParserException, IOException {
		// Only readable on the start tag, so subclasses call this before moving the parser; a
		// missing attribute keeps the earlier value, which is the default on a new shape.
		String srsName = parser.getAttributeValue("", "srsName");
		if (srsName != null) {
			this.srsName = srsName;
		}
	}

	/**
	 * Writes the position as gml:pos.
	 */
	protected static void writePosition(Position position, XmlSerializer serializer) throws IOException {
		serializer.startTag("http://www.opengis.net/gml", "pos");
		// Latitude then longitude, joined by one space in Java's double format: 48.85 and 2.35
		// give "48.85 2.35".
		serializer.text(position.getLatitude() + " " + position.getLongitude());
		serializer.endTag("http://www.opengis.net/gml", "pos");
	}

	/**
	 * Reads the gml:pos the parser stands on; a third value (the altitude of a 3D position) is not
	 * kept.
	 */
	protected static Position readPosition(XmlPullParser parser) throws XmlPullParserException, IOException {
		// Trimming and then splitting on runs of whitespace accepts tabs and line breaks: "
		// 48.85\n 2.35 10 " gives three values, of which only the first two are used.
		String[] values = parser.nextText().trim().split("\\s+");
		// An empty pos or one with a single number fails here; an empty text splits into one empty
		// string.
		if (values.length < 2) {
			throw new XmlPullParserException("Invalid position: " + String.join(" ", values), parser, null);
		}
		try {
			// Both values must parse as doubles; "48,85 2.35" throws, and the error carries the
			// parser position.
			return new Position(Double.parseDouble(values[0]), Double.parseDouble(values[1]));
		} catch (NumberFormatException e) {
			throw new XmlPullParserException("Invalid position: " + e.getMessage(), parser, e);
		}
	}

	/**
	 * A point, written as gml:pos, latitude first.
	 */
	public static final class Position {
		private final double latitude;

		private final double longitude;

		public Position(double latitude, double longitude) {
			this.latitude = latitude;
			this.longitude = longitude;
		}

		public final double getLatitude() {
			return this.latitude;
		}

		public final double getLongitude() {
			return this.longitude;
		}
	}
}
