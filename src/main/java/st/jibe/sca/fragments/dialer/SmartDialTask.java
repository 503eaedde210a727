/*
 * doInBackground runs the query against the manager's contact index and then sorts the matches
 * with the manager's distance comparator, applied to each result's contact. onPostExecute runs on
 * the main thread and delivers the list with the query it answers, so a listener can drop results
 * for a query that is no longer current. The listener is held weakly, so a pending task does not
 * keep it alive.
 */
package st.jibe.sca.fragments.dialer;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Looks up the contacts matching what was typed on the dial pad, off the main thread, and hands
 * them to the listener in the contacts' order.
 */
public final class SmartDialTask extends AsyncTask<Void, Void, List<MatchResult>> {

    public interface SmartDialListener {
        /**
         * @param results the matches, best first
         * @param query the dial pad form of the query they answer
         */
        void onSmartDialResults(List<MatchResult> results, String query);
    }

    private final WeakReference<SmartDialListener> listenerRef;
    private final String query;
    private final SmartDialManager manager;

    /**
     * @param listener told of the results unless it has been collected meanwhile
     * @param typed the digits as typed, with their formatting
     * @param query the digits in dial pad form
     * @param manager the contacts cache to search
     */
    public SmartDialTask(SmartDialListener listener, String typed, String query, SmartDialManager manager) {
        this.listenerRef = new WeakReference<SmartDialListener>(listener);
        this.query = query;
        this.manager = manager;
    }

    @Override
    protected List<MatchResult> doInBackground(Void... params) {
        List<MatchResult> results = manager.getContacts().match(query);
        final SmartDialManager.DistanceComparator byDistance = new SmartDialManager.DistanceComparator();
        // Collections.sort is stable, so matches the comparator ranks equal keep the order the
        // index returned them in.
        Collections.sort(results, new Comparator<MatchResult>() {
            @Override
            public int compare(MatchResult first, MatchResult second) {
                return byDistance.compare(first.contact, second.contact);
            }
        });
        return results;
    }

    @Override
    protected void onPostExecute(List<MatchResult> results) {
        // Null when the listener was collected while the search ran; the results are then
        // discarded.
        SmartDialListener listener = listenerRef.get();
        if (listener != null) {
            listener.onSmartDialResults(results, query);
        }
    }
}
