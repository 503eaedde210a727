/*
 * Shows the details of one history item (a chat message, file transfer, location share or sticker)
 * together with a list of per-member states for it. The item id arrives as an intent extra;
 * ItemLoader reads the item and a members cursor off the UI thread, and DurationLoader reads a
 * video's length the same way. Both hand results back through posted messages that dispatchMessage
 * routes to the binding methods. Each show method makes one of the four content views visible and
 * hides the rest. Sticker playback toggles from clicks and resets its icon when the player reports
 * completion, and an update to the shown item triggers a full reload.
 */
package st.jibe.sca.activity;

import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.net.URL;

import st.jibe.sca.R;
import st.jibe.sca.activity.viewer.ViewerFileSlideData;
import st.jibe.sca.adapters.ChatHistoryAdapter;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.listener.CommunicationListener;
import st.jibe.sca.icons.stickers.StickerManager;
import st.jibe.sca.icons.stickers.StickerPlayer;
import st.jibe.sca.jsc.dataprovider.contacts.CursorUtils;
import st.jibe.sca.jsc.dataprovider.history.HistoryStore;
import st.jibe.sca.jsc.dataprovider.history.model.ChatMessageItem;
import st.jibe.sca.jsc.dataprovider.history.model.CommunicationItem;
import st.jibe.sca.jsc.dataprovider.history.model.FileTransferItem;
import st.jibe.sca.jsc.dataprovider.history.model.LocationSharingItem;
import st.jibe.sca.jsc.dataprovider.history.model.StickerItem;
import st.jibe.sca.manager.CommunicationManager;
import st.jibe.sca.share.MediaType;
import st.jibe.sca.util.FileUtils;
import st.jibe.sca.util.ImageSize;
import st.jibe.sca.util.helpers.AppUtils;
import st.jibe.sca.util.helpers.ViewerLauncher;
import st.jibe.sca.views.MessageTextView;
import st.jibe.sca.views.image.ImageViewTarget;
import st.jibe.sdk.client.utils.DataVolume;

public class MessageDetailsActivity extends BaseActionBarActivity implements MediaPlayer.OnCompletionListener,
                                                                             View.OnClickListener,
                                                                             CommunicationListener {

    private static final String TAG = MessageDetailsActivity.class.getCanonicalName();

    /**
     * Intent extra holding the history item id; -1 means it is absent.
     */
    public static final String EXTRA_HISTORY_ITEM_ID = MessageDetailsActivity.class.getName() + ".extra.historyItemId";

    /**
     * Message codes sent from background loaders and callbacks back to dispatchMessage.
     */
    private static final int MESSAGE_REBIND_DATA = 0;
    private static final int MESSAGE_REBIND_DURATION = 1;
    private static final int MESSAGE_RELOAD_DATA = 2;
    private static final int MESSAGE_ON_STICKER_PLAYBACK_COMPLETED = 3;

    private ChatHistoryAdapter membersAdapter;

    private ListView membersList;
    private MessageTextView messageView;

    private View fileView;
    private ImageView filePreview;
    private ImageView playLabel;
    private ImageViewTarget previewTarget;
    private TextView fileNameText;
    private TextView sizeText;
    private TextView durationLabel;
    private TextView durationText;

    private View stickerView;
    private ImageView stickerImage;
    private ImageView stickerPlayLabel;

    private View locationView;
    private ImageView locationPreview;
    /**
     * Pixel size for file and location previews, filled by initPreviewSize before any preview
     * load.
     */
    private ImageSize previewSize;

    /**
     * Id of the item being shown, compared in onItemUpdated to decide whether to reload.
     */
    private long currentItemId = -1;

    private StickerManager stickerManager;
    private StickerPlayer stickerPlayer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views and sticker helpers are set up only when the application is ready.
        if (JibeApplication.getInstance().isReady()) {
            setContentView(R.layout.message_details);
            getAcceptedMediaTypes();

            stickerManager = StickerManager.getInstance(this);
            stickerManager.initialize();
            stickerManager.preload();

            stickerPlayer = new StickerPlayer();
            stickerPlayer.setOnCompletionListener(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = getIntent();
        // Loading happens on every start, so returning to the screen always rereads the item from
        // the store.
        loadFromIntent(intent);
        CommunicationManager.registerListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback is disabled, pending sticker work dropped and the player released so no sound
        // continues in the background.
        stickerManager.setPlaybackEnabled(false);
        stickerManager.setPaused(true);
        stickerManager.clearPending();

        stickerPlayer.release();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Detaches the members cursor from the list while stopped; onStart reloads it.
        membersAdapter.changeCursor(null);
        CommunicationManager.unregisterListener(this);
    }

    private void loadFromIntent(Intent intent) {
        long itemId = intent.getLongExtra(EXTRA_HISTORY_ITEM_ID, -1);
        // A missing extra is a caller error, so it fails at once instead of showing an empty
        // screen.
        if (itemId == -1) throw new IllegalArgumentException("EXTRA_HISTORY_ITEM_ID is not set");
        loadItem(itemId);
    }

    private void loadItem(long itemId) {
        // Recorded before the async load so onItemUpdated matches updates for this id even while
        // loading.
        currentItemId = itemId;
        JibeApplication.getInstance().getNetworkExecutor().execute(new ItemLoader(this, currentItemId));
    }

    @Override
    public final void dispatchMessage(Message m) {
        switch (m.what) {
        case MESSAGE_REBIND_DATA:
            Pair<CommunicationItem, Cursor> res = (Pair<CommunicationItem, Cursor>) m.obj;
            showDetails(res.first, res.second);
            break;
        case MESSAGE_REBIND_DURATION:
            updateDuration((Integer) m.obj);
            break;
        case MESSAGE_RELOAD_DATA:
            loadItem((Long) m.obj);
            break;
        case MESSAGE_ON_STICKER_PLAYBACK_COMPLETED:
            // Playback finished, so the icon returns from pause to play.
            stickerPlayLabel.setImageResource(R.drawable.btn_sticker_play_selector);
            break;
        default:
            break;
        }
    }

    /**
     * Takes ownership of membersCursor: it goes to the adapter for known types and is closed here
     * for an unsupported one, so it is not leaked.
     */
    private void showDetails(CommunicationItem item, Cursor membersCursor) {
        switch (item.getType()) {
        case CHAT_MESSAGE:
            showChatMessage((ChatMessageItem) item);
            break;
        case FILE_TRANSFER:
            showFile((FileTransferItem) item);
            break;
        case LOCATION_SHARING:
            showLocation((LocationSharingItem) item);
            break;
        case STICKER:
            showSticker((StickerItem) item);
            break;
        default:
            Log.e(TAG, "Cannot setup message details. Unsupported item type: " + item.getType());
            CursorUtils.close(membersCursor);
            return;
        }
       setMembersCursor(membersCursor);

    }

    private void showChatMessage(ChatMessageItem item) {
        String text = item.getText();
        fileView.setVisibility(View.GONE);
        stickerView.setVisibility(View.GONE);
        locationView.setVisibility(View.GONE);
        messageView.setVisibility(View.VISIBLE);
        messageView.setIconifiedText(text);
    }

    private void showSticker(StickerItem item) {
        messageView.setVisibility(View.GONE);
        fileView.setVisibility(View.GONE);
        locationView.setVisibility(View.GONE);
        stickerView.setVisibility(View.VISIBLE);

        // The thumbnail URL doubles as the playback source, so only stickers that have one get the
        // play label and click handling; the item is tagged on both views for onClick.
        if (item.getThumbnailUrl() != null) {
            stickerPlayLabel.setVisibility(View.VISIBLE);
            stickerImage.setOnClickListener(this);
            stickerPlayLabel.setOnClickListener(this);

            stickerImage.setTag(item);
            stickerPlayLabel.setTag(item);
        }
        else {
            stickerPlayLabel.setVisibility(View.GONE);
        }

        // The still image is loaded from the image URL whether or not the sticker can play.
        stickerManager.loadSticker(item.getImageUrl().toString(), stickerImage);
    }

    private void setMembersCursor(Cursor cursor) {
        membersAdapter.changeCursor(cursor);
    }

    private void showFile(FileTransferItem item) {
        messageView.setVisibility(View.GONE);
        stickerView.setVisibility(View.GONE);
        locationView.setVisibility(View.GONE);
        fileView.setVisibility(View.VISIBLE);
        // The size is read before bindFile so loadPreview can resize to it.
        initPreviewSize();
        bindFile(item);
    }

    private void showLocation(LocationSharingItem item) {
        messageView.setVisibility(View.GONE);
        stickerView.setVisibility(View.GONE);
        fileView.setVisibility(View.GONE);
        locationView.setVisibility(View.VISIBLE);
        locationPreview.setVisibility(View.VISIBLE);
        initPreviewSize();
        bindLocation(item);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so a later onStart reloads the new item rather than the old
        // one.
        setIntent(intent);
        loadFromIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hardware volume keys control the music stream, which sticker and video audio use.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        stickerManager.setPaused(false);
    }

    /**
     * Binds every view field from the layout, then attaches the members adapter; it must run after
     * setContentView.
     */
    private void getAcceptedMediaTypes() {
        setupHeader();

        messageView = (MessageTextView) findViewById(R.id.message);

        fileView = findViewById(R.id.file);
        filePreview = (ImageView) findViewById(R.id.file_transfer_preview);
        playLabel = (ImageView) findViewById(R.id.play_label);
        fileNameText = (TextView) findViewById(R.id.file_name_value);
        sizeText = (TextView) findViewById(R.id.size_value);
        durationLabel = (TextView) findViewById(R.id.duration_label);
        durationText = (TextView) findViewById(R.id.duration_value);

        membersList = (ListView) findViewById(R.id.members_details);

        stickerView = findViewById(R.id.sticker);
        stickerImage = (ImageView)findViewById(R.id.sticker_image);
        stickerPlayLabel = (ImageView)findViewById(R.id.sticker_play_label);


        locationView = findViewById(R.id.location);
        locationPreview = (ImageView)findViewById(R.id.location_preview);

        setupMembersList();
    }

    private void setupHeader() {
        View header = setCustomActionBarView(R.layout.header_title);
        configureActionBar();
        TextView title = (TextView)header.findViewById(R.id.title_text);
        title.setText(R.string.message_details_title);
        header.findViewById(R.id.subtitle_text).setVisibility(View.GONE);
    }

    private void setupMembersList() {
        membersAdapter = new ChatHistoryAdapter(this);
        membersList.setAdapter(membersAdapter);
    }

    @Override
    public void onClick(View v) {
        // Views are told apart by id, and each one carries its item in its tag, set by the
        // matching bind method.
        switch (v.getId()) {
        case R.id.file_transfer_preview:
            ViewerLauncher.openHistoryRecord(this, (FileTransferItem) v.getTag());
            break;
        case R.id.location_preview:
            LocationSharingItem location = (LocationSharingItem) v.getTag();
            ViewerLauncher.openLocation(this, location.getLatitude(), location.getLongitude());
            break;

        case R.id.sticker_image:
        case R.id.sticker_play_label:
            StickerItem stickerItem = (StickerItem)v.getTag();

            URL url = stickerItem.getThumbnailUrl();
            if (url != null) {
                Long itemId = stickerItem.getId();
                String remote = url.toString();
                // The same sticker at the same URL toggles off; any other sticker replaces what is
                // playing and switches the icon to pause.
                if (stickerPlayer.isPlaying(itemId, remote)) {
                    stickerPlayer.stop();
                    stickerPlayLabel.setImageResource(R.drawable.btn_sticker_play_selector);
                }
                else {
                    stickerPlayer.play(this, itemId, remote);
                    stickerPlayLabel.setImageResource(R.drawable.btn_sticker_pause_selector);
                }
            }
            break;
        }
    }

    private void bindFile(FileTransferItem item) {
        String sourceUri = item.getFileName();
        MediaType contentType = item.getMediaType();

        if (item.hasPreview()) {
            // Resource 0 clears the placeholder background when the item has its own preview.
            filePreview.setBackgroundResource(0);
        }
        loadPreview(item, filePreview);
        filePreview.setOnClickListener(this);
        filePreview.setTag(item);
        // Only videos get a play badge and a duration, which is filled in asynchronously; other
        // types hide the duration rows at once.
        if (contentType == MediaType.VIDEO) {
            loadDuration(item);
            playLabel.setVisibility(View.VISIBLE);
        } else {
            setDurationVisible(false);
        }

        fileNameText.setText(sourceUri);
        // The raw byte count from the item is turned into readable text by DataVolume.
        String sizeStr = new DataVolume(item.getFileSize()).toString();

        sizeText.setText(sizeStr);
    }

    private void loadDuration(FileTransferItem item) {
        // The duration is read from the slide data's URI, so a video item must carry
        // ViewerFileSlideData.
        Uri uri = ((ViewerFileSlideData) item.getSlideData()).getUri();
        JibeApplication.getInstance().getNetworkExecutor().execute(new DurationLoader(this, uri.toString()));
    }

    private void updateDuration(int durationMs) {
        // Zero or a negative length means no duration is known, so the label and value stay
        // hidden.
        if (durationMs > 0) {
            String time = FileUtils.formatDuration(durationMs);
            durationText.setText(time);
            setDurationVisible(true);
        } else {
            setDurationVisible(false);
        }
    }

    private void setDurationVisible(boolean visible) {
        durationText.setVisibility(visible ? View.VISIBLE : View.GONE);
        durationLabel.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void loadPreview(CommunicationItem item, ImageView preview) {
        Uri path = item.getUri();
        // With no URI nothing is loaded and the view keeps whatever it showed before.
        if (path != null) {
            // The target is kept in a field so it stays reachable until Picasso delivers the
            // bitmap; centerInside with resize fits the whole image inside the preview box.
            previewTarget = new ImageViewTarget(preview, previewSize);
            Picasso.with(this)
                   .load(path)
                   .centerInside()
                   .resize(previewSize.width, previewSize.height)
                   .into(previewTarget);
        }
    }

    private void bindLocation(LocationSharingItem item) {
        locationPreview.setOnClickListener(this);
        locationPreview.setTag(item);
        loadPreview(item, locationPreview);
    }

    private void initPreviewSize() {
        // Dimensions are read in pixels from resources each time a preview is shown.
        int w = getResources().getDimensionPixelSize(R.dimen.message_details_preview_width),
                h = getResources().getDimensionPixelSize(R.dimen.message_details_preview_height);
        previewSize = new ImageSize(h, w);
    }


    @Override
    public final boolean onItemAdded(CommunicationItem item) {
        // New items never concern this screen, so the event is not handled.
        return false;
    }

    @Override
    public final boolean onItemUpdated(CommunicationItem item) {

        boolean result = false;
        Long itemId = item.getId();

        // Only an update to the shown item matters; the reload is posted rather than run here, and
        // true reports that it was handled.
        if (itemId == currentItemId) {
            postObjectMessage(MESSAGE_RELOAD_DATA, itemId);
            result = true;
        }

        return result;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Posted as a message instead of touching the view from this callback directly.
        postEmptyMessage(MESSAGE_ON_STICKER_PLAYBACK_COMPLETED);
    }

    /**
     * Works out a media length on the network executor; the weak reference lets the activity be
     * collected if it goes away before the read ends, and then the result is dropped.
     */
    private static final class DurationLoader implements Runnable {
        private final WeakReference<MessageDetailsActivity> activityRef;
        private String url;

        public DurationLoader(MessageDetailsActivity activity, String url) {
            activityRef = new WeakReference<>(activity);
            this.url = url;
        }

        @Override
        public final void run() {
            Integer duration = AppUtils.getMediaDuration(url);
            MessageDetailsActivity activity = activityRef.get();
            if (activity != null) {
                activity.postObjectMessage(MESSAGE_REBIND_DURATION, duration);
            }
        }
    }

    private static final class ItemLoader implements Runnable {
        private final WeakReference<MessageDetailsActivity> activityRef;
        private long itemId;

        public ItemLoader(MessageDetailsActivity activity, long itemId) {
            activityRef = new WeakReference<>(activity);
            this.itemId = itemId;
        }

        /**
         * Reads the item and its member-state cursor in the background; a missing item posts
         * nothing, so the screen keeps its current contents.
         */
        @Override
        public final void run() {
            HistoryStore store = JibeApplication.getInstance().getHistoryStore();
            CommunicationItem item = store.getCommunicationItemById(itemId);
            if (item != null) {
                MessageDetailsActivity activity;
                Cursor membersCursor = store.queryItemStates(itemId);

                if ((activity = activityRef.get()) != null) {
                    activity.postObjectMessage(MESSAGE_REBIND_DATA, new Pair<CommunicationItem, Cursor>(item, membersCursor));
                } else {
                    // Nobody will receive the cursor once the activity is gone, so it is closed
                    // here.
                    CursorUtils.close(membersCursor);
                }
            }
        }
    }
}
