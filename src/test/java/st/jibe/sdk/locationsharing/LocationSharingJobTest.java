package st.jibe.sdk.locationsharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.brasavik.rcs.core.ims.ImsModule;
import com.brasavik.rcs.core.ims.service.MessagingService;
import com.brasavik.rcs.core.ims.service.im.InstantMessage;
import com.brivavex.rcs.core.ims.service.location.LocationService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import st.jibe.sdk.chatsession.ims.ImsChatSessionProvider;
import st.jibe.sdk.client.chatsession.ChatSessionService;
import st.jibe.sdk.client.chatsession.ChatSessionServiceResult;
import st.jibe.sdk.client.locationsharing.LocationInformation;
import st.jibe.sdk.client.locationsharing.LocationSharingResult;
import st.jibe.sdk.client.locationsharing.LocationSharingService;
import st.jibe.sdk.filetransfer.TwoUsers;
import st.jibe.sdk.locationsharing.ims.LocationSharingProvider;
import st.jibe.sdk.service.ServiceEngines;
import st.jibe.sdk.sync.service.JibeApplication;

/**
 * A location pushed by the app's client service through the engine, in the chat session with
 * another user of the stand-in network, who receives it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = JibeApplication.class)
public class LocationSharingJobTest {

    private TwoUsers users;

    @After
    public void tearDown() {
        users.close();
    }

    @Test
    public void locationPushedIsReceived() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TwoUsers.startEngine();
        users = new TwoUsers();
        ImsModule alice = users.register("+15550001");
        ImsModule bob = users.register("+15550002");

        // Alice's engine, its providers joined as RcsEngine joins them when her module has started
        ServiceEngines engines = ServiceEngines.getInstance();
        MessagingService messaging = alice.getService(MessagingService.class);
        ImsChatSessionProvider chats = new ImsChatSessionProvider(app, alice.getMessagingManager(), messaging,
                engines.getChatSessionEngine(), engines.getRcsEngine().getCapabilityCache());
        engines.getChatSessionEngine().registerProvider(chats);
        engines.getLocationSharingEngine().registerProvider(
                new LocationSharingProvider(app, engines.getLocationSharingEngine(), alice.getService(LocationService.class), messaging, chats));

        // Bob accepts every chat and keeps what comes in it
        final BlockingQueue<InstantMessage> received = new LinkedBlockingQueue<InstantMessage>();
        TwoUsers.acceptChats(bob, received);

        LocationSharingService locations = TwoUsers.connect(new LocationSharingService(app, TwoUsers.quiet()));
        ChatSessionService chat = TwoUsers.connect(new ChatSessionService(app, TwoUsers.quiet()));
        users.listen(7);
        LocationInformation place = new LocationInformation();
        place.setLabel("Harbour");
        place.setLatitude(52.5);
        place.setLongitude(13.25);
        place.setRadius(10);

        // A number nobody has registered on the network takes no chat, so nothing is pushed
        assertEquals(9, locations.pushLocation("+15550009", place).getCode());

        ChatSessionServiceResult started = chat.startChatSession("+15550002", null);
        assertNotNull(users.next(70001));
        LocationSharingResult pushed = locations.pushLocation("+15550002", place);
        assertEquals(started.getSessionId(), pushed.getSessionId());
        assertEquals(0, pushed.getCode());

        InstantMessage message = received.poll(10, TimeUnit.SECONDS);
        assertNotNull(message);
        assertEquals(LocationSharingProvider.CONTENT_TYPE, message.getContentType());
        String document = new String(message.getContent(), StandardCharsets.UTF_8);
        assertTrue(document, document.contains("label=\"Harbour\"") && document.contains("<gml:pos>52.500000 13.250000</gml:pos>"));
    }
}
