package st.jibe.sca.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

import st.jibe.sca.R;
import st.jibe.sca.activity.ActivityCallbacks;
import st.jibe.sca.activity.BaseActionBarActivity;
import st.jibe.sca.activity.ChatConversationActivity;
import st.jibe.sca.activity.ContactProfileActivity;
import st.jibe.sca.activity.SplashScreenActivity;
import st.jibe.sca.activity.StartNewConversationActivity;
import st.jibe.sca.adapters.ConversationAdapter;
import st.jibe.sca.app.AppServices;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.app.ServiceInfo;
import st.jibe.sca.app.ServiceListener;
import st.jibe.sca.app.UserPreferences;
import st.jibe.sca.icons.stickers.StickerCatalogManager;
import st.jibe.sca.icons.stickers.StickerManager;
import st.jibe.sca.icons.stickers.catalog.LocalStickerCatalog;
import st.jibe.sca.jsc.dataprovider.history.HistoryStore;
import st.jibe.sca.jsc.dataprovider.history.model.ChatMessageItem;
import st.jibe.sca.jsc.dataprovider.history.model.CommunicationItem;
import st.jibe.sca.jsc.dataprovider.history.model.ContactHistoryItem;
import st.jibe.sca.jsc.dataprovider.history.model.ConversationHistoryItem;
import st.jibe.sca.jsc.dataprovider.history.model.ConversationSummary;
import st.jibe.sca.jsc.dataprovider.history.model.GroupChatItem;
import st.jibe.sca.jsc.dataprovider.history.model.NativeMessagingItem;
import st.jibe.sca.listener.CommunicationListener;
import st.jibe.sca.listener.DeliveryReportListener;
import st.jibe.sca.listener.ImsModuleStateListener;
import st.jibe.sca.manager.CommunicationManager;
import st.jibe.sca.manager.removal.ConversationRemovalManager;
import st.jibe.sca.mms.ContactList;
import st.jibe.sca.mms.MessageItem;
import st.jibe.sca.mms.MessageStore;
import st.jibe.sca.receivers.ImsModuleStateReceiver;
import st.jibe.sca.util.Analytics;
import st.jibe.sca.util.ContactUtils2;
import st.jibe.sca.util.IntentUtils;
import st.jibe.sca.util.chat.GroupChatUtils;
import st.jibe.sca.util.chat.MessageQueue;
import st.jibe.sca.util.chat.UndeliveredMessagesManager;
import st.jibe.sca.util.contact.BlockedContactsManager;
import st.jibe.sca.util.contact.ContactInfo;
import st.jibe.sca.util.helpers.AppUtils;
import st.jibe.sca.util.helpers.DefaultSmsApp;
import st.jibe.sca.util.helpers.UndeliveredMessagesDialog;
import st.jibe.sca.util.unread.CursorCounter;
import st.jibe.sca.util.unread.UnreadCountTask;
import st.jibe.sca.util.unread.UnreadCounts;
import st.jibe.sdk.client.chatsession.message.Sticker;

public class ConversationsFragment extends ActionBarFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, CommunicationListener, DeliveryReportListener, ImsModuleStateListener,
        ConversationAdapter.SelectionListener, ServiceListener,
        StickerCatalogManager.CatalogListener, ConversationRemovalManager.BatchRemovalCallback,
        ConversationRemovalManager.RemovalObserver, MessageStore.ConversationListener,
        MessageStore.MessageStoreListener, GroupChatUtils.OnDoneListener, MessageQueue.QueueListener,
        UndeliveredMessagesManager.UndeliveredListener, BlockedContactsManager.BlockedContactsListener {

    private static final String TAG = ConversationsFragment.class.getCanonicalName();

    public static final String EXTRA_SCROLL_TO_TOP = ConversationsFragment.TAG + ".EXTRA_SCROLL_TO_TOP";

    private static final int MSG_ADD_COMMUNICATION_ITEM = 0;
    private static final int MSG_SET_SUMMARIES = 1;
    private static final int MSG_UPDATE_LIST_VIEW = 2;
    private static final int MSG_RELOAD_SUMMARIES = 3;
    private static final int MSG_UNDELIVERED_COUNT = 4;
    private static final int MSG_UNDELIVERED_OVERALL = 5;
    private static final int MSG_UNDELIVERED_CLEARED = 6;
    private static final int MSG_UNDELIVERED_ALL = 7;

    private static final EnumSet<CommunicationItem.Type> MESSAGE_TYPES =
            EnumSet.of(CommunicationItem.Type.CHAT_MESSAGE, CommunicationItem.Type.STICKER,
                    CommunicationItem.Type.FILE_TRANSFER, CommunicationItem.Type.LOCATION_SHARING,
                    CommunicationItem.Type.SESSION, CommunicationItem.Type.MMS_MESSAGE,
                    CommunicationItem.Type.SMS_MESSAGE);

    private final class ReloadRunnable implements Runnable {
        private final WeakReference<ConversationsFragment> fragmentRef;

        public ReloadRunnable(ConversationsFragment fragment) {
            this.fragmentRef = new WeakReference<ConversationsFragment>(fragment);
        }

        @Override
        public final void run() {
            ConversationsFragment fragment = this.fragmentRef.get();
            if (fragment != null) {
                UndeliveredMessagesManager.getInstance().resendAll();
                if (!Thread.currentThread().isInterrupted()) {
                    fragment.sendEmpty(ConversationsFragment.MSG_RELOAD_SUMMARIES);
                }
            }
        }
    }

    private final class ClearCacheRunnable implements Runnable {
        private ClearCacheRunnable() {
            super();
        }

        @Override
        public final void run() {
            UndeliveredMessagesManager.getInstance().clearUndelivered();
        }
    }

    private static final class SummaryReloadRunnable implements Runnable {
        private final WeakReference<ConversationsFragment> fragmentRef;

        public SummaryReloadRunnable(ConversationsFragment fragment) {
            this.fragmentRef = new WeakReference<ConversationsFragment>(fragment);
        }

        @Override
        public final void run() {
            ConversationsFragment fragment = this.fragmentRef.get();
            if (fragment != null) {
                fragment.awaitLoad();
                SummaryResult result = ConversationsFragment.buildSummaries();
                if (!Thread.currentThread().isInterrupted()) {
                    if (fragment.hasMessage(MSG_SET_SUMMARIES)) {
                        fragment.sendMessage(MSG_SET_SUMMARIES, result);
                    } else {
                        fragment.sendUrgentMessage(result);
                    }
                }
            }
        }
    }

    private final class SummaryMatch {
        private final ConversationSummary summary;
        private final int position;

        public SummaryMatch(ConversationSummary summary, int position) {
            this.summary = summary;
            this.position = position;
        }
    }

    private static final class InitialLoadRunnable implements Runnable {
        private final WeakReference<ConversationsFragment> fragmentRef;

        public InitialLoadRunnable(ConversationsFragment fragment) {
            this.fragmentRef = new WeakReference<ConversationsFragment>(fragment);
        }

        @Override
        public final void run() {
            ConversationsFragment fragment = this.fragmentRef.get();
            if (fragment != null) {
                SummaryResult result = new SummaryResult(Collections.<ConversationSummary> emptyList(), 0);
                fragment.createLoadLatch();
                try {
                    result = ConversationsFragment.buildSummaries();
                } catch (Exception e) {
                    Log.e(ConversationsFragment.TAG, "Problem loading summaries", e);
                }
                if (!Thread.currentThread().isInterrupted()) {
                    fragment.sendUrgentMessage(result);
                }
            }
        }
    }

    private static final class SummaryResult {
        final List<ConversationSummary> summaries;
        final int unreadCount;

        private SummaryResult(List<ConversationSummary> summaries, int unreadCount) {
            this.summaries = summaries;
            this.unreadCount = unreadCount;
        }
    }

    private static final class StickerLoadRunnable implements Runnable {
        private final WeakReference<ConversationsFragment> fragmentRef;

        public StickerLoadRunnable(ConversationsFragment fragment) {
            this.fragmentRef = new WeakReference<ConversationsFragment>(fragment);
        }

        @Override
        public final void run() {
            loadStickers();
        }

        private void loadStickers() {
            ConversationsFragment fragment = this.fragmentRef.get();
            if (fragment != null) {
                boolean changed = false;
                fragment.awaitLoad();
                if (fragment.adapter != null) {
                    for (ConversationSummary summary : new ArrayList<ConversationSummary>(
                            fragment.adapter.copySummaries())) {
                        if (summary.hasHistory() && summary.getSticker() == null) {
                            changed |= findAndSet(summary);
                        }
                    }
                    if (changed) {
                        fragment.sendEmpty(ConversationsFragment.MSG_UPDATE_LIST_VIEW);
                    }
                }
            }
        }

        private static boolean findAndSet(ConversationSummary summary) {
            MessageStore store = summary.getHistory();
            NativeMessagingItem last = store.getLatestMessage(false);
            boolean changed = false;
            if (last != null) {
                Sticker sticker = AppUtils.findStickerFromUrl(last.getText());
                changed |= sticker != null;
                summary.setSticker(sticker);
            }
            return changed;
        }
    }

    /**
     * generic actions to be completed when given service and module is ready
     */
    private interface PendingAction {
        void execute();
    }

    private ViewGroup headerContainer;
    private ViewGroup footerContainer;
    private CheckBox selectAllCheckBox;
    private TextView selectionCounter;
    private View deleteOkButton;
    private View deleteCancelButton;
    private View emptyView;
    private TextView emptyListText;
    private View undeliveredOverlay;
    private TextView undeliveredTitle;
    private ListView listView;
    private Button defaultSmsButton;
    private CountDownLatch loadLatch;
    private StickerManager stickerCache;
    private UnreadCountTask unreadCountTask;
    private Future<?> loadFuture;
    private Future<?> stickerFuture;
    private Future<?> resendFuture;
    private PendingAction pendingAction;
    private ConversationAdapter adapter;
    private ExecutorService executor;

    // Conversations just removed; filtered out of the next loaded list.
    private List<ConversationSummary> pendingRemoval;

    private SparseArray<ConversationSummary> pendingSingleDeletes = new SparseArray<ConversationSummary>();
    private SparseArray<List<ConversationSummary>> pendingMultiDeletes =
            new SparseArray<List<ConversationSummary>>();

    // guards executor use against its shutdown
    private Object lock = new Object();

    private void handleUndeliveredMessages(final int unread) {
        AppServices services = AppServices.getInstance();
        final boolean contactService = services.isServiceConnected(ServiceInfo.MY_RCS_PROFILE);
        final boolean imsModule = services.isImsModuleInitialized();
        if (!contactService || !imsModule) {
            this.pendingAction = new PendingAction() {
                @Override
                public void execute() {
                    sendMessageWithArg(MSG_UNDELIVERED_ALL, null, unread);
                }
            };
            return;
        }
        if (services.isIdle()) {
            return;
        }
        switch (UserPreferences.getChatMessageResendPreference()) {
        case NEVER_RESEND:
            break;
        case ALWAYS_RESEND:
            if (unread > 0) {
                resendUndelivered();
            }
            break;
        case SHOW_DIALOG:
            if (unread > 0) {
                this.adapter.setShowUndelivered(true);
                sendEmpty(MSG_UPDATE_LIST_VIEW);
            }
            showUndeliveredOverlay(unread);
            break;
        default:
            throw new IllegalArgumentException("Unknown type: "
                    + UserPreferences.getChatMessageResendPreference());
        }
    }

    private void showUndeliveredOverlay(int unreadMessages) {
        if (unreadMessages > 0) {
            this.undeliveredOverlay.setVisibility(View.VISIBLE);
            String title =
                    getResources().getQuantityString(R.plurals.undelivered_messages_overlay_title,
                            unreadMessages, unreadMessages);
            this.undeliveredTitle.setText(title);
        } else {
            this.undeliveredOverlay.setVisibility(View.GONE);
        }
    }

    private void applySummaryResult(SummaryResult result) {
        synchronized (this.lock) {
            if (this.executor.isShutdown()) {
                return;
            }
        }
        updateEmptyText();
        this.adapter.setSummaries(result.summaries);
        if (!result.summaries.isEmpty()) {
            sendMessageWithArg(MSG_UNDELIVERED_ALL, null, result.unreadCount);
            scheduleUnreadCount();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        Intent launchIntent = getActivity().getIntent();
        if (launchIntent != null && launchIntent.hasExtra(ConversationsFragment.EXTRA_SCROLL_TO_TOP)) {
            launchIntent.removeExtra(ConversationsFragment.EXTRA_SCROLL_TO_TOP);
            this.listView.setSelection(0);
        }
        GroupChatUtils.syncAndRefresh();
        updateDefaultSmsButton();
        if (isLoaded()) {
            scheduleUnreadCount();
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        AppServices.getInstance().addServiceListener(this);
        ImsModuleStateReceiver.addListener(this);
    }

    private void updateDefaultSmsButton() {
        if (DefaultSmsApp.isDefaultSms()) {
            this.defaultSmsButton.setVisibility(View.GONE);
        } else {
            this.defaultSmsButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void setUserVisibleHint(boolean isVisible) {
        super.setUserVisibleHint(isVisible);
        if (this.stickerCache != null) {
            if (isVisible) {
                this.stickerCache.setPaused(false);
            } else {
                this.stickerCache.setActive(false);
                this.stickerCache.setPaused(true);
                this.stickerCache.flush();
            }
        }
        if (isVisible) {
            if (this.adapter != null) {
                this.adapter.notifyDataSetChanged();
            }
        } else {
            exitSelectionMode();
        }
    }

    private boolean isLoaded() {
        return this.loadFuture != null && this.loadFuture.isDone();
    }

    private boolean isStickerLoadRunning() {
        return this.stickerFuture != null && !this.stickerFuture.isDone();
    }

    @Override
    public final void onStop() {
        super.onStop();
        Picasso.with(getActivity()).cancelTag("chats");
        ImsModuleStateReceiver.addListener(this);
        AppServices.getInstance().addServiceListener(this);
        if (this.unreadCountTask != null && this.unreadCountTask.getStatus() != AsyncTask.Status.FINISHED) {
            this.unreadCountTask.cancel(true);
        }
    }

    private boolean isLoadFinished() {
        return this.loadFuture == null || this.loadFuture.isDone();
    }

    private void loadSummaries() {
        if (this.emptyListText != null) {
            if (Looper.getMainLooper() == Looper.myLooper()) {
                this.emptyListText.setText(R.string.loading_inbox_list);
            } else {
                this.emptyListText.post(new Runnable() {
                    @Override
                    public final void run() {
                        ConversationsFragment.this.emptyListText.setText(R.string.loading_inbox_list);
                    }
                });
            }
        }
        synchronized (this.lock) {
            if (!this.executor.isShutdown()) {
                this.loadFuture = this.executor.submit(new InitialLoadRunnable(this));
            }
        }
    }

    private void cancelLoad() {
        if (this.loadFuture != null) {
            this.loadFuture.cancel(true);
        }
    }

    private void resendUndelivered() {
        if (this.resendFuture == null || this.resendFuture.isDone()) {
            this.resendFuture =
                    JibeApplication.getInstance().getSingleExecutor()
                            .submit(new ReloadRunnable(this));
        }
    }

    private void clearCache() {
        synchronized (this.lock) {
            if (!this.executor.isShutdown()) {
                this.executor.submit(new ClearCacheRunnable());
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!JibeApplication.getInstance().isReady()) {
            return;
        }
        setHasOptionsMenu(true);
        setRetainInstance(true);
        BlockedContactsManager.getInstance().addListener(this);
        UndeliveredMessagesManager.getInstance().addListener(this);
        ConversationRemovalManager.getInstance().addListener(this);
        int cacheSize = getResources().getDimensionPixelSize(R.dimen.sticker_summary_size);
        this.stickerCache = StickerManager.create(getActivity(), cacheSize, cacheSize);
        this.stickerCache.initialize();
        this.stickerCache.loadCache();
        CommunicationManager.registerListener(this);
        CommunicationManager.getInstance().addDeliveryReportListener(this);
        MessageQueue.getInstance().addListener(this);
        StickerCatalogManager.getInstance().addListener(this);
        this.executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle restoreState) {
        View view;
        if (!JibeApplication.getInstance().isReady()) {
            return null;
        } else {
            view = getCachedView();
            if (view == null) {
                view = inflater.inflate(R.layout.tab_chats_layout, container, false);
                initListView(view);
                MessageStore.addConversationListener(this);
                MessageStore.addMessageStoreListener(this);
                if (MessageStore.isReady()) {
                    reportConversationCount();
                }
                initDefaultSmsButton(view);
                initOverlay(view);
                this.adapter = new ConversationAdapter(getActivity(), this.stickerCache);
                this.adapter.setSelectionListener(this);
                this.listView.setAdapter(this.adapter);
                if (isLoadFinished()) {
                    loadSummaries();
                }
                cacheView(view);
            }
        }
        return view;

    }

    private void initOverlay(View view) {
        this.undeliveredOverlay = view.findViewById(R.id.undelivered_messages_overlay);
        this.undeliveredOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                UndeliveredMessagesDialog.ResendCallback callback = new UndeliveredMessagesDialog.ResendCallback() {
                    @Override
                    public final void onResend() {
                        ConversationsFragment.this.resendUndelivered();
                    }

                    @Override
                    public final void onCancel() {
                        ConversationsFragment.this.clearCache();
                    }
                };
                UndeliveredMessagesDialog.showUndeliveredDialog(ConversationsFragment.this.getActivity(),
                        callback);
            }
        });
        this.undeliveredTitle = (TextView) view.findViewById(R.id.undelivered_messages_title);
    }

    private void initDefaultSmsButton(View view) {
        this.defaultSmsButton = (Button) view.findViewById(R.id.not_default_sms_button);
        String text =
                getString(R.string.default_sms_app_notice_header, getString(R.string.app_name));
        this.defaultSmsButton.setText(text);
        this.defaultSmsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                DefaultSmsApp.requestDefaultSms(ConversationsFragment.this.getActivity());
            }
        });
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (!JibeApplication.getInstance().isReady()) {
            return;
        }
        this.executor.shutdown();
        StickerCatalogManager.getInstance().removeListener(this);
        cancelLoad();
        CommunicationManager.unregisterListener(this);
        CommunicationManager.getInstance().removeDeliveryReportListener(this);
        MessageQueue.getInstance().removeListener(this);
        MessageStore.removeConversationListener(this);
        ConversationRemovalManager.getInstance().removeListener(this);
        BlockedContactsManager.getInstance().removeListener(this);
        UndeliveredMessagesManager.getInstance().removeListener(this);
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_chats_actionbar, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_new_chat_actionbar:
            Analytics.logEvent("navigation_new_chat_from_tab_title");
            Intent intent = new Intent(getActivity(), StartNewConversationActivity.class);
            startActivity(intent);
            break;
        case R.id.menu_delete_conversations:
            enterSelectionMode();
            break;
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initListView(View tabLayout) {
        super.registerView(tabLayout);
        this.listView = (ListView) tabLayout.findViewById(android.R.id.list);
        this.listView.setOnItemClickListener(this);
        this.emptyView = (LinearLayout) tabLayout.findViewById(R.id.empty_message_list);
        this.emptyListText = (TextView) this.emptyView.findViewById(R.id.empty_list);
        updateEmptyText();
        this.listView.setEmptyView(this.emptyView);
        this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public final void onScrollStateChanged(AbsListView list, int scrollState) {
                boolean scroll = scrollState == SCROLL_STATE_FLING;
                boolean paused = ConversationsFragment.this.adapter.isPreviewHidden();
                ConversationsFragment.this.adapter.setPreviewHidden(scroll);
                if ((!paused || scroll || hasMessage(MSG_UPDATE_LIST_VIEW)) == false) {
                    sendEmpty(MSG_UPDATE_LIST_VIEW);
                }
            }

            @Override
            public final void onScroll(AbsListView view, int arg1, int arg2, int arg3) {
                // do nothing
            }
        });
        registerForContextMenu(this.listView);
    }

    private void updateEmptyText() {
        if (isLoading()) {
            this.emptyListText.setText(R.string.loading_inbox_list);
        } else {
            this.emptyListText.setText(R.string.empty_inbox_list);
        }
    }

    private boolean isLoading() {
        return this.loadFuture != null && !this.loadFuture.isDone() && !this.loadFuture.isCancelled()
                || !MessageStore.isReady();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        menu.setHeaderTitle(R.string.message_options);
        int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        inflater.inflate(R.menu.context_menu_messages, menu);

        ConversationSummary summary = this.adapter.getSummary(position);
        if (summary.isGroupChat()) {
            GroupChatItem groupList = (GroupChatItem) summary;
            menu.findItem(R.id.menu_messages_remove_chat).setVisible(false);
            boolean showLeave = !groupList.isShowingEvents() && groupList.isConference();
            menu.findItem(R.id.menu_messages_leave_group).setVisible(showLeave);
            menu.findItem(R.id.menu_messages_view_contact).setVisible(false);
            menu.findItem(R.id.menu_messages_add_contact).setVisible(false);
        } else {
            boolean known = ((ContactHistoryItem) this.adapter.getSummary(position)).getContact().getId() > 0;
            menu.findItem(R.id.menu_messages_leave_group).setVisible(false);
            menu.findItem(R.id.menu_messages_view_contact).setVisible(known);
            menu.findItem(R.id.menu_messages_add_contact).setVisible(!known);
        }

        if (summary.isGroupChat() && ((GroupChatItem) summary).isConference()) {
            if (UserPreferences.isGroupChatNotificationsMuted(((GroupChatItem) summary).getConferenceId())) {
                menu.findItem(R.id.menu_messages_mute_group).setVisible(false);
                menu.findItem(R.id.menu_messages_unmute_group).setVisible(true);
            } else {
                menu.findItem(R.id.menu_messages_mute_group).setVisible(true);
                menu.findItem(R.id.menu_messages_unmute_group).setVisible(false);
            }
        } else {
            menu.findItem(R.id.menu_messages_mute_group).setVisible(false);
            menu.findItem(R.id.menu_messages_unmute_group).setVisible(false);
        }
        // Remove chat item is always available
        menu.findItem(R.id.menu_messages_remove_chat).setVisible(true);

        // only for content rows, otherwise show nothing
        if (this.adapter.isContactRow(position)) {
            if (this.adapter.isKnownContact(position)) {
                menu.findItem(R.id.menu_messages_block_contact).setVisible(false);
                menu.findItem(R.id.menu_messages_unblock_contact).setVisible(true);
            } else {
                menu.findItem(R.id.menu_messages_block_contact).setVisible(true);
                menu.findItem(R.id.menu_messages_unblock_contact).setVisible(false);
            }
        } else {
            menu.findItem(R.id.menu_messages_block_contact).setVisible(false);
            menu.findItem(R.id.menu_messages_unblock_contact).setVisible(false);
        }
    }

    @Override
    public final boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() != R.id.menu_group_messages_fragment) {
            return false;
        }
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final ConversationSummary summary = this.adapter.getSummary(info.position);
        switch (item.getItemId()) {
        case R.id.menu_messages_remove_chat:
            deleteConversation(summary);
            return true;
        case R.id.menu_messages_view_thread:
            openConversation(summary);
            return true;
        case R.id.menu_messages_mute_group:
            GroupChatUtils.toggleMute(getActivity(), ((GroupChatItem) summary).getConferenceId(), this);
            break;
        case R.id.menu_messages_unmute_group:
            GroupChatUtils.mute(getActivity(), ((GroupChatItem) summary).getConferenceId(), this);
            break;
        case R.id.menu_messages_leave_group:
            leaveGroup(summary);
            return true;
        case R.id.menu_messages_view_contact:
            openContactProfile((ContactHistoryItem) summary);
            return true;
        case R.id.menu_messages_add_contact:
            startAddContact(((ContactHistoryItem) summary).getContact());
            return true;
        case R.id.menu_messages_block_contact:
            final String address = ((ContactHistoryItem) summary).getContact().getAddress();
            BlockedContactsManager.getInstance().blockWithPrompt(getActivity(), address);
            return true;
        case R.id.menu_messages_unblock_contact:
            String addr = ((ContactHistoryItem) summary).getContact().getAddress();
            BlockedContactsManager.getInstance().unblockAddressAsync(addr);
            return true;
        default:
            break;
        }
        return super.onContextItemSelected(item);
    }

    private void openConversation(ConversationSummary summary) {
        Intent intent = new Intent(getActivity(), ChatConversationActivity.class);
        summary.populateIntent(intent);
        intent.putExtra("jibe.fromMessagestab", true);
        startActivity(intent);
    }

    private void leaveGroup(ConversationSummary summary) {
        int code =
                ConversationRemovalManager.getInstance().leaveGroupConversation(getActivity(),
                        ((GroupChatItem) summary).getConferenceId());
        this.pendingSingleDeletes.put(code, summary);
    }

    private void deleteConversations(List<ConversationSummary> summaries) {
        if (summaries.size() == 0) {
            // doNothing
        } else if (summaries.size() == 1) {
            deleteConversation(summaries.get(0));
        } else {
            int code =
                    ConversationRemovalManager.getInstance().removeConversations(
                            (ActivityCallbacks) getActivity(), summaries, this);
            this.pendingMultiDeletes.put(code, summaries);
        }
    }

    private void deleteConversation(ConversationSummary summary) {
        int code;
        ConversationRemovalManager removalManager = ConversationRemovalManager.getInstance();
        MessageStore messageStore;
        if (summary.isGroupChat()) {
            long conferenceId = ((GroupChatItem) summary).getConferenceId();
            messageStore = summary.getHistory();
            code =
                    removalManager.removeGroupConversation((ActivityCallbacks) getActivity(),
                            conferenceId, messageStore);
        } else {
            String address = ((ContactHistoryItem) summary).getContact().getAddress();
            messageStore = summary.getHistory();
            code =
                    removalManager.removeOneToOneConversation((ActivityCallbacks) getActivity(),
                            address, messageStore);
        }
        this.pendingSingleDeletes.put(code, summary);
    }

    private void openContactProfile(final ContactHistoryItem contactItem) {
        Intent intent = new Intent(getActivity(), ContactProfileActivity.class);
        ContactInfo contact2 = contactItem.getContact();
        ContactUtils2.putContactExtras(intent, contact2.getAddress(), contact2.getId());
        startActivity(intent);
    }

    private void startAddContact(ContactInfo contact) {
        Intent insertIntent = ContactUtils2.insertContactIntent(contact.getAddress());
        IntentUtils.startFragmentIntent(this, insertIntent, 8);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != 0) {
            switch (requestCode) {
            case 8:
                // Update conversations UI
                this.adapter.notifyDataSetChanged();
                break;
            default:
            }
        }
    }

    private void createLoadLatch() {
        this.loadLatch = new CountDownLatch(1);
    }

    private void awaitLoad() {
        if (this.loadLatch != null) {
            try {
                this.loadLatch.await();
            } catch (InterruptedException e) {
                // just quit
            }
        }

    }

    private void releaseLoad() {
        if (this.loadLatch != null) {
            this.loadLatch.countDown();
        }
    }

    private static SummaryResult buildSummaries() {
        HistoryStore store = JibeApplication.getInstance().getHistoryStore();
        HistoryStore.ConversationIndex index = store.getConversationIndex();
        int unreadCount = index.getUnreadCount();
        if (Thread.currentThread().isInterrupted()) {
            return new SummaryResult(toList(index.getConversations()), unreadCount);
        } else {
            List<ConversationSummary> summaries = collectSummaries(index.getConversations());
            if (Thread.currentThread().isInterrupted()) {
                return new SummaryResult(summaries, unreadCount);
            } else {
                summaries.addAll(store.getSessionSummaries());
                if (Thread.currentThread().isInterrupted()) {
                    return new SummaryResult(summaries, unreadCount);
                } else {
                    Collections.sort(summaries);
                    return new SummaryResult(summaries, unreadCount);
                }
            }
        }
    }

    private static List<ConversationSummary> toList(Map<String, ConversationSummary> index) {
        return new ArrayList<ConversationSummary>(index.values());
    }

    private static List<ConversationSummary> collectSummaries(Map<String, ConversationSummary> index) {
        HashSet<MessageStore> storeSet = MessageStore.getAllStores();
        List<ConversationSummary> summaries = new ArrayList<ConversationSummary>(index.size());
        for (MessageStore store : storeSet) {
            // If interrupted make sure we preserve index contents.
            if (Thread.currentThread().isInterrupted()) {
                return toList(index);
            }
            ContactList contacts = store.getContactList();
            if (contacts.size() == 1) {
                addToContactSummary(store, index);
            } else if (!contacts.isEmpty()) {
                addToGroupSummary(store, summaries);
            } else {
                summaries.add(new ConversationHistoryItem(store));
            }
        }
        summaries.addAll(index.values());
        return summaries;
    }

    private static void addToContactSummary(MessageStore store,
            Map<String, ConversationSummary> index) {
        ContactInfo contact = store.getContactList().get(0);
        ConversationSummary summary = index.get(contact.getAddress());
        if (summary == null) {
            summary = new ContactHistoryItem(contact);
            index.put(contact.getAddress(), summary);
        }
        summary.setHistory(store);
    }

    private static void addToGroupSummary(MessageStore store, List<ConversationSummary> summaries) {
        for (ConversationSummary summary : summaries) {
            MessageStore currStore = summary.getHistory();
            if (currStore != null && currStore.getThreadId() == store.getThreadId()) {
                summary.setHistory(store);
                return;
            }
        }
        GroupChatItem summary = new GroupChatItem(store.getContactList());
        summary.setHistory(store);
        summaries.add(summary);
    }

    @Override
    protected final void onMessage(Message msg) {
        super.onMessage(msg);
        BaseActionBarActivity activity = (BaseActionBarActivity) getActivity();
        if (activity == null || activity.isHostDestroyed()) {
            Log.w(ConversationsFragment.TAG,
                    "Message will not be handled. Activity is not set or destroyed. " + msg);
            return;
        }
        if (this.adapter == null) {
            Log.w(ConversationsFragment.TAG,
                    "Message will not be handled. Conversations adapter is not set. " + msg);
            return;
        }
        switch (msg.what) {
        case MSG_ADD_COMMUNICATION_ITEM:
            if (msg.obj != null) {
                CommunicationItem item = (CommunicationItem) msg.obj;
                if (ConversationsFragment.shouldShowItem(item)) {
                    if (!updateSummaryFromItem(item)) {
                        addSummaryForItem(item);
                    }
                    scheduleUnreadCount();
                }
            }
            break;
        case MSG_SET_SUMMARIES:
            if (msg.obj != null) {
                SummaryResult summaryResult = (SummaryResult) msg.obj;
                if (this.pendingRemoval != null && !this.pendingRemoval.isEmpty()) {
                    // Do not show just removed conversations when the
                    // list is reloaded right after removal.
                    summaryResult.summaries.removeAll(this.pendingRemoval);
                    this.pendingRemoval = null;
                }
                applySummaryResult(summaryResult);
                releaseLoad();
            }
            break;
        case MSG_UPDATE_LIST_VIEW:
            if (this.adapter != null) {
                this.adapter.notifyDataSetChanged();
            }
            break;
        case MSG_RELOAD_SUMMARIES:
            refreshList();
            break;
        case MSG_UNDELIVERED_COUNT:
            updateUndeliveredCount((String) msg.obj, msg.arg1);
            break;
        case MSG_UNDELIVERED_OVERALL:
            showUndeliveredOverlay(msg.arg1);
            break;
        case MSG_UNDELIVERED_CLEARED:
            showUndeliveredOverlay(0);
            this.adapter.markAllRead();
            this.adapter.notifyDataSetChanged();
            break;
        case MSG_UNDELIVERED_ALL:
            handleUndeliveredMessages(msg.arg1);
            break;
        default:
        }
    }

    private void updateUndeliveredCount(final String userId, int expiredUndelivered) {
        ContactHistoryItem summary = findContactSummary(userId);
        if (summary == null) {
            Log.w(ConversationsFragment.TAG,
                    "Didn't find any summary to update undelivered count for userId: " + userId);
        } else {
            boolean showIt = expiredUndelivered > 0;
            summary.setReadOnly(showIt);
            this.adapter.setShowUndelivered(showIt);
            this.adapter.notifyDataSetChanged();
        }
    }

    private static boolean shouldShowItem(CommunicationItem item) {
        return item.getType() != CommunicationItem.Type.FILE_TRANSFER
                || item.getState() != 2;
    }

    private boolean updateSummaryFromItem(CommunicationItem item) {
        SummaryMatch match = findSummaryForItem(item);
        if (match == null) {
            Log.w(ConversationsFragment.TAG,
                    "Didn't find any summary to update from item: " + item);
            return false;
        }
        ConversationSummary summary = match.summary;
        int position = match.position;
        CommunicationItem.Type type = item.getType();
        if (type == CommunicationItem.Type.SMS_MESSAGE || type == CommunicationItem.Type.MMS_MESSAGE
                || summary.hasHistory()) {
            if (item.getCreationTime() >= summary.getTimestamp()) {
                setLatestItem(summary, item, position);
            }
        } else {
            long itemId = item.getId();
            long latestId = summary.getLatestItem().getId();
            if (itemId > latestId
                    || (itemId == latestId && item.getType() == CommunicationItem.Type.FILE_TRANSFER)) {
                setLatestItem(summary, item, position);
            }
        }
        return true;
    }

    private ContactHistoryItem findContactSummary(String userId) {
        int count = this.adapter.getCount();
        ContactHistoryItem contactSummary = null;
        for (int i = 0; i < count; i++) {
            ConversationSummary summary = this.adapter.getSummary(i);
            if (!summary.isGroupChat() && summary.matchesSearch(userId)) {
                contactSummary = (ContactHistoryItem) summary;
            }
        }
        return contactSummary;
    }

    private SummaryMatch findSummaryForItem(CommunicationItem item) {
        int count = this.adapter.getCount();
        SummaryMatch summaryMatch = null;
        for (int i = 0; i < count; i++) {
            ConversationSummary summary = this.adapter.getSummary(i);
            if (summary.matchesItem(item)) {
                summaryMatch = new SummaryMatch(summary, i);
            }
        }
        return summaryMatch;
    }

    private void setLatestItem(ConversationSummary summary, CommunicationItem item, int position) {
        // Update item & move it to the top
        summary.setLatestItem(item);
        if (position > 0) {
            this.adapter.moveToTop(position);
        } else {
            this.adapter.notifyDataSetChanged();
        }
    }

    private void addSummaryForItem(CommunicationItem item) {
        String userId = item.getUserId();
        ConversationSummary summary;
        if (item.isGroupChatItem()) {
            long sessionIdValue = item.getSessionIdValue();
            ContactList list = AppUtils.toContactList(userId);
            summary = new GroupChatItem(list, sessionIdValue);
        } else {
            ContactInfo contactInfo = item.getContact();
            summary = new ContactHistoryItem(contactInfo);
        }
        summary.setLatestItem(item);
        this.adapter.addSummary(summary);
    }

    @Override
    public final void onSyncComplete() {
        scheduleSummaryReload();
    }

    @Override
    public final void reportConversationCount() {
        try {
            int count = MessageStore.getAllStores().size();
            JSONObject metadata = new JSONObject();
            metadata.put("conversations_count_sms_mms", "" + count);
            Analytics.setMetadata(metadata);
        } catch (JSONException e) {
            Analytics.logException(e);
        }
        scheduleSummaryReload();
    }

    private void scheduleSummaryReload() {
        synchronized (this.lock) {
            if (!this.executor.isShutdown() && this.loadFuture != null) {
                if (isStickerLoadRunning()) {
                    this.stickerFuture.cancel(true);
                }
                this.stickerFuture = this.executor.submit(new SummaryReloadRunnable(this));
            }
        }
    }

    @Override
    public final boolean onItemAdded(CommunicationItem item) {
        if (isVisibleItemType(item)) {
            sendMessage(MSG_ADD_COMMUNICATION_ITEM, item);
        }
        return false;
    }

    @Override
    public final boolean onItemUpdated(CommunicationItem item) {
        if (isVisibleItemType(item)) {
            sendMessage(MSG_ADD_COMMUNICATION_ITEM, item);
        }
        return false;
    }

    @Override
    public final void onItemsRemoved(List<CommunicationItem> removed, boolean isLast) {
        if (isLast && containsVisibleItem(removed)) {
            sendEmpty(MSG_RELOAD_SUMMARIES);
        }
    }

    private static boolean containsVisibleItem(List<CommunicationItem> removed) {
        for (CommunicationItem item : removed) {
            if (isVisibleItemType(item)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isVisibleItemType(CommunicationItem item) {
        return ConversationsFragment.MESSAGE_TYPES.contains(item.getType());
    }

    @Override
    protected final void onTitleChanged(String newTitle) {
        this.adapter.notifyDataSetChanged();
    }

    private void scheduleUnreadCount() {
        if (this.unreadCountTask != null && this.unreadCountTask.getStatus() != AsyncTask.Status.FINISHED) {
            this.unreadCountTask.cancel(true);
        }
        this.unreadCountTask = new UnreadCountTask() {
            @Override
            protected final Object doInBackground(Object[] params) {
                return countAll((CursorCounter[]) params);
            }

            @Override
            protected final void onPostExecute(Object result) {
                deliverResult((UnreadCounts) result);
            }

            @Override
            protected final UnreadCounts countAll(CursorCounter... counters) {
                UnreadCounts unreadCounts = super.countAll(counters);
                if (!isCancelled() && !isCancelled() && ConversationsFragment.this.adapter != null) {
                    ConversationsFragment.this.adapter.refreshContacts();
                }
                return unreadCounts;
            }

            private void deliverResult(UnreadCounts unreadCounts) {
                super.onPostExecute(unreadCounts);
                SplashScreenActivity activity = (SplashScreenActivity) getActivity();
                if (activity == null || activity.isHostDestroyed()) {
                    Log.w(ConversationsFragment.TAG,
                            "Skip result of Unread count task. Activity is not set or destroyed.");
                    return;
                }
                if (ConversationsFragment.this.adapter == null) {
                    Log.w(ConversationsFragment.TAG,
                            "Skip result of Unread count task. Conversations adapter is not set.");
                    return;
                }
                ConversationsFragment.this.adapter.setUnreadCounts(unreadCounts);
                ConversationsFragment.this.adapter.notifyDataSetChanged();
                int unread = unreadCounts == null ? 0 : unreadCounts.totalUnread();
                activity.updateChatsUnread(unread);
            }
        };
        this.unreadCountTask.start();
    }

    @Override
    public final void onCatalogLoaded(LocalStickerCatalog catalog) {
        onCatalogChanged(catalog);
    }

    @Override
    public final void onCatalogChanged(LocalStickerCatalog catalog) {
        synchronized (this.lock) {
            if (!this.executor.isShutdown()) {
                this.executor.submit(new StickerLoadRunnable(this));
            }
        }
    }

    @Override
    public final void onItemRetried(ChatMessageItem item) {
        sendMessage(MSG_ADD_COMMUNICATION_ITEM, item);
    }

    @Override
    public final void onItemsResent(List<CommunicationItem> items) {
        for (CommunicationItem item : items) {
            sendMessage(MSG_ADD_COMMUNICATION_ITEM, item);
        }
    }

    @Override
    public final void onItemQueued(CommunicationItem item) {
        sendMessage(MSG_ADD_COMMUNICATION_ITEM, item);
    }

    @Override
    public final void onQueueFailed() {
        // NO-OP
    }

    @Override
    public final void onOneToOneRemovalCancelled(String address, int requestId) {
        this.pendingSingleDeletes.remove(requestId);
    }

    @Override
    public final void onOneToOneRemoved(String address, int requestId) {
        removeSummaryAt(requestId);
    }

    @Override
    public final void onOneToOnePartiallyRemoved(String address, int requestId) {
        clearPending(requestId);
    }

    @Override
    public final void onGroupRemoved(long conferenceId, int requestId) {
        removeSummaryAt(requestId);
    }

    @Override
    public final void onGroupRemovalCancelled(long conferenceId, int requestId) {
        this.pendingSingleDeletes.remove(requestId);
    }

    @Override
    public final void onGroupPartiallyRemoved(long conferenceId, int requestId) {
        clearPending(requestId);
    }

    @Override
    public final void onGroupLeaveSucceeded(long conferenceId, int requestId) {
        ConversationSummary summary = this.pendingSingleDeletes.get(requestId);
        if (summary != null) {
            this.pendingSingleDeletes.remove(requestId);
            ((GroupChatItem) summary).setShowGroupEvents(true);
            this.adapter.notifyDataSetChanged();
        } else {
            refreshList();
        }
    }

    @Override
    public final void onRemoved(int requestId) {
        exitSelectionMode();
        List<ConversationSummary> summaries = this.pendingMultiDeletes.get(requestId);
        if (summaries != null) {
            refreshAfterDelete(summaries);
            this.pendingMultiDeletes.remove(requestId);
        } else {
            refreshList();
        }
    }

    private void refreshAfterDelete(List<ConversationSummary> summaries) {
        boolean removed = false;
        for (ConversationSummary summary : summaries) {
            removed = this.adapter.removeSummary(summary) | removed;
        }
        if (removed) {
            this.pendingRemoval = summaries;
        }
        this.adapter.notifyDataSetChanged();
        scheduleUnreadCount();
    }

    @Override
    public final void onPartiallyRemoved(int requestId) {
        exitSelectionMode();
        this.pendingMultiDeletes.remove(requestId);
        refreshList();
    }

    @Override
    public final void onCancelled(int requestId) {
        this.pendingMultiDeletes.remove(requestId);
    }

    private void removeSummaryAt(int requestId) {
        exitSelectionMode();
        ConversationSummary summary = this.pendingSingleDeletes.get(requestId);
        if (summary != null) {
            this.pendingSingleDeletes.remove(requestId);
            this.adapter.removeSummary(summary);
            this.adapter.notifyDataSetChanged();
            scheduleUnreadCount();
        } else {
            refreshList();
        }
    }

    private void clearPending(int requestId) {
        exitSelectionMode();
        this.pendingSingleDeletes.remove(requestId);
        refreshList();
    }

    /**
     * Perform full re-reading of conversations data in background
     */
    private void refreshList() {
        this.adapter.clearSummaries();
        loadSummaries();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ConversationSummary summary = this.adapter.getSummary(position);
        if (this.adapter.isSelectionMode()) {
            ((Checkable) view.findViewById(R.id.checkbox)).toggle();
            boolean status = ((Checkable) view.findViewById(R.id.checkbox)).isChecked();
            this.adapter.setSelected(summary, status);
        } else {
            openConversation(summary);
        }
    }

    @Override
    public final void onBlockedContactsChanged() {
        scheduleUnreadCount();
    }

    public final void setContainers(ViewGroup header, ViewGroup footer) {
        this.headerContainer = header;
        this.footerContainer = footer;
    }

    private void exitSelectionMode() {
        if (this.adapter != null && this.adapter.isSelectionMode()) {
            this.adapter.setSelectionMode(false);
            // Remove header&footer views
            if (this.headerContainer != null) {
                this.headerContainer.removeAllViews();
            }
            if (this.footerContainer != null) {
                this.footerContainer.removeAllViews();
            }
            if (isAdded()) {
                SplashScreenActivity host = ((SplashScreenActivity) getActivity());
                host.unlockPager();
            }
        }
    }

    private void enterSelectionMode() {
        this.adapter.setSelectionMode(true);
        showSelectHeader();
        showDeleteFooter();
        ((SplashScreenActivity) getActivity()).lockPager();
    }

    private void showSelectHeader() {
        View fragView = getActivity().getLayoutInflater().inflate(R.layout.multiple_delete_header, this.headerContainer);
        TextView title = (TextView) fragView.findViewById(R.id.title);
        title.setText(R.string.delete_conversations);
        this.selectAllCheckBox = (CheckBox) fragView.findViewById(R.id.checkbox_select_all);
        this.selectAllCheckBox.setOnClickListener(this);
    }

    private void showDeleteFooter() {
        View footerLayout =
                getActivity().getLayoutInflater()
                        .inflate(R.layout.multiple_delete_footer, this.footerContainer);
        this.deleteOkButton = footerLayout.findViewById(R.id.delete_messages_ok);
        this.deleteOkButton.setOnClickListener(this);
        this.deleteCancelButton = footerLayout.findViewById(R.id.delete_messages_cancel);
        this.deleteCancelButton.setOnClickListener(this);
        this.selectionCounter = (TextView) footerLayout.findViewById(R.id.delete_messages_counter);
        updateDeleteCounter(0);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.delete_messages_cancel:
            exitSelectionMode();
            break;
        case R.id.delete_messages_ok:
            try {
                List<ConversationSummary> summaries = this.adapter.getSelectedSummaries();
                deleteConversations(summaries);
            } catch (IndexOutOfBoundsException e) {
                Log.e(ConversationsFragment.TAG, "Selected item state is inconsistent with conversation", e);
                Analytics.logException(e);
            }
            break;
        case R.id.checkbox_select_all:
            boolean status = ((Checkable) view).isChecked();
            this.adapter.selectAll(status);
            break;
        default:
        }
    }

    private void updateDeleteCounter(int selectionCount) {
        this.selectionCounter.setText(String.format("(%d)", selectionCount));
        boolean enable = selectionCount > 0;
        this.deleteOkButton.setEnabled(enable);
        this.selectionCounter.setEnabled(enable);
    }

    @Override
    public final void onSelectionCountChanged(int count) {
        boolean enable = count > 0;
        this.deleteOkButton.setEnabled(enable);
        this.selectionCounter.setEnabled(enable);
        updateDeleteCounter(count);
    }

    @Override
    public final void onAllSelectedChanged(boolean checked) {
        this.selectAllCheckBox.setChecked(checked);
    }

    @Override
    public final void onDone() {
        sendEmpty(MSG_UPDATE_LIST_VIEW);
    }

    @Override
    public final void onGroupLeft(long conferenceId) {
        sendEmpty(MSG_RELOAD_SUMMARIES);
    }

    @Override
    public final void onConversationAdded(MessageStore conversation) {
        if (!hasMessage(MSG_UPDATE_LIST_VIEW)) {
            sendEmpty(MSG_UPDATE_LIST_VIEW);
        }
    }

    @Override
    public final void onMessageReceived(MessageItem item) {
        if (!hasMessage(MSG_UPDATE_LIST_VIEW)) {
            sendEmpty(MSG_UPDATE_LIST_VIEW);
        }
    }

    private void loadUndeliveredCount(final String userId) {
        JibeApplication.getInstance().getNetworkExecutor().execute(new Runnable() {
            @Override
            public final void run() {
                HistoryStore store = JibeApplication.getInstance().getHistoryStore();
                int count = store.countUnreadForUser(userId);
                sendMessageWithArg(MSG_UNDELIVERED_COUNT, userId, count);
                count = store.countAll();
                sendMessageWithArg(MSG_UNDELIVERED_OVERALL, null, count);
            }
        });
    }

    @Override
    public final boolean onDeliveryReportTimeout(CommunicationItem item) {
        if (!ConversationsFragment.shouldShowItem(item)) {
            return false;
        }
        switch (UserPreferences.getChatMessageResendPreference()) {
        case NEVER_RESEND:
            break;
        case ALWAYS_RESEND:
            resendUndelivered();
            break;
        case SHOW_DIALOG:
            loadUndeliveredCount(item.getUserId());
            break;
        default:
            throw new IllegalArgumentException("Unknown type: "
                    + UserPreferences.getChatMessageResendPreference());
        }
        boolean handled = getUserVisibleHint();
        return handled;
    }

    @Override
    public final void onUndeliveredCleared(String userId) {
        handleUndeliveredChanged(userId);
    }

    private void handleUndeliveredChanged(String userId) {
        if (!TextUtils.isEmpty(userId)) {
            loadUndeliveredCount(userId);
        } else {
            sendEmpty(MSG_UNDELIVERED_CLEARED);
        }
    }

    @Override
    public final void onUndeliveredRemoved(String userId) {
        handleUndeliveredChanged(userId);
    }

    @Override
    public final void onProfileReady() {
        if (this.pendingAction != null) {
            this.pendingAction.execute();
            this.pendingAction = null;
        }
    }

    @Override
    public final void onServiceFound(ServiceInfo service) {
        if (ServiceInfo.MY_RCS_PROFILE == service) {
            if (this.pendingAction != null) {
                if (AppServices.getInstance().isImsModuleInitialized()) {
                    this.pendingAction.execute();
                    this.pendingAction = null;
                }
            }
        }
    }

    @Override
    public final void onServiceLost(ServiceInfo service) {
        // No-Op
    }

    @Override
    public final void onServiceUpdated(ServiceInfo service) {
        // No-Op
    }
}
