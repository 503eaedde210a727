/*
 * Queries the MMS provider for one message by id, wraps the first row as an MmsMessageItem, loads
 * its slideshow and reports to a weakly held listener. Control runs straight through run(): query,
 * build, close the cursor, then either onMmsLoadFailed, or loadSlideshow followed by onMmsFetched.
 * The caller picks the thread by how it runs the Runnable, and the listener is called on that same
 * thread.
 */
package st.jibe.sca.mms.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.lang.ref.WeakReference;

import st.jibe.sca.jsc.dataprovider.history.model.MmsMessageItem;
import st.jibe.sca.mms.MessageItem;
import st.jibe.sca.mms.MmsException;

/**
 * Reads one stored MMS with its slideshow, on the thread that runs it, and hands it to the
 * listener (held weakly, so a closed screen is not kept). An MMS that is not stored or can't be read
 * is reported as a failed load.
 */
public final class MmsFetchTask implements Runnable {

    private static final String TAG = MmsFetchTask.class.getCanonicalName();

    public interface MmsFetchListener {
        void onMmsFetched(MmsMessageItem message);

        void onMmsLoadFailed();
    }

    private final long id;
    private final Context context;
    private final WeakReference<MmsFetchListener> listener;

    public MmsFetchTask(long id, Context context, MmsFetchListener listener) {
        this.id = id;
        this.context = context;
        this.listener = new WeakReference<MmsFetchListener>(listener);
    }

    @Override
    public void run() {
        MmsMessageItem message = null;
        Cursor cursor = MessageItem.Query.MMS.query(context.getContentResolver(),
                Uri.parse("content://mms/" + id), null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // Only the first row is read, and an empty cursor also leaves message null.
                    message = new MmsMessageItem(new MessageItem(MessageItem.Query.MMS, cursor));
                }
            } catch (MmsException e) {
                Log.w(TAG, "Unreadable MMS " + id, e);
            } finally {
                // Closed in finally, so the cursor is released whether the row was parsed or
                // MmsException was thrown.
                cursor.close();
            }
        }
        // Read once before either outcome; if the listener has been collected, the work still runs
        // but no one is told.
        MmsFetchListener target = listener.get();
        if (message == null) {
            Log.w(TAG, "No MMS " + id);
            if (target != null) {
                target.onMmsLoadFailed();
            }
            return;
        }
        try {
            message.loadSlideshow();
        } catch (InterruptedException e) {
            // Restores the interrupt flag and returns without calling either listener method, so
            // an interrupted load reports neither success nor failure.
            Thread.currentThread().interrupt();
            return;
        }
        if (target != null) {
            target.onMmsFetched(message);
        }
    }
}
