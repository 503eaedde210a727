/*
 * Holds one service entry of an RLS services document and moves it between XML and fields. The
 * enclosing document opens and closes the service tag. parse expects the parser on that start tag
 * and leaves it on the matching end tag, and serialize writes only the uri attribute and the
 * children. Children it does not model, an in-place list among them, go into others through
 * XmlElements.parseOther. They are written back between resource-list and packages, so their
 * position relative to those two can change on a round trip.
 */
package com.brivavex.rcs.core.ims.xml.rls;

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
 * A service of the RLS services document (RFC 4826): the URI that watchers subscribe to, the
 * resource list it stands for and the event packages it serves.
 *
 *	<service uri="...">
 *		<resource-list> or <list>
 *		<packages>
 *			<package> *
 *		</packages> ?
 *	</service>
 *
 * A list given in place (list of the resource-lists namespace) and any other element are kept
 * as read.
 */
public final class RlsService implements XmlSerializable {
	private String uri;

	/**
	 * the XCAP URI of the resource list
	 */
	private String resourceList;

	private List<String> packages;

	private List<Object> others;

	public final void setUri(String uri) {
		this.uri = uri;
	}

	public final void setResourceList(String resourceList) {
		this.resourceList = resourceList;
	}

	/**
	 * Creates the list on first call. Any non-null list makes serialize write a packages element,
	 * even an empty one, so calling this getter alone adds one to the output.
	 */
	public final List<String> getPackages() {
		if (this.packages == null) {
			this.packages = new ArrayList<String>();
		}
		return this.packages;
	}

	@Override
	public final void serialize(XmlSerializer serializer) throws IOException {
		// The attribute has to come before any child tag, because the caller has just opened the
		// service tag.
		serializer.attribute("", "uri", this.uri);
		if (this.resourceList != null) {
			serializer.startTag("urn:ietf:params:xml:ns:rls-services", "resource-list");
			serializer.text(this.resourceList);
			serializer.endTag("urn:ietf:params:xml:ns:rls-services", "resource-list");
		}
		XmlElements.serializeAll(this.others, serializer);
		if (this.packages != null) {
			serializer.startTag("urn:ietf:params:xml:ns:rls-services", "packages");
			for (String p : this.packages) {
				serializer.startTag("urn:ietf:params:xml:ns:rls-services", "package");
				serializer.text(p);
				serializer.endTag("urn:ietf:params:xml:ns:rls-services", "package");
			}
			serializer.endTag("urn:ietf:params:xml:ns:rls-services", "packages");
		}
	}

	@Override
	public final void parse(XmlPullParser parser) throws XmlPullParserException, IOException {
		this.uri = parser.getAttributeValue("", "uri");

		// enter the element
		int eventType = parser.nextTag();
		while (eventType != XmlPullParser.END_TAG) {
			String ns = parser.getNamespace();
			String localName = parser.getName();
			if ("urn:ietf:params:xml:ns:rls-services".equals(ns) && localName.equals("resource-list")) {
				// nextText leaves the parser on the end tag of resource-list, where the loop's
				// nextTag expects it, and the surrounding whitespace is dropped.
				this.resourceList = parser.nextText().trim();
			} else if ("urn:ietf:params:xml:ns:rls-services".equals(ns) && localName.equals("packages")) {
				// <package> *
				eventType = parser.nextTag();
				while (eventType != XmlPullParser.END_TAG) {
					if ("urn:ietf:params:xml:ns:rls-services".equals(parser.getNamespace()) && parser.getName().equals("package")) {
						getPackages().add(parser.nextText().trim());
					} else {
						// not kept: packages only holds package elements
						XmlElements.parse(new QName(parser.getNamespace(), parser.getName()), parser);
					}
					eventType = parser.nextTag();
				}
				// so that an empty packages element is written back too
				getPackages();
			} else {
				this.others = XmlElements.parseOther(this.others, new QName(ns, localName), parser);
			}
			// Each branch ends on its child's end tag. This call therefore moves to the next
			// child's start tag, or to the service's own end tag, which ends the loop.
			eventType = parser.nextTag();
		}
	}

	@Override
	public final String toString() {
		return this.uri + " -> " + this.resourceList + " " + this.packages;
	}
}
