/*
 * Keeps one TCP or TLS connection to the outbound proxy and tracks client transactions over it.
 * sendRequest gives an outgoing request a Via if it lacks one and registers a SipTransaction under
 * its outgoing transaction id. The transport calls onMessage, which routes requests to the
 * RequestListener and matches responses by the same id. A final response removes the transaction.
 * If that id was recorded by sendKeepAlive, the KeepAliveListeners are also told. Errors, timeouts
 * and transaction ends from the transport wake any waiting transactions by ending them.
 */
package com.brasavik.rcs.core.ims.protocol.sip;

import com.brivavex.rcs.core.ims.SipConfiguration;
import com.brivavex.rcs.core.ims.protocol.sip.transport.SecureSipSocketClient;
import com.brivavex.rcs.core.ims.protocol.sip.transport.SipSocketClient;
import com.brivavex.rcs.core.ims.protocol.sip.transport.SipTransport;
import com.brivavex.rcs.core.ims.protocol.sip.transport.SipTransportListener;
import com.brivavex.rcs.core.sip.header.Header;
import com.brivavex.rcs.core.sip.message.Message;
import com.brasavik.rcs.logging.Logger;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SIP connection to the outbound proxy over one network interface: it sends requests as
 * client transactions, matches the responses to them, and sends keep-alives (an OPTIONS to the
 * proxy) whose answers it reports to its keep-alive listeners.
 */
public class SipInterface implements SipTransportListener {

	private static final Logger LOG = Logger.forClass(SipInterface.class.getCanonicalName());

	private static final SecureRandom RANDOM = new SecureRandom();

	private final String localAddress;

	private final String proxyHost;

	private final int proxyPort;

	private final TransportProtocol protocol;

	private final SipTransport transport;

	/**
	 * Open client transactions, keyed by the outgoing transaction id of the request. The
	 * transport's threads and the senders use this map concurrently.
	 */
	private final Map<String, SipTransaction> transactions = new ConcurrentHashMap<String, SipTransaction>();

	/**
	 * Ids of OPTIONS keep-alives still waiting for a final response. Only ids found here trigger
	 * the keep-alive listeners.
	 */
	private final Map<String, Boolean> keepAlives = new ConcurrentHashMap<String, Boolean>();

	/**
	 * Copy-on-write, so listeners can be added or removed while a response is notifying them.
	 */
	private final CopyOnWriteArrayList<KeepAliveListener> keepAliveListeners = new CopyOnWriteArrayList<KeepAliveListener>();

	/**
	 * Takes the incoming requests, and hears when the connection is lost.
	 */
	public interface RequestListener {

		void onRequest(SipRequest request);

		void onConnectionLost();
	}

	/**
	 * Volatile, since the transport thread reads it while another thread may set it.
	 */
	private volatile RequestListener requestListener;

	/**
	 * @param localAddress the address of this side, written in Via and Call-ID
	 * @param protocol TCP or TLS; the stack has no datagram transport
	 */
	public SipInterface(String localAddress, String proxyHost, int proxyPort, TransportProtocol protocol,
			SipConfiguration config) {
		this.localAddress = localAddress;
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
		this.protocol = protocol;
		// TransportProtocol.UDP falls to the default branch, so the constructor throws for it.
		switch (protocol) {
		case TLS:
			transport = new SecureSipSocketClient(proxyHost, proxyPort, config, this);
			break;
		case TCP:
			transport = new SipSocketClient(proxyHost, proxyPort, config, this);
			break;
		default:
			throw new IllegalArgumentException("No SIP transport for " + protocol);
		}
	}

	public final TransportProtocol getTransportProtocol() {
		return protocol;
	}

	public final String getLocalAddress() {
		return localAddress;
	}

	/**
	 * @return the proxy as a loose route, e.g. "&lt;sip:127.0.0.1:5060;transport=tcp;lr&gt;"
	 */
	public final String getOutboundProxyRoute() {
		// The protocol name is lowercased, so TLS gives ";transport=tls".
		return "<sip:" + proxyHost + ":" + proxyPort + ";transport=" + protocol.name().toLowerCase() + ";lr>";
	}

	/**
	 * Sends a request; a request without Via gets one with a new branch. An ACK has no
	 * transaction: the one returned ends at once.
	 */
	public final SipTransaction sendRequest(SipRequest request) throws SipException {
		com.brivavex.rcs.core.sip.message.SipRequest message = request.getStackMessage();
		if (message.getHeader("Via") == null) {
			// z9hG4bK is the RFC 3261 branch prefix. The random id after it makes the branch
			// unique to this request.
			message.addHeader(new Header("Via", "SIP/2.0/" + protocol.name() + " " + localAddress
					+ ";branch=z9hG4bK" + randomId()));
		}
		SipTransaction transaction = new SipTransaction();
		String id = message.getTransactionId(Message.Direction.OUTGOING);
		// An ACK gets no response, so its transaction is ended at once and never enters the map.
		if (message.isAck()) {
			transaction.end();
		} else {
			// Registered before sending, so a response that comes back on the transport thread
			// right away finds its transaction.
			transactions.put(id, transaction);
		}
		try {
			transport.send(message);
		} catch (SipException e) {
			// A failed send leaves no entry behind. A waiter on the returned transaction would not
			// exist, since the exception is thrown instead.
			transactions.remove(id);
			throw e;
		}
		return transaction;
	}

	public final void sendResponse(SipResponse response) throws SipException {
		transport.send(response.getStackMessage());
	}

	/**
	 * Sends an OPTIONS to the proxy; its final response, whatever the code, tells the keep-alive
	 * listeners that the connection is alive.
	 */
	public final void sendKeepAlive() throws SipException {
		String proxyUri = "sip:" + proxyHost;
		com.brivavex.rcs.core.sip.message.SipRequest options = new com.brivavex.rcs.core.sip.message.SipRequest(
				"OPTIONS", proxyUri);
		options.setHeader("Max-Forwards", "70");
		options.setHeader("From", "<sip:" + localAddress + ">;tag=" + randomId());
		options.setHeader("To", "<" + proxyUri + ">");
		options.setHeader("Call-ID", randomId() + "@" + localAddress);
		options.setHeader("CSeq", "1 OPTIONS");
		// The Via is set here, and sendRequest keeps an existing Via, so the message sent is the
		// one whose id was recorded below.
		options.addHeader(new Header("Via", "SIP/2.0/" + protocol.name() + " " + localAddress
				+ ";branch=z9hG4bK" + randomId()));
		String id = options.getTransactionId(Message.Direction.OUTGOING);
		// Recorded before sending, so a fast answer is already known as a keep-alive when
		// onMessage sees it.
		keepAlives.put(id, Boolean.TRUE);
		try {
			sendRequest(new SipRequest(options));
		} catch (SipException e) {
			keepAlives.remove(id);
			throw e;
		}
	}

	public final void setRequestListener(RequestListener listener) {
		this.requestListener = listener;
	}

	public final void addKeepAliveListener(KeepAliveListener listener) {
		keepAliveListeners.addIfAbsent(listener);
	}

	public final void removeKeepAliveListener(KeepAliveListener listener) {
		keepAliveListeners.remove(listener);
	}

	/**
	 * Closes the connection; transactions still open end without response.
	 */
	public final void close() {
		transport.stop();
	}

	/**
	 * Clearing the sign bit keeps the value in 0 to 2^63-1, so the hex string has at most 16
	 * digits and no leading zeros.
	 */
	static String randomId() {
		return Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
	}

	@Override
	public final void onMessage(Message message) {
		// Incoming requests skip transaction matching and go to the listener on the calling
		// thread. With no listener they are only logged.
		if (message.isRequest()) {
			RequestListener listener = requestListener;
			if (listener == null) {
				LOG.warn("No handler for incoming " + ((com.brivavex.rcs.core.sip.message.SipRequest) message).getMethod());
			} else {
				listener.onRequest(new SipRequest((com.brivavex.rcs.core.sip.message.SipRequest) message));
			}
			return;
		}
		com.brivavex.rcs.core.sip.message.SipResponse response = (com.brivavex.rcs.core.sip.message.SipResponse) message;
		// Uses the OUTGOING direction so the id is the one computed when the request was sent.
		String id = response.getTransactionId(Message.Direction.OUTGOING);
		SipTransaction transaction = transactions.get(id);
		if (transaction == null) {
			LOG.warn("Response to no pending transaction: " + id);
			return;
		}
		// A provisional response is stored but keeps the transaction open. Only a final one ends
		// it, inside SipTransaction.onResponse.
		transaction.onResponse(new SipResponse(response));
		if (response.isFinal()) {
			transactions.remove(id);
			// Any final code counts for a keep-alive, so a 404 also reports the connection alive.
			if (keepAlives.remove(id) != null) {
				for (KeepAliveListener listener : keepAliveListeners) {
					listener.onKeepAliveResponse();
				}
			}
		}
	}

	@Override
	public final void onError(Exception exception) {
		LOG.logError("SIP connection lost", exception);
		// Ends every open transaction so threads blocked in waitResponse return at once instead of
		// waiting out their timeouts.
		for (String id : transactions.keySet()) {
			onTransactionEnd(id);
		}
		RequestListener listener = requestListener;
		if (listener != null) {
			listener.onConnectionLost();
		}
	}

	@Override
	public final void onTimeout(String transactionId) {
		onTransactionEnd(transactionId);
	}

	@Override
	public final void onTransactionEnd(String transactionId) {
		// A keep-alive that ends here, by timeout or error, is dropped without notifying the
		// keep-alive listeners.
		keepAlives.remove(transactionId);
		SipTransaction transaction = transactions.remove(transactionId);
		if (transaction != null) {
			transaction.end();
		}
	}
}
