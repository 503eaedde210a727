/*
 * Reads and writes a whole RLS services document as a list of RlsService entries plus any root
 * children it does not model. The static parse hands a reader and the expected root name to
 * XmlElements.parseDocument, which calls the instance parse on the root start tag. The static
 * serialize goes through XmlElements.writeDocument, which calls the instance serialize, and that
 * writes the root tag itself. Services keep document order, and unknown root children are written
 * after all services.
 */
package com.brivavex.rcs.core.ims.xml.rls;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import com.brivavex.rcs.core.utils.xml.XmlElements;
import com.brivavex.rcs.core.utils.xml.XmlSerializable;

/**
 * The RLS services document (RFC 4826):
 *
 *	<rls-services>
 *		<service> *
 *	</rls-services>
 *
 * Like RuleSet, it writes its own rls-services tag.
 */
public final class RlsServicesDocument implements XmlSerializable {
	private List<RlsService> services;

	private List<Object> others;

	public final List<RlsService> getServices() {
		if (this.services == null) {
			this.services = new ArrayList<RlsService>();
		}
		return this.services;
	}

	/**
	 * @param reader the rls-services document
	 * @throws IOException if the document can't be read or is not an rls-services document
	 */
	public static RlsServicesDocument parse(Reader reader) throws IOException {
		return XmlElements.parseDocument(reader, "urn:ietf:params:xml:ns:rls-services", "rls-services", new RlsServicesDocument());
	}

	public static void serialize(Writer writer, RlsServicesDocument document) throws IOException {
		XmlElements.writeDocument(document, writer);
	}

	@Override
	public final void serialize(XmlSerializer serializer) throws IOException {
		// Prefixes must be declared before the startTag they apply to. The rl prefix lets lists
		// from the resource-lists namespace, kept inside services, be written under it.
		serializer.setPrefix("", "urn:ietf:params:xml:ns:rls-services");
		serializer.setPrefix("rl", "urn:ietf:params:xml:ns:resource-lists");
		serializer.startTag("urn:ietf:params:xml:ns:rls-services", "rls-services");
		if (this.services != null) {
			for (RlsService service : this.services) {
				serializer.startTag("urn:ietf:params:xml:ns:rls-services", "service");
				service.serialize(serializer);
				serializer.endTag("urn:ietf:params:xml:ns:rls-services", "service");
			}
		}
		XmlElements.serializeAll(this.others, serializer);
		serializer.endTag("urn:ietf:params:xml:ns:rls-services", "rls-services");
	}

	@Override
	public final void parse(XmlPullParser parser) throws XmlPullParserException, IOException {
		// enter the element
		int eventType = parser.nextTag();
		while (eventType != XmlPullParser.END_TAG) {
			String ns = parser.getNamespace();
			String localName = parser.getName();
			if ("urn:ietf:params:xml:ns:rls-services".equals(ns) && localName.equals("service")) {
				// Each service parses its own subtree and leaves the parser on its end tag, so the
				// nextTag below moves on to the next sibling.
				RlsService service = new RlsService();
				service.parse(parser);
				getServices().add(service);
			} else {
				this.others = XmlElements.parseOther(this.others, new QName(ns, localName), parser);
			}
			eventType = parser.nextTag();
		}
	}
}
