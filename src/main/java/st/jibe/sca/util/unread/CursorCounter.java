package st.jibe.sca.util.unread;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Telephony;
import android.util.Log;

/**
 * Counts unread messages from one source: its query gives one row per unread message, whose
 * first column names the conversation the message is counted for.
 */
public abstract class CursorCounter {

    private static final String TAG = CursorCounter.class.getCanonicalName();

    /** Incoming direction of history rows. */
    private static final String INCOMING = "1";

    /**
     * Unread incoming one-to-one history items, by user: chat messages and stickers, and
     * transfers and location shares that belong to no group (number4 holds their group session).
     */
    private static final String HISTORY_USERS_QUERY = "SELECT userid FROM history WHERE direction=? AND ("
            + "(type IN (?, ?) AND number3=0)"
            + " OR (type=? AND number3=0 AND (number4 IS NULL OR number4<=0))"
            + " OR (type=? AND number1=0 AND (number4 IS NULL OR number4<=0)))";

    /**
     * Unread incoming group chat messages and stickers, by session.
     */
    private static final String HISTORY_GROUP_MESSAGES_QUERY =
            "SELECT sessionid FROM history WHERE direction=? AND type IN (?, ?) AND number3=0";

    /**
     * Unread incoming transfers and location shares in groups, by their group session.
     */
    private static final String HISTORY_GROUP_SHARES_QUERY = "SELECT number4 FROM history WHERE direction=? AND number4>0 AND ("
            + "(type=? AND number3=0) OR (type=? AND number1=0))";

    /**
     * @return the cursor of unread messages, or null if the source cannot be read
     */
    protected abstract Cursor query();

    /**
     * Counts the message of the cursor's current row.
     */
    protected abstract void count(UnreadCounts counts, Cursor cursor);

    /**
     * Adds this source's unread messages to the counts.
     */
    public final void countInto(UnreadCounts counts) {
        Cursor cursor = null;
        try {
            cursor = query();
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    count(counts, cursor);
                }
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "Failed to count unread messages", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * @return the counter of unread one-to-one joyn items in the history, by user
     */
    public static CursorCounter forHistoryUsers(final SQLiteDatabase history) {
        return new CursorCounter() {
            @Override
            protected Cursor query() {
                return history.rawQuery(HISTORY_USERS_QUERY, new String[] { INCOMING, "2", "11", "4", "9" });
            }

            @Override
            protected void count(UnreadCounts counts, Cursor cursor) {
                counts.addForKey(cursor.getString(0));
            }
        };
    }

    /**
     * @return the counter of unread group chat messages and stickers in the history, by session
     */
    public static CursorCounter forHistoryGroupMessages(final SQLiteDatabase history) {
        return new CursorCounter() {
            @Override
            protected Cursor query() {
                return history.rawQuery(HISTORY_GROUP_MESSAGES_QUERY, new String[] { INCOMING, "7", "12" });
            }

            @Override
            protected void count(UnreadCounts counts, Cursor cursor) {
                counts.addForId(cursor.getLong(0));
            }
        };
    }

    /**
     * @return the counter of unread transfers and location shares of groups in the history, by
     * session
     */
    public static CursorCounter forHistoryGroupShares(final SQLiteDatabase history) {
        return new CursorCounter() {
            @Override
            protected Cursor query() {
                return history.rawQuery(HISTORY_GROUP_SHARES_QUERY, new String[] { INCOMING, "4", "9" });
            }

            @Override
            protected void count(UnreadCounts counts, Cursor cursor) {
                counts.addForId(cursor.getLong(0));
            }
        };
    }

    /**
     * @return the counter of unread received SMS, by thread
     */
    public static CursorCounter forSms(final ContentResolver resolver) {
        return new CursorCounter() {
            @Override
            protected Cursor query() {
                return resolver.query(Telephony.Sms.Inbox.CONTENT_URI, new String[] { Telephony.Sms.THREAD_ID },
                        Telephony.Sms.READ + "=?", new String[] { "0" }, null);
            }

            @Override
            protected void count(UnreadCounts counts, Cursor cursor) {
                counts.addForThread(cursor.getLong(0));
            }
        };
    }

    /**
     * @return the counter of unread received MMS, by thread
     */
    public static CursorCounter forMms(final ContentResolver resolver) {
        return new CursorCounter() {
            @Override
            protected Cursor query() {
                return resolver.query(Telephony.Mms.Inbox.CONTENT_URI, new String[] { Telephony.Mms.THREAD_ID },
                        Telephony.Mms.READ + "=?", new String[] { "0" }, null);
            }

            @Override
            protected void count(UnreadCounts counts, Cursor cursor) {
                counts.addForThread(cursor.getLong(0));
            }
        };
    }
}
