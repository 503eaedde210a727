package st.jibe.sdk.client.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.brasavik.rcs.core.ims.ImsModule;
import com.brasavik.rcs.core.ims.SipPeer;
import com.brivavex.rcs.core.TerminationReason;
import com.brivavex.rcs.core.ims.service.mmtel.MmtelService;
import com.brivavex.rcs.core.sip.message.Message;
import com.brivavex.rcs.core.sip.message.SipRequest;
import com.brivavex.rcs.core.sip.message.SipResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import st.jibe.sca.Host;
import st.jibe.sdk.call.mmtel.CallProvider;
import st.jibe.sdk.client.JibeServiceListener;
import st.jibe.sdk.client.events.Event;
import st.jibe.sdk.client.events.EventObserver;
import st.jibe.sdk.client.events.EventService;
import st.jibe.sdk.client.permissions.Permissions;
import st.jibe.sdk.rcs.RcsEngine;
import st.jibe.sdk.service.JibeService;
import st.jibe.sdk.service.ServiceEngines;

/**
 * Calls of the client's CallService through the engine's CallEngine and CallProvider, whose MMTEL
 * sessions run against the other user, a SIP peer on 127.0.0.1; the call events reach the
 * client's event observer.
 */
@RunWith(RobolectricTestRunner.class)
public class CallServiceTest {

    private static final String ANSWER = "v=0\r\no=- 2 2 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
            + "m=audio 40010 RTP/AVP 0\r\n";

    private final BlockingQueue<Long> events = new LinkedBlockingQueue<Long>();

    private SipPeer peer;

    private ImsModule module;

    private CallService calls;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Permissions.extendedPermissions);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(
                new ActivityManager.RunningAppProcessInfo(app.getPackageName() + ":jibe.sdk", android.os.Process.myPid(), null)));
        // The device is on Wi-Fi, the network the operator authorises calls on (rcsIPVoiceCallAuth=1)
        Host.connectWifi(app);
        JibeService engine = Robolectric.buildService(JibeService.class).create().get();
        for (String action : new String[] { ICall.class.getName(), "st.jibe.sdk.client.events.IEvent" }) {
            Intent intent = new Intent(action).setPackage(app.getPackageName());
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, JibeService.class),
                    engine.onBind(intent));
        }

        JibeServiceListener none = new JibeServiceListener() {
            public void handleServiceConnected(String serviceName) {
            }

            public void handleServiceDisconnected(String serviceName) {
            }

            public void handleServiceConnectFailed(String serviceName, ConnectFailedReason reason) {
            }
        };
        // Its class loads the Android network factory the module's connections are made with
        calls = new CallService(app, none);
        EventService eventService = new EventService(app, none);
        // The other user answers through the SIP peer; the engine's module is registered there, and
        // the call provider is built and registered as RcsEngine does once the module has started
        peer = new SipPeer();
        module = peer.createModule(Collections.singletonMap("APPLICATION/SERVICES/rcsIPVoiceCallAuth", "1"));
        peer.start(module);
        ServiceEngines engines = ServiceEngines.getInstance();
        Field field = RcsEngine.class.getDeclaredField("imsModule");
        field.setAccessible(true);
        field.set(engines.getRcsEngine(), module);
        CallProvider provider = new CallProvider(app, module.getService(MmtelService.class), engines.getCallEngine(),
                engines.getRcsEngine().getCapabilityCache());
        module.getService(MmtelService.class).addListener(provider);
        engines.getCallEngine().registerProvider(provider);

        assertTrue(calls.connect() && eventService.connect());
        ShadowLooper.idleMainLooper();
        eventService.subscribe(5, new EventObserver() {
            @Override
            public void notifyEvent(Event event) {
                events.add(event.getEventCode() * 100L + event.getInfo());
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        module.stop(TerminationReason.SHUTDOWN);
        peer.close();
    }

    @Test
    public void aCallIsConnectedHeldResumedAndEnded() throws Exception {
        peer.handler = request -> {
            Message ok = SipPeer.answer(200, request);
            if ("INVITE".equals(request.getMethod())) {
                ok.setContent("application/sdp", ANSWER.getBytes());
            }
            return ok;
        };
        CallServiceResult result = calls.initiateCall("+15550000002", null, null);
        assertEquals(0, result.getCode());
        long callId = result.getSessionId();
        SipRequest invite = nextRequest("INVITE");
        assertTrue(invite.getContent().contains("m=audio"));
        nextRequest("ACK");
        assertEquals(CallEvent.CALL_STARTING * 100L, (long) events.poll(5, TimeUnit.SECONDS));
        assertEquals(CallEvent.CALL_STARTED * 100L, (long) events.poll(5, TimeUnit.SECONDS));

        // On hold: a re-INVITE that holds the audio, then resumed
        assertEquals(0, calls.holdCall(callId).getCode());
        assertTrue(nextRequest("INVITE").getContent().contains("a=sendonly"));
        assertEquals(CallEvent.CALL_HOLDING * 100L, (long) events.poll(5, TimeUnit.SECONDS));
        assertEquals(CallEvent.CALL_HOLD * 100L, (long) events.poll(5, TimeUnit.SECONDS));
        assertEquals(CallHoldState.fromValue(2), calls.getCallHoldState(callId));
        // Only a held call resumes; holding it twice fails
        assertEquals(1, calls.holdCall(callId).getCode());
        // The user resumes a moment later: the provider clears its update state after the hold event
        Thread.sleep(100);
        assertEquals(0, calls.resumeCall(callId).getCode());
        assertTrue(nextRequest("INVITE").getContent().contains("a=sendrecv"));
        assertEquals(CallEvent.CALL_RESUMING * 100L, (long) events.poll(5, TimeUnit.SECONDS));
        assertEquals(CallEvent.CALL_RESUMED * 100L, (long) events.poll(5, TimeUnit.SECONDS));

        assertEquals(0, calls.terminateCall(callId).getCode());
        assertEquals(invite.getHeader("Call-ID"), nextRequest("BYE").getHeader("Call-ID"));
        assertEquals(CallEvent.CALL_TERMINATED * 100L, (long) events.poll(5, TimeUnit.SECONDS));
        assertEquals(0, calls.getActiveCalls().length);
        // An ended call is unknown
        assertEquals(9, calls.terminateCall(callId).getCode());
    }

    @Test
    public void anIncomingCallIsRejected() throws Exception {
        String[] dialog = { "From", "<sip:+15550000002@127.0.0.1>;tag=bob", "To", "<sip:+15551230000@127.0.0.1>",
                "Call-ID", "call-in-1", "Contact", "<sip:bob@127.0.0.1>", "CSeq", "1 INVITE",
                "Accept-Contact", "*;+g.3gpp.icsi-ref=\"urn%3Aurn-7%3A3gpp-service.ims.icsi.mmtel\"" };
        peer.send("INVITE", "sip:+15551230000@127.0.0.1", "application/sdp", ANSWER, dialog);
        assertEquals(180, nextResponse(180).getStatusCode());
        // The engine tells the app of the call with a broadcast, as IncomingCallActivity hears it
        Intent incoming = null;
        for (int i = 0; i < 500 && incoming == null; i++) {
            Thread.sleep(20);
            for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                if ("st.jibe.intent.action.incomingCall".equals(intent.getAction())) {
                    incoming = intent;
                }
            }
        }
        long callId = incoming.getLongExtra("jibe.intent.extra.sessionid", -1);
        assertEquals("+15550000002", incoming.getStringExtra("jibe.intent.extra.userId"));

        assertEquals(0, calls.rejectCall(callId).getCode());
        assertEquals(603, nextResponse(603).getStatusCode());
        assertEquals(CallEvent.CALL_START_FAILED * 100L + 5, (long) events.poll(5, TimeUnit.SECONDS));
    }

    private SipRequest nextRequest(String method) throws Exception {
        for (SipRequest r = peer.requests.poll(5, TimeUnit.SECONDS); r != null; r = peer.requests.poll(5, TimeUnit.SECONDS)) {
            if (method.equals(r.getMethod())) {
                return r;
            }
        }
        throw new AssertionError("no " + method);
    }

    private SipResponse nextResponse(int code) throws Exception {
        for (SipResponse m = peer.responses.poll(5, TimeUnit.SECONDS); m != null; m = peer.responses.poll(5, TimeUnit.SECONDS)) {
            if (m.getStatusCode() == code) {
                return m;
            }
        }
        throw new AssertionError("no " + code);
    }
}
