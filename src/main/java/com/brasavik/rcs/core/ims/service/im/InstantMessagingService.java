/*
 * Serves two directions. Outgoing pager messages are built as CPIM, sent as a SIP MESSAGE and
 * retried once with credentials after a 401 or 407, while chats start as OneToOneChatSession or
 * GroupChatSession in the inherited session list. Incoming INVITEs offering MSRP are turned by
 * createSipSession into a file transfer, a group chat or a one-to-one chat, and each added session
 * is announced to the registered InstantMessageListeners. Incoming MESSAGE requests are answered,
 * acknowledged with a delivery notification when one is asked for, and passed to the same
 * listeners.
 */
package com.brasavik.rcs.core.ims.service.im;

import com.brasavik.rcs.core.RcsConfiguration;
import com.brasavik.rcs.core.ims.ImsCore;
import com.brasavik.rcs.core.ims.ImsModule;
import com.brasavik.rcs.core.ims.network.sip.SipUtils;
import com.brasavik.rcs.core.ims.protocol.sip.SipException;
import com.brasavik.rcs.core.ims.protocol.sip.SipRequest;
import com.brasavik.rcs.core.ims.protocol.sip.SipResponse;
import com.brasavik.rcs.core.ims.protocol.sip.SipTransaction;
import com.brasavik.rcs.core.ims.service.DialogManager;
import com.brasavik.rcs.core.ims.service.ImsService;
import com.brasavik.rcs.core.ims.service.ImsServiceException;
import com.brasavik.rcs.core.ims.service.ImsServiceSession;
import com.brasavik.rcs.core.ims.service.ImsSessionListener;
import com.brasavik.rcs.core.ims.service.im.chat.GroupChatSession;
import com.brasavik.rcs.core.ims.service.im.chat.OneToOneChatSession;
import com.brasavik.rcs.logging.Logger;
import com.brivavex.rcs.core.ims.protocol.msrp.MsrpSession;
import com.brivavex.rcs.core.sip.message.MessageFactory;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The instant messaging service: messages in pager mode (SIP MESSAGE with a CPIM body), chat
 * sessions one-to-one and in groups, and file transfers over MSRP. It takes every incoming INVITE
 * whose SDP offers MSRP, and every MESSAGE.
 */
public class InstantMessagingService extends ImsService implements ImsModule.InviteOwner {

	private static final Logger LOG = Logger.forClass(InstantMessagingService.class.getCanonicalName());

	private final CopyOnWriteArrayList<InstantMessageListener> listeners = new CopyOnWriteArrayList<InstantMessageListener>();

	public InstantMessagingService(ImsModule parent) {
		super(parent);
		// Every session the inherited session list adds is routed through notifyInvitation, which
		// picks the listener callback by session type.
		addListener(new ImsSessionListener() {
			@Override
			public void onSessionAdded(ImsService service, ImsServiceSession session) {
				notifyInvitation(session);
			}
		});
	}

	/**
	 * @return the configuration in force
	 */
	public final RcsConfiguration f() {
		return getImsModule().getConfig();
	}

	public final void addListener(InstantMessageListener listener) {
		listeners.addIfAbsent(listener);
	}

	public final void removeListener(InstantMessageListener listener) {
		listeners.remove(listener);
	}

	// ---- outgoing

	/**
	 * A chat with a contact, which the caller starts once it listens to it.
	 *
	 * @param firstMessage the text sent with the INVITE, or null
	 */
	public final OneToOneChatSession initiateChatSession(String contact, String firstMessage) {
		InstantMessage first = null;
		if (firstMessage != null) {
			// The first message asks for both delivery and display notifications, is dated now,
			// and has this user's public URI as sender.
			first = new InstantMessage(MsrpSession.randomId(20), getImsCore().getUserProfile().getPublicUri(),
					"text/plain;charset=UTF-8", firstMessage.getBytes(StandardCharsets.UTF_8), new Date(), true, true);
		}
		OneToOneChatSession session = new OneToOneChatSession(this, contact, first);
		// Registered but not started, unlike the group chat below.
		addSession(session);
		return session;
	}

	/**
	 * Starts a group chat at the conference factory of the configuration.
	 *
	 * @throws ImsServiceException when no conference factory is provisioned
	 */
	public final GroupChatSession initiateGroupChatSession(List<String> participants, String subject) throws ImsServiceException {
		// A blank value is refused like a missing one, and a valid one is trimmed before use.
		String factory = f().r().getConferenceFactoryUri();
		if (factory == null || factory.trim().isEmpty()) {
			throw new ImsServiceException("No conference factory provisioned");
		}
		GroupChatSession session = new GroupChatSession(this, factory.trim(), participants, subject);
		addSession(session);
		session.start();
		return session;
	}

	/**
	 * Sends a message in pager mode, asking for a delivery notification.
	 *
	 * @return its Message-ID
	 * @throws ImsServiceException when it was refused or not answered
	 */
	public final String sendMessage(String contact, String contentType, byte[] content) throws ImsServiceException {
		String messageId = MsrpSession.randomId(20);
		// Only a delivery notification is requested; pager messages do not ask for display.
		sendPager(contact, messageId, "positive-delivery", contentType, content);
		return messageId;
	}

	/**
	 * Sends a delivery or display notification in pager mode.
	 *
	 * @param status CpimMessage.STATUS_DELIVERED or STATUS_DISPLAYED
	 */
	public final void sendDeliveryReport(String contact, String messageId, String status) throws ImsServiceException {
		// The notification gets its own new Message-ID and no disposition, so it asks for no
		// report in return.
		sendPager(contact, MsrpSession.randomId(20), null, CpimMessage.IMDN_TYPE,
				CpimMessage.buildImdn(messageId, status).getBytes(StandardCharsets.UTF_8));
	}

	private void sendPager(String contact, String messageId, String disposition, String contentType, byte[] content)
			throws ImsServiceException {
		ImsCore core = getImsCore();
		String uri = SipUtils.buildUri(contact, core.getUserProfile().getHomeDomain());
		String from = core.getUserProfile().getPublicUri();
		byte[] body = CpimMessage.build(from, uri, messageId, disposition, contentType, content);
		// One DialogManager, Call-ID and From tag serve both attempts, so the retry is the same
		// request with a higher CSeq.
		DialogManager dialogManager = new DialogManager(core);
		String callId = core.getSipManager().generateCallId();
		String tag = MsrpSession.randomId(10);
		try {
			SipTransaction transaction = core.getSipManager().sendRequest(createMessage(uri, callId, tag, 1, body, dialogManager));
			transaction.waitResponse(core.getTransactionTimeout());
			SipResponse response = transaction.getResponse();
			// On a 401 or 407 the challenge goes to the DialogManager and the MESSAGE is resent
			// once with CSeq 2; a second challenge is then treated like any other answer of 300 or
			// more.
			if (response != null && (response.getStatusCode() == 401 || response.getStatusCode() == 407)) {
				dialogManager.processResponse(response);
				transaction = core.getSipManager().sendRequest(createMessage(uri, callId, tag, 2, body, dialogManager));
				transaction.waitResponse(core.getTransactionTimeout());
				response = transaction.getResponse();
			}
			if (!transaction.hasResponse()) {
				throw new ImsServiceException("No answer to MESSAGE");
			}
			// Any final code from 300 up fails, e.g. "MESSAGE refused: 404 Not Found".
			if (response.getStatusCode() >= 300) {
				throw new ImsServiceException("MESSAGE refused: " + response.getStatusCode() + " " + response.getReasonPhrase());
			}
		} catch (SipException e) {
			throw new ImsServiceException("Unable to send MESSAGE", e);
		}
	}

	private SipRequest createMessage(String uri, String callId, String tag, int cseq, byte[] body, DialogManager dialogManager) {
		ImsCore core = getImsCore();
		com.brivavex.rcs.core.sip.message.SipRequest message = new com.brivavex.rcs.core.sip.message.SipRequest("MESSAGE", uri);
		// The stack's default headers come first and the fixed ones after; prepareRequest runs
		// last, so the DialogManager works on the finished request.
		for (com.brivavex.rcs.core.sip.header.Header route : core.getSipManager().getDefaultHeaders()) {
			message.addHeader(route);
		}
		message.setHeader("Max-Forwards", "70");
		message.setHeader("From", "<" + core.getUserProfile().getPublicUri() + ">;tag=" + tag);
		message.setHeader("To", "<" + uri + ">");
		message.setHeader("Call-ID", callId);
		message.setHeader("CSeq", cseq + " MESSAGE");
		message.setHeader("User-Agent", core.getUserAgent());
		message.setContent(CpimMessage.MIME_TYPE, body);
		SipRequest request = new SipRequest(message);
		dialogManager.prepareRequest(request);
		return request;
	}

	// ---- incoming

	@Override
	public final boolean ownsInvite(String featureTags, String sdp) {
		// Claims an INVITE by its SDP alone: any TCP or TLS MSRP media line, whatever the feature
		// tags.
		return sdp.contains("TCP/MSRP") || sdp.contains("TCP/TLS/MSRP");
	}

	@Override
	protected ImsServiceSession createSipSession(SipRequest invite) {
		// Order decides the kind: a file-selector attribute makes a file transfer even when the
		// INVITE comes from a focus, then an isfocus Contact makes a group chat, and anything else
		// is a one-to-one chat.
		String body = invite.getStackMessage().getContent();
		if (body != null && body.contains("a=file-selector")) {
			return new com.brasavik.rcs.core.ims.service.im.filetransfer.FileTransferSession(this, invite);
		}
		String contact = invite.getHeader("Contact");
		if (contact != null && contact.contains("isfocus")) {
			return new GroupChatSession(this, invite);
		}
		return new OneToOneChatSession(this, invite);
	}

	private void notifyInvitation(ImsServiceSession session) {
		for (InstantMessageListener listener : listeners) {
			try {
				// File transfers are split into image sharing and file offers; GroupChatSession is
				// tested before InstantMessageSession, which it extends, or group invitations
				// would reach onSessionInvitation.
				if (session instanceof com.brasavik.rcs.core.ims.service.im.filetransfer.FileTransferSession) {
					com.brasavik.rcs.core.ims.service.im.filetransfer.FileTransferSession transfer = (com.brasavik.rcs.core.ims.service.im.filetransfer.FileTransferSession) session;
					if (transfer.isImageSharing()) {
						listener.onImageSharingInvitation(transfer);
					} else {
						listener.onFileTransferInvitation(transfer);
					}
				} else if (session instanceof GroupChatSession) {
					listener.onGroupSessionInvitation((GroupChatSession) session);
				} else if (session instanceof InstantMessageSession) {
					listener.onSessionInvitation((InstantMessageSession) session);
				}
			} catch (RuntimeException e) {
				// A listener that throws is logged and skipped, so the others are still told.
				LOG.logError("Error while notifying the invitation", e);
			}
		}
	}

	@Override
	protected boolean onRequest(SipRequest request) {
		// Requests other than MESSAGE are left unhandled by returning false.
		if (!"MESSAGE".equals(request.getMethod())) {
			return false;
		}
		// P-Asserted-Identity is preferred over From as the sender, e.g. "A" <sip:a@b>;tag=1 gives
		// sip:a@b through uriOf.
		String from = request.getHeader("P-Asserted-Identity");
		if (from == null) {
			from = request.getHeader("From");
		}
		String sender = uriOf(from);
		byte[] body = request.getStackMessage().getRawContent();
		String type = request.getContentType();
		InstantMessage message = null;
		// A CPIM body is unwrapped with its own Message-ID and report requests; any other
		// non-empty body becomes a message with a random id that asks for no reports. An
		// unreadable CPIM or an empty non-CPIM body leaves message null.
		if (type != null && type.toLowerCase().startsWith(CpimMessage.MIME_TYPE)) {
			CpimMessage cpim = CpimMessage.parse(body);
			if (cpim != null) {
				message = cpim.toInstantMessage(sender);
			}
		} else if (body != null) {
			message = new InstantMessage(MsrpSession.randomId(20), sender, type, body, new Date(), false, false);
		}
		// The MESSAGE is answered before anything else: 200 when a message was read, otherwise
		// 415, and nothing more is done in that case.
		respond(request, message != null ? 200 : 415);
		if (message == null) {
			return true;
		}
		if (message.isDeliveryReportRequested() && message.getMessageId() != null) {
			final InstantMessage received = message;
			// The notification goes out on the core's executor because sendPager blocks waiting
			// for the answer to its own MESSAGE, which would otherwise hold up the listeners here.
			getImsCore().getExecutor().execute(new Runnable() {
				@Override
				public void run() {
					try {
						sendDeliveryReport(received.getSender(), received.getMessageId(), CpimMessage.STATUS_DELIVERED);
					} catch (ImsServiceException e) {
						LOG.logError("Unable to send the delivery notification", e);
					}
				}
			});
		}
		for (InstantMessageListener listener : listeners) {
			listener.onMessageReceived(message);
		}
		return true;
	}

	private void respond(SipRequest request, int code) {
		try {
			getImsCore().getSipManager().sendResponse(new SipResponse(MessageFactory.createResponse(code, request.getStackMessage())));
		} catch (SipException e) {
			LOG.logError("Unable to answer MESSAGE", e);
		}
	}

	/**
	 * Takes the text between < and >, or to the end when > is missing; without < it cuts at the
	 * first ; and trims, e.g. sip:a@b;tag=1 gives sip:a@b.
	 */
	private static String uriOf(String value) {
		if (value == null) {
			return null;
		}
		int lt = value.indexOf('<');
		if (lt >= 0) {
			int gt = value.indexOf('>', lt);
			return value.substring(lt + 1, gt < 0 ? value.length() : gt);
		}
		int semi = value.indexOf(';');
		return (semi < 0 ? value : value.substring(0, semi)).trim();
	}
}
