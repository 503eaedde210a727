/*
 * Classifies an instant message by content type: plain text, or no type at all, is kept for the
 * chat, and anything else is not.
 */
package com.brivavex.rcs.core.ims.message.content;

import com.brasavik.rcs.core.ims.service.im.InstantMessage;

import java.util.Locale;

/**
 * Tells the messages the chat shows as they are: text. The others (a file link, a location, ...)
 * go to the message filters of the SDK.
 */
public final class ContentMessageFilter {

	private ContentMessageFilter() {
	}

	/**
	 * @return true when the message is plain chat text; false for no message (an invitation
	 *         without one, which the message filters hand on)
	 */
	public static boolean isFiltered(InstantMessage message) {
		if (message == null) {
			return false;
		}
		String type = message.getContentType();
		// Case is ignored and parameters may follow the type, e.g. Text/Plain;charset=UTF-8
		// matches; a message with no content type counts as text.
		return type == null || type.toLowerCase(Locale.US).startsWith("text/plain");
	}
}
