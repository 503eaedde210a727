/*
 * Turns Jibe SDK events and incoming RCS intents into rows in the local HistoryStore and into
 * callbacks for UI listeners, and wraps the app's outgoing chat, group chat, file, image and
 * location sends so their outcome is recorded. Events reach handleEvent either from eventListener,
 * which subscribes once the event manager connects, or from handleIntent, which
 * IncomingRcsEventService calls for broadcast intents. Both routes sort the event by kind into a
 * handler that updates history under the matching lock (chatLock, fileTransferLock or
 * locationLock) and then calls notifyItemAdded or notifyItemUpdated, which fan out to the static
 * per-category listener lists. Most send methods call the SDK service inside try and record the
 * result in finally, so even a thrown send leaves a stored state and, for retry states, an entry
 * in RetryScheduler. initialize must run once before getInstance. The static pendingUsersBySession
 * tracks invitees per group session between invitation and acceptance.
 */
package st.jibe.sca.manager;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import st.jibe.sca.R;
import st.jibe.sca.activity.share.ShareHelperResult;
import st.jibe.sca.app.AppServices;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.app.StatePreferences;
import st.jibe.sca.app.UserPreferences;
import st.jibe.sca.common.data.listeners.JibeEventListener;
import st.jibe.sca.jsc.dataprovider.history.HistoryStore;
import st.jibe.sca.jsc.dataprovider.history.model.CallItem;
import st.jibe.sca.jsc.dataprovider.history.model.ChatMessageItem;
import st.jibe.sca.jsc.dataprovider.history.model.CommunicationItem;
import st.jibe.sca.jsc.dataprovider.history.model.FileTransferItem;
import st.jibe.sca.jsc.dataprovider.history.model.GroupStateChangeItem;
import st.jibe.sca.jsc.dataprovider.history.model.InviteCompletedItem;
import st.jibe.sca.jsc.dataprovider.history.model.LocationSharingItem;
import st.jibe.sca.jsc.dataprovider.history.model.ReportableItem;
import st.jibe.sca.jsc.dataprovider.history.model.SessionItem;
import st.jibe.sca.jsc.dataprovider.history.model.StickerItem;
import st.jibe.sca.jsc.dataprovider.history.model.TypingIndicatorItem;
import st.jibe.sca.listener.CommunicationCallback;
import st.jibe.sca.listener.CommunicationListener;
import st.jibe.sca.listeners.ConnectivityListener;
import st.jibe.sca.listener.DeliveryReportListener;
import st.jibe.sca.listener.IntentEventHandler;
import st.jibe.sca.manager.removal.ConversationRemovalManager;
import st.jibe.sca.receivers.NetworkConnectivityReceiver;
import st.jibe.sca.service.IncomingRcsEventService;
import st.jibe.sca.sharing.FileSizeUtils;
import st.jibe.sca.sharing.FileTransferTask;
import st.jibe.sca.sharing.ShareResult;
import st.jibe.sca.sharing.ShareTask;
import st.jibe.sca.util.Analytics;
import st.jibe.sca.util.DeviceUtils;
import st.jibe.sca.util.FileUtils;
import st.jibe.sca.util.MimeUtils;
import st.jibe.sca.util.chat.GroupChatUtils;
import st.jibe.sca.util.chat.MessageQueue;
import st.jibe.sca.util.chat.RetryScheduler;
import st.jibe.sca.util.contact.BlockedContactsManager;
import st.jibe.sca.util.helpers.AppUtils;
import st.jibe.sca.util.image.scaling.ImageScalingOptions;
import st.jibe.sca.util.image.scaling.ImageScalingTask;
import st.jibe.sca.util.notification.CallOnHoldNotifier;
import st.jibe.sca.util.notification.MessagingNotification;
import st.jibe.sca.util.notification.MissedCallNotification;
import st.jibe.sca.util.notification.OngoingCallNotifier;
import st.jibe.sca.util.notification.SessionNotifier;
import st.jibe.sca.util.notification.UndeliveredMessagesNotifier;
import st.jibe.sca.util.scale.ScaleSession;
import st.jibe.sca.util.scale.TranscodeRequest;
import st.jibe.sdk.client.JibeServiceException;
import st.jibe.sdk.client.chatsession.ChatSessionEvent;
import st.jibe.sdk.client.chatsession.ChatSessionMessageEvent;
import st.jibe.sdk.client.chatsession.ChatSessionReportEvent;
import st.jibe.sdk.client.chatsession.ChatSessionService;
import st.jibe.sdk.client.chatsession.ChatSessionServiceResult;
import st.jibe.sdk.client.chatsession.GroupChatSessionEvent;
import st.jibe.sdk.client.chatsession.message.ChatMessage;
import st.jibe.sdk.client.chatsession.message.StickerMessage;
import st.jibe.sdk.client.chatsession.message.TextMessage;
import st.jibe.sdk.client.contacts.ContactsManager2;
import st.jibe.sdk.client.events.Event;
import st.jibe.sdk.client.events.EventService;
import st.jibe.sdk.client.filetransfer.FileTransferEvent;
import st.jibe.sdk.client.filetransfer.FileTransferInfo;
import st.jibe.sdk.client.filetransfer.FileTransferService;
import st.jibe.sdk.client.filetransfer.FileTransferServiceResult;
import st.jibe.sdk.client.filetransfer.FileTransferServiceType;
import st.jibe.sdk.client.group.GroupInfo;
import st.jibe.sdk.client.group.UserInfo;
import st.jibe.sdk.client.imagesharing.ImageSharingService;
import st.jibe.sdk.client.imagesharing.ImageSharingServiceResult;
import st.jibe.sdk.client.locationsharing.LocationInformation;
import st.jibe.sdk.client.locationsharing.LocationSharingEvent;
import st.jibe.sdk.client.locationsharing.LocationSharingResult;
import st.jibe.sdk.client.locationsharing.LocationSharingService;
import st.jibe.sdk.client.utils.Content;
import st.jibe.sdk.client.utils.IdGenerator;

/**
 * Singleton that receives three kinds of callback: broadcast intents via IntentEventHandler,
 * connectivity changes from NetworkConnectivityReceiver, and progress of video transcodes that
 * sendScaledVideo starts through ScaleSession. All three registrations happen in the constructor,
 * so the object stays reachable from those registries for the life of the process.
 */
public class CommunicationManager implements IntentEventHandler, ConnectivityListener,
        ScaleSession.ScaleSessionListener {

    private static final String logTag =
            CommunicationManager.class.getCanonicalName();
    /**
     * Static, so listeners outlive any single manager instance. The map itself is a plain HashMap;
     * the per-category lists are CopyOnWriteArrayList, so notifyItemAdded and notifyItemUpdated
     * can iterate while a listener registers or unregisters without a
     * ConcurrentModificationException. A category has no key until something registers for it, and
     * getListeners then returns an empty list.
     */
    private static final Map<EventCategory, List<CommunicationListener>> listenersByCategory =
            new HashMap<EventCategory, List<CommunicationListener>>();
    /**
     * Group session id to the users invited but not yet accepted. startGroupChatSession and
     * addUsersToChat fill it; removePendingUser shrinks it on events 70020 and 70022;
     * clearPendingUsers empties it on 70009; leaving, ending or closing a session drops the entry.
     * hasPendingUsers reads it to decide whether a 70003 membership change deletes the session.
     */
    private static final LongSparseArray<List<String>> pendingUsersBySession =
            new LongSparseArray<List<String>>();
    /**
     * Assigned once by initialize and never cleared.
     */
    private static CommunicationManager instance;
    private final Context context;
    /**
     * One worker thread, so the history inserts queued by handleGroupChatInvite run one at a time,
     * in the order the invites were handled.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper; background work posts listener notifications and the invite
     * callback through it so they run on the main thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private HistoryStore historyDatabase;
    private ContactsManager2 contactsService;
    /**
     * A synchronized list; notifySessionEvent copies it while holding its monitor and iterates the
     * copy, so callbacks run without the lock held.
     */
    private List<CommunicationCallback> sessionEventListeners =
            Collections.synchronizedList(new ArrayList<CommunicationCallback>());
    /**
     * Same pattern as sessionEventListeners, read by notifyDeliveryReportTimeout.
     */
    private List<DeliveryReportListener> reportListeners =
            Collections.synchronizedList(new ArrayList<DeliveryReportListener>());
    /**
     * Read from the application during construction, so JibeApplication must already hold its
     * event manager before initialize is called.
     */
    private JibeEventManager serviceConnection = JibeApplication.getInstance().getEventManager();
    /**
     * Registered with the event manager in the constructor and again by reconnectEventService.
     * Subscriptions are made in the connected callback rather than at registration, so they are
     * repeated after every reconnect.
     */
    private JibeEventListener eventListener = new JibeEventListener() {

        @Override
        public final void onJibeEventManagerConnected() {
            try {
                // If one subscribe call throws, the categories after it are not subscribed in this
                // attempt; the exception is only logged and reported to analytics.
                EventService service = serviceConnection.getEventService();
                // Categories: file transfer, chat, call, video sharing, location sharing.
                service.subscribe(2, this);
                service.subscribe(7, this);
                service.subscribe(5, this);
                service.subscribe(3, this);
                service.subscribe(8, this);
            } catch (JibeServiceException e) {
                Log.w(logTag, "Jibe service exception:", e);
                Analytics.logException(e);
            }
        }

        // Feeds the same dispatcher that handleIntent uses for the newEvent action, so an SDK
        // event is processed identically whichever route it took.
        @Override
        public final void notifyEvent(Event event) throws RemoteException {
            handleEvent(event);
        }
    };
    /**
     * Three separate monitors so chat, file transfer and location work do not block one another.
     * Each event handler and each send method of a kind synchronizes on that kind's lock; Java
     * monitors are reentrant, so nested helpers such as addGroupStateChange can take chatLock
     * again.
     */
    private Object fileTransferLock = new Object();
    private Object chatLock = new Object();
    private Object locationLock = new Object();

    /**
     * contactsService and historyDatabase are assigned before any listener is registered, so a
     * callback that arrives immediately after registration already finds them set.
     */
    private CommunicationManager(Context context) {
        this.context = context;

        contactsService = ContactsManager2.getInstance(this.context);
        historyDatabase = JibeApplication.getInstance().getHistoryStore();

        // Registers for event service notifications and incoming intents.
        serviceConnection.addListener(eventListener);

        // From here on handleIntent can be called for incoming chat, call, file, video share and
        // location intents.
        IncomingRcsEventService.addListener(this);

        NetworkConnectivityReceiver.addListener(this);
    }

    /**
     * Creates the single instance of this manager.
     */
    public synchronized static void initialize(Context context) {
        // Synchronized so two threads cannot both create an instance. A second call only logs and
        // keeps the first instance, including the Context it was given, which is later used for
        // broadcasts, toasts and notifications.
        if (instance != null) {
            Log.w(logTag, "CommunicationManager already initialized.");
        } else {
            instance = new CommunicationManager(context);
        }
    }

    /**
     * Not synchronized; throws IllegalStateException until initialize has run, so any code path
     * that can run before application start-up must not call it.
     */
    public static CommunicationManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException(
                    "CommunicationManager not yet initialized");
        }
        return instance;
    }

    /**
     * Returns true for every action except the incoming chat session, whose result comes from
     * handleIncomingChatSession; unknown actions also return true. Missing session id extras
     * default to 0, which is then used as a lookup key as is.
     */
    @Override
    public final boolean handleIntent(Intent intent) {
        final String action = intent.getAction();
        if ("st.jibe.intent.action.incomingChatSession".equals(action)) {
            Analytics.beginTransaction("onNewEvent() - Incoming chat session");

            return handleIncomingChatSession(intent.getExtras());

        } else if ("st.jibe.intent.action.incomingCall".equals(action)) {
            Analytics.beginTransaction("onNewEvent() - Incoming VoIP/video call");

            long sessionId = intent.getLongExtra("jibe.intent.extra.sessionid", 0L);

            // notifyItemAdded is called with whatever the lookup returns, and its return value is
            // not used here, so no notification is raised for incoming calls on this path.
            CallItem item = historyDatabase.getFirstVCardForSession(sessionId);
            notifyItemAdded(item);

        } else if ("st.jibe.intent.action.incomingVideoShare".equals(action)) {
            Analytics.beginTransaction("onNewEvent() - Incoming video share");

            long sessionId = intent.getLongExtra("jibe.intent.extra.sessionid", 0L);

            // Same shape as the call branch: the stored group info for the session is handed to
            // listeners and the handled flag is ignored.
            notifyItemAdded(historyDatabase.getFirstGroupInfo(sessionId));

        } else if ("st.jibe.intent.action.incomingFileTransfer".equals(action)
                || "st.jibe.intent.action.incomingImageShare".equals(action)) {
            Analytics
                    .beginTransaction("onNewEvent() - Incoming FT/image sharing session");

            long sessionId = intent.getLongExtra("jibe.intent.extra.sessionid", 0L);
            FileTransferItem item = historyDatabase.getFileTransferBySession(sessionId);
            // With a state extra the item applies state and reason through onStateEvent; without
            // one its state is forced to -1. Either way the resulting state and info are written
            // back to the session row before listeners hear of the item.
            if (intent.hasExtra("jibe.intent.extra.state")) {
                int state = intent.getIntExtra("jibe.intent.extra.state", 0);
                int reason = intent.getIntExtra("jibe.intent.extra.info", 0);
                item.onStateEvent(state, reason);
            } else {
                item.setState(-1);
            }

            historyDatabase.updateSessionStates(sessionId, item.getState(), item.getInfo());

            // notifyItemAdded is true when at least one listener returned true from onItemAdded.
            // Only when none did is the messaging notification refreshed and a FileTransferTask
            // considered, so a listener that claims the item also suppresses the automatic
            // transfer start.
            if (!notifyItemAdded(item)) {
                notifyFileReceived(item);

                // With the SDK flag on, the task is initialized, paused and then told the transfer
                // started, so its prompts are shown outside any screen. Otherwise the transfer
                // starts on its own only when AppUtils.canUseMobileData allows it; when neither
                // holds, no task is created and the item keeps the state written above.
                if (UserPreferences.isSdkEnabled()) {
                    FileTransferTask task = new FileTransferTask(this.context, item);
                    task.initialize();
                    // No screen hosts the task: what it asks shows above other apps, or without
                    // that permission as a notification.
                    task.onPause();
                    task.onTransferStart();

                } else if (AppUtils.canUseMobileData(context)) {
                    FileTransferTask task = new FileTransferTask(this.context, item);
                    task.initialize();
                    task.startTransfer();
                }
            }

        } else if ("st.jibe.intent.action.locationReceived".equals(action)) {
            Analytics.beginTransaction("onNewEvent() - Incoming location share");

            long sessionId = intent.getLongExtra("jibe.intent.extra.sessionid", 0L);
            String messageId = intent.getStringExtra("jibe.intent.extra.messageid");
            LocationSharingItem item;
            // The message id extra picks the lookup: absent, the first location item of the
            // session is used; present, the exact item for that message.
            if (messageId == null) {
                item = historyDatabase.getFirstLocationForSession(sessionId);
            } else {
                item = historyDatabase.getLocationByMessageId(messageId);
            }

            if (!notifyItemAdded(item)) {
                notifyLocationReceived(item);
            }

        } else if ("st.jibe.intent.action.newEvent".equals(action)) {
            // The newEvent action carries a parcelled SDK Event and goes through the same
            // handleEvent dispatch as events from eventListener.
            Event event = intent.getParcelableExtra("jibe.intent.extra.event");
            handleEvent(event);
        }
        return true;
    }

    /**
     * Only the loss of connectivity is acted on; a restored connection is ignored here.
     */
    @Override
    public final void onConnectivityChanged(boolean isConnected) {
        if (!isConnected) {
            CallAudioManager.getInstance().onConnectionLost();
        }
    }

    /**
     * Returns false when a one-to-one message has an unsupported content type or when a group
     * invite is left to the user to accept or reject; true otherwise. The group path rewrites the
     * bundle (text, userId and phoneNumber extras, plus flags) before SessionNotifier or
     * handleGroupChatInvite reads it, so callers must not rely on the bundle staying unchanged.
     */
    private boolean handleIncomingChatSession(Bundle bundle) {
        boolean isConference = bundle.getBoolean("jibe.intent.extra.isConference", false);
        String userId = bundle.getString("jibe.intent.extra.userId");
        String remoteInstance = bundle.getString("jibe.intent.extra.remoteInstance");
        long sessionId = bundle.getLong("jibe.intent.extra.sessionid", 0L);

        String message = bundle.getString("jibe.intent.extra.text");
        byte[] content = bundle.getByteArray("jibe.intent.extra.content");
        String messageString = null;
        // The body bytes are decoded with new String(byte[]), that is with the platform default
        // charset. The separate text extra read above is only checked for emptiness in the group
        // branch.
        if (content != null) {
            messageString = new String(content);
        }
        String contentType = bundle.getString("jibe.intent.extra.contentType");
        // messageTypeFor gives 0 for anything that is neither text nor sticker. Only the
        // one-to-one branch rejects 0; a group invite with type 0 still goes on, and
        // handleGroupChatInvite then adds a session item instead of a message.
        int type = messageTypeFor(contentType, isConference);
        String messageId = bundle.getString("jibe.intent.extra.messageid");
        long timestamp = bundle.getLong("jibe.intent.extra.timestamp",
                System.currentTimeMillis());

        // Checking message type
        if (!isConference) {
            if (type == 0) {
                Log.e(logTag,
                        "Ignoring unsupported content type "
                                + contentType
                                + " for received message \""
                                + messageString
                                + " with id ="
                                + messageId
                                + " from "
                                + userId
                                + " remote instance "
                                + remoteInstance
                                + " sessionId = "
                                + sessionId
                                + " conference = "
                                + isConference);

                return false;
            }
        }

        // Group messaging
        if (isConference) {
            // If the message body is empty add a message to it
            if (TextUtils.isEmpty(message)) {
                // Filled in before SessionNotifier sees the bundle, so an invite notification has
                // text even when the invite carried no body.
                bundle.putString("jibe.intent.extra.text", JibeApplication.getInstance()
                        .getString(R.string.group_invite_message));
            }

            // Empty when the group info or its user list cannot be read, in which case the
            // original userId extra stays in the bundle.
            String userIds = getGroupUserIds(sessionId);

            // Use the group participants as the user id.
            if (!TextUtils.isEmpty(userIds)) {
                bundle.putString("jibe.intent.extra.userId", userIds);
                bundle.putString("jibe.intent.extra.phoneNumber", userIds);
            }

            // Recorded before the auto-accept check, so the invited state is stored on both the
            // manual and the automatic path.
            recordMyselfInvited(sessionId);

            // The joined participant string is split back into ids for the blocked-contact checks;
            // an empty string gives whatever splitCsv returns for it.
            String[] users = AppUtils.splitCsv(userIds);
            // If user asked not to autoaccept, creates an accept/reject
            // notification
            if (!UserPreferences.isAutoAcceptGroupChats()) {
                // Checks any of the users of the group is blocked.
                if (BlockedContactsManager.getInstance().containsBlocked(users)) {
                    // Manual-accept path: the notification is shown, carrying the blocked flag
                    // when any participant is blocked, and the method returns false both ways
                    // without calling handleGroupChatInvite.
                    bundle.putBoolean("jibe.hasBlockedUsers", true);
                    SessionNotifier.getInstance().showSessionNotification(
                            bundle);
                    return false;
                }

                SessionNotifier.getInstance().showSessionNotification(bundle);
                return false;
            }

            // Auto-accept path: the bundle is marked accepted. A blocked participant only adds a
            // notification with the blocked flag; the join below still goes ahead.
            bundle.putBoolean("jibe.isAccepted", true);

            // Creates a session notification with auto accept if needed
            if (BlockedContactsManager.getInstance().containsBlocked(users)) {
                bundle.putBoolean("jibe.hasBlockedUsers", true);
                SessionNotifier.getInstance()
                        .showSessionNotification(bundle);
            }

            // Joins the group
            handleGroupChatInvite(bundle, null);

        } else {
            // Singular messaging
            insertIncomingChat(userId, sessionId);

            // One-to-one path: the chat session row is inserted first (its result is not checked),
            // then an item with record id -1 is built; handleIncomingMessage assigns the real id
            // after its own insert.
            final ChatMessageItem incomingItem = createIncomingItem(-1L,
                    userId, remoteInstance, sessionId, type, messageString,
                    messageId, timestamp);
            handleIncomingMessage(incomingItem);
        }
        return true;
    }

    /**
     * Maps SDK content type and group flag to the app's message type. Worked values: text in a
     * group gives 7, text one-to-one gives 2, sticker in a group gives 12, sticker one-to-one
     * gives 11, any other type gives 0. The 7 and 2 match the session types
     * insertIncomingChatSession stores.
     */
    private static int messageTypeFor(String contentType, boolean isConference) {
        int result = 0;    // Unknown

        switch (ChatMessage.Type.fromContentType(contentType)) {

            case TEXT:
                result = isConference ? 7 : 2;
                break;

            case STICKER:
                result = isConference ? 12 : 11;
                break;

            default:
                result = 0;
                break;
        }
        return result;
    }

    /**
     * Returns the participant ids joined with AppUtils.joinArray, or an empty string with a
     * warning when the group info is missing or has no users. Example: a group whose users are a
     * and b gives joinArray of the array [a, b].
     */
    private static String getGroupUserIds(long sessionId) {
        String userIds = "";

        GroupInfo groupInfo = AppUtils.getGroupInfo(sessionId);
        if (groupInfo == null) {
            Log.w(logTag,
                    "Unable to retrieve group info for session " + sessionId);
        } else {
            List<UserInfo> users = groupInfo.getUsers();
            if (users == null || users.size() == 0) {
                Log.w(logTag,
                        "Unable to retrieve user infos for session "
                                + sessionId);
            } else {
                String[] ids = new String[users.size()];
                for (int i = 0; i < ids.length; i++) {
                    ids[i] = users.get(i).getUserId();
                }
                userIds = AppUtils.joinArray(ids);
            }
        }

        return userIds;
    }

    /**
     * Method to handle group chat invite in both automatically accept and manual accept.
     */
    public final void handleGroupChatInvite(final Bundle bundle, final Runnable afterIncomingGroupChatSave) {
        // Joins the SDK session synchronously on the calling thread, then inserts history on the
        // executor and posts listener work to the main thread. The bundle is read again inside the
        // background task for the subject, so it must not be altered after this call.
        // afterIncomingGroupChatSave runs only when it is non-null and the session insert
        // succeeded.
        final String userId = bundle.getString("jibe.intent.extra.userId");
        final String remoteInstance = bundle.getString("jibe.intent.extra.remoteInstance");
        final long sessionId = bundle.getLong("jibe.intent.extra.sessionid", 0L);
        final byte[] content = bundle.getByteArray("jibe.intent.extra.content");
        // The message body comes only from the content bytes; the text extra that
        // handleIncomingChatSession may have filled in is not read here.
        final String message = (content != null) ? new String(content) : null;
        final String contentType = bundle.getString("jibe.intent.extra.contentType");
        final String messageId = bundle.getString("jibe.intent.extra.messageid");
        final long timestamp = bundle.getLong("jibe.intent.extra.timestamp",
                System.currentTimeMillis());

        // Always evaluated as a group message, so text gives 7, sticker gives 12 and anything else
        // 0.
        final int messageType = messageTypeFor(contentType, true);
        ChatSessionServiceResult result;
        ChatSessionService chatService = AppServices.getInstance().getChatService();
        try {
            result = chatService.joinChatSession(sessionId);
        } catch (JibeServiceException e) {
            Log.e(logTag, "Error while joining chat session: " + e.getMessage(), e);
            Analytics.logException(e);
            return;
        }

        // A failed join is neither logged nor recorded, and the callback is dropped; only a thrown
        // exception is logged above.
        if (result.succeeded()) {

            // Insert the chat session into the database off the UI thread.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // insertIncomingGroupChat records the MYSELF_JOINED state before inserting the
                    // session row, and returns -1 when the session insert fails.
                    long newSessionId = insertIncomingGroupChat(userId, sessionId);
                    boolean handled = afterIncomingGroupChatSave != null;
                    if (newSessionId == -1L) {
                        Log.e(logTag, "Failed to insert incoming group chat session into db. Ignoring sessionId="
                                + sessionId + " userId=" + userId + " message=" + message
                                + " messageId=" + messageId);
                        handled = false;
                    } else if (messageType != 0) {
                        final ChatMessageItem incomingItem = createIncomingItem(newSessionId, userId,
                                remoteInstance, sessionId, messageType,
                                message, messageId, timestamp);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                notifyIncomingItem(incomingItem, false);
                            }
                        });
                    } else {
                        // Message content type is unknown or empty; only the session item is added.
                        final String subject = bundle.getString("jibe.intent.extra.subject");
                        // Used when the invite carried no supported message. The third argument is
                        // 1 here, while startGroupChatSession builds its SessionItem with 2.
                        final SessionItem sessionItem =
                                new SessionItem(newSessionId, timestamp, 1,
                                        userId, sessionId, subject);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                notifyItemAdded(sessionItem);
                            }
                        });
                    }

                    // Posted after the notification runnable, so on the main looper the callback
                    // runs after listeners have seen the new item.
                    if (handled) {
                        mainHandler.post(afterIncomingGroupChatSave);
                    }
                }
            });
        }
    }

    /**
     * Declines an invite by leaving the session; failures are only logged and reported.
     */
    public static void rejectChatSession(long sessionId) {
        ChatSessionService service = AppServices.getInstance().getChatService();
        try {
            service.leaveChatSession(sessionId);
        } catch (JibeServiceException e) {
            Log.e(logTag, "Error while rejecting chat session: " + e.getMessage(), e);
            Analytics.logException(e);
        }
    }

    /**
     * Every session the SDK lists for the user goes through acceptChatSessionInvite, which joins
     * only those in state 101.
     */
    public static void joinChatSessionsWithUser(String userId) {
        ChatSessionService service = AppServices.getInstance().getChatService();
        try {
            long[] sessions = service.getChatSessionsByUser(userId);
            if (sessions.length != 0) {
                for (long sessionId : sessions) {
                    acceptChatSessionInvite(sessionId);
                }
            }
        } catch (JibeServiceException e) {
            Log.e(logTag, "Jibe service exception while joining chat session with remote user.");
            Analytics.logException(e);
        }
    }

    /**
     * Ids of 0 or below are ignored. getChatSessionState returns 0 when its query fails, so a
     * failed state query never leads to a join.
     */
    private static void acceptChatSessionInvite(long sessionId) {
        if (sessionId <= 0) {
            return;
        }

        ChatSessionService service = AppServices.getInstance().getChatService();
        try {
            int code = getChatSessionState(sessionId);

            // Only sessions in state 101 are joined.
            if (code == 101) {
                service.joinChatSession(sessionId);
            }
        } catch (JibeServiceException e) {
            Log.e(logTag, "Jibe service exception while joining chat session with remote user.");
            Analytics.logException(e);
        }
    }

    /**
     * Returns 0 when the service throws, which callers such as endChatSession then pass to
     * isChatSessionActive, where 0 yields false.
     */
    public static long getPreferredChatSessionId(String userId) {
        ChatSessionService service = AppServices.getInstance().getChatService();
        long sessionId = 0;
        try {
            ChatSessionServiceResult result = service.getPreferredChatSessionByUser(userId);
            sessionId = result.getSessionId();
        } catch (JibeServiceException e) {
            Log.e(logTag, "Jibe service exception while getting chat session by user.");
            Analytics.logException(e);
        }

        return sessionId;
    }

    /**
     * Returns 0 for ids of 0 or below, for a null result and for a thrown exception, so 0 covers
     * every failure.
     */
    private static int getChatSessionState(long sessionId) {
        int code = 0;
        if (sessionId <= 0) {
            return code;
        }

        ChatSessionService service = AppServices.getInstance().getChatService();
        try {
            ChatSessionServiceResult result = service.getSessionState(sessionId);
            if (result != null) {
                code = result.getCode();
            }
        } catch (JibeServiceException e) {
            Log.e(logTag, "Jibe service exception while getting chat session state");
            Analytics.logException(e);
        }

        return code;
    }

    /**
     * Case values match the five categories subscribed in eventListener; any other category is
     * dropped without a log.
     */
    private void handleEvent(Event event) {
        switch (event.getCategory()) {
            case 2:
                Analytics.beginTransaction("handleEvent() - FT event: " + event);
                handleFileTransferEvent(event);
                break;

            case 3:
                Analytics.beginTransaction("handleEvent() - video sharing event: " + event);
                handleVideoShareEvent(event);
                break;

            case 5:
                Analytics.beginTransaction("handleEvent() - call event: " + event);
                handleCallEvent(event);
                break;

            case 7:
                Analytics.beginTransaction("handleEvent() - chat event: " + event);
                handleChatEvent(event);
                break;

            case 8:
                Analytics.beginTransaction("handleEvent() - location sharing event: " + event);
                handleLocationEvent(event);
                break;

            default:
                break;
        }
    }

    /**
     * Events for sessions with no stored transfer are ignored. The state is applied to the
     * in-memory item first; for code 20012 the database write is skipped, yet listeners still
     * receive the item with its new in-memory state. accept, reject, cancel, resume and
     * cancelImageShare also call this with a synthetic 20005 event when the service reports
     * failure.
     */
    private void handleFileTransferEvent(Event event) {
        synchronized (fileTransferLock) {
            long sessionId = event.getSource();
            final FileTransferItem item = historyDatabase.getFileTransferBySession(sessionId);

            if (item != null) {
                item.onStateEvent(event.getEventCode(), event.getInfo());

                if (event.getEventCode() != 20012) {
                    historyDatabase.updateSessionStates(sessionId, item.getState(), item.getInfo());
                }

                // Only incoming transfers whose new state is not 8 get the per-code handling
                // below; outgoing ones only update history and listeners.
                if (item.isIncoming() && item.getState() != 8) {
                    handleFileTransferCode(event.getEventCode(), item);
                }

                notifyItemUpdated(item);
            }
        }
    }

    /**
     * Code 20011 on an image triggers preview scaling and nothing else; 20011 on a non-image does
     * nothing; every other code goes to FileTransferTask.onTransferStateChanged.
     */
    private void handleFileTransferCode(int code, final FileTransferItem item) {
        switch (code) {
            case 20011:
                if (item.isImage()) {
                    scaleSharedImage(item);
                }
                break;

            default:
                FileTransferTask.onTransferStateChanged(item);
                break;
        }
    }

    /**
     * Asynchronously scales the given image and stores it as the item's preview.
     */
    private void scaleSharedImage(final FileTransferItem item) {
        // Scales with default options. The result is stored as the session preview with content
        // type image/jpeg, and listeners then get the same item object, which this method does not
        // modify.
        ImageScalingOptions options = new ImageScalingOptions();

        new ImageScalingTask(this.context, options, item.getFilePath()) {

            @Override
            protected void onPostExecute(byte[] scaledImageData) {
                super.onPostExecute(scaledImageData);

                // Update preview

                historyDatabase.updateSessionPreview(item.getSessionId(), scaledImageData,
                        "image/jpeg");

                // Update UI

                notifyItemUpdated(item);
            }

        }.start();
    }

    private void handleCallEvent(Event event) {

        int eventCode = event.getEventCode();
        long sessionId = event.getSource();

        // The call state is written before the lookup, so getCallItem reads the new state. On code
        // 50004 the session row is deleted right after the lookup. If no item is found, the
        // method returns before the notifications, audio teardown and the second write.
        historyDatabase.updateCallState(sessionId,
                eventCode, event.getInfo());

        CallItem item = historyDatabase.getFirstVCardForSession(sessionId);

        if (eventCode == 50004) {
            historyDatabase.deleteSession(sessionId);
        }

        if (item == null) {
            Log.e(logTag,
                    "Can't find existing entry in db, unable to handle call event:"
                            + event);

            return;
        }

        // 50005 first broadcasts the ended action and then falls into the teardown shared with
        // 50003 and 50004; 50002, 50011 and 50013 only broadcast and, for hold and resume, show or
        // cancel the hold notification.
        switch (eventCode) {
            case 50002:
                broadcastCallAction("st.jibe.sca.intent.action.JIBE_CALL_STARTED",
                        item.getUserId());
                break;

            case 50005:
                broadcastCallAction("st.jibe.sca.intent.action.JIBE_CALL_ENDED",
                        item.getUserId());
                // fall through
            case 50003:
            case 50004:
                // Teardown order: ongoing-call notification, SDK flag, in-call audio stop, reset
                // and clear, missed-call notification refresh, then call audio stop.
                OngoingCallNotifier.getInstance().cancel();
                JibeApplication.setSdkEnabled(false);
                InCallAudioManager.getInstance().stop();
                InCallAudioManager.getInstance().resetState();
                InCallAudioManager.getInstance().clear();

                MissedCallNotification.getInstance().updateNotification();
                CallAudioManager.getInstance().stop();

                break;

            case 50011:
                CallOnHoldNotifier.show(this.context,
                        item.getUserId());
                broadcastCallAction("st.jibe.sca.intent.action.JIBE_CALL_ON_HOLD",
                        item.getUserId());
                break;

            case 50013:
                CallOnHoldNotifier.cancel(this.context);
                broadcastCallAction("st.jibe.sca.intent.action.JIBE_CALL_RESUMED",
                        item.getUserId());
                break;

            default:
                break;
        }

        historyDatabase.updateCallState(sessionId,
                eventCode, event.getInfo());

        notifyItemUpdated(item);
    }

    /**
     * Sends an implicit broadcast whose only extra is the user id; any receiver registered for the
     * action gets it.
     */
    private void broadcastCallAction(String action,
                                     String userId) {
        Intent intent = new Intent(action);
        intent.putExtra("jibe.intent.extra.userId", userId);

        this.context.sendBroadcast(intent);
    }

    /**
     * Unlike handleCallEvent, the state is written and listeners are notified for every event
     * code, not only when a stored item exists.
     */
    private void handleVideoShareEvent(Event event) {

        int eventCode = event.getEventCode();
        long sessionId = event.getSource();

        switch (eventCode) {
            // 30005 refreshes the missed-call notification and then falls into the audio stop of
            // 30003. Its session is deleted only after listeners have been notified with the
            // updated item.
            case 30005:
                MissedCallNotification.getInstance().updateNotification();
                // fall through
            case 30003:
                InCallAudioManager.getInstance().stop();
                CallAudioManager.getInstance().stop();
                break;

            default:
                break;
        }

        historyDatabase.updateCallState(sessionId, eventCode,
                event.getInfo());

        // Listeners get whatever getFirstGroupInfo returns for the session after the state write
        // above.
        notifyItemUpdated(historyDatabase.getFirstGroupInfo(sessionId));

        if (eventCode == 30005) {
            historyDatabase.deleteSession(event.getSource());
        }
    }

    private void handleLocationEvent(Event event) {
        synchronized (locationLock) {
            long sessionId = event.getSource();
            // The cast assumes every category-8 event is a LocationSharingEvent. A message id
            // selects the exact item; without one the first location item of the session is used.
            String messageId = ((LocationSharingEvent) event).getMessageId();
            LocationSharingItem item;
            if (messageId != null) {
                item = historyDatabase.getLocationByMessageId(messageId);
            } else {
                item = historyDatabase.getFirstLocationForSession(sessionId);
            }

            if (item == null) {
                Log.w(logTag,
                        "Ignoring location event, did not find a location sharing"
                                + " item for sessionId: " + sessionId + ", messageId:"
                                + messageId);
                return;
            }

            item.getState();

            int newState;
            // Only codes 80001 and 80002 change the state; any other code is logged and returns
            // before any write.
            switch (event.getEventCode()) {
                case 80001:
                    // Example: a null message id gives 3, because TextUtils.isEmpty treats null as
                    // empty; a non-empty message id gives 1.
                    newState = TextUtils.isEmpty(messageId) ? 3 : 1;
                    break;

                case 80002:
                    newState = item.getStyleForAddress();
                    break;

                default:
                    Log.e(logTag,
                            "Unexpected location sharing event code: "
                                    + event.getEventCode());
                    return;
            }

            // The in-memory state is set before the write, so the item object carries the new
            // state even when the write fails and listeners are not told.
            item.setState(newState);
            boolean updated;
            // Without a message id the state is written by session id; with one the whole item is
            // written through updateLocationState.
            if (messageId == null) {
                updated = historyDatabase.updateLocationStateById(sessionId, newState);
            } else {
                updated = historyDatabase.updateLocationState(item);
            }

            if (updated) {
                notifyItemUpdated(item);
            } else {
                Log.e(logTag, "Not notifiying listeners of failed state change"
                        + " to " + newState + " for " + item);
            }
        }
    }

    /**
     * Every chat event code is handled while holding chatLock, which also serializes these
     * handlers with the chat send methods.
     */
    private void handleChatEvent(Event event) {
        synchronized (chatLock) {
            long sessionId = event.getSource();
            long info = event.getInfo();

            switch (event.getEventCode()) {
                // 70002 touches no history; it is only forwarded to session event listeners.
                case 70002:
                    notifySessionEvent(sessionId, event);
                    break;

                case 70003:
                    // Only group events get membership handling; the same code on a one-to-one
                    // event is ignored.
                    if (event instanceof GroupChatSessionEvent) {
                        handleGroupMembershipChange(event);
                    }
                    break;

                case 70005:
                    // Group close handling is limited to group events, but session event listeners
                    // are notified for both kinds.
                    if (event instanceof GroupChatSessionEvent) {
                        handleGroupSessionClosed(sessionId);
                    }
                    notifySessionEvent(sessionId, event);
                    break;

                case 70009:
                    // Empties the pending list and, if it held anyone, adds an InviteCompletedItem
                    // for the session.
                    clearPendingUsers(sessionId);
                    break;

                case 70020: {
                    // The invited user gets a group state change with state 1 and is removed from
                    // the pending list; emptying the list emits an InviteCompletedItem.
                    final String invitedUserId = ((ChatSessionEvent) event).getUserId();
                    addGroupStateChange(sessionId, invitedUserId, 1);
                    removePendingUser(sessionId, invitedUserId);
                    break;
                }

                case 70021:
                    // State 2 is recorded without touching the pending list.
                    addGroupStateChange(sessionId, ((ChatSessionEvent) event).getUserId(), 2);
                    break;

                case 70022: {
                    final String acceptedUserId = ((ChatSessionEvent) event).getUserId();
                    // A state 3 change, with the event info, is recorded only when group
                    // auto-accept is off; the user leaves the pending list in both cases.
                    if (!AppServices.getInstance().isGroupChatAutoAccept()) {
                        addGroupStateChange(sessionId, acceptedUserId, 3, info);
                    }
                    removePendingUser(sessionId, acceptedUserId);
                    break;
                }

                case 70023:
                    // Group chat user connected; nothing is stored.
                    ((ChatSessionEvent) event).getUserId();
                    break;

                case 70024:
                    // Group chat user disconnected; nothing is stored.
                    ((ChatSessionEvent) event).getUserId();
                    break;

                case 70030: {
                    ChatSessionMessageEvent messageEvent = (ChatSessionMessageEvent) event;

                    // State 1 is the same value updateItemState writes after a successful send.
                    // Group messages are read back through getItemByText and cast, one-to-one ones
                    // through getChatItemByText.
                    String messageId = messageEvent.getMessageId();
                    if (messageId != null) {
                        ChatMessageItem item = null;
                        if (messageEvent.isGroupMessage()) {
                            if (historyDatabase.updateStateForText(messageId, 1)) {
                                Analytics.logEvent("messaging_group_chat_message_sent");
                                item = (ChatMessageItem) historyDatabase.getItemByText(messageId);
                                notifyItemUpdated(item);
                            }
                        } else if (historyDatabase.updateStateForText(messageId, 1)) {
                            Analytics.logEvent("messaging_chat_message_sent");
                            // Only one-to-one sends add two activity points; group sends only log
                            // the analytics event.
                            UserPreferences.incrementActivityPoints(2);
                            item = historyDatabase.getChatItemByText(messageId);
                            notifyItemUpdated(item);
                        }

                        // item stays null when the state update fails, so the retry entry is
                        // removed only for messages whose state was actually written.
                        if (item == null) {
                            Log.e(logTag, "Failed to set message with id " + messageId
                                    + " as SENT in the database");
                        } else {
                            RetryScheduler.getInstance().removeFromRetry(item);
                        }
                    }
                    break;
                }

                case 70031: {
                    ChatSessionMessageEvent messageEvent = (ChatSessionMessageEvent) event;

                    String messageId = messageEvent.getMessageId();
                    boolean isGroup = messageEvent.isGroupMessage();

                    if (messageId != null) {
                        // Group messages are retried (state 6).
                        int state = isGroup ? 6
                                : ChatMessageItem.getDefaultKind();
                        ChatMessageItem item = null;
                        if (isGroup) {
                            if (historyDatabase.updateStateForText(messageId, state)) {
                                Analytics.logEvent("messaging_error_group_chat_message_failed");
                                Analytics.logErrorMessage("Failed to send group chat message");
                                item = (ChatMessageItem) historyDatabase.getItemByText(messageId);
                                notifyItemUpdated(item);
                            }
                        } else if (historyDatabase.updateStateForText(messageId, state)) {
                            Analytics.logEvent("messaging_error_chat_message_failed");
                            Analytics.logErrorMessage("Failed to send chat message");
                            item = historyDatabase.getChatItemByText(messageId);
                            notifyItemUpdated(item);
                        }

                        // Example: a failed group message is written as 6 and queued in
                        // RetryScheduler. A failed one-to-one message gets
                        // ChatMessageItem.getDefaultKind() and is queued only if that value is
                        // also 6.
                        if (item == null) {
                            Log.e(logTag, "Failed to set message with id " + messageId
                                    + " as FAILED/RETRYING in the database");
                        } else if (state == 6) {
                            RetryScheduler.getInstance().addToRetry(item);
                        }
                    }
                    break;
                }

                case 70032: {
                    ChatSessionMessageEvent messageEvent = (ChatSessionMessageEvent) event;

                    String messageId = messageEvent.getMessageId();
                    if (messageId != null) {
                        // Passing 70032 makes markDisplayed ignore incoming items for this code,
                        // while 70090 reports on incoming items are still applied.
                        markDisplayed(messageId, messageEvent.getUserId(), 70032);
                    }
                    break;
                }

                case 70035: {
                    ChatSessionMessageEvent messageEvent = (ChatSessionMessageEvent) event;

                    String messageId = messageEvent.getMessageId();
                    if (messageId != null) {
                        markDelivered(messageId, messageEvent.getUserId());
                    }
                    break;
                }

                case 70037: {
                    // While the app services are suspended, delivery report timeouts are dropped
                    // without notifying anyone.
                    if (AppServices.getInstance().isSuspended()) {
                        break;
                    }

                    // Looked up as a one-to-one chat item; notifyDeliveryReportTimeout shows the
                    // undelivered notice when no DeliveryReportListener claims it.
                    String messageId = ((ChatSessionMessageEvent) event).getMessageId();
                    notifyDeliveryReportTimeout(historyDatabase.getChatItemByText(messageId));
                    break;
                }

                case 70050: {
                    ChatSessionMessageEvent messageEvent = (ChatSessionMessageEvent) event;
                    // System messages are dropped before any parsing.
                    if (messageEvent.isSystemMessage()) {
                        break;
                    }

                    String messageId = messageEvent.getMessageId();
                    long timestamp = messageEvent.getTimestamp();
                    String userId = messageEvent.getUserId();
                    String message = messageEvent.getContentAsString();
                    String contentType = messageEvent.getContentType();
                    String remoteInstance = messageEvent.getRemoteInstance();
                    // Same type mapping as the intent path, so an unsupported content type is
                    // logged and dropped for both one-to-one and group messages here.
                    int messageType = messageTypeFor(contentType, messageEvent.isGroupMessage());

                    if (messageType == 0) {
                        Log.e(logTag,
                                "Ignoring unsupported content type "
                                        + contentType
                                        + " for received message \""
                                        + message
                                        + " with id ="
                                        + messageId
                                        + " from "
                                        + userId
                                        + " sessionId = "
                                        + sessionId
                                        + " conference = "
                                        + messageEvent.isGroupMessage());

                        break;
                    }

                    // Built with record id -1; handleIncomingMessage sets the real id after
                    // inserting it.
                    final ChatMessageItem incomingItem = createIncomingItem(-1L,
                            userId, remoteInstance, sessionId, messageType,
                            message, messageId, timestamp);
                    handleIncomingMessage(incomingItem);
                    break;
                }

                case 70070: {
                    String userId = ((ChatSessionEvent) event).getUserId();
                    int type;
                    // Typing indicators are never stored; they only go to listeners, with type 7
                    // for group events and 2 otherwise, and the boolean is true only when info
                    // equals 1.
                    if (event instanceof GroupChatSessionEvent) {
                        type = 7;
                    } else {
                        type = 2;
                    }
                    notifyItemAdded(new TypingIndicatorItem(sessionId, userId, type,
                            info == 1L));
                    break;
                }

                case 70090: {
                    ChatSessionReportEvent report = (ChatSessionReportEvent) event;
                    // Report values 10, 11 and 12 are all treated as displayed; every other report
                    // value is ignored.
                    switch (report.getReport()) {
                        case 10:
                        case 11:
                        case 12:
                            markDisplayed(report.getMessageId(),
                                    report.getUserId(), 70090);
                            break;

                        default:
                            break;
                    }
                    break;
                }

                default:
                    break;
            }
        }
    }

    private void handleGroupSessionClosed(long sessionId) {
        // Returns early when isGroupLeft reports the session, so a close is not processed twice.
        if (isGroupLeft(sessionId)) {
            return;
        }

        // Cleanup order: group sessions processed, mute flag reset, file transfers of the group
        // cancelled, pending invitees forgotten, MYSELF_LEFT recorded, removal manager told,
        // missed-invitation check, then the messaging notification refreshed.
        GroupChatUtils.processGroupSessions(sessionId);

        UserPreferences.setGroupChatNotificationsMuted(sessionId, false);

        cancelGroupFileTransfers(sessionId);

        pendingUsersBySession.remove(sessionId);
        recordMyselfLeft(sessionId);
        ConversationRemovalManager.getInstance().notifyGroupLeft(sessionId);

        handleMissedGroupInvitation(sessionId);

        MessagingNotification.updateNotification(context, false);
    }

    /**
     * getItemWithState returns the item and the stored delivery state for that recipient. Incoming
     * items and items whose isResendable is false are skipped. Example: a delivered report
     * arriving after the item is already at 4 (displayed) is ignored, so a late delivered report
     * never moves a recipient back from displayed.
     */
    private void markDelivered(String messageId, final String remoteUserId) {
        Pair<ReportableItem, Integer> result =
                historyDatabase.getItemWithState(messageId, remoteUserId);

        if (result == null) {
            Log.e(logTag,
                    "Cannot set reportable item as delivered,"
                            + " getReportableItemWithDeliveryState returned"
                            + " null for message id " + messageId
                            + ", remote user id " + remoteUserId);
            return;
        }

        ReportableItem item = result.first;
        Integer state = result.second;

        if (item == null) {
            Log.e(logTag,
                    "Cannot set reportable item as delivered,"
                            + " getReportableItemWithDeliveryState returned"
                            + " null reportable item for message id "
                            + messageId + ", remote user id " + remoteUserId);
            return;
        }


        if (item.isIncoming()) {
            Log.w(logTag, "Ignoring incoming DELIVERED report for incoming item " + item);
            return;
        }

        if (!item.isResendable()) {
            Log.w(logTag, "Cannot set item as DELIVERED, "
                    + item + " is not currently reportable");
            return;
        }

        // 3: delivered, 4: displayed
        if (state == null || (state != 3 && state != 4)) {
            // Update item state and DB.
            // The state the chat screen shows as delivered: 3 for messages and locations, 11 for
            // files (getDeliveredState is the state an incoming item takes once reported).
            final int code = item.getSentState();
            // The recipient is added to the in-memory item before the database write, and
            // listeners see the item afterwards.
            item.addRecipient(code, remoteUserId);
            historyDatabase.updateItemState(item, remoteUserId, code);

            // Update UI.
            notifyItemUpdated(item);
        } else {
            Log.w(logTag, "Did not set ReportableItem as DELIVERED , " + item
                    + " already in DELIVERED or DISPLAYED state");
        }
    }

    /**
     * Same guards as markDelivered, except that only state 4 blocks the update, so a recipient at
     * 3 (delivered) moves on to the item's read state. Example: an incoming item with a 70090
     * report of 11 passes the incoming check and gets its read state.
     */
    private void markDisplayed(String messageId, final String remoteUserId, int eventCode) {
        Pair<ReportableItem, Integer> result =
                historyDatabase.getItemWithState(messageId, remoteUserId);

        if (result == null) {
            Log.e(logTag,
                    "Cannot set reportable item as delivered,"
                            + " getReportableItemWithDeliveryState returned"
                            + " null for message id " + messageId
                            + ", remote user id " + remoteUserId);
            return;
        }

        ReportableItem item = result.first;
        Integer state = result.second;

        if (item == null) {
            Log.e(logTag,
                    "Cannot set reportable item as delivered,"
                            + " getReportableItemWithDeliveryState returned"
                            + " null reportable item for message id "
                            + messageId + ", remote user id " + remoteUserId);
            return;
        }

        // Incoming items are skipped only for 70032; the 70090 report path deliberately passes
        // through.
        if (item.isIncoming() &&
                eventCode == 70032) {
            Log.w(logTag, "Ignoring incoming DISPLAYED report for incoming item " + item);
            return;
        }

        if (!item.isResendable()) {
            Log.w(logTag, "Cannot set item as DISPLAYED, "
                    + item + " is not currently reportable");
            return;
        }

        if (state == null || (state != 4)) {

            // Update item state and DB.
            final int code = item.getReadState();
            // The item's read state is added for this recipient, then stored per recipient, then
            // shown.
            item.addRecipient(code, remoteUserId);
            historyDatabase.updateItemState(item, remoteUserId, code);

            // Update UI.
            notifyItemUpdated(item);

        } else {
            Log.w(logTag, "Did not set ReportableItem as DISPLAYED , " + item
                    + " already in DISPLAYED state");
        }
    }

    private void handleGroupMembershipChange(Event event) {
        long sessionId = event.getSource();

        // Info 3 on a membership change goes through missed-invitation handling before the pending
        // check.
        if (event.getInfo() == 3L) {
            handleMissedGroupInvitation(sessionId);
        }

        // While invitations are still pending, the session is removed and listeners are notified.
        if (hasPendingUsers(sessionId)) {
            historyDatabase.deleteSession(sessionId);
            notifySessionEvent(sessionId, event);
        }
    }


    /**
     * Convenience overload with info 0, so consolidation compares against stored changes with info
     * 0.
     */
    private void addGroupStateChange(final long sessionId, final String userId, final int status) {
        addGroupStateChange(sessionId, userId, status, 0L);
    }

    /**
     * A change is a duplicate when the newest item of the session is a GroupStateChangeItem with
     * the same state and info. Example: users A then B accept with the same info and nothing in
     * between; B is appended to A's row instead of a new row, and a repeat event for A changes
     * nothing. chatLock is taken again here; callers already hold it and the monitor is reentrant.
     */
    private void addGroupStateChange(final long sessionId, final String userId, final int state, final long info) {
        synchronized (chatLock) {
            // Eliminate duplicate state changes.
            CommunicationItem item = historyDatabase.getLastItem(sessionId);
            boolean duplicate = item != null &&
                    item instanceof GroupStateChangeItem &&
                    item.getState() == state &&
                    item.getInfo() == info;
            if (!duplicate) {
                long timestamp = System.currentTimeMillis();
                // Ids of -1 or below mean the insert failed; the change is then only logged.
                long id = historyDatabase.insertGroupStateChange(userId, sessionId, timestamp, state, info);
                if (id > -1L) {
                    GroupStateChangeItem change = new GroupStateChangeItem(id, sessionId, userId, state, timestamp, info);
                    notifyNewGroupItem(change);
                } else {
                    Log.e(logTag, "Failed to insert consolidate group state change change for "
                            + state + " and user id " + userId + " into db, ignoring...");
                }
            } else {
                // Consolidation. Combine state change events resulting in the same state change.
                GroupStateChangeItem consolidation = (GroupStateChangeItem) item;
                // The participant list is changed, stored via updateUserIds and sent to listeners
                // only when the user is not already in it.
                List<String> currentParticipants = consolidation.getParticipantList();
                if (!currentParticipants.contains(userId)) {
                    currentParticipants.add(userId);
                    consolidation.setParticipants(currentParticipants);
                    historyDatabase.updateUserIds(consolidation.getId(), currentParticipants);
                    notifyItemUpdated(consolidation);
                }
            }
        }
    }

    /**
     * Group state changes go to listeners through the same path as any new item, so their category
     * comes from EventCategory.categoryOf.
     */
    private static void notifyNewGroupItem(final GroupStateChangeItem stateChangeItem) {
        notifyItemAdded(stateChangeItem);
    }

    /**
     * Sends a read/delivered report for the specified user and item. Returns
     * true if the report was sent successfully, false otherwise.
     */
    public static boolean sendReport(String messageId, String mimeType,
                                     String userId, long sessionId, int type) {
        // Returns succeeded() of the service result, or false when the call throws; failures are
        // only logged.
        boolean result = false;

        ChatSessionServiceResult serviceResult;
        try {
            serviceResult = AppServices.getInstance().getChatService()
                    .sendReport(messageId, mimeType, userId, sessionId, type);

            if (!serviceResult.succeeded()) {
                Log.w(logTag, "Send report(" + type
                        + ") failed - result code: " + serviceResult.getCode());
            }
            result = serviceResult.succeeded();
        } catch (JibeServiceException e) {
            Log.w(logTag, "Send report(" + type + ") failed: " + e,
                    e);
            Analytics.logException(e);
        }
        return result;
    }

    /**
     * Same contract as sendReport, for a group session, also passing the message text and
     * timestamp to the service.
     */
    public static boolean sendGroupReport(long sessionId,
                                          String text, String mimeType, String messageId, long timestamp, int type) {

        boolean result = false;

        ChatSessionServiceResult serviceResult;
        try {
            serviceResult = AppServices.getInstance().getChatService()
                    .sendGroupReport(sessionId, text, mimeType, messageId, timestamp, type);

            if (!serviceResult.succeeded()) {
                Log.w(logTag, "Send group report(" + type
                        + ") failed - result code: " + serviceResult.getCode());
            }
            result = serviceResult.succeeded();
        } catch (JibeServiceException e) {
            Log.w(logTag, "Send report(" + type + ") failed: " + e,
                    e);
            Analytics.logException(e);
        }
        return result;
    }

    /**
     * With auto-accept on this only logs. Otherwise, when history holds no earlier accept or
     * reject for the session, it records the missed state (9), updates the invitation text with
     * the stored subject, and cancels the session notification.
     */
    private void handleMissedGroupInvitation(long sessionId) {
        if (AppServices.getInstance().isGroupChatAutoAccept()) {
            Log.w(logTag, "Attempt to show missed group chat notification while group chat "
                    + "auto accept is on for session " + sessionId);
            return;
        }

        // Don't update anything if we have a previous group invitation response (accepted, rejected).
        boolean respondedToInvitation = historyDatabase.hasInvitationResponse(sessionId);
        if (!respondedToInvitation) {
            recordMyselfMissedInvitation(sessionId);
            SessionNotifier.getInstance()
                    .cancelMissedSession(sessionId);
        }
    }

    private void notifyFileReceived(FileTransferItem item) {
        // One-to-one files always refresh the notification; group files refresh it only when that
        // group is not muted.
        if (!item.isGroupChatItem() || !UserPreferences.isGroupChatNotificationsMuted(item.getGroupSessionId())) {
            MessagingNotification.updateNotification(context, true);
        }
    }

    private void notifyLocationReceived(LocationSharingItem item) {
        if (!item.isGroupChatItem() || !UserPreferences.isGroupChatNotificationsMuted(item.getGroupSessionId())) {
            MessagingNotification.updateNotification(context, true);
        }
    }

    /**
     * Add new message to DB.
     */
    private void handleIncomingMessage(final ChatMessageItem item) {
        // Order matters: a message without an id is dropped before anything else, and the delivery
        // report is sent before the empty-text and duplicate checks, so a duplicate or empty
        // message is still acknowledged to the sender.
        if (TextUtils.isEmpty(item.getMessageId())) {
            return;
        }

        // Send delivered report.
        if (item.isReportable()) {
            item.sendDeliveryReport();
        }

        // Empty text is acknowledged above but never stored or shown.
        if (TextUtils.isEmpty(item.getText())) {
            Log.w(logTag,
                    "Not a valid chat message (empty content), won't save or react to " + item);
            return;
        }

        synchronized (chatLock) {
            // hasIncomingChat is the duplicate check; it runs under chatLock so two deliveries of
            // the same message cannot both pass it and insert.
            if (historyDatabase.hasIncomingChat(item)) {
                return;
            }

            // Do not continue handling the message if the contact is blocked.
            if (!item.isGroupChatItem() &&
                    BlockedContactsManager.getInstance().isBlocked(item.getUserId())) {
                Log.w(logTag, "Stop handling received message as the contact is blocked. UserId: "
                        + item.getUserId());
                return;
            }

            long id;
            boolean showNotification;
            // Blocked contacts are checked only for one-to-one items. Group items are dropped when
            // isGroupLeft reports the conversation, and their notification follows the group's
            // mute setting.
            if (item.isGroupChatItem()) {
                if (isGroupLeft(item.getConversationId())) {
                    return;
                }
                id = historyDatabase.insertIncomingGroupChat(item);
                showNotification = !UserPreferences.isGroupChatNotificationsMuted(item.getSessionId());
            } else {
                id = historyDatabase.insertIncomingChat(item);
                showNotification = true;
            }

            // Only a successful insert gives the item its id and reaches listeners; a failed
            // insert is only logged.
            if (id > -1L) {
                item.setId(id);
                notifyIncomingItem(item, showNotification);
            } else {
                Log.e(logTag, "Failed to insert " + item + " into db, ignoring...");
            }
        }
    }

    /**
     * Create the suitable item for incoming message.
     */
    private static ChatMessageItem createIncomingItem(long recordId,
                                                      String userId,
                                                      String remoteInstance,
                                                      long sessionId,
                                                      int type,
                                                      String text,
                                                      String messageId,
                                                      long timestamp) {
        // Types 11 and 12 produce a StickerItem with fixed arguments 1, 3 and 0; every other type
        // produces a ChatMessageItem whose kind argument is the type itself. setMessageType then
        // records the type on both.
        ChatMessageItem item;
        switch (type) {
            case 11:
            case 12:
                item = new StickerItem(recordId, timestamp, 1, 3, userId, remoteInstance,
                        sessionId, text, messageId, 0);
                break;

            default:
                item = new ChatMessageItem(recordId, timestamp, type, userId, remoteInstance,
                        sessionId, text, messageId);
                break;
        }

        item.setMessageType(type);

        return item;
    }

    /**
     * Notify listeners about the incoming item.
     */
    private void notifyIncomingItem(final ChatMessageItem item, boolean showNotification) {
        // The notification is refreshed only when the caller asked for it and no listener returned
        // true for the item.
        boolean notificationSuppressed = notifyItemAdded(item);
        if (showNotification && !notificationSuppressed) {
            MessagingNotification.updateNotification(context, true);
        }
    }

    /**
     * The list is created lazily and stored only when a new listener is added. Registering the
     * same listener twice for a category is ignored, so it is called once per event.
     */
    public static void registerListener(EventCategory category,
                                        CommunicationListener listener) {
        List<CommunicationListener> listeners = listenersByCategory.get(category);
        if (listeners == null) {
            listeners = new CopyOnWriteArrayList<CommunicationListener>();
        }

        if (!listeners.contains(listener)) {
            listeners.add(listener);
            listenersByCategory.put(category, listeners);
        }
    }

    /**
     * Registers for every EventCategory value, one call per category.
     */
    public static void registerListener(CommunicationListener listener) {
        for (EventCategory category : EventCategory.values()) {
            registerListener(category, listener);
        }
    }

    public static void unregisterListener(EventCategory category,
                                          CommunicationListener listener) {
        List<CommunicationListener> listeners = getListeners(category);
        // getListeners returns an empty immutable list for a category nobody registered, so
        // contains is false and remove is never attempted on it.
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    public static void unregisterListener(CommunicationListener listener) {
        for (EventCategory category : EventCategory.values()) {
            unregisterListener(category, listener);
        }
    }

    private static boolean notifyItemAdded(CommunicationItem item) {
        boolean result = false;
        // |= does not short-circuit, so every listener is called even after one returns true.
        // Example: listeners returning false, true, false give true, and all three were called.
        for (CommunicationListener listener : getListeners(EventCategory.categoryOf(item))) {
            result |= listener.onItemAdded(item);
        }
        return result;
    }

    private static boolean notifyItemUpdated(CommunicationItem item) {
        boolean result = false;
        // Same contract as notifyItemAdded: all listeners of the item's category run, and the
        // result is true if any returned true.
        for (CommunicationListener listener : getListeners(EventCategory.categoryOf(item))) {
            result |= listener.onItemUpdated(item);
        }
        return result;
    }

    private static List<CommunicationListener> getListeners(EventCategory category) {
        return listenersByCategory.containsKey(category) ? listenersByCategory.get(category)
                : Collections.<CommunicationListener>emptyList();
    }

    /**
     * Listener categories. categoryOf maps call, file transfer, location sharing and video sharing
     * items to their own category and every other item type to CHAT.
     */
    public enum EventCategory {
        FILE_TRANSFER, CHAT, CALL, VIDEO_SHARE, LOCATION;

        public static EventCategory categoryOf(CommunicationItem item) {
            switch (item.getType()) {
                case CALL:
                    return EventCategory.CALL;
                case FILE_TRANSFER:
                    return EventCategory.FILE_TRANSFER;
                case LOCATION_SHARING:
                    return EventCategory.LOCATION;
                case VIDEO_SHARING:
                    return EventCategory.VIDEO_SHARE;
                default:
                    return EventCategory.CHAT;
            }
        }
    }

    /**
     * Linear scan of the SDK's active sessions. Returns false for ids of 0 or below, for a null
     * list and when the service throws.
     */
    public static boolean isChatSessionActive(long sessionId) {
        boolean result = false;
        if (sessionId <= 0) {
            return result;
        }

        try {
            ChatSessionService service = AppServices.getInstance().getChatService();
            long[] sessions = service.getActiveChatSessions();
            if (sessions != null) {
                for (int i = 0; i < sessions.length; i++) {
                    if (sessions[i] == sessionId) {
                        return true;
                    }
                }
            }

        } catch (JibeServiceException e) {
            Log.w(logTag, " ", e);
            Analytics.logException(e);
        }

        return result;
    }

    private ChatSessionServiceResult startChatSessionWithMessage(String userId, ChatMessage message)
            throws JibeServiceException {
        ChatSessionService service = AppServices.getInstance().getChatService();
        ChatSessionServiceResult result = service.startChatSession(userId, message);
        // The session row is written only for a successful start. A thrown exception propagates to
        // the caller before any row is written.
        if ( result.succeeded() ) {
            insertOutgoingChat(userId, result.getSessionId());
        }
        return result;
    }

    public final ChatSessionServiceResult startChatSession(String userId, ChatMessage message) throws JibeServiceException {
        Analytics.beginTransaction("startChatSession()");

        // The outgoing row is created and shown before the send. The finally block then records
        // the outcome even when the send throws. createOutgoingItem returns null when the insert
        // fails, and no outcome is then recorded.
        synchronized (chatLock) {
            ChatMessageItem item = createOutgoingItem(userId, message);
            ChatSessionServiceResult result = null;
            try {
                result = startChatSessionWithMessage(userId, message);
            } finally {
                // When the send threw, result is still null here and updateItemState treats the
                // item as failed, giving it its kind as state and session id -1.
                if (item != null) {
                    updateItemState(item, result);
                }
            }
            return result;
        }
    }

    private ChatMessageItem createOutgoingItem(final String userId, final ChatMessage message) {
        ChatMessageItem newItem =
                historyDatabase.createChatItem(userId, message, -1L, 0, 1);

        // The row is created with session id -1 and listeners see it before the send, so the UI
        // shows the message while it is in flight.
        if (newItem.getId() > -1L) {
            // Notify UI
            notifyItemAdded(newItem);
        } else {
            Log.e(logTag, "Failed to process new outgoing message " + message
                    + " , DB insertion failed");
            newItem = null;
        }
        return newItem;
    }

    public final ChatSessionServiceResult resendChatSession(ChatMessageItem item) throws JibeServiceException {
        Analytics.beginTransaction("startChatSessionForResend()");
        String userId = item.getUserId();
        synchronized (chatLock) {
            ChatSessionServiceResult result = null;
            try {
                // Resends reuse the existing item; no new row is created.
                result = startChatSessionWithMessage(userId, buildMessage(item));
            } finally {
                // Runs even when the send throws; with a null result the resend flag is cleared
                // and the item takes the failure path of updateItemState.
                applySendResult(item, result);
            }
            return result;
        }
    }

    private ChatMessage buildMessage(ChatMessageItem item) {
        ChatMessage message;
        if (item.getType() == CommunicationItem.Type.STICKER) {
            // Check whether sticker should be actually sent or get its fallback text if not.
            boolean stickerAllowed = item.isGroupChatItem() ||
                    contactsService.getContact(item.getUserId()).isJibeEnabled;
            // Stickers go out as stickers in groups, or one-to-one when the contact is
            // Jibe-enabled; otherwise the sticker's fallback text is sent.
            if (stickerAllowed) {
                message = new StickerMessage(item.getText(), item.getMessageId());
            } else {
                String fallbackText = ((StickerItem) item).getFallbackText(context);
                // The fallback TextMessage is built without the item's message id, unlike the
                // other two branches; updateItemState later stores whatever id the service result
                // carries.
                message = new TextMessage(fallbackText);
            }
        } else {
            // Text keeps the item's existing message id, so a resend can be matched to the stored
            // row.
            message = new TextMessage(item.getText(), item.getMessageId());
        }
        return message;
    }

    private void applySendResult(ChatMessageItem item, ChatSessionServiceResult result) {
        // Resend is true only for a non-null, successful result, and the flag is set before the
        // state update reaches the database.
        item.setResend(result != null && result.succeeded());
        updateItemState(item, result);
    }

    /**
     * Same as resendChatSession but without setting the resend flag; used for items already stored
     * and waiting in a queue.
     */
    public final ChatSessionServiceResult startQueuedChatSession(ChatMessageItem item) throws JibeServiceException {
        Analytics
                .beginTransaction("startQueuedChatSession()");
        synchronized (chatLock) {
            ChatSessionServiceResult result = null;
            try {
                ChatMessage message = buildMessage(item);

                result = startChatSessionWithMessage(item.getUserId(), message);
            } finally {
                updateItemState(item, result);
            }
            return result;
        }
    }

    /**
     * Send queued joyn group message.
     */
    private static ChatSessionServiceResult sendGroupMessage(long sessionId, ChatMessage message)
            throws JibeServiceException {
        // An inactive session gets a locally built result with code 9 instead of a service call.
        ChatSessionServiceResult result;

        // If session is not active, don't try to send message.
        if (!GroupChatUtils.isSessionActive(sessionId)) {
            Log.e(logTag, "Failed to send group joyn message, , session " + sessionId + " is invalid.");
            result = new ChatSessionServiceResult(9);
        } else {
            ChatSessionService chatService = AppServices.getInstance().getChatService();
            result = chatService.sendMessage(sessionId, message);
        }

        return result;
    }

    /**
     * Unlike the one-to-one send, the row is created after the send, in finally. Example: a thrown
     * or failed send stores the message with state 6, which storeGroupMessage queues for retry; a
     * successful one is stored with state 0.
     */
    public final ChatSessionServiceResult sendGroupChatMessage(String userId, long sessionId,
                                                               ChatMessage message,
                                                               int type) throws JibeServiceException {
        Analytics.beginTransaction("sendGroupChatMessage()");
        synchronized (chatLock) {
            ChatSessionServiceResult result = null;
            try {
                result = sendGroupMessage(sessionId, message);
            } finally {
                // If it failed, create DB item as retrying (6), so the message is retried automatically.
                boolean success = result != null && result.succeeded();
                int state = success ? 0 : 6;
                storeGroupMessage(userId, sessionId, message, type, state);
            }
            return result;
        }
    }

    /**
     * Inserts a new group chat message into db given a message / session result already sent.
     */
    private void storeGroupMessage(String userId, long sessionId, ChatMessage message, int type,
                                   int state) {
        // A session id of 0 or below stores nothing and queues nothing, so the message is not kept
        // at all.
        if (sessionId <= 0) {
            Log.e(logTag, "Failed to process new outgoing group message, invalid session ID");
        } else {
            ChatMessageItem newItem =
                    historyDatabase.createGroupChatItem(userId, message, sessionId, state, type);
            // Ids of -1 or below mean the insert failed; listeners are not told and no retry is
            // queued.
            if (newItem.getId() <= -1L) {
                Log.e(logTag, "Failed to process new outgoing group message " + message
                        + ", DB insertion failed");
            } else {
                notifyItemAdded(newItem);

                // Retry message if failed.
                if (state == 6) {
                    RetryScheduler.getInstance().addToRetry(newItem);
                }
            }
        }
    }

    /**
     * Resend joyn message.
     */
    public final ChatSessionServiceResult resendGroupChatMessage(long sessionId, ChatMessageItem item)
            throws JibeServiceException {
        // Same shape as resendChatSession but through sendGroupMessage, so an inactive session
        // gives the code 9 result and the failure path.
        Analytics.beginTransaction("resendGroupChatMessage()");
        synchronized (chatLock) {
            ChatSessionServiceResult result = null;
            try {
                result = sendGroupMessage(sessionId, buildMessage(item));
            } finally {
                applySendResult(item, result);
            }
            return result;
        }
    }

    /**
     * Resend queued group chat messages.
     */
    public final ChatSessionServiceResult sendQueuedGroupChatMessage(ChatMessageItem item)
            throws JibeServiceException {
        // Uses the session id stored on the item itself and, unlike resendGroupChatMessage, leaves
        // the resend flag alone.
        Analytics.beginTransaction("sendQueuedGroupChatMessage()");
        synchronized (chatLock) {
            ChatSessionServiceResult result = null;
            try {
                ChatMessage message = buildMessage(item);
                result = sendGroupMessage(item.getSessionId(), message);
            } finally {
                updateItemState(item, result);
            }
            return result;
        }
    }

    /**
     * Central recording of a send outcome. Success gives state 1; failure gives the item's own
     * kind. The message id is replaced only when the result carries one, and the session id always
     * becomes the result's, or -1 when there is no result. Example: a send that threw leaves the
     * result null, so state equals getKind(); if that is 6, the item is queued for retry once the
     * row update succeeds.
     */
    private void updateItemState(ChatMessageItem item, ChatSessionServiceResult serviceResult) {
        String messageId = null;
        boolean success = false;
        long sessionId = -1L;
        if (serviceResult != null) {
            messageId = serviceResult.getMessageId();
            success = serviceResult.succeeded();
            sessionId = serviceResult.getSessionId();
        }

        // Update state.
        int newState = success ? 1 : item.getKind();
        if (!success) {
            Log.e(logTag, "Failed to send " + item + " state is now " + newState);
        }

        item.setState(newState);

        // Update message id.
        if (messageId != null) {
            item.setMessageId(messageId);
        }

        // With a null result this overwrites any earlier session id with -1.
        item.setSessionId(sessionId);

        // Update the database.
        if (historyDatabase.updateItemSession(item)) { // Successful update.
            // Update the UI.
            notifyItemUpdated(item);

            // Queue for retries if failed.
            if (newState == 6) {
                // Listeners and the retry queue are reached only when updateItemSession succeeded,
                // so an item whose row could not be updated is neither shown nor retried.
                RetryScheduler.getInstance().addToRetry(item);
            }
        }
    }

    /**
     * A direct service call with no history work; callers record the outcome.
     */
    private static ChatSessionServiceResult sendMessageToSession(long sessionId,
                                                                 ChatMessage message) throws JibeServiceException {
        ChatSessionService service = AppServices.getInstance().getChatService();
        return service.sendMessage(sessionId, message);
    }

    /**
     * One-to-one send into an existing session: the row is created and shown before the send, and
     * the outcome is written in finally.
     */
    public final ChatSessionServiceResult sendChatMessage(long sessionId, String userId,
                                                          ChatMessage message) throws JibeServiceException {
        Analytics.beginTransaction("sendChatMessage()");
        synchronized (chatLock) {
            ChatMessageItem item = createOutgoingItem(userId, message);
            ChatSessionServiceResult result = null;
            try {
                result = sendMessageToSession(sessionId, message);
            } finally {
                updateItemState(item, result);
            }
            return result;
        }
    }

    /**
     * Resend into an existing session; the outcome is recorded with the resend flag through
     * applySendResult.
     */
    public final ChatSessionServiceResult resendChatMessage(long sessionId, ChatMessageItem item)
            throws JibeServiceException {
        Analytics.beginTransaction("resendChatMessage()");
        synchronized (chatLock) {
            ChatSessionServiceResult result = null;
            try {
                ChatMessage message = buildMessage(item);
                String userId = item.getUserId();

                // Resend the message.
                result = sendMessageToSession(sessionId, message);
            } finally {
                applySendResult(item, result);
            }
            return result;
        }
    }

    /**
     * Queued send into an existing session; the outcome is recorded without touching the resend
     * flag.
     */
    public final ChatSessionServiceResult sendQueuedChatMessage(long sessionId, ChatMessageItem item)
            throws JibeServiceException {
        Analytics.beginTransaction("sendQueuedChatMessage()");
        synchronized (chatLock) {
            ChatSessionServiceResult result = null;
            try {
                ChatMessage message = buildMessage(item);
                String userId = item.getUserId();
                result = sendMessageToSession(sessionId, message);
            } finally {
                updateItemState(item, result);
            }
            return result;
        }
    }

    /**
     * Only a successful start records anything; an exception from the service propagates with
     * nothing stored.
     */
    public final ChatSessionServiceResult startGroupChatSession(final String subject,
                                                                String[] selectedContacts) throws JibeServiceException {
        Analytics.beginTransaction("startGroupChatSession()");

        ChatSessionService service = AppServices.getInstance().getChatService();
        final ChatSessionServiceResult result;
        synchronized (chatLock) {
            result = service.startGroupChatSession(selectedContacts, null, subject);
            if (result.succeeded()) {
                long sessionId = result.getSessionId();
                String contacts = AppUtils.joinArray(selectedContacts);
                // Every selected contact starts out pending, so later 70020 and 70022 events can
                // remove them and emit InviteCompletedItem when the last one goes.
                pendingUsersBySession.put(sessionId,
                        new ArrayList<String>(Arrays.asList(selectedContacts)));

                long id;
                // The joined contact string is stored as the session's user id, and the group
                // subject is stored even if this insert fails.
                id = insertOutgoingGroupChat(contacts, sessionId);

                final SessionItem sessionItem =
                        new SessionItem(id, System.currentTimeMillis(), 2,
                                contacts, sessionId, subject);


                // Posted to the main thread, while the SessionItem is built with 2 where incoming
                // invites use 1.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyItemAdded(sessionItem);
                    }
                });
            }
        }

        return result;
    }

    /**
     * Sent under chatLock so an indicator cannot interleave with a message send on the same lock.
     */
    public final ChatSessionServiceResult sendTypingIndicator(long sessionId, int type)
            throws JibeServiceException {
        ChatSessionService service = AppServices.getInstance().getChatService();
        synchronized (chatLock) {
            return service.sendIndicator(sessionId, type);
        }
    }

    public final void endChatSession(String userId) {
        synchronized (chatLock) {
            try {
                // On lookup failure this is 0, isChatSessionActive then returns false and nothing
                // is ended.
                long sessionId = getPreferredChatSessionId(userId);
                if (isChatSessionActive(sessionId)) {
                    AppServices.getInstance().getChatService().endChatSession(sessionId);
                    pendingUsersBySession.remove(sessionId);
                }

            } catch (JibeServiceException e) {
                Log.e(logTag, "Jibe service exception while ending chat session with remote user.");
                Analytics.logException(e);
            }
        }
    }

    public final void leaveGroupChat(long sessionId) {
        synchronized (chatLock) {
            try {
                // Transfers are cancelled and the session left only when it is active, and the
                // left state is recorded even for an inactive session. If leaveChatSession throws,
                // the left state is not recorded because the exception skips that line.
                if (GroupChatUtils.isSessionActive(sessionId)) {
                    cancelGroupFileTransfers(sessionId);
                    AppServices.getInstance().getChatService().leaveChatSession(sessionId);
                    pendingUsersBySession.remove(sessionId);
                }
                recordMyselfLeft(sessionId);
            } catch (JibeServiceException e) {
                Log.e(logTag, "Jibe service exception while ending chat session with remote user.");
                Analytics.logException(e);
            }
        }
    }

    /**
     * Writes state 6 to the group state history for the current user; this group-state 6 is
     * separate from the message state 6 used for retries.
     */
    private void recordMyselfLeft(long sessionId) {
        String userId = getCurrentUserId();
        long now = System.currentTimeMillis();
        int state = 6;

        historyDatabase.insertGroupState(userId, sessionId, now, state);
    }

    /**
     * Falls back to a fixed literal id when no user id is stored, so the group state rows always
     * carry some user id.
     */
    private static String getCurrentUserId() {
        // Get the current user phone number value.
        String userId = StatePreferences.getMyUserId();
        return TextUtils.isEmpty(userId) ? "userId_stub" : userId;
    }

    private void recordMyselfJoined(long sessionId) {
        String userId = getCurrentUserId();
        long now = System.currentTimeMillis();
        int state = 7;

        long id = historyDatabase.insertGroupState(userId, sessionId, now, state);
        // Only a successful insert refreshes the group notification; a failed one is only logged.
        if (id > -1L) {
            MessagingNotification.updateGroupNotification(this.context, true);
        } else {
            Log.e(logTag,
                    "Failed to insert MYSELF_JOINED group state; sessionId: "
                            + sessionId);
        }
    }

    /**
     * Writes the invited state (8) and then the invitation text with the subject fetched from the
     * group.
     */
    private void recordMyselfInvited(long sessionId) {
        String userId = getCurrentUserId();
        long now = System.currentTimeMillis();
        int state = 8;

        historyDatabase.insertGroupState(userId, sessionId, now, state);

        recordInvitedState(sessionId);
    }

    /**
     * Writes the missed state (9) and then the invitation text using the subject already stored in
     * history.
     */
    private void recordMyselfMissedInvitation(long sessionId) {
        String userId = getCurrentUserId();
        long now = System.currentTimeMillis();
        int state = 9;

        historyDatabase.insertGroupState(userId, sessionId, now, state);

        recordMissedInvitation(sessionId);
    }

    /**
     * Returns what historyDatabase.hasPendingSession reports for the session;
     * handleGroupSessionClosed and handleIncomingMessage use it to skip groups.
     */
    private boolean isGroupLeft(long sessionId) {
        return historyDatabase.hasPendingSession(sessionId);
    }

    /**
     * The service result is stored whether or not it succeeded, with group session id 0 and state
     * 1, and the new row id is returned in ShareResult. An exception from the service propagates
     * before any row is written.
     */
    public final ShareResult sendFileTransfer(final String userId, final String contactLookupUri,
                                              final Uri contentUri, Uri originalFileUri,
                                              FileTransferInfo info) throws JibeServiceException {
        Analytics.beginTransaction("sendFileTransfer()");
        FileTransferService service = AppServices.getInstance().getFileTransferService();
        final ShareResult result;
        synchronized (fileTransferLock) {
            FileTransferServiceResult fileTransferServiceResult = service.sendFileTransferRequest(
                    userId, info);
            long id = historyDatabase.insertFileTransferResult(userId,
                    fileTransferServiceResult, 0L, info, contactLookupUri, contentUri, originalFileUri,
                    1);
            result = new ShareResult();
            result.serviceResult = fileTransferServiceResult;
            result.recordId = id;
        }
        return result;
    }

    public final FileTransferServiceResult sendQueuedFileTransfer(FileTransferItem item)
            throws JibeServiceException {
        Analytics.beginTransaction("sendQueuedFileTransfer()");
        FileTransferService service = AppServices.getInstance().getFileTransferService();
        FileTransferServiceResult result;
        synchronized (fileTransferLock) {
            String mimeType = MimeUtils.getMimeTypeForPath(item.getFilePath());
            // The info is rebuilt from the stored file path and MIME type; the stored preview is
            // attached when one exists.
            Content preview = historyDatabase.getPreviewContent(item.getId());
            FileTransferInfo info;
            if (preview != null) {
                info = new FileTransferInfo(FileTransferServiceType.FILE_TRANSFER,
                        item.getFilePath(), mimeType, preview.getContent(), preview.getContentType());
            } else {
                info = new FileTransferInfo(FileTransferServiceType.FILE_TRANSFER,
                        item.getFilePath(), mimeType);
            }

            if (item.isGroupChatItem()) {
                // Group transfers take the first element of the result array; the stored row is
                // updated with that result, and no listener is notified here.
                result = service.sendGroupFileTransferRequest(item.getGroupSessionId(), info)[0];
            } else {
                result = service.sendFileTransferRequest(item.getUserId(), info);
            }
            historyDatabase.updateFileTransferResult(item.getId(), result);
        }

        return result;
    }

    /**
     * One row per service result, at the same index in the returned array. Example: three results
     * give three rows, and results[i].recordId is the row of the i-th result; every row gets the
     * state passed in.
     */
    public final ShareResult[] sendFileToGroup(final long sessionId,
                                               final String sourceId, final String contactLookupUri,
                                               final Uri contentUri, Uri originalFileUri,
                                               FileTransferInfo info, int state)
            throws JibeServiceException {
        Analytics.beginTransaction("sendFileToGroup()");
        FileTransferService service = AppServices.getInstance().getFileTransferService();
        final ShareResult[] results;
        synchronized (fileTransferLock) {
            FileTransferServiceResult[] fileTransferServiceResults = service
                    .sendGroupFileTransferRequest(sessionId, info);
            results = new ShareResult[fileTransferServiceResults.length];
            for (int i = 0; i < fileTransferServiceResults.length; i++) {
                FileTransferServiceResult serviceResult = fileTransferServiceResults[i];
                long id = historyDatabase.insertFileTransferResult(sourceId,
                        serviceResult, sessionId, info, contactLookupUri, contentUri,
                        originalFileUri, state);

                ShareResult result = new ShareResult();
                result.serviceResult = serviceResult;
                result.recordId = id;
                results[i] = result;
            }
        }
        return results;
    }

    public final void acceptFileTransfer(FileTransferItem item) {
        Analytics.beginTransaction("acceptFileTransfer()");
        try {
            FileTransferService service = AppServices.getInstance().getFileTransferService();
            FileTransferServiceResult result = service.acceptFileTransferRequest(item.getSessionId());
            // A non-successful result is turned into a synthetic 20005 event, so the item's state
            // and listeners update as if the SDK had sent it. Any exception is caught and only
            // logged, without analytics.
            if (!result.succeeded()) {
                handleFileTransferEvent(new FileTransferEvent(
                        20005, item.getSessionId(), 0L));
            }
        } catch (Exception e) {
            Log.e(logTag,
                    "Jibe service exception while accepting file transfer.",
                    e);
        }
    }

    /**
     * Same failure handling as acceptFileTransfer, keyed by session id.
     */
    public final void rejectFileTransfer(long sessionId) {
        Analytics.beginTransaction("rejectFileTransfer()");
        try {
            FileTransferService service = AppServices.getInstance().getFileTransferService();
            FileTransferServiceResult result = service.rejectFileTransferRequest(sessionId);

            if (!result.succeeded()) {
                handleFileTransferEvent(new FileTransferEvent(
                        20005, sessionId, 0L));
            }
        } catch (Exception e) {
            Log.e(logTag,
                    "Jibe service exception while rejecting file transfer.",
                    e);
        }
    }

    /**
     * Same failure handling as acceptFileTransfer; cancelGroupFileTransfers calls this once per
     * transfer session.
     */
    public final void cancelFileTransfer(long sessionId) {
        Analytics.beginTransaction("cancelFileTransfer()");

        try {
            FileTransferService service = AppServices.getInstance().getFileTransferService();
            FileTransferServiceResult result = service.cancelFileTransfer(sessionId);
            if (!result.succeeded()) {
                handleFileTransferEvent(new FileTransferEvent(
                        20005, sessionId, 0L));
            }
        } catch (Exception e) {
            Log.e(logTag,
                    "Exception while cancelling file transfer: " + e.getMessage(), e);
        }
    }

    private void cancelGroupFileTransfers(long sessionId) {
        Analytics.beginTransaction("cancelGroupFileTransfers()");

        // Each transfer session id stored under the group session is cancelled in turn; each
        // failure may emit its own synthetic 20005 event.
        long[] sessionIds = historyDatabase.getSessionIdsByNumber(sessionId);

        for (long id : sessionIds) {
            cancelFileTransfer(id);
        }
    }

    /**
     * Same failure handling as acceptFileTransfer, for resuming a paused transfer.
     */
    public final void resumeFileTransfer(long sessionId) {
        Analytics.beginTransaction("resumeFileTransfer()");
        try {
            FileTransferService service = AppServices.getInstance().getFileTransferService();
            FileTransferServiceResult result = service.resumeFileTransfer(sessionId);
            if (!result.succeeded()) {
                handleFileTransferEvent(new FileTransferEvent(
                        20005, sessionId, 0L));
            }
        } catch (Exception e) {
            Log.e(logTag,
                    "Exception while resuming file transfer: " + e.getMessage(),
                    e);
        }
    }

    /**
     * Only asks the SDK to delete the transfer; history is not touched, and a failure is only
     * logged.
     */
    public static void deleteFileTransfer(long sessionId) {
        Analytics.beginTransaction("deleteFileTransfer()");
        // Skip deletion requests for invalid session ids.
        if (sessionId <= 0) {
            return;
        }

        try {
            FileTransferService service = AppServices.getInstance().getFileTransferService();
            FileTransferServiceResult result = service.deleteFileTransfer(sessionId);
            if (!result.succeeded()) {
                Log.e(logTag, "failed to delete file transfer: " + sessionId + " : " + result.getCode());
            }
        } catch (Exception e) {
            Log.e(logTag,
                    "Exception while deleting file transfer: " + e.getMessage(),
                    e);
        }
    }

    public final ShareResult sendImageShare(ImageSharingService service, final String sourceId,
                                            boolean shouldShowLocal, final String contactLookupUri,
                                            FileTransferInfo info) throws JibeServiceException {
        Analytics.beginTransaction("sendImageShare()");
        final ShareResult result;
        synchronized (fileTransferLock) {
            // When shouldShowLocal is false the preview is removed from what is sent, but the full
            // info with its preview is still stored locally.
            ImageSharingServiceResult serviceResult = service.sendImageSharingRequest(
                    sourceId, shouldShowLocal ? info : info.createCopyWithoutPreview());
            // Image shares are stored with no content URIs and state 1.
            long id = historyDatabase.insertFileTransferResult(sourceId, serviceResult,
                    0L, info, contactLookupUri, null, null, 1);

            result = new ShareResult();
            result.serviceResult = serviceResult;
            result.recordId = id;
        }
        return result;
    }

    /**
     * Failures reuse the file transfer event path, so image shares update like file transfers.
     */
    public final void cancelImageShare(ImageSharingService service, long sessionId) {
        Analytics.beginTransaction("cancelImageShare()");

        try {
            ImageSharingServiceResult result = service.cancelImageSharing(sessionId);
            if (!result.succeeded()) {
                handleFileTransferEvent(new FileTransferEvent(
                        20005, sessionId, 0L));
            }
        } catch (Exception e) {
            Log.e(logTag,
                    "Exception while cancelling file transfer: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the stored state. After a thrown call, result is null and the failure branch runs
     * with session id 0 and a null message id. When the history insert fails, 2 is returned and
     * nothing is shown or queued.
     */
    public final int pushLocation(final String userId,
                                  final LocationInformation locationInformation) {
        Analytics.beginTransaction("pushLocation()");
        LocationSharingService service = AppServices.getInstance().getLocationSharingService();
        long sessionId = 0L;
        LocationSharingResult result = null;
        String messageId = null;
        int state;
        synchronized (locationLock) {
            try {
                result = service.pushLocation(userId, locationInformation);
                sessionId = result.getSessionId();
                messageId = result.getMessageId();

            } catch (JibeServiceException e) {
                Log.e(logTag, "Error attempting to push location to user Id with Location "
                        + locationInformation, e);
                Analytics.logException(e);
            }

            // Success and failure each take their state from a LocationSharingItem helper applied
            // to the message id; only a resulting state of 6 is queued for retry below.
            if (result != null && result.succeeded()) {
                state = LocationSharingItem.textEmptyCode(messageId);

            } else {
                Log.e(logTag,
                        String.format(
                                "Error sharing location. UserId: %s; sessionId: %d; messageId: %s;"
                                        + " locationInformation: %s", userId, Long.valueOf(sessionId),
                                messageId, locationInformation.toString()));
                state = LocationSharingItem.getStyleCode(messageId);
            }

            long id = historyDatabase
                    .insertSingleLocationSharing(userId, sessionId,
                            locationInformation, messageId, state);

            if (id <= -1L) {
                Log.e(logTag, "Failed to insert location share item into db."
                        + " Ignoring share user id " + userId
                        + " with location " + locationInformation);
                state = 2;
            } else {
                LocationSharingItem newItem = LocationSharingItem
                        .createNew(id, System.currentTimeMillis(), state,
                                userId, sessionId, locationInformation, messageId);

                // Notify UI
                notifyItemAdded(newItem);

                // Retry message if failed.
                if (state == 6) {
                    RetryScheduler.getInstance().addToRetry(newItem);
                }
            }
        }

        return state;
    }

    public final void pushLocationToGroup(final String userIds,
                                          long associatedGroupSessionId, final LocationInformation locationInformation,
                                          int sourceId) {
        Analytics.beginTransaction("pushLocationToGroup()");

        LocationSharingService service = AppServices.getInstance().getLocationSharingService();
        synchronized (locationLock) {
            LocationSharingResult[] result;
            try {
                result = service.pushLocationToGroup(associatedGroupSessionId,
                        locationInformation);
            } catch (JibeServiceException e) {
                Log.e(logTag, "Exception trying to push location "
                        + locationInformation + " to group with session id " + associatedGroupSessionId);
                Analytics.logException(e);
                return;
            }

            // One row and one listener callback per service result. If an insert fails, the method
            // returns, so results after it are neither stored nor shown.
            for (LocationSharingResult serviceResult : result) {
                final long sessionId = serviceResult.getSessionId();
                final String messageId = serviceResult.getMessageId();

                final int stateCode;
                // Same success and failure state rules as pushLocation, applied per result.
                if (serviceResult.succeeded()) {
                    stateCode = LocationSharingItem.textEmptyCode(messageId);
                } else {
                    Log.e(logTag,
                            String.format(
                                    "Error sharing location. UserIds: %s; locationRequest: %d;"
                                            + " associatedGroupSessionId: %d; locationInformation: %s",
                                    userIds, Long.valueOf(serviceResult.getSessionId()),
                                    Long.valueOf(associatedGroupSessionId), locationInformation));
                    stateCode = LocationSharingItem.getStyleCode(messageId);
                }

                long id = historyDatabase
                        .insertLocationSharing(userIds, sessionId,
                                associatedGroupSessionId, locationInformation,
                                messageId, stateCode, sourceId);

                if (id <= -1L) {
                    Log.e(logTag, "Failed to insert location share item into db."
                            + " Ignoring share to session " + sessionId + " with location "
                            + locationInformation);
                    return;
                }

                LocationSharingItem newItem =
                        LocationSharingItem.create(id, System.currentTimeMillis(),
                                stateCode, userIds, sessionId,
                                associatedGroupSessionId, locationInformation,
                                serviceResult.getMessageId(), sourceId);

                // Notify UI
                notifyItemAdded(newItem);

                // Retry message if failed.
                if (stateCode == 6) {
                    RetryScheduler.getInstance().addToRetry(newItem);
                }
            }
        }
    }

    public final LocationSharingResult sendQueuedLocationShare(LocationSharingItem item)
            throws JibeServiceException {
        Analytics.beginTransaction("sendQueuedLocationShare()");
        LocationSharingService service = AppServices.getInstance().getLocationSharingService();
        LocationSharingResult result;
        synchronized (locationLock) {
            // The stored preview is put back into the location information before resending; group
            // items take the first element of the result array.
            Content preview = historyDatabase.getPreviewContent(item.getId());
            LocationInformation locationInformation = item.toLocationInformation();
            locationInformation.setPreview(preview);
            if (item.isGroupChatItem()) {
                result = service.pushLocationToGroup(item
                        .getGroupSessionId(), locationInformation)[0];
            } else {
                result = service.pushLocation(item.getUserId(),
                        locationInformation);
            }
            // Listeners hear of the item only when the result was stored.
            if (historyDatabase.updateLocationSharingResult(item, result)) {
                notifyItemUpdated(item);
            }
        }
        return result;
    }

    /**
     * Listeners added here are asked by notifyDeliveryReportTimeout whether they handled a
     * timed-out message.
     */
    public final void addDeliveryReportListener(DeliveryReportListener listener) {
        this.reportListeners.add(listener);
    }

    public final void removeDeliveryReportListener(DeliveryReportListener listener) {
        this.reportListeners.remove(listener);
    }

    private void notifyDeliveryReportTimeout(CommunicationItem item) {
        // Iterate on listeners
        ArrayList<DeliveryReportListener> listeners;
        // Copied under the list's monitor so callbacks run without the lock. A listener removed
        // after the copy is skipped by the contains check.
        synchronized (this.reportListeners) {
            listeners = new ArrayList<DeliveryReportListener>(
                    this.reportListeners);
        }

        boolean listenersInformed = false;
        for (DeliveryReportListener listener : listeners) {
            if (this.reportListeners.contains(listener)) {
                listenersInformed |= listener.onDeliveryReportTimeout(item);
            }
        }

        // Example: with no listeners, or none returning true, the undelivered-messages notice is
        // shown.
        if (!listenersInformed) {
            UndeliveredMessagesNotifier.getInstance().show();
        }
    }

    /**
     * Register a listener used to receive callbacks from various communication events
     * that occur during chat sessions and group sessions.
     *
     * @param listener
     */
    public final void addSessionEventListener(CommunicationCallback listener) {
        this.sessionEventListeners.add(listener);
    }

    /**
     * Unregister a communication listener that was added in the
     * {@link CommunicationManager#addSessionEventListener(CommunicationCallback)} method
     *
     * @param listener
     */
    public final void removeSessionEventListener(CommunicationCallback listener) {
        this.sessionEventListeners.remove(listener);
    }

    /**
     * Same snapshot pattern as notifyDeliveryReportTimeout, but every remaining listener is called
     * and no result is collected.
     */
    private void notifySessionEvent(long sessionId, Event event) {
        // Iterate listeners
        ArrayList<CommunicationCallback> listeners;
        synchronized (this.sessionEventListeners) {
            listeners = new ArrayList<CommunicationCallback>(this.sessionEventListeners);
        }

        for (CommunicationCallback listener : listeners) {
            if (this.sessionEventListeners.contains(listener)) {
                listener.onSessionEvent(sessionId, event);
            }
        }
    }

    /**
     * Reconnects to the event service if the connection was lost.
     */
    public final void reconnectEventService() {
        // Only re-adds eventListener while disconnected; subscriptions happen in its connected
        // callback.
        if (!serviceConnection.isConnected()) {
            serviceConnection.addListener(eventListener);
        }
    }

    /**
     * Invites users to chat session.
     *
     * @return true if at least one user has been invited.
     */
    public final boolean addUsersToChat(long sessionId, String[] users)
            throws JibeServiceException {
        // Returns true when at least one user was added. An exception from the service propagates
        // mid-loop, and users added before it stay pending. Example: users a, b, c with codes 0,
        // 106 and 5 leave a pending, return true, and show a toast listing c as failed and b as
        // already invited.
        Analytics.beginTransaction("addUsersToChat()");
        if (users == null || users.length == 0) {
            return false;
        }

        // The pending list is created before any invite, so a session keeps an empty entry even
        // when every invite fails.
        List<String> invitedUsers = pendingUsersBySession.get(sessionId);
        if (invitedUsers == null) {
            invitedUsers = new ArrayList<String>();
            pendingUsersBySession.put(sessionId, invitedUsers);
        }

        boolean success = false;

        // Message 'Failed to add' list as well as 'Already invited' list.
        List<String> duplicatedUserList = new ArrayList<String>();
        List<String> failedUserList = new ArrayList<String>();

        ChatSessionService service = AppServices.getInstance().getChatService();

        for (int i = 0; i < users.length; i++) {
            final String user = users[i];

            ChatSessionServiceResult result = service.addUserToChatSession(sessionId,
                    user);

            // 0: added, 106: already participant or invited
            if (result.getCode() == 0) {
                invitedUsers.add(user);
                success = true;
            } else if (result.getCode() == 106) {
                duplicatedUserList.add(user);
            } else {
                failedUserList.add(user);
            }
        }

        // Notify errors.
        if (duplicatedUserList.size() > 0 || failedUserList.size() > 0) {
            // The toast is shown with the manager's stored Context.
            String message = buildAddUsersMessage(duplicatedUserList, failedUserList);
            Toast.makeText(this.context, message, Toast.LENGTH_LONG).show();
        }

        return success;
    }

    /**
     * Failures come first, then a blank line, then duplicates; each section starts with a quantity
     * string chosen by that list's size and lists one user per line.
     */
    private String buildAddUsersMessage(List<String> duplicatedUserList, List<String> failedUserList) {
        // Build the message value.
        StringBuilder messageBuilder = new StringBuilder();
        if (failedUserList.size() > 0) {
            messageBuilder.append(context.getResources().getQuantityString(
                    R.plurals.add_users_failure, failedUserList.size()));
            for (String user : failedUserList) {
                messageBuilder.append(user).append("\n");
            }
        }

        if (duplicatedUserList.size() > 0) {

            if (messageBuilder.length() > 0) {
                messageBuilder.append("\n");
            }
            messageBuilder.append(context.getResources().getQuantityString(
                    R.plurals.add_users_failure_duplicate, duplicatedUserList.size()));
            for (String user : duplicatedUserList) {
                messageBuilder.append(user).append("\n");
            }

        }

        return messageBuilder.toString();
    }

    /**
     * Emits an InviteCompletedItem without a user only when someone was still pending; the emptied
     * list stays in the map.
     */
    private static void clearPendingUsers(long sessionId) {
        if (hasPendingUsers(sessionId)) {
            List<String> pendingUsers = pendingUsersBySession.get(sessionId);
            pendingUsers.clear();

            final InviteCompletedItem item = new InviteCompletedItem(sessionId);
            notifyItemAdded(item);
        }
    }

    private static void removePendingUser(long sessionId, String userId) {

        List<String> pendingUsers = pendingUsersBySession.get(sessionId);
        if (pendingUsers != null) {
            pendingUsers.remove(userId);
            // Fires whenever the list is empty after the removal, including when it was already
            // empty, and carries the user whose event triggered it.
            if (pendingUsers.isEmpty()) {
                final InviteCompletedItem item = new InviteCompletedItem(userId, sessionId);
                notifyItemAdded(item);
            }
        }
    }

    private static boolean hasPendingUsers(long sessionId) {
        List<String> pendingUsers = pendingUsersBySession.get(sessionId);
        // True only for a stored, non-empty list; a session never seen here counts as having no
        // pending users.
        return (pendingUsers != null) && (pendingUsers.isEmpty() == false);
    }

    /**
     * The joined state is recorded before the session row, so it is stored even when the session
     * insert fails.
     */
    private long insertIncomingGroupChat(String userId, long sessionId) {
        recordMyselfJoined(sessionId);

        return insertIncomingChatSession(userId, sessionId, true);
    }

    private long insertIncomingChat(String userId, long sessionId) {
        return insertIncomingChatSession(userId, sessionId, false);
    }

    /**
     * Type 7 for groups, 2 otherwise, matching messageTypeFor's text values. The group subject is
     * stored only after a successful insert.
     */
    private long insertIncomingChatSession(String userId, long sessionId, boolean isGroupChat) {
        long id;
        synchronized (chatLock) {
            int type = isGroupChat ? 7 : 2;
            id = historyDatabase.insertChatSession(userId, sessionId, type);
            if (id > -1L && isGroupChat) {
                storeGroupSubject(sessionId);
            }
        }

        if (id == -1L) {
            Log.e(logTag, "Failed to insert incoming chat session, sessionId = " + sessionId);
        }
        return id;
    }

    private long insertOutgoingGroupChat(String userId, long sessionId) {
        return insertOutgoingChatSession(userId, sessionId, true);
    }

    private void insertOutgoingChat(String userId, long sessionId) {
        insertOutgoingChatSession(userId, sessionId, false);
    }

    /**
     * No lock is taken here, and the group subject is stored even when the session insert failed.
     */
    private long insertOutgoingChatSession(String userId, long sessionId, boolean isGroupChat) {
        int type = isGroupChat ? 7 : 2;
        long id = historyDatabase.insertOutgoingChatSession(userId, sessionId, type);

        if (isGroupChat) {
            storeGroupSubject(sessionId);
        }

        if (id == -1L) {
            Log.e(logTag, "Failed to insert outgoing chat session, sessionId = " + sessionId);
        }
        return id;
    }

    /**
     * The subject comes from the group's current info and is written into the session's text1
     * column.
     */
    private void storeGroupSubject(long sessionId) {
        String subject = AppUtils.getGroupSubjectById(sessionId);
        historyDatabase.updateSessionText1(sessionId, subject);
    }

    /**
     * Sets the invitation to state 8 with the subject read from the group's current info.
     */
    private void recordInvitedState(long sessionId) {
        String subject = AppUtils.getGroupSubjectById(sessionId);
        historyDatabase.updateInvitationText(sessionId, 8, subject);
    }

    /**
     * Reads the subject already stored in history rather than from the group, then sets the
     * invitation to state 9.
     */
    private void recordMissedInvitation(long sessionId) {
        String subject = historyDatabase.getInvitationSubject(sessionId);
        historyDatabase.updateInvitationText(sessionId, 9, subject);
    }

    /**
     * Stores a transfer row for the transcoded output before scaling starts, with a locally
     * generated message id, session id -1 and state 14; ScaleSession then reports back through the
     * ScaleSessionListener methods below.
     */
    public final void sendScaledVideo(
            final String contactUri,
            final long groupSessionId,
            final ShareHelperResult result,
            final int sourceId) {
        final String mimeType = MimeUtils.getMimeTypeForPath(result.getFilePath());

        final String messageId = IdGenerator.generate();
        // The media info is parsed from the original file, and the transfer info points at
        // transcodeRequest.output, so the stored row already names the file that scaling will
        // write.
        TranscodeRequest transcodeRequest = FileSizeUtils.parseMediaInfo(
                result.getOriginalFilePath());

        FileTransferInfo info = new FileTransferInfo(FileTransferServiceType.FILE_TRANSFER,
                transcodeRequest.output, mimeType, result.getPreviewData(),
                result.getPreviewContentType());

        long recordId = -1L;
        recordId = historyDatabase.insertFileTransfer(contactUri, -1L, groupSessionId, info,
                result.getOriginalFilePath(), result.getContentUri(),
                result.getContactLookupUri(), messageId,
                14, sourceId);
        // On a failed insert no scaling is started and only an error is logged.
        if (recordId > -1L) {
            FileTransferItem item = historyDatabase.getFileTransferById(recordId);
            ScaleSession scaleTask = new ScaleSession(this.context, item, transcodeRequest, this);
            scaleTask.start();
        } else {
            Log.e(logTag, "Failed to start compressed video file sending: "
                    + result.getFilePath() + "; for: " + contactUri);
        }
    }

    /**
     * Every scale callback except progress refreshes the stored file size from disk, and all of
     * them notify listeners.
     */
    @Override
    public final void onScaleStarted(FileTransferItem item) {
        Analytics.logEvent("messaging_video_scaling_started");
        updateScaledFileSize(item);
    }

    /**
     * Progress only updates listeners; nothing is written to history.
     */
    @Override
    public final void onScaleProgress(FileTransferItem item) {
        notifyItemUpdated(item);
    }

    @Override
    public final void onScaleCanceled(FileTransferItem item) {
        Analytics.logEvent("messaging_video_scaling_cancelled");
        updateScaledFileSize(item);
    }

    @Override
    public final void onScaleFailed(FileTransferItem item) {
        Analytics.logEvent("messaging_video_scaling_failed");
        updateScaledFileSize(item);
    }

    /**
     * Marks the item 14 again, stores its final size, and asks MessageQueue to resend pending
     * messages, so a queued send of the finished file can go out.
     */
    @Override
    public final void onScaleFinished(FileTransferItem item) {
        Analytics.logEvent("messaging_video_scaling_completed");
        item.setState(14);
        updateScaledFileSize(item);

        MessageQueue.getInstance().resendPendingMessages();
    }

    private void updateScaledFileSize(FileTransferItem item) {
        // The size is read from the item's current file path and stored together with its current
        // state; listeners then see the updated item.
        long fileSize = FileUtils.getFileSize(item.getFilePath());
        item.setFileSize(fileSize);
        historyDatabase.updateItemNumber2(item.getId(), item.getState(), fileSize);

        notifyItemUpdated(item);
    }
}
