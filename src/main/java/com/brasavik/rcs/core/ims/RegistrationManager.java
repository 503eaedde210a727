/*
 * Keeps the user registered at the registrar. register() sends a REGISTER for REQUESTED_EXPIRES
 * seconds and, after a 401 or 407 challenge, lets the dialog manager process it and sends once
 * more. It then records the status code and schedules a refresh on the core's scheduler from the
 * lifetime the registrar granted. The refresh task calls register() again and restarts the
 * connection when that fails. unregister() cancels the refresh and sends Expires 0, while lost()
 * forgets the Call-ID and CSeq so the next register() starts over with a new Call-ID and dialog
 * manager. All state changes run under the object's lock; only registered is read without it.
 */
package com.brasavik.rcs.core.ims;

import com.brasavik.rcs.core.ims.protocol.sip.SipException;
import com.brasavik.rcs.core.ims.protocol.sip.SipRequest;
import com.brasavik.rcs.core.ims.protocol.sip.SipResponse;
import com.brasavik.rcs.core.ims.protocol.sip.SipTransaction;
import com.brasavik.rcs.core.ims.service.DialogManager;
import com.brasavik.rcs.logging.Logger;
import com.brivavex.rcs.core.TerminationReason;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The registration of the user at the registrar (RFC 3261, section 10): REGISTER, answered
 * challenges, a refresh before the registration the registrar granted expires, and REGISTER
 * with Expires 0 at the end.
 */
public class RegistrationManager {

	private static final Logger LOG = Logger.forClass(RegistrationManager.class.getCanonicalName());

	/**
	 * Registration lifetime asked for, in seconds
	 */
	static final int REQUESTED_EXPIRES = 3600;

	private final ImsCore core;

	private String callId;

	/**
	 * CSeq of the next REGISTER. send() increments it on every request, challenged or not, since
	 * RFC 3261 asks each REGISTER sharing a Call-ID to carry a higher number; lost() sets it back
	 * to 1 together with the new Call-ID.
	 */
	private int cseq = 1;

	/**
	 * The From tag is made once per manager from the clock and stays the same across lost() and
	 * new Call-IDs.
	 */
	private final String localTag = Long.toHexString(System.nanoTime());

	private DialogManager dialogManager;

	/**
	 * Volatile so isRegistered() and the refresh task can read it without taking the lock.
	 */
	private volatile boolean registered;

	private int lastStatusCode;

	/**
	 * The pending refresh task; at most one exists, since scheduleRefresh cancels the previous one
	 * first.
	 */
	private ScheduledFuture<?> refresh;

	RegistrationManager(ImsCore core) {
		this.core = core;
	}

	public final boolean isRegistered() {
		return registered;
	}

	/**
	 * @return the status code of the last answer to a REGISTER, or -1 when none came
	 */
	public final synchronized int getLastStatusCode() {
		return lastStatusCode;
	}

	/**
	 * Registers, answering one challenge; on success the refresh is scheduled.
	 *
	 * @return true when registered
	 */
	final synchronized boolean register() {
		// A null Call-ID means a first registration or one after lost(). The Call-ID and the
		// dialog manager used by send() are created together here, so send() must not run before
		// the first register().
		if (callId == null) {
			callId = core.getSipManager().generateCallId();
			dialogManager = new DialogManager(core);
		}
		try {
			SipResponse response = send(REQUESTED_EXPIRES);
			// Only one challenge is answered: if the second REGISTER is challenged too, its 401 or
			// 407 falls through to the failure branch below.
			if (response != null && (response.getStatusCode() == 401 || response.getStatusCode() == 407)) {
				dialogManager.processResponse(response);
				response = send(REQUESTED_EXPIRES);
			}
			// No answer within the transaction timeout gives -1, the same value a SipException
			// leaves.
			lastStatusCode = response == null ? -1 : response.getStatusCode();
			if (response == null || response.getStatusCode() >= 300) {
				registered = false;
				if (response != null) {
					core.getImsModule().notifySipError(response);
				}
				LOG.warn("Registration failed: " + lastStatusCode);
				return false;
			}
			registered = true;
			// Example: a 200 whose Contact carries expires=600 schedules the refresh after 300
			// seconds.
			scheduleRefresh(readExpires(response));
			return true;
		} catch (SipException e) {
			LOG.logError("Unable to register", e);
			lastStatusCode = -1;
			registered = false;
			return false;
		}
	}

	/**
	 * Ends the registration (Expires 0), waiting for its answer.
	 */
	final synchronized void unregister() {
		cancelRefresh();
		// Expires 0 is sent only while registered; its answer is awaited but its status code is
		// not looked at.
		if (registered) {
			registered = false;
			try {
				send(0);
			} catch (SipException e) {
				LOG.logError("Unable to un-register", e);
			}
		}
	}

	/**
	 * The connection is gone: the registration with it. The next register() starts a new one.
	 */
	final synchronized void lost() {
		cancelRefresh();
		registered = false;
		// Dropping the Call-ID makes the next register() create a new one and a new dialog
		// manager.
		callId = null;
		cseq = 1;
	}

	private SipResponse send(int expires) throws SipException {
		UserProfile profile = core.getUserProfile();
		String publicUri = profile.getPublicUri();
		com.brivavex.rcs.core.sip.message.SipRequest register = new com.brivavex.rcs.core.sip.message.SipRequest(
				"REGISTER", "sip:" + profile.getHomeDomain());
		register.setHeader("Max-Forwards", "70");
		register.setHeader("From", "<" + publicUri + ">;tag=" + localTag);
		register.setHeader("To", "<" + publicUri + ">");
		register.setHeader("Call-ID", callId);
		register.setHeader("CSeq", (cseq++) + " REGISTER");
		register.setHeader("Contact", core.getContact(null));
		register.setHeader("Expires", Integer.toString(expires));
		register.setHeader("User-Agent", core.getUserAgent());
		SipRequest request = new SipRequest(register);
		dialogManager.prepareRequest(request);
		SipTransaction transaction = core.getSipManager().sendRequest(request);
		transaction.waitResponse(core.getTransactionTimeout());
		// Null when no response came within the core's transaction timeout.
		return transaction.hasResponse() ? transaction.getResponse() : null;
	}

	private void scheduleRefresh(int expires) {
		cancelRefresh();
		// Refreshed at half the granted time, at most ten minutes before it ends
		int delay = Math.max(1, expires > 1200 ? expires - 600 : expires / 2);
		refresh = core.getScheduler().schedule(new Runnable() {
			@Override
			public void run() {
				// Checking registered skips the refresh when unregister() or lost() ran after it
				// was scheduled. register() takes the lock, so a refresh waits for a running
				// unregister() to finish.
				if (registered && !register()) {
					core.restartConnection(TerminationReason.NETWORK_ERROR);
				}
			}
		}, delay, TimeUnit.SECONDS);
	}

	private void cancelRefresh() {
		if (refresh != null) {
			// cancel(false) lets a refresh that is already running finish.
			refresh.cancel(false);
			refresh = null;
		}
	}

	/**
	 * @return the expires parameter of the Contact the registrar returned, else its Expires
	 *         header, else the time asked for
	 */
	private static int readExpires(SipResponse response) {
		String contact = response.getHeader("Contact");
		if (contact != null) {
			for (String param : contact.split(";")) {
				String p = param.trim().toLowerCase();
				if (p.startsWith("expires=")) {
					try {
						// "expires=600" gives "600"; anything after the digits, such as a comma
						// and a further contact, is cut off first. The first expires parameter in
						// the whole header wins, matched case-insensitively. An empty or signed
						// value fails to parse and falls back to the Expires header.
						return Integer.parseInt(p.substring(8).replaceAll("[^0-9].*$", ""));
					} catch (NumberFormatException e) {
						break;
					}
				}
			}
		}
		String expires = response.getHeader("Expires");
		if (expires != null) {
			try {
				return Integer.parseInt(expires.trim());
			} catch (NumberFormatException e) {
				return REQUESTED_EXPIRES;
			}
		}
		return REQUESTED_EXPIRES;
	}
}
