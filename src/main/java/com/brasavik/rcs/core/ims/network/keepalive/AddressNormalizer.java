/*
 * Reduces an address to its contact key: SipUtils takes the user part, and PhoneUtils normalises
 * it when it is a number.
 */
package com.brasavik.rcs.core.ims.network.keepalive;

import com.brasavik.rcs.core.ims.network.sip.SipUtils;
import com.brasavik.rcs.util.PhoneUtils;

/**
 * Turns the address of a sender into the contact key used by the database.
 */
public final class AddressNormalizer {

	private AddressNormalizer() {
	}

	/**
	 * "sip:+15551234567@example.com" and "tel:+15551234567" both give "+15551234567"; a user
	 * part that is no number is returned as it is.
	 */
	public static String normalize(String address) {
		// extractUsername trims its input, so null has to stop here.
		if (address == null) {
			return null;
		}
		return PhoneUtils.normalizeNumberOrSelf(SipUtils.extractUsername(address));
	}
}
