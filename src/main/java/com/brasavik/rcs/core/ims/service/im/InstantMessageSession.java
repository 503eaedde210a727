/*
 * Runs the media side of a chat on top of the SIP session logic it inherits. The offering side
 * listens for MSRP and describes itself in the SDP, the answering side takes the offered path, and
 * completeSession joins the two ends before listeners hear onSessionStarted. Outgoing text,
 * isComposing and notifications all pass through send, which wraps them in CPIM. Incoming MSRP
 * chunks are gathered per Message-ID in a shared map and, once complete, dispatched to the chat
 * listeners as messages, delivery reports or typing state. Listeners sit in a copy-on-write list,
 * so adding one while callbacks run does not disturb the loops.
 */
package com.brasavik.rcs.core.ims.service.im;

import com.brasavik.rcs.core.ims.protocol.sip.BodyPart;
import com.brasavik.rcs.core.ims.protocol.sip.SipContent;
import com.brasavik.rcs.core.ims.protocol.sip.SipRequest;
import com.brasavik.rcs.core.ims.service.ImsServiceSession;
import com.brasavik.rcs.core.ims.service.ImsServiceSessionException;
import com.brasavik.rcs.core.ims.service.SessionCompletionException;
import com.brasavik.rcs.core.ims.service.SessionPreparationException;
import com.brasavik.rcs.logging.Logger;
import com.brivavex.rcs.core.ims.protocol.msrp.MsrpSession;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A chat session: an INVITE with an SDP for MSRP sets it up, then its messages go over MSRP,
 * each one in CPIM with its IMDN headers; delivery and display notifications and isComposing go
 * the same way. The first message may come with the INVITE, as a CPIM part beside the SDP.
 */
public abstract class InstantMessageSession extends ImsServiceSession implements MsrpSession.MsrpEventListener {

	private static final Logger LOG = Logger.forClass(InstantMessageSession.class.getCanonicalName());

	/**
	 * Feature tag of a chat
	 */
	public static final String FEATURE_TAG = "+g.oma.sip-im";

	/**
	 * Space-separated, as SDP accept-types lists are: CPIM, or bare isComposing sent outside CPIM.
	 */
	static final String ACCEPT_TYPES = CpimMessage.MIME_TYPE + " " + CpimMessage.IS_COMPOSING_TYPE;

	/**
	 * Types allowed inside CPIM; the trailing * admits any other content type as well.
	 */
	static final String WRAPPED_TYPES = "text/plain " + CpimMessage.IMDN_TYPE + " " + CpimMessage.IS_COMPOSING_TYPE + " *";

	/**
	 * How long the offering side waits for the MSRP connection of the other, in ms
	 */
	static final int CONNECT_TIMEOUT = 10000;

	/**
	 * Told what happens in a chat session.
	 */
	public interface ChatSessionListener {

		/**
		 * The session is set up: messages may be sent
		 */
		void onSessionStarted();

		void onMessageReceived(InstantMessage message);

		/**
		 * A delivery or display notification ("delivered", "displayed", "failed") came for a
		 * message this side sent
		 */
		void onDeliveryReport(String messageId, String status);

		/**
		 * A message this side sent could not be delivered over MSRP
		 */
		void onMessageFailed(String messageId, int status);

		void onIsComposing(String contact, boolean active);

		/**
		 * The other side ended the session
		 */
		void onSessionTerminatedByRemote();

		/**
		 * The session could not be set up, or failed (its code is a SIP status or one of the
		 * ImsServiceSessionException codes)
		 */
		void onSessionError(ImsServiceSessionException error);

		/**
		 * The session has ended, whatever the cause
		 */
		void onSessionEnded();
	}

	private final MsrpSession msrp;

	private final InstantMessage firstMessage;

	private final String contributionId;

	private final CopyOnWriteArrayList<ChatSessionListener> chatListeners = new CopyOnWriteArrayList<ChatSessionListener>();

	/**
	 * Partial MSRP messages keyed by Message-ID, with chunks that carry no id all gathered under
	 * the empty string; each entry is removed when its last chunk arrives.
	 */
	private final Map<String, ByteArrayOutputStream> incoming = new ConcurrentHashMap<String, ByteArrayOutputStream>();

	/**
	 * SDP of the offer, read in the incoming constructor and used later by buildSessionContent; it
	 * stays null for outgoing sessions and when the INVITE carried no SDP that could be read.
	 */
	private volatile String invitationSdp;

	/**
	 * A session this side offers
	 *
	 * @param firstMessage sent with the INVITE, or null
	 */
	protected InstantMessageSession(InstantMessagingService parent, String contact, InstantMessage firstMessage) {
		super(parent, contact);
		this.msrp = new MsrpSession(parent.getImsCore().getSipManager().getSipInterface().getLocalAddress(), this);
		this.firstMessage = firstMessage;
		this.contributionId = MsrpSession.randomId(16);
	}

	/**
	 * A session offered by the other side
	 */
	protected InstantMessageSession(InstantMessagingService parent, SipRequest invite) {
		super(parent, invite);
		this.msrp = new MsrpSession(parent.getImsCore().getSipManager().getSipInterface().getLocalAddress(), this);
		String id = invite.getHeader("Contribution-ID");
		// Without a Contribution-ID header the SIP session id is used as the chat id; the outgoing
		// constructor makes up a random one instead.
		this.contributionId = id != null ? id.trim() : getSessionId();
		InstantMessage first = null;
		String type = invite.getContentType();
		byte[] body = invite.getStackMessage().getRawContent();
		// A multipart body carries the SDP and a first message side by side; each part is sorted
		// by its lower-cased type, and parts of other types are skipped.
		if (type != null && type.toLowerCase().startsWith("multipart/") && body != null) {
			try {
				for (BodyPart part : BodyPart.parse(body, type)) {
					String partType = part.getContentType() == null ? "" : part.getContentType().toLowerCase();
					if (partType.startsWith("application/sdp")) {
						invitationSdp = new String(part.getContent(), StandardCharsets.UTF_8);
					} else if (partType.startsWith(CpimMessage.MIME_TYPE)) {
						CpimMessage cpim = CpimMessage.parse(part.getContent());
						if (cpim != null) {
							// The sender comes from the remote contact passed in, and when several
							// CPIM parts appear the last readable one wins.
							first = cpim.toInstantMessage(getRemoteContact());
						}
					}
				}
			} catch (com.brivavex.rcs.core.ParseException e) {
				// A body that fails to parse is only logged: the session is still built, without a
				// first message and possibly without an SDP.
				LOG.logError("Unable to read the INVITE body", e);
			}
		} else if (type != null && type.toLowerCase().startsWith("application/sdp")) {
			invitationSdp = invite.getStackMessage().getContent();
		}
		this.firstMessage = first;
	}

	/**
	 * @return the message that came with the INVITE, or the one this side sends with it; null when none
	 */
	public final InstantMessage getFirstMessage() {
		return firstMessage;
	}

	/**
	 * @return the Contribution-ID of the session, which is the id of the chat
	 */
	public final String getContributionId() {
		return contributionId;
	}

	public final void addChatListener(ChatSessionListener listener) {
		chatListeners.addIfAbsent(listener);
	}

	@Override
	protected String[] getFeatureTags() {
		return new String[] { FEATURE_TAG };
	}

	@Override
	protected void prepareInvite(SipRequest invite) {
		invite.setHeader("Contribution-ID", contributionId);
	}

	@Override
	protected SipContent[] buildSessionContent() throws SessionPreparationException {
		try {
			if (isOutgoing()) {
				// The offering side opens its MSRP port first so its address and path can go into
				// the SDP; setup actpass lets the answer choose the connecting side.
				msrp.listen();
				String sdp = msrp.buildSdp("actpass", ACCEPT_TYPES, WRAPPED_TYPES, null);
				if (firstMessage == null) {
					return SipContent.createSdpContent(sdp);
				}
				// The first message rides in the INVITE as a second body part, wrapped in CPIM
				// from this user's public URI and asking for delivery and display notifications.
				byte[] cpim = CpimMessage.build(getImsService().getImsCore().getUserProfile().getPublicUri(), getRemoteContact(),
						firstMessage.getMessageId(), "positive-delivery, display", firstMessage.getContentType(),
						firstMessage.getContent());
				return new SipContent[] { new SipContent("application/sdp", sdp),
						new SipContent(CpimMessage.MIME_TYPE, new String(cpim, StandardCharsets.UTF_8)) };
			}
			// The answering side needs the path offered in the INVITE; without it there is nothing
			// to connect to, so setup fails here.
			String path = MsrpSession.getAttribute(invitationSdp, "path");
			if (path == null) {
				throw new SessionPreparationException("No MSRP path offered", null);
			}
			msrp.setRemotePath(path);
			return SipContent.createSdpContent(msrp.buildSdp("active", ACCEPT_TYPES, WRAPPED_TYPES, null));
		} catch (IOException e) {
			throw new SessionPreparationException("Unable to open the MSRP port", e);
		}
	}

	@Override
	protected void completeSession() throws SessionCompletionException {
		try {
			if (isOutgoing()) {
				// The remote path is only known once the answer has arrived, so the offerer sets
				// it here rather than in buildSessionContent.
				String path = MsrpSession.getAttribute(getRemoteSdp(), "path");
				if (path == null) {
					throw new SessionCompletionException("No MSRP path answered");
				}
				msrp.setRemotePath(path);
				// The offerer waits up to CONNECT_TIMEOUT (10000 ms) for the answerer, which chose
				// setup active, to connect to its listening port.
				msrp.accept(CONNECT_TIMEOUT);
			} else {
				msrp.connect(CONNECT_TIMEOUT);
			}
		} catch (IOException e) {
			throw new SessionCompletionException("MSRP connection failed: " + e.getMessage());
		}
		// Listeners hear onSessionStarted only after MSRP is connected; a connection failure
		// throws first and skips this loop.
		for (ChatSessionListener listener : chatListeners) {
			listener.onSessionStarted();
		}
	}

	@Override
	protected final void onStart() {
		msrp.close();
		for (ChatSessionListener listener : chatListeners) {
			listener.onSessionEnded();
		}
	}

	@Override
	protected void onError(ImsServiceSessionException error) {
		for (ChatSessionListener listener : chatListeners) {
			listener.onSessionError(error);
		}
	}

	@Override
	protected void onTerminatedByRemote() {
		for (ChatSessionListener listener : chatListeners) {
			listener.onSessionTerminatedByRemote();
		}
	}

	// ---- what the callers send

	/**
	 * Sends a text message, asking for delivery and display notifications.
	 *
	 * @return its Message-ID
	 */
	public final String sendTextMessage(String text) throws IOException {
		return sendMessage("text/plain;charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Sends a message of any content type, asking for delivery and display notifications.
	 *
	 * @return its Message-ID
	 */
	public final String sendMessage(String contentType, byte[] content) throws IOException {
		// The same id from randomId(20) names both the MSRP message and the IMDN Message-ID, so
		// later delivery reports and failures can be matched to the returned id.
		String messageId = MsrpSession.randomId(20);
		send(messageId, contentType, content, "positive-delivery, display");
		return messageId;
	}

	/**
	 * Tells the other side that this side is typing, or stopped.
	 */
	public final void sendIsComposing(boolean active) throws IOException {
		// No disposition is given, so the other side is not asked to report on typing state;
		// sendDeliveryReport does the same for notifications.
		send(MsrpSession.randomId(20), CpimMessage.IS_COMPOSING_TYPE,
				CpimMessage.buildIsComposing(active).getBytes(StandardCharsets.UTF_8), null);
	}

	/**
	 * Sends a delivery or display notification for a message received in the session.
	 *
	 * @param status CpimMessage.STATUS_DELIVERED or STATUS_DISPLAYED
	 */
	public final void sendDeliveryReport(String messageId, String status) throws IOException {
		send(MsrpSession.randomId(20), CpimMessage.IMDN_TYPE,
				CpimMessage.buildImdn(messageId, status).getBytes(StandardCharsets.UTF_8), null);
	}

	private void send(String messageId, String contentType, byte[] content, String disposition) throws IOException {
		byte[] cpim = CpimMessage.build(getImsService().getImsCore().getUserProfile().getPublicUri(), getRemoteContact(),
				messageId, disposition, contentType, content);
		msrp.sendMessage(messageId, CpimMessage.MIME_TYPE, cpim, false);
	}

	// ---- what comes over MSRP

	@Override
	public final void onChunkReceived(String messageId, String contentType, long offset, byte[] data, long total, boolean last) {
		String key = messageId == null ? "" : messageId;
		ByteArrayOutputStream buffer = incoming.get(key);
		if (buffer == null) {
			buffer = new ByteArrayOutputStream();
			incoming.put(key, buffer);
		}
		// Chunks are appended in arrival order; the offset and total are not used to place them.
		buffer.write(data, 0, data.length);
		if (!last) {
			return;
		}
		// The buffer leaves the map before dispatch, so a later message reusing the id starts
		// empty.
		incoming.remove(key);
		byte[] message = buffer.toByteArray();
		if (message.length == 0) {
			return;
		}
		// Only CPIM and bare isComposing are handled; any other content type, a message with no
		// bytes, or a CPIM that fails to parse is dropped silently.
		if (contentType != null && contentType.toLowerCase().startsWith(CpimMessage.MIME_TYPE)) {
			CpimMessage cpim = CpimMessage.parse(message);
			if (cpim != null) {
				receive(cpim);
			}
		} else if (contentType != null && contentType.toLowerCase().startsWith(CpimMessage.IS_COMPOSING_TYPE)) {
			// Bare isComposing has no CPIM sender, so the remote contact of the session is
			// reported.
			notifyIsComposing(getRemoteContact(), CpimMessage.parseIsComposing(message));
		}
	}

	private void receive(CpimMessage cpim) {
		String type = cpim.getContentType().toLowerCase();
		InstantMessage message = cpim.toInstantMessage(getRemoteContact());
		// Notifications here concern messages this side sent; parseImdn yields the original
		// Message-ID and the status, e.g. [id, "delivered"].
		if (type.startsWith(CpimMessage.IMDN_TYPE)) {
			String[] report = CpimMessage.parseImdn(cpim.getContent());
			if (report != null) {
				for (ChatSessionListener listener : chatListeners) {
					listener.onDeliveryReport(report[0], report[1]);
				}
			}
		} else if (type.startsWith(CpimMessage.IS_COMPOSING_TYPE)) {
			// Here the sender read from the CPIM is reported rather than the session's remote
			// contact.
			notifyIsComposing(message.getSender(), CpimMessage.parseIsComposing(cpim.getContent()));
		} else {
			// The delivered notification goes out before listeners see the message, and display
			// notifications are left to callers of sendDeliveryReport. A failure to send is logged
			// and does not stop the message reaching the listeners.
			if (message.isDeliveryReportRequested() && message.getMessageId() != null) {
				try {
					sendDeliveryReport(message.getMessageId(), CpimMessage.STATUS_DELIVERED);
				} catch (IOException e) {
					LOG.logError("Unable to send the delivery notification", e);
				}
			}
			for (ChatSessionListener listener : chatListeners) {
				listener.onMessageReceived(message);
			}
		}
	}

	private void notifyIsComposing(String contact, boolean active) {
		for (ChatSessionListener listener : chatListeners) {
			listener.onIsComposing(contact, active);
		}
	}

	@Override
	public final void onReportReceived(String messageId, int status, long delivered) {
		// Only failure reports count: a 200 report is ignored, while e.g. 413 becomes
		// onMessageFailed(messageId, 413).
		if (status >= 300) {
			onTransferError(messageId, status, null);
		}
	}

	@Override
	public final void onTransferError(String messageId, int status, String reason) {
		for (ChatSessionListener listener : chatListeners) {
			listener.onMessageFailed(messageId, status);
		}
	}

	@Override
	public final void onSessionClosed(boolean error) {
		// A close without error changes nothing here; after a lost connection the SIP session is
		// ended before listeners get a SEND_ERROR.
		if (error) {
			terminateSession();
			onError(new ImsServiceSessionException(ImsServiceSessionException.SEND_ERROR, "MSRP connection lost"));
		}
	}
}
