/*
 * Tests the end user confirmation service by having a SIP peer on the loopback address send
 * MESSAGE requests of each confirmation content type. One listener, added before the peer starts
 * the module, puts every parsed request, notification, acknowledgement and system request into a
 * single queue. Tests take the items in arrival order and cast them to the expected type. Answers
 * from the user go out as MESSAGE requests, which the peer queues for inspection.
 */
package com.brivavex.rcs.core.ims.service.confirmation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brasavik.rcs.core.ims.ImsModule;
import com.brasavik.rcs.core.ims.SipPeer;
import com.brasavik.rcs.platform.network.AndroidNetworkFactory;
import com.brasavik.rcs.platform.network.NetworkFactory;
import com.brivavex.rcs.core.TerminationReason;
import com.brivavex.rcs.core.sip.message.SipRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * End user confirmation against a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfirmationServiceTest {

	private SipPeer peer;

	private ImsModule module;

	private ConfirmationService service;

	/**
	 * Objects from all four listener callbacks in arrival order; a poll that times out returns
	 * null.
	 */
	private final BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();

	@Before
	public void setUp() throws Exception {
		NetworkFactory.loadFactory(AndroidNetworkFactory.class.getName());
		peer = new SipPeer();
		module = peer.createModule(Collections.<String, String> emptyMap());
		service = module.getService(ConfirmationService.class);
		service.addListener(new ConfirmationListener() {
			public void onConfirmationRequest(ConfirmationRequest request) {
				received.add(request);
			}

			public void onNotificationRequest(ConfirmationNotification notification) {
				received.add(notification);
			}

			public void onAcknowledgement(ConfirmationAcknowledgement acknowledgement) {
				received.add(acknowledgement);
			}

			public void onSystemRequest(SystemRequest request) {
				received.add(request);
			}
		});
		peer.start(module);
	}

	@After
	public void tearDown() throws Exception {
		module.stop(TerminationReason.SHUTDOWN);
		peer.close();
	}

	/**
	 * Sends one MESSAGE from the confirmation server's address to the user. A fresh Call-ID from
	 * System.nanoTime keeps each message in its own transaction.
	 */
	private void message(String contentType, String body) throws Exception {
		peer.send("MESSAGE", "sip:+15551230000@127.0.0.1", contentType, body, "From", "<sip:eucr@127.0.0.1>;tag=s1",
				"To", "<sip:+15551230000@127.0.0.1>", "Call-ID", "eucr-" + System.nanoTime(), "CSeq", "1 MESSAGE");
	}

	@Test
	public void aRequestIsAnsweredToItsSender() throws Exception {
		message(ConfirmationService.REQUEST_TYPE, "<?xml version='1.0' encoding='UTF-8'?>"
				+ "<EndUserConfirmationRequest id='r1' type='volatile' pin='true' timeout='60'>"
				+ "<Subject xml:lang='en'>Terms</Subject><Text xml:lang='en'>Accept the terms?</Text>"
				+ "<ButtonAccept>Yes</ButtonAccept><ButtonReject>No</ButtonReject></EndUserConfirmationRequest>");
		// The MESSAGE must be answered 200 before the test looks at what the listener got.
		assertEquals(200, peer.responses.poll(5, TimeUnit.SECONDS).getStatusCode());
		ConfirmationRequest request = (ConfirmationRequest) received.poll(5, TimeUnit.SECONDS);
		assertEquals("Accept the terms?", request.getText());
		assertEquals("Yes", request.getButtonPositive());
		assertTrue(request.isPinRequired());
		assertEquals(60, request.getTimeout());

		// A PIN is asked for: an answer without one is refused and the request stays
		try {
			// The request asked for a PIN, so accepting with a null PIN throws; the later accept
			// with a PIN shows the request was kept.
			service.acceptRequest("r1", null);
			fail("accepted without PIN");
		} catch (ConfirmationServiceException expected) {
		}
		service.acceptRequest("r1", "1234");
		SipRequest answer = peer.requests.poll(5, TimeUnit.SECONDS);
		assertEquals("MESSAGE", answer.getMethod());
		// The answer is addressed to the sender's URI from the request's From header.
		assertEquals("sip:eucr@127.0.0.1", answer.getRequestUri());
		assertEquals(ConfirmationService.RESPONSE_TYPE, answer.getHeader("Content-Type"));
		// The body must hold the request id, the choice and the PIN. The content is also the
		// assertion message, so a failure shows it.
		assertTrue(answer.getContent(), answer.getContent().contains("id=\"r1\" value=\"accept\"><pin>1234</pin>"));

		// Answered once only; a removed request can no longer be answered
		try {
			// The accepted request was removed, so any second answer, a decline included, throws.
			service.declineRequest("r1", "1234");
			fail("answered twice");
		} catch (ConfirmationServiceException expected) {
		}
	}

	@Test
	public void notificationsAcksAndSystemRequestsReachTheListener() throws Exception {
		message(ConfirmationService.SYSTEM_TYPE, "<SystemRequest id='s1' type='urn:gsma:rcs:http-configuration:reconfigure'/>");
		// The type URN of the system request must map to the matching enum constant.
		assertEquals(SystemRequest.Type.HTTP_RECONFIGURATION, ((SystemRequest) received.poll(5, TimeUnit.SECONDS)).getType());
		message(ConfirmationService.ACK_TYPE, "<EndUserConfirmationAck id='r1' status='ok'><Subject>Done</Subject></EndUserConfirmationAck>");
		assertEquals("Done", ((ConfirmationAcknowledgement) received.poll(5, TimeUnit.SECONDS)).getSubject());

		// An unreadable document is refused and reaches no listener
		message(ConfirmationService.NOTIFICATION_TYPE, "<EndUserNotification><Subject>no id");
		// Reads up to three responses, skipping 200s, until one with another code appears; the
		// unterminated document must bring a 400.
		int code = 200;
		for (int i = 0; i < 3 && code == 200; i++) {
			code = peer.responses.poll(5, TimeUnit.SECONDS).getStatusCode();
		}
		assertEquals(400, code);
		// A short 200 ms wait confirms the refused document produced no listener call.
		assertEquals(null, received.poll(200, TimeUnit.MILLISECONDS));
	}
}
