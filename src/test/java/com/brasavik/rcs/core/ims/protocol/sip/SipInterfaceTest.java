/*
 * Tests SipInterface and SipManager over one loopback TCP connection to a fake proxy thread. The
 * proxy answers 200 to every request, or nothing while `answer` is false. The first test sends a
 * MESSAGE, reads its 200 OK, and sees a keep-alive reach the registered listener. The second test
 * checks that an unanswered transaction ends on the transport's timeout rather than on the wait's
 * own limit.
 */
package com.brasavik.rcs.core.ims.protocol.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brasavik.rcs.platform.network.AndroidNetworkFactory;
import com.brasavik.rcs.platform.network.NetworkFactory;
import com.brivavex.rcs.core.ims.SipConfiguration;
import com.brivavex.rcs.core.sip.message.Message;
import com.brivavex.rcs.core.sip.message.MessageFactory;
import com.brivavex.rcs.core.sip.parser.MessageParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A SIP proxy on 127.0.0.1 that answers 200 to every request, or answers nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class SipInterfaceTest {

	private ServerSocket server;

	/**
	 * Read by the proxy thread on each request, hence volatile.
	 */
	private volatile boolean answer = true;

	private SipInterface sip;

	@Before
	public void setUp() throws Exception {
		NetworkFactory.loadFactory(AndroidNetworkFactory.class.getName());
		// Backlog 1 and a single accept: each test's SipInterface makes exactly one connection.
		server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		Thread proxy = new Thread(() -> {
			// The loop ends only when parsing fails, which happens once the client or server
			// socket closes.
			try (Socket socket = server.accept()) {
				InputStream in = socket.getInputStream();
				OutputStream out = socket.getOutputStream();
				while (true) {
					com.brivavex.rcs.core.sip.message.SipRequest request =
							(com.brivavex.rcs.core.sip.message.SipRequest) MessageParser.parse(in);
					if (answer) {
						out.write(((Message) MessageFactory.createResponse(200, request)).getBytes());
					}
				}
			} catch (Exception closed) {
				// the test is over
			}
		});
		proxy.setDaemon(true);
		proxy.start();
	}

	@After
	public void tearDown() throws Exception {
		// sip stays null if setUp or connect failed, so there is nothing to close.
		if (sip != null) {
			sip.close();
		}
		server.close();
	}

	private SipInterface connect(int baseTimeout) {
		SipConfiguration config = new SipConfiguration();
		config.baseTimeout = baseTimeout;
		return new SipInterface("127.0.0.1", "127.0.0.1", server.getLocalPort(), TransportProtocol.TCP, config);
	}

	private static SipRequest message(SipManager manager) {
		// A minimal MESSAGE with a tagged From, an untagged To, a fresh Call-ID from the manager
		// and CSeq 1. It is wrapped in this package's SipRequest for SipManager.
		com.brivavex.rcs.core.sip.message.SipRequest request =
				new com.brivavex.rcs.core.sip.message.SipRequest("MESSAGE", "sip:bob@127.0.0.1");
		request.setHeader("From", "<sip:alice@127.0.0.1>;tag=1");
		request.setHeader("To", "<sip:bob@127.0.0.1>");
		request.setHeader("Call-ID", manager.generateCallId());
		request.setHeader("CSeq", "1 MESSAGE");
		request.setContent("text/plain", "hi".getBytes());
		return new SipRequest(request);
	}

	@Test
	public void transactionAndKeepAliveOverLoopback() throws Exception {
		sip = connect(500);
		SipManager manager = new SipManager(sip);
		SipTransaction transaction = manager.sendRequest(message(manager));
		transaction.waitResponse(5);
		assertTrue(transaction.hasResponse());
		assertEquals(200, transaction.getStatusCode());
		assertEquals("OK", transaction.getResponse().getReasonPhrase());

		CountDownLatch alive = new CountDownLatch(1);
		// The latch opens on the first keep-alive notification.
		sip.addKeepAliveListener(alive::countDown);
		sip.sendKeepAlive();
		assertTrue(alive.await(5, TimeUnit.SECONDS));
	}

	@Test
	public void unansweredTransactionTimesOut() throws Exception {
		answer = false;
		// base timeout 10 ms: the transport gives up after 500 ms
		sip = connect(10);
		SipManager manager = new SipManager(sip);
		long start = System.currentTimeMillis();
		SipTransaction transaction = manager.sendRequest(message(manager));
		// the wait ends with the transaction, long before its own limit
		transaction.waitResponse(60);
		// Elapsed time stays far below the 60 passed to waitResponse, which shows the wait ended
		// on the transaction timeout.
		assertTrue(System.currentTimeMillis() - start < 30000);
		assertFalse(transaction.hasResponse());
		// -1 is the status code when no response was received.
		assertEquals(-1, transaction.getStatusCode());
	}
}
