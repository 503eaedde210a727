/*
 * Builds the recent-calls list by merging two date-ordered sources, the platform call log and the
 * app's history table, into CallDayGroups per user and day. groupCalls queries both sources for
 * rows newer than a cutoff. It then keeps taking whichever cursor's current row is older, so the
 * combined stream runs oldest first. Earlier groups are carried over, and the last one is reopened
 * so new calls can join it. countNewMissed separately counts missed-call rows from both sources.
 */
package st.jibe.sca.recentcall;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.CallLog;

import java.util.ArrayList;
import java.util.List;

import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.jsc.dataprovider.contacts.CursorUtils;
import st.jibe.sca.recentcall.RecentCall.Origin;

public final class RecentCallLoader {
    /**
     * oldGroups is copied, not modified. New calls are only appended, so the result stays in date
     * order only if every old group is older than date.
     */
    public static List<CallDayGroup> groupCalls(Context context, RecentCallReader recentCallReader, List<CallDayGroup> oldGroups, long date) {
        Cursor nativeCallsCursor = queryCallLog(context, "date > ?", date);
        Cursor historyCursor = queryHistory("type=3 AND timestamp > ?", date);

        List<CallDayGroup> result;
        try {
            CursorUtils.closeIfExhausted(nativeCallsCursor);
            CursorUtils.closeIfExhausted(historyCursor);
            // Neither source has new rows, so the same oldGroups list is returned, not a copy.
            if ((nativeCallsCursor == null || nativeCallsCursor.isClosed())
                    && (historyCursor == null || historyCursor.isClosed()))
                return oldGroups;

            result = new ArrayList<CallDayGroup>(oldGroups);
            CallDayGroup group;
            // With no earlier groups, the first merged call seeds a group. Otherwise the last old
            // group is taken back out, so calls from the same user and day keep extending it, and
            // it is re-added once it completes.
            if (result.isEmpty()) {
                RecentCall call = takeNextCall(recentCallReader, nativeCallsCursor, historyCursor);
                group = new CallDayGroup(call);
            } else {
                group = result.remove(result.size() - 1);
            }
            while (!CursorUtils.isClosedOrNull(nativeCallsCursor)
                    || !CursorUtils.isClosedOrNull(historyCursor)) {
                RecentCall call = takeNextCall(recentCallReader, nativeCallsCursor, historyCursor);
                // if it's the same user and the same day, append to current group of calls
                if (!group.addIfSameDay(call))
                    {
                    // otherwise, add new group
                    result.add(group); // previous group is complete by now
                    group = new CallDayGroup(call);
                }
                // Hints the scheduler to let other threads run during a long merge.
                Thread.yield();
            }
            // last group is also complete
            result.add(group);
        } finally {
            // Runs on every path, including the early return and exceptions from reading rows.
            CursorUtils.close(nativeCallsCursor);
            CursorUtils.close(historyCursor);
        }
        return result;
    }

    private static RecentCall takeNextCall(RecentCallReader recentCallReader, Cursor nativeCallsCursor, Cursor historyCursor) {
        // The cursor that supplied the call goes to closeIfExhausted. The merge loop ends only
        // once both cursors are closed this way or were null.
        RecentCall call = peekNextCall(recentCallReader, nativeCallsCursor, historyCursor);
        switch (call.getOrigin()) {
            case NATIVE:
                CursorUtils.closeIfExhausted(nativeCallsCursor);
                break;
            case JOYN:
                CursorUtils.closeIfExhausted(historyCursor);
                break;
            default:
                throw new IllegalArgumentException("Unsupported type: " + call.getOrigin());
        }
        return call;
    }

    private static RecentCall peekNextCall(RecentCallReader recentCallReader, Cursor nativeCallsCursor, Cursor historyCursor) {
        if (nativeCallsCursor == null && historyCursor == null)
            throw new IllegalArgumentException("one of the cursors must not be null");
        
        // A null or closed cursor reports Long.MAX_VALUE, so the other source always wins while it
        // still has rows.
        long nativeDate = Long.MAX_VALUE;
        if (nativeCallsCursor != null && !nativeCallsCursor.isClosed())
            nativeDate = RecentCallReader.readTimestamp(Origin.NATIVE, nativeCallsCursor);

        long joynDate = Long.MAX_VALUE;
        if (historyCursor != null && !historyCursor.isClosed())
            joynDate = RecentCallReader.readTimestamp(Origin.JOYN, historyCursor);

        RecentCall call;
        // The strict comparison gives ties to the history row: with native 1000 and history 1000,
        // the history row is read first.
        if (nativeDate < joynDate) {
            call = recentCallReader.readCall(Origin.NATIVE, nativeCallsCursor);
        } else {
            call = recentCallReader.readCall(Origin.JOYN, historyCursor);
        }
        return call;
    }

    /**
     * Adds the row counts of two queries, and a null cursor adds 0. The history filter, direction
     * 1 with info 3 or 5, selects exactly the rows readJoynCall turns into MISSED. Example: 2
     * matching call-log rows and 1 history row give 3.
     */
    public static int countNewMissed(Context context, long date) {
        int missedCount = 0;
        Cursor cursor = queryCallLog(
                context,
                "date > ? AND type=3 AND new=1",
                date);
        if (cursor != null)
            missedCount += cursor.getCount();
        CursorUtils.close(cursor);

        cursor = queryHistory(
                "type=3 AND timestamp > ? AND direction=1 AND (info=5 OR info=3)",
                date);
        if (cursor != null)
            missedCount += cursor.getCount();
        CursorUtils.close(cursor);

        return missedCount;
    }

    private static Cursor queryCallLog(Context context, String query, long date) {
        ContentResolver resolver = context.getContentResolver();
        // The merge in groupCalls needs both queries sorted oldest first.
        String sortOrder = CallLog.Calls.DATE + " ASC";
        return resolver.query(CallLog.Calls.CONTENT_URI, CallLogColumns.PROJECTION, query,
                new String[] {
                        String.valueOf(date)
                }, sortOrder);
    }

    private static Cursor queryHistory(String query, long date) {
        SQLiteDatabase db = JibeApplication.getInstance().getHistoryStore().getReadableDatabase();
        String sortOrder = "timestamp ASC";
        return db.query("history", HistoryColumns.PROJECTION, query, new String[] {
            String.valueOf(date)
        }, null, null, sortOrder);
    }

    /**
     * Column order is fixed because RecentCallReader reads these by index, with timestamp at 3.
     * Reordering or inserting columns breaks the reader.
     */
    public interface HistoryColumns {
        String[] PROJECTION = new String[] {
            "userid", "direction", "info", "timestamp", "number4", "id"
        };
    }

    public interface CallLogColumns {
        String[] PROJECTION = new String[] {
              CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls._ID
        };
    }
}
