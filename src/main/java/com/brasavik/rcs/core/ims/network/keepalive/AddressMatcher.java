/*
 * Compares two addresses by their normalised contact, so a SIP URI and a tel URI of the same
 * number match.
 */
package com.brasavik.rcs.core.ims.network.keepalive;

/**
 * Tells whether two addresses name the same user.
 */
public final class AddressMatcher {

	private AddressMatcher() {
	}

	/**
	 * @return true when both normalise to the same contact, see AddressNormalizer
	 */
	public static boolean matches(String address1, String address2) {
		String contact1 = AddressNormalizer.normalize(address1);
		// A null first address never matches, and no address matches a null second one.
		return contact1 != null && contact1.equals(AddressNormalizer.normalize(address2));
	}
}
