/*
 * Pages through SMS/MMS group history for a set of contacts, collecting items older than a
 * timestamp until a page is full. It reuses SmsMmsGroupHistory's loading, but the constructor
 * replaces the starting oldestTimestamp. loadItems repeats the base load until limit items are
 * gathered or a batch comes back null. PDU loading and PDU waiting are both switched on.
 */
package st.jibe.sca.activity.viewer;

import android.content.Context;

import java.util.LinkedList;
import java.util.List;

import st.jibe.sca.jsc.dataprovider.history.model.CommunicationHistory.HistoryListener;
import st.jibe.sca.jsc.dataprovider.history.model.CommunicationItem;
import st.jibe.sca.jsc.dataprovider.history.model.SmsMmsGroupHistory;
import st.jibe.sca.mms.ContactList;
import st.jibe.sca.mms.MessageItem;

public final class ConversationHistoryLoader extends SmsMmsGroupHistory {
    private static final String TAG = SmsMmsGroupHistory.class.getCanonicalName();

    public ConversationHistoryLoader(Context context, HistoryListener listener,
                                     ContactList contacts, long startingFrom,
                                     long lowerBoundTimestamp) {
        super(context, listener, contacts, startingFrom);
        // The constructor's lowerBoundTimestamp replaces whatever oldestTimestamp the base
        // constructor set.
        this.oldestTimestamp = lowerBoundTimestamp;
    }

    /**
     * Repeats the base load until the requested number of items is collected
     * or no more items are returned.
     */
    @Override
    protected final List<CommunicationItem> loadItems(int limit) {
        List<CommunicationItem> combinedItems = new LinkedList<CommunicationItem>();

        int totalItems = 0;
        List<CommunicationItem> items;
        do {
            String message = "Loaded " + totalItems + " for page size: " + limit + ". Load more...";
            // Asks only for the shortfall. With limit 20 and a first batch of 12, the second call
            // requests 8 and the loop stops at 20. The first call is made even when limit is 0.
            items = super.loadItems(limit - combinedItems.size());
            if (items != null) {
                // Each later batch is inserted at the front, ahead of the batches fetched before
                // it.
                combinedItems.addAll(0, items);
            }
            totalItems = combinedItems.size();
        } while (items != null && totalItems < limit);

        String message = "Loaded " + totalItems + " for page size: " + limit;
        return combinedItems;
    }

    @Override
    protected final String sendLoadMessage() {
        return MessageItem.SELECTION_OLDER_THAN_DATE;
    }

    @Override
    protected final boolean isPduLoadingEnabled() {
        return true;
    }

    @Override
    protected final boolean isPduWaitEnabled() {
        return true;
    }
}
