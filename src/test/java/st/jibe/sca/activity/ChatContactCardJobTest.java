package st.jibe.sca.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brasavik.rcs.core.ims.service.ImsServiceSessionException;
import com.brasavik.rcs.core.ims.service.im.InstantMessage;
import com.brasavik.rcs.core.ims.service.im.InstantMessageListener;
import com.brasavik.rcs.core.ims.service.im.InstantMessageSession;
import com.brasavik.rcs.core.ims.service.sharing.transfer.ContentSharingTransferSession;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

import st.jibe.sca.Host;
import st.jibe.sca.R;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.fragments.ContactsTabFragmentTest;
import st.jibe.sca.share.ShareCategory;
import st.jibe.sca.util.PhoneNumbers;
import st.jibe.sca.views.MessageInputView;
import st.jibe.sdk.filetransfer.TwoUsers;
import st.jibe.sdk.state.SdkState;

/**
 * Job 9 from the chat screen: Alice, registered through the stand-in network, shares a contact of
 * her phonebook with Bob (an IMS module of the same network): Share → Contact, the contact picked,
 * then Send; Bob receives its vCard with the contact's name and number, and her chat shows it under
 * the name he received.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatContactCardJobTest {

    /**
     * Alice is the number the app registers; Bob is both the second registered user and the chat's
     * recipient.
     */
    static final String ALICE = "+15550001";
    static final String BOB = "+15550002";

    private TwoUsers users;

    @After
    public void tearDown() {
        // Closes the two users' network setup after each test.
        users.close();
    }

    @Test
    public void contactPickedSentAsVCard() throws Exception {
        users = new TwoUsers();
        JibeApplication app = startAlice(users);
        // The contact is added before the selector opens, so its list has at least one entry to
        // pick.
        ContactsTabFragmentTest.addContact(app, "Ann Lee", "+15555550100");
        // Bob's received files are stored in a folder under Alice's cache directory.
        Bob bob = new Bob(new File(app.getCacheDir(), "bob"));
        users.register(BOB).getMessagingManager().addListener(bob);

        // Alice's chat with Bob: Share → Contact opens the contact selector, Ann picked
        ChatConversationActivity activity = Robolectric.buildActivity(ChatConversationActivity.class,
                PhoneNumbers.buildMessageIntent(app, BOB, 0)).setup().get();
        MessageInputView input = input(activity);
        input.onCategorySelected(ShareCategory.CONTACT);
        // The selector is started for a result; the request is kept so its result can be delivered
        // back under the same intent.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        ContactToShareSelectorActivity selector =
                Robolectric.buildActivity(ContactToShareSelectorActivity.class, pick.intent).setup().get();
        ListView list = (ListView) selector.findViewById(android.R.id.list);
        assertTrue(TwoUsers.await(() -> list.getAdapter().getCount() > 0));
        // The list is measured and laid out by hand so that it creates its rows and getChildAt(0)
        // has a row to click.
        list.measure(480, 2000);
        list.layout(0, 0, 480, 2000);
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        // Picking a contact finishes the selector with its result, which is awaited before that
        // result is read.
        assertTrue(TwoUsers.await(selector::isFinishing));

        // Back in the chat, the contact card waits as a preview; Send
        shadowOf(activity).receiveResult(pick.intent, shadowOf(selector).getResultCode(),
                shadowOf(selector).getResultIntent());
        assertTrue(TwoUsers.await(input::hasPreviewMedia));
        input.findViewById(R.id.button_send).performClick();

        // Bob receives the vCard, whole, with Ann's name and number
        ContentSharingTransferSession transfer = (ContentSharingTransferSession) bob.heard.poll(10, TimeUnit.SECONDS);
        assertEquals("text/vcard", transfer.c().c());
        File received = transfer.c().getFile();
        // The file is read only once its length equals the value the transfer reports, so a partly
        // written file is never checked.
        assertTrue(TwoUsers.await(() -> received.length() == transfer.c().b()));
        String card = new String(Files.readAllBytes(received.toPath()), StandardCharsets.UTF_8);
        // The card's text is the failure message, so a mismatch shows what Bob actually received.
        assertTrue(card, card.contains("Ann Lee") && card.contains("+15555550100"));

        // Her chat shows the card under the name Bob received it under
        ListView history = activity.chatHistory;
        assertTrue(TwoUsers.await(() -> history.getCount() > 0));
        // The last row is the newest history entry, rendered with a fresh view from the adapter.
        View row = history.getAdapter().getView(history.getCount() - 1, null, history);
        // Compares the row's file label with session.c().d(), the same value Bob used as his saved
        // file's name.
        assertEquals(transfer.c().d(), ((TextView) row.findViewById(R.id.file_transfer_file)).getText().toString());
    }

    /** Alice's phone signed up (job 2), past the start's gates (job 1), the app started, her engine registered. */
    static JibeApplication startAlice(TwoUsers users) throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        // The overlay and battery states are set before the start, so its gates for them let it
        // pass.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf((PowerManager) context.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(context.getPackageName(), true);
        JibeApplication app = Host.startRegistered(users.server, ALICE);
        // The number verified, kept as the verification screen keeps it
        SdkState.getInstance().setMsisdn(ALICE);
        return app;
    }

    /** The chat screen's message input, below its history. */
    public static MessageInputView input(ChatConversationActivity activity) {
        // Depends on the chat layout's order: the content view's first child, then that child's
        // second child; reordering the layout breaks this cast.
        return (MessageInputView) ((ViewGroup) ((ViewGroup) activity.findViewById(
                android.R.id.content)).getChildAt(0)).getChildAt(1);
    }

    /** Bob accepts every chat and every file (into his folder) and hands on what he receives. */
    static final class Bob implements InstantMessageListener, InstantMessageSession.ChatSessionListener {
        /**
         * Unbounded and thread-safe; the test reads it with a timed poll.
         */
        final BlockingQueue<Object> heard = new LinkedBlockingQueue<Object>();
        private final File folder;

        Bob(File folder) {
            this.folder = folder;
            folder.mkdirs();
        }

        public void onSessionInvitation(InstantMessageSession session) {
            // The chat listener is added before accepting, so callbacks from the accepted session
            // reach Bob.
            session.addChatListener(this);
            session.accept();
            heard.add(session.getFirstMessage());
        }

        public void onMessageReceived(InstantMessage message) {
            heard.add(message);
        }

        public void onFileTransferInvitation(ContentSharingTransferSession session) {
            // The target path inside Bob's folder is set before session.ai() is called; the
            // session is then queued for the test.
            session.c().a(new File(folder, session.c().d()).getPath());
            session.ai();
            heard.add(session);
        }

        /**
         * Bob ignores the remaining session and invitation callbacks; only chats, messages and
         * file transfers are queued.
         */
        public void onSessionStarted() {
        }

        public void onIsComposing(String contact, boolean active) {
        }

        public void onDeliveryReport(String messageId, String status) {
        }

        public void onMessageFailed(String messageId, int status) {
        }

        public void onSessionTerminatedByRemote() {
        }

        public void onSessionError(ImsServiceSessionException error) {
        }

        public void onSessionEnded() {
        }

        public void onImageSharingInvitation(ContentSharingTransferSession session) {
        }

        public void onGroupSessionInvitation(InstantMessageSession session) {
        }
    }
}
