/*
 * Declares what callers can do with a content transfer (accept, decline, cancel, pause, replace)
 * and what they can read from it, leaving the SIP and media work to ImsServiceSession and to
 * subclasses such as FileTransferSession. The two constructors match the two directions: one takes
 * a received INVITE, the other a contact this side invites.
 */
package com.brasavik.rcs.core.ims.service.sharing.transfer;

import com.brasavik.rcs.core.ims.protocol.sip.SipRequest;
import com.brasavik.rcs.core.ims.service.ImsService;
import com.brasavik.rcs.core.ims.service.ImsServiceSession;
import com.brasavik.rcs.core.ims.service.SessionState;

/**
 * A session that transfers a content (a file, an image) from one side to the other; the
 * messaging service's transfer sessions carry it over MSRP.
 */
public abstract class ContentSharingTransferSession extends ImsServiceSession {

	/**
	 * Why an incoming transfer was declined
	 */
	public enum RejectionReason {
		/**
		 * Passed to a(RejectionReason) and read back through l().
		 */
		CANCELLED, NETWORK_RESTRICTION, NOT_ENOUGH_SPACE, NOT_FOUND, USER_BLOCKED
	}

	/**
	 * A transfer offered by the other side
	 */
	protected ContentSharingTransferSession(ImsService parent, SipRequest invite) {
		super(parent, invite);
	}

	/**
	 * A transfer this side offers to the contact
	 */
	protected ContentSharingTransferSession(ImsService parent, String contact) {
		super(parent, contact);
	}

	/**
	 * Accepts the incoming transfer.
	 */
	public abstract void ai();

	/**
	 * Declines the incoming transfer.
	 */
	public abstract void ah();

	/**
	 * Declines the incoming transfer for that reason.
	 */
	public abstract void a(RejectionReason reason);

	/**
	 * @return why the transfer was declined, or null
	 */
	public abstract RejectionReason l();

	/**
	 * Cancels the transfer.
	 */
	public abstract void t();

	/**
	 * Pauses the transfer: the session ends, the transfer may resume in a new one.
	 */
	public abstract void s();

	/**
	 * Stops a session that a new one replaces.
	 */
	public abstract void D();

	/**
	 * Registers a listener for the transfer's notices; b removes it.
	 */
	public abstract void a(ContentSharingTransferSessionListener listener);

	public abstract void b(ContentSharingTransferSessionListener listener);

	/**
	 * @return the contact of the other side
	 */
	public abstract String U();

	/**
	 * @return the URI of the other side
	 */
	public abstract String T();

	/**
	 * @return the content transferred
	 */
	public abstract com.brasavik.rcs.core.b.d c();

	/**
	 * @return the content type of the thumbnail, or null
	 */
	public abstract String g();

	/**
	 * @return the thumbnail of the content, or null
	 */
	public abstract byte[] h();

	/**
	 * @return true when this side started the session
	 */
	public abstract boolean N();

	public abstract SessionState B();

	/**
	 * @return true when an incoming transfer is new, false when it resumes one
	 */
	public abstract boolean n();
}
