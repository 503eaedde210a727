/*
 * Chat history loader for an SMS/MMS group conversation that pages older messages from the
 * provider and persists nothing itself.
 */
package st.jibe.sca.jsc.dataprovider.history.model;

import android.content.Context;
import android.database.Cursor;

import java.util.Collections;
import java.util.List;

import st.jibe.sca.activity.viewer.ChatViewerHistoryType;
import st.jibe.sca.mms.ContactList;

public class SmsMmsGroupHistory extends ChatHistoryLoader {

    public SmsMmsGroupHistory(Context context, HistoryListener listener, ContactList contacts, long conversationId) {
        super(context, listener, contacts, conversationId);
    }

    /**
     * Always empty, so nothing from this history is written back.
     */
    protected final List<CommunicationItem> getItemsToPersist() {
        return Collections.emptyList();
    }

    /**
     * Reads one older page and updates the MMS cache from it. May return null when no rows were
     * read; replaceItems ignores null.
     */
    protected List<CommunicationItem> loadItems(int pageSize) {
        List<CommunicationItem> historyItems = readCursorItems(pageSize);
        replaceItems(historyItems);
        return historyItems;
    }

    public final ChatViewerHistoryType getViewerType() {
        return ChatViewerHistoryType.SMS_MMS_GROUP;
    }

    /**
     * readItems is called with reverse false, and the cursor is closed in finally even if reading
     * throws.
     */
    private List<CommunicationItem> readCursorItems(int pageSize) {
        Cursor dbCursor = queryOlderItems(pageSize);
        try {
            List<CommunicationItem> readItems = readItems(dbCursor, false);
            return readItems;
        } finally {
            if (dbCursor != null) {
                dbCursor.close();
            }
        }
    }
}
