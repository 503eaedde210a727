/*
 * Sends outgoing messages two ways: plain SMS through the platform SmsManager, and chat messages
 * through the CommunicationManager singleton. Each SMS path first inserts an outbox row, then
 * passes that row's URI to deliverSms. deliverSms splits the text and attaches sent and delivery
 * broadcasts that carry the URI. Queued SMS rows are replayed oldest-first on the application
 * executor, with a pause between sends. Chat sends pick a route from the item's state, its group
 * flag and its session status, and resendAsSms updates history before sending the chat text as
 * SMS.
 */
package st.jibe.sca.util.chat;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

import st.jibe.sca.app.AppServices;
import st.jibe.sca.app.FeatureSupport;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.app.UserPreferences;
import st.jibe.sca.jsc.dataprovider.contacts.CursorUtils;
import st.jibe.sca.jsc.dataprovider.history.HistoryStore;
import st.jibe.sca.jsc.dataprovider.history.model.ChatMessageItem;
import st.jibe.sca.jsc.dataprovider.history.model.SmsMessageItem;
import st.jibe.sca.jsc.dataprovider.history.model.StickerItem;
import st.jibe.sca.manager.CommunicationManager;
import st.jibe.sca.mms.ContactList;
import st.jibe.sca.mms.MessageEncoder;
import st.jibe.sca.mms.MessageStore;
import st.jibe.sca.mms.MmsConfig;
import st.jibe.sca.mms.provider.SmsUris;
import st.jibe.sca.service.SmsReceiverService;
import st.jibe.sca.util.Analytics;
import st.jibe.sca.util.PhoneNumbers;
import st.jibe.sca.util.contact.ContactInfo;
import st.jibe.sdk.client.JibeServiceException;
import st.jibe.sdk.client.chatsession.ChatSessionServiceResult;
import st.jibe.sdk.client.chatsession.message.ChatMessage;

/**
 * Utility class for sending chat messages.
 */
public abstract class MessageSender {

    /**
     * Tag for every error this class logs.
     */
    private static final String logTag = MessageSender.class.getCanonicalName();

    /**
     * A private constructor on an abstract class allows no instances and no outside subclasses, so
     * all use goes through the static methods.
     */
    private MessageSender() {
    }

    /**
     * Resend queued SMS asynchronously.
     *
     * @param context Android context.
     * @throws RejectedExecutionException if the task cannot be
     *                                    scheduled for execution
     */
    public static void resendQueuedSmsAsync(Context context) throws RejectedExecutionException {
        // The runnable only holds the context; the query and the sends happen later on the
        // executor, so this method returns before any SMS goes out.
        Runnable action = new ResendRunnable(context);
        final JibeApplication application = JibeApplication.getInstance();
        // saveSentSms queues its work on the same executor returned by getSingleExecutor. execute
        // throws RejectedExecutionException when it refuses the task, and this method passes that
        // on to the caller.
        application.getSingleExecutor().execute(action);
    }


    /**
     * Replays every SMS row whose type column is 6, ordered by date ascending so the oldest
     * message goes first. Each row is moved to the outbox with type 4, keeping its stored error
     * code. The row's address is then normalized and the message delivered, with a short sleep
     * before the next row. Runs on the executor thread through ResendRunnable.
     */
    private static void resendQueuedSms(Context context) {
        Analytics.beginTransaction("resendQueuedSmsMessage()");
        Cursor cursor = null;
        try {
            ContentResolver contentResolver = context.getContentResolver();

            // Only these four columns are read; their indexes are looked up by name for each row
            // below.
            String[] arguments = new String[]{
                    "_id",
                    "address",
                    "body",
                    "error_code"};
            cursor = contentResolver.query(
                    SmsUris.CONTENT_URI,
                    arguments,
                    "type = 6", null,
                    "date ASC");

            // A null cursor from the resolver skips the loop instead of failing.
            while (cursor != null && cursor.moveToNext()) {
                long messageId = cursor.getLong(cursor.getColumnIndex(
                        "_id"));
                String address = cursor.getString(
                        cursor.getColumnIndex("address"));
                String messageText = cursor.getString(
                        cursor.getColumnIndex("body"));
                int errorCode = cursor.getInt(
                        cursor.getColumnIndex("error_code"));

                // Rebuilds the row URI from its _id; for example, id 42 gives the content URI with
                // /42 appended. The move and the later status broadcasts then target exactly this
                // row.
                Uri messageUri = ContentUris.withAppendedId(
                        SmsUris.CONTENT_URI, messageId);

                SmsUris.moveToOutbox(context, messageUri,
                        4, errorCode);

                // The raw address goes into the broadcasts and the log, while the normalized form
                // is the number actually handed to SmsManager.
                String numberToCall = PhoneNumbers.normalize(address);

                deliverSms(context,
                        address,
                        numberToCall,
                        messageText,
                        messageUri);

                pauseBetweenSends();
            }
        } finally {
            // Closed in finally so the cursor is released even if a move or a send throws partway
            // through the loop.
            CursorUtils.close(cursor);
        }
    }

    /**
     * Saves the SMS to the outbox and sends it to each destination in the background.
     *
     * @param context        Android context.
     * @param smsItem        source SMS item.
     * @param destinations   destination addresses.
     * @param addresses      contact addresses.
     * @param message        messageText.
     * @param groupThreadId  group thread Id.
     */
    public static void saveSentSms(final Context context, final SmsMessageItem smsItem, final String[] destinations,
                                   final String[] addresses, final String message, final long groupThreadId) {
        // The whole save-and-send sequence runs on the executor, so callers return at once and
        // smsItem receives its outbox URI asynchronously.
        Runnable action = new Runnable() {
            @Override
            public void run() {
                // One outbox row covers all recipients, with addresses joined by single spaces:
                // {"111","222"} becomes "111 222".
                String address = TextUtils.join(" ", addresses);
                Uri outboxMessageUri = saveToOutbox(context, address, message, groupThreadId);
                // The item gets the row URI before any delivery starts, so the item and the status
                // broadcasts refer to the same row.
                smsItem.setMessageUri(outboxMessageUri);

                // Entries are paired by index: destinations[i] is the number sent to and
                // addresses[i] is the address reported back. addresses must therefore be at least
                // as long as destinations.
                for (int i = 0; i < destinations.length; ++i) {
                    deliverSms(context, addresses[i], destinations[i], message, outboxMessageUri);
                }

                // Logged and counted once per call, not once per recipient.
                Analytics.logEvent("messaging_sms_message_sent");
                UserPreferences.incrementActivityPoints(1);
            }
        };

        final JibeApplication application = JibeApplication.getInstance();
        application.getSingleExecutor().execute(action);
    }


    /**
     * Runs on the caller's thread: encodes the text when encoding is enabled, saves it to the
     * outbox under the given thread, and delivers it to one number. Encoding comes before the save
     * so the stored body matches what is sent.
     */
    public static void sendSmsMessage2(Context context,
                                       String contactName, String phoneNumber,
                                       String message,
                                       long groupThreadId) {
        if (MmsConfig.isMessageEncodingEnabled()) {
            message = MessageEncoder.encode(context, message);
        }

        Uri outboxMessageUri = saveToOutbox(context, contactName, message, groupThreadId);
        deliverSms(context, contactName, phoneNumber, message, outboxMessageUri);
    }

    /**
     * Sends one text to several numbers as a group. It builds a contact per number and asks
     * MessageStore for the group thread. It then stores a single outbox row addressed to all
     * numbers and delivers a separate SMS to each contact against that same row URI.
     */
    public static void sendSmsToContacts(final Context context, String[] phones,
                                         String message) {

        ContactList contacts = new ContactList();
        for (String phone : phones) {
            // Each contact is built from both the normalized and the raw form of the number.
            ContactInfo sender = ContactInfo.create(PhoneNumbers.normalize(phone), phone);
            contacts.add(sender);
        }

        MessageStore store = MessageStore.forContacts(context, contacts);
        store.getThreadId();
        // The joined outbox address uses the raw numbers as given, separated by spaces.
        String address = TextUtils.join(" ", phones);

        if (MmsConfig.isMessageEncodingEnabled()) {
            message = MessageEncoder.encode(context, message);
        }

        long groupThreadId = store.getGroupThreadId();

        Uri outboxSmsUri = saveToOutbox(context, address, message, groupThreadId);

        // Every per-contact send shares outboxSmsUri, so the status broadcasts for all recipients
        // point at one row.
        for (ContactInfo contact : contacts) {
            deliverSms(context, contact.getAddress(), contact.getNumber(), message, outboxSmsUri);
        }
    }

    /**
     * Sends one text to one number. It builds a sent broadcast with status 0 and, when delivery
     * reports are supported, a delivered broadcast; both carry the text, the outbox URI and the
     * raw phone number. Text that divideMessage splits goes out as a multipart send; otherwise a
     * single sendTextMessage is used.
     */
    private static void deliverSms(Context context,
                                   String phoneNumber, String normalizedPhoneNumber,
                                   String message,
                                   Uri outboxSmsUri) {
        Analytics.beginTransaction("sendSmsMessage()");

        try {
            SmsManager smsManager = SmsManager.getDefault();
            Intent sentSmsPendingIntent = SmsReceiverService.createIntent(
                    context, message, 0,
                    outboxSmsUri, phoneNumber);
            // The cast keeps the low 32 bits of the clock, so the code can be negative and two
            // sends in the same millisecond get the same code. Every PendingIntent built in this
            // call shares it.
            int requestCode = (int) System.currentTimeMillis();
            PendingIntent sentSmsPI = PendingIntent.getBroadcast(context,
                    requestCode,
                    sentSmsPendingIntent,
                    0);
            // Stays null when delivery reports are unsupported; it is passed on as-is to the send
            // calls below.
            PendingIntent deliveredSmsPI = null;
            if (FeatureSupport.isSmsDeliveryReportsSupported()) {
                deliveredSmsPI = PendingIntent.getBroadcast(
                        context, requestCode, SmsReceiverService.createDeliveredIntent(
                                context, message, outboxSmsUri, phoneNumber), 0);
            }
            ArrayList<String> messages = smsManager.divideMessage(message);
            // Only the first part carries the per-message sent intent, and parts 2..n get the
            // shared multipart intent. A text split into 3 parts gives [sentSmsPI, sentMessagePi,
            // sentMessagePi], one entry per part.
            if (messages.size() > 1) {
                PendingIntent sentMessagePi = PendingIntent
                        .getBroadcast(context, requestCode, new Intent(
                                "st.jibe.intent.action.SMS_SENT_MULTIPART"), 0);
                ArrayList<PendingIntent> sendIntents = new ArrayList<PendingIntent>();
                sendIntents.add(sentSmsPI);
                for (int i = 1; i < messages.size(); i++) {
                    sendIntents.add(sentMessagePi);
                }
                // Left null when reports are unsupported; otherwise it has the same layout as the
                // sent list, with the per-message intent first.
                ArrayList<PendingIntent> deliveredIntents = null;
                if (FeatureSupport.isSmsDeliveryReportsSupported()) {
                    PendingIntent deliveredMessagePi = PendingIntent
                            .getBroadcast(context, requestCode, new Intent(
                                    "st.jibe.intent.action.SMS_SENT_MULTIPART"), 0);
                    deliveredIntents = new ArrayList<>();
                    deliveredIntents.add(deliveredSmsPI);
                    for (int i = 1; i < messages.size(); i++) {
                        deliveredIntents.add(deliveredMessagePi);
                    }
                }
                // The normalized number is the destination; a null service center address means
                // the platform default is used.
                smsManager.sendMultipartTextMessage(normalizedPhoneNumber, null, messages, sendIntents, deliveredIntents);
            } else {
                smsManager.sendTextMessage(normalizedPhoneNumber, null, message,
                        sentSmsPI, deliveredSmsPI);
            }
        } catch (Exception ex) {
            // Any failure, including one from divideMessage, is reported through a failure
            // broadcast built with status 1 and the outbox URI.
            Log.e(logTag, "Failed to send SMS (" + message + ") to " + phoneNumber, ex);

            Intent failIntent = createFailedSmsIntent(context, message, outboxSmsUri, phoneNumber);
            context.sendBroadcast(failIntent);
        }
    }

    /**
     * Sleeps 200 ms, so five queued rows add about one second of pausing to a resend pass. An
     * interrupt is swallowed and the flag is not restored, so the loop keeps going.
     */
    private static void pauseBetweenSends() {
        // Short pause between consecutive resends.
        try {
            Thread.sleep(200);
        } catch (InterruptedException ex) {
        }
    }

    /**
     * Builds the same intent as the sent broadcast in deliverSms, differing only in the status
     * argument.
     */
    private static Intent createFailedSmsIntent(Context context, String message,
                                                Uri outboxSmsUri, String phone) {
        return SmsReceiverService.createIntent(context, message,
                1, outboxSmsUri, phone);
    }

    /**
     * Inserts an outbox row with the given address and body and returns the new row's URI from the
     * resolver. A groupThreadId of -1 leaves thread_id out of the values; any other value,
     * including 0, is stored as given.
     */
    private static Uri saveToOutbox(Context context, String contactName,
                                    String body, long groupThreadId) {
        ContentValues values = new ContentValues();
        values.put("address", contactName);
        values.put("body", body);
        if (groupThreadId != -1) {
            values.put("thread_id", groupThreadId);
        }

        ContentResolver contentResolver = context.getContentResolver();
        return contentResolver.insert(
                SmsUris.OUTBOX.CONTENT_URI, values);
    }

    /**
     * Sends chat message in chat session.
     *
     * @param phone   phone number.
     * @param message chat message to send.
     * @param session session where to send message.
     * @throws st.jibe.sdk.client.JibeServiceException if any api error occurred.
     */
    public static ChatSessionServiceResult sendChatMessageInSession(String phone,
                                                                    ChatMessage message,
                                                                    long session)
            throws JibeServiceException {
        // An unsuccessful result becomes a JibeServiceException whose message includes the result,
        // so callers only ever receive successful results.
        CommunicationManager manager = CommunicationManager.getInstance();
        ChatSessionServiceResult result = manager.sendChatMessage(session, phone, message);
        if (!result.succeeded()) {
            throw new JibeServiceException("unable to send chat message, result is " + result);
        }
        return result;
    }


    /**
     * Starts a new chat session with the given message.
     *
     * @param phone   phone number.
     * @param message chat message to send.
     * @throws st.jibe.sdk.client.JibeServiceException if any api error occurred.
     */
    public static ChatSessionServiceResult startChatSession(
            String phone, ChatMessage message)
            throws JibeServiceException {
        // Uses the same success check as sendChatMessageInSession, but the manager opens a new
        // session for the message instead of using an existing one.
        CommunicationManager manager = CommunicationManager.getInstance();
        ChatSessionServiceResult result = manager.startChatSession(phone, message);
        if (!result.succeeded()) {
            throw new JibeServiceException("unable to start new chat session, result is " + result);
        }
        return result;
    }


    /**
     * Resends a one-to-one chat message item.
     *
     * @param oneToOneItem one-to-one chat message to send.
     */
    public static ChatSessionServiceResult resendChatMessage(ChatMessageItem oneToOneItem)
            throws JibeServiceException {
        // Delegates to the manager's resendChatSession, the route resendGroupOrOne also takes when
        // the item's session is not active.
        return resendItemInternal(oneToOneItem);
    }

    private static ChatSessionServiceResult resendItemInternal(ChatMessageItem chatMessageItem) throws JibeServiceException {
        CommunicationManager manager = CommunicationManager.getInstance();
        return manager.resendChatSession(chatMessageItem);
    }

    /**
     * The manager's result is dropped; only an exception tells the caller about a failure.
     */
    public static void resendToSession(ChatMessageItem item, long session)
            throws JibeServiceException {
        sendToSession(item, session);
    }

    private static ChatSessionServiceResult sendToSession(
            ChatMessageItem item, long session) throws JibeServiceException {
        CommunicationManager manager = CommunicationManager.getInstance();
        return manager.resendChatMessage(session, item);
    }

    public static ChatSessionServiceResult sendGroupMessage(String phone, ChatMessage message,
                                                            long sessionId, int itemId) throws JibeServiceException {

        // Passes itemId along with the message; a failed result becomes an exception, as in
        // sendChatMessageInSession.
        CommunicationManager manager = CommunicationManager.getInstance();
        ChatSessionServiceResult result = manager.sendGroupChatMessage(phone, sessionId, message, itemId);
        if (!result.succeeded()) {
            throw new JibeServiceException("Unable to send group message, result is " + result);
        }
        return result;
    }

    /**
     * Sends only when GroupChatUtils reports the session live. Otherwise it logs and returns
     * normally without throwing. On success the manager's result is discarded.
     */
    public static void resendGroupMessage(
            ChatMessageItem groupItem, long sessionId) throws JibeServiceException {

        if (GroupChatUtils.isSessionLive(sessionId)) {
            sendGroupItem(groupItem, sessionId);
        } else {
            Log.e(logTag, "Failed to resend group joyn message, session "
                    + sessionId + " is invalid.");
        }
    }

    private static ChatSessionServiceResult sendGroupItem(
            ChatMessageItem item, long sessionId) throws JibeServiceException {

        CommunicationManager manager = CommunicationManager.getInstance();
        return manager.resendGroupChatMessage(sessionId, item);
    }


    /**
     * Routes a queued one-to-one message. A preferred session id above zero reuses that session
     * for the user; 0 or a negative id starts a new queued session through the manager.
     */
    private static ChatSessionServiceResult resendOneToOne(ChatMessageItem oneToOneItem)
            throws JibeServiceException {
        ChatSessionServiceResult result;
        long preferredSessionId = GroupChatUtils.getPreferredSessionId(oneToOneItem.getUserId());
        if (preferredSessionId > 0) {
            result = sendToSessionById(preferredSessionId, oneToOneItem);
        } else {
            result = resendViaServer(oneToOneItem);
        }
        return result;
    }

    private static ChatSessionServiceResult sendToSessionById(long preferredSessionId, ChatMessageItem message)
            throws JibeServiceException {
        return CommunicationManager.getInstance().sendQueuedChatMessage(preferredSessionId, message);
    }


    private static ChatSessionServiceResult resendViaServer(ChatMessageItem message) throws JibeServiceException {
        return CommunicationManager.getInstance().startQueuedChatSession(message);
    }

    /**
     * Uses isSessionActive, a different check from the isSessionLive used on the group paths. An
     * active session gets the message resent on it; otherwise the item goes through
     * resendChatSession.
     */
    private static ChatSessionServiceResult resendGroupOrOne(ChatMessageItem groupItem) throws JibeServiceException {
        ChatSessionServiceResult result;
        boolean isSessionActive = GroupChatUtils
                .isSessionActive(groupItem.getSessionId());

        if (isSessionActive) {
            result = sendToSession(groupItem, groupItem.getSessionId());
        } else {
            result = resendItemInternal(groupItem);
        }
        return result;
    }

    /**
     * For queued group items, a live session takes the queued message. A session that is not live
     * yields result code 9 with no exception, and sendChatMessage returns that result unchanged.
     */
    private static ChatSessionServiceResult resendQueuedGroup(ChatMessageItem groupItem) throws JibeServiceException {
        ChatSessionServiceResult result;
        boolean isSessionLive = GroupChatUtils
                .isSessionLive(groupItem.getSessionId());
        if (isSessionLive) {
            result = sendQueuedItem(groupItem);
        } else {
            Log.e(logTag, "Failed to send queued group joyn message, session "
                    + groupItem.getSessionId() + " is invalid.");
            result = new ChatSessionServiceResult(9);
        }
        return result;
    }

    private static ChatSessionServiceResult sendQueuedItem(ChatMessageItem groupItem) throws JibeServiceException {
        return CommunicationManager.getInstance().sendQueuedGroupChatMessage(groupItem);
    }

    /**
     * Never throws JibeServiceException: the item's state and group flag pick one of four routes.
     * Any service exception becomes a result with code 1, is logged and is reported to Analytics.
     * Exceptions of other types still propagate.
     */
    public static ChatSessionServiceResult sendChatMessage(ChatMessageItem chatMessageItem) {
        ChatSessionServiceResult result;
        try {
            switch (chatMessageItem.getState()) {
                // State 7 is the queued state. isGroupChatItem selects the group path in both
                // branches.
                case 7:
                    // Queued message: group or one-to-one
                    if (chatMessageItem.isGroupChatItem()) {
                        result = resendQueuedGroup(chatMessageItem);
                    } else {
                        result = resendOneToOne(chatMessageItem);
                    }
                    break;
                default:
                    // Any other state: group or one-to-one resend
                    if (chatMessageItem.isGroupChatItem()) {
                        // Non-queued group items are resent on a live session, or get code 9
                        // without being sent.
                        result = resendQueuedGroupItem(chatMessageItem);
                    } else {
                        // Non-queued one-to-one items are routed by whether their session is
                        // active.
                        result = resendGroupOrOne(chatMessageItem);
                    }
            }
        } catch (JibeServiceException e) {
            result = new ChatSessionServiceResult(1);
            Log.e(logTag, "Jibe service exception while sending chat message:" + e);
            Analytics.logException(e);
        }
        return result;
    }

    /**
     * Uses the same live-session check as resendQueuedGroup, but a live session takes the
     * manager's resendGroupChatMessage instead of the queued-message call.
     */
    private static ChatSessionServiceResult resendQueuedGroupItem(ChatMessageItem groupItem) throws JibeServiceException {
        ChatSessionServiceResult result;
        boolean isSessionLive = GroupChatUtils
                .isSessionLive(groupItem.getSessionId());
        if (isSessionLive) {
            result = sendGroupItem(groupItem, groupItem.getSessionId());
        } else {
            Log.e(logTag, "Failed to resend group joyn message, session "
                    + groupItem.getSessionId() + " is invalid.");
            result = new ChatSessionServiceResult(9);
        }
        return result;
    }

    public static boolean isSmsFallbackEnabled() {
        return AppServices.getInstance().isSmsFallbackEnabled();
    }

    /**
     * Replaces a chat message with an SMS, updating history first. In states 0 and 1 the item is
     * flagged RESENT and kept; any other state deletes it. Stickers send their fallback text
     * instead of getText. The SMS goes to the item's single contact, on the thread MessageStore
     * finds for that contact, and runs on the calling thread.
     */
    public static void resendAsSms(ChatMessageItem msg) {
        JibeApplication application = JibeApplication.getInstance();
        HistoryStore historyStore = application.getHistoryStore();
        switch (msg.getState()) {
            case 0:
            case 1:
                msg.setResendState(ChatMessageItem.ResendAsSmsState.RESENT);
                historyStore.markResent(msg);
                break;
            default:
                historyStore.deleteById(msg.getId());
                break;
        }

        String textToResend;
        if (msg instanceof StickerItem) {
            StickerItem stickerItem = (StickerItem) msg;
            textToResend = stickerItem.getFallbackText(application);
        } else {
            textToResend = msg.getText();
        }

        ContactInfo contact = msg.getContact();
        ContactList contacts = new ContactList();
        contacts.add(contact);
        MessageStore store = MessageStore.forContacts(application, contacts);
        // The contact's address becomes the outbox address and the broadcast phone; its number is
        // the SMS destination.
        sendSmsMessage2(application, contact.getAddress(),
                contact.getNumber(), textToResend,
                store.getThreadId());

        // Logged after sendSmsMessage2 returns, even if delivery failed inside deliverSms, because
        // that failure is reported by broadcast rather than by an exception.
        Analytics.logEvent("messaging_sms_message_sent");
        UserPreferences.incrementActivityPoints(1);
    }

    /**
     * Carries the context given to resendQueuedSmsAsync onto the executor thread; run only calls
     * resendQueuedSms with it.
     */
    private final static class ResendRunnable implements Runnable {

        private Context appContext;

        public ResendRunnable(Context context) {
            this.appContext = context;
        }

        @Override
        public final void run() {
            resendQueuedSms(appContext);
        }

    }
}
