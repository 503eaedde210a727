/*
 * Reads and writes a gml:Point shape of a location, which holds a single position. serialize
 * writes the srsName from Shape, then the pos when one is set. parse takes srsName from the start
 * tag, then walks the children, keeping the last gml:pos and skipping the rest. Geopriv.update
 * builds one when the radius is not above zero.
 */
package com.brivavex.rcs.core.ims.xml.presence.geopriv.shapes;

import java.io.IOException;

import javax.xml.namespace.QName;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import com.brivavex.rcs.core.ims.xml.presence.geopriv.Shape;
import com.brivavex.rcs.core.utils.xml.XmlElements;

/**
 *	<gml:Point srsName="urn:ogc:def:crs:EPSG::4326">
 *		<gml:pos>latitude longitude</gml:pos>
 *	</gml:Point>
 */
public final class Point extends Shape {
	/**
	 * Null for a point built empty and not parsed, or parsed without a pos; the Point element is
	 * then written with srsName only.
	 */
	private Position position;

	public Point() {
	}

	public Point(double latitude, double longitude) {
		this.position = new Position(latitude, longitude);
	}

	public final Position getPosition() {
		return this.position;
	}

	@Override
	public final void a(XmlSerializer serializer) throws IOException {
		serializer.startTag("http://www.opengis.net/gml", "Point");
		serialize(serializer);
		serializer.endTag("http://www.opengis.net/gml", "Point");
	}

	@Override
	public final void serialize(XmlSerializer serializer) throws IOException {
		// srsName goes first, because the serializer takes attributes only before child content.
		super.serialize(serializer);
		if (this.position != null) {
			writePosition(this.position, serializer);
		}
	}

	@Override
	public final void parse(XmlPullParser parser) throws XmlPullParserException, IOException {
		// Has to run before nextTag, while the attributes of the Point start tag can still be
		// read.
		super.parse(parser);

		// enter the element
		int eventType = parser.nextTag();
		while (eventType != XmlPullParser.END_TAG) {
			if ("http://www.opengis.net/gml".equals(parser.getNamespace()) && parser.getName().equals("pos")) {
				this.position = readPosition(parser);
			} else {
				// not kept: a point holds its position only
				XmlElements.parse(new QName(parser.getNamespace(), parser.getName()), parser);
			}
			eventType = parser.nextTag();
		}
	}
}
