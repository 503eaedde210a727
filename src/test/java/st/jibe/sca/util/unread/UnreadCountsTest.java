package st.jibe.sca.util.unread;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Telephony;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.providers.HostProviders;

/**
 * Unread counts per conversation, from a stored history and the SMS store.
 */
@RunWith(RobolectricTestRunner.class)
public class UnreadCountsTest {

    private static final String ALICE = "+15550001111";
    private static final String BOB = "+15550002222";
    private static final long GROUP = 77L;

    private SQLiteDatabase history;
    private ContentResolver resolver;

    @Before
    public void store() {
        history = SQLiteDatabase.create(null);
        history.execSQL("CREATE TABLE history (id INTEGER PRIMARY KEY, type INTEGER, direction INTEGER,"
                + " userid TEXT, sessionid INTEGER, number1 INTEGER, number3 INTEGER, number4 INTEGER)");
        HostProviders.install();
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    @After
    public void close() {
        history.close();
    }

    private void item(int type, int direction, String userId, long sessionId, int number1, int number3, long number4) {
        ContentValues row = new ContentValues();
        row.put("type", type);
        row.put("direction", direction);
        row.put("userid", userId);
        row.put("sessionid", sessionId);
        row.put("number1", number1);
        row.put("number3", number3);
        row.put("number4", number4);
        history.insert("history", null, row);
    }

    private void sms(long threadId, int read) {
        ContentValues row = new ContentValues();
        row.put(Telephony.Sms.THREAD_ID, threadId);
        row.put(Telephony.Sms.ADDRESS, ALICE);
        row.put(Telephony.Sms.READ, read);
        resolver.insert(Telephony.Sms.Inbox.CONTENT_URI, row);
    }

    @Test
    public void countsOnlyUnreadIncomingItemsPerConversation() {
        item(2, 1, ALICE, 1, 0, 0, 0);      // unread chat
        item(2, 1, ALICE, 1, 0, 1, 0);      // read chat
        item(2, 2, ALICE, 1, 0, 0, 0);      // sent chat
        item(9, 1, ALICE, 2, 0, 1, 0);      // unread location: read flag in number1
        item(11, 1, BOB, 3, 1, 0, 0);       // unread sticker
        item(4, 1, BOB, 4, 1, 0, 0);        // unread one-to-one transfer
        item(4, 1, BOB, 5, 1, 0, GROUP);    // unread transfer in the group
        item(7, 1, BOB, GROUP, 1, 0, 0);    // unread group message
        item(7, 1, BOB, GROUP, 1, 1, 0);    // read group message
        sms(5, 0);
        sms(5, 0);
        sms(5, 1);

        UnreadCounts counts = new UnreadCounts();
        for (CursorCounter counter : new CursorCounter[] { CursorCounter.forHistoryUsers(history),
                CursorCounter.forHistoryGroupMessages(history), CursorCounter.forHistoryGroupShares(history),
                CursorCounter.forSms(resolver), CursorCounter.forMms(resolver) }) {
            counter.countInto(counts);
        }

        assertEquals(2, counts.countForKey(ALICE));
        assertEquals(2, counts.countForKey(BOB));
        assertEquals(2, counts.countForId(GROUP));
        assertEquals(2, counts.countForThread(5));
        assertEquals(4, counts.combinedCount(ALICE, 5));
        assertEquals(0, counts.countForKey("+15559999999"));
        assertEquals(8, counts.totalUnread());
    }
}
