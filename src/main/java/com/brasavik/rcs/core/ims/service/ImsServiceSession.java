/*
 * Drives one INVITE dialog through the states IDLE, STARTING, RUNNING and TERMINATED, leaving
 * content and media to subclasses through hooks. An outgoing session sends its INVITE on the core
 * executor, waits for the final response, ACKs a 2xx and completes. An incoming one rings, answers
 * 200 OK with the subclass's content, and runs once the ACK for that 200 arrives. Re-INVITEs from
 * either side update the session. BYE, CANCEL, a decline or an error ends it through end(), whose
 * cleanup and onStart call run on the first end only. The service routes the requests of this
 * dialog here by Call-ID.
 */
package com.brasavik.rcs.core.ims.service;

import com.brasavik.rcs.core.ims.ImsConfiguration;
import com.brasavik.rcs.core.ims.ImsCore;
import com.brasavik.rcs.core.ims.network.sip.SipUtils;
import com.brasavik.rcs.core.ims.protocol.sip.SipContent;
import com.brasavik.rcs.core.ims.protocol.sip.SipDialogPath;
import com.brasavik.rcs.core.ims.protocol.sip.SipException;
import com.brasavik.rcs.core.ims.protocol.sip.SipManager;
import com.brasavik.rcs.core.ims.protocol.sip.SipRequest;
import com.brasavik.rcs.core.ims.protocol.sip.SipResponse;
import com.brasavik.rcs.core.ims.protocol.sip.SipTransaction;
import com.brasavik.rcs.logging.Logger;
import com.brivavex.rcs.core.sip.header.ContactHeader;
import com.brivavex.rcs.core.sip.message.Message;
import com.brivavex.rcs.core.sip.message.MessageFactory;
import com.brasavik.rcs.util.PhoneUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A session set up by an INVITE (RFC 3261): this side offers and the other answers, or the other
 * way round; either side may update it with a re-INVITE and end it with a BYE. The subclasses
 * build the content and set up the media; this class runs the SIP side.
 */
public abstract class ImsServiceSession {

	private static final Logger LOG = Logger.forClass(ImsServiceSession.class.getCanonicalName());

	private final ImsService parent;

	private final SipDialogPath dialogPath;

	private final DialogManager dialogManager;

	private final boolean initiator;

	private final String remoteContact;

	/**
	 * Volatile because start, accept, the executor tasks and incoming requests read and set it on
	 * different threads; end() is the only place that sets TERMINATED.
	 */
	private volatile SessionState state = SessionState.IDLE;

	private String localSdp;

	private String remoteSdp;

	/**
	 * True only while sendUpdate runs, so prepareSessionContent gives the update offer rather than
	 * an answer to a received proposal.
	 */
	private boolean updateInitiator;

	/** Held through each update this side sends, so the next one starts after it has ended */
	private final Object updateLock = new Object();

	private String updateSdp;

	private String updateAnswerSdp;

	private String proposalSdp;

	/**
	 * The 2xx sent for an INVITE (the first, or an update) that waits for its ACK
	 */
	private SipRequest awaitingAck;

	private int localRtpPort;

	private final CopyOnWriteArrayList<ImsSessionListener> listeners = new CopyOnWriteArrayList<ImsSessionListener>();

	private final SessionTimer sessionTimer = new SessionTimer();

	/**
	 * A session offered by the other side
	 *
	 * @param invite the INVITE that offers it
	 */
	protected ImsServiceSession(ImsService parent, SipRequest invite) {
		this.parent = parent;
		this.initiator = false;
		ImsCore core = parent.getImsCore();
		Message message = invite.getStackMessage();
		// The other side's From becomes this dialog's remote party and its To the local party,
		// since the other side created the dialog.
		String from = uriOf(message.getHeader("From"));
		String to = uriOf(message.getHeader("To"));
		ContactHeader contact = message.getContact();
		// Requests in the dialog go to the INVITE's Contact address, or to the From URI when the
		// Contact has none.
		String target = contact.getAddress() != null ? contact.getAddress().getUri() : from;
		SipManager sipManager = core.getSipManager();
		dialogPath = new SipDialogPath(sipManager, message.getCallId(), 1, target, to, from, sipManager.getDefaultHeaders());
		dialogPath.setInvite(invite);
		dialogManager = new DialogManager(core);
		// The remote tag comes from From, because the other side chose it when it opened the
		// dialog.
		dialogManager.setRemoteTag(DialogManager.getTag(message.getHeader("From")));
		dialogPath.setDialogManager(dialogManager);
		remoteContact = from;
		// The offer is kept only when the body is SDP; otherwise remoteSdp stays null.
		if (isSdp(invite.getContentType())) {
			remoteSdp = message.getContent();
		}
	}

	/**
	 * A session this side offers
	 *
	 * @param contact the remote contact: a URI, or a number or user name in the home domain
	 */
	protected ImsServiceSession(ImsService parent, String contact) {
		this.parent = parent;
		this.initiator = true;
		ImsCore core = parent.getImsCore();
		// A bare number or user name becomes a URI in the home domain, and that URI serves as both
		// the request target and the remote party.
		remoteContact = SipUtils.buildUri(contact, core.getUserProfile().getHomeDomain());
		SipManager sipManager = core.getSipManager();
		// A fresh Call-ID names the new dialog, and this side's CSeq starts at 1.
		dialogPath = new SipDialogPath(sipManager, sipManager.generateCallId(), 1, remoteContact,
				core.getUserProfile().getPublicUri(), remoteContact, sipManager.getDefaultHeaders());
		dialogManager = new DialogManager(core);
		dialogPath.setDialogManager(dialogManager);
	}

	public final ImsService getImsService() {
		return parent;
	}

	public final ImsConfiguration getConfiguration() {
		return parent.getConfiguration();
	}

	public final SipDialogPath getDialogPath() {
		return dialogPath;
	}

	/**
	 * @return the Call-ID of the session's dialog
	 */
	public final String getSessionId() {
		return dialogPath.getCallId();
	}

	public final String getRemoteContact() {
		return remoteContact;
	}

	/**
	 * @return the user part of the remote contact, a number normalised where it is one
	 */
	public final String getUserId() {
		return remoteContact == null ? null : PhoneUtils.normalizeNumberOrSelf(SipUtils.extractUsername(remoteContact));
	}

	public final SessionState getSessionState() {
		return state;
	}

	public final boolean isInitiator() {
		return initiator;
	}

	public final boolean isIncoming() {
		return !initiator;
	}

	public final boolean isOutgoing() {
		return initiator;
	}

	public final String getLocalSdp() {
		return localSdp;
	}

	public final String getRemoteSdp() {
		return remoteSdp;
	}

	public final SessionTimer getSessionTimer() {
		return sessionTimer;
	}

	public final void addListener(ImsSessionListener listener) {
		listeners.addIfAbsent(listener);
	}

	protected final List<ImsSessionListener> getListeners() {
		return listeners;
	}

	protected final void setLocalRtpPort(int localRtpPort) {
		this.localRtpPort = localRtpPort;
	}

	protected final int getLocalRtpPort() {
		return localRtpPort;
	}

	/**
	 * @return true when the media of the session is encrypted
	 */
	public boolean isSecure() {
		return false;
	}

	/**
	 * @return the feature tags written in Contact and Accept-Contact, or null
	 */
	protected String[] getFeatureTags() {
		return null;
	}

	/**
	 * The INVITE of an outgoing session is built: the subclasses add their headers
	 */
	protected void prepareInvite(SipRequest invite) {
	}

	/**
	 * @return the offer (outgoing session) or the answer (incoming one); null when the session
	 *         was rejected while it was built
	 */
	protected abstract SipContent[] buildSessionContent() throws SessionPreparationException;

	/**
	 * Offer and answer are agreed (local and remote SDP are set): the media may start
	 */
	protected void completeSession() throws SessionCompletionException {
	}

	/**
	 * The session has ended: its media are released
	 */
	protected abstract void onStart();

	/**
	 * The session was accepted: this side sent, or the other side answered, a 2xx to the INVITE
	 */
	protected void onAccepted() {
	}

	/**
	 * The session runs: offer and answer are agreed and completeSession succeeded
	 */
	protected void onEstablished() {
	}

	/**
	 * This side starts an update (sendUpdate)
	 */
	protected void onUpdating() {
	}

	/**
	 * An update this side sent was refused with this code, or not answered (408)
	 */
	protected void onUpdateFailed(int code, String reason) {
	}

	/**
	 * An update was proposed by the other side: getProposalSdp() holds its offer
	 */
	protected void applyProposal() {
	}

	/**
	 * @return the offer of an update this side sends, or the answer to one it received
	 */
	protected SipContent[] prepareSessionContent() throws SessionPreparationException {
		// One hook serves both directions: during sendUpdate it returns the offer from
		// setUpdateSdp; otherwise it returns the answer from setUpdateAnswerSdp, which a subclass
		// can set in applyProposal because receiveUpdate calls that first.
		return isUpdateInitiator() ? getUpdateContent() : getUpdateAnswerContent();
	}

	/**
	 * An update was agreed (local and remote SDP hold its offer and answer)
	 */
	protected void completeSessionUpdate() throws SessionCompletionException {
	}

	/**
	 * An update this side sent was not agreed
	 */
	protected void onUpdateSent() throws SessionPreparationException {
	}

	/**
	 * Each response received in the session
	 */
	protected void onSipMessage(SipResponse message) {
	}

	/**
	 * The session failed; the subclasses tell their listeners
	 */
	protected void onError(ImsServiceSessionException error) {
	}

	/**
	 * The other side ended the session (BYE or CANCEL)
	 */
	protected void onTerminatedByRemote() {
	}

	// ---- updates

	public final void setUpdateSdp(String sdp) {
		this.updateSdp = sdp;
	}

	protected final SipContent[] getUpdateContent() {
		return SipContent.createSdpContent(updateSdp);
	}

	protected final void setUpdateAnswerSdp(String sdp) {
		this.updateAnswerSdp = sdp;
	}

	protected final SipContent[] getUpdateAnswerContent() {
		return SipContent.createSdpContent(updateAnswerSdp);
	}

	protected final String getProposalSdp() {
		return proposalSdp;
	}

	protected final boolean isUpdateInitiator() {
		return updateInitiator;
	}

	// ---- what the callers do

	/**
	 * Starts the session: an outgoing one sends its INVITE, an incoming one rings.
	 */
	public final void start() {
		// Only an IDLE session starts; a second call, or one made after the session ended, does
		// nothing.
		if (state != SessionState.IDLE) {
			return;
		}
		state = SessionState.STARTING;
		if (initiator) {
			// The INVITE blocks until its final response, so it is sent on the core executor and
			// start returns at once.
			execute(new Runnable() {
				@Override
				public void run() {
					sendInvite();
				}
			});
		} else {
			// An incoming session only sends 180 Ringing here and stays STARTING until it is
			// accepted or rejected.
			sendResponse(dialogPath.getInvite(), 180, null);
		}
	}

	/**
	 * Answers an incoming session with 200 OK and the content built by the subclass.
	 */
	public final void accept() {
		if (initiator || state == SessionState.RUNNING || state == SessionState.TERMINATED) {
			return;
		}
		execute(new Runnable() {
			@Override
			public void run() {
				try {
					SipContent[] answer = buildSessionContent();
					// A null answer means the subclass rejected the session while building it, so
					// nothing is sent here.
					if (answer == null) {
						return;
					}
					localSdp = sdpOf(answer);
					// Guarded by the session's monitor because receiveAck reads and clears it on
					// the thread delivering requests.
					synchronized (ImsServiceSession.this) {
						awaitingAck = dialogPath.getInvite();
					}
					// told before the 200 OK goes, as the ACK that starts the session may come at once
					onAccepted();
					sendResponse(dialogPath.getInvite(), 200, answer);
				} catch (ImsServiceSessionException e) {
					// rejectSession sends 603 and ends the session, so the end() inside
					// handleError does nothing and only onError takes effect.
					rejectSession(dialogPath.getInvite());
					handleError(e);
				}
			}
		});
	}

	/**
	 * Declines an incoming session (603).
	 */
	public final void reject() {
		rejectSession(dialogPath.getInvite());
	}

	protected final void rejectSession(SipRequest invite) {
		// Ignored once the session has ended, so a late reject sends no second response.
		if (state == SessionState.TERMINATED) {
			return;
		}
		sendResponse(invite, 603, null);
		end();
	}

	/**
	 * Ends the session: BYE once it runs, CANCEL while this side's INVITE is pending, a decline
	 * while an incoming one is.
	 */
	public final void terminateSession() {
		SessionState previous = state;
		if (previous == SessionState.TERMINATED) {
			return;
		}
		// RUNNING sends a BYE; STARTING and outgoing cancels the pending INVITE; STARTING incoming
		// or IDLE incoming declines with 603 (&& binds tighter than ||); IDLE outgoing sends
		// nothing. In every case end() follows.
		if (previous == SessionState.RUNNING) {
			sendInDialog("BYE");
		} else if (previous == SessionState.STARTING && initiator) {
			sendCancel();
		} else if (previous == SessionState.STARTING || previous == SessionState.IDLE && !initiator) {
			sendResponse(dialogPath.getInvite(), 603, null);
		}
		end();
	}

	/**
	 * The session failed: the subclass tells its listeners, and it ends.
	 */
	protected final void handleError(ImsServiceSessionException error) {
		// onError runs before end(), so listeners learn of the failure before onStart releases the
		// media.
		LOG.logError("Session " + getSessionId() + " failed: " + error.getMessage(), error);
		onError(error);
		end();
	}

	/**
	 * Sends a re-INVITE with the content set by setUpdateSdp.
	 */
	public final void sendUpdate() {
		execute(new Runnable() {
			@Override
			public void run() {
				// updateLock serialises this side's updates across executor threads, so one
				// re-INVITE's flag and CSeq do not mix with the next one's.
				synchronized (updateLock) {
					update();
				}
			}

			private void update() {
				// Set before onUpdating and cleared in finally, so prepareSessionContent picks the
				// offer, and a re-INVITE received after a throw still gets an answer.
				updateInitiator = true;
				try {
					onUpdating();
					SipContent[] offer = prepareSessionContent();
					// A re-INVITE takes the next CSeq: after an unchallenged first INVITE at 1 it
					// goes out as 2, or as 3 when sendAuthenticated has to answer a challenge.
					dialogPath.incrementCseq();
					SipRequest invite = createRequest("INVITE", dialogPath.getCseq());
					setContent(invite, offer);
					SipTransaction transaction = sendAuthenticated(invite);
					SipResponse response = transaction.getResponse();
					// A response below 300 is ACKed and its body becomes the remote SDP. Any other
					// code, or no response within the timeout, leaves the previous SDPs in place
					// and reports the code, with 408 for no answer.
					if (transaction.hasResponse() && response.getStatusCode() < 300) {
						sendAck(response);
						localSdp = sdpOf(offer);
						remoteSdp = response.getStackMessage().getContent();
						completeSessionUpdate();
					} else {
						onUpdateSent();
						if (transaction.hasResponse()) {
							onUpdateFailed(response.getStatusCode(), response.getReasonPhrase());
						} else {
							onUpdateFailed(408, "No answer to re-INVITE");
						}
					}
				} catch (Exception e) {
					LOG.logError("Update of session " + getSessionId() + " failed", e);
					onUpdateFailed(ImsServiceSessionException.SEND_ERROR, e.getMessage());
				} finally {
					updateInitiator = false;
				}
			}
		});
	}

	// ---- what comes from the other side

	/**
	 * The INVITE of an incoming session has come: it is answered 100 Trying.
	 */
	final void receiveInvite() {
		// Sent when the service creates the session, before its listeners run, so the other side
		// sees the INVITE is being handled.
		sendResponse(dialogPath.getInvite(), 100, null);
	}

	/**
	 * A request within the session's dialog.
	 */
	final void receiveRequest(SipRequest request) {
		String method = request.getMethod();
		if ("ACK".equals(method)) {
			receiveAck();
		} else if ("BYE".equals(method)) {
			// A BYE is answered 200 before the subclass hears of it, and the session then ends
			// whatever its state.
			sendResponse(request, 200, null);
			onTerminatedByRemote();
			end();
		} else if ("CANCEL".equals(method)) {
			// The CANCEL itself is always answered 200; only a session not yet running also sends
			// 487 to its INVITE and ends, so a late CANCEL leaves a running session up.
			sendResponse(request, 200, null);
			if (state != SessionState.RUNNING) {
				sendResponse(dialogPath.getInvite(), 487, null);
				onTerminatedByRemote();
				end();
			}
		} else if ("INVITE".equals(method)) {
			// An INVITE within the dialog is a re-INVITE that proposes an update.
			receiveUpdate(request);
		} else {
			// Any other method in the dialog is refused with 501.
			sendResponse(request, 501, null);
		}
	}

	private void receiveAck() {
		SipRequest acked;
		synchronized (this) {
			// Taking and clearing awaitingAck in one step turns a repeated ACK into a no-op, since
			// the second one finds null.
			acked = awaitingAck;
			awaitingAck = null;
		}
		if (acked == null) {
			return;
		}
		try {
			// Identity with the dialog's INVITE tells the first ACK, which makes the session
			// RUNNING, apart from the ACK of a re-INVITE's 200, which only completes the update.
			if (acked == dialogPath.getInvite()) {
				state = SessionState.RUNNING;
				completeSession();
				onEstablished();
			} else {
				completeSessionUpdate();
			}
		} catch (SessionCompletionException e) {
			// The state is RUNNING by now, so terminateSession sends a BYE.
			onError(e);
			terminateSession();
		}
	}

	private void receiveUpdate(final SipRequest reInvite) {
		// The proposal is read whatever its content type, and applyProposal sees it before the
		// answer is built.
		proposalSdp = reInvite.getStackMessage().getContent();
		applyProposal();
		try {
			SipContent[] answer = prepareSessionContent();
			// The SDPs change only after an answer was built; when building fails, the proposal is
			// refused with 488 and the previous SDPs stay.
			remoteSdp = proposalSdp;
			localSdp = sdpOf(answer);
			synchronized (this) {
				// The ACK of this 200 then runs completeSessionUpdate through receiveAck.
				awaitingAck = reInvite;
			}
			sendResponse(reInvite, 200, answer);
		} catch (SessionPreparationException e) {
			sendResponse(reInvite, 488, null);
		}
	}

	// ---- SIP

	private void sendInvite() {
		try {
			SipContent[] offer = buildSessionContent();
			// A null offer means the subclass refused, so nothing is sent and the session stays
			// STARTING.
			if (offer == null) {
				return;
			}
			localSdp = sdpOf(offer);
			// The first INVITE uses the dialog's starting CSeq without incrementing it.
			SipRequest invite = createRequest("INVITE", dialogPath.getCseq());
			String[] tags = getFeatureTags();
			if (tags != null && tags.length > 0) {
				// Feature tags follow a wildcard, joined by ';': tags a and b give "*;a;b".
				invite.setHeader("Accept-Contact", "*;" + join(tags));
			}
			setContent(invite, offer);
			prepareInvite(invite);
			// Stored before sending, so a terminateSession during the wait can CANCEL it, and
			// sendAuthenticated can swap in a retried INVITE.
			dialogPath.setInvite(invite);
			SipTransaction transaction = sendAuthenticated(invite);
			// terminateSession may have run while the transaction waited; the response is then
			// ignored.
			if (state == SessionState.TERMINATED) {
				return;
			}
			SipResponse response = transaction.getResponse();
			if (!transaction.hasResponse()) {
				handleError(new ImsServiceSessionException(408, "No answer to INVITE"));
				return;
			}
			int code = response.getStatusCode();
			// Codes from 300 up fail the session with that code: a 486, for example, reaches
			// onError as an ImsServiceSessionException holding 486 and its reason phrase.
			if (code >= 300) {
				handleError(new ImsServiceSessionException(code, response.getReasonPhrase()));
				return;
			}
			sendAck(response);
			remoteSdp = response.getStackMessage().getContent();
			onAccepted();
			// RUNNING is set before completeSession, so a completion failure is caught below and
			// ends the session with a BYE rather than a bare end.
			state = SessionState.RUNNING;
			completeSession();
			onEstablished();
		} catch (ImsServiceSessionException e) {
			if (state == SessionState.RUNNING) {
				onError(e);
				terminateSession();
			} else {
				handleError(e);
			}
		} catch (SipException e) {
			handleError(new ImsServiceSessionException(ImsServiceSessionException.SEND_ERROR, e.getMessage(), e));
		}
	}

	/**
	 * Sends a request and waits for its final response; a challenge is answered once.
	 */
	private SipTransaction sendAuthenticated(SipRequest request) throws SipException {
		ImsCore core = parent.getImsCore();
		SipTransaction transaction = core.getSipManager().sendRequest(request);
		transaction.waitResponse(core.getTransactionTimeout());
		SipResponse response = transaction.getResponse();
		if (response != null) {
			// Every response, a challenge included, passes through dialogManager and onSipMessage
			// before its code is examined.
			dialogManager.processResponse(response);
			onSipMessage(response);
			int code = response.getStatusCode();
			// Only the first response is checked for 401 or 407; whatever answers the retry is
			// returned to the caller as it is.
			if ((code == 401 || code == 407) && transaction.hasResponse()) {
				dialogPath.incrementCseq();
				// The retry is a new request rebuilt from the copied headers with the next CSeq,
				// so the challenged request itself is never resent.
				SipRequest retry = new SipRequest(new com.brivavex.rcs.core.sip.message.SipRequest(request.getMethod(),
						request.getStackMessage().getRequestUri()));
				copyHeaders(request, retry);
				retry.setHeader("CSeq", dialogPath.getCseq() + " " + request.getMethod());
				retry.getStackMessage().removeHeader("Via");
				dialogManager.prepareRequest(retry);
				// When the first INVITE is retried, the dialog keeps the retry, so a later CANCEL
				// copies its Via and CSeq.
				if ("INVITE".equals(request.getMethod()) && request == dialogPath.getInvite()) {
					dialogPath.setInvite(retry);
				}
				transaction = core.getSipManager().sendRequest(retry);
				transaction.waitResponse(core.getTransactionTimeout());
				if (transaction.getResponse() != null) {
					dialogManager.processResponse(transaction.getResponse());
					onSipMessage(transaction.getResponse());
				}
			}
		}
		return transaction;
	}

	private static void copyHeaders(SipRequest from, SipRequest to) {
		// Only these headers and the body are copied; Via and CSeq are set by the caller.
		for (String name : new String[] { "Route", "Max-Forwards", "From", "To", "Call-ID", "Contact",
				"Accept-Contact", "User-Agent", "Content-Type" }) {
			String value = from.getHeader(name);
			if (value != null) {
				to.setHeader(name, value);
			}
		}
		byte[] body = from.getStackMessage().getRawContent();
		if (body != null) {
			to.getStackMessage().setContent(from.getContentType(), body);
		}
	}

	private SipRequest createRequest(String method, int cseq) {
		ImsCore core = parent.getImsCore();
		// Each request is built afresh from the dialog: its route set, From with the local tag, To
		// with the remote party, Call-ID, the given CSeq and a Contact carrying the feature tags;
		// dialogManager.prepareRequest then finishes it.
		com.brivavex.rcs.core.sip.message.SipRequest request = new com.brivavex.rcs.core.sip.message.SipRequest(method,
				dialogPath.getTarget());
		for (com.brivavex.rcs.core.sip.header.Header route : dialogPath.getRoute()) {
			request.addHeader(route);
		}
		request.setHeader("Max-Forwards", "70");
		request.setHeader("From", "<" + dialogPath.getLocalParty() + ">;tag=" + dialogPath.getLocalTag());
		request.setHeader("To", "<" + dialogPath.getRemoteParty() + ">");
		request.setHeader("Call-ID", dialogPath.getCallId());
		request.setHeader("CSeq", cseq + " " + method);
		request.setHeader("Contact", core.getContact(getFeatureTags()));
		request.setHeader("User-Agent", core.getUserAgent());
		SipRequest sipRequest = new SipRequest(request);
		dialogManager.prepareRequest(sipRequest);
		return sipRequest;
	}

	private void sendAck(SipResponse response) throws SipException {
		// The ACK reuses the CSeq number of the response it acknowledges instead of taking a new
		// one.
		SipRequest ack = createRequest("ACK", (int) response.getStackMessage().getCSeqNumber());
		parent.getImsCore().getSipManager().sendRequest(ack);
	}

	private void sendInDialog(String method) {
		try {
			// The BYE takes the next CSeq; a send failure is only logged, so the caller still ends
			// the session.
			dialogPath.incrementCseq();
			parent.getImsCore().getSipManager().sendRequest(createRequest(method, dialogPath.getCseq()));
		} catch (SipException e) {
			LOG.logError("Unable to send " + method, e);
		}
	}

	private void sendCancel() {
		// The CANCEL copies Via, Route, From, To and Call-ID of the pending INVITE and reuses its
		// CSeq number so it matches that transaction; with no INVITE stored, nothing is sent.
		SipRequest invite = dialogPath.getInvite();
		if (invite == null) {
			return;
		}
		com.brivavex.rcs.core.sip.message.SipRequest cancel = new com.brivavex.rcs.core.sip.message.SipRequest("CANCEL",
				invite.getStackMessage().getRequestUri());
		for (String name : new String[] { "Via", "Route", "From", "To", "Call-ID" }) {
			String value = invite.getHeader(name);
			if (value != null) {
				cancel.setHeader(name, value);
			}
		}
		cancel.setHeader("Max-Forwards", "70");
		cancel.setHeader("CSeq", invite.getStackMessage().getCSeqNumber() + " CANCEL");
		try {
			parent.getImsCore().getSipManager().sendRequest(new SipRequest(cancel));
		} catch (SipException e) {
			LOG.logError("Unable to send CANCEL", e);
		}
	}

	private void sendResponse(SipRequest request, int code, SipContent[] content) {
		if (request == null) {
			return;
		}
		ImsCore core = parent.getImsCore();
		com.brivavex.rcs.core.sip.message.SipResponse response = (com.brivavex.rcs.core.sip.message.SipResponse) MessageFactory
				.createResponse(code, request.getStackMessage());
		// Responses above 100 get the local tag in To when it has none, and a Contact; 100 Trying
		// gets neither.
		if (code > 100) {
			String to = request.getHeader("To");
			if (DialogManager.getTag(to) == null) {
				response.setHeader("To", to + ";tag=" + dialogPath.getLocalTag());
			}
			response.setHeader("Contact", core.getContact(getFeatureTags()));
		}
		SipResponse sipResponse = new SipResponse(response);
		if (content != null) {
			setContent(sipResponse, content);
		}
		try {
			core.getSipManager().sendResponse(sipResponse);
		} catch (SipException e) {
			LOG.logError("Unable to send " + code, e);
		}
	}

	private void end() {
		SessionState previous = state;
		// Set before the check, so a second call, such as the end() of handleError after
		// rejectSession, finds TERMINATED and does nothing.
		state = SessionState.TERMINATED;
		if (previous != SessionState.TERMINATED) {
			parent.removeSession(this);
			parent.getImsModule().getSessionRegistry().cancelRefresh(this);
			onStart();
		}
	}

	private void execute(Runnable task) {
		parent.getImsCore().getExecutor().execute(task);
	}

	private void setContent(com.brasavik.rcs.core.ims.protocol.sip.SipMessage message, SipContent[] content) {
		if (content == null || content.length == 0) {
			return;
		}
		// Type and body alternate: content in two parts gives an array of four, the type then the
		// body of each part.
		String[] pairs = new String[content.length * 2];
		for (int i = 0; i < content.length; i++) {
			pairs[2 * i] = content[i].getContentType();
			pairs[2 * i + 1] = content[i].getContent();
			// An SDP that names no address (the media sessions build none) gets the session-level
			// connection of the address this side's SIP interface sends from
			if (isSdp(pairs[2 * i]) && pairs[2 * i + 1] != null && !pairs[2 * i + 1].contains("\nc=")) {
				// The c= line goes right before the first t= line, which (?m) lets the pattern
				// find at any line start.
				pairs[2 * i + 1] = pairs[2 * i + 1].replaceFirst("(?m)^t=", "c=IN IP4 "
						+ parent.getImsCore().getSipManager().getSipInterface().getLocalAddress() + "\r\nt=");
			}
		}
		SipUtils.addContents(message, pairs, false, false);
	}

	private static String sdpOf(SipContent[] content) {
		if (content != null) {
			for (SipContent c : content) {
				// The first part of SDP type is taken; null content, or no SDP part, gives null.
				if (isSdp(c.getContentType())) {
					return c.getContent();
				}
			}
		}
		return null;
	}

	private static boolean isSdp(String contentType) {
		// Case and parameters are ignored, so application/SDP;charset=UTF-8 counts as SDP.
		return contentType != null && contentType.toLowerCase().startsWith("application/sdp");
	}

	private static String join(String[] tags) {
		StringBuilder sb = new StringBuilder();
		for (String tag : tags) {
			if (sb.length() > 0) {
				sb.append(';');
			}
			sb.append(tag);
		}
		return sb.toString();
	}

	/**
	 * @return the URI of a From or To value
	 */
	static String uriOf(String addressValue) {
		if (addressValue == null) {
			return null;
		}
		// "A" <sip:u@h>;tag=1 gives sip:u@h, sip:u@h;tag=1 gives sip:u@h, and a '<' with no '>'
		// takes the rest of the value.
		int lt = addressValue.indexOf('<');
		if (lt >= 0) {
			int gt = addressValue.indexOf('>', lt);
			return addressValue.substring(lt + 1, gt < 0 ? addressValue.length() : gt);
		}
		int semi = addressValue.indexOf(';');
		return (semi < 0 ? addressValue : addressValue.substring(0, semi)).trim();
	}

	/**
	 * The session timer (RFC 4028): a running session is refreshed by an update of its current
	 * offer, or ended when the other side let it expire.
	 */
	public final class SessionTimer {

		public void refresh() {
			// The current local SDP goes out as the offer of a re-INVITE through sendUpdate, so
			// the refresh waits on updateLock behind any update in progress.
			setUpdateSdp(localSdp);
			sendUpdate();
		}

		public void checkExpiry() {
			// Expiry ends the session outright, with a BYE when it is running.
			terminateSession();
		}
	}
}
