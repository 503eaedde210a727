/*
 * Keeps a message's headers in insertion order, with case-insensitive lookup and removal, and
 * caches their serialised text. Every change made here clears the cache, and toText rebuilds it on
 * the next call.
 */
package com.brivavex.rcs.core.sip.message;

import com.brivavex.rcs.core.sip.header.Header;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The header block of a SIP message, in the order the headers were added. Its text is built once
 * and kept; changes made through the message drop it, and refresh() drops it after changes made
 * elsewhere, so the next serialisation reflects them.
 */
public final class Headers {

	private final List<Header> headers = new ArrayList<Header>();

	/**
	 * Cached result of toText, where null means it must be rebuilt. Header.getValue can be
	 * overridden, so a value that changes after being added is only picked up after refresh().
	 */
	private String text;

	Headers() {
	}

	Header get(String name) {
		for (Header header : headers) {
			if (header.getName().equalsIgnoreCase(name)) {
				return header;
			}
		}
		return null;
	}

	List<Header> getAll(String name) {
		List<Header> result = new ArrayList<Header>();
		for (Header header : headers) {
			if (header.getName().equalsIgnoreCase(name)) {
				result.add(header);
			}
		}
		return result;
	}

	void add(Header header) {
		headers.add(header);
		text = null;
	}

	/**
	 * Removes every header with that name, not just the first, and clears the cache even when
	 * nothing matched.
	 */
	void remove(String name) {
		for (Iterator<Header> it = headers.iterator(); it.hasNext();) {
			if (it.next().getName().equalsIgnoreCase(name)) {
				it.remove();
			}
		}
		text = null;
	}

	/**
	 * Forgets the text built so far; the next serialisation reads every header again.
	 */
	public void refresh() {
		text = null;
	}

	/**
	 * Every header but Content-Length, which the message writes from its body, one per line.
	 */
	String toText() {
		if (text == null) {
			StringBuilder sb = new StringBuilder();
			for (Header header : headers) {
				// Skipped because the message appends its own Content-Length from the real body,
				// so a parsed value is never written alongside it.
				if (!header.getName().equalsIgnoreCase("Content-Length")) {
					sb.append(header.getName()).append(": ").append(header.getValue()).append("\r\n");
				}
			}
			text = sb.toString();
		}
		return text;
	}
}
