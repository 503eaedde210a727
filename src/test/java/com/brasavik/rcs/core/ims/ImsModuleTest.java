/*
 * Drives a whole ImsModule against a scripted registrar that listens on a loopback TCP socket.
 * setUp starts an accept loop that gives each connection its own thread. Each thread parses the
 * requests the module sends and passes them to the swappable `peer` function, which decides the
 * reply. The module's listener turns callbacks into strings on `events`, and the tests poll that
 * queue in order. This is how they check digest registration, re-registration after a dropped
 * connection, refresh before expiry, refused and unanswered registration, and capability exchange
 * over OPTIONS.
 */
package com.brasavik.rcs.core.ims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brasavik.rcs.core.RcsConfiguration;
import com.brasavik.rcs.core.ims.protocol.sip.SipResponse;
import com.brasavik.rcs.core.ims.service.capability.Capabilities;
import com.brasavik.rcs.core.ims.service.capability.CapabilityListener;
import com.brasavik.rcs.platform.network.AndroidNetworkFactory;
import com.brasavik.rcs.platform.network.NetworkFactory;
import com.brivavex.rcs.core.TerminationReason;
import com.brivavex.rcs.core.sip.message.Message;
import com.brivavex.rcs.core.sip.message.MessageFactory;
import com.brivavex.rcs.core.sip.message.SipRequest;
import com.brivavex.rcs.core.sip.parser.MessageParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * The module against a registrar on 127.0.0.1 that answers each request as the test says.
 */
@RunWith(RobolectricTestRunner.class)
public class ImsModuleTest {

	/**
	 * Listening socket of the registrar. Its port is handed to the module as the P-CSCF address.
	 */
	private ServerSocket server;

	/** Answers a request with a response, or null for none; "CLOSE" as reason drops the connection */
	private volatile Function<SipRequest, Message> peer;

	/**
	 * Listener callbacks as text ("started", "failed <reason>", "stopped <reason>", "suspended"),
	 * read in arrival order with a timeout.
	 */
	private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

	private ImsModule module;

	@Before
	public void setUp() throws Exception {
		NetworkFactory.loadFactory(AndroidNetworkFactory.class.getName());
		// Port 0 picks a free port. The backlog of 5 and the per-connection threads let the module
		// reconnect after a drop.
		server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		// Runs until the server socket is closed. accept then throws, and the loop returns.
		Thread registrar = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket socket = server.accept();
					// Every connection gets its own daemon thread, so a re-registration on a fresh
					// connection is served while the old thread finishes.
					Thread connection = new Thread(() -> serve(socket));
					connection.setDaemon(true);
					connection.start();
				} catch (Exception closed) {
					return;
				}
			}
		});
		registrar.setDaemon(true);
		registrar.start();
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("APPLICATION/Home_network_domain_name", "127.0.0.1");
		parameters.put("APPLICATION/Private_User_Identity", "alice");
		parameters.put("APPLICATION/Public_User_Identity_List/Public_User_Identity", "sip:+15551230000@127.0.0.1");
		parameters.put("APPLICATION/APPAUTH/UserPwd", "secret");
		// Points the module's outbound proxy at this registrar's ephemeral port, so all SIP
		// traffic comes here.
		parameters.put("APPLICATION/LBO_P-CSCF_Address/Address", "127.0.0.1:" + server.getLocalPort());
		module = new ImsModule(new ImsModule.ImsModuleListener() {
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
				events.add("suspended");
			}
		}, null, new RcsConfiguration(parameters));
		// Shortens the SIP timers, so an unanswered transaction fails well inside the tests' 5 to
		// 10 second waits.
		module.getCore().getSipConfiguration().baseTimeout = 40;
	}

	@After
	public void tearDown() throws Exception {
		// The module is stopped before the server socket closes, so teardown is not reported as a
		// lost connection while the test still runs.
		module.stop(TerminationReason.SHUTDOWN);
		server.close();
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			InputStream in = s.getInputStream();
			while (true) {
				// Blocks until one whole message has arrived. When the socket closes, parsing
				// throws and the loop ends in the catch below.
				Message message = MessageParser.parse(in);
				if (message.isRequest()) {
					// `peer` is read again for every request, so a test can swap the registrar's
					// behaviour mid-run, which is why the field is volatile.
					Message response = peer.apply((SipRequest) message);
					if (response instanceof com.brivavex.rcs.core.sip.message.SipResponse
							&& "CLOSE".equals(((com.brivavex.rcs.core.sip.message.SipResponse) response).getReasonPhrase())) {
						// Returning leaves the try-with-resources block, which closes the socket.
						// The module then sees the connection drop without any reply.
						return;
					}
					// A null answer sends nothing, so the module's transaction has to time out.
					if (response != null) {
						s.getOutputStream().write(response.getBytes());
					}
				}
			}
		} catch (Exception closed) {
			// connection over
		}
	}

	private static Message answer(int code, SipRequest request) {
		return (Message) MessageFactory.createResponse(code, request);
	}

	/**
	 * Lower-case hex of the MD5 digest of the UTF-8 text, two digits per byte, 32 characters in
	 * all.
	 */
	private static String md5(String text) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	/** 401 first, then 200 for a correct digest (RFC 2617 without qop), 403 for a wrong one */
	private Message digestRegistrar(SipRequest request, int expires) {
		try {
			String auth = request.getHeader("Authorization");
			if (auth == null) {
				Message challenge = answer(401, request);
				challenge.setHeader("WWW-Authenticate", "Digest realm=\"127.0.0.1\", nonce=\"n0nce\"");
				return challenge;
			}
			String expected = md5(md5("alice:127.0.0.1:secret") + ":n0nce:" + md5("REGISTER:sip:127.0.0.1"));
			if (!auth.contains("response=\"" + expected + "\"")) {
				// A wrong digest gets 403, not a new challenge, so a bad password fails the start
				// at once.
				return answer(403, request);
			}
			Message ok = answer(200, request);
			// Echoing the module's Contact with ;expires=N grants a registration of N seconds.
			ok.setHeader("Contact", request.getHeader("Contact") + ";expires=" + expires);
			return ok;
		} catch (Exception e) {
			// Any failure while checking becomes 500 rather than an exception on the connection
			// thread.
			return answer(500, request);
		}
	}

	@Test
	public void registersWithDigestAndRegistersAgainWhenTheConnectionIsLost() throws Exception {
		peer = request -> digestRegistrar(request, 3600);
		module.start();
		assertEquals("started", events.poll(5, TimeUnit.SECONDS));
		assertTrue(module.getRegistrationManager().isRegistered());

		// The registrar goes away with the connection; the module stops and registers anew
		peer = request -> new com.brivavex.rcs.core.sip.message.SipResponse(0, "CLOSE");
		// A keep-alive makes the module use the connection. The server side drops it, and the
		// module reports a stop with NETWORK_ERROR.
		module.getCore().getSipManager().getSipInterface().sendKeepAlive();
		assertEquals("stopped " + TerminationReason.NETWORK_ERROR, events.poll(5, TimeUnit.SECONDS));
		// The registrar answers again before the module retries, so the automatic re-registration
		// can succeed and raise "started" a second time.
		peer = request -> digestRegistrar(request, 3600);
		assertEquals("started", events.poll(5, TimeUnit.SECONDS));
		assertTrue(module.getRegistrationManager().isRegistered());
	}

	@Test
	public void refreshesBeforeTheGrantedTimeEnds() throws Exception {
		// CSeq header of every request the registrar sees, e.g. "2 REGISTER".
		BlockingQueue<String> registers = new LinkedBlockingQueue<String>();
		peer = request -> {
			registers.add(request.getHeader("CSeq"));
			// A 2 second grant makes the refresh come within the 3 second poll below.
			return digestRegistrar(request, 2);
		};
		module.start();
		assertEquals("started", events.poll(5, TimeUnit.SECONDS));
		// Clearing drops the challenged and authenticated initial REGISTERs, so the next entry can
		// only be the refresh.
		registers.clear();
		// Granted 2 s: refreshed after 1 s, on the same Call-ID with a higher CSeq
		String refresh = registers.poll(3, TimeUnit.SECONDS);
		assertTrue(refresh, refresh.endsWith("REGISTER"));
		assertTrue(module.getRegistrationManager().isRegistered());
	}

	@Test
	public void refusedRegistrationFailsTheStart() throws Exception {
		// A 403 with no prior challenge ends the start with reason UNKNOWN.
		peer = request -> answer(403, request);
		module.start();
		assertEquals("failed " + TerminationReason.UNKNOWN, events.poll(5, TimeUnit.SECONDS));
		assertFalse(module.getRegistrationManager().isRegistered());
		assertFalse(module.isStarted());

		// A registrar that never answers: the transaction times out
		peer = request -> null;
		module.start();
		assertEquals("failed " + TerminationReason.NETWORK_ERROR, events.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void exchangesCapabilitiesOverOptions() throws Exception {
		BlockingQueue<Capabilities> received = new LinkedBlockingQueue<Capabilities>();
		peer = request -> {
			// REGISTER still goes through the digest registrar; only OPTIONS is scripted here.
			if (!"OPTIONS".equals(request.getMethod())) {
				return digestRegistrar(request, 3600);
			}
			// The number +15550000404 is answered 404, which models a contact the network does not
			// know.
			if (request.getRequestUri().contains("+15550000404")) {
				return answer(404, request);
			}
			Message ok = answer(200, request);
			// The Contact feature tags list the chat and file transfer IARIs and the MMTel ICSI
			// and carry no video share tag. That is what the four assertions below expect.
			ok.setHeader("Contact", "<sip:bob@127.0.0.1>;+g.3gpp.iari-ref=\"urn%3Aurn-7%3A3gpp-application.ims.iari.rcse.im,"
					+ "urn%3Aurn-7%3A3gpp-application.ims.iari.rcse.ft\";+g.3gpp.icsi-ref=\"urn%3Aurn-7%3A3gpp-service.ims.icsi.mmtel\"");
			return ok;
		};
		module.getCapabilityService().addListener(new CapabilityListener() {
			public void onCapabilitiesReceived(long transactionId, String contact, Capabilities capabilities) {
				received.add(capabilities);
			}

			public void onCapabilityError(long transactionId, String contact) {
			}
		});
		module.start();
		assertEquals("started", events.poll(5, TimeUnit.SECONDS));

		module.getCapabilityService().requestCapabilities(null, 7, "+15550000001");
		Capabilities bob = received.poll(5, TimeUnit.SECONDS);
		assertTrue(bob.isChatSupported());
		assertTrue(bob.isMsrpFileTransferSupported());
		assertTrue(bob.isMMTelVoiceCallSupported());
		assertFalse(bob.isVideoSharingSupported());

		module.getCapabilityService().requestCapabilities(null, 8, "+15550000404");
		Capabilities unknown = received.poll(5, TimeUnit.SECONDS);
		// After the 404, the capabilities mark the contact as offline and unknown in the network.
		assertFalse(unknown.isOnline());
		assertFalse(unknown.isKnownInNetwork());
	}
}
