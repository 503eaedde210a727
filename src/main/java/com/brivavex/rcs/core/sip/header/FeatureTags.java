/*
 * Splits a ';'-separated Contact parameter string into parallel lists of tag names and values,
 * then answers lookups by a linear, case-insensitive search. Index i of both lists describes the
 * same parameter, so when a tag repeats, the first match wins.
 */
package com.brivavex.rcs.core.sip.header;

import java.util.ArrayList;
import java.util.List;

/**
 * The feature tags of a Contact, e.g. +g.3gpp.icsi-ref="..." or +g.gsma.rcs.ipcall.
 */
public class FeatureTags {

	private final List<String> tags = new ArrayList<String>();

	private final List<String> values = new ArrayList<String>();

	/**
	 * Walks one position past the end with a virtual ';' so the last parameter is flushed like the
	 * others, and a ';' inside double quotes does not split. E.g. ";audio;+b=\"x;y\"" gives tags
	 * [audio, +b] and values [null, x;y].
	 */
	FeatureTags(String parameters) {
		boolean quoted = false;
		// Stays -1 until the first unquoted ';', so any text before it is skipped and never
		// becomes a tag.
		int start = -1;
		for (int i = 0; i <= parameters.length(); i++) {
			char c = i < parameters.length() ? parameters.charAt(i) : ';';
			if (c == '"') {
				quoted = !quoted;
			} else if (c == ';' && !quoted) {
				if (start >= 0) {
					String param = parameters.substring(start, i).trim();
					int eq = param.indexOf('=');
					tags.add(eq < 0 ? param : param.substring(0, eq).trim());
					String value = eq < 0 ? null : param.substring(eq + 1).trim();
					// Strips one pair of surrounding quotes; the length check leaves a lone '"' as
					// it is.
					if (value != null && value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
						value = value.substring(1, value.length() - 1);
					}
					values.add(value);
				}
				start = i + 1;
			}
		}
	}

	/**
	 * @param tag a tag name such as "+g.jibe.webrtc"; names compare without regard to case
	 */
	public final boolean hasTag(String tag) {
		for (String t : tags) {
			if (t.equalsIgnoreCase(tag)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the value of a tag, unquoted; null when the tag is missing or has no value
	 */
	public final String getValue(String tag) {
		for (int i = 0; i < tags.size(); i++) {
			if (tags.get(i).equalsIgnoreCase(tag)) {
				return values.get(i);
			}
		}
		return null;
	}
}
