package st.jibe.sca.jsc.dataprovider.history.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;

import st.jibe.sca.activity.viewer.ChatViewerHistoryType;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.jsc.dataprovider.contacts.CursorUtils;
import st.jibe.sca.jsc.dataprovider.history.HistoryStore;
import st.jibe.sca.mms.ContactList;
import st.jibe.sca.mms.MessageItem;
import st.jibe.sca.mms.MmsException;

/**
 * Loads one contact's history by merging native messages and stored items, newest first, one page
 * at a time.
 */
public class OneToOneHistory extends ChatHistoryLoader {
    private static final String TAG4 = OneToOneHistory.class.getCanonicalName();

    protected final String contactAddress;
    protected long upperBoundTimestamp = Long.MAX_VALUE;

    public OneToOneHistory(Context context, CommunicationHistory.HistoryListener historyListener,
                           ContactList contacts, long threadId) {

        super(context, historyListener, contacts, threadId);

        // Only the first contact of the list is used as the address.
        this.contactAddress = contacts.get(0).getAddress();
    }

    @Override
    protected List<CommunicationItem> loadItems(int pageSize) {
        Cursor mmsCursor = queryOlderItems(pageSize);
        Cursor jibeCursor = queryCursor(pageSize);

        LinkedList<CommunicationItem> items;
        try {
            CursorUtils.closeIfExhausted(mmsCursor);
            CursorUtils.closeIfExhausted(jibeCursor);

            // Null when both sources have no more rows, which tells the caller the history has
            // ended.
            if (((mmsCursor == null) || (mmsCursor.isClosed()))
                    && ((jibeCursor == null) || (jibeCursor.isClosed()))) {
                // both cursors are done or null, this is definitely the end of the data
                return null;
            }

            items = new LinkedList<CommunicationItem>();
            // Each pass takes the newer head of the two cursors; adding at the front leaves the
            // page oldest first.
            while ((items.size() < pageSize)
                    && !(CursorUtils.isClosedOrNull(mmsCursor) && CursorUtils
                            .isClosedOrNull(jibeCursor))) {
                CommunicationItem item = loadNextItem(mmsCursor, jibeCursor);

                if (item != null) {
                    items.add(0, item); // add as first
                }
            }
        }
        finally {
            CursorUtils.close(mmsCursor);
            CursorUtils.close(jibeCursor);
        }

        replaceItems(items);
        return items;
    }

    private CommunicationItem loadNextItem(Cursor mmsCursor, Cursor jibeCursor) {
        CommunicationItem item = selectNewerItem(mmsCursor, jibeCursor);

        if (item != null) {
            switch (item.getType()) {
                case MMS_MESSAGE:
                case SMS_MESSAGE:
                    updateRange(item.getCreationTime());
                    // An MMS with a PDU available is skipped after its time has advanced the
                    // range, so it does not appear in this page.
                    if ((item.getType() == CommunicationItem.Type.MMS_MESSAGE)
                            && isPduAvailable((MmsMessageItem) item)) {
                        item = null;
                    } else {
                        isPending((NativeMessagingItem) item);
                    }

                    // if this cursor is exhausted close it to prevent subsequent attempts to load its item
                    CursorUtils.closeIfExhausted(mmsCursor);
                    break;

                default:
                    // Later queries fetch only items older than this one, so the stored source
                    // pages backwards.
                    upperBoundTimestamp = item.getCreationTime();

                    // if this cursor is exhausted close it to prevent
                    // subsequent attempts to load its item
                    CursorUtils.closeIfExhausted(jibeCursor);
                    break;
            }
        }
        return item;
    }

    /**
     * Choose between items from the mms and jibe cursors and return the more
     * recent item. If either of the parameter cursors is null or closed,
     * the other cursor's item is returned.
     *
     * @param mmsCursor the mms cursor
     * @param jibeCursor the jibe cursor
     * @return the more recent item
     * @throws IllegalArgumentException if both cursors are equal to null
     */
    private static CommunicationItem selectNewerItem(Cursor mmsCursor, Cursor jibeCursor) {
        // Ties go to the stored item; a native row that cannot give a time is skipped.
        if ((mmsCursor == null) && (jibeCursor == null)) {
            throw new IllegalArgumentException("one of the cursors must not be null");
        }

        long mmsCreationTime = Long.MIN_VALUE;
        if ((mmsCursor != null) && !mmsCursor.isClosed()) {
            try {
                mmsCreationTime = MessageItem.getCreationTimeFromCursor(mmsCursor);
            }
            catch (MmsException e) {
                Log.e(TAG4, "Cannot get creation date for native item");
                // Moves past the unreadable row, closing the cursor when it was the last.
                CursorUtils.closeIfExhausted(mmsCursor);
                return null;
            }
        }

        long rcsCreationTime = Long.MIN_VALUE;
        if ((jibeCursor != null) && !jibeCursor.isClosed()) {
            rcsCreationTime = CommunicationItem.getCreationTimeFromCursor(jibeCursor);
        }

        return mmsCreationTime > rcsCreationTime
                ? createItem(mmsCursor)
                : CommunicationItem.fromCursor(jibeCursor);
    }

    protected Cursor queryCursor(int pageSize) {
        Cursor cursor = null;
        try {
            HistoryStore historyStore = JibeApplication.getInstance().getHistoryStore();
            // The total count is read only on the initial load.
            if (isInitialLoadPending()) {
                newerCount = historyStore.countUserItems(contactAddress);
            }
            cursor = historyStore.queryUserBeforeItems(contactAddress, upperBoundTimestamp, pageSize);
        } catch (SQLiteException sqle) {
            Log.e(TAG4, "Error getting all communication items. pageSize: " + pageSize, sqle);
        }

        return cursor;
    }

    @Override
    protected final List<CommunicationItem> getItemsToPersist() {
        return JibeApplication.getInstance().getHistoryStore().getUserUnreadItems(contactAddress);
    }

    @Override
    public final ChatViewerHistoryType getViewerType() {
        return ChatViewerHistoryType.ONE_TO_ONE;
    }
}
