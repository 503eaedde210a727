package st.jibe.sca.activity.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brivavex.rcs.core.TerminationReason;
import com.brasavik.rcs.core.ims.service.ImsServiceSessionException;
import com.brasavik.rcs.core.ims.service.im.CpimMessage;
import com.brasavik.rcs.core.ims.service.im.InstantMessage;
import com.brasavik.rcs.core.ims.service.im.InstantMessageListener;
import com.brasavik.rcs.core.ims.service.im.InstantMessageSession;
import com.brasavik.rcs.core.ims.service.sharing.transfer.ContentSharingTransferSession;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephony;

import st.jibe.sca.Host;
import st.jibe.sca.R;
import st.jibe.sca.activity.ChatConversationActivity;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.jsc.dataprovider.history.HistoryStore;
import st.jibe.sca.jsc.dataprovider.history.model.ChatMessageItem;
import st.jibe.sca.jsc.dataprovider.history.model.CommunicationItem;
import st.jibe.sca.util.PhoneNumbers;
import st.jibe.sca.util.helpers.AppUtils;
import st.jibe.sca.views.MessageInputView;
import st.jibe.sdk.filetransfer.TwoUsers;
import st.jibe.sdk.service.ServiceEngines;

/**
 * Jobs 4 and 18 over RCS: Alice's app, provisioned and registered by its engine through the
 * stand-in network, chats with Bob (an IMS module of the same network) from her chat screen; his
 * reports change her message on her open screen; his reply, while she is away from it, is notified
 * with its actions (what she saw not counted) and shows when she is back, and his next one, with
 * the screen open again, shows there instead. Her network lost, on a phone without telephony, her
 * input says she is offline when she is back on the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class OneToOneRcsChatTest {

    private static final String ALICE = "+15550001";
    private static final String BOB = "+15550002";

    private TwoUsers users;

    @After
    public void tearDown() {
        users.close();
    }

    @Test
    public void textDeliveredReadTypedAndAnswered() throws Exception {
        users = new TwoUsers();
        // Alice's phone: SIM, battery, the app pointed at the network, the welcome screens passed
        JibeApplication app = Host.startRegistered(users.server, ALICE);
        app.isStPackage();
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        ShadowLooper.idleMainLooper();
        BlockingQueue<Object> heard = new LinkedBlockingQueue<Object>();
        users.register(BOB).getMessagingManager().addListener(new Bob(heard));

        // Alice opens her chat with Bob, an RCS contact; an empty message is refused
        ActivityController<ChatConversationActivity> chatScreen = Robolectric.buildActivity(
                ChatConversationActivity.class, PhoneNumbers.buildMessageIntent(app, BOB, 0)).setup();
        ViewGroup screen = (ViewGroup) ((ViewGroup) chatScreen.get().findViewById(android.R.id.content)).getChildAt(0);
        ListView list = (ListView) screen.getChildAt(0);
        MessageInputView input = (MessageInputView) screen.getChildAt(1);
        input.findViewById(R.id.button_send).performClick();
        input.setText("Hello over RCS");
        input.findViewById(R.id.button_send).performClick();
        InstantMessageSession chat = (InstantMessageSession) heard.poll(10, TimeUnit.SECONDS);
        InstantMessage received = chat.getFirstMessage();
        assertEquals("Hello over RCS", received.getText());

        // Bob's reports change the state of Alice's message, stored and shown: delivered, then displayed
        HistoryStore history = app.getHistoryStore();
        String id = received.getMessageId();
        chat.sendDeliveryReport(id, CpimMessage.STATUS_DELIVERED);
        assertTrue(TwoUsers.await(() -> list.getCount() == 1 && shown(list, 0).getState() == 3));
        assertEquals(3, history.getChatItemByText(id).getState());
        assertEquals(app.getString(R.string.delivered_status), status(list, 0));
        chat.sendDeliveryReport(id, CpimMessage.STATUS_DISPLAYED);
        assertTrue(TwoUsers.await(() -> shown(list, 0).getState() == 5));
        assertEquals(5, history.getChatItemByText(id).getState());
        assertEquals(app.getString(R.string.read_status), status(list, 0));

        // Alice types again: Bob sees her composing
        heard.clear();
        input.setText("And");
        assertEquals(Boolean.TRUE, heard.poll(10, TimeUnit.SECONDS));

        // Bob answers while she looks: shown, so stored read
        chat.sendMessage("text/plain", "Hi".getBytes(StandardCharsets.UTF_8));
        assertTrue(TwoUsers.await(() -> "Hi".equals(((ChatMessageItem) shown(list, list.getCount() - 1)).getText())));
        long hi = shown(list, list.getCount() - 1).getId();
        assertTrue(TwoUsers.await(() -> history.getCommunicationItemById(hi).isRead()));

        // Alice leaves the screen: Bob's empty message is not kept; his reply is notified, the one
        // she saw not counted
        chatScreen.pause();
        chat.sendMessage("text/plain", new byte[0]);
        chat.sendMessage("text/plain", "Hi Alice".getBytes(StandardCharsets.UTF_8));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(TwoUsers.await(() -> !shadowOf(manager).getAllNotifications().isEmpty()));
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Hi Alice", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, notification.number);
        assertEquals(2, notification.actions.length);
        assertEquals(app.getString(R.string.notification_action_reply), notification.actions[0].title.toString());
        Intent reply = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals(ChatConversationActivity.class.getName(), reply.getComponent().getClassName());
        assertEquals(BOB, reply.getStringExtra("jibe.intent.extra.userId"));

        // Back on her screen, his reply shows there and is no longer notified; his next message
        // shows there, is reported read and is not notified
        chatScreen.resume();
        assertTrue(TwoUsers.await(() -> "Hi Alice".equals(
                ((ChatMessageItem) shown(list, list.getCount() - 1)).getText())));
        assertTrue(TwoUsers.await(() -> shadowOf(manager).getAllNotifications().isEmpty()));
        String still = chat.sendMessage("text/plain", "Still there?".getBytes(StandardCharsets.UTF_8));
        assertTrue(TwoUsers.await(() -> "Still there?".equals(
                ((ChatMessageItem) shown(list, list.getCount() - 1)).getText())));
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        Object report;
        while ((report = heard.poll(10, TimeUnit.SECONDS)) != null
                && !(CpimMessage.STATUS_DISPLAYED + " " + still).equals(report)) {
        }
        assertEquals(CpimMessage.STATUS_DISPLAYED + " " + still, report);

        // Held to SMS from the menu, her text goes as SMS to Bob's number; back to chat, RCS again
        shadowOf(chatScreen.get()).clickMenuItem(R.id.menu_conversation_send_as_sms);
        input.setText("By SMS");
        input.findViewById(R.id.button_send).performClick();
        assertTrue(TwoUsers.await(() -> {
            try (Cursor sms = app.getContentResolver().query(Uri.parse("content://sms"), new String[] {"address"},
                    "body = ?", new String[] {"By SMS"}, null)) {
                return sms.moveToFirst() && BOB.equals(sms.getString(0));
            }
        }));
        shadowOf(chatScreen.get()).clickMenuItem(R.id.menu_conversation_send_as_chat);
        assertEquals(ChatActivityState.SendMode.JOYN, chatScreen.get().getChatState().getSendMode());

        // Her phone loses its network, and her registration with it (her engine's SIP connection
        // fails); her input says so only as she comes back to the screen, and settles there
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ServiceEngines.getInstance().getRcsEngine().getImsModule().stop(TerminationReason.NETWORK_ERROR);
        assertTrue(TwoUsers.await(() -> !AppUtils.isImsRegistered()));
        assertEquals(app.getString(R.string.send_message_hint), ((TextView) input.findViewById(R.id.label)).getHint().toString());
        chatScreen.pause().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.offline_disconnected), ((TextView) input.findViewById(R.id.offlineNotificationTitle)).getText().toString());
    }

    private static CommunicationItem shown(ListView list, int position) {
        return (CommunicationItem) list.getItemAtPosition(position);
    }

    /** The status the row of a sent message shows. */
    private static String status(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.status_message)).getText().toString();
    }

    /** Bob accepts every chat and tells what he hears: the session once set up, then whether Alice types and her reports. */
    private static final class Bob implements InstantMessageListener, InstantMessageSession.ChatSessionListener {
        private final BlockingQueue<Object> heard;
        private InstantMessageSession session;

        Bob(BlockingQueue<Object> heard) {
            this.heard = heard;
        }

        public void onSessionInvitation(InstantMessageSession session) {
            this.session = session;
            session.addChatListener(this);
            session.accept();
        }

        public void onSessionStarted() {
            heard.add(session);
        }

        public void onIsComposing(String contact, boolean active) {
            heard.add(active);
        }

        public void onMessageReceived(InstantMessage message) {
        }

        public void onDeliveryReport(String messageId, String status) {
            heard.add(status + " " + messageId);
        }

        public void onMessageFailed(String messageId, int status) {
        }

        public void onSessionTerminatedByRemote() {
        }

        public void onSessionError(ImsServiceSessionException error) {
        }

        public void onSessionEnded() {
        }

        public void onFileTransferInvitation(ContentSharingTransferSession session) {
        }

        public void onImageSharingInvitation(ContentSharingTransferSession session) {
        }

        public void onGroupSessionInvitation(InstantMessageSession session) {
        }
    }
}
