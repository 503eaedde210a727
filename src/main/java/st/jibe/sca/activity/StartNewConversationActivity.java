/*
 * Lets the user pick one or more recipients, compose text, stickers or attachments, and send them,
 * then opens ChatConversationActivity with the result and finishes. Recipients enter through the
 * search box, its autocomplete rows or the starting extras, and each goes through addContact into
 * selectedContacts2. updateUi then calls refreshChatState, which builds a one-to-one or group
 * ChatActivityState for the current selection and binds it to the message input. MMS slides,
 * forwarded file transfers and capability reports arrive from background runnables or listeners.
 * They post numbered messages that dispatchMessage turns into previews and UI refreshes. Each send
 * passes validateSend, builds an intent from the selection and ends in launchChat.
 */
package st.jibe.sca.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.content.Loader;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import st.jibe.sca.R;
import st.jibe.sca.activity.capture.CameraCapture;
import st.jibe.sca.activity.chat.ChatActivityState;
import st.jibe.sca.activity.chat.ChatContact;
import st.jibe.sca.activity.chat.GroupChatState;
import st.jibe.sca.activity.chat.OneToOneChatActivityState;
import st.jibe.sca.activity.share.ShareHelperResult;
import st.jibe.sca.adapters.ContactsAdapter2;
import st.jibe.sca.app.AppServices;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.app.ServiceInfo;
import st.jibe.sca.fragments.ContactsTabFragment;
import st.jibe.sca.fragments.dialogs.ProgressDialogs;
import st.jibe.sca.icons.stickers.StickerPlayer;
import st.jibe.sca.jsc.dataprovider.history.HistoryStore;
import st.jibe.sca.jsc.dataprovider.history.model.FileTransferItem;
import st.jibe.sca.jsc.dataprovider.history.model.MmsMessageItem;
import st.jibe.sca.jsc.dataprovider.model.Contact;
import st.jibe.sca.location.LocationHelper;
import st.jibe.sca.mms.ContactList;
import st.jibe.sca.mms.MessageStore;
import st.jibe.sca.mms.MmsConfig;
import st.jibe.sca.mms.MmsUtils;
import st.jibe.sca.mms.model.MmsMessage;
import st.jibe.sca.mms.model.MmsPart;
import st.jibe.sca.mms.model.MmsSlide;
import st.jibe.sca.mms.util.MmsFetchTask;
import st.jibe.sca.share.MediaType;
import st.jibe.sca.share.ShareCategory;
import st.jibe.sca.share.ShareHandler;
import st.jibe.sca.util.ContactCapabilities;
import st.jibe.sca.util.ContactCapabilitiesCache;
import st.jibe.sca.util.Analytics;
import st.jibe.sca.util.FileUtils;
import st.jibe.sca.util.IntentUtils;
import st.jibe.sca.util.PhoneNumbers;
import st.jibe.sca.util.contact.BlockedContactsManager;
import st.jibe.sca.util.contact.ContactInfo;
import st.jibe.sca.util.helpers.AppUtils;
import st.jibe.sca.util.helpers.DefaultSmsApp;
import st.jibe.sca.util.helpers.IoUtils;
import st.jibe.sca.util.helpers.ViewerLauncher;
import st.jibe.sca.util.image.BitmapUtils;
import st.jibe.sca.util.image.scaling.ImageScalingOptions;
import st.jibe.sca.views.ChatEditText;
import st.jibe.sca.views.ExtendedImageView;
import st.jibe.sca.views.MessageInputView;
import st.jibe.sca.views.MultipleContactSelectionView;
import st.jibe.sca.views.PreviewItemView;
import st.jibe.sdk.client.chatsession.message.Sticker;
import st.jibe.sdk.client.contacts.ContactsManager2;
import st.jibe.sdk.client.filetransfer.FileTransferOption;
import st.jibe.sdk.client.locationsharing.LocationInformation;
import st.jibe.sdk.client.utils.Content;

/**
 * Registers itself as the callback for capture loaders, MMS fetches, share results,
 * blocked-contact changes, capability updates and preview taps, so each of those paths ends in
 * this one activity.
 */
public class StartNewConversationActivity extends CommonContactManagerActivity implements Loader.OnLoadCompleteListener,
        AdapterView.OnItemClickListener, MmsFetchTask.MmsFetchListener, ShareHandler.ShareResultListener, BlockedContactsManager.BlockedContactsListener, ContactCapabilitiesCache.CapabilitiesListener, MessageInputView.OpenPreviewListener {

    private final static String LOG_TAG = StartNewConversationActivity.class.getCanonicalName();

    /**
     * Filter handed to the autocomplete adapter when initViews creates it.
     */
    private static final ContactsTabFragment.ContactFilter DEFAULT_FILTER = ContactsTabFragment.ContactFilter.SHOW_ALL;
    /**
     * Bundle key for a parcelable ChatContact array, read from the starting intent and written by
     * onSaveInstanceState, so a restored activity rebuilds its selection through the same
     * handleExtras path.
     */
    public static final String EXTRA_CONTACTS = StartNewConversationActivity.class.getCanonicalName() + ".EXTRA_CONTACTS";
    /**
     * Long id of an MMS to forward; a value of -1 makes handleExtras fail, which finishes the
     * activity.
     */
    public static final String EXTRA_MMS_ID = StartNewConversationActivity.class.getName() + ".EXTRA_MMS_ID";
    /**
     * Optional slide index; onMmsFetched forwards only that slide when it is zero or more,
     * otherwise every slide.
     */
    public static final String EXTRA_MMS_SLIDE_POSITION = StartNewConversationActivity.class.getName() + ".EXTRA_MMS_SLIDE_POSITION";
    public static final String EXTRA_LOCATION_INFORMATION = StartNewConversationActivity.class.getName() + ".EXTRA_LOCATION_INFORMATION";
    /**
     * Long id of a history file transfer to forward; -1 is treated as invalid just like the MMS
     * id.
     */
    public static final String EXTRA_FILE_TRANSFER_ID = StartNewConversationActivity.class.getName() + ".EXTRA_FILE_TRANSFER_ID";

    private ContactsAdapter2 contactsAdapter;
    private AutoCompleteTextView searchBox;
    private MultipleContactSelectionView selectedContacts;
    private EditText groupSubjectField;
    /**
     * Holds the chosen-contact chips; its height follows the orientation and its on-screen
     * position anchors showToastAboveSelected.
     */
    private ViewGroup selectedView;
    private ViewGroup groupSubjectContainer;

    private ContactsManager2 contactsManager;
    /**
     * User ids the contacts manager reports as joyn, loaded once in initContacts; isJoynSession
     * also accepts ids in discoveredUserIds.
     */
    private Set<String> joynNumbers;
    /**
     * Only ever grows: onCapabilitiesChanged adds each number reported as a user, so a contact
     * discovered once keeps counting as joyn.
     */
    private Set<String> discoveredUserIds;

    private ContactCapabilitiesCache capabilitiesCache;
    /**
     * Selected contacts still waiting for their first capability report; the entry is removed on
     * that report so the discovered message is posted at most once per selection.
     */
    private Map<String, ChatContact> contactsByUserId;
    /**
     * The selection that drives the chat state, the group subject field and every outgoing intent;
     * addContact also rejects a second contact with the same user id.
     */
    private Set<ChatContact> selectedContacts2;

    private ShareHandler shareHandler;
    private MessageInputView messageInput;

    /**
     * Services this screen waits for each time it resumes; the wait is cancelled again in onPause.
     */
    private static final EnumSet<ServiceInfo> REQUIRED_SERVICES = EnumSet.of(ServiceInfo.CHAT,
            ServiceInfo.FILE_TRANSFER, ServiceInfo.MY_RCS_PROFILE, ServiceInfo.LOCATION_SHARING);

    /**
     * Null whenever no recipient is selected; refreshChatState releases and replaces it when the
     * recipients or the joyn mode change.
     */
    private ChatActivityState chatState;
    /**
     * Search box text as it was just before the latest edit; onItemClick uses it as the number for
     * the new-chat row.
     */
    private String previousText;
    private StickerPlayer stickerPlayer;
    /**
     * Contacts handed in through EXTRA_CONTACTS, kept so launchChat can tell whether the final
     * selection is exactly that set.
     */
    private List<ChatContact> extraContacts;

    /**
     * The collections are created here so they exist before onCreate; a null extraContacts means
     * no contacts were passed in.
     */
    public StartNewConversationActivity() {
        this.selectedContacts2 = new HashSet<>();
        this.contactsByUserId = new HashMap<>();
        this.discoveredUserIds = new HashSet<>();
        this.extraContacts = null;
    }

    /**
     * The data is cast to CameraCapture.CaptureResult, so any loader reporting to this listener
     * must deliver that type.
     */
    @Override
    public final void onLoadComplete(Loader loader, Object data) {
        handleCaptureResult((CameraCapture.CaptureResult) data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Nothing below runs when the application is not ready, and onDestroy checks the same flag
        // so it never touches fields that were left uninitialised.
        if (JibeApplication.getInstance().isReady()) {
            setContentView(R.layout.start_new_conversation);
            this.shareHandler = new ShareHandler(this, this);
            BlockedContactsManager.getInstance().addListener(this);
            // joynNumbers must be loaded before initViews gives them to the contacts adapter.
            initContacts();
            // Created before handleExtras, because addContact retains contacts in this cache and
            // starts it listening.
            capabilitiesCache = new ContactCapabilitiesCache(this, this);
            if (AppUtils.isLowDensity()) {
                initHeaderViews();
            } else {
                getActionBarHelper().show();
            }
            initViews();
            setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
            // An empty query fills the adapter with the unfiltered list; this needs the adapter
            // built by initViews.
            onSearchTextChanged("");

            // A saved state wins over the intent extras; it stores the selection and capture URI
            // under the same keys, so re-adding contacts restores the screen. An invalid
            // forwarding id ends the activity, and the sticker player exists only on success.
            if (!handleExtras(savedInstanceState == null ? getIntent().getExtras() : savedInstanceState)) {
                finish();
            } else {
                stickerPlayer = new StickerPlayer();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cancels the service wait started in onResume so nothing stays pending while the screen
        // is in the background.
        cancelServiceWait();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Makes the hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        DefaultSmsApp.refreshIfPending(this);

        waitForServices(REQUIRED_SERVICES);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        applyOrientation(newConfig.orientation);
    }

    /**
     * Saves the caret of the focused EditText, relays out for the new orientation, then restores
     * focus and caret. Focus goes to the message input when nothing had focus or a ChatEditText
     * had it, otherwise back to the previous view.
     */
    private void applyOrientation(int newOrientation) {

        updateSelectedViewHeight(newOrientation);

        int cursorPosition = -1;
        View view = getCurrentFocus();
        if (view instanceof EditText) {
            EditText editText = (EditText) view;
            cursorPosition = editText.getSelectionEnd();
        }

        // In landscape the action bar is shown and in portrait it is hidden, whatever onCreate
        // chose at start.
        if (isLandscapeOrientation(newOrientation)) {
            getActionBarHelper().show();
        } else {
            getActionBarHelper().hide();
        }

        messageInput.setLayoutOrientation(newOrientation);

        if (view == null || view instanceof ChatEditText) {
            messageInput.setFocus();
            // The caret is restored only strictly inside the text: with "hello world" (11 chars) a
            // caret at 5 is restored, a caret at 11 is not.
            if (cursorPosition >= 0 && cursorPosition < messageInput.getInputText().length()) {
                messageInput.setSelection(cursorPosition);
            }
        } else {
            view.requestFocus();

            if (cursorPosition >= 0 && cursorPosition < messageInput.getInputText().length()) {
                EditText editText = (EditText) view;
                editText.setSelection(cursorPosition);
            }
        }
    }

    private boolean isLandscape() {
        int orientation = getResources().getConfiguration().orientation;
        return isLandscapeOrientation(orientation);
    }

    private static boolean isLandscapeOrientation(int orientation) {
        return Configuration.ORIENTATION_LANDSCAPE == orientation;
    }

    /**
     * Landscape lets the chip area wrap its content; portrait pins it to a fixed dimension. The
     * null check covers calls before initViews has looked the view up.
     */
    private void updateSelectedViewHeight(int orientation) {
        if (selectedView != null) {
            ViewGroup.LayoutParams params = selectedView.getLayoutParams();
            if (isLandscapeOrientation(orientation)) {
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            } else {
                Resources resources = getResources();
                int selectedViewHeight = resources.getDimensionPixelSize(R.dimen.new_conversation_selected_view_height);
                params.height = selectedViewHeight;
            }
            selectedView.setLayoutParams(params);
        }
    }

    /**
     * Applies the starting or saved extras and returns false only for an MMS or file transfer id
     * of -1; a null bundle counts as success. Contacts come first so a chat state can exist for
     * later steps, and MMS, location and file transfer are exclusive, checked in that order.
     */
    private boolean handleExtras(Bundle extras) {
        if (extras != null) {
            final ChatContact[] extraSelectedContacts = ChatContact.fromBundle(extras, EXTRA_CONTACTS);
            if (extraSelectedContacts != null && extraSelectedContacts.length > 0) {
                // Copied into a mutable list that isExtraContactsSelected compares against; a
                // contact rejected by addContact still stays in this list.
                this.extraContacts = new ArrayList<>(Arrays.asList(extraSelectedContacts));
                for (ChatContact contact : this.extraContacts) {
                    addContactDirectly(contact);
                }
            }

            final String initialText = extras.getString("jibe.intent.extra.text");
            if (!TextUtils.isEmpty(initialText)) {
                messageInput.setText(initialText);
            }

            // Restores a camera capture that was in progress when the state was saved, so
            // onActivityResult request 3 can load its output.
            if (extras.containsKey("EXTRA_IMAGE_CAPTURE_URI")) {
                Uri uri = extras.getParcelable("EXTRA_IMAGE_CAPTURE_URI");
                CameraCapture capture = new CameraCapture(uri);
                chatState.setPendingShare(capture);
            }

            if (extras.containsKey(EXTRA_MMS_ID)) {
                // A missing value and an explicit -1 both fall to the same invalid case.
                long mmsId = extras.getLong(EXTRA_MMS_ID, -1);
                if (mmsId == -1) {
                    Log.e(LOG_TAG, "Failed to forward MMS, id is invalid");
                    return false;
                }
                loadMmsSlides(mmsId);
            } else if (extras.containsKey(EXTRA_LOCATION_INFORMATION)) {
                LocationInformation locationInformation = extras.getParcelable(EXTRA_LOCATION_INFORMATION);
                // location passed
                postObjectMessage(5, locationInformation);
            } else if (extras.containsKey(EXTRA_FILE_TRANSFER_ID)) {
                long fileTransferId = extras.getLong(EXTRA_FILE_TRANSFER_ID, -1);
                if (fileTransferId == -1) {
                    Log.e(LOG_TAG, "Failed to forward fileTransferItem, id is invalid");
                    return false;
                }

                loadForwardFileTransfer(fileTransferId);
            }
            return true;
        }
        return true;
    }

    /**
     * Loads the transfer on the network executor; the result comes back as a posted message and
     * becomes a preview in dispatchMessage case 6.
     */
    private void loadForwardFileTransfer(long fileTransferId) {
        ForwardFileTransferLoader forwardFileTransferLoader = new ForwardFileTransferLoader(fileTransferId, this);
        JibeApplication.getInstance().getNetworkExecutor().execute(forwardFileTransferLoader);
    }

    /**
     * The progress dialog stays up until message 7 is posted, which happens on an empty slideshow,
     * on fetch failure and when ContactMmsLoader finishes.
     */
    private void loadMmsSlides(long id) {
        ProgressDialogs.showProgress(this, R.string.mms_loading);
        MmsFetchTask fetchTask = new MmsFetchTask(id, getApplicationContext(), this);
        JibeApplication.getInstance().getNetworkExecutor().execute(fetchTask);
    }

    private void initContacts() {
        contactsManager = ContactsManager2.getInstance(this);
        joynNumbers = contactsManager.getJoynNumbers();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        // Only the attachment preview view gets a context menu, with the view and remove entries
        // handled in onContextItemSelected.
        switch (view.getId()) {
            case R.id.preview:
                MenuInflater menuInflater = getMenuInflater();
                menu.setHeaderTitle(R.string.message_options);
                menuInflater.inflate(R.menu.context_menu_preview, menu);
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved under EXTRA_CONTACTS so handleExtras re-adds the same contacts after recreation.
        ChatContact[] selectedArray = selectedContacts2.toArray(new ChatContact[selectedContacts2.size()]);
        outState.putParcelableArray(EXTRA_CONTACTS, selectedArray);

        // Only a capture that already has an output URI is saved; it is restored as the pending
        // share in handleExtras.
        CameraCapture pendingCapture = chatState == null ? null : chatState.getPendingShare();
        if (pendingCapture != null && pendingCapture.getOutputUri() != null) {
            outState.putParcelable("EXTRA_IMAGE_CAPTURE_URI", pendingCapture.getOutputUri());
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        ExtendedImageView.ImageContextMenuInfo info;
        switch (item.getItemId()) {
            case R.id.menu_view_preview:
                // The menu info comes from ExtendedImageView, and its target is the preview view
                // the message input must open or remove.
                info = (ExtendedImageView.ImageContextMenuInfo) item.getMenuInfo();
                messageInput.openPreviewOfView(info.target);
                return true;

            case R.id.menu_remove_preview:
                info = (ExtendedImageView.ImageContextMenuInfo) item.getMenuInfo();
                messageInput.removePreviewOfView(info.target);
                return true;

            default:
                break;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Same readiness guard as onCreate, since these fields are only set when the application
        // was ready.
        if (JibeApplication.getInstance().isReady()) {
            shareHandler.cancelAll();
            BlockedContactsManager.getInstance().removeListener(this);
            if (chatState != null) {
                chatState.release();
                chatState = null;
            }
            capabilitiesCache.destroy();
            messageInput.destroy();
        }
    }

    @Override
    protected final void initViews() {
        super.initViews();

        // Every send callback below runs validateSend first; on success the chat is opened through
        // launchChat, which finishes this activity.
        messageInput = (MessageInputView) findViewById(R.id.chat_message_input);
        messageInput.setOpenPreviewCallback(this);
        messageInput.setMessageInputCallback(new MessageInputView.MessageInputCallback() {
            @Override
            public final void onTextInserted() {
                // no-op
            }

            @Override
            public final void onTextDeleted() {
                // no-op
            }

            @Override
            public final boolean onSendText(final String text) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        if (checkGroupOnline()) {
                            sendText(text);
                        }
                    }
                };

                // Returns false when validation or sending fails, and true once the text has been
                // handed on.
                return validateSend() ? sendText(text) : false;
            }

            @Override
            public final boolean onSendPreviews(final List<PreviewItemView.PreviewItemData> dataList) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        if (checkGroupOnline()) {
                            sendPreviewList(dataList);
                        }
                    }
                };

                // A null or empty preview list returns false without running validateSend, so no
                // dialog or toast appears for it.
                return dataList != null && !dataList.isEmpty() && validateSend() ? sendPreviewList(dataList) : false;
            }

            @Override
            public final void onStickerSelected(final Sticker sticker) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        if (checkGroupOnline()) {
                            if (sendSticker(sticker)) {
                                Intent intent = buildStickerIntent(sticker);
                                launchChat(intent);
                            }
                        }
                    }
                };

                // The chat screen opens only when the sticker was actually sent, and its intent
                // carries the sticker sound URL if there is one.
                if (validateSend() && sendSticker(sticker)) {
                    Intent intent = buildStickerIntent(sticker);
                    launchChat(intent);
                }
            }

            @Override
            public final void onShareCategorySelected(ShareCategory category) {
                // Share categories need a chat state, so they do nothing while no recipient is
                // selected.
                if (chatState != null) {
                    chatState.launchShareCategory(category);
                }
            }

            @Override
            public final void onPreviewsChanged() {
                // no-op
            }

            @Override
            public final void onStickerLongPressed(Sticker sticker) {
                // A sound plays only when onCreate finished successfully and created the player,
                // and only for stickers that have a sound URL.
                if (stickerPlayer != null && sticker.getSound() != null) {
                    stickerPlayer.play(StartNewConversationActivity.this, sticker.getSound().toString());
                }
            }
        });

        // The input starts disabled with no size limit; updateUi at the end of this method turns
        // the controls back on.
        resetMessageInput();

        selectedView = (ViewGroup) findViewById(R.id.selected_view);
        updateSelectedViewHeight(getResources().getConfiguration().orientation);

        searchBox = (AutoCompleteTextView) findViewById(R.id.search_box);
        AppUtils.configureImeOptions(searchBox);
        AppUtils.setPasswordInputType(searchBox);
        // Leaving the search box with non-blank text commits that text as a recipient, and the box
        // is cleared 200 ms later; text made only of spaces is left alone.
        searchBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public final void onFocusChange(View v, boolean hasFocus) {
                String query = searchBox.getText().toString();
                if (query.trim().length() != 0 && !hasFocus && query.length() > 0) {
                    addTypedContact(query);

                    searchBox.postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            searchBox.getText().clear();
                        }
                    }, 200);
                }
            }
        });

        searchBox.setOnTouchListener(touchListener);
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public final void onTextChanged(CharSequence s, int start, int before, int count) {
                // The input stays enabled while something is typed and is disabled only when the
                // box is empty and no recipient is selected.
                if (s.length() > 0) {
                    messageInput.setInputFieldEnabled(true);
                } else {
                    if (selectedContacts2.isEmpty()) {
                        messageInput.setInputFieldEnabled(false);
                    }
                }

                int length = s.length();
                // A trailing comma or semicolon commits what came before it: typing "555123,"
                // gives length 7, so "555123" is added and the box cleared. A lone "," has length
                // 1 and is ignored.
                if (length > 1) {
                    char ch = s.charAt(length - 1);
                    if (ch == ',' || ch == ';') {
                        addTypedContact(s.subSequence(0, length - 1).toString().trim());

                        searchBox.getText().clear();
                    }
                }
            }

            @Override
            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Recorded before every change so onItemClick can read the number as typed.
                previousText = s.toString();
            }

            @Override
            public final void afterTextChanged(Editable s) {
            }
        });
        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result = false;
                // The Next action is handled here only while nothing is selected; with a selection
                // the default action runs. Blank text consumes the action so focus stays in the
                // box.
                if (actionId == EditorInfo.IME_ACTION_NEXT && selectedContacts2.size() == 0) {
                    String query = searchBox.getText().toString();
                    if (query.trim().length() == 0) {
                        result = true;
                    } else {
                        boolean hasContact = addTypedContact(query);

                        // consume the action only when no contact was added
                        result = !hasContact;

                        searchBox.getText().clear();
                    }
                }
                return result;
            }
        });

        contactsAdapter = new ContactsAdapter2(this, DEFAULT_FILTER, getQueryListener());
        contactsAdapter.setJoynNumbers(joynNumbers);
        searchBox.setAdapter(contactsAdapter);
        searchBox.setOnItemClickListener(this);

        selectedContacts = (MultipleContactSelectionView) findViewById(R.id.selected_contacts_container);
        // Removing a chip also drops its pending capability entry, so a late report does not mark
        // a removed contact as discovered.
        selectedContacts.setOnContactRemovedListener(new MultipleContactSelectionView.ContactRemovedListener() {
            @Override
            public final void onContactRemoved(ChatContact contact) {
                selectedContacts2.remove(contact);
                contactsByUserId.remove(contact.getUserId());
                updateUi();
            }
        });

        groupSubjectField = (EditText) findViewById(R.id.group_subject);
        AppUtils.configureImeOptions(groupSubjectField);
        AppUtils.setPasswordInputType(groupSubjectField);
        int padding = getResources().getDimensionPixelSize(R.dimen.new_conversation_group_subject_padding);
        groupSubjectField.setPadding(padding, 0, 0, 0);
        groupSubjectContainer = (ViewGroup) findViewById(R.id.group_subject_container);
        groupSubjectField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public final void onFocusChange(View v, boolean hasFocus) {
                // The subject field may not hold focus while its container is hidden, so focus is
                // sent back to the search box.
                if (hasFocus && groupSubjectContainer.getVisibility() != View.VISIBLE) {
                    searchBox.clearFocus();
                    searchBox.requestFocus();
                }
            }
        });
        groupSubjectField.setOnTouchListener(touchListener);

        updateUi();
    }

    /**
     * A query matching an adapter row takes that row's contact id, number and name. Otherwise it
     * becomes an unknown contact with id -1, the query as its number and an empty name, which
     * addContact replaces with the number.
     */
    private boolean addTypedContact(String query) {
        int position = contactsAdapter.findPositionOf(query);
        return position >= 0 ? addContactAt(position) : addContact(ChatContact.createWithGeneratedUserId(-1, query), "");
    }

    /**
     * Returns the trimmed subject, or null when it is blank; in that case it also selects the
     * whole field text.
     */
    private String getGroupSubject() {
        String subject = groupSubjectField.getText().toString().trim();
        if (TextUtils.isEmpty(subject)) {
            groupSubjectField.setSelection(0, groupSubjectField.getText().length());
            subject = null;
        }
        return subject;
    }

    /**
     * Background runnables and listeners post these codes, so every change they cause happens
     * here. All messages are dropped once the host is destroyed.
     */
    @Override
    public final void dispatchMessage(Message msg) {
        if (!isHostDestroyed()) {
            switch (msg.what) {
                // Selection or capability change: refresh colours and chat state, then let the
                // state recompute its send mode, or disable the input if no state remains.
                case 0: { // contact changed
                    updateUi();
                    if (chatState != null) {
                        chatState.refreshSendMode();
                    } else {
                        resetMessageInput();
                    }
                    break;
                }
                case 1: { // contact discovered
                    // Highlights the chip of a contact whose first capability report arrived.
                    ChatContact contact = (ChatContact) msg.obj;
                    selectedContacts.setContactDiscovered(contact);
                    updateUi();
                    break;
                }

                case 2: { // share result
                    // A share result, for example a slide from ContactMmsLoader, becomes an
                    // attachment preview of its own type.
                    ShareHelperResult result = (ShareHelperResult) msg.obj;
                    if (result != null) {
                        messageInput.addPreview(result.getType(), result);
                    }
                    break;
                }

                case 3: { // error toast
                    Toast.makeText(this, (String) msg.obj, Toast.LENGTH_LONG).show();
                    break;
                }

                case 4: { // text passed
                    // Text taken from an MMS text slide.
                    String text = (String) msg.obj;
                    messageInput.setTextForLastView(text);
                    break;
                }

                case 5: { // location passed
                    LocationInformation locationInformation = (LocationInformation) msg.obj;
                    if (locationInformation != null) {
                        PreviewItemView previewItemView = messageInput.addPreview(MediaType.LOCATION, locationInformation);
                        loadLocationPreview(locationInformation, previewItemView);
                    }
                    break;
                }

                case 6: { // forwarded file transfer loaded
                    // arg1 holds a MediaType ordinal and is turned back with values(); for example
                    // ordinal 0 maps to the first enum constant, so sender and receiver must share
                    // one enum order.
                    ShareHelperResult result = (ShareHelperResult) msg.obj;
                    if (result != null) {
                        int ordinal = msg.arg1;
                        MediaType mediaType = MediaType.values()[ordinal];
                        messageInput.addPreview(mediaType, result);
                    }
                    break;
                }

                case 7: { // MMS loading finished
                    // Ends MMS loading on success, empty content or failure alike.
                    ProgressDialogs.dismissProgress(this);
                    updateUi();
                    break;
                }
            }
        }
    }

    /**
     * Builds a static map image URI for the coordinates and lets Picasso load it into the
     * preview's image view.
     */
    private void loadLocationPreview(LocationInformation locationInformation, PreviewItemView locationView) {
        Uri mapUri = LocationHelper.buildMapPreviewUri(this, locationInformation.getLatitude(), locationInformation.getLongitude());
        Picasso.with(this).load(mapUri).into(locationView.getPreview());
    }

    private void resetMessageInput() {
        messageInput.setInputFieldEnabled(false);
        messageInput.setIconButtonEnabled(false);
        messageInput.setSendButtonEnabled(false);
        // No size limit until refreshChatState applies the chat state's maximum message length.
        messageInput.setMaxMessageSize(Integer.MAX_VALUE);
        messageInput.setHint("");
    }

    private void syncChatSubject() {
        // Only an editable state queues the subject, and an editable state is cast to
        // GroupChatState here; the queued value is null when the subject is blank.
        if (chatState.isEditable()) {
            ((GroupChatState) chatState).queueTextMessage(getGroupSubject());
        }
    }

    /**
     * In MMS mode the text is not sent here: it travels in the intent for the chat screen and true
     * is returned. Otherwise the chat state sends it, and the chat opens only when that succeeds.
     */
    private boolean sendText(String text) {
        if (chatState == null || !chatState.isValidText(text)) {
            return false;
        }

        syncChatSubject();

        if (chatState.getSendMode() == ChatActivityState.SendMode.MMS) {
            Intent intent = buildTextIntent(text);
            launchChat(intent);
        } else {
            boolean sendResult = chatState.sendText(text);
            if (sendResult) {
                Intent intent = buildChatIntent();
                launchChat(intent);
            }
            return sendResult;
        }

        return true;
    }

    /**
     * Returns true only once the previews were handed off. In MMS mode they must pass canSendAsMms
     * and travel in the intent; otherwise the chat state sends them directly.
     */
    private boolean sendPreviewList(List<PreviewItemView.PreviewItemData> dataList) {
        boolean result = false;
        if (chatState != null) {
            syncChatSubject();
            if (chatState.getSendMode() == ChatActivityState.SendMode.MMS) {
                if (chatState.canSendAsMms(dataList)) {
                    Intent intent = buildMmsIntent(dataList);
                    launchChat(intent);

                    result = true;
                }
            } else {
                if (chatState.sendPreviews(dataList, null)) {
                    Intent intent = buildChatIntent();
                    launchChat(intent);

                    result = true;
                }
            }
        }
        return result;
    }


    /**
     * Returns false without a chat state, and otherwise the chat state's send result after the
     * subject has been queued.
     */
    private boolean sendSticker(Sticker sticker) {
        if (chatState == null) {
            return false;
        }

        syncChatSubject();

        return chatState.sendSticker(sticker);
    }

    /**
     * Refreshes the chat state so the checks use the current selection, then tries each check in
     * order: MMS fallback needing the default SMS app, group offline, joyn group without subject,
     * blocked recipients. The first failure shows its dialog, prompt or toast and returns false.
     */
    private boolean validateSend() {
        refreshChatState();
        boolean canSend = false;

        if (chatState != null) {
            if (chatState.isMmsFallbackNeeded()) {
                DefaultSmsApp.showDefaultSmsDialog(getActivity());
            } else if (checkGroupOnline()) {
                if (chatState.getChatType() == ChatActivityState.Type.GROUP &&
                        chatState.isRcsContact() && TextUtils.isEmpty(getGroupSubject())) {
                    showToastAboveSelected(R.string.chat_group_subject_required);
                } else {
                    // Any blocked number stops the send. A group is offered unblocking of all its
                    // blocked numbers, a one-to-one chat only its first number.
                    if (!BlockedContactsManager.getInstance().filterBlocked(chatState.getPhoneNumbers()).isEmpty()) {
                        if (chatState.isEditable()) {
                            List<String> numbers = BlockedContactsManager.getInstance().filterBlocked(chatState.getPhoneNumbers());
                            BlockedContactsManager.getInstance().unblockSelectedWithPrompt(getActivity(), numbers);
                        } else {
                            BlockedContactsManager.getInstance().unblockWithPrompt(getActivity(), chatState.getPhoneNumbers()[0]);
                        }
                    } else {
                        canSend = true;
                    }
                }
            }
        }

        return canSend;
    }

    /**
     * Runs after the new contact is added, so the count includes it. With a maximum of 10, the
     * tenth contact gives 10 > 9 and is removed again, leaving at most 9; a single contact is
     * never full.
     */
    private boolean isGroupFull() {
        int selectedCount = selectedContacts2.size();
        return selectedCount > 1 && selectedCount > (getMaxGroupSize() - 1);
    }

    private void showGroupLimitError() {
        Toast.makeText(this, getString(R.string.group_limit_error, getMaxGroupSize()), Toast.LENGTH_SHORT).show();
    }

    /**
     * Depends on the current selection: joyn sessions use the service limit, where 0 means
     * unlimited, and other sessions use the MMS recipient limit.
     */
    private int getMaxGroupSize() {
        if (isJoynSession()) {
            int maxSize = AppServices.getInstance().getMaxGroupSize();
            if (maxSize == 0) {
                maxSize = Integer.MAX_VALUE;
            }
            return maxSize;
        } else {
            return MmsConfig.getMaxRecipients();
        }
    }

    private boolean checkGroupOnline() {
        // Only joyn group chats need IMS registration; one-to-one and MMS groups pass even when
        // offline.
        if (chatState.getChatType() == ChatActivityState.Type.GROUP && chatState.isRcsContact() && !AppUtils.isImsRegistered()) {
            showToastAboveSelected(R.string.group_chat_create_offline);
            return false;
        }
        return true;
    }

    /**
     * One contact sends its contact id, user id and number. Several send the joyn flag, subject,
     * contact array, session id and joined numbers. An empty selection yields a bare intent to
     * ChatConversationActivity.
     */
    private Intent buildChatIntent() {
        Intent intent = new Intent(this, ChatConversationActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        if (selectedContacts2.size() == 1) {
            ChatContact contact = selectedContacts2.iterator().next();
            intent.putExtra("jibe.intent.extra.contactId", contact.getContactId());
            intent.putExtra("jibe.intent.extra.userId", contact.getUserId());
            intent.putExtra("jibe.intent.extra.phoneNumber", contact.getPhoneNumber());
        } else if (selectedContacts2.size() > 1) {
            boolean isGroupSession = isJoynSession();
            intent.putExtra("jibe.isJoynChat", isGroupSession);
            if (isGroupSession) {
                String subject = getGroupSubject();
                // The subject is sent only for joyn groups and only when it is not blank.
                if (!TextUtils.isEmpty(subject)) {
                    intent.putExtra("jibe.subject", subject);
                }
            }

            intent.putExtra("jibe.intent.extra.isConference", true);
            ChatContact[] contacts = new ChatContact[selectedContacts2.size()];
            selectedContacts2.toArray(contacts);
            // All numbers go into one string from AppUtils.joinArray under the same phone number
            // key a single contact uses.
            String query = AppUtils.joinArray(ChatContact.getPhoneNumbers(contacts));
            intent.putExtra("jibe.selectedContacts", contacts);
            intent.putExtra("jibe.intent.extra.sessionid", chatState.getSessionId());
            intent.putExtra("jibe.intent.extra.phoneNumber", query);
        }
        return intent;
    }

    private Intent buildStickerIntent(Sticker sticker) {
        Intent intent = buildChatIntent();
        URL sound = sticker.getSound();
        if (sound != null) {
            intent.putExtra("jibe.newChatStickerPlaybackUrl", sound.toString());
        }
        return intent;
    }

    private Intent buildTextIntent(String text) {
        Intent intent = buildChatIntent();
        intent.putExtra(ChatConversationActivity.EXTRA_SEND_TEXT_MMS, text);
        return intent;
    }

    /**
     * The list is cast to ArrayList for putParcelableArrayListExtra, so callers must pass an
     * ArrayList instance.
     */
    private Intent buildMmsIntent(List<PreviewItemView.PreviewItemData> dataList) {
        Intent intent = buildChatIntent();
        intent.putParcelableArrayListExtra(ChatConversationActivity.EXTRA_SEND_MMS_SLIDESHOW, (ArrayList<PreviewItemView.PreviewItemData>) dataList);
        return intent;
    }

    /**
     * Marks the chat as the same one only when the selection equals the contacts passed in. It
     * then starts the chat without transition animation and finishes so Back does not return here.
     */
    private void launchChat(Intent intent) {
        if (isExtraContactsSelected()) {
            intent.putExtra(ChatActivityState.EXTRA_SAME_CHAT, true);
        }

        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    private void initHeaderViews() {
        // Low-density devices get a custom header layout with its own title instead of the
        // standard action bar.
        View headerView = setCustomActionBarView(R.layout.contact_selector_header);

        configureActionBar();

        TextView title = (TextView) headerView.findViewById(R.id.title_text);
        title.setText(R.string.new_chat_title);

        if (isLandscape()) {
            getActionBarHelper().show();
        }
    }

    @Override
    protected final void onSearchTextChanged(String query) {
        contactsAdapter.setQuery(query);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The new-chat row takes the number typed before the click. It opens the system
        // insert-contact screen with that number and also adds it as an unknown contact. The
        // search box is cleared either way.
        if (contactsAdapter.isNewChatRow(position)) {
            String phone = previousText;

            openInsertContact(phone);

            addContact(ChatContact.createWithGeneratedUserId((long) -1, previousText), previousText);
        } else {
            addContactAt(position);
        }
        searchBox.getText().clear();
    }

    /**
     * Starts only when some activity can handle the insert intent, so a device without a contacts
     * app does nothing.
     */
    private void openInsertContact(String phone) {
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
        IntentUtils.startIntentIfResolvable(this, intent);
    }

    /**
     * Wraps the adapter row's contact id and number in a new ChatContact and shows it under the
     * row's name.
     */
    private boolean addContactAt(int index) {
        String name = contactsAdapter.getNameAt(index);
        return addContact(ChatContact.createWithGeneratedUserId(contactsAdapter.getContactIdAt(index), contactsAdapter.getNumberAt(index)), name);
    }

    /**
     * Contacts from extras carry only ids, so the display name is looked up from the user id.
     */
    private boolean addContactDirectly(ChatContact contact) {
        return addContact(contact, ContactInfo.fromUserId(contact.getUserId()).getDisplayName());
    }

    /**
     * Checks in order: valid number, user id not yet selected, set insert, group limit. Each
     * failure shows a toast above the chips and returns false; an addition over the limit is
     * undone. On success the chip is shown, capabilities are watched and the UI refreshed.
     */
    private boolean addContact(ChatContact contact, String name) {
        boolean result = false;

        if (!PhoneNumbers.isValidNumber(contact.getPhoneNumber())) {
            showToastAboveSelected(R.string.invalid_recipient);
        } else if (containsUserId(contact.getUserId())) {
            showToastAboveSelected(R.string.selected_user_already_in_chat_error);
        } else if (!selectedContacts2.add(contact)) {
            showToastAboveSelected(R.string.selected_user_already_in_chat_error);
        } else if (isGroupFull()) {
            selectedContacts2.remove(contact);
            showGroupLimitError();
        } else {
            // Contact id -1 marks a typed or new number that is not in the address book.
            boolean isKnownContact = contact.getContactId() != -1;
            if (TextUtils.isEmpty(name)) {
                // With no name the chip shows the number without separators, so "(555) 123-4567"
                // appears as "5551234567".
                name = PhoneNumberUtils.stripSeparators(contact.getPhoneNumber());
            }

            selectedContacts.addContact(contact, name, isKnownContact);
            contactsByUserId.put(contact.getUserId(), contact);
            // The selected user ids are retained in the capabilities cache before listening
            // starts, so their capabilities are reported through onCapabilitiesChanged.
            capabilitiesCache.retainContacts(new HashSet<>(Arrays.asList(ChatContact.getUserIds(
                    selectedContacts2.toArray(new ChatContact[0])))));
            capabilitiesCache.startListening();
            updateUi();
            result = true;
        }
        return result;
    }

    /**
     * Linear scan over the selection; TextUtils.equals also matches two null user ids.
     */
    private boolean containsUserId(String userId) {
        for (ChatContact contact : selectedContacts2) {
            if (TextUtils.equals(userId, contact.getUserId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Enables the input and uses joyn or non-joyn chip colours for the whole selection. The
     * subject field shows only for joyn groups of two or more. An empty selection reverts to the
     * default input and releases the chat state.
     */
    private void updateUi() {
        messageInput.setInputFieldEnabled(true);
        messageInput.setIconButtonEnabled(true);
        boolean hasMessage = !messageInput.isInputEmpty();
        messageInput.setSendButtonEnabled(hasMessage);
        messageInput.setShareTabsEnabled(true);

        // Despite their names, these hold resolved colour values returned by getColor.
        int backgroundResourceId, textResourceId;
        boolean joyn = isJoynSession();

        if (joyn) {
            backgroundResourceId = getResources().getColor(R.color.selected_contact_background_joyn);
            textResourceId = getResources().getColor(R.color.selected_contact_text_joyn);
        } else {
            backgroundResourceId = getResources().getColor(R.color.selected_contact_background_non_joyn);
            textResourceId = getResources().getColor(R.color.selected_contact_text_non_joyn);
        }
        selectedContacts.setContactViewsBackgroundColor(backgroundResourceId);
        selectedContacts.setContactViewsTextColor(textResourceId);

        if (selectedContacts2.size() > 1 && joyn) {
            groupSubjectContainer.setVisibility(View.VISIBLE);
        } else {
            groupSubjectContainer.setVisibility(View.GONE);
        }

        if (selectedContacts2.isEmpty()) {
            // revert to default ui
            messageInput.setNoInput();
            searchBox.requestFocus();

            if (chatState != null) {
                chatState.release();
            }
            chatState = null;
        }

        refreshChatState();
    }

    /**
     * Keeps chatState in step with the selection and does nothing with the state while no
     * recipient is selected. After any rebuild the new state is bound to the message input and its
     * message length limit is applied.
     */
    private void refreshChatState() {
        if (selectedContacts2.isEmpty()) {
            if (chatState != null) {
                chatState.release();
                chatState = null;
            }
        } else {
            if (selectedContacts2.size() == 1) {
                ChatContact contact = selectedContacts2.iterator().next();
                if (chatState != null) {
                    // An existing state is kept only when it is not editable and its first phone
                    // number equals the contact's user id; otherwise it is replaced.
                    if (chatState.isEditable() || !TextUtils.equals(chatState.getPhoneNumbers()[0], contact.getUserId())) {
                        // release internal reference
                        chatState.release();
                        chatState = null;
                    }
                }

                if (chatState == null) {
                    ContactList recipients = new ContactList();
                    recipients.add(ContactInfo.fromNumber(contact.getUserId(), contact.getPhoneNumber()));
                    MessageStore messageStore = MessageStore.forContacts(this, recipients);
                    chatState = new OneToOneChatActivityState(this, recipients, 0, messageStore,
                            new ContactCapabilitiesCache.CapabilitiesListener() {
                                @Override
                                public final void onCapabilitiesChanged(ContactCapabilities capabilities) {
                                    // send an empty msg to update state
                                    postEmptyMessage(0);
                                }
                            });
                }
            } else {
                boolean isGroupSession = isJoynSession();
                ChatContact[] contacts = new ChatContact[selectedContacts2.size()];
                selectedContacts2.toArray(contacts);
                String[] userIds = ChatContact.getUserIds(contacts);
                String[] phoneNumbers = ChatContact.getPhoneNumbers(contacts);

                ContactList recipients = new ContactList();
                for (int i = 0; i < userIds.length; i++) {
                    recipients.add(ContactInfo.fromNumber(userIds[i], phoneNumbers[i]));
                }

                // A group state survives only while both the joyn mode and the recipient list stay
                // the same.
                if (isChatChanged(recipients)) {
                    // release internal reference
                    chatState.release();
                    chatState = null;
                }

                if (chatState == null) {
                    chatState = new GroupChatState(this, 0, recipients, null, isGroupSession, false);
                }
            }

            chatState.setMessageInput(messageInput);
            messageInput.setMaxMessageSize(chatState.getMaxMessageLength());
            chatState.refreshSendMode();
        }
    }

    /**
     * Returns false with no chat state, since there is nothing to replace; the recipient check
     * relies on ContactList equality.
     */
    private boolean isChatChanged(ContactList recipients) {
        if (chatState != null) {
            if (isJoynSession() != chatState.isRcsContact()) {
                // session mode is changed
                return true;
            } else if (!chatState.getContacts().equals(recipients)) {
                // recipients is changed
                return true;
            }
        }
        return false;
    }

    /**
     * True only when every selected user id is joyn, either known or discovered, and the
     * capabilities cache reports it active. For example, two joyn contacts with one inactive give
     * false, so the chat falls back to the non-joyn path.
     */
    private boolean isJoynSession() {
        if (selectedContacts2.isEmpty()) {
            return false;
        }

        for (ChatContact contact : selectedContacts2) {
            String userId = contact.getUserId();

            if (!joynNumbers.contains(userId) && !discoveredUserIds.contains(userId)) {
                return false;
            }

            if (!capabilitiesCache.isActiveUser(userId)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final void onCapabilitiesChanged(ContactCapabilities capabilities) {
        // Only numbers reported as users are remembered as discovered.
        if (capabilities.user) {
            discoveredUserIds.add(capabilities.number);
        }
        // Removing the entry makes the discovered message fire only for the first report of each
        // selected contact.
        ChatContact contact = contactsByUserId.remove(capabilities.number);

        if (contact != null) {
            postObjectMessage(1, contact);
        }
        // Every report, even for an unselected number, triggers a full refresh through message 0.
        postEmptyMessage(0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored. The keep-original flag is first set from the
        // selection, then overridden from the chat state for the share requests.
        if (resultCode == RESULT_OK) {
            shareHandler.setKeepOriginal(isJoynSession());

            switch (requestCode) {
                case 0:
                    chatState.handleContactIntent(data);
                    break;

                case 1:
                case 4:
                case 6:
                    shareHandler.setKeepOriginal(chatState.isJoynMode());
                    shareHandler.handleUri(data.getData());
                    break;

                case 2:
                    shareHandler.setKeepOriginal(chatState.isJoynMode());
                    shareHandler.handleIntent(data);
                    break;

                case 3:
                    // The progress dialog shown here is dismissed in handleCaptureResult when the
                    // capture loader reports back through onLoadComplete.
                    ProgressDialogs.showProgress(this, R.string.image_progress);
                    CameraCapture capture = chatState.getPendingShare();
                    capture.startLoader(this, this);
                    break;

                case 5:
                    chatState.handleLocationIntent(data);
                    break;
            }

        }
    }

    /**
     * Centres the toast on a point one quarter down the chip area. With top 200 and bottom 600
     * that point is 300; a root bottom of 1600 puts the centre at 800, so the offset is -500. When
     * the area is not visible the toast stays centred.
     */
    private void showToastAboveSelected(int id) {
        View view = selectedView;
        int offset = 0;
        Rect rect = new Rect();
        if (view.getGlobalVisibleRect(rect)) {
            View parent = view.getRootView();
            int rectCenterPoint = rect.top + (rect.bottom - rect.top) / 4;
            int screenCenterPoint = parent.getBottom() / 2;
            offset = rectCenterPoint > screenCenterPoint ? rectCenterPoint - screenCenterPoint : -(screenCenterPoint - rectCenterPoint);
        }

        Toast toast = Toast.makeText(this, id, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, offset);
        toast.show();
    }

    /**
     * True only for the exact set passed in: passed A and B with A and B selected gives true,
     * while A, B and C gives false.
     */
    private boolean isExtraContactsSelected() {
        return this.extraContacts != null && !this.extraContacts.isEmpty() && selectedContacts2.containsAll(this.extraContacts) &&
               selectedContacts2.size() == this.extraContacts.size();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open input panel and only leaves the screen when nothing was open.
        boolean dismissed = messageInput.dismissActivePanel();
        if (!dismissed) {
            super.onBackPressed();
        }
    }

    @Override
    public final void onBlockedContactsChanged() {
        // Lets the chat state re-evaluate its recipients after the blocked list changes.
        if (chatState != null) {
            chatState.onContactChanged();
        }
    }

    /**
     * Runs on the network executor and turns MMS slides into previews. Each slide is checked for
     * every media kind, so one slide can yield several previews. Results are posted as messages 2,
     * 4 and 5, then 7; the weak reference keeps this work from holding the activity.
     */
    private static final class ContactMmsLoader implements Runnable {

        private final List<MmsSlide> slides;
        private final WeakReference<StartNewConversationActivity> activityRef;

        private ContactMmsLoader(List<MmsSlide> slides, StartNewConversationActivity activity) {
            this.slides = slides;
            this.activityRef = new WeakReference<>(activity);
        }

        public final void run() {
            for (MmsSlide slide : slides) {
                // Stops before each slide once the activity is gone or destroyed; message 7 is
                // still attempted, but finishLoading finds no activity.
                if (getActivity() == null) {
                    break;
                }
                processImageSlide(slide);
                processAudioSlide(slide);
                processVideoSlide(slide);
                processVCardSlide(slide);
                processLocationSlide(slide);
                processTextSlide(slide);
            }
            finishLoading();
        }

        /**
         * Preview bytes are scaled to the maximum preview dimension. The image file is used in
         * place when readable, otherwise its URI is resolved or copied. A failure skips only the
         * image, not the slide's other parts.
         */
        private void processImageSlide(MmsSlide slide) {
            if (slide.hasImage()) {
                MmsPart image = slide.getImage();
                byte[] previewData = image.getBytes(ImageScalingOptions.getMaxDimension());
                String filePath = image.getContentInfo().getName();
                if (!FileUtils.isReadable(filePath)) {
                    Uri uri = image.getUri();
                    if (uri == null) {
                        Log.e(LOG_TAG, "Unable to add image slide. Invalid URL");
                        return;
                    }
                    filePath = resolveSlidePath(uri, FileTransferOption.TARGET_IMAGE_DIRECTORY);
                    if (filePath == null) {
                        Log.e(LOG_TAG, "Unable to add image slide. Data source cannot be copied.");
                        return;
                    }
                }
                sendSlidePath(filePath, MediaType.IMAGE, previewData);
            }
        }

        private void processAudioSlide(MmsSlide slide) {
            if (slide.hasAudio()) {
                Uri uri = slide.getAudio().getUri();
                if (uri == null) {
                    Log.e(LOG_TAG, "Unable to add audio slide. Invalid URL");
                    return;
                }
                String filePath = resolveSlidePath(uri, FileTransferOption.TARGET_AUDIO_DIRECTORY);
                if (filePath == null) {
                    Log.e(LOG_TAG, "Unable to add audio slide, file path is null!");
                    return;
                }
                sendSlidePath(filePath, MediaType.AUDIO, null);
            }
        }

        /**
         * The video is resolved like audio, then its thumbnail is resized at quality 75 as
         * preview. Out-of-memory and other errors only lose the preview, the thumbnail is recycled
         * in every case, and the source URI is passed on as well.
         */
        private void processVideoSlide(MmsSlide slide) {
            if (slide.hasVideo()) {
                Uri uri = slide.getVideo().getUri();
                if (uri == null) {
                    Log.e(LOG_TAG, "Unable to add video slide. Invalid URL");
                    return;
                }
                String filePath = resolveSlidePath(uri, FileTransferOption.TARGET_VIDEO_DIRECTORY);
                if (filePath == null) {
                    Log.e(LOG_TAG, "Unable to add video slide, file path is null!");
                    return;
                }

                Bitmap thumbnail = null;
                byte[] previewData = null;
                try {
                    thumbnail = slide.getVideo().getThumbnail();
                    if (thumbnail != null) {
                        int maxDimension = ImageScalingOptions.getMaxDimension();
                        previewData = BitmapUtils.getResizedImageData(thumbnail, maxDimension, maxDimension, 75);
                    }
                } catch (OutOfMemoryError e) {
                    Log.w(LOG_TAG, "Out of memory to create preview image");
                    Analytics.logException(e);
                } catch (Exception e) {
                    Log.w(LOG_TAG, "Exception occurred while creating preview image", e);
                    Analytics.logException(e);
                } finally {
                    BitmapUtils.recycleBitmap(thumbnail);
                }
                sendSlideResult(uri, filePath, MediaType.VIDEO, previewData);
            }
        }

        /**
         * Parses the vCard text into a Contact, takes its photo as preview and saves it as a file
         * in the transfer folder; an empty text, parse error or failed save drops the contact
         * part.
         */
        private void processVCardSlide(MmsSlide slide) {
            if (slide.hasVCard()) {
                String vCardData = slide.getVCard().getText();
                if (TextUtils.isEmpty(vCardData)) {
                    Log.e(LOG_TAG, "VCard data is empty");
                    return;
                }
                Context context = JibeApplication.getInstance().getApplicationContext();

                byte[] photo;
                Contact contact = new Contact();
                try {
                    contact.parseVCard(vCardData);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Cannot create contact from MMS slide.", e);
                    Analytics.logException(e);
                    return;
                }
                photo = contact.getPhoto(context);
                File vCardFile = contact.saveVCardAs(context, FileUtils.getTargetFolder(FileTransferOption.TARGET_DIRECTORY));
                if (vCardFile == null) {
                    Log.e(LOG_TAG, "Cannot write contact to file.");
                    return;
                }
                sendSlidePath(vCardFile.getAbsolutePath(), MediaType.CONTACT, photo);
            }
        }

        private void processLocationSlide(MmsSlide slide) {
            if (slide.hasLocation()) {
                Pair<Double, Double> locationPair = slide.getLocation();
                double latitude = locationPair.first;
                double longitude = locationPair.second;
                LocationInformation locationInformation = new LocationInformation();
                locationInformation.setLatitude(latitude);
                locationInformation.setLongitude(longitude);
                sendLocationResult(locationInformation);
            }
        }

        /**
         * A slide with both text and location also gets a location preview from
         * processLocationSlide; here the text is merged with the coordinates by
         * MmsUtils.formatLocation.
         */
        private void processTextSlide(MmsSlide slide) {
            if (slide.hasText()) {
                String text = slide.getText();
                if (slide.hasLocation()) {
                    Pair<Double, Double> locationPair = slide.getLocation();
                    LocationInformation locationInformation = new LocationInformation();
                    locationInformation.setLatitude(locationPair.first);
                    locationInformation.setLongitude(locationPair.second);
                    text = MmsUtils.formatLocation(locationInformation, text);
                }

                if (!TextUtils.isEmpty(text)) {
                    sendTextResult(text);
                }
            }
        }

        /**
         * Treats a destroyed host like a collected one, so every sender below stops posting once
         * the screen is gone.
         */
        private StartNewConversationActivity getActivity() {
            StartNewConversationActivity activity = activityRef.get();
            return (activity == null || activity.isHostDestroyed()) ? null : activity;
        }

        private void sendSlidePath(String path, MediaType type, byte[] previewData) {
            sendSlideResult(null, path, type, previewData);
        }

        /**
         * Marks the result as needing no scaling and uses the path as both current and original
         * file. Preview bytes, when present, are labelled image/jpeg, and the result goes out as
         * message 2.
         */
        private void sendSlideResult(Uri uri, String path, MediaType type, byte[] previewData) {
            StartNewConversationActivity activity = getActivity();
            if (activity != null) {
                ShareHelperResult shareHelperResult = new ShareHelperResult();
                shareHelperResult.setScalingRequired(false);
                shareHelperResult.setContentUri(uri);
                shareHelperResult.setFilePath(path);
                shareHelperResult.setOriginalFilePath(path);
                shareHelperResult.setType(type);

                if (previewData != null) {
                    shareHelperResult.setPreviewData(previewData);
                    shareHelperResult.setPreviewContentType("image/jpeg");
                }

                activity.postObjectMessage(2, shareHelperResult);
            }
        }

        private void sendLocationResult(LocationInformation locationInformation) {
            StartNewConversationActivity activity = getActivity();
            if (activity != null) {
                activity.postObjectMessage(5, locationInformation);
            }
        }

        private void sendTextResult(String text) {
            StartNewConversationActivity activity = getActivity();
            if (activity != null && !TextUtils.isEmpty(text)) {
                activity.postObjectMessage(4, text);
            }
        }

        private void finishLoading() {
            StartNewConversationActivity activity = getActivity();
            if (activity != null) {
                activity.postEmptyMessage(7);
            }
        }

        /**
         * URIs with no scheme or a file scheme are used in place if the file exists; any other
         * scheme is copied into the target folder. Returns null when neither works.
         */
        private String resolveSlidePath(Uri uri, FileTransferOption option) {
            String path = null;

            String scheme = uri.getScheme();
            if (scheme == null || scheme.equals("file")) {
                if (!FileUtils.fileExists(uri.getPath())) {
                    Log.w(LOG_TAG, "File is not exist for " + uri);
                } else {
                    path = uri.getPath();
                }
            } else {
                path = copyUriToFile(uri, option);
            }
            return path;
        }

        /**
         * Copies a content URI into a new file named from its MIME type in the option's folder and
         * returns its absolute path. It returns null without an activity, with an unknown MIME
         * type or on any exception; the finally block closes both streams even on the early
         * return.
         */
        private String copyUriToFile(Uri uri, FileTransferOption option) {
            String result = null;
            StartNewConversationActivity activity = getActivity();
            if (activity != null) {
                FileOutputStream outputStream = null;
                InputStream inputStream = null;
                try {
                    ContentResolver resolver = activity.getContentResolver();

                    inputStream = resolver.openInputStream(uri);

                    String mimeType = resolver.getType(uri);
                    if (TextUtils.isEmpty(mimeType)) {
                        Log.e(LOG_TAG, "Cannot copy data. MIME type is unknown for " + uri);
                        return null;
                    }

                    String fileName = FileUtils.buildFileNameForOption(mimeType, option);
                    String targetFolder = FileUtils.getTargetFolder(option);
                    File target = new File(targetFolder, fileName);

                    outputStream = new FileOutputStream(target);
                    org.apache.sanselan.util.IOUtils.copyStreamToStream(inputStream, outputStream);

                    result = target.getAbsolutePath();
                } catch (Exception ex) {
                    Log.e(LOG_TAG, "Cannot get data for uri: " + uri, ex);
                } finally {
                    IoUtils.closeQuietly(outputStream);
                    IoUtils.closeQuietly(inputStream);
                }
            }

            return result;
        }
    }

    /**
     * Ignored once the host is destroyed; an empty slideshow only ends loading through message 7.
     */
    @Override
    public final void onMmsFetched(MmsMessageItem message) {
        if (isHostDestroyed()) {
            return;
        }

        MmsMessage slideshow = message.getSlideshow();
        if (slideshow == null || slideshow.isEmpty()) {
            postEmptyMessage(7);
            return;
        }

        Intent intent = getIntent();
        int slidePosition = -1;
        if (intent != null) {
            // The slide index comes from the current intent, not from a saved state, and when set
            // it must be within the slide list.
            slidePosition = intent.getIntExtra(EXTRA_MMS_SLIDE_POSITION, -1);
        }

        List<MmsSlide> slides;
        if (slidePosition >= 0) {
            slides = new ArrayList<>(Arrays.asList((MmsSlide) slideshow.getSlides().get(slidePosition)));
        } else {
            slides = slideshow.getSlides();
        }

        ContactMmsLoader contactMmsLoader = new ContactMmsLoader(slides, this);
        JibeApplication.getInstance().getNetworkExecutor().execute(contactMmsLoader);
    }

    /**
     * Reads a stored file transfer and its preview from the history store on the network executor,
     * then hands the result back with the media type ordinal, which dispatchMessage case 6 turns
     * back into a MediaType.
     */
    private static final class ForwardFileTransferLoader implements Runnable {

        private final long id;
        private final WeakReference<StartNewConversationActivity> activityRef;

        public ForwardFileTransferLoader(long id, StartNewConversationActivity activity) {
            this.id = id;
            this.activityRef = new WeakReference<>(activity);
        }

        public final void run() {
            HistoryStore historyStore = JibeApplication.getInstance().getHistoryStore();
            FileTransferItem transferItem = historyStore.getFileTransferById(id);
            Content previewContent = historyStore.getPreviewContent(id);

            ShareHelperResult shareHelperResult = ShareHelperResult.fromFileTransferItem(transferItem);
            shareHelperResult.setFileTransferId(transferItem.getId());
            shareHelperResult.setPreviewData(previewContent.getContent());
            shareHelperResult.setPreviewContentType(previewContent.getContentType());

            // Only a collected activity is checked here; a destroyed one still gets the post, and
            // dispatchMessage drops it.
            StartNewConversationActivity activity = activityRef.get();
            if (activity != null) {
                activity.postResultMessage(shareHelperResult, transferItem.getMediaType().ordinal());
            }
        }
    }

    @Override
    public final void onMmsLoadFailed() {
        // Dismisses the progress first, then posts the error text for dispatchMessage case 3 to
        // show.
        postEmptyMessage(7);
        postObjectMessage(3, getString(R.string.mms_loading_failed));
    }

    @Override
    public final void openFile(long id, Uri uri, String contentType, String filePath, MediaType mediaType) {
        ViewerLauncher.openMedia(this, id, uri, contentType, filePath, mediaType);
    }

    @Override
    public final void openContact(Uri contactUri) {
        // A null contact URI shows a "not available" toast instead of opening a viewer.
        if (contactUri != null) {
            ViewerLauncher.openContactUri(this, contactUri);
        } else {
            Toast.makeText(this, getString(R.string.contact_not_available), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public final void openLocation(double latitude, double longitude) {
        ViewerLauncher.openLocation(this, latitude, longitude);
    }

    /**
     * Dismisses the progress from request 3, then shares the captured image or shows an error. The
     * pending capture is cleared either way, so a recreated screen does not load it again.
     */
    private void handleCaptureResult(CameraCapture.CaptureResult data) {
        ProgressDialogs.dismissProgress(this);

        if (data == null || data.uri == null) {
            Toast.makeText(this, R.string.image_capture_error, Toast.LENGTH_SHORT).show();
        } else {
            shareHandler.setKeepOriginal(chatState.isJoynMode());
            shareHandler.handleUri(data.uri);
        }

        chatState.setPendingShare(null);
    }

    @Override
    public final void onShareReady(List<ShareHelperResult> results) {
        // Finished share results go to the chat state.
        chatState.addShareResults(results);
    }

    /**
     * Any touch on the search box or the subject field closes the share category panel; returning
     * false lets the view handle the touch as usual.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public final boolean onTouch(View v, MotionEvent event) {
            messageInput.dismissShareCategory();
            return false;
        }
    };
}
