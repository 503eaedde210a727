/*
 * A single static helper that rewrites a phone number in international "+" form.
 */
package com.brasavik.rcs.core.ims.network.keepalive;

/**
 * Number helpers for the provisioning.
 */
public final class KeepAliveUtils {

	private KeepAliveUtils() {
	}

	/**
	 * Writes a number given with its country code in international form: spaces and dashes go,
	 * and a leading "+" is added when missing, so that its country can be read from it.
	 *
	 * @return the number, e.g. "+15551234567" for "1 555 123-4567", or null for null
	 */
	public static String normalizeCountry(String number) {
		if (number == null) {
			return null;
		}
		String digits = number.replaceAll("[\\s\\-().]", "");
		// An international "00" prefix is swapped for "+", so "0044 20 7946" becomes "44207946"
		// and then "+44207946". Only spaces, dashes, brackets and dots are removed; any other
		// character is kept.
		if (digits.startsWith("00")) {
			digits = digits.substring(2);
		}
		return digits.startsWith("+") ? digits : "+" + digits;
	}
}
