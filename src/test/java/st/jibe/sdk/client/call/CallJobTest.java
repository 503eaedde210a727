/*
 * Drives a voice call end to end between the app's CallService and a second user registered
 * through TwoUsers, whose MmtelService listener takes each incoming session. The app side is read
 * through CallServiceResult codes and the CallEvents that users.next returns; the far side is read
 * through queues that ear proxies fill with callback names. Each step waits on one of these before
 * it asserts. The order matters: the call is placed, held, resumed and ended before the reverse
 * call is made, because a second call during the first is refused with code 101.
 */
package st.jibe.sdk.client.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.brasavik.rcs.core.ims.ImsModule;
import com.brivavex.rcs.core.ims.service.mmtel.MmtelEventListener;
import com.brivavex.rcs.core.ims.service.mmtel.MmtelService;
import com.brivavex.rcs.core.ims.service.mmtel.MmtelSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import st.jibe.sca.Host;
import st.jibe.sca.activity.call.CallScreensJobTest;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sdk.filetransfer.TwoUsers;

/**
 * Job 11: a voice call from the app's call service to another user of the stand-in network, whose
 * engine takes the call; both sides connected, a second call either way refused, the call held and
 * resumed, then the caller hangs up and both end. His call to the app is rejected.
 */
@RunWith(RobolectricTestRunner.class)
public class CallJobTest {

    /**
     * Built inside the test rather than in a field initializer, after the app is on Wi-Fi;
     * tearDown closes it, so a failed assertion still releases what it opened.
     */
    private TwoUsers users;

    @After
    public void tearDown() {
        users.close();
    }

    @Test
    public void aCallToAnotherUserIsConnectedHeldResumedAndEndedOnBothSides() throws Exception {
        // Alice's app on Wi-Fi (calls are authorised there), started and registered on the network
        JibeApplication app = (JibeApplication) RuntimeEnvironment.getApplication();
        // Done before the app is started and registered, so the call service finds the network it
        // needs when the call is placed.
        Host.connectWifi(app);
        users = new TwoUsers();
        Host.startRegistered(users.server, "+15550001");
        ImsModule bob = users.register("+15550002");

        // Bob's engine takes the call as it rings, and tells what its session hears
        final BlockingQueue<String> bobHears = new LinkedBlockingQueue<String>();
        final BlockingQueue<MmtelSession> bobsCalls = new LinkedBlockingQueue<MmtelSession>();
        // Runs once for each session the second user's engine receives. The listener is set before
        // start, so no callback is missed. The session is queued only after it is accepted, so
        // taking it from the queue means the call was answered.
        bob.getService(MmtelService.class).addListener((service, session) -> {
            ((MmtelSession) session).setListener(ear(bobHears));
            session.start();
            session.accept();
            bobsCalls.add((MmtelSession) session);
        });

        // The argument 5 is the category of call event codes (50006 comes back as category 5 in
        // ParcelRoundTripTest). It is given before any call is placed.
        users.listen(5);
        CallService calls = TwoUsers.connect(new CallService(app, TwoUsers.quiet()));
        // As the call screen dials: a voice call, no video source nor preview
        CallServiceResult result = calls.initiateCall("+15550002", null, null);
        // Code 0 is success; the session id it carries is the handle for the hold, resume and
        // terminate calls that follow.
        assertEquals(0, result.getCode());
        long callId = result.getSessionId();
        assertNotNull(users.next(CallEvent.CALL_STARTED));
        CallScreensJobTest.answers(bobHears);
        // Waits up to 10 seconds for the far side's listener to hand over the accepted session; on
        // a timeout poll returns null and the next line fails.
        MmtelSession bobsCall = bobsCalls.poll(10, TimeUnit.SECONDS);
        assertTrue(bobsCall.getRemoteSdp().contains("m=audio"));
        // A second call while in this one is refused, placed by her or to her
        assertEquals(101, calls.initiateCall("+15550003", null, null).getCode());
        // A third user calls the app's number during the call; the session's failure to start,
        // seen by its own listener, shows the incoming side refused it too.
        MmtelSession carols = users.register("+15550003").getService(MmtelService.class).createAudioSession("+15550001");
        carols.setAudioSdp(null);
        BlockingQueue<String> carolHears = new LinkedBlockingQueue<String>();
        carols.setListener(ear(carolHears));
        carols.start();
        assertEquals("onSessionStartFailed", carolHears.poll(10, TimeUnit.SECONDS));

        // On hold: Bob is offered the audio held, then it is resumed; only a held call resumes and
        // holding it twice fails
        assertEquals(0, calls.holdCall(callId).getCode());
        assertNotNull(users.next(CallEvent.CALL_HOLDING));
        assertNotNull(users.next(CallEvent.CALL_HOLD));
        // Holding is checked on the far side as well: the SDP it was offered marks the audio
        // send-only, and resuming turns it back to sendrecv.
        assertTrue(bobsCall.getOfferedSdp().contains("a=sendonly"));
        assertEquals(CallHoldState.HOLD, calls.getCallHoldState(callId));
        // Holding a call that is already held gives code 1, not 0, and changes nothing, so the
        // resume that follows still succeeds.
        assertEquals(1, calls.holdCall(callId).getCode());
        assertEquals(0, calls.resumeCall(callId).getCode());
        assertNotNull(users.next(CallEvent.CALL_RESUMING));
        assertNotNull(users.next(CallEvent.CALL_RESUMED));
        assertTrue(bobsCall.getOfferedSdp().contains("a=sendrecv"));

        assertEquals(0, calls.terminateCall(callId).getCode());
        assertNotNull(users.next(CallEvent.CALL_TERMINATED));
        // The app ends the call locally at once; the far side learns of it from the network, so
        // this polls until its listener reports the remote end.
        assertTrue(TwoUsers.await(() -> bobHears.contains("onSessionTerminatedByRemote")));
        assertEquals(0, calls.getActiveCalls().length);
        // An ended call is unknown
        assertEquals(9, calls.terminateCall(callId).getCode());

        // Bob calls Alice, his phone waiting for her answer: the engine tells the app of the call
        // with a broadcast, and the call she rejects is refused on his side
        MmtelSession call = bob.getService(MmtelService.class).createAudioSession("+15550001");
        call.setAudioSdp(null);
        BlockingQueue<String> callHears = new LinkedBlockingQueue<String>();
        call.setListener(ear(callHears));
        call.start();
        // Polls, because the broadcast is sent by the engine only once the far side's invite
        // arrives.
        assertTrue(TwoUsers.await(() -> incomingCall(app) != null));
        assertEquals("+15550002", incomingCall(app).getStringExtra("jibe.intent.extra.userId"));
        // The session id to reject comes from the broadcast extra; -1 is only the default when the
        // extra is missing.
        assertEquals(0, calls.rejectCall(incomingCall(app).getLongExtra("jibe.intent.extra.sessionid", -1)).getCode());
        assertEquals("onSessionStartFailed", callHears.poll(10, TimeUnit.SECONDS));
        // The start failure on the app's side carries 5 as its info.
        assertEquals(5, users.next(CallEvent.CALL_START_FAILED).getInfo());
    }

    /** @return a listener of a call that tells what the call hears */
    private static MmtelEventListener ear(BlockingQueue<String> hears) {
        // Builds a MmtelEventListener with a dynamic proxy, so every callback, whatever its
        // arguments, is recorded as its method name in the order heard; tests then compare plain
        // strings such as "onSessionStartFailed".
        return (MmtelEventListener) Proxy.newProxyInstance(CallJobTest.class.getClassLoader(),
                new Class<?>[] {MmtelEventListener.class}, (proxy, method, args) -> hears.add(method.getName()) ? null : null);
    }

    private static Intent incomingCall(JibeApplication app) {
        // Scans every broadcast the shadowed application has sent so far, oldest first, and
        // returns the first incoming-call intent, or null when none has been sent yet.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("st.jibe.intent.action.incomingCall".equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }
}
