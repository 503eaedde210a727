/*
 * Models one rule: an id attribute plus optional conditions, actions and transformations sections,
 * the last two sharing the Actions container type. serialize must run just after the caller has
 * started the rule tag, because it writes the id attribute before any child tag; it then writes
 * each section that exists, in a fixed order. parse reads the id, then dispatches common-policy
 * children by local name to a new container that consumes through its own end tag, and stops on
 * the rule's end tag.
 */
package com.brivavex.rcs.core.ims.xml.policy;

import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import com.brivavex.rcs.core.utils.xml.XmlSerializable;

/**
 *	<rule>
 *		<conditions> ?
 *		<actions> ?
 *		<transformations> ?
 *	</rule>
 */
public final class Rule implements XmlSerializable {

	/**
	 * the id attribute of the rule
	 */
	private String id;

	/**
	 * &lt;conditions>
	 */
	private Conditions conditions;

	/**
	 * &lt;actions>
	 */
	private Actions actions;

	/**
	 * &lt;transformations>
	 */
	private Actions transformations;

	public Rule() {
	}

	public Rule(String id) {
		this.id = id;
	}

	/**
	 * Creates the Conditions container on first call, so even an untouched list makes serialize
	 * write an empty conditions element; the same holds for getActions and getTransformations.
	 */
	public final List<Object> getConditions() {
		if (this.conditions == null) {
			this.conditions = new Conditions();
		}
		return this.conditions.getChildren();
	}

	public final List<Object> getActions() {
		if (this.actions == null) {
			this.actions = new Actions();
		}
		return this.actions.getChildren();
	}

	/**
	 * Uses the same Actions type as actions; only the wrapper tag written by serialize differs.
	 */
	public final List<Object> getTransformations() {
		if (this.transformations == null) {
			this.transformations = new Actions();
		}
		return this.transformations.getChildren();
	}

	/* (non-Javadoc)
	 * @see com.brivavex.rcs.core.utils.xml.XmlSerializable#serialize(org.xmlpull.v1.XmlSerializer)
	 */
	@Override
	public final void serialize(XmlSerializer serializer) throws IOException {
		// <attributes>
		serializer.attribute("", "id", this.id);

		// <conditions> ?
		if (this.conditions != null) {
			// enter <conditions>
			serializer.startTag("urn:ietf:params:xml:ns:common-policy", "conditions");
			this.conditions.serialize(serializer);
			// exit </conditions>
			serializer.endTag("urn:ietf:params:xml:ns:common-policy", "conditions");
		}

		// <action> ?
		if (this.actions != null) {
			// enter <actions>
			serializer.startTag("urn:ietf:params:xml:ns:common-policy", "actions");
			this.actions.serialize(serializer);
			// exit </actions>
			serializer.endTag("urn:ietf:params:xml:ns:common-policy", "actions");
		}

		// <transformations> ?
		if (this.transformations != null) {
			// enter <transformations>
			serializer.startTag("urn:ietf:params:xml:ns:common-policy", "transformations");
			this.transformations.serialize(serializer);
			// exit </transformations>
			serializer.endTag("urn:ietf:params:xml:ns:common-policy", "transformations");
		}
	}

	/* (non-Javadoc)
	 * @see com.brivavex.rcs.core.utils.xml.XmlSerializable#parse(org.xmlpull.v1.XmlPullParser)
	 */
	@Override
	public final void parse(XmlPullParser parser) throws XmlPullParserException, IOException {
		// always start with element event
		String name = parser.getName();

		// <id>
		this.id = parser.getAttributeValue("", "id");

		// enter the element
		int eventType = parser.nextTag();

		String ns = parser.getNamespace();
		String localName = parser.getName();
		// Children outside the common-policy namespace are not stored, so they are absent from the
		// next serialize.
		while (!(eventType == XmlPullParser.END_TAG & localName.equals(name))) {
			// <conditions> ?
			if ("urn:ietf:params:xml:ns:common-policy".equals(ns)) {
				if (localName.equals("conditions")) {
					// A repeated conditions element replaces the one read before, so only the last
					// of each section is kept.
					this.conditions = new Conditions();
					this.conditions.parse(parser);
				} else
				// <actions> ?
				if (localName.equals("actions")) {
					this.actions = new Actions();
					this.actions.parse(parser);
				} else
				// <transformations> ?
				if (localName.equals("transformations")) {
					this.transformations = new Actions();
					this.transformations.parse(parser);
				}
			}

			// next one
			eventType = parser.nextTag();
			ns = parser.getNamespace();
			localName = parser.getName();
		}
	}
}
