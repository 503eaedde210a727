/*
 * Holds the state and behaviour of a chat with a single contact, built on ChatActivityState, where
 * nearly every lookup is keyed on the address of the first entry in contacts. The constructor
 * creates a capabilities cache for that address, registers a contact-change listener and restores
 * the preferred chat session; release undoes those registrations before the base teardown.
 * updateSendMode chooses among JOYN, QUEUE_JOYN, SMS, MMS and NONE in a fixed priority order, and
 * the sticker, forwarding and file-transfer checks read the chosen mode back. Outgoing files, chat
 * messages and locations are queued on MessageQueue followed by resendPendingMessages. Direct
 * sends and resends reuse the current session when GroupChatUtils reports it active; otherwise
 * they start a new session and store the id it returns.
 */
package st.jibe.sca.activity.chat;

import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.util.LinkedList;

import st.jibe.sca.R;
import st.jibe.sca.activity.BaseActionBarActivity;
import st.jibe.sca.activity.ContactProfileActivity;
import st.jibe.sca.activity.StartNewConversationActivity;
import st.jibe.sca.activity.share.ShareHelperResult;
import st.jibe.sca.activity.viewer.ChatViewerHistoryType;
import st.jibe.sca.app.FeatureSupport;
import st.jibe.sca.app.AppServices;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.app.UserPreferences;
import st.jibe.sca.jsc.dataprovider.history.model.ChatMessageItem;
import st.jibe.sca.jsc.dataprovider.history.model.CommunicationHistory;
import st.jibe.sca.jsc.dataprovider.history.model.CommunicationItem;
import st.jibe.sca.jsc.dataprovider.history.model.OneToOneHistory;
import st.jibe.sca.manager.CommunicationManager;
import st.jibe.sca.mms.ContactList;
import st.jibe.sca.mms.MessageStore;
import st.jibe.sca.sharing.ShareCallback;
import st.jibe.sca.sharing.InitializeJoynFileTransferTask;
import st.jibe.sca.util.Analytics;
import st.jibe.sca.util.ContactCapabilities;
import st.jibe.sca.util.ContactCapabilitiesCache;
import st.jibe.sca.util.DateFormatter;
import st.jibe.sca.util.DeviceUtils;
import st.jibe.sca.util.IntentUtils;
import st.jibe.sca.util.contact.BlockedContactsManager;
import st.jibe.sca.util.contact.ContactInfo;
import st.jibe.sca.util.chat.GroupChatUtils;
import st.jibe.sca.util.chat.MessageQueue;
import st.jibe.sca.util.chat.MessageSender;
import st.jibe.sca.util.chat.RetryScheduler;
import st.jibe.sca.util.helpers.AppUtils;
import st.jibe.sca.util.helpers.DefaultSmsApp;
import st.jibe.sca.util.platform.TelephonyUtils;
import st.jibe.sca.util.helpers.ViewerLauncher;
import st.jibe.sca.views.MessageTextView;
import st.jibe.sdk.client.JibeServiceException;
import st.jibe.sdk.client.chatsession.ChatSessionServiceResult;
import st.jibe.sdk.client.chatsession.message.ChatMessage;
import st.jibe.sdk.client.locationsharing.LocationInformation;
import st.jibe.sdk.client.profile.RcsProfileService;

/**
 * Defines the state of a 1 to 1 chat conversation.
 *
 */
public class OneToOneChatActivityState extends ChatActivityState {

    /**
     * Tag for the warning logged when the profile service cannot report a maximum message size.
     */
    private static final String logTag = OneToOneChatActivityState.class.getCanonicalName();

    /**
     * Created for getAddress() in the constructor, started there and destroyed in release; the
     * capability, last-activity and chat checks in this class all query it for the same single
     * address.
     */
    private ContactCapabilitiesCache contactStateManager;

    /**
     * Recomputed from BlockedContactsManager for the contact's address in the constructor and in
     * onContactChanged; requiresSingleContact and canAddParticipants return it.
     */
    boolean joynEnabled;
    // when set, decorateTextView leaves the last-activity view untouched
    boolean timestampHidden;

    /**
     * Formats the contact's last-activity time in bindTitleView.
     */
    private DateFormatter dateFormatter;

    /**
     * Registered in the constructor and removed in release, so it only reacts while this state is
     * alive.
     */
    private final ContactInfo.ContactChangeListener contactChangeListener = new ContactInfo.ContactChangeListener() {
        @Override
        public void onContactUpdated(ContactInfo contact) {
            // Changes to contacts outside this conversation are ignored, so only relevant updates
            // post a message to the activity.
            if (contacts.contains(contact)) {
                getActivity().postEmptyMessage(12);
            }
        }
    };

    /**
     * Creates the state for a one-to-one conversation.
     *
     * @param activity Activity to bind to
     * @param contacts Selected contacts for this session
     * @param sessionId Destination session to display/manipulate
     * @param sessionUpdates Message store of the conversation
     * @param statusUpdates Capabilities update listener
     */
    public OneToOneChatActivityState(BaseActionBarActivity activity, ContactList contacts,
            long sessionId, MessageStore sessionUpdates,
            ContactCapabilitiesCache.CapabilitiesListener statusUpdates) {

        // Must run first: the base stores contacts, and getAddress below reads contacts.get(0).
        super(activity, sessionId, Type.ONE_TO_ONE, contacts, sessionUpdates);

        // The cache is tied to the one address of this conversation and is given the caller's
        // listener for capability updates.
        contactStateManager = new ContactCapabilitiesCache(activity.getActivity(), statusUpdates,
                getAddress());

        contactStateManager.startListening();
        dateFormatter = new DateFormatter(activity.getActivity());

        // Read before restoreSession so the flag is already set when the session state is first
        // established.
        joynEnabled = BlockedContactsManager.getInstance().isBlocked(getAddress());
        ContactInfo.addContactChangeListener(contactChangeListener);

        // Runs last, after the cache and listener exist, and leaves the session id at either a
        // live session or 0.
        restoreSession();
    }

    /**
     * The first contact's address; with a single contact this identifies the conversation for the
     * queue, the session manager and the history store.
     */
    public String getAddress() {
        return contacts.get(0).getAddress();
    }

    @Override
    public CommunicationHistory createHistory(CommunicationHistory.HistoryListener sessionUpdates) {
        // The MMS store supplies the conversation id, so the history and the MMS thread share one
        // identifier.
        final MessageStore mmsSender = this.getMmsSender(getActivity());
        OneToOneHistory history = new OneToOneHistory(getActivity(), sessionUpdates,
                contacts, mmsSender.getConversationId());
        // Paired with unregisterHistory in release, whose cast relies on this method producing a
        // OneToOneHistory.
        MessageStore.registerHistory(history);
        return history;
    }

    /* Retrieve and attach backing session if it exists, otherwise clear session */
    private void restoreSession() {
        CommunicationManager sm = CommunicationManager.getInstance();
        // The preferred id can point to a session that has ended, hence the activity check before
        // it is adopted.
        long sessionId = sm.getPreferredChatSessionId(getAddress());

        // Make sure session is still valid and active
        if (GroupChatUtils.isSessionActive(sessionId)) {
            setSessionId(sessionId);
        } else {
            // 0 is stored when no active session exists, and sendMessage then starts a new one.
            setSessionId(0);
        }
    }

    @Override
    public boolean isNewChat(Bundle extras) {
        // All three must hold; TextUtils.equals also matches when both the userId extra and the
        // address are null.
        return super.isNewChat(extras)
                && !GroupChatUtils.isConference(extras)
                && TextUtils.equals(extras.getString("jibe.intent.extra.userId"), getAddress());
    }

    @Override
    public String[] getPhoneNumbers() {
        return contacts.getPhoneNumbers();
    }

    @Override
    public String[] getAddresses() {
        return contacts.getAddresses();
    }

    /**
     * @return the only contact's caller ID (phone number or username).
     */
    private String getPhoneNumber() {
        // Used both for the add-contact intent and for building ChatContact entries.
        return contacts.get(0).getPhoneNumber();
    }

    /**
     * Returns the capabilities of the contact this Chat Activity
     * belongs to. This method is useful to discover what kind of contents
     * are supported to send and to receive.
     * 
     * @return the capabilities of the contact this Chat Activity belongs to.
     */
    public ContactCapabilities getContactCapabilities() {
        return contactStateManager.getCapabilities(getAddress());
    }


    @Override
    public void clearTypingIndicator() {
        contactStateManager.startListening();
    }

    @Override
    public boolean requiresSingleContact() {
        return joynEnabled;
    }

    @Override
    public boolean isChatReadOnly() {
        if (!TextUtils.isEmpty(getAddress())
                && (DeviceUtils.isTablet() || isRcsContact())) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isSmsEnabled() {
        return !TextUtils.isEmpty(getAddress());
    }

    public boolean isSendEnabled() {
        return !TextUtils.isEmpty(getAddress());
    }

    @Override
    public boolean canAddParticipants() {
        return requiresSingleContact();
    }

    @Override
    public void onContactChanged() {
        joynEnabled = BlockedContactsManager.getInstance().isBlocked(getAddress());
    }

    @Override
    public void release() {
        // Cleanup order: history, listener and cache are released before super.release, so
        // subclass resources go first.
        MessageStore.unregisterHistory((OneToOneHistory) getHistory());
        ContactInfo.removeContactChangeListener(contactChangeListener);
        contactStateManager.destroy();
        super.release();
    }

    @Override
    public void onResume() {
        super.onResume();
        CommunicationManager sm = CommunicationManager.getInstance();
        // Joining happens before the preferred id is read; unlike restoreSession, this id is
        // stored without an isSessionActive check.
        sm.joinChatSessionsWithUser(this.getAddress());
        setSessionId(sm.getPreferredChatSessionId(getAddress()));
    }

    @Override
    public int getMaxMessageLength() {
        final AppServices appServices = AppServices.getInstance();
        final RcsProfileService profileService = appServices.getProfileService();
        // The size is asked for only while the profile service is connected; otherwise the base
        // class limit applies.
        if (profileService.isConnected()) {
            try {
                return profileService.getOne2OneChatMaximumMessageSize();
            } catch (JibeServiceException e) {
                // A service failure is logged and reported to Analytics, then control falls
                // through to the base class limit.
                Log.w(logTag, "Couldn't retrieve maximum message size, using unlimited " +
                        "size as a fallback.", e);
                Analytics.logException(e);
            }
        }
        return super.getMaxMessageLength();
    }

    @Override
    public void refreshInput() {
        getActivity().postEmptyMessage(17);
    }

    @Override
    public void bindMessageView(MessageTextView messageTextView,
                                MessageTextView subTextView,
                                View contactBorder,
                                boolean inGroupChat) {

        messageTextView.setIconifiedText(getSenderNameText());

        // The sub-text is hidden only outside group chat, while the contact border is hidden in
        // both cases.
        if (!inGroupChat) subTextView.setVisibility(View.GONE);
        contactBorder.setVisibility(View.GONE);
    }

    @Override
    public void onSendReady() {
        long contactId = contacts.get(0).getContactId();
        // A positive contact id means the contact is already stored, so its profile opens; 0 or a
        // negative id leads to the add-contact flow.
        if (contactId > 0) {
            // Existing contact
            Intent intent = new Intent(getActivity(), ContactProfileActivity.class);
            intent.putExtra("jibe.intent.extra.contactId", contactId);
            getActivity().startActivity(intent);
        } else {
            // Add to contacts
            Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
            intent.setData(ContactsContract.Contacts.CONTENT_URI);
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, getPhoneNumber());
            IntentUtils.startIntentIfResolvable(getActivity(), intent);
        }
    }

    @Override
    public void onSessionClosed() {
        // Logs the escalation event, then opens StartNewConversationActivity with the current
        // contact preselected, so the user can add more people.
        Analytics.logEvent("navigation_escalate_to_group_chat");

        ContactInfo contact = contacts.get(0);
        ChatContact[] selectedContacts = {
                new ChatContact(contact.getContactId(), contact.getAddress(), contact.getPhoneNumber())
        };
        Intent intent = new Intent(getActivity(), StartNewConversationActivity.class);
        intent.putExtra(StartNewConversationActivity.EXTRA_CONTACTS, selectedContacts);
        getActivity().startActivity(intent);
    }

    @Override
    public boolean isDeletable(CommunicationItem item) {
        // Ordering matters: contacts.isEmpty() is tested before getAddress(), so the short-circuit
        // never reads contacts.get(0) on an empty list.
        return !isStopped()
                && !isSessionItem(item)
                && !item.isGroupChatItem()
                && (contacts.isEmpty() || getAddress().equals(item.getUserId()));
    }

    @Override
    public boolean canSendChat() {
        // With the SDK disabled chat is refused outright, whatever the cached capabilities say.
        if (!UserPreferences.isSdkEnabled()) {
            return false;
        }
        return contactStateManager.canChat(getAddress());
    }

    @Override
    public boolean canSendMessage() {
        // Every condition must hold; canSendChat repeats the SDK check but also asks the cache
        // whether the address can chat.
        return UserPreferences.isSdkEnabled()
            && super.canSendMessage()
            && MessageSender.isSmsFallbackEnabled()
            && canSendChat()
            && FeatureSupport.isQueueOfflineChatSupported();
    }

    @Override
    public void bindTitleView(TextView view) {
        if (timestampHidden) {
            return;
        }
        // A value of 0 or below is treated as unknown and hides the view; e.g. 0 gives GONE, while
        // a positive timestamp is formatted against the current time.
        long lastActivityOfContact = contactStateManager.getLastActivity(getAddress());
        // The online state of the contact selects the formatter's boolean option.
        boolean hourFormat = isJoynOnly();
        FeatureSupport.isSubscriptionAlwaysOn();
        if (lastActivityOfContact <= 0) {
            view.setVisibility(View.GONE);
        } else {
            view.setText(dateFormatter.format(lastActivityOfContact,
                    System.currentTimeMillis(), hourFormat));
            view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean isJoynOnly() {
        // Returns the cached online flag of the contact.
        ContactCapabilities capabilities = getContactCapabilities();
        if (capabilities.online) {
            return true;
        }
        return false;
    }

    @Override
    public boolean supportsLocationShare() {
        return getContactCapabilities().capabilities.isLocationPushSupported();
    }

    @Override
    public boolean isJoynCapable() {
        if (!UserPreferences.isSdkEnabled()) {
            return false;
        }
        // Requires the SDK to be enabled before asking the cache about MMTel capability.
        return contactStateManager.isMmtelCapable(getAddress());
    }

    @Override
    protected Bundle getExtras() {
        Bundle extras = new Bundle();
        // The contact id comes from a fresh lookup by address, not from contacts.get(0).
        ContactInfo contact = ContactInfo.findContactByAddress(getAddress());
        long id = contact.getContactId();
        // Describes exactly one selected contact, and the groupMembers flag is false.
        extras.putParcelableArray("jibe.selectedContacts",
                new ChatContact[] {
                        new ChatContact(id, getAddress(), getPhoneNumber())
                });
        extras.putBoolean("jibe.groupMembers", false);
        return extras;
    }

    @Override
    public void updateSendMode() {
        // The base update runs first, then this class overrides the mode it leaves with its own
        // choice.
        super.updateSendMode();
        SendMode mode;

        // A pending media preview switches to the MMS ranking, whose final fallback is MMS instead
        // of SMS.
        if (messageInput.hasPreviewMedia()) {
            mode = computeSendModeForMms();
        } else {
            mode = computeSendMode();
        }

        setSendMode(mode);
    }

    private SendMode computeSendMode() {
        // If joyn enabled use joyn
        if (isJoynEnabled()) return SendMode.JOYN;

        // Otherwise queue the message for joyn if possible
        if (canSendMessage()) return SendMode.QUEUE_JOYN;

        // Without telephony there is no SMS fallback; e.g. a device that cannot queue and has no
        // telephony gets NONE, one with telephony gets SMS.
        if (!DefaultSmsApp.hasTelephony(getActivity())) return SendMode.NONE;

        return SendMode.SMS;
    }

    private SendMode computeSendModeForMms() {
        // If joyn enabled use joyn
        if (isJoynEnabled()) return SendMode.JOYN;

        // Otherwise queue the message for joyn if possible
        if (canSendMessage()) return SendMode.QUEUE_JOYN;

        // Unlike the text path, a joyn-capable contact that can chat still gets JOYN for media
        // even when queueing is not possible.
        if (isJoynCapable() && canSendChat()) return SendMode.JOYN;

        if (!DefaultSmsApp.hasTelephony(getActivity())) return SendMode.NONE;

        return SendMode.MMS;
    }

    @Override
    public boolean isRcsContact() {
        // An empty address short-circuits to false before the capabilities lookup.
        if (TextUtils.isEmpty(getAddress())) {
            return false;
        }
        return getContactCapabilities().user;
    }

    @Override
    public boolean isLocationEnabled() {
        return FeatureSupport.isAnyCallingAvailable();
    }

    @Override
    public boolean isSessionValid() {
        // Valid means GroupChatUtils reports the stored session id as active; 0 is the id stored
        // when there is none.
        return GroupChatUtils.isSessionActive(getSessionId());
    }

    @Override
    public void sendFile(ShareHelperResult shareHelperResult,
            ShareCallback listener) {
        // File transfer setup runs as a task started with execute(), so this method does not wait
        // for it.
        new InitializeJoynFileTransferTask(
                getActivity(),
                getAddress(),
                shareHelperResult,
                listener).execute();
    }


    @Override
    public void sendResultAsJoyn(ShareHelperResult result){
        MessageQueue messageQueue= MessageQueue.getInstance();
        // Queue first, then ask the queue to resend, so the new item is included in that pass; the
        // two methods below follow the same order.
        messageQueue.queueFileTransfer(getAddress(), result);
        messageQueue.resendPendingMessages();
    }


    @Override
    protected void sendSdkMessage(ChatMessage chatMessage){
        MessageQueue messageQueue = MessageQueue.getInstance();
        // The current session id travels with the message, so a queued message can be routed to
        // the session that was active when it was sent.
        messageQueue.queueChatMessage(getAddress(), chatMessage, getSessionId());
        messageQueue.resendPendingMessages();
    }

    @Override
    public void sendLocationMessage(LocationInformation locationInformation){
        MessageQueue messageQueue= MessageQueue.getInstance();
        messageQueue.queueLocationShare(getAddress(), getSessionId(), locationInformation);
        messageQueue.resendPendingMessages();
    }



    private void sendChatMessage(ChatMessage sdkMessage) throws JibeServiceException {
        // Only reached from sendMessage when the stored session is active.
        MessageSender.sendChatMessageInSession(getAddress(), sdkMessage, getSessionId());
    }

    @Override
    protected void resendSdkMessage(ChatMessageItem messageItem) throws JibeServiceException {
        // Resends into the active session; otherwise resendJoyn adopts the session id returned by
        // the resend.
        if (isSessionValid())
            MessageSender.resendToSession(messageItem, getSessionId());
        else
            resendJoyn(messageItem);
    }

    @Override
    public String getDisplayName() {
        String name = contacts.get(0).getDisplayName();
        // An empty or null name falls back to the localized unknown_sender string.
        if (TextUtils.isEmpty(name)) {
            name = getActivity().getString(R.string.unknown_sender);
        }
        return name;
    }

    @Override
    protected void sendMessage(ChatMessage sdkMessage) throws JibeServiceException {
        // Reuses the active session, otherwise starts a new one with this message as its first.
        if (isSessionValid())
            sendChatMessage(sdkMessage);
        else
            sendMessageViaSession(sdkMessage);
    }

    private void sendMessageViaSession(ChatMessage sdkMessage) throws JibeServiceException {
        ChatSessionServiceResult result = null;
        // If startChatSession throws, result stays null, the session id is left unchanged and the
        // exception propagates to the caller.
        try {
            result = MessageSender.startChatSession(getAddress(),
                    sdkMessage);
        } finally {
            // On success the new session id is stored, so the next sendMessage finds it active and
            // reuses it.
            if (result != null)
                setSessionId(result.getSessionId());
        }
    }

    private void resendJoyn(ChatMessageItem messageItem) throws JibeServiceException {
        // The session created or used by the resend becomes the stored session.
        setSessionId(MessageSender.resendChatMessage(messageItem).getSessionId());
    }

    @Override
    public void onRefresh() {
        // Retries pending items for this one address.
        RetryScheduler.getInstance().retryUser(getAddress());
    }

    @Override
    public String getChatTitle() {
        // The title is the raw address, not the display name.
        return getAddress();
    }

    @Override
    protected boolean isStickerCapable() {
        // Stickers need a joyn-based send mode and a capable contact; both are required.
        return getSendMode().usesJoyn()
            && contactStateManager.isCapable(getAddress());
    }

    @Override
    protected String getStickerSource() {
        // JOYN and QUEUE_JOYN share one analytics source, SMS and MMS another; any other mode,
        // such as NONE, reaches the exception below.
        switch (getSendMode()) {
            case JOYN:
            case QUEUE_JOYN:
                return "messaging_sticker_chat_message_send";
            case SMS:
                return "messaging_sticker_sms_send";
            case MMS:
                return "messaging_sticker_sms_send";
        }

        throw new IllegalStateException("Unexpected SendMode " + getSendMode());
    }

    private boolean isResendEligible() {
        final UserPreferences.ChatMessageResendPreference preference =
                UserPreferences.getChatMessageResendPreference();
        // Eligible only when the resend preference is not NEVER_RESEND, the mode is SMS or MMS,
        // and IMS is not registered.
        return preference != UserPreferences.ChatMessageResendPreference.NEVER_RESEND &&
                (getSendMode() == SendMode.SMS || getSendMode() == SendMode.MMS) &&
                !AppUtils.isImsRegistered();
    }

    @Override
    public boolean canForward() {
        // Additionally needs at least one pending history item for this address.
        return isResendEligible() && isJoynOrQueue();
    }

    @Override
    public boolean isFileTransferAllowed() {
        // Additionally needs at least one unread history item for this address.
        return isResendEligible() && hasPendingSmsMessages();
    }


    @Override
    public void onReconnect() {
        SendMode mode;
        // Reconnecting forces a carrier mode: MMS with a media preview, SMS otherwise; the mode is
        // both stored and applied.
        if (messageInput.hasPreviewMedia()) {
            mode = SendMode.MMS;
        } else {
            mode = SendMode.SMS;
        }

        setSendMode(mode);
        applySendMode(mode);
    }

    private boolean isJoynOrQueue() {
        // Counts pending history entries for this address; any count above 0 yields true.
        return JibeApplication.getInstance().getHistoryStore()
                .countPendingForUser(getAddress()) > 0;
    }

    private boolean hasPendingSmsMessages() {
        // Counts unread history entries for this address; any count above 0 yields true.
        return JibeApplication.getInstance().getHistoryStore()
                .countUnreadForUser(getAddress()) > 0;
    }

    @Override
    protected void sendLocationJoyn(LocationInformation locationInformation)
            throws JibeServiceException {
        // Pushes the location directly through CommunicationManager rather than through
        // MessageQueue.
        CommunicationManager.getInstance().pushLocation(getAddress(), locationInformation);
    }

    @Override
    public void sendVideo(ShareHelperResult shareHelperResult) {
        CommunicationManager.getInstance().sendScaledVideo(getAddress(),
                -1, shareHelperResult, 1);
    }

    private String getSenderNameText() {
        // Gives the sender label shown by bindMessageView, which is the display name with its
        // unknown fallback.
        return getDisplayName();
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public void onAttachView() {
        // Re-runs onResume, which joins sessions and refreshes the session id, only when the
        // accept trigger is SEND_RESPONSE.
        if (AppServices.getInstance().getAcceptTrigger()
                == RcsProfileService.ChatSessionAcceptTrigger.SEND_RESPONSE)
            onResume();
    }

    @Override
    public void onDetachView() {
        // The detach counterpart reacts only to the START_TYPING_RESPONSE trigger.
        if (AppServices.getInstance().getAcceptTrigger()
                == RcsProfileService.ChatSessionAcceptTrigger.START_TYPING_RESPONSE)
            onResume();
    }

    @Override
    public boolean isActivityDestroyed() {
        // Returns true only when the base reports destruction and the trigger is
        // OPEN_CHAT_CONVERSATION, after re-running onResume; in every other case it returns false.
        if (super.isActivityDestroyed()) {
            if (AppServices.getInstance().getAcceptTrigger()
                    == RcsProfileService.ChatSessionAcceptTrigger.OPEN_CHAT_CONVERSATION) {
                onResume();
                return true;
            }
        }
        return false;
    }

    @Override
    public void refreshSendMode() {
        super.refreshSendMode();

        // A null capabilities result leaves the input's file-transfer setting unchanged.
        final ContactCapabilities contactCapabilities = getContactCapabilities();
        if (contactCapabilities != null) {
            // Either HTTP or MSRP file transfer enables it, and a null inner capabilities object
            // counts as unsupported.
            final boolean isFileTransferEnabled = contactCapabilities.capabilities != null &&
                    (contactCapabilities.capabilities.isHttpFileTransferSupported() ||
                            contactCapabilities.capabilities.isMsrpFileTransferSupported());
            this.messageInput.setFileTransferSupported(isFileTransferEnabled);
        }
    }

    @Override
    public boolean isAttachmentAllowed(){
        ContactCapabilities contactCapabilities=getContactCapabilities();
        boolean canAttach= isVoiceCallSupported(contactCapabilities) ||
                canMakeVoiceCall(contactCapabilities);
        return canAttach;
    }

    @Override
    public boolean isMmsEnabled(){
        ContactCapabilities contactCapabilities=getContactCapabilities();
        boolean isMmsEnabled=isVideoCallSupported(contactCapabilities) ||
                canMakeVideoCall(contactCapabilities);
        return isMmsEnabled;
    }

    /**
     * Requires the contact to be online as well as to support MMTel voice calls.
     */
    private static boolean isVoiceCallSupported(ContactCapabilities contactCapabilities){
        return contactCapabilities.online &&
                contactCapabilities.capabilities.isMMTelVoiceCallSupported();
    }

    private static boolean isVideoCallSupported(ContactCapabilities contactCapabilities){
        return contactCapabilities.online &&
                contactCapabilities.capabilities.isMMTelVideoCallSupported();
    }

    /**
     * Combines local calling availability with the contact's MMTel voice support, without the
     * online check.
     */
    private boolean canMakeVoiceCall(ContactCapabilities contactCapabilities) {
        return isVoiceCallEnabled() &&
            contactCapabilities.capabilities.isMMTelVoiceCallSupported();
    }

    private boolean canMakeVideoCall(ContactCapabilities contactCapabilities) {
        return isVideoCallEnabled() &&
            contactCapabilities.capabilities.isMMTelVideoCallSupported();
    }

    private boolean isVoiceCallEnabled() {
        // The voice and video helpers use the same local condition; they differ only in the
        // contact capability checked by their callers.
        return FeatureSupport.isVoIpCallingAvailable()&& TelephonyUtils.isCallingSupported()&&isJoynCapable();
    }

    private boolean isVideoCallEnabled() {
        return FeatureSupport.isVoIpCallingAvailable()&&TelephonyUtils.isCallingSupported()&&isJoynCapable();
    }
    @Override
    public void insertHistoryItem(LinkedList<CommunicationItem> items, CommunicationItem clicked) {
        // The viewer gets the history's viewer type, the contacts, the MMS conversation id, the
        // clicked item and the surrounding items.
        ChatViewerHistoryType historyViewerType = getHistory().getViewerType();
        final MessageStore mmsSender = this.getMmsSender(getActivity());
        ViewerLauncher.showChatHistoryWithContacts(getActivity(), historyViewerType, this.getContacts(),
                mmsSender.getConversationId() ,clicked, items);
    }
}
