/*
 * Sends SIP messages over a lazily opened socket and reads incoming messages on a background
 * thread, passing them to a SipTransportListener. The first send opens the socket, starts
 * ReceiveThread and creates the Timer. Stop or a receive error tears these down, and the next send
 * connects again. Each sent non-ACK message registers a transaction id in pendingTransactions with
 * a timer. A received final response or ACK removes the matching outgoing id, and a timer that
 * fires while its id is still pending reports onTimeout. Subclasses choose the connection type by
 * overriding createSocket.
 */
package com.brivavex.rcs.core.ims.protocol.sip.transport;

import com.brivavex.rcs.core.sip.parser.MessageParser;
import com.brivavex.rcs.core.sip.message.Message;
import com.brivavex.rcs.core.sip.message.SipRequest;
import com.brivavex.rcs.core.sip.message.SipResponse;
import com.brivavex.rcs.core.ims.SipConfiguration;
import com.brasavik.rcs.core.ims.protocol.sip.SipException;
import com.brasavik.rcs.logging.Logger;
import com.brasavik.rcs.platform.network.NetworkFactory;
import com.brasavik.rcs.platform.network.SocketClientConnection;

import java.io.IOException;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

/**
 * SIP socket client implementation
 * 
 */
public class SipSocketClient implements SipTransport {

	private final static Logger LOG = Logger.forClass(SipSocketClient.class.getCanonicalName());

	private SocketClientConnection socket = null;

	private boolean running = false;

	private String host;

	private int port;

	private ReceiveThread receiveThread = null;

	private SipTransportListener listener = null;

	private SipConfiguration config = null;

	/**
	 * Ids of transactions awaiting completion; every access synchronizes on the set itself because
	 * send, the receive thread and timer tasks all touch it.
	 */
	private HashSet<String> pendingTransactions = new HashSet<String>();

	/**
	 * Created in ensureConnected and cancelled and nulled in stop; startTransactionTimer schedules
	 * on it.
	 */
	private Timer timer;

	public SipSocketClient(String host, int port, SipConfiguration config, SipTransportListener listener) {
		this.host = host;
		this.port = port;
		this.config = config;
		this.listener = listener;
	}

	@Override
	public synchronized final void send(Message message) throws SipException {
		try {
			// A null receive thread means no connection yet, or one torn down by stop or a receive
			// error, so connect before writing.
			if (receiveThread == null) {
				ensureConnected();
			}
			// With no socket nothing is written, and a request's transaction is ended at once
			// instead of being tracked.
			if (socket == null) {
				LOG.error("No client socket available - message will not be sent!!!");
				if (message.isRequest()) {
					notifyTransactionEnd(message.getTransactionId(Message.Direction.OUTGOING));
				}
			} else {
				byte[] data = message.getBytes();
				String sendingMessage = ">>>>>>>>>> Sending message (" + data.length + " bytes)";
				LOG.debug();
				socket.getOutputStream().write(data);
				socket.getOutputStream().flush();
				String sentMessage = ">>>>>>>>>> SIP message sent (" + data.length + " bytes):\n" + new String(data);
				LOG.debug();
				// ACKs get no entry because no response or ACK ever completes them.
				if (!message.isAck()) {
					trackTransaction(message, Message.Direction.OUTGOING);
				}
			}
		} catch (IOException ex) {
			LOG.logError("The SIP message can't be sent: " + ex.getMessage(), ex);
			// The socket is dropped and the failure reaches the caller as SipException.
			closeSocket();
			throw new SipException("Can't send message: " + ex.getMessage(), ex);
		}
	}

	private synchronized void closeSocket() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (Exception e) {
			// Nothing to do
		}
		socket = null;
	}

	private void trackTransaction(Message message, Message.Direction direction) {
		// Requests wait for their response, responses to INVITE wait for the ACK
		if (message.isRequest()) {
			startTransactionTimer(message.getTransactionId(direction));
		} else if (((SipResponse) message).isResponseTo("INVITE")) {
			// For a response to INVITE, the tracked id is the one the matching ACK will carry,
			// built with method "ACK".
			startTransactionTimer(message.getTransactionId("ACK", direction));
		}
	}

	private void startTransactionTimer(String transactionId) {
		synchronized (pendingTransactions) {
			// add returns false for an id that is already pending, so resending the same
			// transaction does not schedule a second timer.
			if (pendingTransactions.add(transactionId)) {
				// Timer.schedule takes milliseconds, so the timeout is 50 times
				// config.baseTimeout; for example, a baseTimeout of 500 gives 25000 ms.
				int transactionTimeout = config.baseTimeout * 50;
				String logMessage = "Adding transaction context and starting timer with: " + transactionTimeout + " for transaction: " + transactionId;
				LOG.debug();
				TransactionTimerTask task = new TransactionTimerTask(transactionId);
				timer.schedule(task, transactionTimeout);
			}
		}
	}

	private void ensureConnected() throws IOException {
		if (!running) {
			running = true;
			// The socket is opened before the receive thread starts, because the thread reads from
			// it immediately.
			connectSocket();
			receiveThread = new ReceiveThread();
			receiveThread.start();
			timer = new Timer();
		}
	}

	private synchronized void connectSocket() throws IOException {
		socket = createSocket();
		socket.open(host, port);
	}

	/**
	 * Overridable hook; this class returns a plain connection from NetworkFactory.
	 */
	protected SocketClientConnection createSocket() {
		LOG.debug();
		return NetworkFactory.getFactory().createSocketClientConnection();
	}

	private void notifyReceived(Message message) {
		if (message != null) {
			String strMessage = message.asString();
			String logMessage = ">>>>>>>>>> SIP message received (" + strMessage.length() + " bytes):\n" + strMessage;
			LOG.debug();
			// Handler exceptions are logged here so they never reach the receive loop's error
			// path, which would close the connection.
			try {
				listener.onMessage(message);
			} catch (Exception e) {
				// Report error
				LOG.logError("Error while notifying message: " + e.getMessage(), e);
			}
		}
	}

	@Override
	public synchronized final void stop() {
		if (running) {
			// Clearing running first lets the receive thread treat the exception caused by closing
			// the socket as a normal exit and return without calling onError.
			running = false;

			// Stop thread
			if (receiveThread != null) {
				receiveThread.interrupt();
			}
			// Close the socket
			closeSocket();
			receiveThread = null;
			// release timer and transaction HashSet
			try {
				timer.cancel();
				timer = null;
				// Every pending transaction is reported through onTransactionEnd before the set is
				// emptied.
				clearTransactions();
			} catch (Exception e) {
				// Nothing else
			}
		}
	}

	/**
	 * Clear all transactions and notify the listener that each of them has ended
	 */
	private void clearTransactions() {
		synchronized (pendingTransactions) {
			for (String transactionId : pendingTransactions) {
				notifyTransactionEnd(transactionId);
			}
			pendingTransactions.clear();
		}
	}

	private void notifyTransactionEnd(String transactionId) {
		listener.onTransactionEnd(transactionId);
	}

	private void completeTransactionIfFinal(Message message) {
		boolean finalResponse = message.isResponse() && ((SipResponse) message).isFinal();
		// Only final responses and ACK requests end a transaction; provisional responses leave its
		// timer running.
		boolean ack = message.isRequest() ? "ACK".equals(((SipRequest) message).getMethod()) : false;
		if (finalResponse || ack) {
			removeTransaction(message, Message.Direction.OUTGOING);
		}
	}

	private void removeTransaction(Message message, Message.Direction direction) {
		final String transactionId = message.getTransactionId(direction);
		synchronized (pendingTransactions) {
			if (pendingTransactions.contains(transactionId)) {
				pendingTransactions.remove(transactionId);
			}
		}
	}

	/**
	 * Receive thread
	 */
	private final class ReceiveThread extends Thread {

		/**
		 * Constructor
		 */
		public ReceiveThread() {
			super("ClientSocketConnection");
		}

		/**
		 * Processing
		 */
		@Override
		public final void run() {
			while (running) {
				try {
					// Read the message
					Message message = MessageParser.parse(socket.getInputStream());
					notifyReceived(message);
					completeTransactionIfFinal(message);
				} catch (Exception e) {
					// A still-true running flag means the failure was not caused by stop, so
					// pending transactions are ended, the connection is torn down and the listener
					// gets onError.
					if (running == true) {
						LOG.logError("Error while receiving message: " + e.getMessage(), e);
						clearTransactions();
						running = false;
						// Close the socket
						closeSocket();
						receiveThread = null;
						// Report error
						listener.onError(e);
					} else {
						return;
					}
				}
			}
			LOG.debug();
		}
	}

	final class TransactionTimerTask extends TimerTask {

		private String transactionId;

		public TransactionTimerTask(String transactionId) {
			this.transactionId = transactionId;
		}

		@Override
		public final void run() {
			synchronized (pendingTransactions) {
				// A task fires even for a transaction that has already finished; only ids still
				// pending produce onTimeout, and the id is removed in either case.
				if (pendingTransactions.contains(transactionId)) {
					onTimeout();
				} else {
					String logMessage = "context: " + transactionId + " already removed - transaction finished";
					LOG.debug();
				}
				pendingTransactions.remove(transactionId);
			}
		}

		private void onTimeout() {
			String logMessage = "Timeout for transaction: " + transactionId;
			LOG.debug();
			listener.onTimeout(transactionId);
		}

	}

}
