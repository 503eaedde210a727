/*
 * Places and answers voice calls between Alice, the app under test, and Bob, a second user
 * registered through TwoUsers whose engine is driven directly. Bob's MmtelService listener starts,
 * accepts and queues each call. A reflective proxy records every event his sessions report into
 * bobHears, which the test polls in order. Android's part is done by hand: runInCallService runs
 * the in-call service for the commands the app starts, and the incoming call is handed to
 * IncomingRcsEventService before the ringing screen is built from the intent it starts.
 * startAlice, callBobFromProfile, answers, announceInCall and runInCallService are public for
 * other tests.
 */
package st.jibe.sca.activity.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.view.View;
import android.widget.TextView;

import com.brasavik.rcs.core.ims.ImsModule;
import com.brasavik.rcs.core.ims.service.SessionState;
import com.brasavik.rcs.core.ims.service.capability.Capabilities;
import com.brivavex.rcs.core.ims.service.mmtel.MmtelEventListener;
import com.brivavex.rcs.core.ims.service.mmtel.MmtelService;
import com.brivavex.rcs.core.ims.service.mmtel.MmtelSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import st.jibe.sca.Host;
import st.jibe.sca.R;
import st.jibe.sca.activity.CallActivity;
import st.jibe.sca.activity.ChatConversationActivity;
import st.jibe.sca.activity.ContactProfileActivity;
import st.jibe.sca.activity.IncomingCallActivity;
import st.jibe.sca.app.AppServices;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.fragments.ContactsTabFragmentTest;
import st.jibe.sca.service.InCallService;
import st.jibe.sca.service.IncomingRcsEventService;
import st.jibe.sca.util.PhoneNumbers;
import st.jibe.sdk.client.call.CallService;
import st.jibe.sdk.filetransfer.TwoUsers;

/**
 * Job 11 from the screens: Alice calls Bob, another user of the stand-in network, from his contact
 * profile; the call screen shows the call connected, its duration and the image button of the
 * in-call service; Bob holds and resumes, the screen shows the hold meanwhile; a second call from
 * the chat screen's menu is refused; she ends it and both sides end. Bob calls Alice: the incoming
 * call screen rings, she accepts and the call screen connects.
 */
@RunWith(RobolectricTestRunner.class)
public class CallScreensJobTest {

    /**
     * A duration of two digits each for hours, minutes and seconds, such as 00:01:07;
     * String.matches needs the whole text to match, so any extra text fails.
     */
    private static final String DURATION = "\\d\\d:\\d\\d:\\d\\d";

    private TwoUsers users;

    /**
     * Kept across polls so that runInCallService creates the service once and later commands go to
     * the same instance.
     */
    private InCallService inCall;

    @After
    public void tearDown() {
        users.close();
    }

    @Test
    public void callsPlacedFromTheProfileAndAcceptedFromTheRingingScreenConnect() throws Exception {
        users = new TwoUsers();
        JibeApplication app = startAlice(users);
        ImsModule bob = users.register("+15550002");
        announceInCall(bob);
        // What Bob's side of each call hears
        BlockingQueue<String> bobHears = new LinkedBlockingQueue<String>();
        // Every method called on the proxy adds its name to bobHears and returns null, so the
        // queue holds Bob's listener events in the order they came.
        MmtelEventListener bobsEar = (MmtelEventListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {MmtelEventListener.class}, (proxy, method, args) -> bobHears.add(method.getName()) ? null : null);

        // Bob's engine takes the call as it rings
        BlockingQueue<MmtelSession> bobsCalls = new LinkedBlockingQueue<MmtelSession>();
        // Each call reaching Bob gets the recording listener, is started and accepted, then queued
        // so the test can later hold and resume it.
        bob.getService(MmtelService.class).addListener((service, session) -> {
            ((MmtelSession) session).setListener(bobsEar);
            session.start();
            session.accept();
            bobsCalls.add((MmtelSession) session);
        });
        // Dialling starts when the call screen is set up, so Bob's events may already be arriving
        // while the lines below wait for them.
        ActivityController<CallActivity> controller = callBobFromProfile(app);
        CallActivity screen = controller.get();
        answers(bobHears);
        connects(screen);
        TextView status = screen.findViewById(R.id.status);
        assertTrue(counts(status));
        CallService calls = AppServices.getInstance().getCallService();
        // Alice's history must link the one active call to Bob's number.
        assertEquals("+15550002", app.getHistoryStore().getFirstVCardForSession(calls.getActiveCalls()[0]).getUserId());
        // The in-call service follows the call (Android runs it for the app's broadcast): the image button shows
        View imageButton = screen.findViewById(R.id.btn_image_share);
        // Each poll runs any service commands started so far and keeps the service in the field;
        // the image button can only appear after the in-call service has handled its commands.
        assertTrue(TwoUsers.await(() -> (inCall = runInCallService(app, inCall)) != null
                && imageButton.getVisibility() == View.VISIBLE));

        // Bob holds the call: Alice's engine takes it before her screen runs again (as on a busy
        // phone), then the screen says so while it lasts; he resumes and both sides stay in the call
        MmtelSession bobsCall = bobsCalls.poll(10, TimeUnit.SECONDS);
        long callId = calls.getActiveCalls()[0];
        TextView onHold = screen.findViewById(R.id.call_on_hold_message);
        // Bob's hold must be confirmed on his side as updating, then updated.
        bobsCall.holdCall();
        assertEquals("onSessionUpdating", bobHears.poll(10, TimeUnit.SECONDS));
        assertEquals("onSessionUpdated", bobHears.poll(10, TimeUnit.SECONDS));
        // Polls up to 200 times at 50 ms, 10 s in all, for Alice's call service to mark the call
        // held by Bob. The loop ends silently either way, and the next assertion catches a
        // failure.
        for (int i = 0; i < 200 && !calls.isHeldByRemote(callId); i++) {
            Thread.sleep(50);
        }
        assertTrue(TwoUsers.await(() -> onHold.getVisibility() == View.VISIBLE));
        assertEquals(app.getString(R.string.call_on_hold), onHold.getText().toString());
        // Resuming gives the same pair of events; the hold message must go away while the duration
        // keeps counting and Bob's session stays running.
        bobsCall.resumeCall();
        assertEquals("onSessionUpdating", bobHears.poll(10, TimeUnit.SECONDS));
        assertEquals("onSessionUpdated", bobHears.poll(10, TimeUnit.SECONDS));
        assertTrue(TwoUsers.await(() -> onHold.getVisibility() != View.VISIBLE));
        assertTrue(counts(status));
        assertEquals(1, calls.getActiveCalls().length);
        assertEquals(SessionState.RUNNING, bobsCall.getSessionState());

        // Calling him again from the chat screen's menu while in the call only says a call is in progress
        ChatConversationActivity chat = Robolectric.buildActivity(ChatConversationActivity.class,
                PhoneNumbers.buildMessageIntent(app, "+15550002", 0)).setup().get();
        shadowOf(chat).clickMenuItem(R.id.menu_conversation_free_call);
        // The chat's call intent is delivered to the running call screen as a new intent, which
        // must refuse it with a toast and leave one active call.
        controller.newIntent(shadowOf(chat).getNextStartedActivity());
        assertEquals(app.getString(R.string.call_start_failed_in_progress), ShadowToast.getTextOfLatestToast());
        assertEquals(1, calls.getActiveCalls().length);

        // Alice ends the call: Bob's side ends, the screen shows it ended and closes
        screen.findViewById(R.id.btn_end_call).performClick();
        assertEquals("onSessionTerminatedByRemote", bobHears.poll(10, TimeUnit.SECONDS));
        // call_ended is formatted with an empty argument, which is the text shown right after the
        // call ends.
        assertEquals(app.getString(R.string.call_ended, ""), status.getText().toString());
        assertEquals(0, calls.getActiveCalls().length);
        // One second of looper time lets the screen's delayed close run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(screen.isFinishing());

        // Bob calls Alice, his phone waiting for her to answer
        shadowOf(app).clearStartedServices();
        // Bob's engine dials Alice directly, with no audio SDP, and his events go to the same
        // recorder.
        MmtelSession call = bob.getService(MmtelService.class).createAudioSession("+15550001");
        call.setAudioSdp(null);
        call.setListener(bobsEar);
        call.start();
        // Android runs the app's incoming event service for the engine's broadcast; it shows the
        // incoming call screen
        Intent incoming;
        // Started services are read until the incoming-call action appears, each round waiting for
        // the next one to be started.
        do {
            assertTrue(TwoUsers.await(() -> shadowOf(app).peekNextStartedService() != null));
            incoming = shadowOf(app).getNextStartedService();
        } while (!"st.jibe.intent.action.incomingCall".equals(incoming.getAction()));
        // handleIntent runs the service's work on the test thread, and that work starts the
        // ringing screen.
        Robolectric.buildIntentService(IncomingRcsEventService.class, incoming).handleIntent();
        IncomingCallActivity ringing = Robolectric.buildActivity(IncomingCallActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // Alice accepts: the call screen answers it and shows it connected
        ringing.findViewById(R.id.incoming_voip_call_accept).performClick();
        assertTrue(ringing.isFinishing());
        CallActivity answering = Robolectric.buildActivity(CallActivity.class,
                shadowOf(ringing).getNextStartedActivity()).setup().get();
        assertEquals("onSessionAccepted", bobHears.poll(10, TimeUnit.SECONDS));
        assertEquals("onSessionStarted", bobHears.poll(10, TimeUnit.SECONDS));
        connects(answering);
        assertTrue(counts(answering.findViewById(R.id.status)));
    }

    /**
     * Alice's phone on Wi-Fi (calls are authorised there), past the battery and overlay prompts
     * (job 1), signed up and registered on the network, her engine's providers its own (jobs 2, 3)
     */
    public static JibeApplication startAlice(TwoUsers users) throws Exception {
        // Wi-Fi, overlay permission and ignored battery optimisation are set before
        // Host.startRegistered, so they are in place when the start checks them.
        JibeApplication app = (JibeApplication) RuntimeEnvironment.getApplication();
        Host.connectWifi(app);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        Host.startRegistered(users.server, "+15550001");
        app.isStPackage();
        return app;
    }

    /** The voice call button of Bob's profile opens the call screen, which dials him */
    public static ActivityController<CallActivity> callBobFromProfile(JibeApplication app) {
        // Bob is added as a contact and his profile is opened with that contact's intent; the
        // voice call button is looked up by the id R.string.cd_profile_voip_button.
        ContactProfileActivity profile = Robolectric.buildActivity(ContactProfileActivity.class, PhoneNumbers
                .buildContactIntent(app, "+15550002", ContactsTabFragmentTest.addContact(app, "Bob Roe", "+15550002")))
                .setup().get();
        profile.findViewById(R.string.cd_profile_voip_button).performClick();
        // The controller is returned rather than the activity, so callers can deliver new intents
        // to the same call screen.
        return Robolectric.buildActivity(CallActivity.class, shadowOf(profile).getNextStartedActivity()).setup();
    }

    /** The call screen shows the call connected a moment (2.5 s) after the engine tells it started */
    private static void connects(CallActivity screen) throws Exception {
        // Waits until the screen's handler has a message with what 2 queued, then advances the
        // main looper 3 s, past the 2.5 s wait, so that message runs.
        assertTrue(TwoUsers.await(() -> screen.getHandler().hasMessages(2)));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
    }

    /** The call's duration shows and counts on */
    private static boolean counts(TextView status) throws Exception {
        // First waits for any duration to show, then records it and waits for a different one; a
        // clock that does not move makes this return false instead of failing here.
        assertTrue(TwoUsers.await(() -> status.getText().toString().matches(DURATION)));
        String shown = status.getText().toString();
        return TwoUsers.await(() -> status.getText().toString().matches(DURATION) && !status.getText().toString().equals(shown));
    }

    /** The call is answered on Bob's side: it hears it accepted, then started */
    public static void answers(BlockingQueue<String> hears) throws Exception {
        assertEquals("onSessionAccepted", hears.poll(10, TimeUnit.SECONDS));
        assertEquals("onSessionStarted", hears.poll(10, TimeUnit.SECONDS));
    }

    /** Bob's client answers Alice's capability queries as his engine does in a call with her: voice calls, image share */
    public static void announceInCall(ImsModule bob) {
        Capabilities offered = new Capabilities();
        offered.setMMTelVoiceCallSupported(true);
        offered.setImageSharingSupported(true);
        TwoUsers.announce(bob, offered);
    }

    /**
     * Android's part for the app's started services: the in-call service is created for the first
     * command the app starts it with, then runs each command; the others are passed over.
     *
     * @return the in-call service, once it runs
     */
    public static InCallService runInCallService(Application app, InCallService running) {
        // Drains every started service intent; intents for other components are consumed and
        // dropped, so later reads do not see them.
        for (Intent command = shadowOf(app).getNextStartedService(); command != null; command = shadowOf(app).getNextStartedService()) {
            if (new ComponentName(app, InCallService.class).equals(command.getComponent())) {
                if (running == null) {
                    // Created only on the first command, from that command's intent; later calls
                    // reuse the instance passed back in.
                    running = Robolectric.buildService(InCallService.class, command).create().get();
                }
                // Every command, the first included, is passed to onStartCommand with flags 0 and
                // start id 1.
                running.onStartCommand(command, 0, 1);
            }
        }
        return running;
    }
}
