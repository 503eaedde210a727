package st.jibe.sca.util;

import st.jibe.sdk.client.contacts.CapabilitiesUpdateEvent;
import st.jibe.sdk.client.contacts.ContactsManager2;
import st.jibe.sdk.client.contacts.ImsCapabilities;

/**
 * DTO for contact capabilities data
 *
 */
public final class ContactCapabilities {
	
	public boolean online;
	public boolean user;
	public boolean cached;
	public String number;
	
	// Stored contact record and the capabilities derived from it or from an update event.
	public ContactsManager2.ContactRecord status;
	public ImsCapabilities capabilities;
	
	private ContactCapabilities(final String number) {
		this.number = number;
		this.capabilities = new ImsCapabilities();
	}
	
	/**
	 * Constructs an instance of {@code ContactCapabilities} from the specified {@code event}.
	 * 
	 * @param event
	 * 			-- {@code CapabilitiesUpdateEvent} containing the capabilities info
	 * @throws IllegalArgumentException
	 * 			if the specified {@code event} is null
	 */
	public ContactCapabilities(final CapabilitiesUpdateEvent event) {
		if (event == null) {
			throw new IllegalArgumentException("CapabilitiesUpdateEvent cannot be null!");
		}
		
		// The capabilities may be null; online and user then stay false.
		this.number = event.getNumber();
		this.capabilities = event.getCapabilities();
		
		if (this.capabilities != null) {
			this.online = capabilities.isOnline();
			this.user = capabilities.isRcsUser();
		}
	}
	
	/**
	 * Constructs an instance of {@code ContactCapabilities} from specified {@code status}.
	 * 
	 * @param number
	 * 			-- the contact number
	 * @param cr
	 * 			-- the contact status data
	 */
	public ContactCapabilities(final String number, final ContactsManager2.ContactRecord cr) {
		// cr must not be null, since its fields are read straight away.
		this(number);
		this.status = cr;
		// Service status 2 marks an RCS user.
		this.user = this.status.serviceStatus == 2;
		this.capabilities.setStickersSupported(this.status.stickersSupported);
		this.capabilities.setHttpFileTransferSupported(this.status.httpFileTransferSupported);
		this.capabilities.setLocationPushSupported(this.status.locationPushSupported);
		this.capabilities.setLastActivityTimestamp(this.status.lastActivityTimestamp);
		// Both MMTel video and voice are taken from the single mmtelCallSupported flag.
		this.capabilities.setMMTelVideoCallSupported(this.status.mmtelCallSupported);
		this.capabilities.setMMTelVoiceCallSupported(this.status.mmtelCallSupported);
		this.capabilities.setOnlyMMTelVideoCallSupported(this.status.onlyMmtelVideoCallSupported);
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("msisdn: ").append(this.number);
		sb.append("; isOnline: ").append(this.online);
		sb.append("; isUser: ").append(this.user);
		sb.append("; isCachedResponse: ").append(this.cached);
		sb.append("; status: [").append(this.status);
		sb.append("]; imsCapabilities: [").append(this.capabilities).append("]");
		return sb.toString();
	}
}
