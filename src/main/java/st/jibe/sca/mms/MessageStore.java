/*
 * Keeps a static register of conversations keyed by thread id, filled on a single background
 * thread. initialize registers a ContentObserver on the mms-sms provider, and every change queues
 * load. load compares the provider's thread rows with the register and passes the added and
 * changed conversations to notifyChanges. There each conversation's latest message is read again,
 * and the conversation and change listeners, then the store listeners, then every registered
 * history are told in that order. A conversation made for new recipients has thread id 0 until
 * getThreadId creates its provider thread and registers it; nearly every method needs the static
 * context and does nothing without it.
 */
package st.jibe.sca.mms;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import st.jibe.sca.jsc.dataprovider.history.model.ChatHistoryLoader;
import st.jibe.sca.jsc.dataprovider.history.model.MmsMessageItem;
import st.jibe.sca.jsc.dataprovider.history.model.NativeMessagingItem;
import st.jibe.sca.jsc.dataprovider.history.model.SmsMessageItem;
import st.jibe.sca.mms.cache.MessageCache;
import st.jibe.sca.util.contact.ContactInfo;

/**
 * One SMS/MMS conversation (a thread of the telephony provider) with its recipients, and the
 * register of all of them. The register is read from the provider in the background and read
 * again whenever the provider's messages change; listeners are told what changed. A conversation
 * with new recipients has no thread until its thread id is asked for.
 */
public final class MessageStore {

    private static final String TAG = MessageStore.class.getCanonicalName();

    /**
     * Told when a conversation is added or a message received (the conversations list). A
     * conversation's history implements it too; as an observer it is asked to reload instead.
     */
    public interface ConversationListener {
        /**
         * Default no-op bodies let an implementer override only the callbacks it needs.
         */
        default void onConversationAdded(MessageStore conversation) {
        }

        default void onMessageReceived(MessageItem item) {
        }

        default void onConversationChanged() {
        }
    }

    /** Told when the register has been read: the first time, and after each reading. */
    public interface MessageStoreListener {
        /**
         * Called only after the first completed load.
         */
        void reportConversationCount();

        /**
         * Called after every load, the first included, once the conversation and change callbacks
         * have run.
         */
        void onSyncComplete();
    }

    /** Told when a conversation or its latest message changed. */
    public interface Listener {
        void onStoreChanged(MessageStore store);

        void onMessageChanged(MessageItem item);
    }

    /**
     * Lists one row per thread; with a thread id appended it lists that thread's messages, as
     * getUri builds.
     */
    private static final Uri CONVERSATIONS_URI = Uri.parse("content://mms-sms/conversations");
    /**
     * Column order matters: read takes date, message_count and read at indexes 1, 2 and 4, and
     * recipient_ids is read at index 3.
     */
    private static final String[] THREAD_PROJECTION = {"_id", "date", "message_count", "recipient_ids", "read"};
    private static final int BOX_INBOX = 1;

    /**
     * Application context, set by initialize, setContext or a direct load; while it is null,
     * lookups, thread creation and message reads do nothing.
     */
    private static Context context;
    /**
     * Concurrent because load writes it on the loader thread while other threads look up
     * conversations and add to it.
     */
    private static final ConcurrentHashMap<Long, MessageStore> stores = new ConcurrentHashMap<Long, MessageStore>();
    /**
     * False until the first load completes; notifyChanges uses it to hold back onConversationAdded
     * for the initial batch and to report the count once.
     */
    private static volatile boolean ready;
    private static final List<ConversationListener> conversationListeners =
            new CopyOnWriteArrayList<ConversationListener>();
    private static final List<MessageStoreListener> storeListeners = new CopyOnWriteArrayList<MessageStoreListener>();
    private static final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
    private static final List<ChatHistoryLoader> observers = new CopyOnWriteArrayList<ChatHistoryLoader>();
    /**
     * A single thread, so loads run one at a time in order; each provider change queues a load of
     * its own.
     */
    private static final ExecutorService loader = Executors.newSingleThreadExecutor();
    /**
     * Kept so that initialize can unregister it when called with a different context.
     */
    private static ContentObserver providerObserver;

    private final ContactList contacts;
    /**
     * 0 or less while the conversation has no provider thread; volatile since getThreadId may set
     * it on one thread while others read it.
     */
    private volatile long threadId;
    private volatile long timestamp;
    private volatile int messageCount;
    /**
     * Starts true, so a new conversation's first read reports a change only for a nonzero date or
     * count or an unread thread.
     */
    private volatile boolean read = true;
    /**
     * The latest message as a history item, replaced by each readLatest and compared in
     * notifyChanges to detect a new latest message.
     */
    private volatile NativeMessagingItem latest;

    private MessageStore(ContactList contacts, long threadId) {
        this.contacts = contacts;
        this.threadId = threadId;
    }

    /**
     * Keeps the application context, follows the provider's messages and reads the register in
     * the background. Called again (when the app became the default SMS app) it reads it anew.
     */
    public static synchronized void initialize(Context ctx) {
        // The application context is kept if there is one; otherwise the given context itself.
        Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        // The observer was registered through the old context's resolver, so it is unregistered
        // there before a new one is registered.
        if (providerObserver != null && context != app) {
            context.getContentResolver().unregisterContentObserver(providerObserver);
            providerObserver = null;
        }
        context = app;
        // Called again with the same context, the existing observer stays and only a new load is
        // queued.
        if (providerObserver == null) {
            // With a null Handler onChange is not posted to any looper; it only queues a load.
            providerObserver = new ContentObserver(null) {
                @Override
                public void onChange(boolean selfChange) {
                    scheduleLoad();
                }
            };
            // Descendants are followed too, so a change under any SMS, MMS or thread uri queues a
            // load.
            context.getContentResolver().registerContentObserver(Uri.parse("content://mms-sms/"), true,
                    providerObserver);
        }
        scheduleLoad();
    }

    private static void scheduleLoad() {
        final Context ctx = context;
        loader.execute(new Runnable() {
            @Override
            public void run() {
                load(ctx);
            }
        });
    }

    /**
     * Reads the register from the provider: conversations that appeared are added, those that
     * changed read again and those whose thread is gone dropped, and the listeners told.
     */
    public static void load(Context ctx) {
        // Called directly, load sets the context only when none is kept; otherwise ctx is ignored.
        if (context == null) {
            context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        }
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor;
        try {
            cursor = resolver.query(CONVERSATIONS_URI, THREAD_PROJECTION, null, null, "date DESC");
        } catch (RuntimeException e) {
            Log.e(TAG, "Cannot read conversations", e);
            return;
        }
        if (cursor == null) {
            return;
        }
        // Every thread id seen is collected so that conversations missing from the provider can be
        // dropped afterwards.
        Set<Long> present = new HashSet<Long>();
        List<MessageStore> added = new ArrayList<MessageStore>();
        List<MessageStore> changed = new ArrayList<MessageStore>();
        try {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                present.add(id);
                MessageStore store = stores.get(id);
                if (store == null) {
                    // recipient_ids is read only the first time a thread is seen; later loads
                    // never read a known conversation's recipients again.
                    store = new MessageStore(readRecipients(resolver, cursor.getString(3)), id);
                    stores.put(id, store);
                    // A new conversation is announced only if read saw a change and it holds
                    // messages; an empty one is registered silently.
                    if (store.read(cursor) && !store.isEmpty()) {
                        added.add(store);
                    }
                } else {
                    boolean wasEmpty = store.isEmpty();
                    if (store.read(cursor)) {
                        // A known conversation that was empty and now has messages counts as
                        // added, any other change as changed: a count going from 0 to 3 is added,
                        // from 3 to 4 changed.
                        if (wasEmpty && !store.isEmpty()) {
                            added.add(store);
                        } else {
                            changed.add(store);
                        }
                    }
                }
            }
        } finally {
            cursor.close();
        }
        // Iterates over a copy of the keys and removes from the map.
        for (Long id : new ArrayList<Long>(stores.keySet())) {
            if (!present.contains(id)) {
                MessageStore gone = stores.remove(id);
                // Another thread, such as removeMessages, may have removed it first; it is then
                // skipped.
                if (gone == null) {
                    continue;
                }
                // A dropped conversation is marked empty and reported as changed; readLatest then
                // finds no message and leaves latest null.
                gone.messageCount = 0;
                gone.latest = null;
                changed.add(gone);
            }
        }
        // Read before ready is set, so only the first completed load passes first as true.
        boolean first = !ready;
        ready = true;
        notifyChanges(added, changed, first);
    }

    private static void notifyChanges(List<MessageStore> added, List<MessageStore> changed, boolean first) {
        for (MessageStore store : added) {
            // Every added conversation's latest message is read; on the first load the
            // conversation listeners are not told, as these make up the initial list.
            store.readLatest();
            if (!first) {
                for (ConversationListener listener : conversationListeners) {
                    listener.onConversationAdded(store);
                }
            }
        }
        for (MessageStore store : changed) {
            NativeMessagingItem before = store.latest;
            NativeMessagingItem after = store.readLatest();
            for (Listener listener : listeners) {
                listener.onStoreChanged(store);
            }
            // A latest message with the same id and type as before gives only onStoreChanged, not
            // onMessageChanged or onMessageReceived.
            if (after != null && (before == null || before.getId() != after.getId()
                    || before.getType() != after.getType())) {
                // toHistoryItem has just put or matched this item in MessageCache during
                // readLatest; without a hit, no listener hears of the message.
                MessageItem item = MessageCache.get(after.getMessageUri());
                for (Listener listener : listeners) {
                    if (item != null) {
                        listener.onMessageChanged(item);
                    }
                }
                // Only a new latest message in the inbox counts as received.
                if (item != null && item.getBoxId() == BOX_INBOX) {
                    for (ConversationListener listener : conversationListeners) {
                        listener.onMessageReceived(item);
                    }
                }
            }
        }
        for (MessageStoreListener listener : storeListeners) {
            // The count is reported once, on the first load, just before the first onSyncComplete.
            if (first) {
                listener.reportConversationCount();
            }
            listener.onSyncComplete();
        }
        // Any change of the provider's messages (a message's box or status too) may concern an
        // open history: each reads what is newer and refreshes the messages it is sending.
        for (ChatHistoryLoader observer : observers) {
            observer.reloadHistory();
        }
    }

    /** Takes the thread row's values; true if any of them changed. */
    private boolean read(Cursor cursor) {
        long date = cursor.getLong(1);
        int count = cursor.getInt(2);
        boolean isRead = cursor.getInt(4) != 0;
        // Example: a thread at date 100, count 3, read that now reads date 120, count 4, unread
        // reports a change; the same three values report none, even if a message's status changed.
        boolean changed = date != timestamp || count != messageCount || isRead != read;
        timestamp = date;
        messageCount = count;
        read = isRead;
        return changed;
    }

    private static ContactList readRecipients(ContentResolver resolver, String recipientIds) {
        ContactList recipients = new ContactList();
        if (TextUtils.isEmpty(recipientIds)) {
            return recipients;
        }
        // recipient_ids holds space-separated canonical-address ids, and each id is resolved to
        // its address by a query of its own.
        for (String recipientId : recipientIds.trim().split(" ")) {
            Cursor cursor = resolver.query(Uri.parse("content://mms-sms/canonical-address/" + recipientId),
                    new String[] {"address"}, null, null, null);
            if (cursor == null) {
                continue;
            }
            try {
                // Ids with no row or an empty address are skipped, so the list can be shorter than
                // the id list.
                if (cursor.moveToFirst() && !TextUtils.isEmpty(cursor.getString(0))) {
                    recipients.add(ContactInfo.lookup(cursor.getString(0)));
                }
            } finally {
                cursor.close();
            }
        }
        return recipients;
    }

    public static boolean isReady() {
        return ready;
    }

    /** The conversations that hold messages. */
    public static HashSet<MessageStore> getAllStores() {
        // A new set on each call; conversations registered while empty are left out.
        HashSet<MessageStore> all = new HashSet<MessageStore>();
        for (MessageStore store : stores.values()) {
            if (!store.isEmpty()) {
                all.add(store);
            }
        }
        return all;
    }

    /** The conversation of the thread, read from the provider if not known yet; null if none. */
    public static MessageStore forThreadId(long threadId) {
        MessageStore store = stores.get(threadId);
        // A known conversation is returned without a query; without a context, or for a thread id
        // of 0 or less, a missing one stays null.
        if (store != null || context == null || threadId <= 0) {
            return store;
        }
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(CONVERSATIONS_URI, THREAD_PROJECTION, "_id = ?",
                new String[] {String.valueOf(threadId)}, null);
        if (cursor == null) {
            return null;
        }
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            store = new MessageStore(readRecipients(resolver, cursor.getString(3)), threadId);
            store.read(cursor);
        } finally {
            cursor.close();
        }
        // Another thread may have registered the same thread meanwhile; its instance is returned,
        // so every caller shares one object per thread.
        MessageStore known = stores.putIfAbsent(threadId, store);
        return known != null ? known : store;
    }

    /**
     * Keeps ctx only if no context is set yet, then behaves as forThreadId.
     */
    public static MessageStore forThread(Context ctx, long threadId) {
        setContext(ctx);
        return forThreadId(threadId);
    }

    /**
     * Alias of forThread.
     */
    public static MessageStore getConversation(Context ctx, long threadId) {
        return forThread(ctx, threadId);
    }

    /** The known conversation with exactly these recipients, or null. */
    public static MessageStore forContacts(ContactList recipients) {
        // A linear scan of the register; if several conversations match, whichever the map yields
        // first is returned.
        for (MessageStore store : stores.values()) {
            if (sameRecipients(store.contacts, recipients)) {
                return store;
            }
        }
        return null;
    }

    /**
     * The conversation with exactly these recipients: a known one, or a new one whose thread is
     * made when its thread id is first asked for.
     */
    public static MessageStore forContacts(Context ctx, ContactList recipients) {
        setContext(ctx);
        MessageStore store = forContacts(recipients);
        // The new conversation is not put in the register; getThreadId adds it once its thread
        // exists.
        return store != null ? store : new MessageStore(recipients, 0);
    }

    /**
     * Alias of forContacts(Context, ContactList).
     */
    public static MessageStore get(Context ctx, ContactList recipients) {
        return forContacts(ctx, recipients);
    }

    private static synchronized void setContext(Context ctx) {
        // Never replaces a kept context, unlike initialize.
        if (context == null && ctx != null) {
            context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        }
    }

    private static boolean sameRecipients(ContactList a, ContactList b) {
        // Same size, and every number of b matches some number of a by PhoneNumberUtils.compare;
        // duplicates are not counted, so a = {x, x} with b = {x, y} fails, but a = {x, y} with b =
        // {x, x} matches.
        if (a.size() != b.size()) {
            return false;
        }
        for (ContactInfo contact : b) {
            boolean found = false;
            for (ContactInfo other : a) {
                if (PhoneNumberUtils.compare(contact.getNumber(), other.getNumber())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    public static void addConversationListener(ConversationListener listener) {
        conversationListeners.add(listener);
    }

    public static void removeConversationListener(ConversationListener listener) {
        conversationListeners.remove(listener);
    }

    public static void addMessageStoreListener(MessageStoreListener listener) {
        storeListeners.add(listener);
    }

    public static void registerListener(Listener listener) {
        // Unlike the other listener lists, duplicates are refused here, so a listener registered
        // twice is told once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void registerObserver(ChatHistoryLoader history) {
        // Every observer gets reloadHistory after each load.
        observers.add(history);
    }

    public static void unregisterObserver(ChatHistoryLoader history) {
        observers.remove(history);
    }

    /**
     * Alias of registerObserver.
     */
    public static void registerHistory(ChatHistoryLoader history) {
        registerObserver(history);
    }

    /**
     * Alias of unregisterObserver.
     */
    public static void unregisterHistory(ChatHistoryLoader history) {
        unregisterObserver(history);
    }

    public ContactList getContactList() {
        return contacts;
    }

    /** The names of the recipients. */
    public List<String> getRecipients() {
        List<String> names = new ArrayList<String>(contacts.size());
        for (ContactInfo contact : contacts) {
            // Display names, whereas ContactList.getNames gives user ids.
            names.add(contact.getDisplayName());
        }
        return names;
    }

    /**
     * The thread of the conversation, made in the provider if the conversation has none yet.
     */
    public long getThreadId() {
        // A thread is created only when there is none, a context is set and there is at least one
        // recipient; otherwise the current value, possibly 0, is returned.
        if (threadId <= 0 && context != null && !contacts.isEmpty()) {
            // A set of numbers, so recipients sharing a number are passed once.
            Set<String> recipients = new HashSet<String>();
            for (ContactInfo contact : contacts) {
                recipients.add(contact.getNumber());
            }
            // getOrCreateThreadId returns the provider's existing thread for these numbers when
            // there is one.
            threadId = Telephony.Threads.getOrCreateThreadId(context, recipients);
            // If the register already holds a conversation for this thread, that one is kept and
            // this instance stays out of the register.
            stores.putIfAbsent(threadId, this);
        }
        return threadId;
    }

    /** The thread of the conversation, or 0 while it has none. */
    public long getConversationId() {
        // Never creates a thread, unlike getThreadId.
        return threadId;
    }

    /** The thread of a group conversation; -1 for a conversation with one recipient. */
    public long getGroupThreadId() {
        // For a group, this may create the provider thread through getThreadId.
        return contacts.size() > 1 ? getThreadId() : -1;
    }

    /** The messages of the conversation (content://mms-sms/conversations/ID), or null without a thread. */
    public Uri getUri() {
        return threadId > 0 ? ContentUris.withAppendedId(CONVERSATIONS_URI, threadId) : null;
    }

    public int getMessageCount() {
        return messageCount;
    }

    /** The time of the latest message. */
    public long getTimestamp() {
        return timestamp;
    }

    public boolean isEmpty() {
        // Based on the count from the last read of the thread row, not on a fresh query.
        return messageCount == 0;
    }

    /**
     * The latest message of the conversation: as last read, or read from the provider when
     * useDatabase is set (or when it was never read).
     */
    public NativeMessagingItem getLatestMessage(boolean useDatabase) {
        NativeMessagingItem item = latest;
        // A null latest is always read again, so a conversation without messages queries the
        // provider on every call.
        if (item == null || useDatabase) {
            item = readLatest();
        }
        return item;
    }

    private NativeMessagingItem readLatest() {
        Uri uri = getUri();
        if (uri == null || context == null) {
            latest = null;
            return null;
        }
        Cursor cursor = MessageItem.Query.ALL.query(context.getContentResolver(), uri, null, null,
                "normalized_date DESC LIMIT 1");
        NativeMessagingItem item = null;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    item = toHistoryItem(cursor);
                }
            } finally {
                cursor.close();
            }
        }
        latest = item;
        return item;
    }

    private static NativeMessagingItem toHistoryItem(Cursor cursor) {
        try {
            MessageItem message = new MessageItem(MessageItem.Query.ALL, cursor);
            MessageItem cached = MessageCache.get(message.getMessageUri());
            // A cached item is reused only while its timestamp and box match; otherwise the fresh
            // row replaces it in the cache.
            if (cached != null && cached.getTimestamp() == message.getTimestamp()
                    && cached.getBoxId() == message.getBoxId()) {
                message = cached;
            } else {
                MessageCache.put(message);
            }
            return message.isMms() ? new MmsMessageItem(message) : new SmsMessageItem(message);
        } catch (MmsException e) {
            Log.w(TAG, "Unreadable message", e);
            return null;
        }
    }

    /** The messages of the conversation, oldest first. */
    public List<MessageItem> getMessages() {
        List<MessageItem> messages = new ArrayList<MessageItem>();
        Uri uri = getUri();
        if (uri == null || context == null) {
            return messages;
        }
        Cursor cursor = MessageItem.Query.ALL.query(context.getContentResolver(), uri, null, null,
                "normalized_date ASC");
        if (cursor == null) {
            return messages;
        }
        try {
            // Rows of unknown transport are logged and skipped, the rest keep date order; each MMS
            // built here starts its own slideshow load.
            while (cursor.moveToNext()) {
                try {
                    messages.add(new MessageItem(MessageItem.Query.ALL, cursor));
                } catch (MmsException e) {
                    Log.w(TAG, "Unreadable message", e);
                }
            }
        } finally {
            cursor.close();
        }
        return messages;
    }

    /** True when a message of the conversation is locked against deletion. */
    public boolean hasLockedMessages() {
        Uri uri = getUri();
        if (uri == null || context == null) {
            return false;
        }
        // Asks only for the _id of locked rows across the thread's SMS and MMS.
        Cursor cursor = context.getContentResolver().query(uri, new String[] {"_id"}, "locked = 1", null, null);
        if (cursor == null) {
            return false;
        }
        try {
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Deletes the conversation's messages from the provider, the locked ones too when deleteAll
     * is set (the user chose to delete them; otherwise they are kept): the conversation is read
     * again, dropped from the register if its thread is gone, and the listeners told.
     */
    public void removeMessages(boolean deleteAll) {
        // A conversation without a thread has no stored messages, so nothing is deleted.
        if (context == null || threadId <= 0) {
            return;
        }
        // A null selection deletes every row of the thread; otherwise only rows with locked = 0
        // go, and the locked ones keep the thread.
        context.getContentResolver().delete(getUri(), deleteAll ? null : "locked = 0", null);
        Cursor cursor = context.getContentResolver().query(CONVERSATIONS_URI, THREAD_PROJECTION, "_id = ?",
                new String[] {String.valueOf(threadId)}, null);
        boolean present = false;
        if (cursor != null) {
            try {
                present = cursor.moveToFirst();
                if (present) {
                    read(cursor);
                }
            } finally {
                cursor.close();
            }
        }
        // With no thread row left, the conversation leaves the register and is marked empty before
        // the listeners hear of it.
        if (!present) {
            stores.remove(threadId);
            messageCount = 0;
        }
        // For a dropped thread this finds no message and sets latest to null.
        readLatest();
        for (Listener listener : listeners) {
            listener.onStoreChanged(this);
        }
        if (!deleteAll) {
            Log.d(TAG, "Locked messages of conversation " + threadId + " were kept");
        }
    }

    /** Marks the conversation's messages read and seen (only the default SMS app may). */
    public void update() {
        if (context == null || threadId <= 0) {
            return;
        }
        ContentValues values = new ContentValues(2);
        values.put("read", 1);
        values.put("seen", 1);
        // Only unread or unseen rows are updated, so an already read thread writes nothing.
        String selection = "thread_id = ? AND (read = 0 OR seen = 0)";
        String[] args = {String.valueOf(threadId)};
        ContentResolver resolver = context.getContentResolver();
        // The SMS and MMS tables are updated separately with the same selection.
        resolver.update(MessageItem.SMS_URI, values, selection, args);
        resolver.update(MessageItem.MMS_URI, values, selection, args);
        // The flag is set whatever the updates changed; the next load takes it again from the
        // thread row.
        read = true;
    }

    @Override
    public String toString() {
        return "MessageStore[thread " + threadId + ", " + contacts.size() + " recipients, " + messageCount
                + " messages]";
    }
}
