/*
 * Tests pushing a location from the app to another registered user. Alice's app is started
 * registered on the network, and Bob is registered through TwoUsers with every chat accepted. The
 * app's location and chat client services are connected, and events of category 7 are subscribed
 * to. A push to an unregistered number is expected to return code 9. A push after a chat session
 * has started is expected to return code 0 with that session's id, and Bob's queue should then
 * receive a message of the provider's content type whose document carries the label and the
 * coordinates.
 */
package st.jibe.sdk.locationsharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.brasavik.rcs.core.ims.ImsModule;
import com.brasavik.rcs.core.ims.service.im.InstantMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import st.jibe.sca.Host;
import st.jibe.sdk.client.chatsession.ChatSessionService;
import st.jibe.sdk.client.chatsession.ChatSessionServiceResult;
import st.jibe.sdk.client.locationsharing.LocationInformation;
import st.jibe.sdk.client.locationsharing.LocationSharingResult;
import st.jibe.sdk.client.locationsharing.LocationSharingService;
import st.jibe.sdk.filetransfer.TwoUsers;
import st.jibe.sdk.locationsharing.ims.LocationSharingProvider;

/**
 * Job 8: a location pushed by the app's client service through the engine (registered from the
 * app's start, with the chat and location providers it makes itself), in the chat session with
 * another user of the stand-in network, who receives it.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationSharingJobTest {

    private TwoUsers users;

    @After
    public void tearDown() {
        // users is assigned first thing in the test, so close stops Bob's module and the server.
        users.close();
    }

    @Test
    public void locationPushedIsReceived() throws Exception {
        // Alice's app, registered; Bob a phone of the same network
        users = new TwoUsers();
        // Alice's side is the whole app, started against the server; Bob is only an IMS module.
        Application app = Host.startRegistered(users.server, "+15550001");
        ImsModule bob = users.register("+15550002");

        // Bob accepts every chat and keeps what comes in it
        final BlockingQueue<InstantMessage> received = new LinkedBlockingQueue<InstantMessage>();
        // Set up before any chat starts, so Bob accepts Alice's session and the pushed location
        // lands in received.
        TwoUsers.acceptChats(bob, received);

        LocationSharingService locations = TwoUsers.connect(new LocationSharingService(app, TwoUsers.quiet()));
        ChatSessionService chat = TwoUsers.connect(new ChatSessionService(app, TwoUsers.quiet()));
        // The subscription is made before the chat starts, because events posted earlier never
        // reach the queue and next would then wait out its 10 s.
        users.listen(7);
        LocationInformation place = new LocationInformation();
        place.setLabel("Harbour");
        place.setLatitude(52.5);
        place.setLongitude(13.25);
        place.setRadius(10);

        // A number nobody has registered on the network takes no chat, so nothing is pushed
        assertEquals(9, locations.pushLocation("+15550009", place).getCode());

        // The session is started with no first message, so the only message Bob should get is the
        // pushed location.
        ChatSessionServiceResult started = chat.startChatSession("+15550002", null);
        // Waits up to 10 s for event 70001 and drops any other events that come first.
        assertNotNull(users.next(70001));
        LocationSharingResult pushed = locations.pushLocation("+15550002", place);
        // The push reuses the open chat session, so it reports that session's id.
        assertEquals(started.getSessionId(), pushed.getSessionId());
        assertEquals(0, pushed.getCode());

        InstantMessage message = received.poll(10, TimeUnit.SECONDS);
        assertNotNull(message);
        assertEquals(LocationSharingProvider.CONTENT_TYPE, message.getContentType());
        String document = new String(message.getContent(), StandardCharsets.UTF_8);
        // The coordinates are expected with six decimals, 52.5 as "52.500000" and 13.25 as
        // "13.250000", space-separated inside gml:pos. The document itself is the failure message.
        assertTrue(document, document.contains("label=\"Harbour\"") && document.contains("<gml:pos>52.500000 13.250000</gml:pos>"));
    }
}
