/*
 * Checks that an SMS inserted into the SMS provider's inbox reaches the app's message store as a
 * new conversation, announced to a registered ConversationListener. The test starts the host app
 * and registers the listener before anything arrives, so no addition is missed. It waits for
 * MessageStore to report ready, then inserts rows and polls while idling the main looper so queued
 * callbacks get to run. A second part shows that a thread created empty is announced only once a
 * message lands in it.
 */
package st.jibe.sca.mms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.provider.Telephony;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import st.jibe.sca.Host;
import st.jibe.sca.app.JibeApplication;

/**
 * Job 6: an SMS that arrives is stored by the phone's telephony in the SMS provider (the app
 * holds no receiver of its own for incoming SMS) and the app's message store lists it.
 */
@RunWith(RobolectricTestRunner.class)
public class IncomingSmsTest {

    @Test
    public void receivedSmsIsListedWithItsConversation() throws Exception {
        JibeApplication app = Host.start();
        app.isStPackage();
        // Filled from the listener callback and read by the polling loops below until the expected
        // count shows up.
        final List<MessageStore> added = new ArrayList<MessageStore>();
        MessageStore.addConversationListener(new MessageStore.ConversationListener() {
            @Override
            public void onConversationAdded(MessageStore conversation) {
                added.add(conversation);
            }
        });
        // Waits at most 500 × 20 ms, about 10 s; if the store never becomes ready the loop just
        // ends and the assertions below report the failure.
        for (int i = 0; i < 500 && !MessageStore.isReady(); i++) {
            Thread.sleep(20);
        }

        ContentValues sms = new ContentValues();
        sms.put("address", "+15557654321");
        sms.put("body", "Hi from the network");
        // Stores the message as unread, which the isRead check below relies on.
        sms.put("read", 0);
        app.getContentResolver().insert(Uri.parse("content://sms/inbox"), sms);
        for (int i = 0; i < 500 && added.isEmpty(); i++) {
            Thread.sleep(20);
            // Idling the main looper each round lets main-thread work, such as content observer
            // notifications, run under Robolectric's paused looper.
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(1, added.size());
        MessageStore conversation = added.get(0);
        assertTrue(MessageStore.getAllStores().contains(conversation));
        assertEquals("+15557654321", conversation.getContactList().get(0).getNumber());
        List<MessageItem> messages = conversation.getMessages();
        assertEquals(1, messages.size());
        assertEquals("Hi from the network", messages.get(0).getBody());
        assertEquals(1, messages.get(0).getBoxId());
        assertTrue(!messages.get(0).isRead());

        // A conversation opened while still empty is listed once its first message arrives.
        long thread = Telephony.Threads.getOrCreateThreadId(app, "+15551230000");
        // The thread exists but holds no messages, so forThread finds nothing and no listener call
        // is expected yet.
        assertTrue(MessageStore.forThread(app, thread).isEmpty());
        // Reuses the same values, body and unread flag included, changing only the address so the
        // row joins the thread made above.
        sms.put("address", "+15551230000");
        app.getContentResolver().insert(Uri.parse("content://sms/inbox"), sms);
        for (int i = 0; i < 500 && added.size() < 2; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, added.size());
        // The second announcement must be for the thread created above, not a freshly made one.
        assertEquals(thread, added.get(1).getThreadId());
    }
}
