/*
 * Pages one-to-one message history for a contact, keeping items older than a given timestamp.
 * queryCursor asks the history store for the contact's items before upperBoundTimestamp.
 * queryOlderItems formats the older-than selection with oldestTimestamp. loadItems repeats the
 * base load until a page is full or a batch is null. PDU loading and PDU waiting are both switched
 * on.
 */
package st.jibe.sca.activity.viewer;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.jsc.dataprovider.history.model.CommunicationHistory.HistoryListener;
import st.jibe.sca.jsc.dataprovider.history.model.CommunicationItem;
import st.jibe.sca.jsc.dataprovider.history.model.OneToOneHistory;
import st.jibe.sca.mms.ContactList;
import st.jibe.sca.mms.MessageItem;

public class MessageHistoryLoader extends OneToOneHistory {
    private static final String TAG5 = MessageHistoryLoader.class.getCanonicalName();

    public MessageHistoryLoader(Context context, HistoryListener listener,
                                ContactList contacts, long startingFrom,
                                long lowerBoundTimestamp) {
        super(context, listener, contacts, startingFrom);
        // Both bounds start from the same argument. In this class, queryCursor reads only
        // upperBoundTimestamp and queryOlderItems reads only oldestTimestamp.
        this.upperBoundTimestamp = lowerBoundTimestamp;
        oldestTimestamp = lowerBoundTimestamp;
    }

    @Override
    protected final String sendLoadMessage() {
        return MessageItem.SELECTION_OLDER_THAN_DATE;
    }

    @Override
    protected final Cursor queryOlderItems(int limit) {
        // Locale.US keeps the formatting of the timestamp independent of the device locale.
        return queryItems(limit, String.format(Locale.US, sendLoadMessage(), oldestTimestamp));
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
            // Asks only for the shortfall. With limit 20 and a first batch of 15, the second
            // request is for 5. A null batch ends the loop with fewer than limit items.
            items = super.loadItems(limit - combinedItems.size());
            if (items != null) {
                // Later batches are prepended ahead of earlier ones.
                combinedItems.addAll(0, items);
            }
            totalItems = combinedItems.size();
        } while (items != null && totalItems < limit);

        String message = "Loaded " + totalItems + " for page size: " + limit;
        return combinedItems;
    }

    @Override
    protected final Cursor queryCursor(int limit) {
        Cursor cursor = null;
        try {
            cursor = JibeApplication.getInstance().getHistoryStore()
                    .queryUserBeforeItems(contactAddress, upperBoundTimestamp, limit);
        } catch (SQLiteException e) {
            Log.e(TAG5, "Error getting all communication items. pageSize: " + limit, e);
        }
        return cursor;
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
