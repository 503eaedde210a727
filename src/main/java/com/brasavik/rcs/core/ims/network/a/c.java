/*
 * Two static helpers that delegate: c normalises the user part of a URI through AddressNormalizer,
 * and d only extracts that user part with SipUtils.
 */
package com.brasavik.rcs.core.ims.network.a;

import com.brasavik.rcs.core.ims.network.keepalive.AddressNormalizer;
import com.brasavik.rcs.core.ims.network.sip.SipUtils;

/**
 * Contact ids from SIP and tel URIs.
 */
public final class c {

	private c() {
	}

	/**
	 * @return the contact of a URI: its user part, normalised when it is a number
	 */
	public static String c(String uri) {
		// Null gives null here, whereas d passes null on to extractUsername, which trims it.
		return AddressNormalizer.normalize(uri);
	}

	/**
	 * @return the user part of a URI; a plain id is returned as it is
	 */
	public static String d(String id) {
		return SipUtils.extractUsername(id);
	}
}
