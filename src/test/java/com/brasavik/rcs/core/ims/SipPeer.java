/*
 * A loopback SIP peer for service tests that acts as proxy and registrar in one. Each accepted
 * connection runs serve on its own thread. REGISTER is granted at once, ACK is only recorded, and
 * other requests are queued on `requests` and answered by the swappable `handler`. Anything else
 * that arrives is queued on `responses`. createModule points a module at this peer's port and
 * start waits for its "started" event. send writes peer-originated requests over the module's last
 * connection, using the same synchronized write as the answers.
 */
package com.brasavik.rcs.core.ims;

import com.brasavik.rcs.core.RcsConfiguration;
import com.brivavex.rcs.core.TerminationReason;
import com.brivavex.rcs.core.sip.message.Message;
import com.brivavex.rcs.core.sip.message.MessageFactory;
import com.brivavex.rcs.core.sip.message.SipRequest;
import com.brivavex.rcs.core.sip.message.SipResponse;
import com.brivavex.rcs.core.sip.parser.MessageParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * A proxy and registrar on 127.0.0.1 for the service tests: it accepts REGISTER, answers the other
 * requests of the module as the test says, and sends requests of its own over the module's
 * connection.
 */
public final class SipPeer implements AutoCloseable {

	private final ServerSocket server;

	/**
	 * Output stream of the connection accepted last. send needs a connection to have been accepted
	 * before it is called.
	 */
	private volatile OutputStream out;

	/** Answers a request other than REGISTER, or null for no answer */
	public volatile Function<SipRequest, Message> handler = request -> answer(200, request);

	/** Requests the module sent (REGISTER aside) */
	public final BlockingQueue<SipRequest> requests = new LinkedBlockingQueue<SipRequest>();

	/** Responses the module sent to this peer's requests */
	public final BlockingQueue<SipResponse> responses = new LinkedBlockingQueue<SipResponse>();

	public final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

	/**
	 * Counter for unique Via branch values of the requests this peer sends.
	 */
	private int branch;

	public SipPeer() throws Exception {
		server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		Thread acceptor = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket socket = server.accept();
					Thread connection = new Thread(() -> serve(socket));
					connection.setDaemon(true);
					connection.start();
				} catch (Exception closed) {
					return;
				}
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/**
	 * @return a module for +15551230000 through this peer; more settings may be given
	 */
	public ImsModule createModule(Map<String, String> settings) {
		// The caller's map is copied. The fixed entries below overwrite any same-named keys the
		// caller gave.
		Map<String, String> parameters = new HashMap<String, String>(settings);
		parameters.put("APPLICATION/Home_network_domain_name", "127.0.0.1");
		parameters.put("APPLICATION/Private_User_Identity", "alice");
		parameters.put("APPLICATION/Public_User_Identity_List/Public_User_Identity", "sip:+15551230000@127.0.0.1");
		parameters.put("APPLICATION/APPAUTH/UserPwd", "secret");
		parameters.put("APPLICATION/LBO_P-CSCF_Address/Address", "127.0.0.1:" + server.getLocalPort());
		ImsModule module = new ImsModule(new ImsModule.ImsModuleListener() {
			public void onStarted() {
				events.add("started");
			}

			public void onStartFailed(TerminationReason reason) {
				events.add("failed " + reason);
			}

			public void onStopped(TerminationReason reason) {
				events.add("stopped " + reason);
			}

			public void onSuspended() {
			}
		}, null, new RcsConfiguration(parameters));
		// Shortened SIP timers, so unanswered transactions end quickly in tests.
		module.getCore().getSipConfiguration().baseTimeout = 40;
		return module;
	}

	/**
	 * Starts the module and waits until it is registered.
	 */
	public void start(ImsModule module) throws Exception {
		module.start();
		// Waits up to 5 s. The error text carries whatever event came instead, or null if none
		// did.
		String event = events.poll(5, TimeUnit.SECONDS);
		if (!"started".equals(event)) {
			throw new AssertionError("module not started: " + event);
		}
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			out = s.getOutputStream();
			InputStream in = s.getInputStream();
			while (true) {
				Message message = MessageParser.parse(in);
				if (message.isRequest()) {
					SipRequest request = (SipRequest) message;
					Message response;
					// REGISTER is granted without a challenge for 3600 s and is never put on
					// `requests`.
					if ("REGISTER".equals(request.getMethod())) {
						response = answer(200, request);
						response.setHeader("Contact", request.getHeader("Contact") + ";expires=3600");
					} else {
						requests.add(request);
						// ACK is queued but never answered, since SIP gives it no response.
						response = "ACK".equals(request.getMethod()) ? null : handler.apply(request);
					}
					if (response != null) {
						write(response);
					}
				} else {
					// Every non-request is taken for a response to a request that send wrote.
					responses.add((SipResponse) message);
				}
			}
		} catch (Exception closed) {
			// connection over
		}
	}

	/**
	 * Synchronized so that a response from a connection thread and a request from send never
	 * interleave their bytes.
	 */
	private synchronized void write(Message message) throws Exception {
		out.write(message.getBytes());
		out.flush();
	}

	public static Message answer(int code, SipRequest request) {
		Message response = (Message) MessageFactory.createResponse(code, request);
		// For a final or 180-style answer whose To has no tag, the peer adds "tag=peer" so the
		// module can form a dialog. 100 Trying and already tagged requests are left as they are.
		if (code > 100 && request.getHeader("To") != null && !request.getHeader("To").contains("tag=")) {
			response.setHeader("To", request.getHeader("To") + ";tag=peer");
		}
		return response;
	}

	/**
	 * Sends a request of the peer to the module.
	 *
	 * @param headers name and value pairs
	 */
	public void send(String method, String uri, String contentType, String content, String... headers) throws Exception {
		SipRequest request = new SipRequest(method, uri);
		// The branch count is incremented before use, so the first request carries z9hG4bKpeer1.
		// The z9hG4bK prefix is the RFC 3261 marker.
		request.setHeader("Via", "SIP/2.0/TCP 127.0.0.1:" + server.getLocalPort() + ";branch=z9hG4bKpeer" + (++branch));
		request.setHeader("Max-Forwards", "70");
		// `headers` holds alternating names and values and must have an even length. For example
		// ("From", "<sip:bob@…>", "Call-ID", "x") sets two headers.
		for (int i = 0; i < headers.length; i += 2) {
			request.setHeader(headers[i], headers[i + 1]);
		}
		if (content != null) {
			request.setContent(contentType, content.getBytes("UTF-8"));
		}
		write(request);
	}

	@Override
	public void close() throws Exception {
		// Closing the listening socket ends the accept loop. Connections already accepted keep
		// their threads until their streams end.
		server.close();
	}
}
