/*
 * Drives the module's presence services against a SipPeer on loopback. Each test creates a module
 * from settings, starts it through the peer, then polls the peer's queues of received requests, of
 * responses to what it sent and of module events, each with a timeout. The peer's handler lambda
 * chooses the answer to each request, so a test can grant, time or refuse a subscription. NOTIFYs
 * are built from a captured SUBSCRIBE so they fall into its dialog, and the listeners push strings
 * into a queue the test reads in arrival order.
 */
package com.brivavex.rcs.core.ims.service.presence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brasavik.rcs.core.ims.ImsModule;
import com.brasavik.rcs.core.ims.SipPeer;
import com.brasavik.rcs.platform.network.AndroidNetworkFactory;
import com.brasavik.rcs.platform.network.NetworkFactory;
import com.brivavex.rcs.core.TerminationReason;
import com.brivavex.rcs.core.ims.xml.presence.pidf.PidfCodec;
import com.brivavex.rcs.core.ims.xml.rlmi.State;
import com.brivavex.rcs.core.sip.message.Message;
import com.brivavex.rcs.core.sip.message.SipRequest;
import com.brivavex.rcs.core.sip.message.SipResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The presence services of the module against a presence server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class PresenceServiceTest {

	/**
	 * A new peer for each test, closed in tearDown after the module is stopped.
	 */
	private SipPeer peer;

	/**
	 * Set only by the tests; tearDown stops it when present, with SHUTDOWN.
	 */
	private ImsModule module;

	@Before
	public void setUp() throws Exception {
		// Loaded before the peer is created, so the network layer has a factory when the module
		// starts.
		NetworkFactory.loadFactory(AndroidNetworkFactory.class.getName());
		peer = new SipPeer();
	}

	@After
	public void tearDown() throws Exception {
		if (module != null) {
			module.stop(TerminationReason.SHUTDOWN);
		}
		peer.close();
	}

	/**
	 * "1" for presencePrfl is the setting that has the presence services start; the other test,
	 * with an empty map, shows them stopped.
	 */
	private static Map<String, String> presenceEnabled() {
		Map<String, String> settings = new HashMap<String, String>();
		settings.put("APPLICATION/SERVICES/presencePrfl", "1");
		settings.put("APPLICATION/XDMS/XCAPRootURI", "http://127.0.0.1:9/xcap-root");
		return settings;
	}

	private SipRequest nextRequest(String method) throws Exception {
		// Waits up to 10 s for each request. Requests of other methods are taken off the queue and
		// dropped, so a later call cannot see them. If 10 s pass with no request, the test fails.
		for (SipRequest r = peer.requests.poll(10, TimeUnit.SECONDS); r != null; r = peer.requests.poll(10, TimeUnit.SECONDS)) {
			if (method.equals(r.getMethod())) {
				return r;
			}
		}
		throw new AssertionError("no " + method);
	}

	private void notify(SipRequest subscribe, String event, String contentType, String body) throws Exception {
		// From is the SUBSCRIBE's To with a tag added, To is its From, and the Call-ID is the
		// same, so the module can match the NOTIFY to that subscription.
		peer.send("NOTIFY", "sip:+15551230000@127.0.0.1", contentType, body,
				"From", subscribe.getHeader("To") + ";tag=peer", "To", subscribe.getHeader("From"),
				"Call-ID", subscribe.getHeader("Call-ID"), "CSeq", "1 NOTIFY", "Event", event,
				"Subscription-State", "active;expires=3600", "Contact", "<sip:rls@127.0.0.1>");
	}

	@Test
	public void notifiesOfThePresenceListAndTheWatchers() throws Exception {
		module = peer.createModule(presenceEnabled());
		// Both listeners feed this one queue, so the test reads their calls in the order they
		// arrived.
		BlockingQueue<Object> updates = new LinkedBlockingQueue<Object>();
		PresenceService presence = module.getService(PresenceService.class);
		presence.addListener(new PresenceServiceListener() {
			public void onServiceReady() {
			}

			public void onPresenceUpdate(NotificationType type, PidfCodec pidf) {
				updates.add(type + " " + pidf.getEntity());
			}

			public void onResourceStateUpdate(String uri, State state) {
				updates.add(uri + " " + state);
			}
		});
		WatcherInfoService watchers = module.getService(WatcherInfoService.class);
		watchers.addListener(new WatcherInfoListener() {
			public void onTerminated(String userUri, String reason) {
				updates.add("terminated " + userUri);
			}

			public void onPending(String userUri) {
				updates.add("pending " + userUri);
			}
		});
		peer.start(module);
		assertTrue(presence.isStarted());
		assertNotNull(module.getPresenceManager());

		// The presence list of the user is subscribed, and its first PIDF is INITIAL
		presence.subscribe();
		SipRequest subscribe = nextRequest("SUBSCRIBE");
		// The request URI carries the pres-list=rcs parameter.
		assertEquals("sip:+15551230000@127.0.0.1;pres-list=rcs", subscribe.getRequestUri());
		assertEquals("presence", subscribe.getHeader("Event"));
		notify(subscribe, "presence", "application/pidf+xml",
				"<?xml version='1.0' encoding='UTF-8'?><presence xmlns='urn:ietf:params:xml:ns:pidf' entity='sip:+15550001@127.0.0.1'>"
						+ "<tuple id='t1'><status><basic>open</basic></status></tuple></presence>");
		// The first NOTIFY of the subscription is reported as INITIAL, with the entity taken from
		// the PIDF.
		assertEquals("INITIAL sip:+15550001@127.0.0.1", updates.poll(5, TimeUnit.SECONDS));
		// The module's answer to the NOTIFY.
		SipResponse ok = peer.responses.poll(5, TimeUnit.SECONDS);
		assertEquals(200, ok.getStatusCode());

		// A watcher waits for the user's authorization
		watchers.subscribe();
		SipRequest winfo = nextRequest("SUBSCRIBE");
		assertEquals("presence.winfo", winfo.getHeader("Event"));
		assertEquals("application/watcherinfo+xml", winfo.getHeader("Accept"));
		notify(winfo, "presence.winfo", "application/watcherinfo+xml",
				"<?xml version='1.0'?><watcherinfo xmlns='urn:ietf:params:xml:ns:watcherinfo' version='0' state='full'>"
						+ "<watcher-list resource='sip:+15551230000@127.0.0.1' package='presence'>"
						+ "<watcher id='w1' status='pending' event='subscribe'>tel:+15550002</watcher>"
						+ "</watcher-list></watcherinfo>");
		// The watcher listed with status pending reaches onPending with the URI text of its
		// watcher element.
		assertEquals("pending tel:+15550002", updates.poll(5, TimeUnit.SECONDS));

		// Stopping the module ends both subscriptions
		module.stop(TerminationReason.DISABLED);
		// The two unsubscribing requests, both with Expires 0, are read without checking which
		// event each one is for.
		assertEquals("0", nextRequest("SUBSCRIBE").getHeader("Expires"));
		assertEquals("0", nextRequest("SUBSCRIBE").getHeader("Expires"));
		assertEquals("stopped DISABLED", peer.events.poll(5, TimeUnit.SECONDS));

		// A subscription granted 6 s would be refreshed after 3 s: the connection lost before, the
		// stopped service sends no SUBSCRIBE once the module has registered again
		peer.start(module);
		// Every later request is granted 6 s through the Expires header of a 200.
		peer.handler = request -> {
			Message answer = SipPeer.answer(200, request);
			answer.setHeader("Expires", "6");
			return answer;
		};
		presence.subscribe();
		// Only waits for the SUBSCRIBE; its content is not checked.
		nextRequest("SUBSCRIBE");
		// Gives the module time to handle the 200 and its 6 s grant before the connection
		// restarts.
		Thread.sleep(500);
		// The restart is expected to report a stop for NETWORK_ERROR, then a start, in that order.
		module.getCore().restartConnection(TerminationReason.NETWORK_ERROR);
		assertEquals("stopped NETWORK_ERROR", peer.events.poll(5, TimeUnit.SECONDS));
		assertEquals("started", peer.events.poll(5, TimeUnit.SECONDS));
		// Waits past the point where the 6 s grant would be refreshed. The loop then reads without
		// removing every request still queued, including those sent while the module registered
		// again.
		Thread.sleep(4000);
		for (SipRequest request : peer.requests) {
			assertFalse("refreshed after the stop: " + request.getHeader("CSeq"), "SUBSCRIBE".equals(request.getMethod()));
		}
	}

	@Test
	public void failedOrForeignSubscriptionsReachNoListener() throws Exception {
		module = peer.createModule(presenceEnabled());
		BlockingQueue<String> updates = new LinkedBlockingQueue<String>();
		PresenceService presence = module.getService(PresenceService.class);
		presence.addListener(new PresenceServiceListener() {
			public void onServiceReady() {
			}

			public void onPresenceUpdate(NotificationType type, PidfCodec pidf) {
				updates.add(type.toString());
			}

			public void onResourceStateUpdate(String uri, State state) {
			}
		});
		peer.start(module);
		// Every request, the SUBSCRIBE included, is refused with 403.
		peer.handler = request -> SipPeer.answer(403, request);
		presence.subscribe();
		SipRequest refused = nextRequest("SUBSCRIBE");
		// Until the 403 reaches the module, the subscription refuses a NOTIFY of another event (489)
		int code = 489;
		for (int i = 0; i < 200 && code == 489; i++) {
			notify(refused, "presence.winfo", "application/pidf+xml", "<presence xmlns='urn:ietf:params:xml:ns:pidf' entity='x'/>");
			code = peer.responses.poll(5, TimeUnit.SECONDS).getStatusCode();
			Thread.sleep(50);
		}

		// A NOTIFY of the refused subscription belongs to no service any more (its answer comes
		// after the listeners a live subscription tells)
		notify(refused, "presence", "application/pidf+xml", "<presence xmlns='urn:ietf:params:xml:ns:pidf' entity='x'/>");
		// 481: the dialog no longer exists once the subscription was refused.
		assertEquals(481, peer.responses.poll(5, TimeUnit.SECONDS).getStatusCode());
		assertTrue(updates.isEmpty());

		// A NOTIFY of another event on a live subscription is refused with 489
		peer.handler = request -> SipPeer.answer(200, request);
		// This time the peer grants the subscription.
		presence.subscribe();
		SipRequest accepted = nextRequest("SUBSCRIBE");
		notify(accepted, "presence.winfo", "application/pidf+xml", "<presence xmlns='urn:ietf:params:xml:ns:pidf' entity='x'/>");
		// The subscription is live, so the wrong event is refused and no listener is called.
		assertEquals(489, peer.responses.poll(5, TimeUnit.SECONDS).getStatusCode());
		assertTrue(updates.isEmpty());
	}

	@Test
	public void disabledPresenceStopsTheServices() throws Exception {
		// With no settings, the presence profile is off.
		module = peer.createModule(Collections.<String, String> emptyMap());
		peer.start(module);
		assertFalse(module.getService(PresenceService.class).isStarted());
		assertFalse(module.getService(WatcherInfoService.class).isStarted());
		assertFalse(module.getService(PresenceUserService.class).isStarted());
		// No presence manager is created when presence is off.
		assertNull(module.getPresenceManager());
	}
}
