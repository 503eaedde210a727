/*
 * Holds the latest capabilities per contact in a concurrent map keyed by what
 * SipUtils.extractUsername returns, so different URI forms of one user share an entry. Only this
 * package writes entries, and reads filter each entry by the service that asks.
 */
package com.brasavik.rcs.core.ims.service.capability;

import com.brasavik.rcs.core.ims.network.sip.SipUtils;
import com.brasavik.rcs.core.ims.service.ImsService;
import com.brasavik.rcs.core.ims.service.sharing.SharingService;
import com.brivavex.rcs.core.ims.service.mmtel.MmtelService;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The capabilities last received from each contact (an answer to our OPTIONS, or its own
 * OPTIONS), keyed by the user part of its URI; an offline contact has no entry.
 */
public class CapabilityCache {

	private final ConcurrentHashMap<String, Capabilities> entries = new ConcurrentHashMap<String, Capabilities>();

	/**
	 * A null contact is ignored. An offline set deletes the entry instead of being stored, so a
	 * later lookup returns null; an online set is stored by reference.
	 */
	final void put(String contact, Capabilities capabilities) {
		if (contact == null) {
			return;
		}
		String key = SipUtils.extractUsername(contact);
		if (capabilities.isOnline()) {
			entries.put(key, capabilities);
		} else {
			entries.remove(key);
		}
	}

	/**
	 * @return the contact's capabilities when they include the service, else null
	 */
	public final Capabilities getCapabilities(ImsService service, String contact) {
		if (contact == null) {
			return null;
		}
		Capabilities capabilities = entries.get(SipUtils.extractUsername(contact));
		if (capabilities == null) {
			return null;
		}
		// Example: a contact with image sharing only is returned to a SharingService but gives
		// null to an MmtelService. Any other service gets the entry unfiltered.
		if (service instanceof MmtelService) {
			return capabilities.isMMTelVoiceCallSupported() || capabilities.isMMTelVideoCallSupported() ? capabilities : null;
		}
		if (service instanceof SharingService) {
			return capabilities.isVideoSharingSupported() || capabilities.isImageSharingSupported() ? capabilities : null;
		}
		return capabilities;
	}
}
