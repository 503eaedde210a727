/*
 * Builds XPath-like node selector strings for XCAP URIs from an ordered list of steps. A plain
 * step renders as "/name", and an attribute step as "/name[@attr=\"value\"]". Any namespace
 * bindings follow a "?" as xmlns(prefix=uri) entries. toEncodedString renders the same steps with
 * each name part URL-encoded in UTF-8. For example, steps "resource-lists" plus list with name oma
 * give /resource-lists/list[@name="oma"] in plain form, and
 * /resource-lists/list%5B%40name=%22oma%22%5D encoded.
 */
package com.brivavex.rcs.core.ims.protocol.xcap;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Utility class for building paths within XCAP resource.
 * 
 */
public final class XcapPath {
	private LinkedList<PathStep> steps;

	private HashMap<String, String> namespaces;

	public XcapPath() {
		steps = new LinkedList<PathStep>();
		namespaces = new HashMap<String, String>();
	}

	public final void addStep(String name) {
		steps.addLast(new PathStep(name));
	}

	public final void addAttributeStep(String name, String attributeName, String value) {
		// The "@" is prepended here, so AttributeStep stores the attribute name ready to print.
		steps.addLast(new AttributeStep(name, "@" + attributeName, value));

	}

	@Override
	public final String toString() {
		final StringBuffer buff = new StringBuffer();
		for (final PathStep step : steps) {
			buff.append(step.toString());
		}
		if (namespaces.size() > 0) {
			buff.append("?");
			// HashMap iteration order is unspecified, so with several bindings the xmlns entries
			// can come out in any order.
			for (final Map.Entry<String, String> entry : namespaces.entrySet()) {
				buff.append("xmlns(");
				buff.append(entry.getKey());
				buff.append("=");
				buff.append(entry.getValue());
				buff.append(")");
			}
		}
		return buff.toString();
	}

	public final String toEncodedString() throws UnsupportedEncodingException {
		final StringBuffer buff = new StringBuffer();
		for (final PathStep step : steps) {

			buff.append(step.toEncodedString());
		}
		// Namespace prefixes and URIs are appended without encoding, even in the encoded form.
		if (namespaces.size() > 0) {
			buff.append("?");
			for (final Map.Entry<String, String> entry : namespaces.entrySet()) {
				buff.append("xmlns(");
				buff.append(entry.getKey());
				buff.append("=");
				buff.append(entry.getValue());
				buff.append(")");
			}
		}
		return buff.toString();
	}

	private static class PathStep {
		private String name;

		public PathStep(String name) {
			this.name = name;
		}

		public final String getName() {
			return name;
		}

		@Override
		public String toString() {
			return "/" + name;
		}
		public String toEncodedString() throws UnsupportedEncodingException {
			// URLEncoder uses form encoding, so a space becomes "+" rather than %20.
			return "/" + URLEncoder.encode(name, "utf-8");
		}
	}

	private final static class AttributeStep extends PathStep {
		private String attributeValue;
		private String attributeName;

		public AttributeStep(String name, String attributeName, String attributeValue) {
			super(name);
			this.attributeName = attributeName;
			this.attributeValue = attributeValue;
		}

		@Override
		public final String toString() {
			return "/" + getName() + "[" + attributeName + "=\"" + attributeValue + "\"]";
		}
		@Override
		public final String toEncodedString() throws UnsupportedEncodingException {
			// Only the "=" between the two halves stays literal; for example, name list, attribute
			// @name and value oma give /list%5B%40name=%22oma%22%5D.
			return "/" + URLEncoder.encode(getName() + "[" + attributeName,"utf-8") + "=" + URLEncoder.encode("\"" + attributeValue + "\"]", "utf-8");
		}
	}
}
