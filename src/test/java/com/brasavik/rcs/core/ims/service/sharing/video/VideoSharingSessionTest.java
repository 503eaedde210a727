/*
 * Drives video sharing sessions of an IMS module end to end, in both directions, against a SIP
 * peer on the loopback address. Each test gets a module built through the peer in setUp, and
 * tearDown stops both. Listener callbacks are recorded as short strings in one queue, so
 * assertions poll that queue in the order the events are expected. Outgoing sessions are steered
 * by the peer's handler, which builds each reply. Incoming ones are driven by hand-built requests
 * whose dialog headers sit in an array reused across INVITE, ACK, BYE and CANCEL.
 */
package com.brasavik.rcs.core.ims.service.sharing.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brasavik.rcs.core.ims.ImsModule;
import com.brasavik.rcs.core.ims.SipPeer;
import com.brasavik.rcs.core.ims.service.ImsServiceSessionException;
import com.brasavik.rcs.core.ims.service.sharing.SharingService;
import com.brasavik.rcs.platform.network.AndroidNetworkFactory;
import com.brasavik.rcs.platform.network.NetworkFactory;
import com.brivavex.rcs.core.TerminationReason;
import com.brivavex.rcs.core.sip.message.Message;
import com.brivavex.rcs.core.sip.message.SipRequest;
import com.brivavex.rcs.core.sip.message.SipResponse;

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
 * Video sharing sessions of the module against a peer on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoSharingSessionTest {

	/**
	 * SDP offer for one sendonly H264 video stream on port 40000 that also carries a
	 * video-orientation extmap attribute; the incoming leg checks that the session exposes that
	 * attribute's value as "4 urn:3gpp:video-orientation".
	 */
	private static final String OFFER = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
			+ "m=video 40000 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\na=extmap:4 urn:3gpp:video-orientation\r\na=sendonly\r\n";

	/**
	 * Matching recvonly answer on port 40002. It is the 200 OK body on the outgoing leg and the
	 * local SDP on the incoming leg, and both legs compare it as an exact string.
	 */
	private static final String ANSWER = "v=0\r\no=- 2 2 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
			+ "m=video 40002 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\na=recvonly\r\n";

	private SipPeer peer;

	private ImsModule module;

	/**
	 * Events from the recorder in arrival order, shared by every session a test attaches the
	 * recorder to, so an unexpected extra event would shift every later poll.
	 */
	private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

	/**
	 * Listener attached to every session under test. Callbacks the tests never assert on (silent
	 * failure, warning, progress) record nothing, so they cannot slip in between expected events.
	 */
	private final VideoSharingSessionListener recorder = new VideoSharingSessionListener() {
		public void onSessionStarted() {
			events.add("started");
		}

		public void onSessionStartFailed() {
			events.add("start failed");
		}

		public void onSessionError(ImsServiceSessionException error) {
			events.add("error");
		}

		public void onSessionAborted() {
			events.add("aborted");
		}

		public void onSessionTerminated() {
			events.add("terminated");
		}

		public void onSessionTerminatedWithError(ImsServiceSessionException error) {
			events.add("terminated with error");
		}

		public void onSessionCanceled() {
			events.add("canceled");
		}

		public void onSessionFailedSilently() {
		}

		public void onSessionWarning(int warning, String text) {
		}

		public void onReinviteRequest() {
			events.add("reinvite");
		}

		public void onSessionProgress() {
		}

		public void onSessionUpdated() {
			events.add("updated");
		}

		// The status code is part of the event so a test can tell which refusal came back, for
		// example "rejected 486".
		public void onSessionRejected(int code, String reason) {
			events.add("rejected " + code);
		}
	};

	@Before
	public void setUp() throws Exception {
		NetworkFactory.loadFactory(AndroidNetworkFactory.class.getName());
		peer = new SipPeer();
		module = peer.createModule(Collections.<String, String> emptyMap());
		peer.start(module);
	}

	@After
	public void tearDown() throws Exception {
		// The module is stopped before the peer is closed; stopping a module can itself send
		// requests, as the presence tests show with their closing SUBSCRIBEs.
		module.stop(TerminationReason.SHUTDOWN);
		peer.close();
	}

	/**
	 * Polls the peer's request queue and drops requests of other methods until one of the wanted
	 * method arrives. Each poll waits up to 5 seconds, so it fails only after 5 quiet seconds, and
	 * dropped requests are gone for later calls.
	 */
	private SipRequest nextRequest(String method) throws Exception {
		for (SipRequest r = peer.requests.poll(5, TimeUnit.SECONDS); r != null; r = peer.requests.poll(5, TimeUnit.SECONDS)) {
			if (method.equals(r.getMethod())) {
				return r;
			}
		}
		throw new AssertionError("no " + method);
	}

	@Test
	public void sharesAVideoBothWays() throws Exception {
		SharingService sharing = module.getContentSharingManager();

		// Outgoing: offered, answered, then ended by this side with a BYE
		peer.handler = request -> {
			// Each request reaching the handler gets a 200 carrying ANSWER as its SDP body, which
			// is what getRemoteSdp must then return.
			Message ok = SipPeer.answer(200, request);
			ok.setContent("application/sdp", ANSWER.getBytes());
			return ok;
		};
		// OFFER is this side's media. With null here, as in the refusal test, the start fails
		// without any INVITE.
		OriginatingVideoSharingSession outgoing = new OriginatingVideoSharingSession(sharing, OFFER, "+15550000002");
		outgoing.addListener(recorder);
		outgoing.start();
		SipRequest invite = nextRequest("INVITE");
		// The session must mark its INVITE with the video sharing feature tag in Accept-Contact.
		assertTrue(invite.getHeader("Accept-Contact").contains(VideoSharingSession.FEATURE_TAG));
		assertEquals("started", events.poll(5, TimeUnit.SECONDS));
		assertEquals(ANSWER, outgoing.getRemoteSdp());
		// The ACK for the 200 must go out before the session is ended, so the BYE ends an
		// established dialog.
		nextRequest("ACK");
		outgoing.terminateSession();
		// The BYE shares the INVITE's Call-ID, so it ends the same dialog.
		assertEquals(invite.getHeader("Call-ID"), nextRequest("BYE").getHeader("Call-ID"));
		// Ending from this side is reported as aborted; terminated is what the incoming leg
		// expects when the other side sends the BYE.
		assertEquals("aborted", events.poll(5, TimeUnit.SECONDS));

		// Incoming: the listener hears the invitation, the user accepts, the other side ends it
		BlockingQueue<VideoSharingSession> invitations = new LinkedBlockingQueue<VideoSharingSession>();
		// Each new incoming session the sharing service announces is queued for the test to take.
		sharing.addListener(invitations::add);
		// Header name-value pairs shared by INVITE, ACK and BYE. Index 3 is the To value, which is
		// replaced after the 200 by the To that carries the local tag.
		String[] dialog = { "From", "<sip:+15550000002@127.0.0.1>;tag=bob", "To", "<sip:+15551230000@127.0.0.1>",
				"Call-ID", "vs-in-1", "Contact", "<sip:bob@127.0.0.1>" };
		peer.send("INVITE", "sip:+15551230000@127.0.0.1", "application/sdp", OFFER, concat(dialog, "CSeq", "1 INVITE",
				"Accept-Contact", "*;" + VideoSharingSession.FEATURE_TAG));
		// The listener gets the general session type; the cast holds because an INVITE from
		// outside yields a terminating session.
		TerminatingVideoSharingSession incoming = (TerminatingVideoSharingSession) invitations.poll(5, TimeUnit.SECONDS);
		assertEquals("4 urn:3gpp:video-orientation", incoming.getOrientation());
		incoming.addListener(recorder);
		// The local SDP is set before accept, and the 200 OK must carry it unchanged.
		incoming.setLocalSdp(ANSWER);
		incoming.accept();
		// Provisional responses are dropped while waiting for the 200.
		Message ok = awaitResponse(200);
		assertEquals(ANSWER, ok.getContent());
		String toTag = ok.getHeader("To");
		// The To from the 200 carries the tag the module chose. ACK and BYE must reuse it to stay
		// in the dialog.
		dialog[3] = toTag;
		peer.send("ACK", "sip:+15551230000@127.0.0.1", null, null, concat(dialog, "CSeq", "1 ACK"));
		assertEquals("started", events.poll(5, TimeUnit.SECONDS));
		peer.send("BYE", "sip:+15551230000@127.0.0.1", null, null, concat(dialog, "CSeq", "2 BYE"));
		assertEquals(200, awaitResponse(200).getStatusCode());
		assertEquals("terminated", events.poll(5, TimeUnit.SECONDS));
		// The session count drops asynchronously after termination. It is polled every 20 ms for
		// at most 250 rounds, about 5 seconds, before the assert.
		for (int i = 0; i < 250 && sharing.getSessionCount() > 0; i++) {
			Thread.sleep(20);
		}
		assertEquals(0, sharing.getSessionCount());
	}

	@Test
	public void refusedOrUnpreparedSessionsFail() throws Exception {
		SharingService sharing = module.getContentSharingManager();
		// Every INVITE is refused with 486 Busy Here, which the listener reports as "rejected
		// 486".
		peer.handler = request -> SipPeer.answer(486, request);
		OriginatingVideoSharingSession busy = new OriginatingVideoSharingSession(sharing, OFFER, "+15550000003");
		busy.addListener(recorder);
		busy.start();
		assertEquals("rejected 486", events.poll(5, TimeUnit.SECONDS));

		// Without local media no INVITE goes out
		OriginatingVideoSharingSession empty = new OriginatingVideoSharingSession(sharing, null, "+15550000004");
		empty.addListener(recorder);
		empty.start();
		// A session that failed to start must still leave the service's session count, checked
		// with the same 5-second polling as above.
		assertEquals("start failed", events.poll(5, TimeUnit.SECONDS));
		for (int i = 0; i < 250 && sharing.getSessionCount() > 0; i++) {
			Thread.sleep(20);
		}
		assertEquals(0, sharing.getSessionCount());

		// An incoming invitation withdrawn before it is answered
		BlockingQueue<VideoSharingSession> invitations = new LinkedBlockingQueue<VideoSharingSession>();
		sharing.addListener(invitations::add);
		String[] dialog = { "From", "<sip:+15550000002@127.0.0.1>;tag=bob", "To", "<sip:+15551230000@127.0.0.1>",
				"Call-ID", "vs-in-2", "Contact", "<sip:bob@127.0.0.1>" };
		peer.send("INVITE", "sip:+15551230000@127.0.0.1", "application/sdp", OFFER, concat(dialog, "CSeq", "1 INVITE",
				"Accept-Contact", "*;" + VideoSharingSession.FEATURE_TAG));
		// Only the listener is attached and the session is never accepted, so the CANCEL arrives
		// while the invitation is unanswered.
		invitations.poll(5, TimeUnit.SECONDS).addListener(recorder);
		// The CANCEL reuses the INVITE's Call-ID and CSeq number 1 so it matches the pending
		// INVITE.
		peer.send("CANCEL", "sip:+15551230000@127.0.0.1", null, null, concat(dialog, "CSeq", "1 CANCEL"));
		assertEquals("canceled", events.poll(5, TimeUnit.SECONDS));
	}

	/**
	 * Same as nextRequest but over responses, matched by status code; responses with other codes,
	 * such as provisional ones, are dropped.
	 */
	private SipResponse awaitResponse(int code) throws Exception {
		for (SipResponse m = peer.responses.poll(5, TimeUnit.SECONDS); m != null; m = peer.responses.poll(5, TimeUnit.SECONDS)) {
			if (m.getStatusCode() == code) {
				return m;
			}
		}
		throw new AssertionError("no " + code);
	}

	/**
	 * Appends per-request headers, such as CSeq, to the shared dialog headers in a new array;
	 * neither input is changed.
	 */
	private static String[] concat(String[] a, String... b) {
		String[] all = new String[a.length + b.length];
		System.arraycopy(a, 0, all, 0, a.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}
}
