/*
 * Exercises MessageItem against the providers that HostProviders installs. Rows are inserted
 * through the ContentResolver, then read back through the combined conversation URI with
 * MessageItem.Query.ALL, and each cursor row is wrapped as a MessageItem. setUp installs the
 * providers before taking the resolver and initialises PduLoader before any item is built. The
 * tests cover an outbox SMS, a move to the failed box that reaches the item's error listener after
 * refresh, and the OLDER_SELECTION and NEWER_SELECTION filters that split a conversation at a
 * given time.
 */
package st.jibe.sca.mms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import host.providers.HostProviders;
import st.jibe.sca.mms.provider.SmsUris;
import st.jibe.sca.mms.util.PduLoader;

@RunWith(RobolectricTestRunner.class)
public class MessageItemTest {

    private ContentResolver resolver;

    @Before
    public void setUp() {
        HostProviders.install();
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        PduLoader.init(RuntimeEnvironment.getApplication());
    }

    /**
     * Reads the thread_id that the provider assigned to a freshly inserted row; it assumes the
     * query returns that row, which it does right after the insert.
     */
    private long threadOf(Uri sms) {
        Cursor cursor = resolver.query(sms, new String[] {"thread_id"}, null, null, null);
        cursor.moveToFirst();
        long thread = cursor.getLong(0);
        cursor.close();
        return thread;
    }

    /**
     * Lists one thread's messages newest first by normalized_date; a null selection keeps them
     * all, otherwise the caller's clause filters them. The same Query is handed to the constructor
     * so the item reads the cursor by the projection that produced it.
     */
    private List<MessageItem> conversation(long thread, String selection) throws MmsException {
        List<MessageItem> items = new ArrayList<MessageItem>();
        Cursor cursor = MessageItem.Query.ALL.query(resolver, Uri.parse("content://mms-sms/conversations/" + thread),
                selection, null, "normalized_date DESC");
        while (cursor.moveToNext()) {
            items.add(new MessageItem(MessageItem.Query.ALL, cursor));
        }
        cursor.close();
        return items;
    }

    @Test
    public void smsStoredInTheOutboxIsListedInItsConversation() throws MmsException {
        ContentValues values = new ContentValues();
        values.put("address", "+15550106666");
        values.put("body", "On my way");
        Uri sms = resolver.insert(SmsUris.OUTBOX.CONTENT_URI, values);

        List<MessageItem> items = conversation(threadOf(sms), null);

        assertEquals(1, items.size());
        MessageItem item = items.get(0);
        assertFalse(item.isMms());
        assertEquals("On my way", item.getBody());
        assertEquals("+15550106666", item.getAddress());
        assertEquals(SmsUris.MESSAGE_TYPE_OUTBOX, item.getBoxId());
        // An SMS stored in the outbox is expected to report PENDING.
        assertEquals(MessageItem.DeliveryStatus.PENDING, item.getDeliveryStatus());
        assertEquals(sms, item.getMessageUri());
    }

    @Test
    public void smsMovedToTheFailedFolderReportsItsErrorToTheListener() throws MmsException {
        ContentValues values = new ContentValues();
        values.put("address", "+15550107777");
        values.put("body", "Hello");
        Uri sms = resolver.insert(SmsUris.OUTBOX.CONTENT_URI, values);
        MessageItem item = conversation(threadOf(sms), null).get(0);
        final boolean[] told = new boolean[1];
        item.setErrorListener(new MessageItem.MessageErrorListener() {
            @Override
            public void onError() {
                told[0] = true;
            }
        });

        // moveToOutbox returns true when the row moves, here to the failed box with error code 7;
        // the item learns of it only on refresh, which is what calls the listener.
        assertTrue(SmsUris.moveToOutbox(RuntimeEnvironment.getApplication(), sms, SmsUris.MESSAGE_TYPE_FAILED, 7));
        item.refresh();

        assertTrue(told[0]);
        assertTrue(item.hasError());
        assertEquals(MessageItem.DeliveryStatus.FAILED, item.getDeliveryStatus());
        assertEquals(7, item.getErrorType());
        // Box type 9 is refused, and the call returns false.
        assertFalse(SmsUris.moveToOutbox(RuntimeEnvironment.getApplication(), sms, 9, 0));
    }

    @Test
    public void pagesOfAConversationSplitAtTheMessageTime() throws MmsException {
        long thread = 0;
        for (int i = 1; i <= 3; i++) {
            ContentValues values = new ContentValues();
            values.put("address", "+15550108888");
            values.put("body", "message " + i);
            // Dates of 1000, 2000 and 3000 ms with a split at 2000: the message at exactly 2000
            // falls in neither page, as the sizes of one each below show.
            values.put("date", 1000L * i);
            // Type 1 with status 0 makes each row an inbox message whose delivery status reads as
            // RECEIVED.
            values.put("type", 1);
            values.put("status", 0);
            thread = threadOf(resolver.insert(SmsUris.CONTENT_URI, values));
        }

        // The split time is formatted into the selection template; Locale.US keeps the digits
        // plain ASCII.
        List<MessageItem> older = conversation(thread, String.format(Locale.US, MessageItem.OLDER_SELECTION, 2000L));
        List<MessageItem> newer = conversation(thread, String.format(Locale.US, MessageItem.NEWER_SELECTION, 2000L));

        assertEquals(1, older.size());
        assertEquals("message 1", older.get(0).getBody());
        assertEquals(1, newer.size());
        assertEquals(3000L, newer.get(0).getTimestamp());
        assertEquals(MessageItem.DeliveryStatus.RECEIVED, newer.get(0).getDeliveryStatus());
    }
}
