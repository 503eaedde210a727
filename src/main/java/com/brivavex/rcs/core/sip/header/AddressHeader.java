/*
 * Keeps a header's address and its parameter text apart, and passes null to Header as the value.
 * getValue rebuilds the value from both parts on every call.
 */
package com.brivavex.rcs.core.sip.header;

import com.brivavex.rcs.core.sip.address.Address;

/**
 * A header whose value is an address with optional parameters (From, To, Contact, Referred-By).
 */
public class AddressHeader extends Header {

	private final Address address;

	private final String parameters;

	public AddressHeader(String name, Address address) {
		this(name, address, "");
	}

	AddressHeader(String name, Address address, String parameters) {
		super(name, null);
		this.address = address;
		this.parameters = parameters;
	}

	public final Address getAddress() {
		return address;
	}

	/**
	 * @return the header parameters with their leading ';', or "" when there are none
	 */
	public final String getParameters() {
		return parameters;
	}

	@Override
	public String getValue() {
		// With no address, the value is just the parameters, which is the empty string after a
		// failed ContactHeader parse.
		return (address == null ? "" : address.toString()) + parameters;
	}
}
