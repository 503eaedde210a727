/*
 * Holds the chat screen's shared logic for picking a send mode and sending text, stickers,
 * locations and attachments, while subclasses supply the per-scenario transport through the
 * abstract hooks. The send mode in effect is the forced mode when one is set and the SDK is
 * enabled, and the base mode set by subclasses otherwise. sendText, sendSticker and sendPreviews
 * branch on that mode: joyn sends run on the network executor, queued sends go through
 * sendSdkMessage, SMS is saved at once, and MMS adds a placeholder history item before sending in
 * the background. setMessageInput must be called before most input and send methods, since they
 * use messageInput without a null check. A main-looper handler holding a weak reference brings the
 * file-size dialog's answer back so the previews can be sent again.
 */
package st.jibe.sca.activity.chat;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import st.jibe.sca.R;
import st.jibe.sca.activity.BaseActionBarActivity;
import st.jibe.sca.activity.ContactPickerActivity;
import st.jibe.sca.activity.capture.CameraCapture;
import st.jibe.sca.activity.share.ShareActions;
import st.jibe.sca.activity.share.ShareHelperResult;
import st.jibe.sca.app.AppServices;
import st.jibe.sca.app.FeatureSupport;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.app.StatePreferences;
import st.jibe.sca.app.UserPreferences;
import st.jibe.sca.icons.recents.RecentsManager;
import st.jibe.sca.icons.stickers.StickerCatalogManager;
import st.jibe.sca.icons.stickers.catalog.StickerCategory;
import st.jibe.sca.jsc.dataprovider.history.HistoryStore;
import st.jibe.sca.jsc.dataprovider.history.model.ChatHistoryLoader;
import st.jibe.sca.jsc.dataprovider.history.model.ChatMessageItem;
import st.jibe.sca.jsc.dataprovider.history.model.CommunicationHistory;
import st.jibe.sca.jsc.dataprovider.history.model.CommunicationItem;
import st.jibe.sca.jsc.dataprovider.history.model.MmsMessageItem;
import st.jibe.sca.jsc.dataprovider.history.model.NativeMessagingItem;
import st.jibe.sca.jsc.dataprovider.history.model.SmsMessageItem;
import st.jibe.sca.jsc.dataprovider.history.model.StickerItem;
import st.jibe.sca.manager.CommunicationManager;
import st.jibe.sca.mms.ContactList;
import st.jibe.sca.mms.MessageEncoder;
import st.jibe.sca.mms.MessageStore;
import st.jibe.sca.mms.MmsConfig;
import st.jibe.sca.mms.MmsException;
import st.jibe.sca.mms.MmsLimits;
import st.jibe.sca.mms.MmsUtils;
import st.jibe.sca.share.MediaType;
import st.jibe.sca.share.ShareCategory;
import st.jibe.sca.sharing.FileTransferStarter;
import st.jibe.sca.sharing.ShareCallback;
import st.jibe.sca.util.Analytics;
import st.jibe.sca.util.FileUtils;
import st.jibe.sca.util.SwyftAnalytics;
import st.jibe.sca.util.chat.MessageQueue;
import st.jibe.sca.util.chat.MessageSender;
import st.jibe.sca.util.contact.BlockedContactsManager;
import st.jibe.sca.util.helpers.AppUtils;
import st.jibe.sca.util.helpers.DefaultSmsApp;
import st.jibe.sca.util.helpers.MapsIntents;
import st.jibe.sca.views.MessageInputView;
import st.jibe.sca.views.MessageTextView;
import st.jibe.sca.views.PreviewItemView;
import st.jibe.sdk.client.JibeServiceException;
import st.jibe.sdk.client.chatsession.message.ChatMessage;
import st.jibe.sdk.client.chatsession.message.Sticker;
import st.jibe.sdk.client.chatsession.message.StickerMessage;
import st.jibe.sdk.client.chatsession.message.TextMessage;
import st.jibe.sdk.client.locationsharing.LocationInformation;

/**
 * Contains specific behavior of chat activity in different chat scenarios.
 */
public abstract class ChatActivityState {

    private static final String TAG = ChatActivityState.class.getCanonicalName();

    /**
     * Intent extra key read by isNewChat; when it is absent or false the chat counts as new.
     */
    public static final String EXTRA_SAME_CHAT = ChatActivityState.class.getCanonicalName() + ".EXTRA_SAME_CHAT";
    /**
     * Holds the state only weakly, so a pending message does not keep it reachable; once the state
     * is collected, messages are dropped in handleMessage.
     */
    private final static class MessageHandler extends Handler {
        private final WeakReference<ChatActivityState> stateRef;

        MessageHandler(final ChatActivityState state, final Looper looper) {
            super(looper);
            this.stateRef = new WeakReference<ChatActivityState>(state);
        }

        @Override
        public final void handleMessage(final Message msg) {
            final ChatActivityState state = stateRef.get();
            if (state != null) {
                state.dispatchMessage(msg);
            }
        }
    }

    /**
     * GROUP short-circuits isJoynEnabled to true and by itself meets the contact condition in
     * isJoynReachable.
     */
    public enum Type {
        ONE_TO_ONE, GROUP
    }

    /**
     * usesJoyn is true only for JOYN and QUEUE_JOYN; NONE means offline, and sendText throws in
     * that mode.
     */
    public static enum SendMode {
        JOYN {
            @Override
            public boolean usesJoyn() {
                return true;
            }
        }, QUEUE_JOYN {
            @Override
            public boolean usesJoyn() {
                return true;
            }
        }, SMS {
            @Override
            public boolean usesJoyn() {
                return false;
            }
        }, MMS {
            @Override
            public boolean usesJoyn() {
                return false;
            }
        }, NONE {
            @Override
            public boolean usesJoyn() {
                return false;
            }
        };
        public abstract boolean usesJoyn();
    }

    /**
     * Base mode, written only through setSendMode by subclasses and returned by getSendMode unless
     * a forced mode applies.
     */
    private SendMode sendMode;
    /**
     * NONE means nothing is forced; updateSendMode adjusts this value, switching JOYN and
     * QUEUE_JOYN with IMS registration and SMS and MMS with preview media.
     */
    private SendMode forcedSendMode = SendMode.NONE;
    /**
     * Bound to the main looper, so dispatchMessage runs on the UI thread even when a dialog
     * listener posts the message.
     */
    private final Handler handler;
    /**
     * Read by sendTypingIndicator and, at run time, by the deleteHistory task, so a setSessionId
     * call before that task runs changes which session it updates.
     */
    private long sessionId;
    protected ContactList contacts;
    /**
     * May be null from the constructor; getMmsSender creates it on first use.
     */
    protected MessageStore mmsSender;
    /**
     * Set by release; volatile so a thread other than the one calling release sees the change.
     */
    private volatile boolean stopped = false;

    private final Type chatType;
    private final BaseActionBarActivity activity;
    private CommunicationHistory history;

    /**
     * Capture started for IMAGE_CAPTURE in launchShareCategory; release cancels its loader.
     */
    private CameraCapture pendingShare;
    /**
     * Used without null checks by updateMessageInput, applySendMode, the previews methods and
     * updateSendMode when SMS or MMS is forced; only dispatchMessage checks for null.
     */
    protected MessageInputView messageInput;

    public abstract void bindMessageView(MessageTextView textView, MessageTextView timeView, View messageView, boolean prevSameText);

    protected abstract CommunicationHistory createHistory(CommunicationHistory.HistoryListener listener);

    public abstract void sendVideo(ShareHelperResult result);

    protected abstract void sendFile(ShareHelperResult result, ShareCallback callback);

    protected abstract void sendResultAsJoyn(ShareHelperResult shareHelperResult);

    protected abstract void sendSdkMessage(final ChatMessage msg);

    public abstract void insertHistoryItem(LinkedList<CommunicationItem> items, CommunicationItem item);

    public abstract boolean canForward();

    public abstract boolean isEditable();

    protected abstract boolean isStickerCapable();

    protected abstract String getStickerSource();

    public abstract void onReconnect();

    /**
     * Defaults to whether the contact is RCS; subclasses may narrow it.
     */
    public boolean canSendMessage() {
        return isRcsContact();
    }

    public void clearTypingIndicator() {
    }

    public boolean isJoynOnly() {
        return false;
    }

    public abstract boolean isDeletable(CommunicationItem item);

    public boolean supportsLocationShare() {
        return true;
    }

    public abstract boolean isFileTransferAllowed();

    public abstract void sendLocationMessage(LocationInformation location);

    public abstract boolean isLocationEnabled();

    public abstract boolean isAttachmentAllowed();
    public abstract boolean isMmsEnabled();

    public abstract boolean isSmsEnabled();

    public abstract boolean isJoynCapable();
    public abstract String getDisplayName();
    public abstract String getChatTitle();

    public abstract void onRefresh();

    public boolean canSendChat() {
        return true;
    }

    public abstract boolean isRcsContact();

    public abstract void onSendReady();

    protected abstract boolean isSessionValid();

    public abstract void onSessionClosed();

    protected abstract Bundle getExtras();

    public boolean requiresSingleContact() {
        return false;
    }

    public void onContactChanged() {
    }

    public String getSubject() {
        return null;
    }

    public boolean isChatReadOnly() {
        return false;
    }

    public abstract boolean canAddParticipants();
    protected abstract void sendMessage(ChatMessage chatMessage) throws JibeServiceException;

    protected abstract void sendLocationJoyn(LocationInformation location) throws JibeServiceException;

    protected abstract void resendSdkMessage(ChatMessageItem item) throws JibeServiceException;

    public abstract String[] getAddresses();

    public abstract String[] getPhoneNumbers();

    public void bindTitleView(TextView view) {
    }


    /**
     * The handler is created here on the main looper, so the state must exist before any file-size
     * dialog can post back to it.
     */
    protected ChatActivityState(final BaseActionBarActivity activity, final long sessionId, final Type chatType,
            final ContactList contacts, final MessageStore mmsSender) {
        this.mmsSender = mmsSender;
        this.contacts = contacts;
        this.sessionId = sessionId;
        this.chatType = chatType;
        this.activity = activity;
        this.handler = new MessageHandler(this, Looper.getMainLooper());
    }

    /**
     * Only what 26 is handled: its obj is the preview list posted from the file-size dialog in
     * canSendFiles, which is sent again through the input view; other codes are ignored.
     */
    public final void dispatchMessage(final Message message) {
        switch (message.what) {
        // updated preview list after the file size warning dialog
        case 26:
            // The input may not be set yet, in which case the re-sent previews are dropped.
            if (messageInput != null) {
                messageInput.sendPreviews((List<PreviewItemView.PreviewItemData>) message.obj);
            }
            break;
        }
    }

    public final void setMessageInput(MessageInputView messageInput) {
        this.messageInput = messageInput;
    }

    public final long getSessionId() {
        return sessionId;
    }

    public final void setSessionId(final long sessionId) {
        this.sessionId = sessionId;
    }

    public final Type getChatType() {
        return chatType;
    }

    public final ContactList getContacts() {
        return contacts;
    }

    /**
     * Lazily built from the current contacts on the first call and reused afterwards; a later
     * contacts change does not rebuild it.
     */
    public MessageStore getMmsSender(Context context) {
        if (mmsSender == null) {
            mmsSender = MessageStore.get(context, getContacts());
        }
        return mmsSender;
    }

    /**
     * Example: forced SMS with the SDK disabled gives the base mode; forced SMS with the SDK
     * enabled gives SMS.
     */
    public final SendMode getSendMode() {
        return isSendModeForced() ? forcedSendMode : sendMode;
    }

    public final boolean isJoynMode() {
        return getSendMode() == SendMode.JOYN || getSendMode() == SendMode.QUEUE_JOYN;
    }

    protected final void setSendMode(final SendMode sendMode) {
        this.sendMode = sendMode;
    }

    /**
     * Passing NONE clears the forced mode; updateSendMode may then change the stored value, e.g.
     * forcing JOYN while IMS is not registered stores QUEUE_JOYN.
     */
    public final void forceSendMode(final SendMode sendMode) {
        Log.d(TAG, "sending mode forced to: " + sendMode);
        this.forcedSendMode = sendMode;

        updateSendMode();
    }

    /**
     * A forced mode counts only while the SDK is enabled, so turning the SDK off falls back to the
     * base mode without clearing forcedSendMode.
     */
    private boolean isSendModeForced() {
        return forcedSendMode != SendMode.NONE && UserPreferences.isSdkEnabled();
    }

    public final CommunicationHistory getHistory() {
        return history;
    }

    private void setHistory(final CommunicationHistory history) {
        this.history = history;
    }

    /**
     * Marks the state stopped, releases history only if loadHistory ran, forgets previews the user
     * accepted in the size dialog and cancels any pending image capture loader.
     */
    public void release() {
        stopped = true;
        if (history != null) {
            history.release();
        }
        pendingPreviews.clear();
        if (pendingShare != null) {
            pendingShare.cancelLoader();
        }
    }

    public final CameraCapture getPendingShare() {
        return pendingShare;
    }

    public final void setPendingShare(final CameraCapture pendingShare) {
        this.pendingShare = pendingShare;
    }

    public void onResume() {

    }

    /**
     * Zero means no length limit in isValidText; subclasses return a positive cap to enforce one.
     */
    public int getMaxMessageLength() {
        return 0;
    }

    public void refreshInput() {
    }

    public boolean isLeftGroup() {
        return false;
    }

    /**
     * Decides whether the input must be rebuilt from the contact's RCS status and the current
     * connectivity. Example: a connected contact with the network lost refreshes; a non-connected
     * contact with the feature enabled but no network does not.
     */
    public final void checkConnectivity() {
        final boolean wasConnected = isRcsContact();
        final boolean wasJibePaused = !JibeApplication.isFeatureEnabled();
        // Offline here means no network or the feature paused.
        final boolean isOffline = !AppUtils.isNetworkConnected(getActivity()) || wasJibePaused;
        // Input is refreshed when a connected contact goes offline, or when a non-connected
        // contact sees the feature paused.
        if (((wasConnected && isOffline) || (!wasConnected && wasJibePaused))) {
            refreshInput();
        }
    }

    /**
     * Skipped for a left group so the left-group input stays; NONE has no case, so the input is
     * left unchanged in offline mode.
     */
    public final void updateMessageInput() {
        if (isLeftGroup()) {
            return;
        }
        final SendMode mode = getSendMode();
        Log.d(TAG, "setMessageInput; mode: " + mode);
        switch (mode) {
        case JOYN:
        case QUEUE_JOYN:
            messageInput.setJoynInput();
            break;
        case MMS:
            messageInput.setMmsInput();
            break;
        case SMS:
            messageInput.setSmsInput();
            break;
        }
    }

    /**
     * With an invalid session nothing is sent: an idle request clears the local indicator and an
     * active one is dropped. Idle maps to status 1 and active to 0; service errors are logged and
     * reported, not thrown.
     */
    public final void sendTypingIndicator(boolean idle){
        if (!isSessionValid()) {
            Log.d(TAG, "Typing indicator " + (idle ? "idle" : "active") + " will not be sent, session is invalid. Session id: "
                    + sessionId);
            if (idle)
                clearTypingIndicator();
            return;
        }

        final int status = idle ? 1 : 0;
        final CommunicationManager comm = CommunicationManager.getInstance();
        try {
            comm.sendTypingIndicator(sessionId, status);
        }
        catch (JibeServiceException inner) {
            Log.e(TAG, "Error while sending typing indicator " + idle, inner);
            Analytics.logException(inner);
        }
    }

    /**
     * Returns true in every case; launchShareCategory calls it before opening any picker.
     */
    private boolean validateSendMode() {
        if (!isJoynReachable()) {
            shouldQueueSms();
        }
        return true;
    }

    /**
     * Requires file transfer to be available and IMS to be registered, and then either a group
     * chat, a joyn-capable contact or a joyn-only state.
     */
    private boolean isJoynReachable() {
        return FeatureSupport.isFileTransferAvailable() && AppUtils.isImsRegistered()
                && (chatType == Type.GROUP || isJoynCapable() || isJoynOnly());
    }

    /**
     * Group chats are always enabled. One-to-one chats need the SDK enabled, IMS registered and
     * either joyn-only or an RCS contact that can chat while the joyn service is available.
     */
    public final boolean isJoynEnabled() {
        return chatType == Type.GROUP || (UserPreferences.isSdkEnabled()
                && AppUtils.isImsRegistered()
                && (isJoynOnly() || (isRcsContact() && canSendChat() && AppServices.getInstance().isJoynServiceAvailable())));
    }

    /**
     * True only for a joyn-capable contact while IMS is unregistered and the mode is QUEUE_JOYN or
     * SMS.
     */
    private boolean shouldQueueSms() {
        return isJoynCapable() && !AppUtils.isImsRegistered()
                && (getSendMode() == SendMode.QUEUE_JOYN || getSendMode() == SendMode.SMS);
    }

    public final boolean isQueueJoyn() {
        return getSendMode() == SendMode.QUEUE_JOYN;
    }

    protected final boolean isStopped() {
        return stopped;
    }

    /**
     * The forced mode is brought up to date first so getSendMode reflects registration and media;
     * the left-group input is set before applySendMode, whose updateMessageInput then returns
     * early and keeps it.
     */
    public void refreshSendMode() {
        updateSendMode();
        if (isLeftGroup()) {
            messageInput.setLeftGroupInput();
        }
        applySendMode(getSendMode());
    }

    /**
     * NONE goes to offline handling; any other mode clears the offline notification and sets the
     * matching input. The service-disabled banner shows only for an RCS contact while the SDK is
     * off.
     */
    protected final void applySendMode(SendMode sendMode) {
        if (sendMode == SendMode.NONE) {
            handleOfflineSend();
        } else {
            hideMessageInput();
            updateMessageInput();
        }
        if (isRcsContact() && !UserPreferences.isSdkEnabled()) {
            messageInput.showServiceDisabledBanner();
        } else {
            messageInput.hideServiceDisabledBanner();
        }
    }

    protected final void hideMessageInput() {
        messageInput.hideOfflineNotification();
    }

    /**
     * Precondition: the effective send mode must be NONE or this throws. Devices with telephony
     * show nothing; others get an offline status.
     */
    private void handleOfflineSend() {
        if(getSendMode()!= SendMode.NONE){
            throw new IllegalStateException("Offline status can be set only to send mode NONE");
        }
        if (DefaultSmsApp.hasTelephony(activity)) {
            return;
        } else {
            showOfflineStatus();
        }
    }

    /**
     * No network shows the disconnected message; otherwise the offline notice appears for a
     * non-RCS contact, or for a non-joyn-only chat while the joyn service is unavailable, and in
     * every other case nothing is shown.
     */
    private void showOfflineStatus() {
        if (!AppUtils.isNetworkConnected(activity)) {
            showInputMessage(activity.getString(R.string.offline_disconnected_info), activity.getString(R.string.offline_disconnected));
        } else if (!isRcsContact() || (!isJoynOnly() && !AppServices.getInstance().isJoynServiceAvailable())) {
            showOfflineNotice();
        }
    }

    /**
     * infoId supplies the body and textId the title, in that order, before the input is refreshed.
     */
    protected final void showNotice(final int textId, final int infoId) {
        showInputMessage(activity.getString(infoId), activity.getString(textId));
        refreshInput();
    }

    /**
     * Also hides the soft keyboard for the input's window.
     */
    private void showInputMessage(final String text, final String title) {
        messageInput.showOfflineNotification(title, text);
        AppUtils.hideSoftInput(activity, messageInput.getWindowToken());
    }

    /**
     * The recipient's display name is formatted into the notice, and the length counter is hidden
     * while it shows.
     */
    private void showOfflineNotice() {
        final String recipient = getDisplayName();
        showInputMessage(activity.getString(R.string.offline_notice, recipient), activity.getString(R.string.offline_notice_title));
        messageInput.setLimitTextVisibility(View.GONE);
    }

    /**
     * Used for texts inside preview batches; invalid text is skipped with only a log, plus the
     * too-long toast from isValidText.
     */
    private void queueTextMessage(final String text) {
        if (!isValidText(text)) {
            Log.d(TAG, "Not queueing invalid text message: " + text);
            return;
        }
        final TextMessage msg = new TextMessage(text);
        sendSdkMessage(msg);
    }

    /**
     * Returns false for invalid text or for JOYN without network, where an error dialog is shown;
     * every other mode returns true as soon as the send is started. NONE throws, so callers must
     * check the mode first.
     */
    public final boolean sendText(final String text) {
        if (!isValidText(text)) {
            return false;
        }
        switch (getSendMode()) {
        case JOYN:
            if (!AppUtils.isNetworkConnected(getActivity())) {
                AppUtils.showOopsDialog(getActivity());
                return false;
            }
            final TextMessage msg = new TextMessage(text);
            sendChatMessage(msg);
            break;
        case SMS:
            // Counts SMS sent as fallback only for an RCS contact, with no forced mode, the
            // feature enabled and IMS unregistered.
            if (isRcsContact() && !isSendModeForced() && JibeApplication.isFeatureEnabled() && !AppUtils.isImsRegistered()) {
                Analytics.logEvent("messaging_sms_message_sent_due_to_fallback");
            }
            sendSms(text);
            break;
        case QUEUE_JOYN:
            sendSdkMessage(new TextMessage(text));
            break;
        case MMS:
            sendTextMms(text);
            break;
        case NONE:
            throw new IllegalStateException("can't send message while in offline state");
        }
        return true;
    }

    /**
     * The placeholder is added to history before the background send so it shows at once; a
     * success sets its message URI, and an MmsException passes the item to addMmsItem.
     */
    public final void sendMmsMedia(final ShareHelperResult result, final MediaType mediaType) {
        final String filePath = result.getFilePath();

        final MmsMessageItem mmsItem = MmsMessageItem.getResendState();
        addHistoryItem(mmsItem);
        final Executor networkExecutor = JibeApplication.getInstance().getNetworkExecutor();
        final Runnable runnable = new Runnable() {

            @Override
            public void run() {
                try {
                    final Uri uri = MmsUtils.sendMedia(getActivity(), contacts, filePath, mediaType);
                    mmsItem.setMessageUri(uri);
                }
                catch (MmsException e) {
                    Log.e(TAG, "Failed to send MMS", e);
                    addMmsItem(mmsItem);
                }
            }
        };
        networkExecutor.execute(runnable);
    }

    /**
     * Same flow as sendMmsMedia, but the whole preview list goes out as one slideshow MMS.
     */
    public final void sendMmsSlideshow(final List<PreviewItemView.PreviewItemData> previews) {
        final MmsMessageItem mmsItem = MmsMessageItem.getResendState();
        addHistoryItem(mmsItem);

        final Executor networkExecutor = JibeApplication.getInstance().getNetworkExecutor();
        final Runnable runnable = new Runnable() {

            @Override
            public void run() {
                try {
                    final Uri uri = MmsUtils.sendSlideshow(getActivity(), contacts, previews);
                    mmsItem.setMessageUri(uri);
                }
                catch (MmsException e) {
                    Log.e(TAG, "Failed to send MMS slideshow", e);
                    addMmsItem(mmsItem);
                }
            }
        };
        networkExecutor.execute(runnable);
    }

    /**
     * Items are enqueued only once the initial history load has finished; before that they are not
     * added. The cast requires the history to be a ChatHistoryLoader, else a ClassCastException is
     * thrown.
     */
    private void addHistoryItem(NativeMessagingItem item) {
        if (hasHistory()) {
            ((ChatHistoryLoader) getHistory()).enqueueItem(item);
        }
    }

    private void addMmsItem(MmsMessageItem item) {
        if (hasHistory()) {
            ((ChatHistoryLoader) getHistory()).isMmsPending(item);
        }
    }

    /**
     * Unlike the media paths, the placeholder is created from the text itself.
     */
    private void sendTextMms(final String text) {

        final MmsMessageItem mmsItem = MmsMessageItem.create(text);
        addHistoryItem(mmsItem);

        final Executor networkExecutor = JibeApplication.getInstance().getNetworkExecutor();
        final Runnable runnable = new Runnable() {

            @Override
            public void run() {
                try {
                    final Uri uri = MmsUtils.sendText(getActivity(), contacts, text);
                    mmsItem.setMessageUri(uri);
                }
                catch (MmsException e) {
                    Log.e(TAG, "Failed to send text MMS", e);
                    addMmsItem(mmsItem);
                }
            }
        };
        networkExecutor.execute(runnable);
    }

    /**
     * Encodes the text when SMS encoding is on, builds the history item from the encoded text and
     * saves it on the calling thread, with the thread id from the lazily created message store.
     */
    private void sendSms(final String text) {
        String msg;
        if (MmsConfig.isSmsEncodingEnabled()) {
            msg = MessageEncoder.encode(getActivity(), text);
        } else {
            msg = text;
        }
        Log.d(TAG, "Send SMS message async: " + msg);
        final SmsMessageItem item = SmsMessageItem.fromMessageId(msg);
        addHistoryItem(item);
        MessageStore msgStore = getMmsSender(getActivity());
        MessageSender.saveSentSms(getActivity(), item, getPhoneNumbers(), getAddresses(), msg, msgStore.getThreadId());


    }

    /**
     * Runs on the network executor. When the queue already holds items, the new message goes
     * through sendSdkMessage and the queue is resent; otherwise it is sent directly. The draft for
     * these numbers is cleared afterwards even if sending threw.
     */
    private void sendChatMessage(final ChatMessage msg) {
        final Executor networkExecutor = JibeApplication.getInstance().getNetworkExecutor();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    final MessageQueue queue = MessageQueue.getInstance();
                    if (MessageQueue.hasPendingItems()) {
                        sendSdkMessage(msg);
                        queue.resendPendingMessages();
                    } else {
                        sendMessage(msg);
                    }
                } catch (JibeServiceException e) {
                    Log.e(TAG, "Jibe service exception while sending chat message:" + e);
                    Analytics.logException(e);
                }
                StatePreferences.setChatDraft(AppUtils.joinArray(getPhoneNumbers()), "");
            }
        };
        networkExecutor.execute(runnable);
    }

    public boolean isStickerCapableFlag() {
        return true;
    }

    /**
     * Blank or whitespace-only text fails without a toast. Example: with a limit of 160, a
     * 161-character text shows the too-long toast and fails, while 160 characters pass.
     */
    public final boolean isValidText(String text) {
        if (text == null || TextUtils.isEmpty(text.trim())) {
            return false;
        }
        final int maxLength = getMaxMessageLength();
        if (maxLength != 0 && text.length() > maxLength) {
            Toast.makeText(activity, R.string.chat_message_too_long, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * SMS items are resent with the current send mode through sendSticker or sendText, after the
     * resend is posted; other items are allowed only in JOYN or QUEUE_JOYN, and any other mode
     * throws.
     */
    public final void resendMessage(final ChatMessageItem item) {
        if (!isValidText(item.getText())) {
            return;
        }
        if (item.getType() == CommunicationItem.Type.SMS_MESSAGE) {
            notifyResend(item);
            final SmsMessageItem smsItem = (SmsMessageItem) item;
            final Sticker sticker = smsItem.getSticker();
            if (sticker != null) {
                sendSticker(sticker);
            } else {
                sendText(item.getText());
            }
            return;
        }
        final SendMode mode = getSendMode();
        if (mode == SendMode.JOYN) {
            resendJoyn(item);
        } else if (mode == SendMode.QUEUE_JOYN) {
            resendQueued(item);
        } else {
            throw new IllegalStateException("resending chat message is possible only in JOYN and QUEUE_JOYN mode");
        }
    }

    /**
     * The finally block posts code 7 to the activity whether the resend succeeded or failed.
     */
    private void resendJoyn(final ChatMessageItem item) {
        try {
            resendSdkMessage(item);
        } catch (JibeServiceException e) {
            Log.e(TAG, "Jibe service exception while sending chat message:" + e);
            Analytics.logException(e);
        } finally {
            activity.postEmptyMessage(7);
        }
    }

    private static void resendQueued(final ChatMessageItem item) {
        final MessageQueue queue = MessageQueue.getInstance();
        queue.retryItem(item);
    }

    /**
     * Wraps the single item in a list and posts it to the activity with code 25.
     */
    private void notifyResend(final ChatMessageItem item) {
        ArrayList<ChatMessageItem> items = new ArrayList<ChatMessageItem>(Arrays.asList(item));
        activity.postObjectMessage(25, items);
    }

    /**
     * Items in state 0 or 1 are marked RESENT and kept; any other state deletes the row and posts
     * a resend. Sticker items send their fallback text, and the text always goes as SMS whatever
     * the current mode.
     */
    public final void resendAsSms(final ChatMessageItem item) {
        Log.d(TAG, "Resending as SMS: " + item);
        final HistoryStore database = JibeApplication.getInstance().getHistoryStore();
        final int state = item.getState();
        final boolean needNotifyResend = state != 0 && state != 1;
        if (needNotifyResend) {
            Log.d(TAG, "Delete item from db before resending as SMS: " + item);
            database.deleteById(item.getId());

            notifyResend(item);
        } else {
            Log.d(TAG, "Set as RESENT: " + item);
            item.setResendState(ChatMessageItem.ResendAsSmsState.RESENT);
            database.markResent(item);
        }
        String text;
        if (item instanceof StickerItem) {
            text = ((StickerItem) item).getFallbackText(activity);
        } else {
            text = item.getText();
        }
        sendSms(text);
    }

    /**
     * Audio and video capture get mmsMode true unless the mode is JOYN or QUEUE_JOYN and joyn is
     * reachable; image capture keeps its handle in pendingShare, and categories not listed do
     * nothing.
     */
    public final void launchShareCategory(final ShareCategory category) {
        validateSendMode();

        switch (category) {
        case CONTACT:
            ShareActions.shareContact(getActivity());
            break;
        case FILE:
            ShareActions.pickFile(getActivity());
            break;
        case AUDIO_CAPTURE: {
            final Bundle bundle = new Bundle();
            bundle.putBoolean("jibe.intent.extra.mmsMode", !isJoynOrQueue());
            ShareActions.recordAudio(getActivity(), bundle);
            break;
        }
        case VIDEO_CAPTURE: {
            final Bundle bundle = new Bundle();
            bundle.putBoolean("jibe.intent.extra.mmsMode", !isJoynOrQueue());
            ShareActions.recordVideo(getActivity(), bundle);
            break;
        }
        case IMAGE_CAPTURE:
            pendingShare = ShareActions.captureImage(getActivity());
            break;
        case IMAGE_GALLERY:
            ShareActions.pickImagesAndVideos(getActivity());
            break;
        case VIDEO_GALLERY:
            ShareActions.pickVideos(getActivity());
            break;
        case LOCATION_PUSH:
            ShareActions.shareLocation(getActivity());
            break;

        }
    }

    private boolean isJoynOrQueue() {
        final SendMode mode = getSendMode();
        return (mode == SendMode.JOYN || mode == SendMode.QUEUE_JOYN) && isJoynReachable();
    }

    /**
     * The history is stored before the async page load begins, so hasHistory stays false until the
     * initial load finishes.
     */
    public final void loadHistory(CommunicationHistory.HistoryListener listener) {
        final CommunicationHistory history = createHistory(listener);
        setHistory(history);
        history.loadPageAsync();
    }

    /**
     * Replaces the history by a new one read from the stores, as loadHistory reads it.
     */
    public final void reloadHistory(CommunicationHistory.HistoryListener listener) {
        // The observer is removed before release; history must already exist from loadHistory, or
        // release throws a NullPointerException.
        if (history instanceof ChatHistoryLoader) {
            MessageStore.unregisterObserver((ChatHistoryLoader) history);
        }
        history.release();
        loadHistory(listener);
    }

    /**
     * extras must be non-null.
     */
    public boolean isNewChat(final Bundle extras) {
        return !extras.getBoolean(EXTRA_SAME_CHAT, false);
    }

    /**
     * Only the forced mode is adjusted; the base mode stays unchanged. Example: forced SMS with
     * preview media becomes MMS, and forced MMS with no media becomes SMS. messageInput is read
     * only when SMS or MMS is forced.
     */
    public void updateSendMode() {
        if (forcedSendMode == SendMode.JOYN && !AppUtils.isImsRegistered()) {
            forcedSendMode = SendMode.QUEUE_JOYN;
        } else if (forcedSendMode == SendMode.QUEUE_JOYN && AppUtils.isImsRegistered()) {
            forcedSendMode = SendMode.JOYN;
        } else if (forcedSendMode == SendMode.SMS && messageInput.hasPreviewMedia()) {
            forcedSendMode = SendMode.MMS;
        } else if (forcedSendMode == SendMode.MMS && !messageInput.hasPreviewMedia()) {
            forcedSendMode = SendMode.SMS;
        }

        Log.d(TAG, "updateSendMode; mForcedSendMode: " + forcedSendMode + "; isMeConnected: " + AppUtils.isImsRegistered()
                + "; isSdkEnabled: "
                + UserPreferences.isSdkEnabled());
    }

    /**
     * A sticker-capable chat sends the sticker's XML in JOYN, after a network check, or in
     * QUEUE_JOYN, and throws in any other mode. Otherwise the fallback text goes through sendText,
     * which may return false. Analytics, recents and reporting run only when sent is true.
     */
    public final boolean sendSticker(final Sticker sticker) {
        boolean sent = true;
        if (isStickerCapable()) {
            final StickerMessage message = new StickerMessage(sticker.toXml());
            final SendMode mode = getSendMode();
            switch (mode) {
            case JOYN:
                if (!AppUtils.isNetworkConnected(getActivity())) {
                    AppUtils.showOopsDialog(getActivity());
                    return false;
                }
                sendChatMessage(message);
                break;
            case QUEUE_JOYN:
                sendSdkMessage(message);
                break;
            default:
                throw new IllegalStateException("can't send actual sticker while in send mode " + mode);
            }
        } else {
            sent = sendStickerFallback(sticker);
        }
        if (sent) {
            logStickerSent(sticker);
            RecentsManager.getStickerRecents().addItem(sticker);
            notifyStickerSent(sticker);
        }
        return sent;
    }

    /**
     * Looks up the catalog category by the sticker's category key and reports the asset only for a
     * pack category that has a publisher.
     */
    private void notifyStickerSent(final Sticker sticker) {
        final String num = AppUtils.joinArray(getPhoneNumbers());
        final SwyftAnalytics packAnalytics = SwyftAnalytics.getInstance();
        final StickerCategory category = StickerCatalogManager.getInstance().getCatalog().getCategoryByKey(sticker.getCategory().key);
        if (packAnalytics.isStickerPack(category.getKey()) && category.getPublisher() != null) {
            packAnalytics.reportAssetEvent(num, category.getPublisher().getReference(), category.getExternalRef(),
                    sticker.getReference());
        }
    }

    /**
     * Same queue handling as sendChatMessage, but on the location path and with no draft clearing.
     */
    public final void sendLocation(final LocationInformation location) {
        final Executor executor = JibeApplication.getInstance().getNetworkExecutor();
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    final MessageQueue queue = MessageQueue.getInstance();
                    if (MessageQueue.hasPendingItems()) {
                        sendLocationMessage(location);
                        queue.resendPendingMessages();
                    } else {
                        sendLocationJoyn(location);
                    }
                } catch (JibeServiceException e) {
                    Log.e(TAG, "Jibe service exception while sending chat message:" + e);
                    Analytics.logException(e);
                }
            }
        };
        executor.execute(r);
    }

    /**
     * The sticker's fallback is formatted into a localized string and sent like typed text, so the
     * current mode and text validation apply.
     */
    private boolean sendStickerFallback(final Sticker sticker) {
        return sendText(activity.getString(R.string.sticker_fallback_text, sticker.getFallback()));
    }

    private void logStickerSent(final Sticker sticker) {
        logStickerAnalytics(sticker, getStickerSource());
    }

    /**
     * The same four parameters are logged under the source event and under the generic sticker
     * event, then one activity point is added.
     */
    private static void logStickerAnalytics(final Sticker sticker, final String source) {
        final Map<String, String> params = new HashMap<String, String>(3);
        params.put("messaging_sticker_id", String.valueOf(sticker.getId()));
        params.put("messaging_sticker_key", String.valueOf(sticker.getKey()));
        final Sticker.Category category = sticker.getCategory();
        params.put("messaging_sticker_category_id", String.valueOf(category.id));
        params.put("messaging_sticker_category_key", String.valueOf(category.key));
        Analytics.logEventWithParams(source, params);
        Analytics.logEventWithParams("messaging_sticker_send", params);
        UserPreferences.incrementActivityPoints(1);
    }

    /**
     * Only SMS and MMS modes need it, and only while this app is not the default SMS app.
     */
    public final boolean isMmsFallbackNeeded() {
        switch (getSendMode()) {
        case MMS:
        case SMS:
            return !DefaultSmsApp.isDefaultSms();
        }
        return false;
    }

    /**
     * False while history is null or its first load is still pending.
     */
    public final boolean hasHistory() {
        return history != null && !history.isInitialLoadPending();
    }

    protected final BaseActionBarActivity getActivity() {
        return activity;
    }

    /**
     * Calls, video sharing and sessions count as session items; every other type does not.
     */
    protected static boolean isSessionItem(final CommunicationItem item) {
        switch (item.getType()) {
        case CALL:
        case VIDEO_SHARING:
        case SESSION:
            return true;
        }
        return false;
    }

    /**
     * The max count is one less than the max group size; e.g. a size of 10 allows 9 picks.
     * Subclass extras are added last, so they replace any matching keys set here.
     */
    protected final Intent createContactPickerIntent() {
        final Intent pick = new Intent(activity, ContactPickerActivity.class);
        final int maxCount = AppServices.getInstance().getMaxGroupSize() - 1;
        pick.putExtra("jibe.listChoiceMode", 2);
        pick.putExtra("jibe.smartContacts", true);
        pick.putExtra("jibe.isStartedForResult", true);
        pick.putExtra("jibe.maxContactCount", maxCount);
        pick.putExtras(getExtras());
        return pick;
    }

    /**
     * The parcelable share result becomes a contact preview in the input.
     */
    public final void handleContactIntent(final Intent intent) {
        final ShareHelperResult data = intent.getParcelableExtra("jibe.intent.extra.share.data");
        messageInput.addPreview(MediaType.CONTACT, data);
    }

    public final void handleLocationIntent(final Intent intent) {
        final LocationInformation locationInformation = intent.getParcelableExtra("location_info");
        messageInput.addPreview(MediaType.LOCATION, locationInformation);
    }

    /**
     * The update runs on the network executor, not the caller's thread.
     */
    public final void deleteHistory() {
        final Executor networkExecutor = JibeApplication.getInstance().getNetworkExecutor();
        final HistoryStore database = JibeApplication.getInstance().getHistoryStore();
        networkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                database.updateSessionState(sessionId);
            }
        });
    }

    public void onAttachView() {
    }

    public void onDetachView() {
    }

    public boolean isActivityDestroyed() {
        return activity.isDrawerEnabled();
    }

    /**
     * Each result becomes a preview of its own type, in list order.
     */
    public final void addShareResults(final List<ShareHelperResult> shareResults) {
        for (ShareHelperResult result : shareResults) {
            addShareResult(result);
        }
    }

    public final void addShareResult(final ShareHelperResult result) {
        messageInput.addPreview(result.getType(), result);
    }

    /**
     * File previews the user accepted in the size-warning dialog; canSendFiles skips them on the
     * next pass. Cleared after sendItems and on release.
     */
    private final List<PreviewItemView.PreviewItemData> pendingPreviews = new ArrayList<PreviewItemView.PreviewItemData>();

    /**
     * A chat needing a single contact prompts to unblock its first number, and a missing default
     * SMS role shows that dialog; both return false. Joyn modes and MMS return true only once
     * sending is started, and other modes log and return false.
     */
    public final boolean sendPreviews(final List<PreviewItemView.PreviewItemData> items, final ShareCallback callback) {
        if (requiresSingleContact()) {
            final String number = getPhoneNumbers()[0];
            BlockedContactsManager.getInstance().unblockWithPrompt(activity, number);
            return false;
        }
        if (isMmsFallbackNeeded()) {
            DefaultSmsApp.showDefaultSmsDialog(activity);
            return false;
        }
        switch (getSendMode()) {
        case JOYN:
        case QUEUE_JOYN:
            if (!canSendFiles(items)) {
                return false;
            }
            sendItems(items, callback);
            return true;
        case MMS:
            if (!canSendAsMms(items)) {
                return false;
            }
            sendMmsSlideshow(items);
            return true;
        default:
            Log.e(TAG, "Multipart message cannot be sent. Current send mode is " + getSendMode());
            return false;
        }
    }

    /**
     * Incompatible items and videos over the MMS size limit each show a toast and return false.
     */
    public final boolean canSendAsMms(List<PreviewItemView.PreviewItemData> items) {
        if (!MmsUtils.isMmsCompatible(items)) {
            Toast.makeText(activity, R.string.file_cannot_be_sent_as_mms, Toast.LENGTH_SHORT).show();
        } else if (totalVideoSize(items) > MmsLimits.getMaxMessageSize()) {
            Toast.makeText(activity, R.string.mms_video_size_exceeded, Toast.LENGTH_SHORT).show();
        } else {
            return true;
        }
        return false;
    }

    /**
     * Only VIDEO items count, sized from their send paths. Example: videos of 300 KB and 400 KB
     * total 700 KB, compared in canSendAsMms with the max message size.
     */
    private static long totalVideoSize(final List<PreviewItemView.PreviewItemData> items) {
        long totalSize = 0l;
        for (PreviewItemView.PreviewItemData item : items) {
            if (item.type == MediaType.VIDEO) {
                final ShareHelperResult result = (ShareHelperResult) item.data;
                totalSize += FileUtils.getFileSize(result.getSendPath());
            }
        }
        return totalSize;
    }

    /**
     * Two passes: the first sends TEXT items and any captions as queued text and collects
     * attachments, the second sends the attachments, so texts go first.
     */
    private void sendItems(List<PreviewItemView.PreviewItemData> previews, final ShareCallback callback) {
        onAttachView();

        // send all text content first
        final List<PreviewItemView.PreviewItemData> attachments = new ArrayList<PreviewItemView.PreviewItemData>();
        for (PreviewItemView.PreviewItemData preview : previews) {
            switch (preview.type) {
            case LOCATION:
                // When location share is supported the location stays an attachment; otherwise it
                // is sent now as formatted text and is not kept.
                if (supportsLocationShare()) {
                    break;
                } else {
                    sendLocationPreview(preview);
                    continue;
                }
            case IMAGE:
            case VIDEO:
            case AUDIO:
            case CONTACT:
            case FILE:
                break;
            case TEXT:
                queueTextMessage(preview.text);
                continue;
            default:
                // Any preview type not handled here throws.
                throw new IllegalArgumentException("Unexpected type: " + preview.text);
            }
            if (!TextUtils.isEmpty(preview.text)) {
                queueTextMessage(preview.text);
            }
            attachments.add(preview);
        }

        // send the attachments next
        for (PreviewItemView.PreviewItemData preview : attachments) {
            switch (preview.type) {
            case LOCATION:
                final LocationInformation location = (LocationInformation) preview.data;
                sendLocationMessage(location);
                break;
            case IMAGE:
            case AUDIO:
            case CONTACT:
            case FILE:
                sendShareResult((ShareHelperResult) preview.data, callback);
                break;
            case VIDEO:
                final ShareHelperResult result = (ShareHelperResult) preview.data;
                // Videos needing scaling go through sendVideo; the rest are sent as plain share
                // results.
                if (result.isScalingRequired()) {
                    sendVideo(result);
                } else {
                    sendShareResult(result, callback);
                }
                break;
            default:
                throw new IllegalArgumentException("Unexpected type: " + preview.type);
            }
        }
        // Accepted previews are forgotten once the batch is sent.
        pendingPreviews.clear();
    }

    /**
     * Combines the location and the preview's text into one text message.
     */
    private void sendLocationPreview(PreviewItemView.PreviewItemData preview) {
        if (preview.type == MediaType.LOCATION) {
            final LocationInformation location = (LocationInformation) preview.data;
            queueTextMessage(MapsIntents.formatLocationWithText(location, preview.text));
        }
    }

    /**
     * Joyn-capable chats send through sendResultAsJoyn, which does not take the callback; other
     * chats pass it to sendFile.
     */
    public final void sendShareResult(final ShareHelperResult result, final ShareCallback callback) {
        // A forwarded file holds its MIME type in filePath (fromFileTransferItem); it is sent from
        // its real path, which gives its type again.
        result.setFilePath(result.getSendPath());
        if (isJoynCapable()) {
            sendResultAsJoyn(result);
        } else {
            sendFile(result, callback);
        }
    }

    /**
     * Checks only FILE previews not yet accepted. Over the max size shows a dialog and returns
     * false; over the warn size shows a confirm dialog and returns false at once, so later files
     * are checked on the next pass.
     */
    private boolean canSendFiles(final List<PreviewItemView.PreviewItemData> previews) {
        for (final PreviewItemView.PreviewItemData preview : previews) {
            switch (preview.type) {
            case FILE:
                if (!pendingPreviews.contains(preview)) {
                    final ShareHelperResult shareResult = (ShareHelperResult) preview.data;
                    final String path = shareResult.getSendPath();
                    final long size = new File(path).length();
                    switch (FileTransferStarter.checkFileSize(size)) {
                    case OVER_MAX:
                        FileTransferStarter.createMaxSizeDialog(activity, path, size).show();
                        return false;
                    case OVER_WARN:
                        FileTransferStarter.createOverWarnDialog(activity, path, size, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // Accepting remembers the preview and declining removes it from
                                // the list and the input; either way the list is posted with code
                                // 26 so dispatchMessage sends it again.
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    pendingPreviews.add(preview);
                                } else {
                                    previews.remove(preview);
                                    messageInput.removePreviewsWithData(preview);
                                }
                                Message.obtain(handler, 26, previews).sendToTarget();
                            }
                        }).show();
                        return false;
                    default:
                        continue;
                    }
                }
            }
        }
        return true;
    }
}
