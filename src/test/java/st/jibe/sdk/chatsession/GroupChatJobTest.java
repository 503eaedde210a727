package st.jibe.sdk.chatsession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brasavik.rcs.core.ims.service.ImsServiceSessionException;
import com.brasavik.rcs.core.ims.service.im.InstantMessage;
import com.brasavik.rcs.core.ims.service.im.InstantMessageListener;
import com.brasavik.rcs.core.ims.service.im.InstantMessageSession;
import com.brasavik.rcs.core.ims.service.im.chat.GroupChatSession;
import com.brasavik.rcs.core.ims.service.sharing.transfer.ContentSharingTransferSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import st.jibe.sca.Host;
import st.jibe.sca.R;
import st.jibe.sca.activity.ChatContactCardJobTest;
import st.jibe.sca.activity.ChatConversationActivity;
import st.jibe.sca.activity.StartNewConversationActivity;
import st.jibe.sca.app.AppServices;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.fragments.ContactsTabFragmentTest;
import st.jibe.sca.jsc.dataprovider.history.model.GroupStateChangeItem;
import st.jibe.sca.jsc.dataprovider.history.model.GroupStateChangeItem2;
import st.jibe.sca.views.MessageInputView;
import st.jibe.sdk.client.chatsession.ChatSessionServiceResult;
import st.jibe.sdk.filetransfer.TwoUsers;
import st.jibe.sdk.state.SdkState;

/**
 * Job 5: Alice starts a group chat with two RCS contacts from her new-conversation screen, with a
 * subject, through the stand-in network's conference focus: Bob accepts, Carol declines; Bob gets
 * the subject and her message, and the group screen shows him joining and leaving by name.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupChatJobTest {

    private static final String ALICE = "+15550001";
    private static final String BOB = "+15550002";
    private static final String CAROL = "+15550003";

    private TwoUsers users;

    @After
    public void tearDown() {
        users.close();
    }

    @Test
    public void groupChatStartedFromTheScreenJoinedAndLeft() throws Exception {
        users = new TwoUsers();
        JibeApplication app = Host.startRegistered(users.server, ALICE);
        // The number verified, kept as the verification screen keeps it
        SdkState.getInstance().setMsisdn(ALICE);
        app.isStPackage();
        ShadowLooper.idleMainLooper();
        ContactsTabFragmentTest.addContact(app, "Bob Roe", BOB);
        // Bob accepts the invitation and keeps what comes in the chat; Carol declines
        BlockingQueue<Object> bob = new LinkedBlockingQueue<Object>();
        users.register(BOB).getMessagingManager().addListener(new Invitations(bob, true));
        users.register(CAROL).getMessagingManager().addListener(new Invitations(new LinkedBlockingQueue<Object>(), false));
        // A group chat without anyone to invite is refused
        assertEquals(ChatSessionServiceResult.ERROR_NO_PARTICIPANTS, AppServices.getInstance().getChatService()
                .startGroupChatSession(new String[0], null, "Trip").getCode());

        // Alice types both numbers on her new-conversation screen: both RCS, it asks for a subject
        StartNewConversationActivity screen = Robolectric.buildActivity(StartNewConversationActivity.class).setup().get();
        EditText search = (EditText) screen.findViewById(R.id.search_box);
        search.setText(BOB + ",");
        search.setText(CAROL + ",");
        View subject = screen.findViewById(R.id.group_subject_container);
        assertTrue(TwoUsers.await(() -> subject.getVisibility() == View.VISIBLE));
        ((EditText) screen.findViewById(R.id.group_subject)).setText("Trip");
        MessageInputView input = (MessageInputView) screen.findViewById(R.id.chat_message_input);
        input.setText("Hi both");
        input.findViewById(R.id.button_send).performClick();
        // what the screen posted runs before the next screen starts, as on the device
        ShadowLooper.idleMainLooper();
        Intent chat = shadowOf(screen).getNextStartedActivity();
        assertEquals(ChatConversationActivity.class.getName(), chat.getComponent().getClassName());

        // Bob is invited to "Trip"; the group screen shows him joining, by his name
        assertTrue(TwoUsers.await(() -> !bob.isEmpty()));
        GroupChatSession session = (GroupChatSession) bob.poll();
        assertEquals("Trip", session.getSubject());
        ChatConversationActivity group = Robolectric.buildActivity(ChatConversationActivity.class, chat).setup().get();
        ListView list = (ListView) ((ViewGroup) ((ViewGroup) group.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertTrue(TwoUsers.await(() -> shows(list, "Bob joined")));

        // Her message from the group screen reaches him; his leaving shows, by his name
        input = ChatContactCardJobTest.input(group);
        input.setText("Meet at noon");
        input.findViewById(R.id.button_send).performClick();
        assertTrue(TwoUsers.await(() -> bob.stream().anyMatch(m -> "Meet at noon".equals(((InstantMessage) m).getText())
                && ((InstantMessage) m).getSender().contains(ALICE))));
        session.terminateSession();
        assertTrue(TwoUsers.await(() -> shows(list, "Bob left")));

        // Two state changes equal by session, time and state are one item in hashed sets too
        assertEquals(1, new HashSet<Object>(Arrays.asList(new GroupStateChangeItem(1, 7, BOB, 1, 1000, 0),
                new GroupStateChangeItem(2, 7, CAROL, 1, 1000, 0))).size());
    }

    static boolean shows(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof GroupStateChangeItem2 && text.equals(((TextView) list.getAdapter()
                    .getView(i, null, list).findViewById(R.id.info_text)).getText().toString())) {
                return true;
            }
        }
        return false;
    }

    /** A user who accepts (or declines) group chats, and tells of the session and its messages */
    public static final class Invitations implements InstantMessageListener, InstantMessageSession.ChatSessionListener {
        private final BlockingQueue<Object> heard;
        private final boolean accept;

        public Invitations(BlockingQueue<Object> heard, boolean accept) {
            this.heard = heard;
            this.accept = accept;
        }

        public void onGroupSessionInvitation(InstantMessageSession session) {
            if (!accept) {
                session.reject();
                return;
            }
            heard.add(session);
            session.addChatListener(this);
            session.accept();
        }

        public void onMessageReceived(InstantMessage message) {
            heard.add(message);
        }

        public void onSessionInvitation(InstantMessageSession session) {
        }

        public void onFileTransferInvitation(ContentSharingTransferSession session) {
        }

        public void onImageSharingInvitation(ContentSharingTransferSession session) {
        }

        public void onSessionStarted() {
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
