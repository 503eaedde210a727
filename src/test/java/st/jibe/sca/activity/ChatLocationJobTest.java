/*
 * Runs a location exchange. The SIM and state preferences are written before the app starts, a
 * loop waits until the engine is registered and signed up, and Bob registers with a capability
 * provider and accepts chats into a queue. HTTPS traffic is pointed at a closed port, sharePlace
 * drives the location screen with a simulated GPS fix, and Bob's queue receives the place
 * document. Bob answers with changed coordinates; the test runs the event service the app started
 * and reads his place from the chat list and the history store. The proxy properties are global to
 * the JVM and are cleared after the test.
 */
package st.jibe.sca.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.PowerManager;
import android.widget.ListView;

import com.brasavik.rcs.core.ims.ImsModule;
import com.brasavik.rcs.core.ims.service.im.InstantMessage;
import com.brasavik.rcs.core.ims.service.im.InstantMessageSession;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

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

import st.jibe.sca.Host;
import st.jibe.sca.R;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.jsc.dataprovider.history.model.LocationSharingItem;
import st.jibe.sca.service.IncomingRcsEventService;
import st.jibe.sca.share.ShareCategory;
import st.jibe.sca.util.PhoneNumbers;
import st.jibe.sca.views.MessageInputView;
import st.jibe.sdk.filetransfer.TwoUsers;
import st.jibe.sdk.locationsharing.ims.LocationSharingProvider;
import st.jibe.sdk.rcs.RcsEngine;
import st.jibe.sdk.rcs.cache.CapabilitiesProvider;
import st.jibe.sdk.service.ServiceEngines;
import st.jibe.sdk.state.SdkState;

/**
 * Job 8 from the chat screen: Alice, registered through the stand-in network, shares with Bob the
 * place her phone reports, chosen on the location screen; Bob receives it in their chat, and the
 * place he sends back there shows on her chat screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatLocationJobTest {

    private static final String ALICE = "+15550001";
    private static final String BOB = "+15550002";

    private TwoUsers users;

    @After
    public void tearDown() {
        users.close();
        // System properties are JVM-wide; clearing the proxy settings keeps them from reaching
        // HTTPS requests of later tests in the same JVM.
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    @Test
    public void placeChosenSentAndReceived() throws Exception {
        users = new TwoUsers();
        Application context = RuntimeEnvironment.getApplication();
        // The SIM, the stored server URL and number, and the signed-up flag are all written before
        // Host.start, so the app comes up pointed at the network and signed up.
        Host.insertSim(context, ALICE);
        context.getSharedPreferences("jibe_sdk_state", Context.MODE_PRIVATE).edit()
                .putString("serverUrl", users.server.getHttpBase() + "/").putString("msisdn", ALICE).commit();
        context.getSharedPreferences("jibe_state_prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("jibe_state_prefs_signedUp", true).commit();
        JibeApplication app = Host.start();
        // She let the app skip battery optimisation and draw over others (job 1)
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        RcsEngine engine = ServiceEngines.getInstance().getRcsEngine();
        // Her number is sent again if the engine's own first provisioning cleared it meanwhile
        for (int i = 0; i < 3 && !(engine.isImsRegistered() && SdkState.isSignedUp()); i++) {
            if (!SdkState.isSignedUp()) {
                engine.getProvisioningManager().requestOtpSms(ALICE);
            }
            TwoUsers.await(() -> engine.isImsRegistered() && SdkState.isSignedUp());
        }
        assertTrue(engine.isImsRegistered() && SdkState.isSignedUp());
        // Runs the main-thread work queued during start-up.
        ShadowLooper.idleMainLooper();

        // Bob accepts every chat and keeps what comes in it
        BlockingQueue<InstantMessage> received = new LinkedBlockingQueue<InstantMessage>();
        // Bob's client announces what his configuration offers, as his engine does
        ImsModule bob = users.register(BOB);
        // Bob's capability answers come from a provider built on his configuration, so a query
        // from Alice reports what that configuration offers.
        bob.getCapabilityService().setProvider(new CapabilitiesProvider(app, users.configuration(BOB)));
        TwoUsers.acceptChats(bob, received);

        // The map image service is out of reach: its requests go to a closed loopback port
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        System.setProperty("https.proxyHost", "127.0.0.1");

        // Alice opens her chat with Bob: Share → Location
        ChatConversationActivity chat = Robolectric.buildActivity(ChatConversationActivity.class,
                PhoneNumbers.buildMessageIntent(app, BOB, 0)).setup().get();
        // Her engine has learnt over OPTIONS that Bob's client takes locations
        assertTrue(TwoUsers.await(() -> engine.getCapabilityCache().getCapabilities(BOB).isLocationPushSupported()));
        // The location screen shows where her phone is; she sends that place, and back on the chat
        // screen it is previewed and sent
        sharePlace(chat, 52.5, 13.25);
        // The map image could not be fetched: she is told, and the place goes without it
        assertEquals(app.getString(R.string.location_share_preview_loading_error), ShadowToast.getTextOfLatestToast());

        // Bob receives it in their chat
        assertTrue(TwoUsers.await(() -> !received.isEmpty()));
        // The wait saw the queue non-empty, so poll returns that message at once.
        InstantMessage message = received.poll();
        assertEquals(LocationSharingProvider.CONTENT_TYPE, message.getContentType());
        String document = new String(message.getContent(), StandardCharsets.UTF_8);
        // Latitude first, then longitude, six decimals each, separated by a space; the whole
        // document is the failure message.
        assertTrue(document, document.contains("<gml:pos>52.500000 13.250000</gml:pos>"));

        // Bob answers in their chat with his place; Android runs the service the app's receiver
        // starts for what her engine posts of it
        ((InstantMessageSession) bob.getMessagingManager().getSessions().get(0)).sendMessage(
                LocationSharingProvider.CONTENT_TYPE, document.replace("52.500000 13.250000", "48.125000 11.500000")
                        .getBytes(StandardCharsets.UTF_8));
        // The app's receiver starts the service, but Robolectric only records the start, so the
        // test waits for that intent and runs IncomingRcsEventService with it through
        // handleIntent.
        assertTrue(TwoUsers.await(() -> received(app) != null));
        Robolectric.buildIntentService(IncomingRcsEventService.class, received(app)).handleIntent();

        // His place is stored and shown on her chat screen
        ListView list = chat.chatHistory;
        // The newest item is the last in the list; the wait holds until it is a location item
        // marked incoming.
        assertTrue(TwoUsers.await(() -> list.getItemAtPosition(list.getCount() - 1) instanceof LocationSharingItem
                && ((LocationSharingItem) list.getItemAtPosition(list.getCount() - 1)).isIncoming()));
        LocationSharingItem place = (LocationSharingItem) list.getItemAtPosition(list.getCount() - 1);
        // 48.125 and 11.5 are exact in binary, so a 1e-9 tolerance checks that the replaced
        // coordinates were read back unchanged.
        assertEquals(48.125, place.getLatitude(), 1e-9);
        assertEquals(11.5, place.getLongitude(), 1e-9);
        assertEquals(BOB, place.getUserId());
        // The stored location found by the item's message id has the same id as the item the list
        // shows.
        assertEquals(place.getId(), app.getHistoryStore().getLocationByMessageId(place.getMessageId()).getId());
    }

    /**
     * Share, Location from the chat: the location screen shows the phone at that place and sends it;
     * back on the chat screen, the place is previewed and sent.
     */
    static void sharePlace(ChatConversationActivity chat, double latitude, double longitude) throws Exception {
        MessageInputView input = ChatContactCardJobTest.input(chat);
        // LOCATION_PUSH starts a screen for a result; the component check ties this helper to
        // LocationSelectionActivity.
        input.onCategorySelected(ShareCategory.LOCATION_PUSH);
        Intent selection = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(LocationSelectionActivity.class.getName(), selection.getComponent().getClassName());
        // The screen is set up before the fix is simulated, and idling the main looper then
        // delivers the fix to it.
        ActivityController<LocationSelectionActivity> screen = Robolectric.buildActivity(LocationSelectionActivity.class, selection).setup();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        // A GPS fix with 10 m accuracy, stamped with the current time.
        here.setAccuracy(10f);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) chat.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        ShadowLooper.idleMainLooper();
        screen.get().findViewById(R.id.send).performClick();
        // Send finishes the screen; its result code and intent are then handed to the chat against
        // the selection request.
        assertTrue(TwoUsers.await(() -> screen.get().isFinishing()));
        assertEquals(Activity.RESULT_OK, shadowOf(screen.get()).getResultCode());
        shadowOf(chat).receiveResult(selection, Activity.RESULT_OK, shadowOf(screen.get()).getResultIntent());
        // The preview is checked without waiting, so the chat must fill it while it handles the
        // result.
        assertTrue(input.hasPreviewMedia());
        input.findViewById(R.id.button_send).performClick();
    }

    /** The start of the app's event service for a received location, once its receiver asked for it. */
    private static Intent received(Application app) {
        // Matched by action rather than component; returns null until the receiver has started the
        // service.
        for (Intent started : shadowOf(app).getAllStartedServices()) {
            if ("st.jibe.intent.action.locationReceived".equals(started.getAction())) {
                return started;
            }
        }
        return null;
    }
}
