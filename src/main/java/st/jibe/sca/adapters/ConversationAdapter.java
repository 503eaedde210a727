package st.jibe.sca.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import st.jibe.sca.R;
import st.jibe.sca.app.UserPreferences;
import st.jibe.sca.icons.stickers.StickerManager;
import st.jibe.sca.jsc.dataprovider.ContactPhotoLoader;
import st.jibe.sca.jsc.dataprovider.history.model.CommunicationItem;
import st.jibe.sca.jsc.dataprovider.history.model.ContactHistoryItem;
import st.jibe.sca.jsc.dataprovider.history.model.ConversationSummary;
import st.jibe.sca.jsc.dataprovider.history.model.FileTransferItem;
import st.jibe.sca.jsc.dataprovider.history.model.GroupChatItem;
import st.jibe.sca.jsc.dataprovider.history.model.LocationSharingItem;
import st.jibe.sca.jsc.dataprovider.history.model.MmsMessageItem;
import st.jibe.sca.jsc.dataprovider.history.model.NativeMessagingItem;
import st.jibe.sca.jsc.dataprovider.history.model.SmsMessageItem;
import st.jibe.sca.jsc.dataprovider.history.model.StickerItem;
import st.jibe.sca.location.LocationHelper;
import st.jibe.sca.mms.MessageStore;
import st.jibe.sca.mms.model.MmsMessage;
import st.jibe.sca.mms.model.MmsSlide;
import st.jibe.sca.share.MediaType;
import st.jibe.sca.util.DeviceUtils;
import st.jibe.sca.util.RelativeTimeFormatter;
import st.jibe.sca.util.contact.ContactInfo;
import st.jibe.sca.util.unread.UnreadCounts;
import st.jibe.sca.views.LetterTileDrawable;
import st.jibe.sca.views.MessageTextView;
import st.jibe.sdk.client.chatsession.message.Sticker;
import st.jibe.sdk.client.contacts.ContactsManager2;

/**
 * Adapts conversation items arrays to row view items.
 */
public class ConversationAdapter extends BaseAdapter {

    /**
     * Callbacks fire only while the adapter is in selection mode; see notifySelectionChanged.
     */
    public interface SelectionListener {
        void onAllSelectedChanged(boolean allSelected);

        void onSelectionCountChanged(int selectedCount);
    }

    private static final String TAG = ConversationAdapter.class.getCanonicalName();

    private boolean previewHidden;

    private int smallPreviewHeight;
    private int bigPreviewHeight;

    /**
     * Cached child views of one row, kept in the row's tag so recycled rows skip findViewById.
     */
    static final class ConversationViewHolder {
        /** Center-left bold across top */
        public MessageTextView titleView;

        /** Right text across top */
        public TextView dateView;

        /** Left */
        public ImageView thumbnailView;
        public ImageView joynLogo;
        public ImageView availabilityIcon;

        /** Center normal under bold title */
        public MessageTextView senderView;

        /** Under sender and title */
        public MessageTextView previewTextView;
        public ImageView previewImage;
        public ImageView previewPlayLabel;
        public FrameLayout previewImageFrame;
        public FrameLayout stickerFrame;
        public ImageView stickerImage;
        public ImageView stickerPlayLabel;
        public View transparentOverlay;

        public CheckBox checkBox;

        public View muteImage;
        public View blockedImage;

        public View undeliveredImage;

        // computed for convenience
        public int unreadCount;
    }

    private Context context;
    private LayoutInflater inflater;

    private RelativeTimeFormatter dateFormatter;
    private ContactsManager2 contactsManager;
    private StickerManager stickerManager;
    private UnreadCounts unreadCounts;

    private List<ConversationSummary> summaries = new ArrayList<>();
    private Set<String> contactNumbers = new HashSet<>();
    private Set<String> knownNumbers = new HashSet<>();
    private boolean selectionMode;
    private Set<ConversationSummary> selectedSummaries = new HashSet<>();

    private SelectionListener selectionListener;
    private boolean showUndelivered = false;

    public ConversationAdapter(Context context, StickerManager stickerManager) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.dateFormatter = new RelativeTimeFormatter(this.context);
        this.contactsManager = ContactsManager2.getInstance(this.context);
        this.stickerManager = stickerManager;

        smallPreviewHeight = context.getResources().getDimensionPixelSize(R.dimen.summary_small_preview_height);
        bigPreviewHeight = context.getResources().getDimensionPixelSize(R.dimen.summary_big_preview_height);
    }

    /**
     * Replaces both number sets. Rows bound earlier keep their old state until the list is
     * redrawn.
     */
    public final void refreshContacts() {
        contactNumbers = contactsManager.getContactNumbers();
        knownNumbers = new HashSet<>(contactsManager.getKnownNumbers());
    }

    /**
     * A row counts as a contact row only for a one-to-one conversation with a non-empty number.
     * When Joyn is enabled, that alone is enough; otherwise the number must also be known to
     * isKnownSender.
     */
    public final boolean isContactRow(int position) {
        ConversationSummary summary = getSummary(position);
        if (summary.isGroupChat()) {
            return false;
        }

        ContactHistoryItem contactSummary = ((ContactHistoryItem) summary);
        if (TextUtils.isEmpty(contactSummary.getContact().getNumber())) {
            return false;
        }

        if (UserPreferences.isSdkEnabled()) {
            return true;
        }

        return isKnownSender(contactSummary);
    }

    /**
     * True only for contact rows whose number is in knownNumbers as of the last refreshContacts.
     */
    public final boolean isKnownContact(int position) {
        if (!isContactRow(position)) {
            return false;
        }

        ContactHistoryItem contactSummary = ((ContactHistoryItem) getSummary(position));
        String number = contactSummary.getContact().getNumber();
        return knownNumbers.contains(number);
    }

    /**
     * New conversations appear first, so every existing row shifts down by one.
     */
    public final void addSummary(ConversationSummary summary) {
        // add at top
        summaries.add(0, summary);
        notifyDataSetChanged();
    }

    /**
     * The selection is kept a subset of the list, so a removed summary also leaves the selection.
     * The listener is told only when the selection really changed.
     */
    public final boolean removeSummary(ConversationSummary summary) {
        boolean removed = summaries.remove(summary);

        if (selectedSummaries.remove(summary)) {
            notifySelectionChanged();
        }

        notifyDataSetChanged();
        return removed;
    }

    /**
     * Clears the read-only flag that getView uses for the undelivered icon. This does not notify
     * the list, so callers must refresh it themselves to see the change.
     */
    public final void markAllRead() {
        for (ConversationSummary summary : summaries) {
            // clear the undelivered flag
            if (!summary.isGroupChat()) {
                ((ContactHistoryItem) summary).setReadOnly(false);
            }
        }
    }

    /**
     * Selection listeners are notified only when there was something selected to drop.
     */
    public final void clearSummaries() {
        summaries.clear();
        if (!selectedSummaries.isEmpty()) {
            selectedSummaries.clear();
            notifySelectionChanged();
        }

        notifyDataSetChanged();
    }

    /**
     * position must be below getCount(). Each swap moves the item up one slot. For position 3 the
     * swaps are (2,3), (1,2), (0,1): the item ends at 0 and rows 0 to 2 shift down by one.
     */
    public final void moveToTop(int position) {
        if (summaries.size() == 0 || position == 0) {
            return;
        }

        // bubble the item up to the top by adjacent swaps
        for (int i = position - 1; i >= 0; i--) {
            Collections.swap(summaries, i, i + 1);
        }

        notifyDataSetChanged();
    }

    /**
     * The given list is kept, not copied, so later changes to it by the caller show up here. The
     * selection is pruned so it stays a subset.
     */
    public final void setSummaries(List<ConversationSummary> summaries) {
        this.summaries = summaries;
        pruneSelection();
        notifyDataSetChanged();
    }

    /**
     * Drops selected summaries that are no longer in the list, then always notifies. allSelected
     * relies on this subset rule, because it compares sizes only.
     */
    private void pruneSelection() {
        if (summaries.isEmpty()) {
            selectedSummaries.clear();
        }

        for (Iterator<ConversationSummary> it = selectedSummaries.iterator(); it.hasNext();) {
            ConversationSummary summary = it.next();
            if (!summaries.contains(summary)) {
                it.remove();
            }
        }

        notifySelectionChanged();
    }

    public final void setUnreadCounts(UnreadCounts unreadCounts) {
        this.unreadCounts = unreadCounts;
    }

    public final boolean isPreviewHidden() {
        return previewHidden;
    }

    public final void setPreviewHidden(boolean hidden) {
        previewHidden = hidden;
    }

    public final void setShowUndelivered(boolean b) {
        this.showUndelivered = b;
    }

    /**
     * Binding order matters. The group or contact bind sets holder.unreadCount first, and
     * styleText, resizePreview and previewHeight then read it.
     */
    @Override
    public View getView(int pos, View view, ViewGroup parent) {
        ConversationSummary summary = getSummary(pos);

        // When previews are hidden, the summary is asked for its latest item, sender and text in
        // non-revealing form.
        boolean canReveal = !previewHidden;
        CommunicationItem latest = summary.getLatestItem(canReveal);

        ConversationViewHolder holder;

        if (view == null) {
            holder = new ConversationViewHolder();

            view = inflater.inflate(R.layout.list_item_conversation, parent, false);

            holder.titleView = (MessageTextView) view.findViewById(R.id.title);
            holder.senderView = (MessageTextView) view.findViewById(R.id.sender);

            holder.previewImageFrame = (FrameLayout) view.findViewById(R.id.preview_image_frame);
            holder.previewImage = (ImageView) view.findViewById(R.id.preview_image);
            holder.previewPlayLabel = (ImageView) view.findViewById(R.id.preview_play_label);
            holder.previewTextView = (MessageTextView) view.findViewById(R.id.preview_text);
            holder.transparentOverlay = view.findViewById(R.id.transparent_overlay);

            holder.stickerFrame = (FrameLayout) view.findViewById(R.id.sticker_frame);
            holder.stickerImage = (ImageView) view.findViewById(R.id.sticker_image);
            holder.stickerPlayLabel = (ImageView) view.findViewById(R.id.sticker_play_label);

            holder.dateView = (TextView) view.findViewById(R.id.date);

            holder.thumbnailView = (ImageView) view.findViewById(R.id.thumbnail);
            holder.joynLogo = (ImageView) view.findViewById(R.id.joyn_logo);
            holder.availabilityIcon = (ImageView) view.findViewById(R.id.availability);

            holder.muteImage = view.findViewById(R.id.mute_image);
            holder.blockedImage = view.findViewById(R.id.blocked_image);
            holder.undeliveredImage = view.findViewById(R.id.undelivered_messages_image);

            holder.checkBox = (CheckBox) view.findViewById(R.id.checkbox);

            view.setTag(holder);
        } else {
            holder = (ConversationViewHolder) view.getTag();
        }

        if (summary.isGroupChat()) {
            GroupChatItem groupSummary = (GroupChatItem) summary;
            bindGroupSummary(holder, groupSummary);

            // Only Joyn conferences can show the mute icon; MMS groups never do.
            if (groupSummary.isConference() && UserPreferences.isGroupChatNotificationsMuted(groupSummary.getConferenceId())) {
                holder.muteImage.setVisibility(View.VISIBLE);
            } else {
                holder.muteImage.setVisibility(View.GONE);
            }

            holder.undeliveredImage.setVisibility(View.GONE);
        } else {
            ContactHistoryItem contactSummary = (ContactHistoryItem) summary;
            bindContactSummary(holder, contactSummary);
            holder.muteImage.setVisibility(View.GONE); // don't show mute for single chats
            if (showUndelivered && contactSummary.isReadOnly()) {
                holder.undeliveredImage.setVisibility(View.VISIBLE);
            } else {
                holder.undeliveredImage.setVisibility(View.GONE);
            }
        }

        styleText(summary, holder, canReveal);

        String senderLabel = summary.getSenderName(context, canReveal);
        setSenderText(senderLabel, holder.senderView);

        bindSummaryText(summary, holder.previewTextView, canReveal);

        bindPreview(latest, holder);
        if (isKnownContact(pos)) {
            holder.blockedImage.setVisibility(View.VISIBLE);
        } else {
            holder.blockedImage.setVisibility(View.GONE);
        }

        long sortDate = summary.getSortTimestamp();

        // A zero timestamp means no date, so the date view is blanked instead of formatted.
        if (sortDate == 0) {
            holder.dateView.setText("");
        } else {

            String relative = dateFormatter.format(sortDate);
            holder.dateView.setText(relative);
        }

        bindCheckBox(holder.checkBox, summary);

        // The row id is set to its current position, so it changes whenever rows move.
        view.setId(pos);

        return view;
    }

    /**
     * INVISIBLE rather than GONE keeps the sender's space, so the row layout does not shift. A
     * non-empty name gets ": " appended, e.g. "Ann" becomes "Ann: ".
     */
    private static void setSenderText(String text, MessageTextView senderView) {
        if (TextUtils.isEmpty(text)) {
            senderView.setVisibility(View.INVISIBLE);
            senderView.setText("");
        } else {
            senderView.setText(text + ": ");
            senderView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The "no messages" text replaces the preview only when hasNoText is true.
     */
    private void bindSummaryText(ConversationSummary summary, MessageTextView previewText, boolean canReveal) {
        previewText.setVisibility(View.VISIBLE);

        String title = hasNoText(summary, canReveal) ? context.getString(R.string.no_messages) : summary
                .getSummaryText(context, canReveal);
        previewText.setIconifiedText(title);
    }

    /**
     * A null latest item, or a plain chat message, shows no media at all.
     */
    private void bindPreview(CommunicationItem item, ConversationViewHolder holder) {
        if (item == null) {
            hideMedia(holder);
            return;
        }

        switch (item.getType()) {
        case STICKER:
            StickerItem stickerItem = (StickerItem) item;
            bindStickerItem(stickerItem, holder);
            break;
        case SMS_MESSAGE:
            SmsMessageItem sms = (SmsMessageItem) item;
            bindSmsPreview(sms, holder);
            break;
        case MMS_MESSAGE:
            MmsMessageItem mms = (MmsMessageItem) item;
            bindMmsPreview(mms, holder);
            break;
        case FILE_TRANSFER:
            FileTransferItem fileTransfer = (FileTransferItem) item;
            bindFileTransfer(fileTransfer, holder);
            break;
        case LOCATION_SHARING:
            LocationSharingItem locShare = (LocationSharingItem) item;
            bindLocationShare(locShare, holder);
            break;
        case CHAT_MESSAGE:
        default:
            hideMedia(holder);
            break;
        }
    }

    /**
     * A sticker takes priority; a location map is shown only for SMS without one.
     */
    private void bindSmsPreview(SmsMessageItem sms, ConversationViewHolder holder) {
        Sticker sticker = sms.getOrCreateSticker();
        if (sticker != null) {
            bindStickerPreview(sticker, holder);
        } else {
            hideMedia(holder);

            if (sms.hasLocation()) {
                bindLocationPreview(sms, holder);
            }
        }
    }

    private void bindLocationPreview(NativeMessagingItem nativeItem, ConversationViewHolder holder) {
        resizePreview(holder);
        loadMapPreview(nativeItem, holder);
    }

    /**
     * Unread rows get the big preview with no overlay; read rows get the small one with the
     * overlay. Must run after unreadCount is set for this bind.
     */
    private void resizePreview(ConversationViewHolder holder) {
        ViewGroup.LayoutParams params = holder.previewImageFrame.getLayoutParams();
        if (holder.unreadCount > 0) {
            params.height = bigPreviewHeight;
            holder.transparentOverlay.setVisibility(View.GONE);
        } else {
            params.height = smallPreviewHeight;
            holder.transparentOverlay.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Without coordinates, media stays hidden; otherwise a map image is loaded at the preview
     * height.
     */
    private void loadMapPreview(NativeMessagingItem item, final ConversationViewHolder holder) {
        Pair<Double, Double> coordinates = item.getCoordinates();
        if (coordinates == null) {
            hideMedia(holder);
            return;
        }

        double lat = coordinates.first;
        double lng = coordinates.second;
        Uri mapUri = LocationHelper.buildMapPreviewUri(context, lat, lng);

        Picasso pic = Picasso.with(context);
        pic.load(mapUri).resize(0, previewHeight(holder)).tag("chats").into(holder.previewImage);
    }

    /**
     * A sticker takes priority. The location map is used only when the first slide is not slide 0;
     * otherwise an image or video on the first slide is shown.
     */
    private void bindMmsPreview(MmsMessageItem mms, ConversationViewHolder holder) {
        Sticker sticker = mms.getOrCreateSticker();
        if (sticker != null) {
            bindStickerPreview(sticker, holder);
        } else {
            hideMedia(holder);

            MmsMessage slideshow = mms.getSlideshow();
            if (slideshow == null) {
                return;
            }

            MmsSlide slide = slideshow.getFirstSlide();
            boolean isFirst = slideshow.getSlide(0) == slide;

            if (mms.hasLocation() && !isFirst) {
                bindMmsThumbnail(mms, holder);
                bindLocationPreview(mms, holder);
            } else if (slide != null && (slide.hasImage() || slide.hasVideo())) {
                bindMmsAttachment(mms, holder);
            }
        }
    }

    /**
     * A slideshow icon is used for more than one slide, a play icon for a single video slide, and
     * otherwise none.
     */
    private static void bindMmsThumbnail(MmsMessageItem mms, ConversationViewHolder holder) {
        MmsMessage slideshow = mms.getSlideshow();
        MmsSlide slide = slideshow.getFirstSlide();

        if (slideshow.size() > 1) {
            setPlayIcon(holder, R.drawable.btn_slideshow);
        } else if (slide != null && slide.hasVideo()) {
            setPlayIcon(holder, R.drawable.ic_play_btn);
        } else {
            setPlayIcon(holder, 0);
        }
    }

    private void bindMmsAttachment(MmsMessageItem mms, ConversationViewHolder holder) {
        bindMmsThumbnail(mms, holder);
        resizePreview(holder);
        loadAttachmentImage(mms, holder);
    }

    /**
     * True only when the summary has a subject, is not a sticker summary, and its preview text is
     * empty. The row then shows the italic "no messages" text.
     */
    private boolean hasNoText(ConversationSummary summary, boolean computePreview) {
        return !summary.hasNoSubject() && !summary.isStickerSummary()
                && TextUtils.isEmpty(summary.getSummaryText(context, computePreview));

    }

    /**
     * Hides both media frames; the text preview stays as bound.
     */
    private static void hideMedia(ConversationViewHolder holder) {
        holder.previewImageFrame.setVisibility(View.GONE);
        holder.stickerFrame.setVisibility(View.GONE);
    }

    private void bindFileTransfer(FileTransferItem fileTransferItem, ConversationViewHolder holder) {
        if (!fileTransferItem.hasPreview()) {
            hideMedia(holder);
        } else {
            holder.stickerFrame.setVisibility(View.GONE);

            boolean hasVideo = fileTransferItem.getMediaType() == MediaType.VIDEO;
            resizePreview(holder);
            setPlayIcon(holder, hasVideo ? R.drawable.ic_play_btn : 0);
            loadAttachmentImage(fileTransferItem, holder);
        }
    }

    /**
     * 0 means no icon, and the label is hidden.
     */
    private static void setPlayIcon(ConversationViewHolder holder, int drawableId) {
        holder.previewPlayLabel.setImageResource(drawableId);

        if (drawableId > 0) {
            holder.previewPlayLabel.setVisibility(View.VISIBLE);
        } else {
            holder.previewPlayLabel.setVisibility(View.GONE);
        }
    }

    private void bindLocationShare(LocationSharingItem locShare, ConversationViewHolder holder) {
        holder.stickerFrame.setVisibility(View.GONE);
        holder.previewPlayLabel.setVisibility(View.GONE);

        resizePreview(holder);
        loadAttachmentImage(locShare, holder);
    }

    /**
     * Nothing is loaded for a null uri. The callback hides the text preview and shows the image
     * frame, so the text stays visible until an image has loaded.
     */
    private void loadAttachmentImage(CommunicationItem item, final ConversationViewHolder holder) {
        Uri picUri = item.getUri();

        if (picUri != null) {
            Picasso picasso = Picasso.with(context);
            picasso.load(picUri).resize(0, previewHeight(holder)).tag("chats")
                    .into(holder.previewImage, new com.squareup.picasso.Callback.EmptyCallback() {
                        @Override
                        public void onSuccess() {
                            holder.previewTextView.setVisibility(View.GONE);
                            holder.previewImageFrame.setVisibility(View.VISIBLE);
                        }
                    });
        }
    }

    private int previewHeight(ConversationViewHolder holder) {
        return holder.unreadCount > 0 ? bigPreviewHeight : smallPreviewHeight;
    }

    /**
     * Event-only groups are styled transparent before the unread check, so they never look bold.
     * The italic face is applied after the appearance, because setTextAppearance would replace it.
     */
    private void styleText(ConversationSummary summary, ConversationViewHolder holder, boolean canReveal) {
        if (summary.isGroupChat() && ((GroupChatItem) summary).isShowingEvents()) {
            holder.titleView.setTextAppearance(context, R.style.ListItemTextTransparent18sp);
            holder.previewTextView.setTextAppearance(context, R.style.ListItemSubTextTransparent14sp);
            holder.senderView.setTextAppearance(context, R.style.ListItemSubTextTransparent14sp);
            holder.dateView.setTextAppearance(context, R.style.ListItemSubTextTransparent12sp);
        } else if (holder.unreadCount > 0) {
            holder.titleView.setTextAppearance(context, R.style.ListItemTextBold18sp);
            holder.previewTextView.setTextAppearance(context, R.style.ListItemTextBold14sp);
            holder.senderView.setTextAppearance(context, R.style.ListItemTextBold14sp);
            holder.dateView.setTextAppearance(context, R.style.ListItemTextBold12sp);
        } else {
            holder.titleView.setTextAppearance(context, R.style.ListItemText18sp);
            holder.previewTextView.setTextAppearance(context, R.style.ListItemSubText14sp);
            holder.senderView.setTextAppearance(context, R.style.ListItemSubText14sp);
            holder.dateView.setTextAppearance(context, R.style.ListItemSubText12sp);
        }

        if (hasNoText(summary, canReveal)) {
            holder.previewTextView.setTypeface(null, Typeface.ITALIC);
        }
    }

    /**
     * The sender is known if the conversation is Joyn or its number is among the contact numbers
     * from the last refresh.
     */
    private boolean isKnownSender(ContactHistoryItem summary) {
        String number = summary.getContact().getNumber();
        return summary.hasLatestItem() || contactNumbers.contains(number);
    }

    /**
     * Unknown senders hide both the Joyn logo and the availability icon. Known ones show the logo
     * only.
     */
    private void bindContactSummary(ConversationViewHolder holder, ContactHistoryItem summary) {
        ContactInfo contact = summary.getContact();
        boolean known = isKnownSender(summary);

        if (known) {
            holder.joynLogo.setVisibility(View.VISIBLE);
        } else {
            holder.joynLogo.setVisibility(View.GONE);
            holder.availabilityIcon.setVisibility(View.GONE);
        }

        ContactPhotoLoader.getInstance().loadWithKey(context, contact, known, holder.thumbnailView,
                "chats");

        String name = contact.getDisplayName();
        if (TextUtils.isEmpty(name)) {
            name = context.getString(R.string.unknown_sender);
        }

        holder.titleView.setText(name);

        holder.unreadCount = unreadCountFor(summary);
    }

    /**
     * Returns 0 until setUnreadCounts has been called. If there is a message store, its thread id
     * is combined with the number key.
     */
    synchronized private int unreadCountFor(ContactHistoryItem summary) {
        if (unreadCounts == null) {
            return 0;
        }

        String key = summary.getContact().getNumber();
        MessageStore messageStore = summary.getHistory();
        return messageStore == null ? unreadCounts.countForKey(key) : unreadCounts.combinedCount(key,
                messageStore.getThreadId());
    }

    /**
     * The tile is keyed by conference id for Joyn groups and by thread id for MMS groups. An MMS
     * group therefore needs a message store here.
     */
    private void bindGroupSummary(ConversationViewHolder holder, GroupChatItem summary) {
        Picasso picasso = Picasso.with(context);
        picasso.cancelRequest(holder.thumbnailView);
        String name = summary.getDisplayName();

        holder.titleView.setIconifiedText(name);

        LetterTileDrawable tile = summary.isConference() ? new LetterTileDrawable(
                LetterTileDrawable.TileType.JOYN_GROUP, name, summary.getConferenceId()) : new LetterTileDrawable(
                LetterTileDrawable.TileType.MMS_GROUP, name, summary.getHistory().getThreadId());

        if (summary.isConference()) {
            holder.joynLogo.setVisibility(View.VISIBLE);
        } else {
            holder.joynLogo.setVisibility(View.GONE);
        }

        holder.thumbnailView.setImageDrawable(tile);

        holder.unreadCount = groupUnreadCount(summary);
    }

    /**
     * Conferences are counted by id, MMS groups by thread; no store gives 0.
     */
    synchronized private int groupUnreadCount(GroupChatItem summary) {
        if (unreadCounts == null) {
            return 0;
        }

        if (summary.isConference()) {
            return unreadCounts.countForId(summary.getConferenceId());
        }

        MessageStore messageStore = summary.getHistory();
        return messageStore == null ? 0 : unreadCounts.countForThread(messageStore.getThreadId());
    }

    private void bindStickerItem(StickerItem sticker, ConversationViewHolder holder) {
        showImagePreview(holder, sticker.getImageUrl(), sticker.getThumbnailUrl());
    }

    private void bindStickerPreview(Sticker sticker, ConversationViewHolder holder) {
        showImagePreview(holder, sticker.getImage(), sticker.getSound());
    }

    /**
     * The sticker frame replaces the image preview; a play label is shown only when a sound
     * exists.
     */
    private void showImagePreview(ConversationViewHolder holder, URL image, URL sound) {
        if (image == null) {
            hideMedia(holder);
        } else {
            holder.previewImageFrame.setVisibility(View.GONE);
            holder.stickerFrame.setVisibility(View.VISIBLE);

            if (sound == null) {
                holder.stickerPlayLabel.setVisibility(View.GONE);
            } else {
                holder.stickerPlayLabel.setVisibility(View.VISIBLE);
            }

            String url = image.toString();
            stickerManager.loadStickerImage(url, holder.stickerImage);

        }
    }

    @Override
    public int getCount() {
        return summaries.size();
    }

    public final ConversationSummary getSummary(int position) {
        return summaries.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getSummary(position);
    }

    /**
     * Ids are positions, so they are not stable across list changes.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    public final List<ConversationSummary> copySummaries() {
        return new ArrayList<>(summaries);
    }

    public final void setSelectionListener(SelectionListener listener) {
        this.selectionListener = listener;
    }

    public final List<ConversationSummary> getSelectedSummaries() {
        return new ArrayList<>(selectedSummaries);
    }

    /**
     * Entering or leaving selection mode always starts with an empty selection. The listener is
     * not notified here.
     */
    public final void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        selectedSummaries.clear();
        notifyDataSetChanged();
    }

    /**
     * The summary is stored in the checkbox tag, so click handling can find which conversation was
     * toggled.
     */
    private void bindCheckBox(CheckBox checkBox, ConversationSummary summary) {
        if (checkBox != null) {
            if (!isSelectionMode()) {
                checkBox.setVisibility(View.GONE);
            } else {
                checkBox.setChecked(selectedSummaries.contains(summary));
                checkBox.setVisibility(View.VISIBLE);
                checkBox.setTag(summary);
            }
        }
    }

    public final void setSelected(ConversationSummary summary, boolean selected) {
        if (selected) {
            selectedSummaries.add(summary);
        } else {
            selectedSummaries.remove(summary);
        }

        notifySelectionChanged();
    }

    /**
     * Size comparison is enough only while the selection is a subset of the list.
     */
    private boolean allSelected() {
        // very cheap
        return selectedSummaries.size() == getCount();
    }

    private void notifySelectionChanged() {
        if (selectionListener != null && isSelectionMode()) {
            selectionListener.onSelectionCountChanged(selectedSummaries.size());
            selectionListener.onAllSelectedChanged(allSelected());
        }
    }

    /**
     * Selecting adds every current summary; the rows are redrawn to update the checkboxes.
     */
    public final void selectAll(boolean selected) {
        if (selected) {
            selectedSummaries.addAll(summaries);
        } else {
            selectedSummaries.clear();
        }

        notifySelectionChanged();
        notifyDataSetChanged();
    }

    public final boolean isSelectionMode() {
        return selectionMode;
    }
}
