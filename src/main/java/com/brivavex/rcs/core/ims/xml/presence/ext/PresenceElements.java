/*
 * Static helpers that search and edit the element list of a PidfCodec by the runtime type or the
 * identity of its entries. find and findTuple return the first match by instanceof, so subclasses
 * count; remove goes by reference, unlike List.remove, which uses equals.
 */
package com.brivavex.rcs.core.ims.xml.presence.ext;

import java.util.Iterator;
import java.util.List;

import com.brivavex.rcs.core.ims.xml.presence.pidf.PidfCodec;
import com.brivavex.rcs.core.ims.xml.presence.tuple.Tuple;

/**
 * Looks up the elements of a presence document by their type.
 */
public final class PresenceElements {

	private PresenceElements() {
	}

	/**
	 * @return the first element of the given type, null when there is none
	 */
	public static <T> T find(List<?> elements, Class<T> type) {
		// List order decides which match wins; with two tuples, findTuple always returns the
		// earlier one.
		for (Object element : elements) {
			if (type.isInstance(element)) {
				return type.cast(element);
			}
		}
		return null;
	}

	/**
	 * Removes this very element (not one equal to it); nothing happens when it is null or not
	 * there.
	 */
	public static void remove(List<?> elements, Object element) {
		for (Iterator<?> i = elements.iterator(); i.hasNext();) {
			// Identity rather than equals, so an equal but distinct object stays in place; only
			// the first occurrence is removed.
			if (i.next() == element) {
				i.remove();
				return;
			}
		}
	}

	/**
	 * @return the first tuple of the document, null when it has none
	 */
	public static Tuple findTuple(PidfCodec document) {
		return find(document.getElements(), Tuple.class);
	}
}
