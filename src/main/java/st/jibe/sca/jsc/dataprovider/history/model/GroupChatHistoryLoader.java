/*
 * Pages one group's chat history backwards in time from the history store, one batch per loadItems
 * call. oldestTime starts at Long.MAX_VALUE, so the first call fetches the newest batch. Each
 * non-empty batch then moves oldestTime to its first item's creation time, and the next call asks
 * for items before that. The total message count is read once, while the initial load is pending.
 * clearStore deliberately does nothing.
 */
package st.jibe.sca.jsc.dataprovider.history.model;

import android.content.Context;

import java.util.List;

import st.jibe.sca.activity.viewer.ChatViewerHistoryType;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.jsc.dataprovider.history.HistoryStore;

/**
 * Loading group chat items from history store.
 */
public class GroupChatHistoryLoader extends CommunicationHistory {

	private static final String TAG3 = GroupChatHistoryLoader.class.getCanonicalName();

	/**
	 * Oldest loaded time. Needed to indicate where to load older messages.
	 */
	protected long oldestTime = Long.MAX_VALUE;

	/**
	 * One handler per loader, bound to this instance; getHandler returns this same object every
	 * time.
	 */
	private LoadHandler observer = new LoadHandler(this);
	protected long groupId;

	public GroupChatHistoryLoader(Context context, CommunicationHistory.HistoryListener listener, long aGroupId) {
		super(context, listener);
		groupId = aGroupId;
	}

	@Override
	protected List<CommunicationItem> loadItems(int size) {
		HistoryStore store = JibeApplication.getInstance().getHistoryStore();

		if (isInitialLoadPending()) {
			olderCount = store.countSessionMessages(groupId);
			String message = "Group chat history size: " + olderCount;
		}

		// An empty batch leaves oldestTime unchanged, so repeating the call repeats the same
		// query.
		List<CommunicationItem> items = store.getSessionItemsBefore(groupId, oldestTime, size);
		if (!items.isEmpty()) {
			// The first item is taken as the oldest, which relies on the store returning items
			// oldest first.
			oldestTime = items.get(0).getCreationTime();
		}

		return items;
	}

	@Override
	protected final List<CommunicationItem> getItemsToPersist() {
		HistoryStore store = JibeApplication.getInstance().getHistoryStore();
		// Persistence covers every stored message of the group, not just the loaded pages.
		return store.getSessionMessages(groupId);
	}

	@Override
	protected final void clearStore() {
		// Group items are kept in the store.
	}

	@Override
	protected final LoadHandler getHandler() {
		return observer;
	}

	@Override
	public final ChatViewerHistoryType getViewerType() {
		return ChatViewerHistoryType.GROUP;
	}
}
