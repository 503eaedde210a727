package st.jibe.sca.util.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brasavik.rcs.core.ims.ImsModule;
import com.brasavik.rcs.core.ims.service.im.InstantMessage;
import com.brivavex.rcs.core.TerminationReason;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import st.jibe.sca.Host;
import st.jibe.sca.R;
import st.jibe.sca.activity.ChatContactCardJobTest;
import st.jibe.sca.activity.ChatConversationActivity;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.jsc.dataprovider.history.model.CommunicationItem;
import st.jibe.sca.util.PhoneNumbers;
import st.jibe.sca.views.MessageInputView;
import st.jibe.sdk.filetransfer.TwoUsers;

/**
 * Job 4's undelivered side: a chat message to an RCS contact who went offline is refused by the
 * stand-in network, kept as failed and retrying (SMS fallback on by default), and sent again by
 * the RetryScheduler once he is back.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatRetryJobTest {

    private static final String ALICE = "+15550001";
    private static final String BOB = "+15550002";

    private TwoUsers users;

    @After
    public void tearDown() {
        users.close();
    }

    @Test
    public void messageToOfflineContactIsRetriedUntilHeIsBack() throws Exception {
        users = new TwoUsers();
        JibeApplication app = Host.startRegistered(users.server, ALICE);
        app.isStPackage();
        ShadowLooper.idleMainLooper();

        // Alice opens her chat with Bob while he is online, then he goes offline
        ImsModule bob = users.register(BOB);
        ChatConversationActivity activity = Robolectric.buildActivity(ChatConversationActivity.class,
                PhoneNumbers.buildMessageIntent(app, BOB, 0)).setup().get();
        bob.stop(TerminationReason.SHUTDOWN);
        // his leaving reaches the network: once he is no longer registered, the answer to his
        // un-REGISTER is in (the registration manager keeps its monitor until then)
        assertTrue(TwoUsers.await(() -> !bob.getRegistrationManager().isRegistered()));
        bob.getRegistrationManager().getLastStatusCode();

        // An empty message is refused; the text is refused by the network (480) and left to retry
        MessageInputView input = ChatContactCardJobTest.input(activity);
        input.findViewById(R.id.button_send).performClick();
        input.setText("Are you there?");
        input.findViewById(R.id.button_send).performClick();
        // (the network may first wait for Bob's lost connection to time out)
        for (int i = 0; i < 3 && !TwoUsers.await(() -> stateOfOnlyItem(app) == 6); i++) {
        }
        assertEquals(6, stateOfOnlyItem(app));

        // Bob is back: the RetryScheduler sends it again, and he gets it
        BlockingQueue<InstantMessage> heard = new LinkedBlockingQueue<InstantMessage>();
        TwoUsers.acceptChats(users.register(BOB), heard);
        assertEquals("Are you there?", heard.poll(20, TimeUnit.SECONDS).getText());
        assertTrue(TwoUsers.await(() -> stateOfOnlyItem(app) == 1));
    }

    /** @return the state of the one item in Bob's history, or -1 if there is not just one */
    private static int stateOfOnlyItem(JibeApplication app) {
        List<CommunicationItem> items = app.getHistoryStore().getItemsForUser(BOB);
        return items.size() == 1 ? items.get(0).getState() : -1;
    }
}
