package st.jibe.sca.adapters;

import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import st.jibe.sca.R;
import st.jibe.sca.activity.ChatConversationActivity;
import st.jibe.sca.app.UserPreferences;
import st.jibe.sca.icons.stickers.StickerManager;
import st.jibe.sca.jsc.dataprovider.ContactPhotoLoader;
import st.jibe.sca.jsc.dataprovider.history.model.ChatMessageItem;
import st.jibe.sca.jsc.dataprovider.history.model.CommunicationItem;
import st.jibe.sca.jsc.dataprovider.history.model.FileTransferItem;
import st.jibe.sca.jsc.dataprovider.history.model.GroupStateChangeItem2;
import st.jibe.sca.jsc.dataprovider.history.model.LocationSharingItem;
import st.jibe.sca.jsc.dataprovider.history.model.MmsMessageItem;
import st.jibe.sca.jsc.dataprovider.history.model.NativeMessagingItem;
import st.jibe.sca.jsc.dataprovider.history.model.ReportableItem;
import st.jibe.sca.jsc.dataprovider.history.model.SmsMessageItem;
import st.jibe.sca.jsc.dataprovider.history.model.StickerItem;
import st.jibe.sca.jsc.dataprovider.history.model.TypingIndicatorItem;
import st.jibe.sca.location.LocationHelper;
import st.jibe.sca.mms.MessageItem;
import st.jibe.sca.mms.model.MmsMessage;
import st.jibe.sca.mms.model.MmsSlide;
import android.provider.Telephony;
import st.jibe.sca.mms.transaction.TransactionService;
import st.jibe.sca.mms.util.DownloadManager;
import st.jibe.sca.util.DeviceUtils;
import st.jibe.sca.util.ImageSize;
import st.jibe.sca.util.RelativeTimeFormatter;
import st.jibe.sca.util.chat.ChatBubbleStyle;
import st.jibe.sca.util.chat.GroupChatUtils;
import st.jibe.sca.util.helpers.AppUtils;
import st.jibe.sca.util.helpers.DefaultSmsApp;
import st.jibe.sca.util.helpers.MapsIntents;
import st.jibe.sca.util.contact.ContactResolver;
import st.jibe.sca.util.image.ImagePlaceholders;
import st.jibe.sca.views.MessageTextView;
import st.jibe.sca.views.TransferProgressBar;
import st.jibe.sca.views.image.ImageViewTarget;
import st.jibe.sdk.client.chatsession.message.Sticker;

/**
 * Implements the click, touch and scroll listener interfaces itself, so one instance serves as the
 * click handler that the bind methods set on row views and, once the list's owner registers it, as
 * that list's touch and scroll listener.
 */
public class ChatAdapter extends ArrayAdapter<CommunicationItem> implements View.OnClickListener,
        OnTouchListener, OnScrollListener {

    /**
     * Receives updates from notifySelectionChanged: the size of the selected-position set, and
     * whether that size equals getCount().
     */
    public static interface SelectionListener {
        void onSelectionCountChanged(int count);

        void onSelectAllChanged(boolean allSelected);
    }

    /**
     * Called from onScrollStateChanged whenever the list reports SCROLL_STATE_IDLE, and only if a
     * listener has been set.
     */
    public static interface IdleListener {
        void onIdle();
    }

    private static final String logTag = ChatAdapter.class.getCanonicalName();

    /**
     * Owning screen. It supplies the context for Picasso and string lookups, registers views for
     * context menus, and receives open, playback and transfer-button actions.
     */
    private ChatConversationActivity activity;

    /**
     * Posting message 0 here makes the activity rebuild its adapter. fetchSlidesIfMissing does
     * this when a late-loaded MMS turns out to carry a sticker, because its row was inflated with
     * a message layout rather than a sticker layout.
     */
    ActivityHandler activityHandler;

    /**
     * Formats the relative day part of the day header; the time of day is added by
     * AppUtils.formatTime in formatDayHeader.
     */
    private RelativeTimeFormatter dateFormatter;

    /**
     * Collects reportable items that still need a display report; updateReadState fills it.
     */
    private HistoryDispatcher readTracker = new HistoryDispatcher();

    /**
     * Scratch calendar reused by isNewDay for both timestamps it compares, so every call
     * overwrites whatever it held before.
     */
    private Calendar calendar = Calendar.getInstance();

    private boolean selectionMode;

    // Config

    private int bubbleBackground;
    /**
     * Set together with bubbleBackground by setWallpaperMode, and applied by applyTheme to the day
     * header, status, label, time and info views. Both fields stay 0 until setWallpaperMode runs.
     */
    private int statusTextColor;

    /**
     * Bubble backgrounds and text colours for sent, received, chat and SMS rows. The bind methods
     * read it without a null check, so it has to be set before rows are bound.
     */
    private ChatBubbleStyle chatConfig;

    // Adapter state

    private StickerManager stickerManager;

    /**
     * Recomputed on every onScroll. When it is true while the list is idle, onScrollStateChanged
     * turns on normal transcript mode so that newly added items keep the list at the bottom.
     */
    boolean atBottom = true;

    /**
     * Status and time views that are fading out or already hidden, keyed by adapter position. The
     * map holds at most one view per position, and fadeOutAt replaces the entry when a recycled
     * view takes the position over.
     */
    private SparseArray<View> animatingViews = new SparseArray<View>();
    /**
     * Exclusive upper bound of the visible range, set in onScroll as first visible plus visible
     * count.
     */
    private int lastVisiblePosition;
    private int firstVisiblePosition;
    /**
     * Last state reported to onScrollStateChanged. fadeOutAt starts fades only at idle, and
     * showDownloadPlaceholder skips the spinner while flinging.
     */
    private int scrollState = OnScrollListener.SCROLL_STATE_IDLE;
    /**
     * True from ACTION_DOWN until the next touch event that is not a move; while it is set,
     * fadeOutAt starts no new fades.
     */
    private boolean touching;

    private SelectionListener selectionListener;

    private IdleListener idleListener;

    /**
     * Holds positions rather than items, so a selection refers to whatever item sits at that
     * index. setSelectionMode clears it, and getSelectedItems maps it back to items.
     */
    private Set<Integer> selectedPositions = new HashSet<Integer>();

    /**
     * One list shared by every ImageViewTarget created in loadMmsPreview.
     */
    private List<Target> transformations = new ArrayList<Target>();

    /**
     * Item whose sticker sound was last started successfully. bindStickerImage compares items
     * against it with equals to choose the pause or play icon, and stopPlaying clears it.
     */
    private CommunicationItem playingItem = null;

    /**
     * Preview bounds taken from dimension resources; loadMmsPreview and loadPreviewImage use them
     * for resizing, and resetImage uses them for the placeholder.
     */
    private ImageSize imageSize;

    /**
     * Taps on phone numbers in message text are ignored while rows are being selected, and once
     * the activity is missing or finishing.
     */
    private MessageTextView.PhoneNumberClickListener phoneClickListener = new MessageTextView.PhoneNumberClickListener() {
        @Override
        public void onClick(View view, String phoneNumber) {
            if (!isSelectionMode() && activity != null && !activity.isFinishing()) {
                activity.openUrl(phoneNumber);
            }
        }
    };

    /**
     * Reads the position that bindCheckbox stored as the checkbox tag, and updates the selection
     * set from the box's new checked state.
     */
    private OnClickListener checkboxClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean checked = ((Checkable) v).isChecked();
            int position = (Integer) v.getTag();
            setItemSelected(position, checked);
        }
    };

    /**
     * Passes 0 as the layout resource because getView is overridden and inflates its own layouts.
     * ArrayAdapter uses the given list as its backing store, so getItem and getCount reflect that
     * list.
     */
    public ChatAdapter(ChatConversationActivity activity, List<CommunicationItem> communications,
                       StickerManager stickerManager) {
        super(activity, 0, communications);
        this.activity = activity;
        this.activityHandler = new ActivityHandler(activity);
        dateFormatter = new RelativeTimeFormatter(activity, true, false);
        this.stickerManager = stickerManager;
        initImageSize();
    }

    /**
     * ImageSize receives the height first and the width second. Later code reads imageSize.width
     * and imageSize.height by name.
     */
    private void initImageSize() {
        final int width = getContext().getResources().getDimensionPixelSize(R.dimen.chat_image_preview_width);
        final int height = getContext().getResources().getDimensionPixelSize(R.dimen.chat_image_preview_height);
        imageSize = new ImageSize(height, width);
    }

    /**
     * Walks every item and hands reportable ones that still want a display report to readTracker.
     * It does nothing when read receipts are turned off in the user preferences, and its cost
     * grows with the list length because it checks all positions, not just the visible ones.
     */
    public final void updateReadState() {
        if (UserPreferences.isReadReceiptsEnabled()) {
            int count = getCount();
            for (int position = 0; position < count; position++) {
                CommunicationItem item = getItem(position);
                if (item.isReportable()) {
                    ReportableItem reportableItem = (ReportableItem) item;
                    if (reportableItem.shouldSendDisplayReport()) {
                        readTracker.enqueue(reportableItem);
                    }
                }
            }
        }
    }

    /**
     * Only reacts when animations are supported. On finger down, tracked status bars fade back in;
     * on the first following event that is not a move, such as up or cancel, the list is redrawn
     * so bindTimestamp can start new fades. Returning false lets the list still handle the touch
     * itself.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if (useAnimations()) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                fadeInVisibleViews();
                touching = true;
            } else if (touching && event.getAction() != MotionEvent.ACTION_MOVE) {
                touching = false;
                refreshList();
            }
        }

        return false;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {

        firstVisiblePosition = firstVisibleItem;
        // Example: first visible 10 and 5 visible rows give 15, one past the last visible index.
        // With 15 items in total, atBottom becomes true.
        lastVisiblePosition = firstVisibleItem + visibleItemCount;

        atBottom = lastVisiblePosition == totalItemCount;

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        this.scrollState = scrollState;

        // Transcript mode is enabled only when the list rests at the bottom. Scrolling away from
        // the bottom, or any movement, disables it so that new items do not pull the user back
        // down.
        if (atBottom && scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
            view.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
        } else {
            view.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
        }

        // Every state except a fling calls pausePicasso, which resumes the "chat" tag and clears
        // the sticker manager's flinging flag. A fling calls resumePicasso, which pauses that tag
        // and sets the flag.
        if (scrollState != OnScrollListener.SCROLL_STATE_FLING) {
            pausePicasso();
        } else {
            resumePicasso();
        }

        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && idleListener != null) {
            idleListener.onIdle();
        }

        // As soon as scrolling starts, faded views are shown again and forgotten. At idle a redraw
        // lets bindTimestamp start new fades for the rows now on screen.
        if (useAnimations()) {
            if (scrollState != OnScrollListener.SCROLL_STATE_IDLE) {
                restoreAnimatingViews();
            } else {
                refreshList();
            }
        }
    }

    private static boolean useAnimations() {
        return DeviceUtils.isAnimationSupported();
    }

    /**
     * Resumes Picasso requests tagged "chat" and tells the sticker manager that the list is not
     * flinging. onScrollStateChanged calls it for touch scrolling and for idle.
     */
    @SuppressWarnings("deprecation")
    private void pausePicasso() {
        stickerManager.setFlinging(false);
        Picasso.with(activity).resumeTag("chat");
    }

    /**
     * Pauses Picasso requests tagged "chat" and marks the sticker manager as flinging.
     * onScrollStateChanged calls it only for SCROLL_STATE_FLING.
     */
    @SuppressWarnings("deprecation")
    private void resumePicasso() {
        Picasso.with(activity).pauseTag("chat");
        stickerManager.setFlinging(true);
    }

    /**
     * Fades each tracked view whose position lies in the range from the last onScroll back to full
     * opacity over one second. The shared counter lets the last finishing animation clear the
     * whole map and redraw. Views outside the range stay in the map untouched, and if none are in
     * range the counter stays at zero and the map is not cleared.
     */
    private void fadeInVisibleViews() {

        final Integer size = animatingViews.size();
        final AtomicInteger animations = new AtomicInteger();
        for (int i = 0; i < size; i++) {

            final int position = animatingViews.keyAt(i);
            final View view = animatingViews.get(position);

            boolean hidden = true;
            // The bounds are inclusive, and lastVisiblePosition is exclusive, so a view at the
            // position just past the last visible row also counts as visible.
            if (position <= lastVisiblePosition && position >= firstVisiblePosition) {
                hidden = false;
            }

            if (!hidden) {
                animations.incrementAndGet();

                // A view still in its fade-out has not reached INVISIBLE yet, so it jumps straight
                // back to full opacity. A view that already finished fading starts from 0 and
                // fades in.
                float alpha = 0.0f;
                if (isAnimating(view)) {
                    alpha = 1.0f;
                }
                // Detaching the old fade-out first keeps that animation's end callback from
                // setting the view INVISIBLE after this fade-in starts.
                cancelAnimation(view);

                AlphaAnimation visible = new AlphaAnimation(alpha, 1.0f);
                visible.setDuration(1000);
                visible.setAnimationListener(new AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The fade-out's end callback left the view INVISIBLE, so visibility is
                        // restored explicitly once the fade-in ends.
                        view.setVisibility(View.VISIBLE);
                        int left = animations.decrementAndGet();
                        if (left == 0) {
                            // All views are now fully visible; restore
                            // their original state.
                            animatingViews.clear();
                            notifyDataSetChanged();
                        }
                    }
                });
                view.startAnimation(visible);
            }
        }

    }

    /**
     * True while the view has an attached animation that has not ended, including one still
     * waiting out its start offset.
     */
    private static boolean isAnimating(View view) {
        Animation animation = view.getAnimation();
        return animation != null && !animation.hasEnded();
    }

    private void refreshList() {
        notifyDataSetChanged();
    }

    /**
     * Starts a fade from the view's current alpha to transparent, lasting one second after a 1.5
     * second delay. It runs only when animations are supported, the list is idle and no finger is
     * down. TargetApi covers the getAlpha call, which is guarded at runtime.
     */
    @TargetApi(11)
    private void fadeOutAt(final View view, int position) {

        if (useAnimations() && scrollState == OnScrollListener.SCROLL_STATE_IDLE && !touching) {
            // If there is a view fading at that position, don't start
            // another animation.

            View holdView = animatingViews.get(position);
            // A tracked entry already exists for this position: the same view keeps its running
            // fade. A different recycled view now showing this position is hidden at once and
            // takes over the map entry.
            if (holdView != null) {
                // A different view now shows this position; hide it and
                // track it instead.
                if (holdView != view) {
                    view.setVisibility(View.INVISIBLE);
                    animatingViews.put(position, view);
                }
            } else {
                cancelAnimation(view);

                float alpha = 1.0f;
                // Before Honeycomb, View has no getAlpha, so the fade assumes a fully opaque
                // start.
                if (DeviceUtils.isHoneycombOrLater()) {
                    alpha = view.getAlpha();
                }
                AlphaAnimation invisible = new AlphaAnimation(alpha, 0.0f);
                invisible.setDuration(1000);
                invisible.setStartOffset(1500);

                invisible.setAnimationListener(new AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Hides the view at the end so it stays hidden after the animation is
                        // removed. fadeInVisibleViews and restoreAnimatingViews make it visible
                        // again.
                        view.setVisibility(View.INVISIBLE);
                    }
                });
                // Tracking the view lets touch and scroll events find it later to fade it back in
                // or restore it.
                animatingViews.put(position, view);
                view.startAnimation(invisible);
            }
        }
    }

    /**
     * Cancels every tracked animation, makes each view fully visible and empties the map.
     * onScrollStateChanged calls it once scrolling starts.
     */
    private void restoreAnimatingViews() {
        int animatingSize = animatingViews.size();
        if (animatingSize != 0) {
            for (int i = 0; i < animatingSize; i++) {
                int pos = animatingViews.keyAt(i);
                View view = animatingViews.get(pos);
                cancelAnimation(view);
                view.setVisibility(View.VISIBLE);
            }

            animatingViews.clear();
        }
    }

    /**
     * Clears the listener before clearing the animation, so a pending onAnimationEnd from that
     * animation cannot hide the view afterwards.
     */
    private static void cancelAnimation(View view) {
        Animation animation = view.getAnimation();
        if (animation != null) {
            // Don't respond to the listener if any.
            animation.setAnimationListener(null);
        }
        view.clearAnimation();
    }

    /**
     * Matches the ten view types 0 to 9 that getItemViewType returns, so that the list only hands
     * back a recycled row built for the same layout.
     */
    @Override
    public int getViewTypeCount() {
        return 10;
    }

    /**
     * The numbers have to agree with the layout that inflateItemView picks for the same item.
     * Example: an outgoing SMS carrying a sticker gets 8, the same as an outgoing StickerItem, and
     * both are inflated by inflateSticker with the sent sticker layout. Chat messages fall into
     * the default case and share 0 and 1 with plain SMS and MMS.
     */
    @Override
    public int getItemViewType(int position) {
        CommunicationItem item = getItem(position);
        int viewType;

        switch (item.getType()) {
            case FILE_TRANSFER:
                viewType = item.isOutgoing() ? 2 : 3;
                break;
            case STICKER:
                viewType = item.isOutgoing() ? 8 : 9;
                break;
            case GROUP_STATE_CHANGE:
                viewType = 5;
                break;
            case TYPING_INDICATOR:
                viewType = 4;
                break;
            case LOCATION_SHARING:
                viewType = item.isOutgoing() ? 6 : 7;
                break;
            case MMS_MESSAGE:
            case SMS_MESSAGE:
                Sticker sticker = ((NativeMessagingItem) item).getSticker();
                if (sticker == null) {
                    viewType = item.isOutgoing() ? 0 : 1;
                } else {
                    viewType = item.isOutgoing() ? 8 : 9;
                }
                break;
            default:
                viewType = item.isOutgoing() ? 0 : 1;
                break;
        }

        return viewType;
    }

    /**
     * Builds a fresh row and its holder for the item. The holder records the item's class name so
     * that getView's error log can show which kind of item the recycled row was built for. A type
     * with no case here throws a RuntimeException.
     */
    private View inflateItemView(CommunicationItem item, ViewGroup parent) {
        ViewHolder holder = new ViewHolder(item.getClass().getCanonicalName());

        View view;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        switch (item.getType()) {

            // This sticker check mirrors getItemViewType, so that an SMS or MMS row is built with
            // the sticker layout exactly when its view type says so.
            case MMS_MESSAGE:
            case SMS_MESSAGE:
                NativeMessagingItem nativeItem = (NativeMessagingItem) item;
                if (nativeItem.getSticker() == null) {
                    view = inflateMessage(item, holder, parent, inflater);
                } else {
                    view = inflateSticker(item, holder, parent, inflater);
                }
                break;
            case CHAT_MESSAGE:
                view = inflateMessage(item, holder, parent, inflater);
                break;
            case STICKER:
                view = inflateSticker(item, holder, parent, inflater);
                break;

            case LOCATION_SHARING:
                if (item.isIncoming()) {
                    view = inflater.inflate(R.layout.list_item_location_received, parent, false);
                    holder.userThumbnail = (ImageView) view.findViewById(R.id.user_thumbnail);
                } else {
                    view = inflater.inflate(R.layout.list_item_location_sent, parent, false);
                }

                holder.previewImage = (ImageView) view.findViewById(R.id.location_preview);
                // Registers the preview for a context menu so that a long press on it opens the
                // activity's item menu.
                activity.registerForContextMenu(holder.previewImage);
                holder.locationDescription = (TextView) view.findViewById(R.id.location_description);
                holder.statusIcon = (ImageView) view.findViewById(R.id.status_icon);
                holder.statusMessage = (TextView) view.findViewById(R.id.status_message);
                holder.bubbleContent = (ViewGroup) view.findViewById(R.id.bubble_content);
                holder.timeText = (TextView) view.findViewById(R.id.time);
                holder.lockIcon = view.findViewById(R.id.lock_icon);

                break;

            case FILE_TRANSFER:
                if (item.isIncoming()) {
                    view = inflater.inflate(R.layout.list_item_file_transfer_received, parent,
                            false);
                    holder.userThumbnail = (ImageView) view.findViewById(R.id.user_thumbnail);
                } else {
                    view = inflater.inflate(R.layout.list_item_file_transfer_sent, parent, false);
                }

                holder.previewImage = (ImageView) view.findViewById(R.id.file_transfer_preview);
                activity.registerForContextMenu(holder.previewImage);

                holder.playLabel = (ImageView) view.findViewById(R.id.play_label);

                holder.statusIcon = (ImageView) view.findViewById(R.id.status_icon);
                holder.bubbleContent = (ViewGroup) view.findViewById(R.id.bubble_content);
                holder.statusMessage = (TextView) view.findViewById(R.id.status_message);
                holder.timeText = (TextView) view.findViewById(R.id.time);
                holder.transferActionButton = (Button) view.findViewById(R.id.file_transfer_action);
                holder.transferCloseButton = (Button) view.findViewById(R.id.file_transfer_close);
                holder.transferProgress = (TransferProgressBar) view
                        .findViewById(R.id.file_transfer_progress);
                holder.fileNameText = (TextView) view.findViewById(R.id.file_transfer_file);
                holder.lockIcon = view.findViewById(R.id.lock_icon);

                break;

            case GROUP_STATE_CHANGE:
                view = inflater.inflate(R.layout.list_item_group_event, parent, false);

                holder.infoView = view.findViewById(R.id.info);
                holder.infoText = (TextView) holder.infoView.findViewById(R.id.info_text);
                holder.timeText = (TextView) view.findViewById(R.id.time);
                break;

            case TYPING_INDICATOR:
                view = inflater.inflate(R.layout.list_item_typing_indicator, parent, false);
                holder.typingSender = (TextView) view.findViewById(R.id.sender);
                holder.chatMessageText = (TextView) view.findViewById(R.id.chat_message);
                break;

            default:
                throw new RuntimeException("Cannot display message in chat log: " + item);
        }

        // These views are looked up in every layout and are null where the layout lacks them.
        // bindCheckbox, bindDayHeader, bindTimestamp and applyTheme all check for null.
        holder.checkbox = (CheckBox) view.findViewById(R.id.checkbox);
        holder.statusTimeView = view.findViewById(R.id.status_time);
        holder.dayContainer = view.findViewById(R.id.day);
        holder.dayText = (TextView) view.findViewById(R.id.day_text);

        // getView reads the holder back from this tag when the row is recycled.
        view.setTag(holder);
        return view;
    }

    /**
     * Only the received layout supplies the download button and contact thumbnail, and only the
     * sent layout supplies the status icon and message. Views a layout lacks stay null in the
     * holder, which is why many binders check for null.
     */
    private View inflateMessage(CommunicationItem item, ViewHolder holder, ViewGroup parent,
                                LayoutInflater inflater) {
        View view;
        if (item.isIncoming()) {
            view = inflater.inflate(R.layout.list_item_message_received, parent, false);
            holder.downloadButton = (Button) view.findViewById(R.id.download_button);
            holder.userThumbnail = (ImageView) view.findViewById(R.id.user_thumbnail);
            holder.slideCounter = (TextView) view.findViewById(R.id.slide_counter);
        } else {
            view = inflater.inflate(R.layout.list_item_message_sent, parent, false);
            holder.slideCounter = (TextView) view.findViewById(R.id.slide_counter);
            holder.statusIcon = (ImageView) view.findViewById(R.id.status_icon);
            holder.statusMessage = (TextView) view.findViewById(R.id.status_message);
        }

        holder.bubbleContent = (ViewGroup) view.findViewById(R.id.bubble_content);
        holder.lockIcon = view.findViewById(R.id.lock_icon);
        holder.resendForeground = view.findViewById(R.id.resend_foreground);
        ProgressBar bar = (ProgressBar) view.findViewById(R.id.progress);
        // The controller wraps the row's spinner so that several states can keep it visible at
        // once.
        holder.progress = new ProgressController(bar);

        holder.timeText = (TextView) view.findViewById(R.id.time);
        holder.chatMessageText = (TextView) view.findViewById(R.id.chat_message);
        holder.senderText = (TextView) view.findViewById(R.id.sender);

        holder.previewImage = (ImageView) view.findViewById(R.id.image_preview);
        if (holder.previewImage != null) {
            activity.registerForContextMenu(holder.previewImage);
        }

        holder.labelText = (TextView) view.findViewById(R.id.label);
        holder.playLabel = (ImageView) view.findViewById(R.id.play_label);
        if (holder.playLabel != null) {
            activity.registerForContextMenu(holder.playLabel);
        }
        return view;
    }

    /**
     * Unlike inflateMessage, this wires this adapter as click handler for the preview and play
     * label right away, and it expects both views to exist in both sticker layouts.
     */
    private View inflateSticker(CommunicationItem item, ViewHolder holder, ViewGroup parent,
                                LayoutInflater inflater) {
        View view;
        if (item.isIncoming()) {
            view = inflater.inflate(R.layout.list_item_sticker_received, parent, false);
            holder.userThumbnail = (ImageView) view.findViewById(R.id.user_thumbnail);
        } else {
            view = inflater.inflate(R.layout.list_item_sticker_sent, parent, false);
        }

        holder.resendForeground = view.findViewById(R.id.resend_foreground);
        ProgressBar bar = (ProgressBar) view.findViewById(R.id.progress);
        holder.progress = new ProgressController(bar);

        holder.timeText = (TextView) view.findViewById(R.id.time);
        holder.chatMessageText = (TextView) view.findViewById(R.id.chat_message);
        holder.senderText = (TextView) view.findViewById(R.id.sender);
        holder.previewImage = (ImageView) view.findViewById(R.id.image_preview);
        holder.previewImage.setOnClickListener(this);

        activity.registerForContextMenu(holder.previewImage);

        holder.labelText = (TextView) view.findViewById(R.id.label);

        holder.playLabel = (ImageView) view.findViewById(R.id.play_label);
        holder.playLabel.setOnClickListener(this);
        activity.registerForContextMenu(holder.playLabel);

        holder.statusIcon = (ImageView) view.findViewById(R.id.status_icon);
        holder.statusMessage = (TextView) view.findViewById(R.id.status_message);
        holder.lockIcon = view.findViewById(R.id.lock_icon);

        return view;
    }

    /**
     * Reuses convertView when it has a holder. Otherwise it inflates a row, binds the
     * type-specific parts inside a try block, and then applies the shared steps that every row
     * gets.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        CommunicationItem item = getItem(position);

        View view;
        if (convertView == null) {
            view = inflateItemView(item, parent);
        } else {
            view = convertView;
            // A recycled view without a tag cannot be bound, so it is replaced by a newly inflated
            // row.
            if (view.getTag() == null) {
                // The recycled view has no view holder; inflate a new one
                Log.e(logTag, "Somehow view holder is [null]. Trying to recreate the view");
                view = inflateItemView(item, parent);
            }
        }

        ViewHolder holder = (ViewHolder) view.getTag();

        // Clears the recycled row's old picture so it does not flash up while the new image loads.
        if (holder.previewImage != null) {
            holder.previewImage.setImageDrawable(null);
        }

        // Asynchronous callbacks in fetchSlidesIfMissing and downloadMmsIfNeeded compare this
        // value with their own position to check that the row still shows their item.
        holder.position = position;

        // An exception thrown during type-specific binding is logged with the item's class and the
        // class the holder was built for, and the shared steps below still run on the row.
        try {
            switch (item.getType()) {

                case STICKER:
                    StickerItem stickerItem = (StickerItem) item;
                    bindStickerItem(stickerItem, holder, 0);
                    // Without a stored image URL, look the sticker up from
                    // the fallback text.
                    URL imageUrl = stickerItem.getImageUrl();
                    // When the item has its own image URL, the sound comes from getThumbnailUrl,
                    // the same accessor that onClick passes to handleStickerUrl for stickers.
                    URL soundUrl = null;
                    if (imageUrl != null) {
                        imageUrl = stickerItem.getImageUrl();
                        soundUrl = stickerItem.getThumbnailUrl();
                    } else {
                        Log.w(logTag,
                              "No image URL found for sticker " + stickerItem + ", checking for sticker via fallback text");
                        // If no sticker matches the fallback text, both URLs stay null.
                        // bindStickerImage then shows the default sticker picture and hides the
                        // play label.
                        Sticker sticker = AppUtils.findStickerFromUrl(stickerItem.getText());
                        if (sticker != null) {
                            imageUrl = sticker.getImage();
                            soundUrl = sticker.getSound();
                        }
                    }
                    bindStickerImage(stickerItem, imageUrl, soundUrl, holder);
                    if (item.isOutgoing()) {
                        // A background of 0 leaves the sticker row's background untouched; only
                        // the status and resend indicator are updated.
                        bindStatusAndBubble((ChatMessageItem) item, holder, 0,
                                            chatConfig.sentChatTextColor);
                    }
                    break;

                case MMS_MESSAGE:
                    MmsMessageItem mmsMessageItem = (MmsMessageItem) item;
                    Sticker mmsSticker = mmsMessageItem.getSticker();
                    if (mmsSticker != null) {
                        bindStickerItem(mmsMessageItem, holder, R.string.mms_label);
                        bindStickerImage(mmsMessageItem, mmsSticker.getImage(),
                                         mmsSticker.getSound(), holder);
                        if (item.isOutgoing()) {
                            bindStatusAndBubble((ChatMessageItem) item, holder, 0,
                                                chatConfig.sentSmsTextColor);
                        }
                    } else {
                        // A recycled row may still have a sticker or preview request pending for
                        // the same ImageView; cancelling it stops that image from landing on this
                        // message.
                        cancelPicassoLoad(holder.previewImage);
                        bindChatMessage(mmsMessageItem, position, holder, R.string.mms_label,
                                        chatConfig.smsContactBubble,
                                        chatConfig.receivedTextColor);
                        if (item.isOutgoing()) {
                            bindStatusAndBubble(mmsMessageItem, holder,
                                                chatConfig.smsMyBubble, chatConfig.sentSmsTextColor);
                        } else {
                            // Incoming MMS rows show text or a download prompt depending on
                            // whether the message has been downloaded; outgoing rows show delivery
                            // status instead.
                            bindMmsStatus(mmsMessageItem, holder);
                        }
                        bindMms(mmsMessageItem, holder);
                        // When the slideshow is not loaded yet, this registers a listener that
                        // rebinds the row after loading, as long as the row still shows this
                        // position.
                        fetchSlidesIfMissing(mmsMessageItem, holder, position);
                        // Despite the name, this only registers an error listener on outgoing
                        // items; it refreshes their delivery status when an error arrives.
                        downloadMmsIfNeeded(mmsMessageItem, holder, position);
                    }
                    break;

                case SMS_MESSAGE:

                    SmsMessageItem smsItem = (SmsMessageItem) item;
                    Sticker sticker = smsItem.getSticker();
                    if (sticker != null) {
                        bindStickerItem(smsItem, holder, R.string.sms_label);
                        bindStickerImage(smsItem, sticker.getImage(), sticker.getSound(), holder);

                        if (item.isOutgoing()) {
                            bindStatusAndBubble((ChatMessageItem) item, holder, 0,
                                                chatConfig.sentSmsTextColor);
                        }
                    } else {
                        cancelPicassoLoad(holder.previewImage);
                        bindChatMessage(smsItem, position, holder, R.string.sms_label,
                                        chatConfig.smsContactBubble,
                                        chatConfig.receivedTextColor);
                        // Plain SMS rows have no media, but a recycled message row may still show
                        // a preview or play label from an MMS.
                        hideMedia(holder);
                        if (item.isOutgoing()) {
                            bindStatusAndBubble(smsItem, holder,
                                                chatConfig.smsMyBubble, chatConfig.sentSmsTextColor);
                        }
                        // An SMS with a location reuses the preview as a map image and replaces
                        // the message text with the location text.
                        if (smsItem.hasLocation()) {
                            bindMmsLocation(smsItem, holder);
                        }
                    }

                    break;

                case LOCATION_SHARING:
                    LocationSharingItem locationItem = (LocationSharingItem) item;
                    bindLocation(locationItem, holder);
                    bindItemPreview(locationItem, holder);
                    break;

                case FILE_TRANSFER:
                    FileTransferItem fileTransferItem = (FileTransferItem) item;
                    bindFileTransfer(fileTransferItem, position, holder);
                    break;

                case GROUP_STATE_CHANGE:
                    GroupStateChangeItem2 stateChangeItem = (GroupStateChangeItem2) item;
                    bindGroupEvent(stateChangeItem, holder);
                    break;

                case TYPING_INDICATOR:
                    TypingIndicatorItem typingIndicatorItem = (TypingIndicatorItem) item;
                    bindTypingIndicator(typingIndicatorItem, holder);
                    break;

                case CHAT_MESSAGE:
                    ChatMessageItem chatMessage = (ChatMessageItem) item;
                    bindChatMessage(chatMessage, position, holder, 0, chatConfig.contactBubble,
                                    chatConfig.receivedTextColor);
                    hideMedia(holder);
                    if (item.isOutgoing()) {
                        bindStatusAndBubble(chatMessage, holder, chatConfig.myBubble,
                                            chatConfig.sentChatTextColor);
                    }
                    break;

                default:
                    break;

            }
        } catch (Exception e) {
            Log.e(logTag, "Exception: " + e.getMessage(), e);
            Log.e(logTag, "During creating view for item position [" + position
                    + "], the message is of type [" + item.getClass().getCanonicalName()
                    + "] and originally view holder was created for [" + holder.itemClassName
                    + "]");
            Log.e(logTag, "The message id is [" + item.getId() + "]");
        }

        // These shared steps run even when the type-specific binding above threw an exception.
        setAccessibilityInfo(view, item, holder);
        bindLockIcon(holder, item);

        bindDayHeader(position, holder);

        bindTimestamp(holder, item);

        applyTheme(holder);

        bindCheckbox(holder.checkbox, position);
        return view;
    }

    /**
     * Items that report a preview load their own URI through loadMmsPreview with a progress
     * placeholder; the others go through loadPreviewImage.
     */
    private void bindItemPreview(CommunicationItem item, ViewHolder holder) {
        if (item.hasPreview()) {
            Uri uri = item.getUri();
            loadMmsPreview(uri, holder);
        } else {
            loadPreviewImage(item, holder);
        }
    }

    /**
     * Shows the download spinner, then loads the URI into a target that resets the spinner once
     * the image arrives. The "chat" tag lets onScrollStateChanged pause the request during flings.
     * The target is stored on the view so cancelPicassoLoad can cancel it, and the stored
     * reference also keeps it alive, since Picasso only holds targets weakly.
     */
    @SuppressWarnings("deprecation")
    private void loadMmsPreview(Uri uri, final ViewHolder holder) {
        showDownloadPlaceholder(holder);
        ImageViewTarget target = new ImageViewTarget(holder.previewImage, imageSize,
                                                          transformations,
                                                          new ImageViewTarget.ImageLoadCallback() {
            @Override
            public void onLoaded() {
                if (holder.progress != null) {
                    holder.progress.reset();
                }
            }
        });

        Picasso.with(activity)
               .load(uri)
               .centerInside()
               .resize(imageSize.width, imageSize.height)
               .tag("chat")
               .into(target);

        holder.previewImage.setTag(R.id.communication_item_preview_target, target);
    }

    /**
     * Resets the spinner and shows the placeholder first. A preview count of 0 hides the image.
     * This request carries no "chat" tag, so pausing during a fling does not affect it.
     */
    @SuppressWarnings("deprecation")
    private void loadPreviewImage(CommunicationItem item, ViewHolder holder) {
        if (holder.progress != null) {
            holder.progress.reset();
        }

        resetImage(holder.previewImage);

        if (item.getPreviewCount() == 0) {
            holder.previewImage.setVisibility(View.GONE);
        } else {
            holder.previewImage.setVisibility(View.VISIBLE);
            Picasso.with(activity)
                      .load(item.getPreviewCount())
                      .centerInside()
                      .resize(imageSize.width, imageSize.height)
                      .into(holder.previewImage);
        }
    }

    private void resetImage(ImageView image) {
        ImagePlaceholders.applyPlaceholder(image, imageSize, false);
    }

    /**
     * The whole row gets the item's label as content description, and setLabelFor links it to the
     * view that carries the main content, when there is one.
     */
    private void setAccessibilityInfo(View contentView, CommunicationItem item, ViewHolder holder) {
        String label = item.getLabel(getContext());
        contentView.setContentDescription(label);
        android.support.v4.view.ViewCompat.setImportantForAccessibility(contentView, 2);

        int anchorViewId = getAnchorViewId(item, holder);
        if (anchorViewId != View.NO_ID) {
            android.support.v4.view.ViewCompat.setLabelFor(contentView, anchorViewId);
        }
    }

    /**
     * Cancels the stored ImageViewTarget when there is one, otherwise any request made straight
     * into the ImageView.
     */
    @SuppressWarnings("deprecation")
    private void cancelPicassoLoad(ImageView image) {
        ImageViewTarget target = (ImageViewTarget) image.getTag(R.id.communication_item_preview_target);
        if (target != null) {
            Picasso.with(activity).cancelRequest(target);
        } else {
            Picasso.with(activity).cancelRequest(image);
        }
    }

    /**
     * For message types, visible text wins over the preview image, and NO_ID is returned when
     * neither exists. Sticker, location and file rows use the preview, and group events use the
     * info text.
     */
    private static int getAnchorViewId(CommunicationItem item, ViewHolder holder) {
        int anchorViewId = View.NO_ID;
        switch (item.getType()) {
            case STICKER:
            case LOCATION_SHARING:
            case FILE_TRANSFER:
                anchorViewId = holder.previewImage.getId();
                break;

            case CHAT_MESSAGE:
            case MMS_MESSAGE:
            case SMS_MESSAGE:
                if (holder.chatMessageText != null
                        && holder.chatMessageText.getVisibility() == View.VISIBLE) {
                    anchorViewId = holder.chatMessageText.getId();

                } else if (holder.previewImage != null) {
                    anchorViewId = holder.previewImage.getId();
                }
                break;

            case GROUP_STATE_CHANGE:
                anchorViewId = holder.infoText.getId();
                break;

            default:
                break;
        }

        return anchorViewId;
    }

    /**
     * Outside selection mode the box is hidden. In selection mode its checked state is taken from
     * selectedPositions, and the position is stored as its tag for checkboxClickListener.
     */
    private void bindCheckbox(CheckBox checkbox, int position) {
        if (checkbox == null) {
            return;
        }

        if (!isSelectionMode()) {
            checkbox.setVisibility(View.GONE);
        } else {
            checkbox.setChecked(selectedPositions.contains(position));
            checkbox.setVisibility(View.VISIBLE);
            checkbox.setTag(position);
            checkbox.setOnClickListener(checkboxClickListener);
        }
    }

    /**
     * Adding a position that is already present, or removing one that is absent, leaves the set
     * unchanged, but the listener is still notified.
     */
    private void setItemSelected(int position, boolean checked) {
        if (checked) {
            selectedPositions.add(position);
        } else {
            selectedPositions.remove(position);
        }

        notifySelectionChanged();
    }

    private void notifySelectionChanged() {
        if (selectionListener != null) {
            selectionListener.onSelectionCountChanged(selectedPositions.size());
            selectionListener.onSelectAllChanged(isAllSelected());
        }
    }

    /**
     * Compares counts only. Example: with 5 items and 5 selected positions this is true; an empty
     * list with nothing selected also gives true, since 0 equals 0.
     */
    private boolean isAllSelected() {

        int chatItemsSize = getCount();
        int selectedItemsSize = selectedPositions.size();

        return selectedItemsSize == chatItemsSize;
    }

    /**
     * The header is shown on the first row and on any row whose calendar day is later than the
     * previous row's.
     */
    private void bindDayHeader(int position, ViewHolder holder) {
        if (holder.dayContainer == null) {
            return;
        }

        if (isNewDay(position)) {
            String date = formatDayHeader(position);
            holder.dayContainer.setVisibility(View.VISIBLE);
            holder.dayText.setText(date);
        } else {
            holder.dayContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Example: the previous item on day 365 of one year and the current one on day 1 of the next
     * year gives previousYear less than currentYear, so true. Two items on the same day give
     * false, and so does a current item dated earlier than the previous one.
     */
    private boolean isNewDay(int position) {
        boolean newDay;
        if (position == 0) {
            newDay = true;
        } else {
            long itemTime = getItem(position).getTimestamp();
            calendar.setTimeInMillis(itemTime);
            int currentDay = calendar.get(Calendar.DAY_OF_YEAR);
            int currentYear = calendar.get(Calendar.YEAR);

            CommunicationItem previous = getItem(position - 1);
            calendar.setTimeInMillis(previous.getTimestamp());
            int previousDay = calendar.get(Calendar.DAY_OF_YEAR);
            int previousYear = calendar.get(Calendar.YEAR);

            newDay = previousDay < currentDay || previousYear < currentYear;
        }
        return newDay;
    }

    private String formatDayHeader(int position) {
        long timestamp = getItem(position).getTimestamp();
        // The header joins the relative date with the time of day of the first item in that day.
        return dateFormatter.format(timestamp) + " " + AppUtils.formatTime(timestamp);
    }

    /**
     * A label resource of 0 hides the label. The sender name is shown only for incoming group
     * items. Colours and the bubble background are set here only for incoming items; outgoing rows
     * get them afterwards from bindStatusAndBubble.
     */
    private void bindChatMessage(ChatMessageItem item, int position, ViewHolder holder,
                                 int labelResId, int background, int textColor) {
        bindLabel(holder, labelResId);
        holder.timeText.setText(AppUtils.formatTime(item.getTimestamp()));

        // The sender name is shown only for incoming messages where isGroupChatItem is true.
        if (item.isIncoming() && item.isGroupChatItem()) {
            String sender = item.getContactGroup().getDisplayName();
            holder.senderText.setVisibility(View.VISIBLE);
            holder.senderText.setText(sender);
        } else {
            if (holder.senderText != null) {
                holder.senderText.setVisibility(View.GONE);
            }
        }

        String text = item.getText();
        if (!TextUtils.isEmpty(text)) {
            // The cast requires the message layouts to use MessageTextView for the message text;
            // any other TextView would throw inside getView's try block.
            MessageTextView messageTextView = (MessageTextView) holder.chatMessageText;
            messageTextView.setIconifiedText(text);
            messageTextView.setOnPhoneNumberClickListener(phoneClickListener);
            // Stores the position on the text view as a plain tag.
            holder.chatMessageText.setTag(position);
            holder.chatMessageText.setVisibility(View.VISIBLE);

        } else {
            holder.chatMessageText.setVisibility(View.GONE);
        }

        // Clears spinner states left over from whatever the recycled row showed before.
        holder.progress.reset();

        if (item.isIncoming()) {
            if (holder.downloadButton != null) {
                holder.downloadButton.setVisibility(View.GONE);
            }

            if (background > 0 && holder.bubbleContent != null) {
                holder.bubbleContent.setBackgroundResource(background);
            }

            holder.chatMessageText.setTextColor(textColor);
            // Loads the sender's photo under the "chat" key.
            ContactPhotoLoader.getInstance().loadWithKey(activity, item.getContactGroup(), item.isRichItem(),
                                            holder.userThumbnail, "chat");
        }
    }

    /**
     * Runs for every row; only layouts with a lock icon are affected.
     */
    private static void bindLockIcon(ViewHolder holder, CommunicationItem item) {
        if (holder.lockIcon != null) {
            holder.lockIcon.setVisibility(item.isLocked() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Takes a string resource id and shows the label only when it is positive, so callers pass 0
     * to hide it.
     */
    private static void bindLabel(ViewHolder holder, int labelResId) {
        if (holder.labelText != null) {
            if (labelResId > 0) {
                holder.labelText.setVisibility(View.VISIBLE);
                holder.labelText.setText(labelResId);
            } else {
                holder.labelText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Expects the preview and play label to exist, as they do in the message layouts; the slide
     * counter is optional.
     */
    private static void hideMedia(ViewHolder holder) {
        holder.previewImage.setVisibility(View.GONE);
        holder.playLabel.setVisibility(View.GONE);
        if (holder.slideCounter != null) {
            holder.slideCounter.setVisibility(View.GONE);
        }
    }

    /**
     * With a loaded slideshow, the preview becomes clickable and tagged with the item. Example: 3
     * slides show the slideshow icon and a counter of "3", while a single playable main slide
     * shows the play icon. Without a slideshow, the download placeholder appears only when there
     * is neither text nor a visible download button.
     */
    private void bindMms(final MmsMessageItem item, final ViewHolder holder) {
        holder.previewImage.setOnClickListener(this);
        holder.slideCounter.setVisibility(View.GONE);
        holder.playLabel.setVisibility(View.GONE);
        if (item.getSlideshow() != null) {
            holder.previewImage.setImageBitmap(null);
            holder.previewImage.setVisibility(View.VISIBLE);
            holder.previewImage.setTag(R.id.communication_item, item);
            MmsMessage slideshow = item.getSlideshow();
            MmsSlide slide = slideshow.getMainSlide();
            int slideCount = slideshow.size();
            if (slideCount > 1) {
                holder.playLabel.setImageResource(R.drawable.btn_slideshow);
                holder.playLabel.setOnClickListener(this);
                holder.playLabel.setTag(R.id.communication_item, item);
                holder.playLabel.setVisibility(View.VISIBLE);
                holder.slideCounter.setText(String.valueOf(slideCount));
                holder.slideCounter.setVisibility(View.VISIBLE);

            } else if (slide != null && slide.isPlayable()) {
                holder.playLabel.setImageResource(R.drawable.ic_play_btn);
                holder.playLabel.setOnClickListener(this);
                holder.playLabel.setTag(R.id.communication_item, item);
                holder.playLabel.setVisibility(View.VISIBLE);
            }

            // allImages is true when the main slide is slide 0. A location is bound only when it
            // is not; otherwise the normal preview path runs.
            boolean allImages = slideshow.getSlide(0) == slide;
            if (item.hasLocation() && !allImages) {
                bindMmsLocation(item, holder);
            } else {
                bindItemPreview(item, holder);
            }

        } else {
            if (hasNoText(item, holder)) {
                showDownloadPlaceholder(holder);
            }
        }
    }

    /**
     * True for an empty or null text when the row has no download button or that button is not
     * visible.
     */
    private static boolean hasNoText(MmsMessageItem item, ViewHolder holder) {
        return TextUtils.isEmpty(item.getText())
                && (holder.downloadButton == null || holder.downloadButton.getVisibility() != View.VISIBLE);
    }

    /**
     * The location text replaces the message text, and hides it when empty. The preview is tagged
     * and made clickable so onClick can open the item.
     */
    private void bindMmsLocation(final NativeMessagingItem item, final ViewHolder holder) {
        holder.previewImage.setTag(R.id.communication_item, item);
        holder.previewImage.setOnClickListener(this);
        String text = item.getLocationText();
        if (!TextUtils.isEmpty(text)) {
            holder.chatMessageText.setText(text);
            holder.chatMessageText.setVisibility(View.VISIBLE);
        } else {
            holder.chatMessageText.setVisibility(View.GONE);
        }
        loadMapPreview(item, holder);
    }

    private void loadMapPreview(final NativeMessagingItem item, final ViewHolder holder) {
        Pair<Double, Double> coordinates = item.getCoordinates();
        if (coordinates != null) {
            // The pair holds longitude first and latitude second, and the map URI builder takes
            // latitude first. When there are no coordinates, the preview is left as it is.
            double longitude = coordinates.first;
            double latitude = coordinates.second;

            final Uri uri = LocationHelper.buildMapPreviewUri(activity, latitude, longitude);

            loadMmsPreview(uri, holder);
        }
    }

    /**
     * Does nothing for holders without a progress controller. Otherwise it hides the download
     * button, shows an empty preview, and turns on the download spinner; during a fling the
     * spinner is cleared instead.
     */
    private void showDownloadPlaceholder(ViewHolder holder) {
        if (holder.progress != null) {
            if (holder.downloadButton != null) {
                holder.downloadButton.setVisibility(View.GONE);
            }
            holder.previewImage.setVisibility(View.VISIBLE);
            holder.previewImage.setImageDrawable(null);
            if (scrollState == OnScrollListener.SCROLL_STATE_FLING) {
                holder.progress.reset();
            } else {
                holder.progress.addState(ProgressController.STATE_DOWNLOAD);
            }
        }
    }

    /**
     * A downloaded message shows its text when there is any and hides the download button. A
     * message not yet downloaded goes to bindMmsDownload.
     */
    private void bindMmsStatus(MmsMessageItem item, ViewHolder holder) {
        String text = item.getText();

        if (item.isDownloaded()) {
            holder.downloadButton.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(text)) {
                holder.chatMessageText.setVisibility(View.VISIBLE);
                ((MessageTextView) holder.chatMessageText).setIconifiedText(text);
                ((MessageTextView) holder.chatMessageText).setOnPhoneNumberClickListener(phoneClickListener);
            } else {
                holder.chatMessageText.setVisibility(View.GONE);
            }
        } else {
            bindMmsDownload(item, holder);
        }
    }

    /**
     * Hides the preview, then chooses by error type. For 0, 128, 129 or 136, with this app as
     * default SMS app and automatic download on, a spinner placeholder is shown. Every other
     * combination shows the download button and the pending text. 136 is also the value that
     * startMmsDownload records through DownloadManager.markState.
     */
    private void bindMmsDownload(MmsMessageItem item, ViewHolder holder) {
        holder.previewImage.setVisibility(View.GONE);
        switch (item.getErrorType()) {
            case 0:
            case 128:
            case 129:
            case 136:
                if (DefaultSmsApp.isDefaultSms() && DownloadManager.getInstance().isAuto()) {
                    showDownloadPlaceholder(holder);
                    break;
                }
                // fall through
            default:
                holder.downloadButton.setVisibility(View.VISIBLE);
                holder.downloadButton.setTag(R.id.communication_item, item);
                // The keyed tag holds the item and the plain tag holds the holder; onClick's
                // download branch reads both.
                holder.downloadButton.setTag(holder);
                holder.downloadButton.setOnClickListener(this);
                holder.chatMessageText.setVisibility(View.VISIBLE);
                activity.registerForContextMenu(holder.downloadButton);
                holder.chatMessageText.setText(R.string.mms_pending);
                break;
        }
    }

    /**
     * Only outgoing messages get the listener. It refreshes the delivery status when the message
     * reports an error, provided the row still shows the same position.
     */
    private void downloadMmsIfNeeded(final MmsMessageItem item, final ViewHolder holder,
                                     final int position) {
        if (!item.isIncoming()) {
            item.setErrorListener(new MessageItem.MessageErrorListener() {
                @Override
                public void onError() {
                    if (holder.position == position) {
                        bindDeliveryStatus(holder, item);
                    }
                }
            });
        }
    }

    /**
     * When loading finishes and the row still shows this position, the download spinner state is
     * removed. A message without a sticker is then rebound in place. A message with a sticker
     * needs a sticker layout instead, so one message 0 is posted to rebuild the adapter; the
     * hasMessages check avoids queuing duplicates.
     */
    private void fetchSlidesIfMissing(final MmsMessageItem item, final ViewHolder holder,
                                      final int position) {
        if (item.getSlideshow() == null) {
            item.setLoadListener(new MessageItem.MessageLoadListener() {
                @Override
                public void onLoaded(MessageItem messageItem) {
                    if (holder.position == position) {
                        holder.progress.removeState(ProgressController.STATE_DOWNLOAD);
                        if (item.getOrCreateSticker() == null) {
                            ChatAdapter.this.bindChatMessage(item, position, holder,
                                                                  R.string.mms_label,
                                                                  ChatAdapter.this.chatConfig.smsContactBubble,
                                                                  ChatAdapter.this.chatConfig.receivedTextColor);
                            bindMms(item, holder);
                        } else if (!activityHandler.hasMessages(0)) {
                            activityHandler.sendEmptyMessage(0);
                        }
                    }
                }
            });
        }
    }

    /**
     * The resend indicator is shown when the item is marked for resend and its state is 0 or 8. A
     * background of 0 leaves the bubble as it is, which sticker rows rely on.
     */
    private void bindStatusAndBubble(ChatMessageItem item, ViewHolder holder, int background,
                                     int textColor) {
        bindDeliveryStatus(holder, item);
        int state = item.getState();

        boolean showResend = item.getResend() && (state == 0 || state == 8);
        if (showResend) {
            showResendIndicator(holder);
        } else {
            hideResendIndicator(holder);
        }
        if (background > 0 && holder.bubbleContent != null) {
            holder.bubbleContent.setBackgroundResource(background);
        }
        if (holder.chatMessageText != null) {
            holder.chatMessageText.setTextColor(textColor);
        }
    }

    /**
     * Sets the ACTIVE bit so the spinner stays visible even if the DOWNLOAD bit is cleared later.
     */
    private static void showResendIndicator(ViewHolder holder) {
        holder.resendForeground.setVisibility(View.VISIBLE);
        holder.progress.addState(ProgressController.STATE_ACTIVE);
    }

    private static void hideResendIndicator(ViewHolder holder) {
        holder.resendForeground.setVisibility(View.GONE);
        holder.progress.removeState(ProgressController.STATE_ACTIVE);
    }

    /**
     * Each constant holds string resources for one, two, several and all readers, plus a content
     * description used by bindReadReceipts.
     */
    private enum DeliveryStatus {

        DELIVERED(R.string.delivery_report_delivered_one, R.string.delivery_report_delivered_two,
                R.string.delivery_report_delivered_n, R.string.delivery_report_delivered_all,
                R.string.cd_chat_status_delivered),
        DISPLAYED(R.string.delivery_report_seen_one, R.string.delivery_report_seen_two,
                R.string.delivery_report_seen_n, R.string.delivery_report_seen_all,
                R.string.cd_chat_status_seen);

        private int mResOne;
        private int mResTwo;
        private int mResN;
        private int mResAll;
        private int mResContentDescription;

        DeliveryStatus(int resOne, int resTwo, int resN, int resAll, int resContentDescription) {
            this.mResOne = resOne;
            this.mResTwo = resTwo;
            this.mResN = resN;
            this.mResAll = resAll;
            this.mResContentDescription = resContentDescription;
        }

        /**
         * Example: 5 recipients and 4 readers give the several-readers text with the first two
         * readers' names and "2". With 5 readers it gives the all text. With 0 readers it logs and
         * returns an empty string. Reader ids are resolved to display names through
         * ContactResolver.
         */
        public String getReadText(Context context, int recipientsCount,
                                  Collection<String> readByUsers) {
            String statusResult;
            // The collection's iteration order decides which two names appear.
            String[] readByNumbers = readByUsers.toArray(new String[readByUsers.size()]);
            if (readByNumbers.length == recipientsCount) {
                statusResult = context.getString(mResAll);
            } else {

                switch (readByNumbers.length) {
                    case 0:
                        Log.e(logTag, "Status message was requested for zero amount of users");
                        statusResult = "";
                        break;
                    case 1:
                        statusResult = context
                                .getString(mResOne, ContactResolver.resolve(readByNumbers[0]).getDisplayName());
                        break;
                    case 2:
                        statusResult = context.getString(
                                mResTwo,
                                ContactResolver.resolve(readByNumbers[0]).getDisplayName(),
                                ContactResolver.resolve(readByNumbers[1]).getDisplayName());
                        break;
                    default:
                        statusResult = context.getString(
                                mResN,
                                ContactResolver.resolve(readByNumbers[0]).getDisplayName(),
                                ContactResolver.resolve(readByNumbers[1]).getDisplayName(),
                                String.valueOf(readByNumbers.length - 2));
                        break;
                }
            }
            return statusResult;
        }

        public String getDescription(Context context) {
            return context.getString(mResContentDescription);
        }
    }

    // returns true if the status is decided by group read reports
    private boolean bindReadReceipts(ViewHolder holder, ReportableItem item, int recipientsCount) {
        // Applies only when there is more than one recipient and a non-empty reader collection. It
        // then returns true even when the state matches neither the read nor the sent state; in
        // that case nothing is changed, yet the caller still skips its own status handling.
        boolean bound = false;
        Collection<String> readByUserIds = item.getRecipients();

        if (recipientsCount > 1 && readByUserIds != null && !readByUserIds.isEmpty()) {

            int state = item.getState();
            DeliveryStatus deliveryStatus = null;
            if (state == item.getReadState()) {
                deliveryStatus = DeliveryStatus.DISPLAYED;
            } else if (state == item.getSentState()) {
                deliveryStatus = DeliveryStatus.DELIVERED;
            }

            if (deliveryStatus != null) {
                String deliveryStatusText;
                // An MMS in the read state shows the plain read text instead of the per-reader
                // list.
                if (item.getType() == CommunicationItem.Type.MMS_MESSAGE
                        && state == item.getReadState()) {
                    deliveryStatusText = getContext().getString(R.string.read_status);
                } else {
                    deliveryStatusText = deliveryStatus.getReadText(getContext(), recipientsCount,
                                                                    readByUserIds);
                }
                String description = deliveryStatus.getDescription(getContext());

                setStatusTextOrHide(holder, deliveryStatusText, description);

                showStatusIcon(holder, R.drawable.ic_message_indicator_delivered);
            }
            bound = true;
        }

        return bound;
    }

    private void bindSentStatus(ViewHolder holder) {
        showStatusIcon(holder, R.drawable.ic_message_indicator_sent);

        setStatusText(holder, R.string.sent_status, R.string.cd_chat_status_sent);

    }

    /**
     * Group items in any state other than 7 start with a hidden icon; the branches below may show
     * it again. Read receipts are tried first, and the numeric state decides only when they did
     * not settle the status.
     */
    private void bindDeliveryStatus(ViewHolder holder, ChatMessageItem item) {

        if (item.isGroupChatItem() && item.getState() != 7) {
            hideStatusIcon(holder);
        }

        boolean bound = bindReadReceipts(holder, item, item.getRecipientCount());

        if (!bound) {
            // States not listed leave the status views as a previous bind set them, for example on
            // a recycled row.
            switch (item.getState()) {
                case 6:
                case 7:
                case 8:
                    showStatusIcon(
                            holder,
                            R.drawable.ic_message_indicator_outbox);
                    setStatusText(holder, 0, R.string.cd_chat_status_queued);
                    break;

                case 3:
                    showStatusIcon(
                            holder,
                            R.drawable.ic_message_indicator_delivered);
                    setStatusText(holder, R.string.delivered_status,
                            R.string.cd_chat_status_delivered);
                    break;

                case 5:
                    showStatusIcon(
                            holder,
                            R.drawable.ic_message_indicator_delivered);
                    setStatusText(holder, R.string.read_status,
                            R.string.cd_chat_status_seen);
                    break;

                case 2:
                    showStatusIcon(holder, R.drawable.ic_message_indicator_error);
                    setStatusText(holder, R.string.sending_failed_status,
                            R.string.cd_chat_status_failed);
                    break;

                case 0:
                    showStatusIcon(holder, 0);
                    setStatusText(holder, 0, R.string.cd_chat_status_pending);
                    break;

                case 1:
                    // For SMS and MMS in state 1, box id 4 or 6 shows the outbox icon and pending
                    // text; every other box id shows the sent status, as other item types do.
                    switch (item.getType()) {
                        case SMS_MESSAGE:
                        case MMS_MESSAGE:
                            NativeMessagingItem messagingItem = (NativeMessagingItem) item;
                            int boxId = messagingItem.getBoxId();
                            if (boxId == 4
                                    || boxId == 6
                                    || boxId == 4) {
                                showStatusIcon(holder, R.drawable.ic_message_indicator_outbox);
                                setStatusText(holder, R.string.pending_status,
                                        R.string.cd_chat_status_queued);
                            } else {
                                bindSentStatus(holder);
                            }
                            break;
                        default:
                            bindSentStatus(holder);
                            break;
                    }
                    break;
                default:
            }
        }
    }

    /**
     * Binds the label, time, group sender, spinner reset and incoming thumbnail. For STICKER items
     * the label is hidden again after bindLabel, which assumes the sticker layouts contain a label
     * view.
     */
    private void bindStickerItem(ChatMessageItem item, ViewHolder holder, int smsLabel) {
        bindLabel(holder, smsLabel);
        holder.timeText.setText(AppUtils.formatTime(item.getTimestamp()));

        if (item.isIncoming() && item.isGroupChatItem()) {
            String sender = item.getContactGroup().getDisplayName();
            holder.senderText.setVisibility(View.VISIBLE);
            holder.senderText.setText(sender);
        } else {
            if (holder.senderText != null) {
                holder.senderText.setVisibility(View.GONE);
            }
        }

        holder.progress.reset();

        if (item.isIncoming()) {
            // This overload is called without the "chat" key that the other thumbnail loads pass.
            ContactPhotoLoader.getInstance().loadWithKey(activity, item.getContactGroup(), item
                    .isRichItem(), holder.userThumbnail);
        }

        if (item.getType() == CommunicationItem.Type.STICKER) {
            holder.labelText.setVisibility(View.GONE);
        }
    }

    /**
     * Loads the image through the sticker manager, using the row's spinner, or shows the default
     * sticker when no URL exists. Both views get the item as keyed tag. Only when a sound exists
     * do they also get the holder as plain tag, which onClick needs to toggle the play icon.
     */
    private void bindStickerImage(ChatMessageItem item, URL imageUrl, URL soundUrl,
                                  ViewHolder holder) {

        holder.previewImage.setVisibility(View.VISIBLE);
        if (imageUrl != null) {
            stickerManager.loadSticker(imageUrl.toString(), holder.previewImage,
                                       holder.progress.bar);
        } else {
            Log.e(logTag, "Unexpected null image url for sticker corresponding to  " + item
                    + " falling back to default picture");
            holder.previewImage.setImageResource(R.drawable.ic_default_sticker);
        }

        holder.previewImage.setTag(R.id.communication_item, item);
        holder.playLabel.setTag(R.id.communication_item, item);

        if (soundUrl != null) {
            if (isPlaying(item)) {
                holder.playLabel.setImageResource(R.drawable.btn_sticker_pause_selector);
            } else {
                holder.playLabel.setImageResource(R.drawable.btn_sticker_play_selector);
            }
            holder.previewImage.setTag(holder);
            holder.playLabel.setTag(holder);

            holder.playLabel.setVisibility(View.VISIBLE);
        } else {
            holder.previewImage.setTag(null);
            holder.playLabel.setTag(null);
            holder.playLabel.setVisibility(View.INVISIBLE);
        }

        // An SMS or MMS sticker that is pinned plays automatically when the preference allows it.
        // Pinning is cleared after the first bind, so later rebinds do not play it again.
        // StickerItems use the fallback-shown flag the same way.
        switch (item.getType()) {
            case MMS_MESSAGE:
            case SMS_MESSAGE:
                NativeMessagingItem nativeItem = (NativeMessagingItem) item;
                Sticker sticker = nativeItem.getSticker();
                if (sticker != null && nativeItem.isPinned()
                        && UserPreferences.isStickersAutoPlayOnReceiving()) {
                    if (activity.handleStickerUrl(nativeItem.getId(), sticker.getSound())) {
                        playingItem = nativeItem;
                    }
                }
                nativeItem.setPinned(false);
                break;
            case STICKER:
                StickerItem stickerItem = (StickerItem) item;
                if (stickerItem.isFallbackShown()) {
                    if (activity.handleStickerUrl(stickerItem.getId(), stickerItem.getThumbnailUrl())) {
                        playingItem = stickerItem;
                    }
                }
                stickerItem.setFallbackShown(false);
                break;
            default:
        }
    }

    /**
     * The sender is shown only for items where isGroupChatItem is true and a user id is known.
     */
    private void bindTypingIndicator(TypingIndicatorItem item, ViewHolder holder) {
        // The text is set on every bind, since recycled typing rows keep no other content.
        holder.chatMessageText.setText(getContext().getString(R.string.typing_indicator));

        if (item.isGroupChatItem()) {
            if (item.getUserId() != null) {
                holder.typingSender.setVisibility(View.VISIBLE);
                String abbreviated = AppUtils
                        .abbreviate(item.getContactGroup().getDisplayName());
                holder.typingSender.setText(abbreviated);
            } else {
                holder.typingSender.setVisibility(View.GONE);
            }
        } else {
            holder.typingSender.setVisibility(View.GONE);
        }
    }

    /**
     * States 1 to 5 build a name list or subject together with an event text; other states leave
     * the info and time text as the recycled row had them. Example: state 3 with three failed
     * invitees passes count 3 to the invite-failed message.
     */
    private void bindGroupEvent(GroupStateChangeItem2 item, ViewHolder holder) {
        String message = null;
        String event = null;

        Resources resources = getContext().getResources();
        switch (item.getState()) {
            case 1:
                message = AppUtils.getUsersDisplayString(AppUtils
                        .splitToList(item.getParticipants()));
                event = resources.getString(R.string.user_joined);
                break;

            case 2:
                message = AppUtils.getUsersDisplayString(AppUtils
                        .splitToList(item.getParticipants()));
                event = resources.getString(R.string.user_left);
                break;

            case 3: {
                List<String> failedInvitees = AppUtils.splitToList(item
                        .getParticipants());
                int count = failedInvitees.size();
                message = AppUtils.getUsersDisplayString(failedInvitees);
                event = GroupChatUtils.getInviteFailedMessage(resources, item, count);

                break;
            }

            case 4:
                message = AppUtils.abbreviate(item.getSubject());
                event = resources.getString(R.string.user_connected);
                break;

            case 5:
                message = AppUtils.abbreviate(item.getSubject());
                event = resources.getString(R.string.user_disconnected);
                break;
            default:
                break;
        }

        if (event != null && message != null) {
            holder.infoText.setText(AppUtils.boldLabel(message, event));
            holder.timeText.setText(AppUtils.formatTime(item.getTimestamp()));
        }
    }

    /**
     * The label falls back to a marker text built by MapsIntents when empty. Incoming rows take
     * the contact colours and thumbnail. Outgoing rows take the sent colours and then read
     * receipts, with the state switch as fallback, whose default hides both icon and status text.
     */
    private void bindLocation(LocationSharingItem item, ViewHolder holder) {

        ImageView previewImage = holder.previewImage;
        previewImage.setOnClickListener(this);
        previewImage.setTag(R.id.communication_item, item);

        String description = item.getLabel();
        if (TextUtils.isEmpty(description)) {
            description = MapsIntents.getLocationMarkerText(getContext(), item);
        }

        holder.locationDescription.setText(description);
        holder.timeText.setText(AppUtils.formatTime(item.getTimestamp()));

        if (item.isIncoming()) {
            if (holder.bubbleContent != null) {
                holder.bubbleContent.setBackgroundResource(chatConfig.contactBubble);
            }
            holder.locationDescription.setTextColor(chatConfig.receivedTextColor);

            ContactPhotoLoader.getInstance().loadWithKey(activity, item.getContactGroup(),
                                            item.isRichItem(), holder.userThumbnail,
                                            "chat");
        } else {
            if (holder.bubbleContent != null) {
                holder.bubbleContent.setBackgroundResource(chatConfig.myBubble);
            }
            holder.locationDescription.setTextColor(chatConfig.sentChatTextColor);

            boolean bound = bindReadReceipts(holder, item, item.getRecipientCount());
            if (!bound) {

                switch (item.getState()) {
                    case 0:
                        showStatusIcon(holder, 0);
                        setStatusText(holder, 0, R.string.cd_chat_status_pending);
                        break;

                    case 1:
                        showStatusIcon(holder,
                                R.drawable.ic_message_indicator_sent);
                        setStatusText(holder, R.string.sent_status,
                                R.string.cd_chat_status_sent);
                        break;

                    case 2:
                        showStatusIcon(holder,
                                R.drawable.ic_message_indicator_error);
                        setStatusText(holder, R.string.location_push_failed,
                                R.string.cd_chat_status_failed);
                        break;

                    case 6:
                    case 7:
                    case 8:
                        showStatusIcon(holder,
                                R.drawable.ic_message_indicator_outbox);
                        setStatusText(holder, 0, R.string.cd_chat_status_queued);
                        break;

                    case 3:
                        showStatusIcon(holder,
                                R.drawable.ic_message_indicator_delivered);
                        setStatusText(holder, R.string.delivered_status,
                                R.string.cd_chat_status_delivered);
                        break;

                    case 5:
                        showStatusIcon(holder,
                                R.drawable.ic_message_indicator_delivered);
                        setStatusText(holder, R.string.read_status,
                                R.string.cd_chat_status_delivered);
                        break;

                    default:
                        hideStatusIcon(holder);
                        setStatusText(holder, 0, 0);
                        break;
                }
            }
        }
    }

    /**
     * Resets the preview, progress, buttons and status icon first, because a recycled row may
     * carry another transfer's controls. It then applies media-type visibility, direction colours
     * and status, and finally the transfer state.
     */
    private void bindFileTransfer(FileTransferItem item, int position, ViewHolder holder) {

        bindItemPreview(item, holder);

        holder.previewImage.setTag(R.id.communication_item, item);
        holder.transferProgress.setVisibility(View.GONE);
        holder.transferCloseButton.setVisibility(View.GONE);
        hideStatusIcon(holder);
        if (holder.transferActionButton != null) {
            holder.transferActionButton.setVisibility(View.GONE);
        }

        holder.timeText.setText(AppUtils.formatTime(item.getTimestamp()));
        holder.fileNameText.setText(item.getFileName());

        switch (item.getMediaType()) {
            case VIDEO:
                // The play label appears for video the user sent, or for a received video that has
                // finished; otherwise it keeps the visibility the recycled row had.
                if (item.isOutgoing() || item.isFinished()) {
                    holder.playLabel.setVisibility(View.VISIBLE);
                }
                holder.fileNameText.setVisibility(View.GONE);
                break;

            case IMAGE:
            case AUDIO:
                holder.fileNameText.setVisibility(View.GONE);
                holder.playLabel.setVisibility(View.GONE);
                break;

            default:
                holder.fileNameText.setVisibility(View.VISIBLE);
                holder.playLabel.setVisibility(View.GONE);
                break;
        }

        if (item.isIncoming()) {

            if (holder.bubbleContent != null) {
                holder.bubbleContent.setBackgroundResource(chatConfig.contactBubble);
            }
            if (holder.chatMessageText != null) {
                holder.chatMessageText.setTextColor(chatConfig.receivedTextColor);
            }
            if (holder.fileNameText != null) {
                holder.fileNameText.setTextColor(chatConfig.receivedTextColor);
            }

            ContactPhotoLoader.getInstance().loadWithKey(activity, item.getContactGroup(),
                                            item.isRichItem(), holder.userThumbnail,
                                            "chat");
        } else {

            if (holder.bubbleContent != null) {
                holder.bubbleContent.setBackgroundResource(chatConfig.myBubble);
            }
            if (holder.chatMessageText != null) {
                holder.chatMessageText.setTextColor(chatConfig.sentChatTextColor);
            }

            if (holder.fileNameText != null) {
                holder.fileNameText.setTextColor(chatConfig.sentChatTextColor);
            }

            boolean bound = bindReadReceipts(holder, item, item.getRecipientCount());

            // When read receipts decided the status, the preview is made clickable and the status
            // label and transfer-state handling below are skipped.
            if (bound) {
                holder.previewImage.setOnClickListener(this);
                return;
            }
        }

        final String contactName = item.getContactGroup().getShortName();

        final String statusLabel = item.getStatusLabel(activity);
        // For incoming group transfers the contact's short name is shown as status text, with the
        // status label as its description; other rows hide the text and keep only the description.
        if (item.isIncoming() && item.isGroupChatItem()) {
            setStatusTextOrHide(holder, contactName, statusLabel);
        } else {
            setStatusTextOrHide(holder, null, statusLabel);
        }

        bindTransferState(item, position, holder);
    }

    /**
     * Maps the numeric transfer state to buttons, progress and status; the state values are not
     * decoded here. The transfer buttons send clicks to the activity, with the position or the
     * item as tag. State 2 adds a close button and then falls through to the progress display of
     * 15 and 16.
     */
    private void bindTransferState(FileTransferItem item, int position, ViewHolder holder) {
        switch (item.getState()) {

            case -1:
                if (!item.isIncoming()) {
                    holder.transferCloseButton.setVisibility(View.VISIBLE);
                    holder.transferCloseButton.setOnClickListener(activity);
                    holder.transferCloseButton.setTag(position);
                } else {
                    // incoming item
                    holder.transferActionButton.setVisibility(View.VISIBLE);
                    holder.transferActionButton.setOnClickListener(activity);
                    holder.transferActionButton.setText(R.string.download);
                    holder.transferActionButton.setTag(item);
                    // The download button is shown but disabled while the activity reports that
                    // media cannot be sent.
                    final boolean isClickable = activity.isMediaSendable();
                    holder.transferActionButton.setEnabled(isClickable);
                    holder.transferCloseButton.setVisibility(View.VISIBLE);
                    holder.transferCloseButton.setOnClickListener(activity);
                    holder.transferCloseButton.setTag(position);
                }
                break;

            case 1:
                bindFileStatus(holder, item);
                holder.transferCloseButton.setVisibility(View.VISIBLE);
                holder.transferCloseButton.setTag(position);
                holder.transferCloseButton.setOnClickListener(activity);
                break;

            case 2:
                holder.transferCloseButton.setVisibility(View.VISIBLE);
                holder.transferCloseButton.setTag(position);
                holder.transferCloseButton.setOnClickListener(activity);
            // fall through
            case 15:
            case 16:
                // Progress is truncated to an int before it is shown, for example 42.7 becomes 42.
                final int progress = (int) item.getProgress();
                holder.transferProgress.setVisibility(View.VISIBLE);
                holder.transferProgress.setProgress(progress);
                break;

            case 3:
            case 12:
                holder.previewImage.setOnClickListener(this);
                if (item.isOutgoing()) {
                    if (item.isResendable()) {
                        showStatusIcon(holder,
                                R.drawable.ic_message_indicator_sent);
                        setStatusText(holder, R.string.sent_status,
                                R.string.cd_chat_status_sent);
                    } else {
                        showStatusIcon(holder,
                                R.drawable.ic_message_indicator_delivered);
                        setStatusText(holder, R.string.delivered_status,
                                R.string.cd_chat_status_delivered);
                    }
                }
                break;

            case 4:
                showStatusIcon(holder, R.drawable.ic_message_indicator_error);
                setStatusText(holder, 0, R.string.cd_chat_status_failed);
                holder.previewImage.setOnClickListener(this);
                bindFileStatus(holder, item);
                break;

            case 5:
            case 9:
                if (item.isOutgoing()) {
                    holder.previewImage.setOnClickListener(this);
                }
            // fall through
            case 6:
            case 10:
                showStatusIcon(holder, R.drawable.ic_message_indicator_error);
                setStatusText(holder, 0, R.string.cd_chat_status_aborted);
                break;

            case 7:
                if (item.isOutgoing()) {
                    holder.previewImage.setOnClickListener(this);
                }
                bindFileStatus(holder, item);
                break;

            case 8:
                holder.previewImage.setOnClickListener(this);
                holder.transferActionButton.setVisibility(View.VISIBLE);
                holder.transferActionButton.setOnClickListener(activity);
                holder.transferActionButton.setText(R.string.resume);
                holder.transferActionButton.setTag(item);
                boolean clickable = activity.isMediaSendable();
                holder.transferActionButton.setEnabled(clickable);

                bindFileStatus(holder, item);
                break;

            case 11:
                holder.previewImage.setOnClickListener(this);
                if (item.isOutgoing()) {
                    showStatusIcon(holder,
                            R.drawable.ic_message_indicator_delivered);
                    setStatusText(holder, R.string.delivered_status,
                            R.string.cd_chat_status_delivered);
                }
                break;

            case 13:
                holder.previewImage.setOnClickListener(this);
                if (item.isOutgoing()) {
                    showStatusIcon(holder,
                            R.drawable.ic_message_indicator_delivered);
                    setStatusText(holder, R.string.read_status,
                            R.string.cd_chat_status_seen);
                }
                break;

            case 14:
                holder.previewImage.setOnClickListener(this);
                showStatusIcon(holder, R.drawable.ic_message_indicator_outbox);
                setStatusText(holder, 0, R.string.cd_chat_status_queued);
                break;

            default:
                break;
        }
    }

    /**
     * Shows the item's description as status text and its status label as content description; a
     * null description hides the text.
     */
    private void bindFileStatus(ViewHolder holder, FileTransferItem item) {
        setStatusTextOrHide(holder, item.getDescription(activity),
                item.getStatusLabel(activity));
    }

    /**
     * No effect on layouts without a status icon. With res 0 the icon stays VISIBLE but shows no
     * drawable, which the pending states use.
     */
    private static void showStatusIcon(ViewHolder holder, int res) {
        if (holder.statusIcon != null) {
            holder.statusIcon.setVisibility(View.VISIBLE);
            holder.statusIcon.setImageResource(res);
        }
    }

    private static void hideStatusIcon(ViewHolder holder) {
        if (holder.statusIcon != null) {
            holder.statusIcon.setVisibility(View.GONE);
        }
    }

    /**
     * A text resource of 0 hides the text. The description is only replaced when its id is
     * positive, so a 0 keeps whatever description the view already had.
     */
    private void setStatusText(ViewHolder holder, int res, int contentDescriptionResId) {
        if (holder.statusMessage != null) {
            if (res > 0) {
                holder.statusMessage.setText(res);
                holder.statusMessage.setVisibility(View.VISIBLE);
            } else {
                holder.statusMessage.setVisibility(View.GONE);
            }

            if (contentDescriptionResId > 0) {
                String description = activity.getString(contentDescriptionResId);
                holder.statusMessage.setContentDescription(description);
            }
        }
    }

    /**
     * Null text hides the message, and the description is always overwritten, even with null.
     */
    private static void setStatusTextOrHide(ViewHolder holder, String text, String contentDescription) {
        if (holder.statusMessage != null) {
            if (text != null) {
                holder.statusMessage.setText(text);
                holder.statusMessage.setVisibility(View.VISIBLE);
            } else {
                holder.statusMessage.setVisibility(View.GONE);
            }
            holder.statusMessage.setContentDescription(contentDescription);
        }
    }

    /**
     * Ignored entirely while in selection mode. Otherwise it dispatches on the view id and reads
     * the item from the communication_item keyed tag, which the bind methods set.
     */
    @Override
    public void onClick(View view) {
        if (!isSelectionMode()) {

            switch (view.getId()) {
                case R.id.location_preview:
                    LocationSharingItem locationItem = (LocationSharingItem) view
                            .getTag(R.id.communication_item);
                    activity.openLocationItem(locationItem);
                    break;

                case R.id.file_transfer_preview:
                    FileTransferItem fileItem = (FileTransferItem) view
                            .getTag(R.id.communication_item);
                    if (AppUtils.isVcardFile(fileItem.getFileName())) {
                        activity.openMediaItem(fileItem);
                    } else {
                        activity.openFileTransfer(fileItem);
                    }
                    break;

                case R.id.play_label:
                case R.id.image_preview:
                    ChatMessageItem messageItem = (ChatMessageItem) view
                            .getTag(R.id.communication_item);
                    if (messageItem != null) {
                        boolean success = false;
                        Sticker sticker;
                        switch (messageItem.getType()) {
                            case SMS_MESSAGE:
                                SmsMessageItem smsItem = (SmsMessageItem) messageItem;
                                sticker = smsItem.getSticker();
                                if (sticker == null) {
                                    activity.openSms(smsItem);
                                } else {
                                    success = activity.handleStickerUrl(smsItem.getId(), sticker.getSound());
                                }
                                break;
                            case MMS_MESSAGE:
                                MmsMessageItem mmsItem = (MmsMessageItem) messageItem;
                                sticker = mmsItem.getSticker();
                                if (sticker == null) {
                                    activity.openMms(mmsItem);
                                } else {
                                    success = activity.handleStickerUrl(mmsItem.getId(), sticker.getSound());
                                }
                                break;
                            case STICKER:
                                StickerItem stickerItem = (StickerItem) messageItem;

                                success = activity.handleStickerUrl(stickerItem.getId(),
                                        stickerItem.getThumbnailUrl());

                                break;
                            default:
                                break;
                        }

                        // Only sticker rows with a sound carry the holder as plain tag. For them
                        // the icon toggles, playingItem is updated, and the list is redrawn so
                        // other rows swap their icons through isPlaying.
                        ViewHolder viewHolder = (ViewHolder) view.getTag();
                        if (viewHolder != null) {
                            if (success) {
                                viewHolder.playLabel.setImageResource(R.drawable.btn_sticker_pause_selector);
                                playingItem = messageItem;
                            } else {
                                viewHolder.playLabel.setImageResource(R.drawable.btn_sticker_play_selector);
                                playingItem = null;
                            }
                            notifyDataSetChanged();
                        }
                    } else {
                        Log.w(logTag, "Cannot handle click event. Chat message item is null.");
                    }
                    break;

                // Downloading requires this app to be the default SMS app; otherwise a dialog asks
                // the user to make it so. A started download hides the pending text and shows the
                // spinner placeholder.
                case R.id.download_button:
                    if (DefaultSmsApp.isDefaultSms()) {
                        MmsMessageItem mmsMessage = (MmsMessageItem) view.getTag(R.id.communication_item);
                        Uri uri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, mmsMessage.getId());
                        boolean clicked = startMmsDownload(uri);
                        if (clicked) {
                            ViewHolder holder = (ViewHolder) view.getTag();
                            holder.chatMessageText.setVisibility(View.GONE);
                            resetImage(holder.previewImage);
                            showDownloadPlaceholder(holder);
                        }
                    } else {
                        DefaultSmsApp.showDefaultSmsDialog(activity);
                    }
                    break;

                default:
                    break;
            }

        }

    }

    /**
     * Returns false only for a null URI. Otherwise it starts TransactionService with the URI
     * string and type 1 as extras, and records state 136 for the URI.
     */
    private boolean startMmsDownload(Uri uri) {
        boolean clicked = true;
        if (uri == null) {
            Log.e(logTag, "Cannot start MMS download, null uri");
            clicked = false;
        } else {
            Intent intent = new Intent(getContext(), TransactionService.class);
            intent.putExtra("uri", uri.toString());
            intent.putExtra("type", 1);

            getContext().startService(intent);
            DownloadManager.getInstance().markState(uri, 136);
        }
        return clicked;
    }

    /**
     * The status and time bar fades out when a later real message follows this item; otherwise it
     * is kept visible.
     */
    private void bindTimestamp(ViewHolder holder, CommunicationItem item) {
        if (holder.statusTimeView != null) {
            // The status bar fades out when another message follows this item.
            if (isLastInGroup(holder.position, item)) {
                fadeOutAt(holder.statusTimeView, holder.position);
            } else {
                holder.statusTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Example: for [msg, typing, msg] at position 0, the next item is a typing indicator, and the
     * loop finds a real message at 2, so the result is true. For [msg, typing] it is false. The
     * last position and failed items also give false, which keeps their status bar visible.
     */
    private boolean isLastInGroup(int position, CommunicationItem item) {
        int lastPosition = getCount() - 1;
        final boolean lastInGroup;
        if (position == lastPosition) {
            lastInGroup = false;
        } else if (item.isFailed()) {
            lastInGroup = false;
        } else { // not last element and not failed
            int nextPos = position + 1;
            CommunicationItem.Type nextItemType = getItem(nextPos).getType();
            if (nextItemType == CommunicationItem.Type.TYPING_INDICATOR ||
                    nextItemType == CommunicationItem.Type.GROUP_STATE_CHANGE) {
                // look for a real message after the typing/group events
                for (int i = nextPos + 1; i <= lastPosition; i++) {
                    CommunicationItem.Type type = getItem(i).getType();
                    if (type != CommunicationItem.Type.TYPING_INDICATOR &&
                            type != CommunicationItem.Type.GROUP_STATE_CHANGE) {
                        return true;
                    }
                }
                return false;
            } else {
                lastInGroup = true;
            }
        }
        return lastInGroup;
    }

    /**
     * Applies the wallpaper-dependent background and status colour from setWallpaperMode to
     * whichever of these views the row's layout has.
     */
    private void applyTheme(ViewHolder holder) {
        if (holder.dayContainer != null) {
            holder.dayContainer.setBackgroundResource(bubbleBackground);
        }

        if (holder.dayText != null) {
            holder.dayText.setTextColor(statusTextColor);
        }

        if (holder.statusTimeView != null) {
            holder.statusTimeView.setBackgroundResource(bubbleBackground);
        }

        if (holder.statusMessage != null) {
            holder.statusMessage.setTextColor(statusTextColor);
        }

        if (holder.labelText != null) {
            holder.labelText.setTextColor(statusTextColor);
        }

        if (holder.timeText != null) {
            holder.timeText.setTextColor(statusTextColor);
        }

        if (holder.infoView != null) {
            holder.infoView.setBackgroundResource(bubbleBackground);
        }

        if (holder.infoText != null) {
            holder.infoText.setTextColor(statusTextColor);
        }
    }

    /**
     * The result follows the hash set's iteration order, not list order.
     */
    public final List<CommunicationItem> getSelectedItems() {

        List<CommunicationItem> selectedItems = new ArrayList<CommunicationItem>();
        for (Integer position : selectedPositions) {
            CommunicationItem selectedChatItem = this.getItem(position.intValue());
            selectedItems.add(selectedChatItem);
        }
        return selectedItems;
    }

    /**
     * Switching the mode either way drops any existing selection and redraws so the checkboxes
     * appear or disappear.
     */
    public final void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        selectedPositions.clear();
        notifyDataSetChanged();
    }

    public final void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public final void setIdleListener(IdleListener idleListener) {
        this.idleListener = idleListener;
    }

    /**
     * With wallpaper on, the status views get a bubble background and a wallpaper text colour.
     * Without it, the background id is 0, which removes the background in applyTheme. The change
     * shows up on the next bind.
     */
    public final void setWallpaperMode(boolean wallpaper) {
        if (wallpaper) {
            bubbleBackground = R.drawable.bg_chatbubble_status;
            statusTextColor = activity.getResources().getColor(R.color.chat_status_text_wallpaper);
        } else {
            bubbleBackground = 0;
            statusTextColor = activity.getResources().getColor(R.color.chat_status_text_default);
        }
    }

    public final void setChatConfig(ChatBubbleStyle chatConfig) {
        this.chatConfig = chatConfig;
    }

    /**
     * Selecting adds every index from 0 to getCount() - 1, and deselecting clears the set; the
     * listener is notified and the list redrawn in both cases.
     */
    public final void selectAll(boolean selectAll) {
        if (selectAll) {
            int itemCount = this.getCount();
            for (int i = 0; i < itemCount; i++) {
                selectedPositions.add(i);
            }

        } else {
            selectedPositions.clear();
        }
        notifySelectionChanged();
        notifyDataSetChanged();
    }

    public final boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * A no-argument Handler binds to the Looper of the thread that constructs the adapter. The
     * weak reference lets a finished activity be garbage-collected while messages are still
     * queued.
     */
    private static final class ActivityHandler extends Handler {

        private WeakReference<ChatConversationActivity> activityRef;

        public ActivityHandler(ChatConversationActivity activity) {
            super();
            activityRef = new WeakReference<ChatConversationActivity>(activity);
        }

        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            ChatConversationActivity activity = activityRef.get();
            if (activity != null) {
                // Any message, whatever its what value, asks the activity to rebuild its adapter.
                activity.resetAdapter();
            }
        }
    }

    private boolean isPlaying(CommunicationItem item) {
        return (playingItem != null) && playingItem.equals(item);
    }

    /**
     * Redraws only when something was playing, so every sticker row goes back to the play icon.
     */
    public final void stopPlaying() {
        if (playingItem != null) {
            playingItem = null;
            notifyDataSetChanged();
        }
    }

    /**
     * Caches the row's child views found at inflation. Views that a layout lacks stay null, and
     * getView's catch block logs itemClassName alongside the current item's class.
     */
    static final class ViewHolder {
        /**
         * Position the row was last bound to; callbacks compare it with their own position.
         */
        public int position;
        public ImageView userThumbnail;
        public ImageView previewImage;
        public View lockIcon;
        public ImageView playLabel;
        public TextView locationDescription;
        public TextView statusMessage;
        public TextView labelText;
        public TextView timeText;
        public ViewGroup bubbleContent;
        public ImageView statusIcon;
        public TextView chatMessageText;
        public TextView senderText;
        public Button downloadButton;
        public ProgressController progress;
        public View resendForeground;
        public TextView slideCounter;
        public CheckBox checkbox;
        public View statusTimeView;
        public View dayContainer;
        public TextView dayText;
        public View infoView;
        public TextView infoText;
        public TextView typingSender;
        public final String itemClassName;

        public TextView fileNameText;
        public Button transferCloseButton;
        public TransferProgressBar transferProgress;

        public Button transferActionButton;

        public ViewHolder(String itemClassName) {
            this.itemClassName = itemClassName;
        }
    }

    /**
     * Keeps the spinner visible while any state bit is set. Example: adding ACTIVE (1) and
     * DOWNLOAD (2) gives 3; removing DOWNLOAD leaves 1, still visible; reset gives 0 and hides the
     * bar.
     */
    private static final class ProgressController {

        /**
         * Bit masks combined with OR; STATE_NONE being 0 means no bits set.
         */
        public static int STATE_NONE = 0;
        public static int STATE_ACTIVE = 1;
        public static int STATE_DOWNLOAD = 2;

        private int state = STATE_NONE;
        private ProgressBar bar;

        public ProgressController(ProgressBar bar) {
            this.bar = bar;
        }

        public final void addState(int s) {
            state |= s;
            updateVisibility();
        }

        public final void removeState(int s) {
            state &= ~s;
            updateVisibility();
        }

        public final void reset() {
            state = STATE_NONE;
            updateVisibility();
        }

        private void updateVisibility() {
            bar.setVisibility(state == STATE_NONE ? View.GONE : View.VISIBLE);
        }
    }
}
