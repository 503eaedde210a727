/*
 * Classifies an instant message as control traffic when its content type starts with the IMDN or
 * isComposing type from CpimMessage.
 */
package com.brivavex.rcs.core.ims.message.control;

import com.brasavik.rcs.core.ims.service.im.CpimMessage;
import com.brasavik.rcs.core.ims.service.im.InstantMessage;

import java.util.Locale;

/**
 * Tells the messages that control a chat rather than carry content: delivery and display
 * notifications, and isComposing.
 */
public final class ControlMessageFilter {

	private ControlMessageFilter() {
	}

	/**
	 * @return true when the message is a notification or an isComposing
	 */
	public static boolean isFiltered(InstantMessage message) {
		if (message == null || message.getContentType() == null) {
			return false;
		}
		// The type is lower-cased first and compared by prefix, so case differences and trailing
		// parameters still match those CpimMessage constants.
		String type = message.getContentType().toLowerCase(Locale.US);
		return type.startsWith(CpimMessage.IMDN_TYPE) || type.startsWith(CpimMessage.IS_COMPOSING_TYPE);
	}
}
