package st.jibe.sdk.chatsession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.brasavik.rcs.core.ims.ImsModule;
import com.brasavik.rcs.core.ims.service.ImsServiceSessionException;
import com.brasavik.rcs.core.ims.service.MessagingService;
import com.brasavik.rcs.core.ims.service.im.InstantMessage;
import com.brasavik.rcs.core.ims.service.im.InstantMessageListener;
import com.brasavik.rcs.core.ims.service.im.InstantMessageSession;
import com.brasavik.rcs.core.ims.service.sharing.transfer.ContentSharingTransferSession;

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
import st.jibe.sdk.client.chatsession.ChatSessionEvent;
import st.jibe.sdk.client.chatsession.ChatSessionService;
import st.jibe.sdk.client.chatsession.ChatSessionServiceResult;
import st.jibe.sdk.client.chatsession.message.TextMessage;
import st.jibe.sdk.filetransfer.TwoUsers;
import st.jibe.sdk.service.ServiceEngines;
import st.jibe.sdk.sync.service.JibeApplication;

/**
 * A group chat the app starts with two contacts through the stand-in network's conference focus:
 * one accepts, one declines; the member who joined is posted, the app's message reaches him, and
 * his leaving is posted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = JibeApplication.class)
public class GroupChatJobTest {

    private TwoUsers users;

    @After
    public void tearDown() {
        users.close();
    }

    @Test
    public void groupChatJoinedAndMessageReceived() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TwoUsers.startEngine();
        users = new TwoUsers();
        ImsModule alice = users.register("+15550001");
        ImsModule bob = users.register("+15550002");
        ImsModule carol = users.register("+15550003");

        // Alice's engine, its provider joined as RcsEngine joins it when her module has started
        ServiceEngines engines = ServiceEngines.getInstance();
        engines.getChatSessionEngine().registerProvider(new ImsChatSessionProvider(app, alice.getMessagingManager(),
                alice.getService(MessagingService.class), engines.getChatSessionEngine(), engines.getRcsEngine().getCapabilityCache()));

        // Bob accepts the invitation and keeps what comes in the chat; Carol declines
        BlockingQueue<InstantMessage> received = new LinkedBlockingQueue<InstantMessage>();
        BlockingQueue<InstantMessageSession> bobSessions = new LinkedBlockingQueue<InstantMessageSession>();
        bob.getMessagingManager().addListener(new Invitations() {
            public void onGroupSessionInvitation(InstantMessageSession session) {
                bobSessions.add(session);
                session.addChatListener(new Messages(received));
                session.accept();
            }
        });
        carol.getMessagingManager().addListener(new Invitations() {
            public void onGroupSessionInvitation(InstantMessageSession session) {
                session.reject();
            }
        });

        ChatSessionService chat = TwoUsers.connect(new ChatSessionService(app, TwoUsers.quiet()));
        users.listen(7);
        // A group chat without anyone to invite is refused
        assertEquals(ChatSessionServiceResult.ERROR_NO_PARTICIPANTS, chat.startGroupChatSession(new String[0], null, "Trip").getCode());

        ChatSessionServiceResult started = chat.startGroupChatSession(new String[] {"+15550002", "+15550003"}, null, "Trip");
        assertTrue(started.succeeded());
        assertNotNull(users.next(70001));
        ChatSessionEvent joined = (ChatSessionEvent) users.next(70020);
        assertNotNull(joined);
        assertEquals("+15550002", joined.getUserId());

        assertTrue(chat.sendMessage(started.getSessionId(), new TextMessage("Meet at noon")).succeeded());
        InstantMessage message = received.poll(10, TimeUnit.SECONDS);
        assertNotNull(message);
        assertEquals("Meet at noon", new String(message.getContent(), StandardCharsets.UTF_8));
        assertTrue(message.getSender(), message.getSender().contains("+15550001"));

        assertEquals("Trip", chat.getGroupChatSessionInfo(started.getSessionId()).getSubject());

        // Bob leaves: the app hears of it
        bobSessions.poll().terminateSession();
        ChatSessionEvent left = (ChatSessionEvent) users.next(70021);
        assertNotNull(left);
        assertEquals("+15550002", left.getUserId());
    }

    /** Invitations to chats, of which a user hears only the group ones */
    private abstract static class Invitations implements InstantMessageListener {
        public void onMessageReceived(InstantMessage message) {
        }

        public void onSessionInvitation(InstantMessageSession session) {
        }

        public void onFileTransferInvitation(ContentSharingTransferSession session) {
        }

        public void onImageSharingInvitation(ContentSharingTransferSession session) {
        }
    }

    private static final class Messages implements InstantMessageSession.ChatSessionListener {
        private final BlockingQueue<InstantMessage> received;

        Messages(BlockingQueue<InstantMessage> received) {
            this.received = received;
        }

        public void onSessionStarted() {
        }

        public void onMessageReceived(InstantMessage message) {
            received.add(message);
        }

        public void onDeliveryReport(String messageId, String status) {
        }

        public void onMessageFailed(String messageId, int status) {
        }

        public void onIsComposing(String contact, boolean active) {
        }

        public void onSessionTerminatedByRemote() {
        }

        public void onSessionError(ImsServiceSessionException error) {
        }

        public void onSessionEnded() {
        }
    }
}
