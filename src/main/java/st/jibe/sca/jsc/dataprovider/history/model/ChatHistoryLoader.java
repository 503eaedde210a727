/*
 * Loads one conversation's native SMS and MMS rows from the content provider, page by page, and
 * keeps the in-memory history in step with them. Background reads record the oldest and newest
 * timestamps seen and build the next selection from them. Their results are posted to
 * HistoryHandler, so the store and the listener are only changed on the handler's thread. A
 * tracker of pending items matches messages added locally against rows read later, so that each
 * message appears once. Incoming MMS items not yet downloaded are cached and queried again, so
 * rows deleted from the provider are dropped from the history.
 */
package st.jibe.sca.jsc.dataprovider.history.model;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

import st.jibe.sca.mms.ContactList;
import st.jibe.sca.mms.MessageItem;
import st.jibe.sca.mms.MessageStore;
import st.jibe.sca.util.helpers.DefaultSmsApp;

public abstract class ChatHistoryLoader extends CommunicationHistory implements MessageStore.ConversationListener {

    private static final String TAG = ChatHistoryLoader.class.getCanonicalName();
    /**
     * Starts at Long.MAX_VALUE so the first row read always becomes the oldest; queryOlderItems
     * formats it into the selection for the next older page.
     */
    protected long oldestTimestamp = Long.MAX_VALUE;
    /**
     * Cache of incoming MMS items that are not yet downloaded, re-queried by removeDeletedMms;
     * every access synchronizes on the list itself.
     */
    private ArrayList<MmsMessageItem> mmsItems = new ArrayList<MmsMessageItem>();
    private PendingNativeItemsTracker pendingItems;
    private HistoryHandler handler = new HistoryHandler(this);
    /**
     * Starts at Long.MIN_VALUE so the first row read always becomes the newest. For example, after
     * reading rows at 100 and 300 it is 300, and queryNewerItems asks for rows newer than 300.
     */
    private long newestTimestamp = Long.MIN_VALUE;
    /**
     * Zero or less means the thread is not known yet; getConversation then resolves it from the
     * contacts and stores the thread id here.
     */
    private long conversationId;
    private ContactList contacts;

    private static final class HistoryHandler extends LoadHandler {

        public HistoryHandler(CommunicationHistory history) {
            super(history);
        }

        /**
         * Runs each step on the handler's thread. When getHistory returns null, the message is
         * ignored, including the base handling. The message codes are posted by HistoryRunnable
         * (3, 4), removeDeletedMms (5), enqueueItem (6) and isMmsPending (7).
         */
        public void handleMessage(Message msg) {
            ChatHistoryLoader currentStore = (ChatHistoryLoader) getHistory();
            if (currentStore != null) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 3:
                        currentStore.removeTrailingTypingItem((List) msg.obj);
                        return;
                    case 4:
                        // removeDeletedMms may itself post message 5 for rows it finds gone, so
                        // the store removal happens in a later message.
                        currentStore.removeDeletedMms();
                        currentStore.notifyEmpty();
                        return;
                    case 5:
                        currentStore.removeItems((List) msg.obj);
                        currentStore.notifyEmpty();
                        return;
                    case 6:
                        NativeMessagingItem messageItem = (NativeMessagingItem) msg.obj;
                        currentStore.addItem(messageItem);
                        // Tracked after it is added, so a later newer-page read can match this
                        // item against its provider row in mergePendingItems.
                        currentStore.pendingItems.track(messageItem);
                        currentStore.notifyLoadFinished();
                        return;
                    case 7:
                        MmsMessageItem firstPendingItem = (MmsMessageItem) msg.obj;
                        currentStore.pendingItems.untrackItem(firstPendingItem);
                        currentStore.removeItem(firstPendingItem);
                        currentStore.notifyUpdated();
                        return;
                    default:
                        return;
                }
            }
        }
    }

    private final class HistoryRunnable implements Runnable {
        private HistoryRunnable() {
        }

        /**
         * Refreshes the tracked pending items, reads one page newer than newestTimestamp, and
         * always closes the cursor, even if reading throws. Non-empty results go to message 3.
         * Otherwise message 4 is sent when the refresh reported a change or when the cursor had
         * rows that readItems filtered out. Both flags are computed beforehand, so the
         * non-short-circuit | has no side effect.
         */
        public final void run() {
            boolean refreshState = ChatHistoryLoader.this.pendingItems.refreshTracked();
            Cursor dbCursor = ChatHistoryLoader.this.queryNewerItems(ChatHistoryLoader.this.pageSize);
            boolean hasResults = dbCursor != null && dbCursor.getCount() > 0;
            List<CommunicationItem> items = null;
            try {
                items = ChatHistoryLoader.this.readItems(dbCursor, true);
                if (items == null) {
                    // readItems returns null for a null or empty cursor; an empty list keeps the
                    // isEmpty check below from throwing.
                    items = new ArrayList();
                }
            } finally {
                if (dbCursor != null) {
                    dbCursor.close();
                }
            }
            if (!items.isEmpty()) {
                ChatHistoryLoader.this.handler.sendMessage(
                        ChatHistoryLoader.this.handler.obtainMessage(3, items));
            } else if (refreshState | hasResults) {
                ChatHistoryLoader.this.handler.sendEmptyMessage(4);
            }
        }
    }

    protected ChatHistoryLoader(Context context, HistoryListener listener, ContactList contacts, long conversationId) {
        super(context, listener);
        this.conversationId = conversationId;
        this.pendingItems = new PendingNativeItemsTracker(context);
        this.contacts = contacts;
    }

    private void notifyLoadFinished() {
        if (this.listener != null) {
            this.listener.onLoadFinished();
        }
    }

    /**
     * Despite its name, this reports to the listener through onLoadStarted.
     */
    private void notifyEmpty() {
        if (this.listener != null) {
            this.listener.onLoadStarted();
        }
    }

    /**
     * Reports through onScrolledTop after a pending MMS item is removed.
     */
    private void notifyUpdated() {
        if (this.listener != null) {
            this.listener.onScrolledTop();
        }
    }

    /**
     * Hands the newly added items to the listener through onItemsRemoved.
     */
    private void applyInitialItems(List<CommunicationItem> items) {
        if (this.listener != null) {
            this.listener.onItemsRemoved(items);
        }
    }

    /**
     * Posts the item instead of adding it directly, so the store is changed only on the handler's
     * thread.
     */
    public final void enqueueItem(NativeMessagingItem messageItem) {
        this.handler.sendMessage(this.handler.obtainMessage(6, messageItem));
    }

    /**
     * Posts message 7, which untracks the item, removes it from the store and calls notifyUpdated.
     */
    public final void isMmsPending(MmsMessageItem persistedItem) {
        this.handler.sendMessage(this.handler.obtainMessage(7, persistedItem));
    }

    /**
     * Handles a newer page. It first re-checks cached MMS rows and caches new undownloaded ones.
     * Then mergePendingItems takes out every row already shown as a pending item. What is left is
     * added to the store; if nothing is left, notifyEmpty is called instead.
     */
    private void removeTrailingTypingItem(List<CommunicationItem> items) {
        replaceItems(items);
        mergePendingItems(items);
        if (items.isEmpty()) {
            notifyEmpty();
            return;
        }
        addItems(items);
        applyInitialItems(items);
    }

    /**
     * Matches each pending item against the freshly read rows with indexOf, which relies on the
     * item classes' equals. For a match, the pending text and sticker go to the read row, the read
     * row replaces the pending item in the store, and the tracker switches to the read row. The
     * row is then removed from the list, so removeTrailingTypingItem does not add it a second
     * time.
     */
    private void mergePendingItems(List<CommunicationItem> items) {
        Iterator<NativeMessagingItem> it = this.pendingItems.getPendingItems().iterator();
        while (it.hasNext()) {
            NativeMessagingItem pendingItem = (NativeMessagingItem) it.next();
            int i = items.indexOf(pendingItem);
            if (i >= 0) {
                NativeMessagingItem existingItem = (NativeMessagingItem) items.get(i);
                // Only copies when the pending item has text, so an empty local text never
                // overwrites the body read from the provider.
                if (!TextUtils.isEmpty(pendingItem.getText())) {
                    if (pendingItem.getType() == CommunicationItem.Type.MMS_MESSAGE) {
                        ((MmsMessageItem) existingItem).setBody(pendingItem.getText());
                    }
                    existingItem.setSticker(pendingItem.getSticker());
                }
                // Saved before replaceItem and refresh run, then handed to the pending item below.
                Uri oldMessageUri = existingItem.getMessageUri();
                // The pending item is refreshed only when the read row is not already in the
                // store.
                if (!containsItem(existingItem)) {
                    pendingItem.refresh();
                }
                replaceItem(pendingItem, existingItem);
                // Read again: a change of the row that came while this page was on its way went to
                // the pending item, which this older copy of the row now replaces.
                existingItem.refresh();
                pendingItem.setMessageUri(oldMessageUri);
                this.pendingItems.untrackItem(pendingItem);
                this.pendingItems.tryTrack(existingItem);
                items.remove(i);
            }
        }
    }

    private void startLoadingHistory() {
        // While the initial load is still pending, no newer-page read is started.
        if (!isInitialLoadPending()) {
            this.executor.execute(new HistoryRunnable());
        }
    }

    protected final void clearStore() {
        synchronized (this.mmsItems) {
            this.mmsItems.clear();
        }
    }

    public final void reloadHistory() {
        startLoadingHistory();
    }

    /**
     * The selection template is formatted with Locale.US so the timestamp is written with plain
     * ASCII digits.
     */
    protected final Cursor queryNewerItems(int pageSize) {
        return queryItems(pageSize, String.format(Locale.US, MessageItem.NEWER_SELECTION, new Object[] {
                Long.valueOf(this.newestTimestamp)
        }));
    }

    /**
     * Supplies the selection template for older pages and can be overridden; queryOlderItems fills
     * in oldestTimestamp.
     */
    protected String sendLoadMessage() {
        return MessageItem.OLDER_SELECTION;
    }

    protected Cursor queryOlderItems(int pageSize) {
        return queryItems(pageSize, String.format(Locale.US, sendLoadMessage(), new Object[] {
                Long.valueOf(this.oldestTimestamp)
        }));
    }

    /**
     * Returns null when no conversation or no conversation URI is found. Rows are ordered newest
     * first. A positive limit is appended to the sort order, so a limit of 20 gives
     * "normalized_date DESC LIMIT 20"; zero or less means no limit.
     */
    protected final Cursor queryItems(int limit, String selection) {
        Cursor messageCursor = null;
        MessageStore conversation = getConversation();
        if (!(conversation == null || conversation.getUri() == null)) {
            // During the initial load, olderCount is set to the conversation's total message
            // count.
            if (isInitialLoadPending()) {
                this.olderCount = conversation.getMessageCount();
                String str = TAG;
                new StringBuilder("1-2-1 native chat history size: ").append(this.olderCount);
            }
            String limitClause = "";
            if (limit > 0) {
                limitClause = String.format(Locale.US, " LIMIT %s", new Object[] {
                        Integer.valueOf(limit)
                });
            }
            messageCursor = MessageItem.Query.ALL.query(this.context.getContentResolver(), conversation.getUri(),
                    selection, null, new StringBuilder("normalized_date DESC").append(limitClause).toString());
        }
        return messageCursor;
    }

    /**
     * A positive thread id is looked up directly. Otherwise the contacts are used, and the thread
     * id found is kept so later calls take the direct path.
     */
    private MessageStore getConversation() {
        if (this.conversationId > 0) {
            return MessageStore.forThreadId(this.conversationId);
        }
        MessageStore result = MessageStore.forContacts(this.contacts);
        if (result != null) {
            this.conversationId = result.getThreadId();
        }
        return result;
    }

    /**
     * The cursor is ordered newest first, and walking it from last to first builds the list oldest
     * first. Each readable row widens the timestamp range. Both range methods update the minimum
     * and the maximum, so the choice between them does not change the result. Returns null when
     * the cursor is null or has no rows.
     */
    protected final List<CommunicationItem> readItems(Cursor cursor, boolean reverse) {
        List<CommunicationItem> messageItems = null;
        if (cursor != null && cursor.moveToLast()) {
            messageItems = new ArrayList();
            do {
                NativeMessagingItem messageItem = createItem(cursor);
                if (messageItem != null) {
                    if (reverse) {
                        updateRangeFromItem(messageItem.getTimestamp());
                    } else {
                        updateRange(messageItem.getTimestamp());
                    }
                    if (!filterItem(messageItem, reverse)) {
                        messageItems.add(messageItem);
                    }
                }
            } while (cursor.moveToPrevious());
        }
        return messageItems;
    }

    /**
     * True means the row is left out. An MMS row is left out when isPduAvailable is true, and then
     * isPending is not called. Otherwise isPending runs, which may start tracking the item. For
     * newer pages (shouldTrack true), a row is kept only if tryTrack returns true; for older
     * pages, this second part is always false.
     */
    private boolean filterItem(NativeMessagingItem messageItem, boolean shouldTrack) {
        return (messageItem.getType() == CommunicationItem.Type.MMS_MESSAGE
                && isPduAvailable((MmsMessageItem) messageItem))
                || (!isPending(messageItem) ? shouldTrack : false);
    }

    /**
     * The result decides whether filterItem drops an MMS row. If PDU loading is enabled and the
     * item is not downloaded, it is true. If waiting is enabled, it is true when the PDU is still
     * missing after waiting, and an interrupted wait is logged and treated as available. With both
     * hooks returning false, as they do here, the result is false.
     */
    protected final boolean isPduAvailable(MmsMessageItem messageItem) {
        boolean z = true;
        if (!isPduLoadingEnabled() || messageItem.isDownloaded()) {
            if (isPduWaitEnabled()) {
                try {
                    messageItem.waitForPdu();
                    if (messageItem.isPduMissing()) {
                        return z;
                    }
                } catch (InterruptedException e) {
                    Log.e(TAG, "Wait for PDU failed", e);
                }
            }
            z = false;
        }
        return z;
    }

    protected final boolean isPending(NativeMessagingItem messageItem) {
        return this.pendingItems.tryTrack(messageItem);
    }

    protected final void updateRange(long timestamp) {
        if (timestamp < this.oldestTimestamp) {
            this.oldestTimestamp = timestamp;
        }
        if (timestamp > this.newestTimestamp) {
            this.newestTimestamp = timestamp;
        }
    }

    private void updateRangeFromItem(long timestamp) {
        if (timestamp > this.newestTimestamp) {
            this.newestTimestamp = timestamp;
        }
        if (this.oldestTimestamp > timestamp) {
            this.oldestTimestamp = timestamp;
        }
    }

    /**
     * Any exception while reading the row gives null, and readItems skips that row instead of
     * failing the whole page.
     */
    protected static NativeMessagingItem createItem(Cursor messageCursor) {
        try {
            MessageItem messageItem = new MessageItem(MessageItem.Query.ALL, messageCursor);
            if (messageItem.isMms()) {
                return new MmsMessageItem(messageItem);
            }
            return new SmsMessageItem(messageItem);
        } catch (Exception e) {
            Log.w(TAG, "Unreadable msg", e);
            return null;
        }
    }

    /**
     * A null or empty list leaves the MMS cache untouched.
     */
    protected final void replaceItems(List<CommunicationItem> items) {
        if (items != null && !items.isEmpty()) {
            refreshMmsCache(items);
        }
    }

    private void refreshMmsCache(List<CommunicationItem> items) {
        removeDeletedMms();
        cacheMms(items);
    }

    /**
     * The item is untracked first, so the tracker never keeps an item the store no longer holds.
     */
    public final boolean removeItem(CommunicationItem historyItem) {
        if (historyItem instanceof NativeMessagingItem) {
            this.pendingItems.untrackItem((NativeMessagingItem) historyItem);
        }
        return super.removeItem(historyItem);
    }

    public final boolean removeItems(List<CommunicationItem> items) {
        for (CommunicationItem item : items) {
            if (item instanceof NativeMessagingItem) {
                this.pendingItems.untrackItem((NativeMessagingItem) item);
            }
        }
        return super.removeItems(items);
    }

    /**
     * Walks the cache from the end with a ListIterator so entries can be removed while walking. A
     * row counts as deleted only when its query returns a cursor with no rows; a null cursor keeps
     * the entry. The cursor is closed on both the normal and the throwing path. Deleted items are
     * posted as message 5, so the store is changed on the handler's thread.
     */
    private void removeDeletedMms() {
        synchronized (this.mmsItems) {
            ListIterator<MmsMessageItem> modifiableIterator = this.mmsItems.listIterator(this.mmsItems.size());
            ContentResolver resolver = this.context.getContentResolver();
            List<CommunicationItem> deletedItems = new ArrayList();
            while (modifiableIterator.hasPrevious()) {
                MmsMessageItem mmsItem = (MmsMessageItem) modifiableIterator.previous();
                Cursor cursor = resolver.query(mmsItem.getMessageUri(), MessageItem.PROJECTION, null, null, null);
                try {
                    if (cursor != null) {
                        if (!cursor.moveToFirst()) {
                            deletedItems.add(mmsItem);
                            modifiableIterator.remove();
                        }
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                } catch (Throwable th) {
                    if (cursor != null) {
                        cursor.close();
                    }
                    throw th;
                }
            }
            if (!deletedItems.isEmpty()) {
                this.handler.sendMessage(this.handler.obtainMessage(5, deletedItems));
            }
        }
    }

    /**
     * Only incoming MMS items that are not downloaded are cached; the list is built outside the
     * lock, and the lock is held only for the addAll.
     */
    private void cacheMms(List<CommunicationItem> items) {
        List<MmsMessageItem> receivedMmsItems = new ArrayList();
        for (CommunicationItem communicationItem : items) {
            if (communicationItem.isIncoming() && communicationItem.getType() == CommunicationItem.Type.MMS_MESSAGE) {
                MmsMessageItem mmsItem = (MmsMessageItem) communicationItem;
                if (!mmsItem.isDownloaded()) {
                    receivedMmsItems.add(mmsItem);
                }
            }
        }
        synchronized (this.mmsItems) {
            this.mmsItems.addAll(receivedMmsItems);
        }
    }

    public final void onConversationChanged() {
    }

    private void refreshConversation() {
        MessageStore conversation = getConversation();
        if (conversation != null) {
            conversation.update();
        }
    }

    /**
     * The conversation is refreshed only when this app is the default SMS app.
     */
    protected final void updateStoredItems() {
        super.updateStoredItems();
        if (DefaultSmsApp.isDefaultSms()) {
            refreshConversation();
        }
    }

    /**
     * Overridable hook read by isPduAvailable; returns false here.
     */
    protected boolean isPduLoadingEnabled() {
        return false;
    }

    /**
     * Overridable hook deciding whether isPduAvailable blocks in waitForPdu; returns false here.
     */
    protected boolean isPduWaitEnabled() {
        return false;
    }

    protected final LoadHandler getHandler() {
        return this.handler;
    }
}
