package st.jibe.sca.util.unread;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.util.AsyncTask;

/**
 * Counts the unread messages of every conversation in the background: joyn messages in the
 * history, and SMS and MMS in the device's message store.
 */
public abstract class UnreadCountTask extends AsyncTask {

    /**
     * Runs every counter into one set of counts; a cancelled task stops counting.
     */
    protected UnreadCounts countAll(CursorCounter... counters) {
        UnreadCounts counts = new UnreadCounts();
        for (CursorCounter counter : counters) {
            if (isCancelled()) {
                break;
            }
            counter.countInto(counts);
        }
        return counts;
    }

    /**
     * Starts counting, on the shared executor, with the counters of every message source.
     */
    public final void start() {
        executeOnExecutor(EXECUTOR, (Object[]) createCounters(JibeApplication.getInstance()));
    }

    /**
     * @return the counters of the history and of the SMS and MMS store
     */
    static CursorCounter[] createCounters(Context context) {
        SQLiteDatabase history = JibeApplication.getInstance().getHistoryStore().getReadableDatabase();
        return new CursorCounter[] {
                CursorCounter.forHistoryUsers(history),
                CursorCounter.forHistoryGroupMessages(history),
                CursorCounter.forHistoryGroupShares(history),
                CursorCounter.forSms(context.getContentResolver()),
                CursorCounter.forMms(context.getContentResolver())
        };
    }
}
