/*
 * Counts new missed calls on a background thread, using the last missed-calls query time from user
 * preferences as the cutoff, and returns the count boxed as an Integer.
 */
package st.jibe.sca.recentcall;

import android.content.Context;
import android.os.AsyncTask;

import st.jibe.sca.app.UserPreferences;

public class MissedCallCountTask extends AsyncTask<Object, Object, Object> {
    Context context;

    public MissedCallCountTask(Context context) {
        this.context = context;
    }

    @Override
    protected Object doInBackground(Object... params) {
        return loadMissedCount();
    }

    private Integer loadMissedCount() {
        return Integer.valueOf(RecentCallLoader.countNewMissed(this.context, UserPreferences.getLastMissedCallsQueryTime()));
    }
}
