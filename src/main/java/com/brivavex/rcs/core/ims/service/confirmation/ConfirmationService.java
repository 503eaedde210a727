/*
 * Receives end user confirmation MESSAGEs, reads their XML body into a flat field map and turns it
 * into a request, notification, acknowledgement or system request for each listener. Requests are
 * kept in the pending map by id so that acceptRequest or declineRequest can later build the XML
 * answer and send it back to the request's sender. Incoming MESSAGEs are answered 200 before
 * listeners run, and the outgoing answer is sent on the core's executor with its failures only
 * logged. The service must be started to answer, and stopping it forgets every pending request.
 */
package com.brivavex.rcs.core.ims.service.confirmation;

import com.brasavik.rcs.core.ims.ImsCore;
import com.brasavik.rcs.core.ims.ImsModule;
import com.brasavik.rcs.core.ims.protocol.sip.SipException;
import com.brasavik.rcs.core.ims.protocol.sip.SipRequest;
import com.brasavik.rcs.core.ims.protocol.sip.SipResponse;
import com.brasavik.rcs.core.ims.protocol.sip.SipTransaction;
import com.brasavik.rcs.core.ims.service.ImsService;
import com.brasavik.rcs.logging.Logger;
import com.brivavex.rcs.core.sip.message.MessageFactory;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * End user confirmation (RCS): the network sends requests, notifications, acknowledgements and
 * system requests in SIP MESSAGEs; the user's answer to a request goes back to its sender in a
 * MESSAGE.
 */
public class ConfirmationService extends ImsService {

	private static final Logger LOG = Logger.forClass(ConfirmationService.class.getCanonicalName());

	static final String REQUEST_TYPE = "application/end-user-confirmation-request+xml";

	static final String RESPONSE_TYPE = "application/end-user-confirmation-response+xml";

	static final String ACK_TYPE = "application/end-user-confirmation-ack+xml";

	static final String NOTIFICATION_TYPE = "application/end-user-notification-request+xml";

	static final String SYSTEM_TYPE = "application/system-request+xml";

	/**
	 * Copy-on-write so onRequest can iterate while listeners are added or removed from other
	 * threads; addIfAbsent keeps one entry per listener.
	 */
	private final CopyOnWriteArrayList<ConfirmationListener> listeners = new CopyOnWriteArrayList<ConfirmationListener>();

	/**
	 * Requests waiting for the user's answer, by id
	 */
	private final Map<String, ConfirmationRequest> pending = new ConcurrentHashMap<String, ConfirmationRequest>();

	public ConfirmationService(ImsModule parent) {
		super(parent);
	}

	public final void addListener(ConfirmationListener listener) {
		listeners.addIfAbsent(listener);
	}

	public final void removeListener(ConfirmationListener listener) {
		listeners.remove(listener);
	}

	/**
	 * The user accepts the request.
	 *
	 * @param pin the PIN the user gave, or null
	 * @throws ConfirmationServiceException when the request is unknown or the answer cannot be sent
	 */
	public final void acceptRequest(String requestId, String pin) throws ConfirmationServiceException {
		answer(requestId, "accept", pin);
	}

	/**
	 * The user declines the request.
	 */
	public final void declineRequest(String requestId, String pin) throws ConfirmationServiceException {
		answer(requestId, "decline", pin);
	}

	/**
	 * The request is no longer answered (its time is over).
	 */
	public final void removeRequest(String requestId) {
		// ConcurrentHashMap rejects a null key, so a null id is ignored here instead of throwing.
		if (requestId != null) {
			pending.remove(requestId);
		}
	}

	private void answer(String requestId, String value, String pin) throws ConfirmationServiceException {
		if (!isStarted()) {
			throw new ConfirmationServiceException("Service not started");
		}
		// Removing before sending means that of two answers racing for the same id only one gets
		// the request; the other sees it as unknown.
		final ConfirmationRequest request = requestId == null ? null : pending.remove(requestId);
		if (request == null) {
			throw new ConfirmationServiceException("Unknown confirmation request " + requestId);
		}
		if (request.isPinRequired() && (pin == null || pin.length() == 0)) {
			// Put back so the user can answer again, this time with a PIN.
			pending.put(requestId, request);
			throw new ConfirmationServiceException("A PIN is required to answer " + requestId);
		}
		// For example id a&b, accept and no PIN give <EndUserConfirmationResponse id="a&amp;b"
		// value="accept"/>; with PIN 12 the element closes after <pin>12</pin> instead.
		StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<EndUserConfirmationResponse id=\"")
				.append(escape(requestId)).append("\" value=\"").append(value).append("\"");
		if (pin != null && pin.length() > 0) {
			body.append("><pin>").append(escape(pin)).append("</pin></EndUserConfirmationResponse>");
		} else {
			body.append("/>");
		}
		final String content = body.toString();
		// Sent on the core's threads: the caller may be the main thread
		getImsCore().getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				// The request has already left pending, so if this send fails a second answer to
				// the same id is refused as unknown.
				sendMessage(request.getSender(), content);
			}
		});
	}

	/**
	 * Builds a standalone MESSAGE with its own Call-ID, a From tag from the hex clock value and
	 * CSeq 1, then blocks up to the core's transaction timeout for the final response; no answer
	 * or a status of 300 or above is logged, never thrown.
	 */
	private void sendMessage(String to, String content) {
		try {
			ImsCore core = getImsCore();
			com.brivavex.rcs.core.sip.message.SipRequest message = new com.brivavex.rcs.core.sip.message.SipRequest("MESSAGE", to);
			for (com.brivavex.rcs.core.sip.header.Header route : core.getSipManager().getDefaultHeaders()) {
				message.addHeader(route);
			}
			message.setHeader("Max-Forwards", "70");
			message.setHeader("From", "<" + core.getUserProfile().getPublicUri() + ">;tag=" + Long.toHexString(System.nanoTime()));
			message.setHeader("To", "<" + to + ">");
			message.setHeader("Call-ID", core.getSipManager().generateCallId());
			message.setHeader("CSeq", "1 MESSAGE");
			message.setHeader("User-Agent", core.getUserAgent());
			// The body is sent as UTF-8, the encoding its XML declaration names.
			message.setContent(RESPONSE_TYPE, content.getBytes("UTF-8"));
			SipTransaction transaction = core.getSipManager().sendRequest(new SipRequest(message));
			transaction.waitResponse(core.getTransactionTimeout());
			SipResponse response = transaction.getResponse();
			if (!transaction.hasResponse() || response.getStatusCode() >= 300) {
				LOG.error("Confirmation response refused: " + (response == null ? "no answer" : response.getStatusCode()));
			}
		} catch (Exception e) {
			LOG.logError("Unable to send the confirmation response", e);
		}
	}

	/**
	 * Takes the MESSAGEs of end user confirmation: 200 when read, 400 when unreadable.
	 */
	@Override
	protected final boolean onRequest(SipRequest request) {
		// Anything but a MESSAGE, or a MESSAGE of another content type, returns false without
		// being answered here.
		if (!"MESSAGE".equals(request.getMethod())) {
			return false;
		}
		String type = request.getContentType();
		// Case and parameters are dropped before comparing, so
		// Application/End-User-Notification-Request+XML; charset=UTF-8 ends up equal to
		// NOTIFICATION_TYPE.
		type = type == null ? "" : type.toLowerCase();
		int semi = type.indexOf(';');
		if (semi >= 0) {
			type = type.substring(0, semi);
		}
		type = type.trim();
		if (!REQUEST_TYPE.equals(type) && !ACK_TYPE.equals(type) && !NOTIFICATION_TYPE.equals(type) && !SYSTEM_TYPE.equals(type)) {
			return false;
		}
		Map<String, String> fields = parse(request.getStackMessage().getContent());
		// A body that fails to parse or has no id is refused with 400 yet still returns true, as
		// taken by this service.
		if (fields == null || fields.get("id") == null) {
			respond(request, 400);
			return true;
		}
		// The 200 goes out before any listener runs, so a slow or failing listener cannot delay or
		// change it.
		respond(request, 200);
		String sender = uriOf(request.getHeader("From"));
		for (ConfirmationListener listener : listeners) {
			// Each listener gets a fresh object; for a request each one is put in pending under
			// the same id, so the last one built is what an answer finds. A listener's exception
			// is logged and the next listener is still told.
			try {
				if (REQUEST_TYPE.equals(type)) {
					ConfirmationRequest confirmation = new ConfirmationRequest(sender, fields);
					pending.put(confirmation.getRequestId(), confirmation);
					listener.onConfirmationRequest(confirmation);
				} else if (ACK_TYPE.equals(type)) {
					listener.onAcknowledgement(new ConfirmationAcknowledgement(fields));
				} else if (NOTIFICATION_TYPE.equals(type)) {
					listener.onNotificationRequest(new ConfirmationNotification(fields));
				} else {
					listener.onSystemRequest(new SystemRequest(fields));
				}
			} catch (Exception e) {
				LOG.logError("Error while notifying a confirmation listener", e);
			}
		}
		// With no listener the request is still kept, so it stays answerable by its id.
		if (listeners.isEmpty() && REQUEST_TYPE.equals(type)) {
			ConfirmationRequest confirmation = new ConfirmationRequest(sender, fields);
			pending.put(confirmation.getRequestId(), confirmation);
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

	@Override
	protected void onStop(com.brivavex.rcs.core.TerminationReason reason) {
		// Pending requests are dropped on stop; answer also refuses while the service is not
		// started.
		pending.clear();
		super.onStop(reason);
	}

	/**
	 * @return the root element's attributes and the text of its children by name, or null when
	 *         the document cannot be read
	 */
	static Map<String, String> parse(String xml) {
		// Depth tells root attributes (depth 1) from the text of direct children (depth 2); deeper
		// text is ignored. For example <R id="7" pin="true"><Subject>Hi</Subject></R> gives id=7,
		// pin=true and Subject=Hi in one map.
		if (xml == null) {
			return null;
		}
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(new StringReader(xml));
			Map<String, String> fields = new HashMap<String, String>();
			int depth = 0;
			String element = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					depth++;
					if (depth == 1) {
						for (int i = 0; i < parser.getAttributeCount(); i++) {
							fields.put(parser.getAttributeName(i), parser.getAttributeValue(i));
						}
					} else if (depth == 2) {
						element = parser.getName();
					}
				} else if (event == XmlPullParser.TEXT && depth == 2 && element != null) {
					// Text may arrive in several events and a child name may repeat, so text is
					// appended to the key rather than replacing it.
					String previous = fields.get(element);
					fields.put(element, previous == null ? parser.getText() : previous + parser.getText());
				} else if (event == XmlPullParser.END_TAG) {
					depth--;
					// Cleared on every end tag, so once a nested grandchild closes, further text
					// of its depth 2 parent is not collected.
					element = null;
				}
			}
			return fields;
		} catch (Exception e) {
			LOG.logError("Unreadable confirmation document", e);
			return null;
		}
	}

	/**
	 * 0 doubles as the no-limit timeout for a missing or non-numeric value.
	 */
	static int parseInt(String value) {
		if (value == null) {
			return 0;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * @return the URI of a From value
	 */
	private static String uriOf(String address) {
		// With angle brackets the URI is what lies inside them, <sip:x>;tag=1 giving sip:x;
		// without them it is everything before the first parameter, sip:x;tag=1 also giving sip:x.
		int lt = address.indexOf('<');
		if (lt >= 0) {
			int gt = address.indexOf('>', lt);
			return address.substring(lt + 1, gt < 0 ? address.length() : gt);
		}
		int semi = address.indexOf(';');
		return (semi < 0 ? address : address.substring(0, semi)).trim();
	}

	private static String escape(String text) {
		// The ampersand is replaced first so the entities added by the later replacements are not
		// escaped again; a<b"c becomes a&lt;b&quot;c.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
