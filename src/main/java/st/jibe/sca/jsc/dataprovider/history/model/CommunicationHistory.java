/*
 * Keeps one conversation's history as an in-memory list ordered by creation time, paged in from a
 * subclass-supplied source and kept in step with a map from each item to its position.
 * loadPageAsync runs loadItems on a single background thread, which posts the page as a message to
 * the subclass's LoadHandler. On the handler's thread the first page replaces the list and later
 * pages are merged in, the listener is told, and refreshNotifications then updates the store,
 * notifications and badge on the application's network executor. The list's own monitor guards
 * both the list and the map, and nested locking relies on Java monitors being reentrant.
 */
package st.jibe.sca.jsc.dataprovider.history.model;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import st.jibe.sca.activity.viewer.ChatViewerHistoryType;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.app.UserPreferences;
import st.jibe.sca.jsc.dataprovider.history.HistoryStore;
import st.jibe.sca.jsc.dataprovider.history.model.CommunicationItem.Type;
import st.jibe.sca.util.ListMerger;
import st.jibe.sca.util.LongUtils;
import st.jibe.sca.util.notification.MessagingNotification;
import st.jibe.sca.util.unread.BadgeHelper;

public abstract class CommunicationHistory
{
    private static final String TAG = CommunicationHistory.class.getCanonicalName();

    protected Context context;
    /**
     * Single thread, so load tasks run one at a time in submission order and this class never
     * calls loadItems concurrently.
     */
    protected ExecutorService executor = Executors.newSingleThreadExecutor();
    protected HistoryListener listener;

    /**
     * Volatile because the handler's thread writes it and isInitialLoadPending may read it from
     * other threads; it is cleared only after the first page has been applied.
     */
    private volatile boolean initialLoadPending = true;
    
    /**
     * Volatile so the sum read by isFullyLoaded and hasMoreHistory sees values written on other
     * threads.
     */
    protected volatile int olderCount = 0;
    protected volatile int newerCount = 0;
    
    /**
     * Ordered by creation time except for typing indicators held at the tail; its monitor is the
     * lock for both this list and indexByItem.
     */
    private List<CommunicationItem> items = Collections.synchronizedList(new ArrayList<CommunicationItem>());
    /**
     * Position of each item in items, keyed by the items' equals/hashCode, and rebuilt whenever
     * positions shift; it is a plain HashMap, so touch it only while holding the items lock.
     */
    private Map<CommunicationItem, Integer> indexByItem = new HashMap<CommunicationItem, Integer>(1000);
    /**
     * Read once at construction, so a later preference change does not affect this instance.
     */
    protected final int pageSize;
    
    public static interface HistoryListener
    {
        void onLoadStarted();
        void onLoadFinished();
        void onItemsAdded(List<CommunicationItem> items);
        void onItemsRemoved(List<CommunicationItem> items);
        void onScrolledTop();
    }
    
    /**
     * Called on the executor thread; a null return is treated as an empty page.
     */
    protected abstract List<CommunicationItem> loadItems(int count);
    protected abstract List<CommunicationItem> getItemsToPersist();
    protected abstract void clearStore();
    protected abstract LoadHandler getHandler();
    public abstract ChatViewerHistoryType getViewerType();
    
    protected CommunicationHistory(Context context, HistoryListener listener)
    {
        pageSize = UserPreferences.getConversationPageSize().getSize();
        
        this.context = context;
        this.listener = listener;
    }
    
    /**
     * Rebuilds both structures from newItems in order, so each item maps to its new position; an
     * item equal to an earlier one overwrites that map entry. Example: [a, b, a] gives a→2 and
     * b→1.
     */
    private void replaceItems(List<CommunicationItem> newItems)
    {
        synchronized (items)
        {
            items.clear();
            indexByItem.clear();
            for (CommunicationItem item : newItems)
            {
                if (items.add(item))
                {
                    int index = items.size() - 1;
                    indexByItem.put(item, index);
                }
                else
                {
                    Log.e(TAG, "Failed to add " + item + " to history!");
                }
            }
        }
    }
    
    private void applyInitialItems(List<CommunicationItem> list)
    {
        // The items are in place and the flag is cleared before the listener runs, so a listener
        // that queries this history sees the first page and isInitialLoadPending returning false.
        replaceItems(list);
        initialLoadPending = false;
        
        notifyListener(list);
    }
    
    private final class LoadTask implements Runnable
    {
        @Override
        public final void run()
        {
            sendLoadMessage();
        }
    }
    
    private void sendLoadMessage()
    {
        List<CommunicationItem> loadedItems = loadItems(pageSize);
        // Null becomes an empty list so the handler never has to cast or iterate null; an empty
        // first page still clears initialLoadPending.
        if (loadedItems == null)
            loadedItems = new LinkedList<CommunicationItem>();
        // Message.obtain reuses a message from Android's pool; the handler receives it on its
        // Looper's thread, where the page is applied.
        Message msg = Message.obtain();
        msg.what = LoadHandler.MESSAGE_LOAD; 
        msg.obj = loadedItems;
        getHandler().sendMessage(msg);
    }
    
    public final boolean isInitialLoadPending()
    {
        return initialLoadPending;
    }
    
    public final void loadPageAsync()
    {
        // Each call queues one more page request; once release has shut the executor down, execute
        // throws RejectedExecutionException.
        executor.execute(new LoadTask());
    }

    public final void addItem(CommunicationItem item)
    {
        synchronized (items)
        {
            // The check and the merge happen under one lock, so they see the same list. A typing
            // indicator is dropped when the list already ends with an indicator from the same user
            // id; TextUtils.equals also treats two null ids as the same.
            if (!isDuplicateTyping(item))
                addItems(Arrays.asList(item));
        }
    }

    public final void addItems(List<CommunicationItem> newItems)
    {
        synchronized (items)
        {
            // Works on a copy and swaps it in with replaceItems, so the map is rebuilt from
            // scratch after the merge.
            List<CommunicationItem> newList = new ArrayList<CommunicationItem>(items);
            
            // The last item is set aside only if it is a typing indicator, and it is re-appended
            // after the merge so it stays last whatever its timestamp. Example: [m1 at 5, typing
            // at 9] plus [m2 at 7] gives [m1, m2, typing]. Only the final item is lifted, so an
            // earlier indicator in a run of them is merged like any other item.
            CommunicationItem leadingTypingIndicator = removeTrailingTypingItem(newList);
            
            ListMerger.mergeSorted(newList, newItems, new TimestampComparator());
            
            if (leadingTypingIndicator != null)
                newList.add(leadingTypingIndicator);
            
            replaceItems(newList);
        }
    }
    
    /**
     * Removes and returns the last element when it is a typing indicator; a null or empty list, or
     * any other last type, gives null and leaves the list untouched.
     */
    private static CommunicationItem removeTrailingTypingItem(List<CommunicationItem> list)
    {
        if (list == null)
            return null;
        
        int count = list.size();
        if (count ==0)
            return null;
        
        CommunicationItem typingIndicator = list.get(count - 1);
        if (typingIndicator.getType() != Type.TYPING_INDICATOR)
            return null;
        
        list.remove(count - 1);
        return typingIndicator;
    }
    
    /**
     * Check if we try to add another typing indicator item from the same source.
     * 
     * doesn't lock items collection
     */
    private boolean isDuplicateTyping(CommunicationItem item)
    {
        if (item.getType() != Type.TYPING_INDICATOR)
            return false;
        
        if (items.isEmpty())
            return false;
        
        // Only the last item is compared, so an earlier indicator from the same user does not
        // block the add.
        CommunicationItem previousItem = items.get(items.size() - 1);
        if (previousItem.getType() != Type.TYPING_INDICATOR)
            return false;
        
        return TextUtils.equals(item.getUserId(), previousItem.getUserId());
    }
    
    public final void release()
    {
        synchronized (items)
        {
            // clearStore runs under the lock before the in-memory list is emptied.
            clearStore();
            items.clear();
            indexByItem.clear();
        }
        // shutdown lets load tasks that were already queued finish, so their pages can still be
        // posted to the handler.
        executor.shutdown();
    }
    
    /**
     * Orders items by getCreationTime through LongUtils.compareLongs; addItems uses it as the
     * merge order.
     */
    public static final class TimestampComparator implements Comparator<CommunicationItem>
    {
        @Override
        public final int compare(CommunicationItem lhs, CommunicationItem rhs)
        {
            return compareTimestamps(lhs, rhs);
        }
        
        private static int compareTimestamps(CommunicationItem lhs, CommunicationItem rhs)
        {
            return LongUtils.compareLongs(lhs.getCreationTime(), rhs.getCreationTime());
        }
    }

    public final int indexOf(CommunicationItem item)
    {
        synchronized (items)
        {
            // Constant-time lookup through the map instead of a scan; -1 when the item is absent.
            Integer index = indexByItem.get(item);
            return index == null ? -1 : index; 
        }
    }

    public boolean removeItem(CommunicationItem item)
    {
        synchronized (items)
        {
            // List.remove drops only the first equal element, and every later item shifts down one
            // place, hence the full pass that rebuilds the map.
            boolean result = items.remove(item);
            if (result)
            {
                rebuildIndex();
            }
            return result;
        }
    }

    public boolean removeItems(List<CommunicationItem> itemsToRemove)
    {
        synchronized (items)
        {
            // removeAll drops every element equal to any element of itemsToRemove, wherever it
            // sits. An empty argument changes nothing and returns false without a rebuild.
            boolean changed = items.removeAll(itemsToRemove);
            if (changed)
            {
                rebuildIndex();
            }
            return changed;
        }
    }

    /**
     * The caller must hold the items lock; positions 0..n-1 are assigned in list order.
     */
    private void rebuildIndex()
    {
        indexByItem.clear();
        
        int index = 0;
        for (CommunicationItem it : items)
        {
            indexByItem.put(it, index++);
        }
    }

    public final boolean removeTypingFrom(String userId)
    {
        synchronized (items)
        {
            return removeItems(trailingTypingFrom(userId));
        }
    }

    public final synchronized boolean removeTrailingTyping()
    {
        synchronized (items)
        {
            return removeItems(trailingTyping());
        }
    }

    /**
     * Walks back from the end and collects indicators while they come from userId, stopping at the
     * first item of another type or an indicator from another user. Example: [msg, typing A,
     * typing B, typing A] with A collects only the final typing A; an empty list gives an empty
     * result.
     */
    private List<CommunicationItem> trailingTypingFrom(String userId)
    {
        List<CommunicationItem> result = new ArrayList<CommunicationItem>();
        
        for (int i = items.size() - 1; i >= 0; i--)
        {
            CommunicationItem item = items.get(i);
            if (item.getType() == Type.TYPING_INDICATOR)
            {
                if (TextUtils.equals(userId, item.getUserId()))
                {
                    result.add(item);
                }
                else
                {
                    break;
                }
            }
            else
            {
                break;
            }
        }
        
        return result;
    }

    /**
     * The same walk as trailingTypingFrom without the user check, so it collects the whole
     * trailing run of indicators.
     */
    private List<CommunicationItem> trailingTyping()
    {
        List<CommunicationItem> result = new ArrayList<CommunicationItem>();
        
        for (int i = items.size() - 1; i >= 0; i--)
        {
            CommunicationItem item = items.get(i);
            if (item.getType() == Type.TYPING_INDICATOR)
            {
                result.add(item);
            }
            else
            {
                break;
            }
        }
        
        return result;
    }

    public final List<CommunicationItem> getItems()
    {
        // Returns the live synchronized list, not a copy. Callers must synchronize on it while
        // iterating, and changes made through it do not update indexByItem.
        return items;
    }

    public final CommunicationItem getItem(int index)
    {
        synchronized (items)
        {
            // An out-of-range index gives null and a warning instead of an exception.
            if (index < 0 || index >= items.size())
            {
                Log.w(TAG, "Index out of bounds. Index: " + index + ", size is " + items.size());
                return null;
            }

            return items.get(index);
        }
    }

    public final boolean containsItem(CommunicationItem item)
    {
        synchronized (items)
        {
            // Answers from the map, so the result follows the items' equals/hashCode.
            return indexByItem.containsKey(item);
        }
    }

    public final void setItem(int index, CommunicationItem item)
    {
        synchronized (items)
        {
            indexByItem.remove(item);
            
            indexByItem.put(item, index);
            items.set(index, item);
        }
    }

    /**
     * Puts newItem at originalItem's position and moves the map entry to it; returns that
     * position, or -1 with the list unchanged when originalItem is not indexed.
     */
    public final int replaceItem(CommunicationItem originalItem, CommunicationItem newItem)
    {
        synchronized (items)
        {
            int index = -1;
            
            Integer boxed = indexByItem.remove(originalItem);
            if (boxed != null)
            {
                index = boxed;
                
                indexByItem.put(newItem, index);
                items.set(index, newItem);
            }
            
            return index;
        }
    }

    public final void updateItem(CommunicationItem item)
    {
        // Applies one changed item in priority order: remove it, add it if absent, or write it
        // over its old copy.
        boolean remove = false;
        boolean refresh = true;
        
        // check edge conditions
        if (item.getType() == Type.TYPING_INDICATOR)
        {
            TypingIndicatorItem typingItem = (TypingIndicatorItem) item;
            // An indicator whose user has stopped typing is removed rather than updated.
            remove = !typingItem.isTyping();
        }
        
        if (item.getType() == Type.GROUP_STATE_CHANGE)
        {
            GroupStateChangeItem2 stateChangeItem = (GroupStateChangeItem2) item;
            // An existing group-state item is overwritten only when its state is 1, 2 or 3.
            // Because containsItem is checked first, an absent item is added even with an invalid
            // state: state 4 keeps the old copy of a listed item but still adds a new one.
            refresh = GroupStateChangeItem.isValidState(stateChangeItem.getState());
        }
        
        synchronized (items)
        {
            if (remove)
            {
                // Removing an item that is not in the list returns false, and nothing is added in
                // its place.
                removeItem(item);
            }
            else if (!containsItem(item))
            {
                // Goes through addItem, so a duplicate typing indicator from the same user as the
                // last item is still dropped.
                addItem(item);
            }
            else if (refresh)
            {
                int position = indexOf(item);
                setItem(position, item);
            }
        }
    }

    protected final void notifyListener(List<CommunicationItem> newItems)
    {
        // Runs on the caller's thread, which for loads is the handler's thread; with a null
        // listener nothing is reported.
        if (listener != null)
        {
            listener.onItemsAdded(newItems);
        }
    }
    
    /**
     * Updates the stored items, then notifications and badges, on the network executor.
     */
    public final void refreshNotifications()
    {
        Runnable runnable = new Runnable() {
            
            @Override
            public final void run()
            {
                // The store is updated before notifications and the badge, so both are recomputed
                // from the updated store.
                updateStoredItems();
                
                JibeApplication app = JibeApplication.getInstance();
                MessagingNotification.updateNotifications(app, false);
                BadgeHelper.updateBadge(app);
            }
        };
        JibeApplication.getInstance().getNetworkExecutor().execute(runnable);
        
    }
    
    /**
     * Stores as read in the data provider every item returned by getItemsToPersist (the unread
     * items now shown), matched by type; types without a case are skipped.
     */
    protected void updateStoredItems()
    {
        // Holds the items lock for the whole loop, including every store call.
        synchronized (items)
        {
            List<CommunicationItem> itemsToRemove = getItemsToPersist();
            
            HistoryStore dataprovider = JibeApplication.getInstance().getHistoryStore();
            
            for (CommunicationItem item : itemsToRemove)
            {
                long id = item.getId();
                
                // The item's type picks the store's delete call for its id. Chat messages and
                // stickers also pass a conversation id, so STICKER items must be ChatMessageItem
                // instances for the cast to succeed.
                switch (item.getType())
                {
                    case CHAT_MESSAGE:
                    case STICKER:
                        dataprovider.deleteChatMessage(((ChatMessageItem) item).getConversationId(), id);
                        break;
                        
                    case FILE_TRANSFER:
                        dataprovider.deleteFileTransfer(id);
                        break;
                        
                    case LOCATION_SHARING:
                        dataprovider.deleteLocation(id);
                        break;
                        
                    case GROUP_STATE_CHANGE:
                        dataprovider.deleteGroupStateChange(id);
                        break;
                }
            }
        }
    }
    
    public final LinkedList<CommunicationItem> getVisibleItems()
    {
        // Builds a fresh snapshot under the lock, so callers can iterate it freely. Invisible
        // items are skipped, and MMS messages are kept only while isMmsPending holds.
        synchronized (items)
        {
            LinkedList<CommunicationItem> list = new LinkedList<CommunicationItem>();
            
            int size = items.size();
            for (int i = 0; i < size; i++)
            {
                CommunicationItem item = this.items.get(i);
                if (item.isVisible())
                {
                    if (item.getType() != Type.MMS_MESSAGE)
                    {
                        list.add(item);
                    }
                    else 
                    {
                        MmsMessageItem mms = (MmsMessageItem) item;
                        if (isMmsPending(mms))
                        {
                            list.add(item);
                        }
                    }
                }
            }
            return list;
        }
    }

    /**
     * Pending means the message has content and is either not downloaded or not read. Example:
     * downloaded and unread is shown, downloaded and read is hidden, and no content is hidden.
     */
    private static boolean isMmsPending(MmsMessageItem item)
    {
        if (!item.hasContent())
            return false;
        
        return !item.isDownloaded() || !item.isRead();
    }

    public final boolean isFullyLoaded()
    {
        // Compares the loaded items with newerCount + olderCount. With both counts still 0 this is
        // true even for an empty list, and 20 items against 15 + 10 = 25 gives false.
        boolean isFullyLoaded = (getItems().size() >= totalCount());
        String log = "isLoaded: " + isFullyLoaded + " (items: " + getItems().size() + "; history: " + totalCount() + ")";
        
        return isFullyLoaded;
    }

    public final boolean hasMoreHistory()
    {
        // Compares the total, not the loaded count, with one page: a pageSize of 20 and a total of
        // 25 gives true even after every item is loaded.
        return totalCount() > pageSize;
    }

    private int totalCount()
    {
        return newerCount + olderCount;
    }
    
    /**
     * Final no-op bodies for every callback except onItemsAdded, which stays abstract, so
     * subclasses supply only onItemsAdded.
     */
    public static abstract class EmptyHistoryListener implements HistoryListener
    {
        @Override
        public final void onLoadStarted()
        {
        }
        
        @Override
        public final void onLoadFinished()
        {
        }
        
        @Override
        public final void onItemsRemoved(List<CommunicationItem> removed)
        {
        }

        @Override
        public final void onScrolledTop()
        {
        }
    }

    /**
     * Main handler to process asynchronous load operations
     */
    protected static class LoadHandler extends Handler
    {
        /**
         * Weak, so a queued message does not keep a history alive; if the history has been
         * collected, handleMessage drops the message.
         */
        private final WeakReference<CommunicationHistory> history;
        
        final static int MESSAGE_LOAD = 1;
        
        /**
         * The no-argument Handler constructor binds to the Looper of the constructing thread, so
         * that thread needs a Looper, and loaded pages are applied there.
         */
        public LoadHandler(CommunicationHistory history)
        {
            this.history = new WeakReference<CommunicationHistory>(history);
        }
        
        @Override
        public void handleMessage(Message msg)
        {
            CommunicationHistory history = this.history.get();
            if (history == null)
                return;
            
            switch (msg.what)
            {
                case MESSAGE_LOAD:
                    // Unchecked cast; sendLoadMessage always supplies a non-null List.
                    List<CommunicationItem> loadedItems = (List<CommunicationItem>) msg.obj;
                    
                    // The first page replaces whatever was there. Later pages are merged and then
                    // reported, so the listener receives each page as loaded rather than the
                    // merged list.
                    if (history.initialLoadPending)
                    {
                        history.applyInitialItems(loadedItems);
                    }
                    else 
                    {
                        history.addItems(loadedItems);
                        history.notifyListener(loadedItems);
                    }
                    
                    // Runs after every page, initial or not.
                    history.refreshNotifications();
                    break;
                    
                default:
                    break;
            }
        }
        
        protected final CommunicationHistory getHistory()
        {
            return history.get();
        }
    }
}
