/*
 * Keeps one SUBSCRIBE dialog going for an event package. subscribe() registers the subscription
 * with its service and sends on the core executor. send() answers one 401/407 challenge, then on
 * success schedules a refresh at half the granted Expires. unsubscribe() sends Expires 0 when a
 * dialog was set up. The service routes NOTIFYs here by Call-ID; a subclass's processNotify checks
 * them with checkNotifyHeaders, reads the state, passes content to listeners and answers with
 * sendNotifyResponse using the returned id. The active and ended flags are shared by the caller,
 * executor, scheduler and NOTIFY threads.
 */
package com.brasavik.rcs.core.ims.service;

import com.brasavik.rcs.core.ims.ImsCore;
import com.brasavik.rcs.core.ims.protocol.sip.SipException;
import com.brasavik.rcs.core.ims.protocol.sip.SipRequest;
import com.brasavik.rcs.core.ims.protocol.sip.SipResponse;
import com.brasavik.rcs.core.ims.protocol.sip.SipTransaction;
import com.brasavik.rcs.logging.Logger;
import com.brivavex.rcs.core.sip.message.Message;
import com.brivavex.rcs.core.sip.message.MessageFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * A subscription to an event package (RFC 6665): SUBSCRIBE, refreshed before it expires, and the
 * NOTIFYs that the subclasses read.
 */
public abstract class EventSubscription {

	private static final Logger LOG = Logger.forClass(EventSubscription.class.getCanonicalName());

	/**
	 * Asked in every SUBSCRIBE except the ending one; refreshes ask it again rather than the value
	 * the server granted.
	 */
	private static final int DEFAULT_EXPIRES = 3600;

	private final ImsService service;

	private final String targetUri;

	private final String event;

	private final String callId;

	/**
	 * Fixed for the object's life, so every SUBSCRIBE, refreshes included, carries the same From
	 * tag.
	 */
	private final String localTag = Long.toHexString(Double.doubleToLongBits(Math.random()));

	private final DialogManager dialogManager;

	/**
	 * Grows by one for each SUBSCRIBE built, the one re-sent after a challenge included.
	 */
	private int cseq = 1;

	private String acceptType;

	private volatile boolean active;

	/**
	 * Set by unsubscribe so that a SUBSCRIBE already in flight that then succeeds is closed with
	 * Expires 0 instead of being refreshed.
	 */
	private volatile boolean ended;

	private ScheduledFuture<?> refresh;

	/**
	 * NOTIFYs waiting for their 200, keyed by incoming transaction id; filled by
	 * checkNotifyHeaders, emptied by sendNotifyResponse.
	 */
	private final Map<String, SipRequest> pendingNotifies = new ConcurrentHashMap<String, SipRequest>();

	private final CopyOnWriteArrayList<SubscriptionListener> listeners = new CopyOnWriteArrayList<SubscriptionListener>();

	/**
	 * Request-URI of the SUBSCRIBE; the subclasses set it
	 */
	protected String requestUri;

	/**
	 * To of the SUBSCRIBE; the subclasses set it
	 */
	protected String toUri;

	protected EventSubscription(ImsService service, String targetUri, String event) {
		this.service = service;
		this.targetUri = targetUri;
		this.event = event;
		this.requestUri = targetUri;
		this.toUri = targetUri;
		ImsCore core = service.getImsCore();
		// Fixed for the object's life; ImsService.receiveRequest matches NOTIFYs to this
		// subscription by it.
		this.callId = core.getSipManager().generateCallId();
		this.dialogManager = new DialogManager(core);
	}

	public final String getTargetUri() {
		return targetUri;
	}

	public final String getId() {
		return callId;
	}

	final String getCallId() {
		return callId;
	}

	public final boolean isActive() {
		return active;
	}

	/**
	 * @return the To of the SUBSCRIBE: the Request-URI without its parameters
	 */
	protected final String buildToUri() {
		// For example "sip:bob@host;transport=tcp" gives "sip:bob@host".
		int semi = requestUri.indexOf(';');
		return semi < 0 ? requestUri : requestUri.substring(0, semi);
	}

	public final void setAcceptType(String acceptType) {
		this.acceptType = acceptType;
	}

	public final void addListener(SubscriptionListener listener) {
		listeners.addIfAbsent(listener);
	}

	public final void removeListener(SubscriptionListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Sends the SUBSCRIBE on the core executor; the outcome goes to the listeners.
	 */
	public final void subscribe() {
		// Clearing ended lets an unsubscribed object subscribe again; registering before sending
		// lets a NOTIFY that beats the 200 find this subscription.
		ended = false;
		service.addSubscription(this);
		service.getImsCore().getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				send(DEFAULT_EXPIRES);
			}
		});
	}

	/**
	 * Ends the subscription with a SUBSCRIBE of Expires 0; when it cannot be sent the listeners
	 * hear onTerminated.
	 */
	public final void unsubscribe() {
		ended = true;
		cancelRefresh();
		// Expires 0 goes out only when a dialog was set up; otherwise the subscription is just
		// dropped from the service.
		boolean wasActive = active;
		active = false;
		service.removeSubscription(this);
		if (wasActive) {
			try {
				service.getImsCore().getSipManager().sendRequest(createSubscribe(0));
			} catch (SipException e) {
				ImsServiceException error = new ImsServiceException("Unable to un-subscribe", e);
				for (SubscriptionListener listener : listeners) {
					listener.onTerminated(error);
				}
			}
		}
	}

	private void send(int expires) {
		try {
			ImsCore core = service.getImsCore();
			SipTransaction transaction = core.getSipManager().sendRequest(createSubscribe(expires));
			transaction.waitResponse(core.getTransactionTimeout());
			SipResponse response = transaction.getResponse();
			// The dialog manager takes the challenge and the SUBSCRIBE is rebuilt with a new CSeq
			// and sent once more; a second challenge falls into the failure branch below.
			if (response != null && (response.getStatusCode() == 401 || response.getStatusCode() == 407)) {
				dialogManager.processResponse(response);
				transaction = core.getSipManager().sendRequest(createSubscribe(expires));
				transaction.waitResponse(core.getTransactionTimeout());
				response = transaction.getResponse();
			}
			// Also covers a transaction that timed out without an answer.
			if (!transaction.hasResponse()) {
				fail(new ImsServiceException("No answer to SUBSCRIBE"));
				return;
			}
			int code = response.getStatusCode();
			// Any final status of 300 or above ends the attempt with no retry.
			if (code >= 300) {
				active = false;
				service.removeSubscription(this);
				for (SubscriptionListener listener : listeners) {
					listener.onSubscriptionFailed(code, response.getReasonPhrase());
				}
				return;
			}
			dialogManager.processResponse(response);
			// unsubscribe ran while waiting: the new dialog is closed at once and the listeners
			// hear nothing.
			if (ended) {
				core.getSipManager().sendRequest(createSubscribe(0));
				return;
			}
			active = true;
			// Expires 600 in the 200 gives a refresh after 300 s; Expires 1 gives max(1, 0) = 1 s;
			// a missing or unreadable header uses 3600, so 1800 s.
			scheduleRefresh(readExpires(response, expires));
		} catch (SipException e) {
			fail(new ImsServiceException("Unable to subscribe", e));
		}
	}

	private void fail(ImsServiceException e) {
		active = false;
		service.removeSubscription(this);
		for (SubscriptionListener listener : listeners) {
			listener.onError(e);
		}
	}

	private synchronized void scheduleRefresh(int expires) {
		// Keeps at most one refresh pending; both methods lock on this object.
		cancelRefresh();
		refresh = service.getImsCore().getScheduler().schedule(new Runnable() {
			@Override
			public void run() {
				// Skipped when the subscription was ended or terminated before the timer fired.
				if (active) {
					send(DEFAULT_EXPIRES);
				}
			}
		}, Math.max(1, expires / 2), TimeUnit.SECONDS);
	}

	synchronized void cancelRefresh() {
		if (refresh != null) {
			refresh.cancel(false);
			refresh = null;
		}
	}

	private static int readExpires(SipResponse response, int requested) {
		String expires = response.getHeader("Expires");
		if (expires != null) {
			try {
				return Integer.parseInt(expires.trim());
			} catch (NumberFormatException e) {
				return requested;
			}
		}
		return requested;
	}

	private SipRequest createSubscribe(int expires) {
		ImsCore core = service.getImsCore();
		com.brivavex.rcs.core.sip.message.SipRequest subscribe = new com.brivavex.rcs.core.sip.message.SipRequest(
				"SUBSCRIBE", requestUri);
		for (com.brivavex.rcs.core.sip.header.Header route : core.getSipManager().getDefaultHeaders()) {
			subscribe.addHeader(route);
		}
		subscribe.setHeader("Max-Forwards", "70");
		subscribe.setHeader("From", "<" + core.getUserProfile().getPublicUri() + ">;tag=" + localTag);
		subscribe.setHeader("To", "<" + toUri + ">");
		subscribe.setHeader("Call-ID", callId);
		subscribe.setHeader("CSeq", (cseq++) + " SUBSCRIBE");
		subscribe.setHeader("Contact", core.getContact(null));
		subscribe.setHeader("Event", event);
		if (acceptType != null) {
			subscribe.setHeader("Accept", acceptType);
		}
		subscribe.setHeader("Expires", Integer.toString(expires));
		subscribe.setHeader("User-Agent", core.getUserAgent());
		SipRequest request = new SipRequest(subscribe);
		dialogManager.prepareRequest(request);
		return request;
	}

	/**
	 * A NOTIFY of this subscription.
	 */
	public abstract void processNotify(SipRequest notify);

	/**
	 * Reads Subscription-State: "terminated" ends the subscription and tells the listeners; any
	 * other state confirms it, as a NOTIFY may come before the SUBSCRIBE's 200.
	 */
	protected final void updateSubscriptionState(SipRequest notify) {
		String state = notify.getHeader("Subscription-State");
		// "active;expires=600" or "pending" keep it active, "Terminated;reason=timeout" ends it,
		// and a missing header counts as active.
		if (state == null || !state.trim().toLowerCase().startsWith("terminated")) {
			active = true;
		} else {
			active = false;
			cancelRefresh();
			service.removeSubscription(this);
			for (SubscriptionListener listener : listeners) {
				listener.onAborted();
			}
		}
	}

	/**
	 * @return the id under which the NOTIFY waits for its response
	 * @throws ImsServiceException when it is not of this subscription's event
	 */
	protected final String checkNotifyHeaders(SipRequest notify) throws ImsServiceException {
		String notifyEvent = notify.getHeader("Event");
		// "presence;id=7" yields "presence", compared ignoring case; a missing Event yields null,
		// which never matches, so a 489 is sent before throwing.
		String notifyPackage = notifyEvent == null ? null : notifyEvent.split(";")[0].trim();
		if (!event.equalsIgnoreCase(notifyPackage)) {
			sendResponse(notify, 489);
			throw new ImsServiceException("NOTIFY of another event: " + notifyEvent);
		}
		// The subclass passes this id to sendNotifyResponse once it has read the NOTIFY; until
		// then the request stays in the map.
		String id = notify.getStackMessage().getTransactionId(Message.Direction.INCOMING);
		pendingNotifies.put(id, notify);
		return id;
	}

	protected final void notifyListeners(String contentType, byte[] content) {
		for (SubscriptionListener listener : listeners) {
			listener.onNotify(this, contentType, content);
		}
	}

	protected final void sendNotifyResponse(String notifyId) {
		// Removing first means a second call with the same id sends nothing.
		SipRequest notify = pendingNotifies.remove(notifyId);
		if (notify != null) {
			sendResponse(notify, 200);
		}
	}

	private void sendResponse(SipRequest request, int code) {
		try {
			service.getImsCore().getSipManager().sendResponse(
					new SipResponse(MessageFactory.createResponse(code, request.getStackMessage())));
		} catch (SipException e) {
			// A response that cannot be sent is only logged; no listener hears of it.
			LOG.logError("Unable to answer NOTIFY", e);
		}
	}
}
