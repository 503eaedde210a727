/*
 * The chat screen. onCreate builds its views in code, and openChat turns the intent extras into a
 * ChatActivityState, which loads the history and sends for the screen. onNewIntent replaces that
 * state only when the intent names a different chat. The screen never edits its rows directly:
 * every history callback, every posted message and every removal rebuilds the adapter from the
 * state's history in resetAdapter. The communication listener is registered only between onResume
 * and onPause, and a resume after a pause reloads the history to pick up what arrived in between.
 * chatState is null before openChat, between releaseState and the next openChat, and after
 * onDestroy, so late callbacks test it before use.
 */
package st.jibe.sca.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import st.jibe.sca.R;
import st.jibe.sca.activity.capture.CameraCapture;
import st.jibe.sca.activity.chat.CallMenuController;
import st.jibe.sca.activity.chat.ChatActivityState;
import st.jibe.sca.activity.chat.ChatContact;
import st.jibe.sca.activity.chat.GroupChatState;
import st.jibe.sca.activity.chat.OneToOneChatActivityState;
import st.jibe.sca.activity.share.ConversationIntents;
import st.jibe.sca.activity.share.ShareHelperResult;
import st.jibe.sca.adapters.ChatAdapter;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.app.UserPreferences;
import st.jibe.sca.fragments.PhoneNumberDialogFragment;
import st.jibe.sca.fragments.dialogs.ProgressDialogs;
import st.jibe.sca.fragments.dialog.OptionsDialog;
import st.jibe.sca.icons.stickers.StickerManager;
import st.jibe.sca.icons.stickers.StickerPlayer;
import st.jibe.sca.jsc.dataprovider.history.model.CallItem;
import st.jibe.sca.jsc.dataprovider.history.model.ChatMessageItem;
import st.jibe.sca.jsc.dataprovider.history.model.CommunicationHistory;
import st.jibe.sca.jsc.dataprovider.history.model.CommunicationItem;
import st.jibe.sca.jsc.dataprovider.history.model.FileTransferItem;
import st.jibe.sca.jsc.dataprovider.history.model.InviteCompletedItem;
import st.jibe.sca.jsc.dataprovider.history.model.LocationSharingItem;
import st.jibe.sca.jsc.dataprovider.history.model.MmsMessageItem;
import st.jibe.sca.jsc.dataprovider.history.model.SessionItem;
import st.jibe.sca.jsc.dataprovider.history.model.SmsMessageItem;
import st.jibe.sca.listener.CommunicationListener;
import st.jibe.sca.manager.CommunicationManager;
import st.jibe.sca.manager.removal.ConversationRemovalManager;
import st.jibe.sca.mms.ContactList;
import st.jibe.sca.mms.MessageStore;
import st.jibe.sca.share.MediaType;
import st.jibe.sca.share.ShareCategory;
import st.jibe.sca.share.ShareHandler;
import st.jibe.sca.util.ContactCapabilities;
import st.jibe.sca.util.ContactCapabilitiesCache;
import st.jibe.sca.util.PhoneNumbers;
import st.jibe.sca.util.chat.GroupChatUtils;
import st.jibe.sca.util.chat.UndeliveredMessagesManager;
import st.jibe.sca.util.chat.WallpaperHelper;
import st.jibe.sca.util.contact.ContactInfo;
import st.jibe.sca.util.helpers.AppUtils;
import st.jibe.sca.util.helpers.DefaultSmsApp;
import st.jibe.sca.util.helpers.UndeliveredMessagesDialog;
import st.jibe.sca.util.helpers.ViewerLauncher;
import st.jibe.sca.util.notification.SessionNotifier;
import st.jibe.sca.views.MessageInputView;
import st.jibe.sca.views.MessageTextView;
import st.jibe.sca.views.PreviewItemView;
import st.jibe.sdk.client.JibeServiceException;
import st.jibe.sdk.client.chatsession.message.Sticker;

/**
 * The conversation screen: the history of one chat above the message input. A one-to-one chat or
 * a group chat is picked from the intent extras, and the matching {@link ChatActivityState} holds
 * what differs between them; this screen only binds that state to its views.
 */
public class ChatConversationActivity extends BaseActionBarActivity implements View.OnClickListener,
        MessageInputView.MessageInputCallback, CommunicationHistory.HistoryListener, ShareHandler.ShareResultListener,
        CommunicationListener, ConversationRemovalManager.RemovalObserver, WallpaperHelper.WallpaperListener,
        OptionsDialog.OptionListener, Loader.OnLoadCompleteListener<CameraCapture.CaptureResult>,
        ChatAdapter.SelectionListener, MessageInputView.SelectionModeListener {

    private static final String TAG = ChatConversationActivity.class.getSimpleName();

    /**
     * A boolean extra: when true, openChat answers the group invitation carried in the same
     * extras. This extra and the two below are one-shot, and onCreate strips them when the
     * activity is recreated from saved state.
     */
    public static final String EXTRA_ACCEPT_GROUP_CHAT_INVITATION =
            ChatConversationActivity.class.getCanonicalName() + ".EXTRA_ACCEPT_GROUP_CHAT_INVITATION";
    /**
     * Text that openChat hands at once to the state's sendText.
     */
    public static final String EXTRA_SEND_TEXT_MMS =
            ChatConversationActivity.class.getCanonicalName() + ".EXTRA_SEND_TEXT_MMS";
    /**
     * A list of PreviewItemData that openChat sends as one slideshow through sendMmsSlideshow.
     */
    public static final String EXTRA_SEND_MMS_SLIDESHOW =
            ChatConversationActivity.class.getCanonicalName() + ".EXTRA_SEND_MMS_SLIDESHOW";

    // Posted by the states: 12 when a contact of the chat changed, 17 when the input must follow
    // a new send mode.
    private static final int MSG_CONTACT_CHANGED = 12;
    private static final int MSG_REFRESH_INPUT = 17;
    // Posted from the communication listener: an item of this chat was added or changed.
    private static final int MSG_ITEM_CHANGED = 13;
    // Posted by the state's resends: 7 once a message was sent again, 25 with the messages that
    // leave the list as they are sent anew.
    private static final int MSG_RESENT = 7;
    private static final int MSG_RESEND_REMOVED = 25;
    // The long-press menu of the history rows.
    private static final int MENU_DETAILS = 1;
    private static final int MENU_DELETE = 2;
    private static final int MENU_FORWARD = 3;
    private static final int MENU_RETRY = 4;
    private static final int MENU_SEND_AS_SMS = 5;
    // The call items' flags of CallMenuController: video, free and standard calls.
    private static final int ALL_CALLS = 0x1 | 0x2 | 0x4;
    /**
     * The tag of the wallpaper options dialog. onOptionSelected gets it back but does not read it,
     * because this screen opens no other options dialog.
     */
    private static final String WALLPAPER_OPTIONS = "wallpaperOptions";

    /**
     * A list in transcript mode that holds the history rows; it is also the view that the
     * long-press menu is registered on.
     */
    ListView chatHistory;
    /**
     * A full-screen picture drawn behind the content; WallpaperHelper loads into it.
     */
    ImageView wallpaper;
    private View titleView;
    /**
     * Rebuilt by openChat for each chat, keyed by the chat's joined phone numbers and by whether
     * the chat is a group.
     */
    private WallpaperHelper wallpaperHelper;
    private MessageInputView messageInput;
    /**
     * Holds a copy of the history's items, which resetAdapter replaces as a whole; onClick and
     * both menus look items up in it by row position.
     */
    private ChatAdapter adapter;
    private ChatActivityState chatState;
    private final StickerPlayer stickerPlayer = new StickerPlayer();
    private final ShareHandler shareHandler = new ShareHandler(this, this);
    private final CallMenuController callMenu = new CallMenuController();
    /**
     * Set in onPause and cleared at the end of onResume. On the first resume it is still false, so
     * the history that openChat loaded is not read a second time.
     */
    private boolean paused;
    // Whether the menu's Send as SMS holds the one-to-one chat's messages to SMS.
    private boolean smsForced;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The state's title, in the action bar's own view: tapped, it opens the contact or the
        // members.
        titleView = setCustomActionBarView(R.layout.chat_header_title);
        // The title shares this click listener with the row buttons; onClick tells it apart by
        // identity before it looks at tags.
        titleView.setOnClickListener(this);
        configureActionBar();
        // The framework's own title is hidden, because the custom title view already shows the
        // name.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        final LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        chatHistory = new ListView(this);
        // In normal transcript mode the list scrolls to a new last row only if the last row was
        // already in view, so reading older messages is not disturbed.
        chatHistory.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        // A height of 0 with weight 1 gives the list all the height the wrap_content input leaves
        // free.
        root.addView(chatHistory, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        messageInput = new MessageInputView(this);
        root.addView(messageInput, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
        // The wallpaper fills the screen behind the history and the input.
        wallpaper = new ImageView(this);
        wallpaper.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // A Z of -1 draws the wallpaper under the root, even though it is added after it.
        wallpaper.setZ(-1f);
        addContentView(wallpaper, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        messageInput.setMessageInputCallback(this);
        messageInput.setSelectionModeChangedListener(this);
        // Starts empty; the rows arrive only through resetAdapter once the state's history
        // reports.
        adapter = new ChatAdapter(this, new ArrayList<CommunicationItem>(), StickerManager.getInstance(this));
        adapter.setChatConfig(UserPreferences.getChatBubbleTheme(this));
        adapter.setSelectionListener(this);
        // A played sticker's row shows its play mark again once its sound ends.
        stickerPlayer.setCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(final MediaPlayer player) {
                adapter.stopPlaying();
            }
        });
        chatHistory.setAdapter(adapter);
        // A long press on a row leads to onCreateContextMenu with that row's position.
        registerForContextMenu(chatHistory);
        // This registration spans the whole activity lifetime and is undone in onDestroy, unlike
        // the communication listener, which follows resume and pause.
        ConversationRemovalManager.getInstance().addListener(this);

        final Intent intent = getIntent();
        if (savedInstanceState != null) {
            // Recreated: what the intent asked to send or accept was already done.
            intent.removeExtra(EXTRA_ACCEPT_GROUP_CHAT_INVITATION);
            intent.removeExtra(EXTRA_SEND_TEXT_MMS);
            intent.removeExtra(EXTRA_SEND_MMS_SLIDESHOW);
        }
        // Runs last because openChat binds the state to the input, the adapter and the title set
        // up above.
        openChat(intent);
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // Stored so that a later getIntent call sees this intent rather than the one that started
        // the activity.
        setIntent(intent);
        // The same conversation stays as it is; only another one replaces the state.
        if (chatState == null || chatState.isNewChat(getExtras(intent))) {
            // The old state is released before openChat builds its replacement in chatState.
            releaseState();
            openChat(intent);
        }
    }

    /**
     * Never returns null: an intent without extras gets an empty Bundle, so every lookup below
     * falls back to its default of false, null, 0 or -1.
     */
    private static Bundle getExtras(final Intent intent) {
        final Bundle extras = intent.getExtras();
        return extras != null ? extras : new Bundle();
    }

    private void openChat(final Intent intent) {
        final Bundle extras = getExtras(intent);
        chatState = createState(extras);
        // The SMS hold belongs to the previous chat; clearing it makes the menu offer Send as SMS
        // again.
        smsForced = false;
        // The state gets the input before the size limit and the send mode are applied, since
        // refreshSendMode acts through the state.
        chatState.setMessageInput(messageInput);
        messageInput.setMaxMessageSize(chatState.getMaxMessageLength());
        chatState.refreshSendMode();
        setTitle(chatState.getDisplayName());
        bindTitle();
        // This activity is passed as the history listener, so the history's callbacks further down
        // redraw the list.
        chatState.loadHistory(this);
        // For example, a group with two numbers keys its wallpaper by both numbers joined and the
        // group flag, so each chat keeps its own picture.
        wallpaperHelper = new WallpaperHelper(AppUtils.joinArray(chatState.getPhoneNumbers()),
                chatState.getChatType() == ChatActivityState.Type.GROUP);
        wallpaperHelper.setListener(this);
        showWallpaper();

        if (extras.getBoolean(EXTRA_ACCEPT_GROUP_CHAT_INVITATION, false)) {
            // The invitation is answered: its notification goes.
            SessionNotifier.getInstance().cancelSession(extras.getLong("jibe.intent.extra.sessionid", -1));
            CommunicationManager.getInstance().handleGroupChatInvite(extras, null);
        }
        // Text or a slideshow written on the new conversation screen is sent from here as MMS.
        final String text = extras.getString(EXTRA_SEND_TEXT_MMS);
        if (text != null) {
            chatState.sendText(text);
        }
        final ArrayList<PreviewItemView.PreviewItemData> slideshow =
                extras.getParcelableArrayList(EXTRA_SEND_MMS_SLIDESHOW);
        if (slideshow != null) {
            chatState.sendMmsSlideshow(slideshow);
        }
        // The sound of a sticker sent from the new conversation screen plays as the chat opens.
        stickerPlayer.play(this, extras.getString("jibe.newChatStickerPlaybackUrl"));
        // Runs after the state exists, because shared content and the record actions are passed on
        // to chatState.
        handleAction(intent);
    }

    /**
     * What the caller asks besides the chat: content shared from another app (through the contact
     * selector), or a message to record after a call that was not answered.
     */
    private void handleAction(final Intent intent) {
        final String action = intent.getAction();
        // ACTION_SEND_MULTIPLE goes to the share handler as a whole intent, while a single
        // ACTION_SEND is handled only through its EXTRA_STREAM Uri.
        if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            // Set before any content reaches the share handler, so each share follows the chat's
            // current mode.
            shareHandler.setKeepOriginal(chatState.isJoynMode());
            if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                shareHandler.handleIntent(intent);
            } else if (intent.hasExtra(Intent.EXTRA_STREAM)) {
                shareHandler.handleUri((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM));
            }
            // Shared text is put into the input for the user to send, not sent on its own.
            final String text = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (text != null) {
                messageInput.setText(text);
            }
        } else if ("st.jibe.sca.intent.action.RECORD_VIDEO".equals(action)) {
            chatState.launchShareCategory(ShareCategory.VIDEO_CAPTURE);
        } else if ("st.jibe.sca.intent.action.RECORD_AUDIO".equals(action)) {
            chatState.launchShareCategory(ShareCategory.AUDIO_CAPTURE);
        }
    }

    private ChatActivityState createState(final Bundle extras) {
        if (GroupChatUtils.isConference(extras)) {
            // An SMS/MMS group opens by its thread, whose store knows its members.
            final MessageStore thread = MessageStore.forThread(this, extras.getLong("jibe.threadId", 0));
            final ContactList recipients = thread != null ? thread.getContactList()
                    : AppUtils.toContactList(extras.getString("jibe.intent.extra.phoneNumber"));
            // isJoynChat defaults to true when the extra is missing.
            return new GroupChatState(this, GroupChatUtils.getSessionIdFromExtras(extras), recipients, thread,
                    extras.getBoolean("jibe.isJoynChat", true), false);
        }
        // A one-to-one chat has exactly one recipient, looked up by the userId extra;
        // offerUndelivered and the call items rely on getAddresses()[0].
        final ContactList recipients = new ContactList();
        recipients.add(ContactInfo.lookup(extras.getString("jibe.intent.extra.userId")));
        return new OneToOneChatActivityState(this, recipients, extras.getLong("jibe.intent.extra.sessionid", 0),
                MessageStore.forContacts(this, recipients), new ContactCapabilitiesCache.CapabilitiesListener() {
                    @Override
                    public final void onCapabilitiesChanged(final ContactCapabilities capabilities) {
                        postEmptyMessage(MSG_REFRESH_INPUT);
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while the chat is in the foreground, so only then are its items
        // taken here instead of being notified.
        CommunicationManager.registerListener(this);
        if (chatState != null) {
            // What came while the screen was paused was notified, not shown: the history is read
            // again.
            if (paused) {
                // Items that arrived while the screen was away went to notifications instead of
                // onItemAdded, so the whole history is read again.
                chatState.reloadHistory(this);
            }
            chatState.onResume();
            chatState.checkConnectivity();
            // canForward decides whether the contact's undelivered RCS messages are offered for
            // sending as SMS on each resume.
            if (chatState.canForward()) {
                offerUndelivered();
            }
        }
        // Cleared last, so the check above sees whether this resume follows a pause.
        paused = false;
    }

    /**
     * The contact's RCS messages still undelivered while the chat goes by SMS: sent as SMS, as the
     * user answers or as he chose to always do, or left undelivered.
     */
    private void offerUndelivered() {
        // Captured in a local so that the callback, which may run after a dialog, acts on this
        // state even if chatState is later replaced or set to null.
        final ChatActivityState state = chatState;
        final String userId = state.getAddresses()[0];
        final UndeliveredMessagesDialog.ResendCallback callback = new UndeliveredMessagesDialog.ResendCallback() {
            @Override
            public void onResend() {
                // Each of the user's items in the history store is resent as SMS through the
                // captured state.
                for (final CommunicationItem item : JibeApplication.getInstance().getHistoryStore().getItemsForUser(userId)) {
                    state.resendAsSms((ChatMessageItem) item);
                }
            }

            @Override
            public void onCancel() {
                // Declining drops the user's undelivered record, so later resumes have nothing
                // left to offer for this user.
                UndeliveredMessagesManager.getInstance().removeUndelivered(userId);
            }
        };
        // Sending happens without asking only when the preference is ALWAYS_RESEND and this app is
        // the default SMS app; in every other case the dialog asks, even under ALWAYS_RESEND.
        if (UserPreferences.getChatMessageResendPreference() == UserPreferences.ChatMessageResendPreference.ALWAYS_RESEND
                && DefaultSmsApp.isDefaultSms()) {
            callback.onResend();
        } else {
            UndeliveredMessagesDialog.showUndeliveredDialog(this, callback);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        // From here on, new items go to notifications, and the next resume reloads the history to
        // show them.
        CommunicationManager.unregisterListener(this);
        // Any sticker sound stops, and the adapter's playing row goes back to its play mark.
        stickerPlayer.stop();
        adapter.stopPlaying();
    }

    /** Back leaves the selection of messages to delete first. */
    @Override
    public void onBackPressed() {
        if (adapter.isSelectionMode()) {
            messageInput.exitDeleteMessagesMode();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // The removal listener goes first; any removal callback that still arrives finds chatState
        // null and is ignored.
        ConversationRemovalManager.getInstance().removeListener(this);
        releaseState();
        messageInput.destroy();
        stickerPlayer.release();
        super.onDestroy();
    }

    private void releaseState() {
        if (chatState != null) {
            chatState.release();
            chatState = null;
        }
    }

    /**
     * Handles the codes that the states and onItemAdded post. A message that arrives after the
     * state was released is dropped whole.
     */
    @Override
    public void dispatchMessage(final Message message) {
        if (chatState == null) {
            return;
        }
        switch (message.what) {
        case MSG_CONTACT_CHANGED:
            // The state takes the contact change first, so the name, title and send mode below
            // read the updated contact.
            chatState.onContactChanged();
            setTitle(chatState.getDisplayName());
            bindTitle();
            chatState.refreshSendMode();
            break;
        case MSG_REFRESH_INPUT:
            chatState.refreshSendMode();
            bindTitle();
            break;
        case MSG_RESENT:
            resetAdapter();
            break;
        case MSG_RESEND_REMOVED:
            if (chatState.getHistory() != null) {
                // Here the object is the list of resent messages; they leave the history before
                // the list is rebuilt.
                chatState.getHistory().removeItems((List<CommunicationItem>) message.obj);
                resetAdapter();
            }
            break;
        case MSG_ITEM_CHANGED:
            // A group's members and subject change with its items.
            if (chatState.getChatType() == ChatActivityState.Type.GROUP) {
                bindTitle();
            }
            if (chatState.getHistory() != null) {
                // The item replaces or joins its history entry, the rows are rebuilt, and only
                // then does the notification refresh run.
                chatState.getHistory().updateItem((CommunicationItem) message.obj);
                resetAdapter();
                // Shown, it is stored read, so the status bar no longer counts it.
                chatState.getHistory().refreshNotifications();
            }
            break;
        default:
            break;
        }
    }

    /**
     * The title view as the state binds it: the name, then the member count of a group or the
     * contact's last activity, and the muted mark.
     */
    private void bindTitle() {
        // The subtitle view is looked up once and passed to both binds: bindMessageView fills it
        // with the name line, and bindTitleView then writes the member count or the last activity
        // into it.
        final MessageTextView subtitle = (MessageTextView) titleView.findViewById(R.id.subtitle_text);
        chatState.bindMessageView((MessageTextView) titleView.findViewById(R.id.title_text), subtitle,
                titleView.findViewById(R.id.mute_image), false);
        chatState.bindTitleView(subtitle);
    }

    private void showWallpaper() {
        wallpaperHelper.loadWallpaper(wallpaper);
        // Rows switch to their wallpaper look only when this chat has a wallpaper set.
        adapter.setWallpaperMode(wallpaperHelper.hasWallpaper(this));
    }

    @Override
    public void onWallpaperSet() {
        showWallpaper();
    }

    @Override
    public void onWallpaperRemoved() {
        showWallpaper();
    }

    public final ChatActivityState getChatState() {
        return chatState;
    }

    /**
     * Shows the items the history holds now, keeps the last one in view and reports the shown
     * messages read.
     */
    public final void resetAdapter() {
        // Does nothing before a state exists or before its history exists, which can happen when a
        // callback runs during openChat or after release.
        if (chatState == null || chatState.getHistory() == null) {
            return;
        }
        // With auto-notify turned off, clear and addAll do not each redraw the list; the single
        // notifyDataSetChanged below does it once.
        adapter.setNotifyOnChange(false);
        adapter.clear();
        adapter.addAll(chatState.getHistory().getItems());
        adapter.notifyDataSetChanged();
        // Posted rather than run now, so it runs after the list has taken the new data.
        chatHistory.post(new ChatConversationActivityClosure10(this));
        adapter.updateReadState();
    }

    public final boolean isMediaSendable() {
        // Returns false when no chat is open.
        return chatState != null && chatState.isJoynEnabled();
    }

    public final boolean handleStickerUrl(final long id, final URL sound) {
        // Returns false for a sticker without sound without touching the player; otherwise it
        // returns whatever the player reports.
        return sound != null && stickerPlayer.play(this, id, sound.toString());
    }

    /** A number tapped in a message: the actions for it (call, add to contacts). */
    public final void openUrl(final String phoneNumber) {
        PhoneNumberDialogFragment.show(phoneNumber, this);
    }

    public final void openLocationItem(final LocationSharingItem item) {
        openInViewer(item);
    }

    public final void openMediaItem(final FileTransferItem item) {
        ViewerLauncher.openCommunicationItem(this, item);
    }

    public final void openFileTransfer(final FileTransferItem item) {
        // Images and videos open in the viewer among the chat's other media; any other file opens
        // as its history record.
        if (isViewerItem(item)) {
            openInViewer(item);
        } else {
            ViewerLauncher.openHistoryRecord(this, item);
        }
    }

    public final void openSms(final SmsMessageItem item) {
        ViewerLauncher.openCommunicationItem(this, item);
    }

    public final void openMms(final MmsMessageItem item) {
        openInViewer(item);
    }

    /**
     * The viewer on the tapped item, beside the chat's other pictures, videos, MMS and locations,
     * with their actions.
     */
    private void openInViewer(final CommunicationItem tapped) {
        // The viewer list keeps the adapter's order, so the media appear in the same order as in
        // the chat.
        final LinkedList<CommunicationItem> media = new LinkedList<CommunicationItem>();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (isViewerItem(adapter.getItem(i))) {
                media.add(adapter.getItem(i));
            }
        }
        chatState.insertHistoryItem(media, tapped);
    }

    /**
     * A file counts only if it is an image or a video, and an MMS counts only if it is not a
     * sticker. For example, an audio transfer or a sticker MMS returns false and opens elsewhere.
     */
    private static boolean isViewerItem(final CommunicationItem item) {
        if (item instanceof FileTransferItem) {
            final MediaType type = ((FileTransferItem) item).getMediaType();
            return type == MediaType.IMAGE || type == MediaType.VIDEO;
        }
        return item instanceof LocationSharingItem
                || item instanceof MmsMessageItem && ((MmsMessageItem) item).getSticker() == null;
    }

    /**
     * The transfer buttons of the history rows: the download button is tagged with its item, the
     * close button with the row position.
     */
    @Override
    public void onClick(final View view) {
        final Object tag = view.getTag();
        // The title is matched by identity before any tag is read; a tap on it goes to the state's
        // onSendReady.
        if (view == titleView) {
            chatState.onSendReady();
        } else if (tag instanceof FileTransferItem) {
            CommunicationManager.getInstance().acceptFileTransfer((FileTransferItem) tag);
        } else if (tag instanceof Integer) {
            final CommunicationItem item = adapter.getItem((Integer) tag);
            if (item instanceof FileTransferItem) {
                final FileTransferItem transfer = (FileTransferItem) item;
                // An incoming transfer in state -1 is rejected; any other transfer at this button
                // is cancelled by its session id.
                if (transfer.isIncoming() && transfer.getState() == -1) {
                    CommunicationManager.getInstance().rejectFileTransfer(transfer.getSessionId());
                } else {
                    CommunicationManager.getInstance().cancelFileTransfer(transfer.getSessionId());
                }
            }
        }
    }

    @Override
    public boolean onSendText(final String text) {
        // When MMS fallback is needed, the default-SMS prompt is shown and nothing is sent.
        if (chatState.isMmsFallbackNeeded()) {
            DefaultSmsApp.showDefaultSmsDialog(this);
            return false;
        }
        // With no send mode, the text is refused and false goes back to the input.
        if (chatState.getSendMode() == ChatActivityState.SendMode.NONE) {
            return false;
        }
        return chatState.sendText(text);
    }

    @Override
    public boolean onSendPreviews(final List<PreviewItemView.PreviewItemData> previewDatas) {
        return chatState.sendPreviews(previewDatas, null);
    }

    @Override
    public void onPreviewsChanged() {
        chatState.refreshSendMode();
    }

    @Override
    public void onTextInserted() {
        // Every insertion reports typing with false, and a deletion reports true only once the
        // input is empty again.
        chatState.sendTypingIndicator(false);
    }

    @Override
    public void onTextDeleted() {
        if (messageInput.isInputEmpty()) {
            chatState.sendTypingIndicator(true);
        }
    }

    @Override
    public void onStickerSelected(final Sticker sticker) {
        chatState.sendSticker(sticker);
    }

    @Override
    public void onStickerLongPressed(final Sticker sticker) {
        handleStickerUrl(sticker.getId(), sticker.getSound());
    }

    @Override
    public void onShareCategorySelected(final ShareCategory category) {
        chatState.launchShareCategory(category);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_conversation, menu);
        // The call items are bound here, so setCallFlag can show or hide them.
        callMenu.bindMenuItems(menu);
        // A group chat has no one contact to call.
        callMenu.setCallFlag(ALL_CALLS, chatState.getChatType() != ChatActivityState.Type.GROUP);
        return true;
    }

    /** A one-to-one RCS chat can be held to SMS, and back. */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // For a one-to-one RCS contact exactly one of the two items shows: Send as SMS while no
        // hold is active, Send as chat while one is. Group chats and non-RCS contacts show
        // neither.
        final boolean rcsContact = chatState.getChatType() == ChatActivityState.Type.ONE_TO_ONE && chatState.isRcsContact();
        menu.findItem(R.id.menu_conversation_send_as_sms).setVisible(rcsContact && !smsForced);
        menu.findItem(R.id.menu_conversation_send_as_chat).setVisible(rcsContact && smsForced);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_conversation_video_call:
            // A one-to-one chat has a single address, so index 0 is the contact; standard calls
            // use the phone number list instead.
            PhoneNumbers.startVideoCall(this, chatState.getAddresses()[0], 0);
            return true;
        case R.id.menu_conversation_free_call:
            PhoneNumbers.startVoipCall(this, chatState.getAddresses()[0], 0);
            return true;
        case R.id.menu_conversation_standard_call:
            PhoneNumbers.startCsCall(this, chatState.getPhoneNumbers()[0]);
            return true;
        case R.id.menu_conversation_add_people:
            // Adding people goes through the state's onSessionClosed; the people picked come back
            // through onActivityResult with code 7.
            chatState.onSessionClosed();
            return true;
        case R.id.menu_conversation_wallpaper:
            wallpaperHelper.showWallpaperOptions(WALLPAPER_OPTIONS, this);
            return true;
        case R.id.menu_conversation_delete:
            // The adapter shows checkboxes, and the input turns into the delete bar;
            // onSelectionExited later turns the checkboxes off again.
            adapter.setSelectionMode(true);
            messageInput.enterDeleteMessagesMode();
            return true;
        case R.id.menu_conversation_send_as_sms:
        case R.id.menu_conversation_send_as_chat:
            // Both items share one branch. Send as SMS forces SMS mode, while Send as chat sets
            // NONE, so the next refreshSendMode picks the mode again.
            smsForced = item.getItemId() == R.id.menu_conversation_send_as_sms;
            chatState.forceSendMode(smsForced ? ChatActivityState.SendMode.SMS : ChatActivityState.SendMode.NONE);
            chatState.refreshSendMode();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    /** The wallpaper options: 0 a picture from the gallery, 1 the default wallpaper. */
    @Override
    public void onOptionSelected(final String tag, final int which) {
        if (which == 0) {
            WallpaperHelper.openWallpaperSettings(this);
        } else {
            wallpaperHelper.deleteContactWallpaper();
            showWallpaper();
        }
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (view == chatHistory) {
            // The item under the long-pressed row, taken by its adapter position.
            final CommunicationItem item = adapter.getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
            // MessageDetailsActivity shows the history store's messages, files, locations and
            // stickers, not the phone's SMS and MMS.
            switch (item.getType()) {
            case CHAT_MESSAGE:
            case FILE_TRANSFER:
            case LOCATION_SHARING:
            case STICKER:
                menu.add(Menu.NONE, MENU_DETAILS, Menu.NONE, R.string.message_details_title);
                break;
            default:
                break;
            }
            // The forward intent is built just to test it; onContextItemSelected builds it again
            // when Forward is picked.
            if (createForwardIntent(item) != null) {
                menu.add(Menu.NONE, MENU_FORWARD, Menu.NONE, R.string.forward);
            }
            // A failed message is sent again as the send mode allows it; an RCS one also as SMS.
            if (item instanceof ChatMessageItem && !item.isIncoming() && item.isFailed()) {
                final ChatActivityState.SendMode mode = chatState.getSendMode();
                // A failed SMS can be retried in any send mode except NONE; any other failed
                // message needs to be a rich item with a Joyn-based mode. For example, a failed
                // rich chat message in SMS mode gets no Retry, but it still gets Send as SMS
                // below.
                if (item.getType() == CommunicationItem.Type.SMS_MESSAGE ? mode != ChatActivityState.SendMode.NONE
                        : item.isRichItem() && mode.usesJoyn()) {
                    menu.add(Menu.NONE, MENU_RETRY, Menu.NONE, R.string.retry);
                }
                if (item.isRichItem()) {
                    menu.add(Menu.NONE, MENU_SEND_AS_SMS, Menu.NONE, R.string.chat_menu_send_as_sms);
                }
            }
            // Delete is offered for every row.
            menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, R.string.delete);
        }
    }

    /** What forwards the item to someone picked on the new conversation screen, or null. */
    private Intent createForwardIntent(final CommunicationItem item) {
        switch (item.getType()) {
        case CHAT_MESSAGE:
        case SMS_MESSAGE:
        case MMS_MESSAGE:
            return ConversationIntents.createIntentForChatMessage(this, (ChatMessageItem) item);
        case FILE_TRANSFER:
            return ConversationIntents.createIntentForItem(this, (FileTransferItem) item);
        case LOCATION_SHARING:
            return ConversationIntents.createIntentForCoordinates(this, (LocationSharingItem) item);
        default:
            return null;
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // Items from menus that carry no adapter position go to the framework.
        if (!(menuItem.getMenuInfo() instanceof AdapterView.AdapterContextMenuInfo)) {
            return super.onContextItemSelected(menuItem);
        }
        final CommunicationItem item = adapter.getItem(((AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo()).position);
        switch (menuItem.getItemId()) {
        case MENU_DETAILS:
            startActivity(new Intent(this, MessageDetailsActivity.class)
                    .putExtra(MessageDetailsActivity.EXTRA_HISTORY_ITEM_ID, item.getId()));
            return true;
        case MENU_DELETE:
            // The removal manager does the delete and then reports it back through onItemsRemoved,
            // which updates the list.
            ConversationRemovalManager.getInstance().removeItem(this, item, true);
            return true;
        case MENU_FORWARD:
            // Reached only for items whose intent was non-null when the menu was built.
            startActivity(createForwardIntent(item));
            return true;
        case MENU_RETRY:
            chatState.resendMessage((ChatMessageItem) item);
            return true;
        case MENU_SEND_AS_SMS:
            // Resending as SMS needs the default SMS app; otherwise the user is prompted instead.
            if (DefaultSmsApp.isDefaultSms()) {
                chatState.resendAsSms((ChatMessageItem) item);
            } else {
                DefaultSmsApp.showDefaultSmsDialog(this);
            }
            return true;
        default:
            return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * What the share pickers give back (request codes of ShareActions): media go through the share
     * handler, the camera's picture (3) once its loader found it; people picked to join a group
     * (7) are added to it; the wallpaper's picker and crop (15 and 16) go to the wallpaper helper.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The wallpaper codes are handled before the result check, so the helper also sees a
        // cancelled pick or crop.
        if (requestCode == 15 || requestCode == 16) {
            wallpaperHelper.onActivityResult(this, requestCode, resultCode, data);
            return;
        }
        // Cancelled picks, and results that arrive when no chat is open, end here.
        if (resultCode != RESULT_OK || chatState == null) {
            return;
        }
        // Set before any shared content reaches the handler, so each share follows the chat's
        // current mode.
        shareHandler.setKeepOriginal(chatState.isJoynMode());
        switch (requestCode) {
        case 0:
            chatState.handleContactIntent(data);
            break;
        case 1:
        case 4:
        case 6:
            shareHandler.handleUri(data.getData());
            break;
        case 2:
            shareHandler.handleIntent(data);
            break;
        case 3:
            // The progress dialog stays up until onLoadComplete dismisses it.
            ProgressDialogs.showProgress(this, R.string.image_progress);
            chatState.getPendingShare().startLoader(this, this);
            break;
        case 7:
            addPeople(ChatContact.fromIntent(data, "jibe.selectedContacts"));
            break;
        case 5:
            chatState.handleLocationIntent(data);
            break;
        default:
            break;
        }
    }

    /** The members screen asks for the picker (no one picked yet); the picker gives the people. */
    private void addPeople(final ChatContact[] picked) {
        // An empty pick starts the picker flow through onSessionClosed instead of adding anyone.
        if (picked.length == 0) {
            chatState.onSessionClosed();
            return;
        }
        try {
            ((GroupChatState) chatState).addUsers(ChatContact.getUserIds(picked));
        } catch (final JibeServiceException e) {
            // A failed add is only logged; the user sees nothing.
            Log.w(TAG, "Cannot add people to the group", e);
        }
    }

    /** The camera's picture, found by the capture's loader. */
    @Override
    public void onLoadComplete(final Loader<CameraCapture.CaptureResult> loader,
            final CameraCapture.CaptureResult result) {
        // Dismissed before the null-state check, so the dialog never outlives the load.
        ProgressDialogs.dismissProgress(this);
        if (chatState == null) {
            return;
        }
        // A missing result or a missing Uri shows a toast; nothing is shared.
        if (result == null || result.uri == null) {
            Toast.makeText(this, R.string.image_capture_error, Toast.LENGTH_SHORT).show();
        } else {
            shareHandler.setKeepOriginal(chatState.isJoynMode());
            shareHandler.handleUri(result.uri);
        }
        // The pending share is cleared on success and on failure alike, so a new capture can
        // start.
        chatState.setPendingShare(null);
    }

    /** The delete bar counts the checked rows. */
    @Override
    public void onSelectionCountChanged(final int count) {
        // The delete bar's count follows each check and uncheck in the adapter.
        messageInput.setDeleteMessagesState(count);
    }

    @Override
    public void onSelectAllChanged(final boolean allSelected) {
    }

    /** The delete bar's OK: the checked rows are removed once the prompt is confirmed. */
    @Override
    public void onDeleteConfirmed() {
        // The input leaves delete mode right after the removal is requested; the removed rows go
        // away later through onItemsRemoved.
        ConversationRemovalManager.getInstance().removeItems(this, adapter.getSelectedItems(), true);
        messageInput.exitDeleteMessagesMode();
    }

    @Override
    public void onSelectionExited() {
        adapter.setSelectionMode(false);
    }

    @Override
    public void onShareReady(final List<ShareHelperResult> results) {
        chatState.addShareResults(results);
    }

    /**
     * New and changed items of the conversation on screen (a message, a report, typing) are shown
     * here; taking them keeps the status bar from notifying what the user sees. Calls, the session
     * item a group chat's start posts and the mark of a finished invite are not shown in a chat.
     */
    @Override
    public boolean onItemAdded(final CommunicationItem item) {
        final ChatActivityState state = chatState;
        // An item is taken only if it belongs to this chat. In a group, that means a group item
        // with the state's session id; in a one-to-one chat, a non-group item whose user id is one
        // of the addresses. For example, a one-to-one message from another contact returns false
        // and is notified instead.
        if (state == null || item instanceof CallItem || item instanceof SessionItem
                || item instanceof InviteCompletedItem || !(state.getChatType() == ChatActivityState.Type.GROUP
                ? item.isGroupChatItem() && item.getSessionIdValue() == state.getSessionId()
                : !item.isGroupChatItem() && Arrays.asList(state.getAddresses()).contains(item.getUserId()))) {
            return false;
        }
        // Posted rather than applied here; dispatchMessage updates the history and rebuilds the
        // rows.
        postObjectMessage(MSG_ITEM_CHANGED, item);
        return true;
    }

    @Override
    public boolean onItemUpdated(final CommunicationItem item) {
        // Updates pass the same filter and take the same path as new items.
        return onItemAdded(item);
    }

    /** The history tells this when its items changed in place (refreshed or removed). */
    @Override
    public void onLoadStarted() {
        // Each history callback rebuilds all rows from the history's current items.
        resetAdapter();
    }

    @Override
    public void onLoadFinished() {
        resetAdapter();
    }

    @Override
    public void onItemsAdded(final List<CommunicationItem> items) {
        resetAdapter();
    }

    @Override
    public void onItemsRemoved(final List<CommunicationItem> items) {
        resetAdapter();
    }

    /** The history tells this when it dropped a message that failed to be stored. */
    @Override
    public void onScrolledTop() {
        resetAdapter();
    }

    /** Items deleted here or elsewhere leave the conversation on screen. */
    @Override
    public void onItemsRemoved(final List<CommunicationItem> removed, final boolean result) {
        // The result flag is not read; removed items leave the history whenever a chat and its
        // history exist.
        if (removed != null && chatState != null && chatState.getHistory() != null) {
            chatState.getHistory().removeItems(removed);
            resetAdapter();
        }
    }

    /**
     * Whole-conversation removal outcomes change nothing on this screen.
     */
    @Override
    public void onGroupRemoved(final long sessionId, final int requestId) {
    }

    @Override
    public void onGroupRemovalCancelled(final long sessionId, final int requestId) {
    }

    @Override
    public void onOneToOneRemovalCancelled(final String target, final int requestId) {
    }

    @Override
    public void onOneToOneRemoved(final String target, final int requestId) {
    }

    @Override
    public void onOneToOnePartiallyRemoved(final String target, final int requestId) {
    }

    @Override
    public void onGroupPartiallyRemoved(final long sessionId, final int requestId) {
    }

    @Override
    public void onGroupLeaveSucceeded(final long sessionId, final int requestId) {
    }

    @Override
    public void onGroupLeft(final long sessionId) {
    }
}
