/*
 * Loads group chat history backwards in pages, starting before a given message timestamp instead
 * of from the newest message. Each loadItems call fetches up to limit items older than oldestTime,
 * a field inherited from the superclass. It then moves that boundary to the creation time of the
 * first item returned, so successive calls walk further into the past.
 */
package st.jibe.sca.activity.viewer;

import android.content.Context;

import java.util.List;

import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.jsc.dataprovider.history.HistoryStore;
import st.jibe.sca.jsc.dataprovider.history.model.CommunicationHistory;
import st.jibe.sca.jsc.dataprovider.history.model.CommunicationItem;
import st.jibe.sca.jsc.dataprovider.history.model.GroupChatHistoryLoader;

/**
 * Loader of group history pages starting from a given message timestamp.
 */
public final class HistoryPageLoader extends GroupChatHistoryLoader {

    public HistoryPageLoader(Context context, CommunicationHistory.HistoryListener listener, long groupId,
            long messageTimestamp) {
        super(context, listener, groupId);
        this.oldestTime = messageTimestamp;
    }

    @Override
    protected final List<CommunicationItem> loadItems(int limit) {
        HistoryStore history = JibeApplication.getInstance().getHistoryStore();
        List<CommunicationItem> pageItems = history.getGroupItemsBefore(groupId, oldestTime, limit);
        // An empty page leaves the boundary unchanged, so the next call repeats the same query.
        if (!pageItems.isEmpty()) {
            oldestTime = pageItems.get(0).getCreationTime();
        }
        return pageItems;
    }

}
