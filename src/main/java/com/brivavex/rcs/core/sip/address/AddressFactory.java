/*
 * Wraps Address.parse for text that must be a bare address, turning any header parameters into an
 * error.
 */
package com.brivavex.rcs.core.sip.address;

import com.brivavex.rcs.core.ParseException;

/**
 * Creates SIP addresses from their text form.
 */
public class AddressFactory {

	/**
	 * @param address a name-addr or addr-spec, e.g. "sip:+15551234567@example.com"
	 * @throws ParseException when the text holds no URI or has unbalanced angle brackets
	 */
	public static Address createAddress(String address) throws ParseException {
		if (address == null) {
			throw new ParseException("No address");
		}
		String[] rest = new String[1];
		Address result = Address.parse(address, rest);
		// rest[0] is never null after a successful parse. A ";tag=1" after the address lands here
		// and is refused.
		if (!rest[0].isEmpty()) {
			throw new ParseException("Parameters are not part of an address: " + address);
		}
		return result;
	}
}
