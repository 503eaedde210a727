/*
 * Runs the engine against the network server from stubs/network. startNetwork starts the server,
 * optionally with OTP sign-up. startEngine prepares the device state, points the app's settings at
 * the server, and creates the engine service; registerEngine chains both and waits for IMS
 * registration. One test walks through the sign-up screen with an SMS code read back from the
 * server. The other tests check that a bound client sees the registration and that a message sent
 * from the engine reaches a second module configured from the server's own document. stop tears
 * down in reverse order: the other module, then the engine, then the server.
 */
package st.jibe.sdk.rcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.brasavik.rcs.core.ims.ImsModule;
import com.brasavik.rcs.core.ims.service.im.InstantMessage;
import com.brasavik.rcs.core.ims.service.im.InstantMessageListener;
import com.brasavik.rcs.core.ims.service.im.InstantMessageSession;
import com.brasavik.rcs.core.ims.service.sharing.transfer.ContentSharingTransferSession;
import com.brivavex.rcs.core.TerminationReason;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import host.network.NetworkServer;
import st.jibe.sca.Host;
import st.jibe.sca.R;
import st.jibe.sdk.client.JibeServiceListener;
import st.jibe.sdk.client.ims.IImsConnectionTracker;
import st.jibe.sdk.client.ims.ImsConnectionTrackerService;
import st.jibe.sdk.client.permissions.Permissions;
import st.jibe.sdk.rcs.provisioning.ConfigStore;
import st.jibe.sdk.service.JibeService;
import st.jibe.sdk.service.ServiceEngines;
import st.jibe.sdk.signup.activity.VerificationActivity;
import st.jibe.sdk.state.SdkState;

/**
 * The engine against the stand-in network (stubs/network): sign-up and provisioning from the
 * address in the app's settings, registration, and a message between two users' engines.
 */
@RunWith(RobolectricTestRunner.class)
public class RcsEngineNetworkTest {

    private static final String NUMBER = "+16502530000";
    private static final String OTHER_NUMBER = "+16502530001";

    /**
     * Each Robolectric test gets its own application, so settings and preferences written by one
     * test are not seen by the next.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private NetworkServer server;
    private ServiceController<JibeService> engineService;
    /**
     * Set only by the messaging test, and stopped in stop.
     */
    private ImsModule other;

    /** The network from its settings file, on free ports */
    private void startNetwork(boolean otp) throws Exception {
        File file = new File("stubs/network/network.properties");
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            p.load(in);
        }
        // Port 0 for every listener, so the fixed ports in the file are not used; the real base
        // comes from server.getHttpBase().
        for (String port : new String[] { "sip.port", "http.port", "ping.tcp.port", "stun.port" }) {
            p.setProperty(port, "0");
        }
        // Sets whether the configuration server requires sign-up by one-time code: true for the
        // sign-up test, false in registerEngine.
        p.setProperty("acs.otp", String.valueOf(otp));
        // The settings directory is resolved from the file's absolute path, so it does not depend
        // on how the path was written.
        server = NetworkServer.start(NetworkServer.Settings.from(p, file.getAbsoluteFile().getParentFile()));
    }

    /**
     * The device (its SIM, battery and the engine process, the permissions the user granted), the
     * app's setting of the configuration server's address, and the engine service as Android
     * creates it.
     */
    private void startEngine() throws Exception {
        // Each test is a new engine process: an engine that an earlier test in this JVM left
        // running (its provisioning waiting for a SIM) is dropped
        java.lang.reflect.Field engines = ServiceEngines.class.getDeclaredField("instance");
        // The private static field is cleared by reflection, so ServiceEngines.getInstance()
        // builds a new engine for this test.
        engines.setAccessible(true);
        engines.set(null, null);
        shadowOf(app).grantPermissions(Permissions.extendedPermissions);
        // The single running process is named with the ":jibe.sdk" suffix and has this pid, as in
        // TwoUsers.startEngine.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(
                new ActivityManager.RunningAppProcessInfo(app.getPackageName() + ":jibe.sdk", android.os.Process.myPid(), null)));
        Host.insertSim(app, NUMBER);
        // commit writes synchronously, so the address, with its trailing slash, is stored before
        // the service is created below and reads it.
        app.getSharedPreferences("jibe_sdk_state", Context.MODE_PRIVATE).edit()
                .putString("serverUrl", server.getHttpBase() + "/").commit();
        engineService = Robolectric.buildService(JibeService.class).create();
    }

    /** Starts the engine and signs up with the number the sign-up screen submits */
    private RcsEngine registerEngine() throws Exception {
        startNetwork(false);
        startEngine();
        // Taken from the singleton that was just reset, so this is the engine the new service
        // made.
        RcsEngine engine = ServiceEngines.getInstance().getRcsEngine();
        Host.awaitProvisioned(engine);
        // The code is requested only after provisioning is awaited, with the same number as the
        // SIM.
        engine.getProvisioningManager().requestOtpSms(NUMBER);
        waitFor(engine::isImsRegistered);
        return engine;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each idle, so it may pass at once. It allows 150 tries
        // 100 ms apart, about 15 s, then fails the test.
        for (int i = 0; i < 150; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        fail("timed out");
    }

    /**
     * Reads what the server sent by SMS to that number as trimmed text; the sign-up test treats an
     * empty string as "nothing sent". The "+" is left as it is, since it is literal in a path.
     */
    private String outbox(String msisdn) throws Exception {
        try (InputStream in = new URL(server.getHttpBase() + "/sms/" + msisdn).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
    }

    @After
    public void stop() throws Exception {
        if (other != null) {
            // Stopped first, while the server can still answer it.
            other.stop(TerminationReason.SHUTDOWN);
        }
        if (engineService != null) {
            // The module is fetched before destroy, and the test then waits until it has stopped,
            // so no engine is still running when the server goes down.
            ImsModule module = ServiceEngines.getInstance().getRcsEngine().getImsModule();
            engineService.destroy();
            if (module != null) {
                waitFor(() -> !module.isStarted());
            }
        }
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void signUpByOneTimeCodeStoresTheServersConfiguration() throws Exception {
        startNetwork(true);
        startEngine();
        // Provisioning finds no verified number and opens the sign-up
        Intent[] signup = new Intent[1];
        // getNextStartedActivity takes the intent off the list, so it is stored in the array the
        // moment one appears.
        waitFor(() -> (signup[0] = shadowOf(app).getNextStartedActivity()) != null);
        // A setting the user chose before signing up
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("autoAcceptFileTransfers", true).commit();
        VerificationActivity screen = Robolectric.buildActivity(VerificationActivity.class, signup[0]).setup().get();
        EditText number = screen.findViewById(R.id.number_edit);

        number.setText("12");
        screen.findViewById(R.id.input_number_ok_btn).performClick();
        // A number that isn't one is refused with a dialog, and no code is sent
        assertNotNull(shadowOf(screen).getLastShownDialogId());
        // No SMS was sent to "12", so its outbox reads as empty.
        assertEquals("", outbox("12"));

        number.setText(NUMBER);
        screen.findViewById(R.id.input_number_ok_btn).performClick();
        String[] sms = new String[1];
        // outbox throws checked exceptions, which a BooleanSupplier cannot, so they are rethrown
        // as AssertionError.
        waitFor(() -> {
            try {
                return !(sms[0] = outbox(NUMBER)).isEmpty();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // No SMS reaches the screen in time, so the user types the code the server sent
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        ((EditText) screen.findViewById(R.id.code_edit)).setText(sms[0].split(" ")[1]);
        screen.findViewById(R.id.input_code_ok_btn).performClick();
        waitFor(screen::isFinishing);

        assertEquals(NUMBER, SdkState.getInstance().getMsisdn());
        // The screen clears only its own state, not the user's settings
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("autoAcceptFileTransfers", false));
        assertEquals("sip:" + NUMBER + "@127.0.0.1", new ConfigStore(app).load().getIdentity());
        // The engine registers with the configuration it stored
        waitFor(ServiceEngines.getInstance().getRcsEngine()::isImsRegistered);
    }

    @Test
    public void engineRegistersThroughTheNetworkAndABoundClientSeesIt() throws Exception {
        RcsEngine engine = registerEngine();
        // The binder is registered for the IImsConnectionTracker action the same way
        // TwoUsers.startEngine does it, using the binder onBind returns.
        Intent intent = new Intent(IImsConnectionTracker.class.getName()).setPackage(app.getPackageName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, JibeService.class), engineService.get().onBind(intent));
        ImsConnectionTrackerService client = new ImsConnectionTrackerService(app, new JibeServiceListener() {
            public void handleServiceConnected(String serviceName) {
            }

            public void handleServiceDisconnected(String serviceName) {
            }

            public void handleServiceConnectFailed(String serviceName, ConnectFailedReason reason) {
            }
        });
        assertTrue(client.connect());
        // Idling the looper delivers onServiceConnected; only after that can the client answer the
        // queries below.
        ShadowLooper.idleMainLooper();

        assertTrue(client.isRegistered());
        // The client is expected to report state 40100, while the engine's own registration
        // manager agrees separately.
        assertEquals(40100, client.getRegistrationState().getState());
        assertTrue(engine.getImsModule().getRegistrationManager().isRegistered());
    }

    @Test
    public void messageFromOneUsersEngineReachesTheOthers() throws Exception {
        RcsEngine engine = registerEngine();
        // The second user: an engine of its own, configured by the document the server serves it
        BlockingQueue<InstantMessage> received = new LinkedBlockingQueue<InstantMessage>();
        // The configuration document the server serves for the second number, with its "+" sent as
        // %2B.
        try (InputStream in = new URL(server.getHttpBase() + "/?msisdn=%2B" + OTHER_NUMBER.substring(1)).openStream()) {
            // Assigned to the field inside the try, so stop still stops this module if a later
            // step fails.
            other = new ImsModule(new ImsModule.ImsModuleListener() {
                public void onStarted() {
                }

                public void onStartFailed(TerminationReason reason) {
                }

                public void onStopped(TerminationReason reason) {
                }

                public void onSuspended() {
                }
            }, null, ConfigStore.parse(in));
        }
        other.getMessagingManager().addListener(new InstantMessageListener() {
            public void onMessageReceived(InstantMessage message) {
                received.add(message);
            }

            public void onSessionInvitation(InstantMessageSession session) {
            }

            public void onFileTransferInvitation(ContentSharingTransferSession session) {
            }

            public void onImageSharingInvitation(ContentSharingTransferSession session) {
            }

            public void onGroupSessionInvitation(InstantMessageSession session) {
            }
        });
        other.enable();
        other.start();
        // The registration manager is null-checked first, so the wait doesn't throw before the
        // module has made one.
        waitFor(() -> other.getRegistrationManager() != null && other.getRegistrationManager().isRegistered());

        // Sent without opening a session, so the message arrives through the listener's own
        // onMessageReceived.
        engine.getImsModule().getMessagingManager().sendMessage(OTHER_NUMBER, "text/plain", "Hello".getBytes(StandardCharsets.UTF_8));

        InstantMessage message = received.poll(10, TimeUnit.SECONDS);
        assertNotNull(message);
        assertEquals("Hello", message.getText());
        // The sender is a URI, so the check only needs it to contain the engine's number.
        assertTrue(message.getSender().contains(NUMBER));
    }
}
