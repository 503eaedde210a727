package st.jibe.sca.activity.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.widget.TextView;

import com.brasavik.rcs.core.ims.ImsModule;
import com.brivavex.rcs.core.ims.service.mmtel.MmtelEventListener;
import com.brivavex.rcs.core.ims.service.mmtel.MmtelService;
import com.brivavex.rcs.core.ims.service.mmtel.MmtelSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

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
import st.jibe.sca.service.IncomingRcsEventService;
import st.jibe.sca.util.PhoneNumbers;
import st.jibe.sdk.call.mmtel.CallProvider;
import st.jibe.sdk.client.call.CallService;
import st.jibe.sdk.filetransfer.TwoUsers;
import st.jibe.sdk.service.ServiceEngines;
import st.jibe.sdk.state.SdkState;

/**
 * Job 11 from the screens: Alice calls Bob, another user of the stand-in network, from his contact
 * profile; the call screen shows the call connected and its duration (a second call from the chat
 * screen's menu is refused meanwhile), she ends it and both sides end. Bob calls Alice: the incoming call screen rings, she accepts and the call screen connects.
 */
@RunWith(RobolectricTestRunner.class)
public class CallScreensJobTest {

    private TwoUsers users;

    @After
    public void tearDown() {
        users.close();
    }

    @Test
    public void callsPlacedFromTheProfileAndAcceptedFromTheRingingScreenConnect() throws Exception {
        JibeApplication app = Host.start();
        // On Wi-Fi (calls are authorised there), signed up, past the battery and overlay prompts (jobs 1, 2)
        Host.connectWifi(app);
        app.getSharedPreferences("jibe_state_prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("jibe_state_prefs_signedUp", true).commit();
        app.isStPackage();
        SdkState.getInstance().setMsisdn("+15550001");
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        users = new TwoUsers();
        ImsModule alice = users.register("+15550001");
        ImsModule bob = users.register("+15550002");
        // Alice's engine, its call provider joined as RcsEngine joins it when her module has started
        ServiceEngines engines = ServiceEngines.getInstance();
        ReflectionHelpers.setField(engines.getRcsEngine(), "imsModule", alice);
        CallProvider provider = new CallProvider(app, alice.getService(MmtelService.class), engines.getCallEngine(),
                engines.getRcsEngine().getCapabilityCache());
        alice.getService(MmtelService.class).addListener(provider);
        engines.getCallEngine().registerProvider(provider);
        ShadowLooper.idleMainLooper();
        // What Bob's side of each call hears
        BlockingQueue<String> bobHears = new LinkedBlockingQueue<String>();
        MmtelEventListener bobsEar = (MmtelEventListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {MmtelEventListener.class}, (proxy, method, args) -> bobHears.add(method.getName()) ? null : null);

        // Bob's engine takes the call as it rings
        bob.getService(MmtelService.class).addListener((service, session) -> {
            ((MmtelSession) session).setListener(bobsEar);
            session.start();
            session.accept();
        });
        // The voice call button of Bob's profile opens the call screen, which dials him
        ContactProfileActivity profile = Robolectric.buildActivity(ContactProfileActivity.class, PhoneNumbers
                .buildContactIntent(app, "+15550002", ContactsTabFragmentTest.addContact(app, "Bob Roe", "+15550002")))
                .setup().get();
        profile.findViewById(R.string.cd_profile_voip_button).performClick();
        ActivityController<CallActivity> controller = Robolectric.buildActivity(CallActivity.class,
                shadowOf(profile).getNextStartedActivity()).setup();
        CallActivity screen = controller.get();
        assertEquals("onSessionAccepted", bobHears.poll(10, TimeUnit.SECONDS));
        assertEquals("onSessionStarted", bobHears.poll(10, TimeUnit.SECONDS));
        // Connected a moment (2.5 s) after the engine tells it started: the duration counts up
        TextView status = screen.findViewById(R.id.status);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(TwoUsers.await(() -> status.getText().toString().startsWith("00:00:0")));
        CallService calls = AppServices.getInstance().getCallService();
        assertEquals("+15550002", app.getHistoryStore().getFirstVCardForSession(calls.getActiveCalls()[0]).getUserId());

        // Calling him again from the chat screen's menu while in the call only says a call is in progress
        ChatConversationActivity chat = Robolectric.buildActivity(ChatConversationActivity.class,
                PhoneNumbers.buildMessageIntent(app, "+15550002", 0)).setup().get();
        shadowOf(chat).clickMenuItem(R.id.menu_conversation_free_call);
        controller.newIntent(shadowOf(chat).getNextStartedActivity());
        assertEquals(app.getString(R.string.call_start_failed_in_progress), ShadowToast.getTextOfLatestToast());
        assertEquals(1, calls.getActiveCalls().length);

        // Alice ends the call: Bob's side ends, the screen shows it ended and closes
        screen.findViewById(R.id.btn_end_call).performClick();
        assertEquals("onSessionTerminatedByRemote", bobHears.poll(10, TimeUnit.SECONDS));
        assertEquals(app.getString(R.string.call_ended, ""), status.getText().toString());
        assertEquals(0, calls.getActiveCalls().length);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(screen.isFinishing());

        // Bob calls Alice, his phone waiting for her to answer (32 s, not the 2.5 s of quick answers)
        shadowOf(app).clearStartedServices();
        bob.getCore().getSipConfiguration().baseTimeout = 500;
        MmtelSession call = bob.getService(MmtelService.class).createAudioSession("+15550001");
        call.setAudioSdp(null);
        call.setListener(bobsEar);
        call.start();
        // Android runs the app's incoming event service for the engine's broadcast; it shows the
        // incoming call screen
        Intent incoming;
        do {
            assertTrue(TwoUsers.await(() -> shadowOf(app).peekNextStartedService() != null));
            incoming = shadowOf(app).getNextStartedService();
        } while (!"st.jibe.intent.action.incomingCall".equals(incoming.getAction()));
        Robolectric.buildIntentService(IncomingRcsEventService.class, incoming).handleIntent();
        IncomingCallActivity ringing = Robolectric.buildActivity(IncomingCallActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // Alice accepts: the call screen answers it and shows it connected
        ringing.findViewById(R.id.incoming_voip_call_accept).performClick();
        assertTrue(ringing.isFinishing());
        screen = Robolectric.buildActivity(CallActivity.class, shadowOf(ringing).getNextStartedActivity()).setup().get();
        assertEquals("onSessionAccepted", bobHears.poll(10, TimeUnit.SECONDS));
        assertEquals("onSessionStarted", bobHears.poll(10, TimeUnit.SECONDS));
        TextView answered = screen.findViewById(R.id.status);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(TwoUsers.await(() -> answered.getText().toString().startsWith("00:00:0")));
    }
}
