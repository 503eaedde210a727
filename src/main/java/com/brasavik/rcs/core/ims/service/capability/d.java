package com.brasavik.rcs.core.ims.service.capability;

/**
 * Gives the capabilities this side announces to a contact.
 */
public interface d {

	/**
	 * @param contact the contact the capabilities are announced to
	 * @return the capabilities this side supports towards that contact
	 */
	Capabilities a(String contact);

	/**
	 * @return the capabilities this side supports by its configuration, whatever the contact
	 */
	Capabilities a();
}
