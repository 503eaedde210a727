/*
 * Holds the state of a group conversation screen, which is either an RCS (joyn) group chat
 * addressed by session ID or an SMS/MMS group addressed by a contact list and message thread. The
 * joyn flag, fixed at construction, picks the branch in most methods: history source, member
 * numbers, send mode, maximum length, title and viewer launch. Outgoing messages, files and
 * locations mostly go through the shared MessageQueue, keyed by the joined member numbers with the
 * member count as the pending count, followed by a resend of pending items. queueTextMessage
 * registers this object as a CommunicationListener and may first start a new group session;
 * release undoes the listener and history-observer registrations.
 */
package st.jibe.sca.activity.chat;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import st.jibe.sca.R;
import st.jibe.sca.listener.CommunicationListener;
import st.jibe.sca.activity.BaseActionBarActivity;
import st.jibe.sca.activity.ChatMembersActivity;
import st.jibe.sca.activity.share.ShareHelperResult;
import st.jibe.sca.activity.viewer.ChatViewerHistoryType;
import st.jibe.sca.app.AppServices;
import st.jibe.sca.app.UserPreferences;
import st.jibe.sca.jsc.dataprovider.history.model.ChatHistoryLoader;
import st.jibe.sca.jsc.dataprovider.history.model.ChatMessageItem;
import st.jibe.sca.jsc.dataprovider.history.model.CommunicationHistory;
import st.jibe.sca.jsc.dataprovider.history.model.CommunicationItem;
import st.jibe.sca.jsc.dataprovider.history.model.GroupChatHistoryLoader;
import st.jibe.sca.jsc.dataprovider.history.model.SmsMmsGroupHistory;
import st.jibe.sca.manager.CommunicationManager;
import st.jibe.sca.mms.ContactList;
import st.jibe.sca.mms.MessageStore;
import st.jibe.sca.sharing.ShareCallback;
import st.jibe.sca.sharing.group.GroupFileShareTask;
import st.jibe.sca.util.Analytics;
import st.jibe.sca.util.chat.GroupChatUtils;
import st.jibe.sca.util.chat.MessageQueue;
import st.jibe.sca.util.chat.MessageSender;
import st.jibe.sca.util.chat.RetryScheduler;
import st.jibe.sca.util.contact.BlockedContactsManager;
import st.jibe.sca.util.contact.ContactInfo;
import st.jibe.sca.util.helpers.AppUtils;
import st.jibe.sca.util.helpers.ViewerLauncher;
import st.jibe.sca.views.MessageTextView;
import st.jibe.sdk.client.JibeServiceException;
import st.jibe.sdk.client.chatsession.ChatSessionServiceResult;
import st.jibe.sdk.client.chatsession.message.ChatMessage;
import st.jibe.sdk.client.group.GroupInfo;
import st.jibe.sdk.client.group.UserInfo;
import st.jibe.sdk.client.locationsharing.LocationInformation;
import st.jibe.sdk.client.profile.RcsProfileService;

public class GroupChatState extends ChatActivityState implements CommunicationListener {
    private static final String TAG2 = GroupChatState.class.getCanonicalName();

    /**
     * Last text given to queueTextMessage; it becomes the subject of a newly started session and
     * is passed to file shares. getSubject does not return it.
     */
    private String subject;
    /**
     * True for an RCS group chat, false for an SMS/MMS group; never changed after construction.
     */
    private boolean joyn;
    /**
     * Reported by isLeftGroup; it also disables isSmsEnabled and is passed to the members screen.
     */
    private boolean left;

    public GroupChatState(BaseActionBarActivity activity, long sessionId, ContactList contactList,
            MessageStore mmsSender, boolean joyn, boolean left) {
        super(activity, sessionId, Type.GROUP, contactList, mmsSender);
        this.joyn = joyn;
        this.left = left;
    }

    @Override
    public final CommunicationHistory createHistory(CommunicationHistory.HistoryListener listener) {
        CommunicationHistory history;
        if (isJoynChat()) {
            history = new GroupChatHistoryLoader(getActivity(), listener, getSessionId());
        } else {
            // getMmsSender returns null for joyn chats, so the thread ID is only read in this
            // non-joyn branch.
            MessageStore mmsSender = getMmsSender(getActivity());
            history = new SmsMmsGroupHistory(getActivity(), listener, contacts, mmsSender.getThreadId());
            // release undoes this registration for histories that are ChatHistoryLoader instances.
            MessageStore.registerObserver((SmsMmsGroupHistory) history);
        }
        return history;
    }

    private boolean isSendModeForced() {
        // True only for a joyn chat with at least one contact and no session yet; for example,
        // joyn with three contacts and session ID 0 gives true, and session ID 42 gives false.
        return isJoynChat() && !contacts.isEmpty() && validateSendMode();
    }

    // A session ID of zero or below means no group chat session exists yet
    private boolean validateSendMode() {
        long sessionId = getSessionId();
        return sessionId <= 0;
    }

    public final void queueTextMessage(String text) {
        // The field is set before any session start so the new session uses this text as its
        // subject.
        subject = text;
        // The listener stays registered until release unregisters it.
        CommunicationManager.registerListener(this);
        CommunicationManager cm = CommunicationManager.getInstance();

        if (isSendModeForced()) {
            long sessionId = getSessionId();
            String forcedNewSessionReason;
            forcedNewSessionReason =
                    "Session ID " + sessionId
                            + " is not a known group chat. Need to create a new group chat session";
            try {
                // The new session's ID is adopted only on success; otherwise the ID stays at zero
                // or below, so the next call tries to start a session again.
                ChatSessionServiceResult newChatSession = cm.startGroupChatSession(subject, getPhoneNumbers());
                if (newChatSession.succeeded()) {
                    setSessionId(newChatSession.getSessionId());
                }
            } catch (JibeServiceException e) {
                Log.w(TAG2, "Unable to start group chat", e);
                Analytics.logException(e);
            }
        }

        // Posted on every call, whether or not a session was started.
        getActivity().postEmptyMessage(12);
    }



    @Override
    public final boolean isNewChat(Bundle savedInstanceState) {
        // All three must hold: the base check, a conference flag in the saved state, and a saved
        // session ID equal to the current one.
        return super.isNewChat(savedInstanceState) && GroupChatUtils.isConference(savedInstanceState)
                && GroupChatUtils.getSessionIdFromExtras(savedInstanceState) == getSessionId();
    }

    @Override
    public final boolean canAddParticipants() {
        // Returns whether any current member number is on the blocked list.
        String[] phoneNumbers = getPhoneNumbers();
        BlockedContactsManager blockManager = BlockedContactsManager.getInstance();
        return blockManager.containsBlocked(phoneNumbers);
    }

    @Override
    public final void release() {
        // The observer is removed before the listener and the base release run.
        CommunicationHistory history = getHistory();
        if (history instanceof ChatHistoryLoader) {
            MessageStore.unregisterObserver((ChatHistoryLoader) history);
        }
        CommunicationManager.unregisterListener(this);
        super.release();
    }

    /**
     * Asks CommunicationManager to add the numbers to the current session; a false result is only
     * logged, and service errors reach the caller as JibeServiceException.
     */
    public final void addUsers(String[] newUsers) throws JibeServiceException {
        if (newUsers == null || newUsers.length == 0) {
            Log.w(TAG2, "Cannot add users, list is empty.");
        }

        boolean success = CommunicationManager.getInstance().addUsersToChat(getSessionId(), newUsers);
        if (!success) {
            Log.w(TAG2, "Failed to add users to chat");
            return;
        }
    }

    @Override
    public final boolean isLeftGroup() {
        return left;
    }

    @Override
    public final int getMaxMessageLength() {
        int maxLength;
        // Joyn chats read the limit from the RCS profile; if that call throws, the base class
        // length is used.
        if (isJoynChat()) {
            RcsProfileService rcsProfile = AppServices.getInstance().getProfileService();
            try {
                maxLength = rcsProfile.getGroupChatMaximumMessageSize();
            } catch (JibeServiceException e) {
                Log.w(TAG2, "Couldn't retrieve maximum message size, using unlimited size as a fallback.", e);
                Analytics.logException(e);
                maxLength = super.getMaxMessageLength();
            }
        } else {
            // Fixed limit for SMS/MMS group messages
            maxLength = 1024;
        }
        return maxLength;
    }

    @Override
    public final void bindMessageView(MessageTextView title, MessageTextView info, View notificationsOff,
            boolean notifierUpdate) {
        // On a notifier update the count comes from the live group info for the session; otherwise
        // it is the length of getPhoneNumbers.
        int usersCount;
        if (notifierUpdate) {
            GroupInfo groupInfo = GroupChatUtils.getGroupInfo(getSessionId());
            usersCount = groupInfo.getUsers().size();
        } else {
            usersCount = getPhoneNumbers().length;
        }

        String titleText = showOfflineNotice();
        String messageCount = AppUtils.getMembersCountText(getActivity(), usersCount);

        title.setIconifiedText(titleText);

        // The info line is hidden when the member-count text is empty.
        if (TextUtils.isEmpty(messageCount)) {
            info.setVisibility(View.GONE);
        } else {
            info.setIconifiedText(messageCount);
            info.setVisibility(View.VISIBLE);
        }

        // The muted indicator follows the per-session notification preference.
        if (UserPreferences.isGroupChatNotificationsMuted(getSessionId())) {
            notificationsOff.setVisibility(View.VISIBLE);
        } else {
            notificationsOff.setVisibility(View.GONE);
        }

        // With zero members a no-members notice is shown; otherwise hideMessageInput is called.
        if (usersCount == 0) {
            showNotice(R.string.offline_no_members, R.string.offline_no_members_info);
        } else {
            hideMessageInput();
        }
    }

    @Override
    public final void onSendReady() {
        Intent contactPickerIntent = new Intent(getActivity(), ChatMembersActivity.class);

        // Joyn chats take membership from the group service; SMS/MMS groups build it from the
        // local contact list.
        GroupInfo groupInfo = null;
        if (isJoynChat()) {
            groupInfo = GroupChatUtils.getGroupInfo(getSessionId());
        } else {
            groupInfo = isJoynReachable();
        }
        contactPickerIntent.putExtra("jibe.groupInfo", groupInfo);
        contactPickerIntent.putExtra("jibe.intent.extra.sessionid", getSessionId());
        contactPickerIntent.putExtra("jibe.isJoynChat", isJoynChat());
        contactPickerIntent.putExtra("jibe.groupIsLeft", isLeftGroup());
        // The members screen opens with request code 7 only when the group has at least one user.
        if (!groupInfo.getUsers().isEmpty()) {
            getActivity().startActivityForResult(contactPickerIntent, 7);
        }
    }

    /**
     * Builds a GroupInfo from the local contacts, copying each user ID and display name; no
     * service call is made.
     */
    private GroupInfo isJoynReachable() {
        GroupInfo joynInfo = new GroupInfo();
        for (ContactInfo contactInfo : contacts) {
            UserInfo userInfo = new UserInfo();
            userInfo.setUserId(contactInfo.getUserId());
            userInfo.setDisplayName(contactInfo.getDisplayName());
            joynInfo.addUser(userInfo);
        }
        return joynInfo;
    }

    @Override
    public final void onSessionClosed() {
        // Shows a toast when IMS is not registered or group chat is unavailable; otherwise it
        // opens the contact picker with the same request code 7 used by onSendReady.
        boolean imsRegistered = AppUtils.isImsRegistered();
        if (!imsRegistered) {
            Toast.makeText(getActivity(), R.string.group_chat_add_participant_offline, Toast.LENGTH_SHORT).show();
        } else {
            boolean available = AppServices.getInstance().isGroupChatAvailable();
            if (!available) {
                Toast.makeText(getActivity(), R.string.group_chat_not_available, Toast.LENGTH_SHORT).show();
            } else {
                Intent addContactsIntent = createContactPickerIntent();
                getActivity().startActivityForResult(addContactsIntent, 7);
            }
        }
    }

    @Override
    public final boolean isDeletable(CommunicationItem item) {
        // All four must hold: the chat is not stopped, the item is not a session item, it is a
        // group-chat item, and it belongs to this session.
        return !isStopped() && !isSessionItem(item) && item.isGroupChatItem()
                && item.getSessionId() == getSessionId();
    }

    @Override
    protected final Bundle getExtras() {
        Bundle extras = new Bundle();
        // Extras for the picker come from the live group membership for this session.
        GroupInfo groupInfo = GroupChatUtils.getGroupInfo(getSessionId());
        ChatContact[] selectedContacts = ChatContact.fromUserInfos(getActivity(), groupInfo.getUsers());
        // fromUserInfos yields exactly one contact per user, so this difference is zero.
        int unknownGroupMembersCount = groupInfo.getUsers().size() - selectedContacts.length;
        extras.putParcelableArray("jibe.selectedContacts", selectedContacts);
        // The class loader lets the ChatContact parcelables be unmarshalled when the bundle is
        // read back.
        extras.setClassLoader(ChatContact.class.getClassLoader());
        extras.putInt("jibe.unknownGroupMembersCount", unknownGroupMembersCount);
        extras.putBoolean("jibe.groupMembers", true);
        return extras;
    }

    @Override
    public final void updateSendMode() {
        // The base update runs first, then its send mode is replaced by one chosen from joyn
        // state.
        super.updateSendMode();
        setSendMode(isJoynChat() ? handleOfflineSend() : shouldQueueSms());
    }

    private SendMode shouldQueueSms() {

        // SMS is chosen only when there is no preview media and group MMS is disabled. Any media,
        // or group MMS enabled, gives MMS.
        return !messageInput.hasPreviewMedia()
                && !UserPreferences.isGroupMmsEnabled() ? SendMode.SMS : SendMode.MMS;
    }

    private static SendMode handleOfflineSend() {
        // A registered IMS connection sends directly as JOYN; without it the queued QUEUE_JOYN
        // mode is used.
        boolean registered = AppUtils.isImsRegistered();

        if (registered) {
            return SendMode.JOYN;
        }

        return SendMode.QUEUE_JOYN;
    }

    public final boolean isJoynChat() {
        return joyn;
    }

    /**
     * A joyn group is the RCS side of a group; an SMS/MMS group is not.
     */
    @Override
    public final boolean isRcsContact() {
        return isJoynChat();
    }

    @Override
    public final boolean isLocationEnabled() {
        return false;
    }

    @Override
    public final boolean isSessionValid() {
        long sessionId = getSessionId();
        return GroupChatUtils.isSessionLive(sessionId);
    }

    @Override
    public final boolean isJoynCapable() {
        return isJoynChat();
    }

    @Override
    public final void sendFile(ShareHelperResult shareResult, ShareCallback shareCallback) {
        new GroupFileShareTask(getActivity(), getSessionId(), subject, shareResult, shareCallback,
                showOfflineStatus()).start();
    }

    @Override
    public final void sendResultAsJoyn(ShareHelperResult shareResult) {
        String[] phoneNumbers = getPhoneNumbers();
        String groupId = AppUtils.joinArray(phoneNumbers);
        MessageQueue queue = MessageQueue.getInstance();
        queue.queueGroupFileTransfer(groupId, shareResult, getSessionId(), phoneNumbers.length);
        queue.resendPendingMessages();
    }

    @Override
    public final void sendLocationMessage(LocationInformation locationInfo) {
        String[] phoneNumbers = getPhoneNumbers();
        String groupId = AppUtils.joinArray(phoneNumbers);
        MessageQueue queue = MessageQueue.getInstance();
        queue.queueGroupLocationShare(groupId, locationInfo, getSessionId(), phoneNumbers.length);

        queue.resendPendingMessages();
    }

    @Override
    protected final void sendSdkMessage(ChatMessage chatMessage) {
        String[] phoneNumbers = getPhoneNumbers();
        String groupId = AppUtils.joinArray(phoneNumbers);
        int pending = phoneNumbers != null
                ? phoneNumbers.length
                : 0;

        MessageQueue queue = MessageQueue.getInstance();
        queue.queueGroupChatMessage(groupId, chatMessage, getSessionId(), pending);
        queue.resendPendingMessages();
    }

    /**
     * Sends immediately through MessageSender instead of the queue. Zero members raises
     * IllegalStateException, which is unchecked and so passes through sendMessage alongside
     * JibeServiceException.
     */
    private void sendChatMessage(ChatMessage chatMessage) throws JibeServiceException {
        String[] phoneNumbers = getPhoneNumbers();
        String groupId = AppUtils.joinArray(phoneNumbers);
        int pending = phoneNumbers != null
                ? phoneNumbers.length
                : 0;
        if (pending == 0) {
            throw new IllegalStateException(
                    "Cannot send any messages when no members in the group chat");
        } else {
            MessageSender.sendGroupMessage(groupId, chatMessage, getSessionId(), pending);
        }
    }

    @Override
    public final String getSubject() {
        String subject = null;
        Set<String> blocked = BlockedContactsManager.getInstance().getBlockedAddresses();
        if (!blocked.isEmpty()) {
            String[] addresses = getPhoneNumbers();
            List<String> list = new ArrayList<String>();
            for (String address : addresses) {
                if (blocked.contains(address)) {
                    ContactInfo contactInfo = ContactInfo.fromAddress(address);
                    list.add(contactInfo.getDisplayName());
                }
            }
            if (list.size() > 0) {
                // The plural form is picked by the blocked count, so two blocked members use the
                // plural string with count 2.
                String joined = AppUtils.joinWithLimit(list, 50);
                Resources resources = getActivity().getResources();
                String format = resources.getQuantityString(R.plurals.blocked_contacts_overlay_message_format,
                        list.size(), joined);
                subject = format;
            }
        }
        return subject;
    }

    @Override
    public final String[] getPhoneNumbers() {
        String[] numbers = null;
        if (isJoynChat()) {
            numbers = GroupChatUtils.getGroupUserIds(getSessionId());
        }
        return numbers == null || numbers.length == 0 ? contacts.getNumbers()
                : numbers;
    }

    @Override
    public final MessageStore getMmsSender(Context context) {
        return !isJoynChat() ? super.getMmsSender(context) : null;
    }

    @Override
    public final boolean onItemAdded(CommunicationItem item) {
        return item.getType() == CommunicationItem.Type.INVITE_COMPLETED;
    }

    @Override
    public final boolean onItemUpdated(CommunicationItem item) {
        return false;
    }

    @Override
    protected final void resendSdkMessage(ChatMessageItem item) throws JibeServiceException {
        MessageSender.resendGroupMessage(item, getSessionId());
    }

    @Override
    public final String getDisplayName() {
        return AppUtils.getUsersDisplayString(contacts.getNames());
    }

    @Override
    protected final void sendMessage(ChatMessage chatMessage) throws JibeServiceException {
        sendChatMessage(chatMessage);
    }

    @Override
    public final String[] getAddresses() {
        return contacts.getNumbers();
    }

    @Override
    public final boolean isSmsEnabled() {
        return isJoynChat() && !isLeftGroup() && AppUtils.isImsRegistered();
    }

    @Override
    public final void onRefresh() {
        final long sessionId = getSessionId();
        // Retries for the group are scheduled only while its session is live.
        if (GroupChatUtils.isSessionLive(sessionId)) {
            RetryScheduler.getInstance().retryGroup(sessionId);
        }
    }

    private int showOfflineStatus() {
        // Returns the member-number count, or 0 when the array is null.
        String[] numbers = getPhoneNumbers();
        return numbers != null
                ? numbers.length
                : 0;
    }

    @Override
    public final void onReconnect() {

    }

    @Override
    public final String getChatTitle() {
        return isJoynChat() ? String.valueOf(getSessionId())
                : AppUtils.joinArray(getPhoneNumbers());
    }

    @Override
    protected final boolean isStickerCapable() {
        return getSendMode().usesJoyn();
    }

    @Override
    protected final String getStickerSource() {
        final String source;
        // JOYN and QUEUE_JOYN share one source label; any other send mode throws.
        switch (getSendMode()) {
            case SMS:
                source = "messaging_sticker_group_sms_send";
                break;
            case JOYN:
                source = "messaging_sticker_group_chat_message_send";
                break;
            case MMS:
                source = "messaging_sticker_group_mms_send";
                break;
            case QUEUE_JOYN:
                source = "messaging_sticker_group_chat_message_send";
                break;
            default:
                throw new IllegalStateException("Unexpected SendMode " + getSendMode());
        }
        return source;
    }

    @Override
    public final boolean canForward() {
        return false;
    }

    @Override
    public final boolean isFileTransferAllowed() {
        return false;
    }

    @Override
    public final boolean isAttachmentAllowed() {
        return false;
    }

    @Override
    public final boolean isMmsEnabled() {
        return false;
    }

    @Override
    protected final void sendLocationJoyn(LocationInformation locationInfo) throws JibeServiceException {
        String[] phoneNumbers = getPhoneNumbers();
        String to = AppUtils.joinArray(phoneNumbers);
        CommunicationManager cm = CommunicationManager.getInstance();
        cm.pushLocationToGroup(to, getSessionId(), locationInfo, phoneNumbers.length);
    }

    @Override
    public final void sendVideo(ShareHelperResult shareResult) {
        String[] phoneNumbers = getPhoneNumbers();
        String to = AppUtils.joinArray(phoneNumbers);
        CommunicationManager cm = CommunicationManager.getInstance();
        cm.sendScaledVideo(to, getSessionId(), shareResult, phoneNumbers.length);
    }

    @Override
    public final void insertHistoryItem(LinkedList<CommunicationItem> historyItems, CommunicationItem item) {
        ChatViewerHistoryType type = getHistory().getViewerType();
        // Joyn chats open the viewer by session ID; SMS/MMS groups open it by contacts and MMS
        // thread ID.
        if (isJoynChat()) {
            ViewerLauncher.openChatHistory(getActivity(), type, getSessionId(), item, historyItems);
        } else {
            MessageStore mmsSender = getMmsSender(getActivity());
            ViewerLauncher.openChatHistoryWithContacts(getActivity(), type, contacts, mmsSender.getThreadId(), item,
                    historyItems);
        }
    }

    private String showOfflineNotice() {
        String subLine;
        // The sub-line is the group display name for joyn chats and the joined contact names
        // otherwise.
        if (isJoynChat()) {
            getActivity();
            String groupID = AppUtils.getGroupDisplayName(getSessionId());
            subLine = groupID;
        } else {
            String contactNames = AppUtils.joinContactNames(getActivity(), contacts);
            String noticetext = contactNames;
            subLine = noticetext;
        }
        return subLine;
    }

    @Override
    public final boolean isActivityDestroyed() {
        final boolean result;

        // When the base reports the activity destroyed, onResume runs before true is returned;
        // otherwise false is returned with no side effect.
        if (!super.isActivityDestroyed()) {
            result = false;
        } else {
            onResume();
            result = true;
        }

        return result;
    }

    @Override
    public final boolean isEditable() {
        return true;
    }

    @Override
    public final void refreshSendMode() {
        // After the base refresh, the input is marked as supporting file transfer.
        super.refreshSendMode();
        messageInput.setFileTransferSupported(true);
    }

}
