/*
 * Holds one process-wide instance bound to the application context. init creates or replaces it,
 * and getInstance returns null until init has run; callers then skip their state updates. The
 * download state is read and written through the content resolver on each row's URI, and the
 * auto-retrieval flag comes from the default shared preferences.
 */
package st.jibe.sca.mms.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

/**
 * Keeps the download state of MMS notifications (the "st" column of their row) and whether new
 * MMS are fetched as soon as they are announced.
 */
public final class DownloadManager {

    /**
     * Values of st: TransactionService and TransactionHelper write DOWNLOADING, TRANSIENT_FAILURE,
     * PERMANENT_FAILURE and UNKNOWN.
     */
    public static final int STATE_UNKNOWN = 0x00;
    public static final int STATE_UNSTARTED = 0x80;
    public static final int STATE_DOWNLOADING = 0x81;
    public static final int STATE_TRANSIENT_FAILURE = 0x82;
    public static final int STATE_PERMANENT_FAILURE = 0x87;
    public static final int STATE_PRE_DOWNLOADING = 0x88;

    /** Preference that turns automatic retrieval of MMS on or off. */
    public static final String AUTO_RETRIEVAL_KEY = "pref_key_mms_auto_retrieval";

    private static DownloadManager instance;

    private final Context context;
    private final SharedPreferences preferences;

    private DownloadManager(Context context) {
        this.context = context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static synchronized void init(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // A new instance is made only on first use or when a different application context is
        // passed, so repeated calls keep the same instance.
        if (instance == null || instance.context != app) {
            instance = new DownloadManager(app);
        }
    }

    public static synchronized DownloadManager getInstance() {
        return instance;
    }

    /** True when MMS are fetched automatically (the default). */
    public boolean isAuto() {
        return preferences.getBoolean(AUTO_RETRIEVAL_KEY, true);
    }

    /** Records the download state of the MMS notification at the given URI. */
    public void markState(Uri uri, int state) {
        ContentValues values = new ContentValues(1);
        values.put("st", state);
        // Only st is written; the row's other columns are left as they are.
        context.getContentResolver().update(uri, values, null, null);
    }

    /** The download state of the MMS notification at the given URI; STATE_UNKNOWN if it is gone. */
    public int getState(Uri uri) {
        Cursor cursor = context.getContentResolver().query(uri, new String[] {"st"}, null, null, null);
        if (cursor == null) {
            return STATE_UNKNOWN;
        }
        try {
            // A row that is gone returns an empty cursor, so moveToFirst fails and STATE_UNKNOWN
            // is returned.
            return cursor.moveToFirst() ? cursor.getInt(0) : STATE_UNKNOWN;
        } finally {
            cursor.close();
        }
    }
}
