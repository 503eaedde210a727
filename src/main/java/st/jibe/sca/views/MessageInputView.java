/*
 * Composes outgoing chat messages: a row of preview items, each with its own text field, sits
 * above a footer that switches between send controls, an offline notice and a delete-selection
 * bar. `previews` mirrors the children of `previewContainer`, whose first child is always kept so
 * there is always a text field. `TextChangeWatcher` and the SMS counter react to typing, and the
 * send button, Enter key and IME send action all go through `submitInput`, which hands text or
 * previews to `MessageInputCallback` and clears the input only when the callback accepts. Share
 * tabs and the emoticon toggle open popup panels, and `activeSharePanel` tracks the single one
 * showing. Draft previews go to a `Bundle` for instance state and for rebuilding the scroll
 * container when orientation changes.
 */
package st.jibe.sca.views;

import android.animation.LayoutTransition;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.support.v4.widget.NestedScrollView;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import st.jibe.sca.R;
import st.jibe.sca.activity.share.ShareHelperResult;
import st.jibe.sca.app.FeatureSupport;
import st.jibe.sca.icons.Emoticon;
import st.jibe.sca.icons.EmojiParser;
import st.jibe.sca.icons.recents.RecentsManager;
import st.jibe.sca.share.MediaType;
import st.jibe.sca.share.ShareCategory;
import st.jibe.sca.share.ShareCategoryTabs;
import st.jibe.sca.util.DeviceUtils;
import st.jibe.sca.util.helpers.AppUtils;
import st.jibe.sca.util.chat.SmsLengthWatcher;
import st.jibe.sca.views.image.EmojiSpanTarget;
import st.jibe.sca.views.widget.SpanDeletionWatcher;
import st.jibe.sdk.client.chatsession.message.Sticker;
import st.jibe.sdk.client.locationsharing.LocationInformation;

/**
 * Implements many listener interfaces so that preview items, the emoticon toggle, popup panels and
 * share tabs all call back into this one object.
 */
public class MessageInputView extends RelativeLayout
    implements View.OnClickListener, View.OnKeyListener, ShareCategoryTabs.CategoryListener,
    ChatEditText.OnTextPastedListener, JibeEditText.BackspacePressedListener,
    EmoticonToggle.IconListener, PopupController.InputProvider, PopupController.BackspaceListener,
    PopupController.ShownListener, StickerPopupController.StickerListener
{
    private final static String TAG = MessageInputView.class.getCanonicalName();

    private ViewGroup previewContainer;
    private TextView counterText;
    private ToggleButton iconsToggle;

    private ViewGroup chatInputContainer;
    private View scrollableContainer;

    private ShareCategoryTabs shareTabs;
    private EmoticonToggle sendFooterController;
    private PopupController activeSharePanel;
    /**
     * Only filled with the sticker panel, and only when the stickers UI is enabled; categories
     * with no entry are forwarded to the callback in `onCategorySelected`.
     */
    private Map<ShareCategory, PopupController> sharePanels = new HashMap<ShareCategory, PopupController>();

    /**
     * Which footer layout is showing: the send footer, the offline notice or the delete-messages
     * bar.
     */
    private enum InputFieldMode { NORMAL, OFFLINE, DELETE_MESSAGES };

    private InputFieldMode inputMode = InputFieldMode.NORMAL;
    /**
     * Mode to return to when delete mode ends; while in delete mode, offline show and hide calls
     * only update this value.
     */
    private InputFieldMode pendingInputMode = InputFieldMode.NORMAL;
    private View sendFooter;
    private View textLimitLayout;
    private TextView textLimitText;
    private View offlineLayout;
    private View deleteMessagesLayout;
    private View serviceDisabledBanner;
    private TextView offlineTitle;
    private TextView offlineMessage;

    private IconPopupShowListener iconPopupShowListener;
    private SelectionModeListener selectionModeListener;
    private MessageInputCallback messageInputCallback;

    private TextView deleteCountText;
    private View deleteOkButton;

    /**
     * Built during field initialisation, but attached to the input fields only by `setSmsInput`
     * and detached again by the Joyn and MMS setups.
     */
    private SmsLengthWatcher counter = createCounter();
    private TextChangeWatcher textChangeWatcher = new TextChangeWatcher();
    private EditorActionHandler editorActionHandler = new EditorActionHandler();

    private ImageButton sendButton;
    private int maxMessageSize;

    private OpenPreviewListener openPreviewListener;
    /**
     * Holds a reference to each Picasso target for as long as it is needed, since Picasso keeps
     * targets only weakly; the list is also handed to each target.
     */
    private List<Target> emojiTargets = new ArrayList<Target>();

    /**
     * Touching any preview's input field puts the signature into that preview and closes an open
     * share panel; returning false lets the field still take focus and place the cursor. The
     * touched view's parent must be a `PreviewItemView`.
     */
    private OnTouchListener previewTouchListener = new OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            PreviewItemView previewItem = (PreviewItemView)v.getParent();
            previewItem.insertSignature();

            dismissShareCategory();

            return false;
        }
    };

    /**
     * Scrolls the preview strip to its end once layout has settled: downward in portrait and to
     * the left edge in landscape. The casts rely on each orientation's layout using a different
     * scroll view class. When input is enabled it also focuses the last preview; when disabled it
     * only moves the scroll position.
     */
    private Runnable scrollRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (getFirstEditText().isEnabled()) {
                if (isPortrait()) {
                    ((NestedScrollView) scrollableContainer).fullScroll(View.FOCUS_DOWN);
                } else {
                    ((HorizontalScrollView) scrollableContainer).fullScroll(View.FOCUS_LEFT);
                }
                focusLastPreview();
            } else {
                if (isPortrait()) {
                    scrollableContainer.scrollTo(0, scrollableContainer.getBottom());
                } else {
                    scrollableContainer.scrollTo(scrollableContainer.getLeft(), 0);
                }
            }
        }
    };

    /**
     * Pixel size read from the view's styled attributes, -1 when the attribute is absent; passed
     * to every emoji span target.
     */
    private int inputMinHeight;

	public MessageInputView(Context context)
	{
		this(context, null);
	}

	public MessageInputView(Context context, AttributeSet attrs)
	{
        this(context, attrs, 0);
	}

	/**
	 * `initViews` runs before the attributes are read, so `inputMinHeight` is still at its default
	 * while the child views are being set up.
	 */
	public MessageInputView(Context context, AttributeSet attrs, int defStyle)
	{
        super(context, attrs, defStyle);
		initViews();

		setBackgroundColor(Color.BLUE);

		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MessageInputView);
		// Reads the first attribute of the `MessageInputView` styleable, falling back to -1.
		inputMinHeight = typedArray.getDimensionPixelSize(0, -1);
		typedArray.recycle();
	}

    /**
     * Paired with `onDetachedFromWindow` so that the emoticon popup and every share panel resume
     * and pause with the window attachment.
     */
    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        sendFooterController.resume();
        for (PopupController popupController : sharePanels.values()) {
            popupController.resume();
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        sendFooterController.pause();
        for (PopupController popupController : sharePanels.values()) {
            popupController.pause();
        }
    }

    /**
     * Tear-down for when the view is no longer used: drops a pending scroll, closes the emoticon
     * popup and all share panels, and releases the share tabs.
     */
    public final void destroy()
    {
        if (scrollableContainer != null)
            scrollableContainer.removeCallbacks(scrollRunnable);

        stopSharePanels();
        shareTabs.release();
    }

    private void stopSharePanels()
    {
        if (sendFooterController != null) {
            sendFooterController.close();
        }

        for (PopupController popupController : sharePanels.values()) {
            popupController.close();
        }
    }

    /**
     * Order matters: `setupPreviews` must come first so the first edit text exists, and
     * `iconsToggle` is looked up before `setupSendFooter`, which passes it to `EmoticonToggle`.
     */
    private void initViews()
    {
		Context context = getContext();
		LayoutInflater layoutInflater = LayoutInflater.from(context);
        View root = layoutInflater.inflate(R.layout.chat_message_input, this, true);

        chatInputContainer = (ViewGroup) findViewById(R.id.chat_input_container);

        setupPreviews();

        sendFooter = findViewById(R.id.send_footer);
        sendButton = (ImageButton) findViewById(R.id.button_send);
        sendButton.setOnClickListener(this);
        // Stays disabled until the text watcher or an added preview enables it.
        sendButton.setEnabled(false);

        counterText = (TextView) findViewById(R.id.counter);
        iconsToggle = (ToggleButton) findViewById(R.id.button_icons);
        textLimitLayout = findViewById(R.id.textLimitLayout);
        textLimitText = (TextView) findViewById(R.id.textLimitNotification);

        deleteMessagesLayout = findViewById(R.id.delete_messages_layout);
        deleteMessagesLayout.findViewById(R.id.delete_messages_cancel).setOnClickListener(this);
        deleteOkButton = deleteMessagesLayout.findViewById(R.id.delete_messages_ok);
        deleteOkButton.setOnClickListener(this);
        deleteCountText = (TextView) deleteMessagesLayout.findViewById(R.id.delete_messages_counter);

        offlineLayout = findViewById(R.id.offlineLayout);
        offlineTitle = (TextView) findViewById(R.id.offlineNotificationTitle);
        offlineMessage = (TextView) findViewById(R.id.offlineNotification);

        setupShareTabs();
        setupSendFooter(root);
        setupServiceDisabledBanner();
    }

    /**
     * The inflated layout has a separate scroll container for each orientation, and only the one
     * for the current orientation is used.
     */
    private int getScrollableContainerId()
    {
        return isPortrait() ?
            R.id.chat_input_scrollable_container : R.id.chat_input_scrollable_container_landscape;
    }

    /**
     * Registers the preview items already in the layout into `previews`. That list is declared
     * further down but is initialised before any constructor body runs, so it already exists here.
     */
    private void setupPreviews()
    {
        scrollableContainer = findViewById(getScrollableContainerId());
        scrollableContainer.setOnClickListener(this);

        previewContainer = (ViewGroup) findViewById(R.id.preview_container);
        for (int i = 0, n = previewContainer.getChildCount(); i < n; i++) {
            PreviewItemView previewItemView = (PreviewItemView) previewContainer.getChildAt(i);
            previewItemView.setOnBackspacePressedListener(this);
            previews.add(previewItemView);
        }

        // Only the first field is set up directly, but the watchers in `setupEditText` are
        // attached to every preview's field.
        ChatEditText inputField = getFirstEditText();
        setupEditText(inputField);
    }

    private void setupServiceDisabledBanner()
    {
        serviceDisabledBanner = findViewById(R.id.service_disabled_banner);
        serviceDisabledBanner.setOnClickListener(this);

        String appName = getContext().getString(R.string.app_name);
        String message = getContext().getString(R.string.connection_disabled_banner_text, appName);
        ((TextView)serviceDisabledBanner.findViewById(R.id.message)).setText(message);
    }

    private void setupShareTabs()
    {
        View root = findViewById(R.id.share_tabs);
        int mode = getOrientation();
        shareTabs = new ShareCategoryTabs(root, mode);
        shareTabs.setListener(this);
    }

    private int getOrientation()
    {
        return getResources().getConfiguration().orientation;
    }

    private boolean isPortrait()
    {
        return getOrientation() == Configuration.ORIENTATION_PORTRAIT;
    }

	/**
	 * The text watcher is added to every preview's field; `addTextWatcherToPreviews` removes each
	 * instance before adding it, so repeat calls do not stack `textChangeWatcher`. In landscape
	 * the IME send action is wired to `submitInput` as well.
	 */
	private void setupEditText(ChatEditText editText)
	{
        editText.setTypeface(Typeface.DEFAULT);

        editText.setOnTouchListener(previewTouchListener);
        addTextWatcherToPreviews(textChangeWatcher);
        addTextWatcherToPreviews(new SpanDeletionWatcher(editText));
        editText.setOnTextPastedListener(this);

        if (!isPortrait()) {
            setEditorActionListener(editorActionHandler);
        }
	}

    /**
     * Returns early when the layout has no send footer, which leaves `sendFooterController` null.
     * Otherwise it creates the emoticon popup and, if stickers are enabled, a sticker panel that
     * is registered under `ShareCategory.STICKER`.
     */
    private void setupSendFooter(View root)
    {
        View moveableParent = root.findViewById(R.id.send_footer);
        if (moveableParent == null) {
            return;
        }

        int mode = getResources().getConfiguration().orientation;
        sendFooterController = new EmoticonToggle(
            root, moveableParent, iconsToggle, this, mode, this, this, this);
        sendFooterController.createPopup();

        if (FeatureSupport.isStickersUiEnabled()) {
            // Runs when the sticker panel dismisses itself, keeping tab selection and
            // `activeSharePanel` in line with what is on screen.
            PopupController.DismissListener dismissListener = new PopupController.DismissListener() {
                @Override
                public void onDismiss() {
                    shareTabs.clearSelection();
                    activeSharePanel = null;
                }
            };
            PopupController stickerPanelController = new StickerPopupController(root, moveableParent, this, mode,
                        this, dismissListener, this, this);
            stickerPanelController.createPopup();
            sharePanels.put(ShareCategory.STICKER, stickerPanelController);
        }
    }

    /**
     * Returns true only if a panel was active and actually showing. The tab selection is cleared
     * even when no panel is active.
     */
    public final boolean dismissActivePanel()
    {
        shareTabs.clearSelection();
        if (activeSharePanel != null) {
            boolean isShown = activeSharePanel.hideIfShowing();
            activeSharePanel = null;
            return isShown;
        }

        return false;
    }

	private SmsLengthWatcher createCounter()
	{
		SmsLengthWatcher counter = new SmsLengthWatcher();
		counter.setListener(new SmsLengthWatcher.LengthListener()
		{
			@Override
			public void onCounterUpdated(int charCount, int smsCount)
			{
                updateCounter(charCount, smsCount);
			}
		});

		return counter;
	}

    /**
     * Caps the message count at three digits; for example, 150 characters over 1200 messages shows
     * "150/999".
     */
    private void updateCounter(int charCount, int smsCount)
    {
        int outsideLimit = smsCount > 999 ? 999 : smsCount;
        String counterTextValue = charCount + "/" + outsideLimit;
        counterText.setText(counterTextValue);
    }

    /**
     * Dispatches on `type` to a builder, casting `data` to the class that type carries; a
     * mismatched parcelable throws `ClassCastException`. Any type without a case, `TEXT` included,
     * throws. The callback is told after the view is added or converted.
     */
    public final PreviewItemView addPreview(MediaType type, Parcelable data)
    {
        PreviewItemView dynamicView;

        switch (type) {
        case FILE:
            dynamicView = addFilePreview((ShareHelperResult) data);
            break;

        case CONTACT:
            dynamicView = addContactPreview((ShareHelperResult) data);
            break;

        case IMAGE:
            dynamicView = addImagePreview((ShareHelperResult) data);
            break;

        case VIDEO:
            dynamicView = addVideoPreview((ShareHelperResult) data);
            break;

        case LOCATION:
            dynamicView = addLocationPreview((LocationInformation) data);
            break;

        case AUDIO:
            dynamicView = addAudioPreview((ShareHelperResult) data);
            break;

        default:
            throw new IllegalArgumentException("Unknown share type: " + type);
        }

        if (messageInputCallback != null) {
            messageInputCallback.onPreviewsChanged();
        }

        return dynamicView;
    }

    private PreviewItemView addAudioPreview(ShareHelperResult audioData)
    {
        return addResourcePreview(audioData, R.drawable.ic_audio_share_default);
    }

    private PreviewItemView addFilePreview(ShareHelperResult fileData)
    {
        return addResourcePreview(fileData, R.drawable.ic_file_share_default);
    }

    private PreviewItemView addContactPreview(ShareHelperResult contactData)
    {
        return addResourcePreview(contactData, R.drawable.ic_contact_share_default);
    }

    /**
     * The location thumbnail is optional; without one the default location drawable is shown.
     */
    private PreviewItemView addLocationPreview(LocationInformation locationData)
    {
        byte[] thumbnail = null;
        if (locationData.getPreview() != null) {
            thumbnail = locationData.getPreview().getContent();
        }

        return addBitmapPreview(locationData, MediaType.LOCATION,
            thumbnail, R.drawable.ic_location_share_default);
    }

    private PreviewItemView addVideoPreview(ShareHelperResult videoData)
    {
        return addResourcePreview(videoData, R.drawable.ic_video_share_default);
    }

    private PreviewItemView addImagePreview(ShareHelperResult imageData)
    {
        return addResourcePreview(imageData, R.drawable.ic_image_share_default);
    }

    /**
     * The preview takes its media type from `previewData.getType()`, not from the switch in
     * `addPreview`, which is why `setPreviews` sets that type before re-adding.
     */
    private PreviewItemView addResourcePreview(ShareHelperResult previewData, int imageId)
    {
        return addBitmapPreview(previewData, previewData.getType(),
            previewData.getPreviewData(), imageId);
    }

    /**
     * Uses the decoded thumbnail bytes when present, otherwise the fallback drawable `imageId`.
     */
    private PreviewItemView addBitmapPreview(Parcelable previewData, MediaType mediaType,
        byte[] imageData, int imageId)
    {
        PreviewItemView item = obtainPreviewView(previewData, mediaType);
        if (imageData != null) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
            item.setPreviewBitmap(bitmap);
        } else {
            item.setPreviewResource(imageId);
        }

        return item;
    }

    /**
     * Reuses the lone text preview when it is the only child, so the first media item converts it
     * in place; later items are appended as new views. For example, an empty composer plus two
     * images gives two children, and the first is the converted one. This requires the context to
     * be an `Activity`, because the preview image is registered for its context menu.
     */
    private PreviewItemView obtainPreviewView(Parcelable previewData, MediaType mediaType)
    {
        PreviewItemView existingItem = (PreviewItemView) previewContainer.getChildAt(0);
        PreviewItemView previewItem;
        if (previewContainer.getChildCount() == 1 && existingItem.getType() == MediaType.TEXT) {
            previewItem = existingItem;
            previewItem.setupLayout(mediaType);
        } else {
            previewItem = new PreviewItemView(getContext(), mediaType);
            previewItem.setOnBackspacePressedListener(this);
            previews.add(previewItem);
            previewContainer.addView(previewItem, previewContainer.getChildCount());
        }

        previewItem.setData(previewData);
        previewItem.setOnPreviewClickListener(MessageInputView.this);
        previewItem.setOnInputFieldTouchListener(previewTouchListener);
        ImageView imageView = previewItem.getPreview();
        ((Activity)getContext()).registerForContextMenu(imageView);
        sendButton.setEnabled(true);

        scheduleScroll();
        return previewItem;
    }

    /**
     * Waits for the container's layout transition plus 100 ms before scrolling, so the scroll sees
     * the final size. Removing the previous callback first keeps at most one scroll pending.
     */
    private void scheduleScroll()
    {
        long transitionDuration = getTransitionDuration(previewContainer);
        scrollableContainer.removeCallbacks(scrollRunnable);
        scrollableContainer.postDelayed(scrollRunnable, transitionDuration + 100L);
    }

    /**
     * Returns 0 before Honeycomb or when the container has no layout transition.
     */
    @TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
    private static long getTransitionDuration(ViewGroup animationLayout)
    {
        if (DeviceUtils.isHoneycombOrLater()) {
            LayoutTransition layoutTransition = animationLayout.getLayoutTransition();
            return layoutTransition != null ? layoutTransition.getDuration(2) : 0L;
        } else {
            return 0L;
        }
    }

    /**
     * Kept in the same order as `previewContainer`'s children; index 0 is the first child, whose
     * type decides `hasPreviewMedia`.
     */
    private List<PreviewItemView> previews = new ArrayList<PreviewItemView>();

    /**
     * Walks backward so that removals do not shift entries not yet visited. Every preview whose
     * generated item data equals `previewData` is removed, not only the first.
     */
    public final void removePreviewsWithData(PreviewItemView.PreviewItemData previewData)
    {
        for (int i = previews.size(); i > 0;) {
            PreviewItemView previewItem = previews.get(--i);
            PreviewItemView.PreviewItemData data = previewItem.createItemData();
            if (data.equals(previewData)) {
                removePreview(previewItem);
            }
        }
    }

    /**
     * The last remaining child is reset rather than removed, which keeps `getFirstEditText` valid.
     * The send button is disabled only if that reset leaves it empty or showing just the
     * signature. The bitmap is recycled in both branches, and the callback is notified.
     */
    private void removePreview(PreviewItemView previewItem)
    {
        if (previewContainer.getChildCount() == 1) {
            previewItem.reset();
            if (previewItem.isEmptyOrSignature()) {
                setSendButtonEnabled(false);
            }
        } else {
            previewContainer.removeView(previewItem);
            previews.remove(previewItem);
        }

        previewItem.recycleBitmap();

        if (messageInputCallback != null) {
            messageInputCallback.onPreviewsChanged();
        }
    }

    /**
     * `view` must be a direct child of a `PreviewItemView`.
     */
    public final void removePreviewOfView(View view)
    {
        PreviewItemView previewItem = (PreviewItemView) view.getParent();
        removePreview(previewItem);
    }

    private void resetPreviews()
    {
        keepOnlyFirstPreview();
        notifyInputChanged();
    }

    /**
     * Clears the list, removes children from the end down to index 1, resets the first child and
     * puts it back as the only entry.
     */
    private void keepOnlyFirstPreview()
    {
        previews.clear();

        for (int i = previewContainer.getChildCount() - 1; i > 0; i--) {
            previewContainer.removeViewAt(i);
        }

        PreviewItemView firstPreview = (PreviewItemView) previewContainer.getChildAt(0);
        firstPreview.reset();
        previews.add(firstPreview);
    }

    private void notifyInputChanged()
    {
        if (messageInputCallback != null) {
            messageInputCallback.onPreviewsChanged();
        }
    }

    public void setSendButtonImage(int resourceId)
    {
        sendButton.setImageResource(resourceId);
    }

    public void setIconButtonEnabled(boolean enabled)
    {
        iconsToggle.setEnabled(enabled);
    }

    public void setShareTabsEnabled(boolean enabled)
    {
        shareTabs.setEnabled(enabled);
    }

    /**
     * Focus is cleared when disabling so that a disabled field does not keep the cursor.
     */
    public void setInputFieldEnabled(boolean enabled)
    {
        getFirstEditText().setEnabled(enabled);

        if (!enabled) {
            getFirstEditText().clearFocus();
        }
    }

    public void setSendButtonEnabled(boolean enabled)
    {
        sendButton.setEnabled(enabled);
    }

    public void setLimitTextVisibility(int visibility)
    {
        textLimitLayout.setVisibility(visibility);
    }

    public void setLimitNotificationText(CharSequence message)
    {
        textLimitText.setText(message);
    }

    public final void showServiceDisabledBanner()
    {
        serviceDisabledBanner.setVisibility(View.VISIBLE);
    }

    public final void hideServiceDisabledBanner()
    {
        serviceDisabledBanner.setVisibility(View.GONE);
    }

    /**
     * Each of the three mode setters shows exactly one of the send footer, the offline layout and
     * the delete bar, and records the matching mode.
     */
    private void setOfflineMode()
    {
        inputMode = InputFieldMode.OFFLINE;
        sendFooter.setVisibility(GONE);
        deleteMessagesLayout.setVisibility(GONE);
        offlineLayout.setVisibility(VISIBLE);
    }

    private void setNormalMode()
    {
        inputMode = InputFieldMode.NORMAL;
        deleteMessagesLayout.setVisibility(GONE);
        offlineLayout.setVisibility(GONE);
        sendFooter.setVisibility(VISIBLE);
    }

    private void setDeleteMessagesMode()
    {
        inputMode = InputFieldMode.DELETE_MESSAGES;
        sendFooter.setVisibility(GONE);
        offlineLayout.setVisibility(GONE);
        deleteMessagesLayout.setVisibility(VISIBLE);
    }

    /**
     * In delete mode the switch is deferred through `pendingInputMode`, but the title and message
     * are set straight away so they are ready when the offline layout appears.
     */
    public final void showOfflineNotification(String title, String message)
    {
        if (inputMode == InputFieldMode.DELETE_MESSAGES) {
            pendingInputMode = InputFieldMode.OFFLINE;
        } else{
            setOfflineMode();
        }
        offlineTitle.setText(title);
        offlineMessage.setText(message);
    }

    public final void hideOfflineNotification()
    {
        if (inputMode == InputFieldMode.DELETE_MESSAGES) {
            pendingInputMode = InputFieldMode.NORMAL;
        } else{
            setNormalMode();
        }
    }

    /**
     * Remembers the current mode and resets the count to 0, which disables the OK button. Calling
     * it twice in a row records `DELETE_MESSAGES` as pending, and the later exit then goes to
     * normal mode.
     */
    public final void enterDeleteMessagesMode()
    {
        pendingInputMode = inputMode;
        setDeleteMessagesState(0);
        setDeleteMessagesMode();
    }

    /**
     * Any pending mode other than `OFFLINE` returns to normal. The selection listener is told on
     * every exit, whether the cancel button or a caller triggered it.
     */
    public final void exitDeleteMessagesMode()
    {
        if (pendingInputMode == InputFieldMode.OFFLINE) {
            setOfflineMode();
        } else {
            setNormalMode();
        }

        if (selectionModeListener != null) {
            selectionModeListener.onSelectionExited();
        }
    }

    /**
     * Changes the existing layout params in place, so the new height applies at the next layout
     * pass.
     */
    public final void setDeleteLayoutHeight(int heightPixels)
    {
        ViewGroup.LayoutParams layoutParams = deleteMessagesLayout.getLayoutParams();
        layoutParams.height = heightPixels;
    }

    private void updateDeleteCount(int selectedMessagesCount)
    {
        // Shows the count in parentheses, for example "(3)".
        deleteCountText.setText(String.format("(%d)", selectedMessagesCount));
    }

    /**
     * OK and the counter are enabled only for a positive count, so 0 selected greys both out.
     */
    public void setDeleteMessagesState(int selectedMessagesCount)
    {
        updateDeleteCount(selectedMessagesCount);

        boolean enabled = selectedMessagesCount > 0;
        deleteOkButton.setEnabled(enabled);
        deleteCountText.setEnabled(enabled);
    }

    /**
     * Counts as empty only with no media preview and no text in the first field; text in later
     * previews is not checked.
     */
    public final boolean isInputEmpty()
    {
        return !hasPreviewMedia() && TextUtils.isEmpty(getFirstEditText().getText());
    }

    public final void clearInputAndPreviews()
    {
        clearText();
        keepOnlyFirstPreview();
    }

    private void clearText()
    {
        getFirstEditText().getText().clear();
        restartHtcInput();
    }

    private void restartHtcInput()
    {
        // Restarts the input method after clearing, but only on devices whose manufacturer string
        // equals "HTC", ignoring case.
        if ("HTC".equalsIgnoreCase(Build.MANUFACTURER)) {
            InputMethodManager imm = (InputMethodManager)getFirstEditText().getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.restartInput(getFirstEditText());
        }
    }

    public void setOnIconPopupShowListener(IconPopupShowListener listener)
    {
        iconPopupShowListener = listener;
    }

    public void setSelectionModeChangedListener(SelectionModeListener listener)
    {
        selectionModeListener = listener;
    }

    public void setMessageInputCallback(MessageInputCallback callback)
    {
        messageInputCallback = callback;
    }

    public void setOpenPreviewCallback(OpenPreviewListener previewListener)
    {
        openPreviewListener = previewListener;
    }

    public void setMaxMessageSize(int maxMessageSize)
    {
        this.maxMessageSize = maxMessageSize;
    }

    /**
     * Disables every control, hides the counter and clears the hint.
     */
    public void setNoInput()
    {
        setShareTabsEnabled(false);
        setInputFieldEnabled(false);
        setIconButtonEnabled(false);
        setSendButtonEnabled(false);
        counterText.setVisibility(View.GONE);
        setHint(null);
    }

    /**
     * The hint is set after `setNoInput`, because that call clears it.
     */
    public void setLeftGroupInput()
    {
        setNoInput();
        setHint(R.string.left_group_input_hint);
    }

    /**
     * Detaches the SMS counter and hides it; the file tab state is left unchanged.
     */
    public void setJoynInput()
    {
        String tag = TAG;
        setHint(R.string.send_message_hint);
        counterText.setVisibility(View.GONE);
        removeTextWatcherFromPreviews(counter);
        setSendButtonImage(R.drawable.btn_send_chat_message);
    }

    /**
     * Like the Joyn setup, but with the SMS send image and the file tab disabled.
     */
    public void setMmsInput()
    {
        String tag = TAG;
        setHint(R.string.send_mms_message_hint);
        removeTextWatcherFromPreviews(counter);
        counterText.setVisibility(View.GONE);
        setSendButtonImage(R.drawable.btn_send_sms_message);
        shareTabs.setFileEnabled(false);
    }

    /**
     * Attaches the counter and fills it immediately from the current text, so it is correct before
     * the next keystroke. Index 0 of `calculateLength` is the message count and index 2 is the
     * remaining code units, which are passed in as the first counter value.
     */
    public void setSmsInput()
    {
        String tag = TAG;
        setHint(R.string.send_text_message_hint);
        counterText.setVisibility(View.VISIBLE);
        String inputText = getInputText();
        addTextWatcherToPreviews(counter);
        int[] encoding = SmsMessage.calculateLength(inputText, false);
        int msgCount = encoding[0];
        int remainingSms = encoding[2];
        updateCounter(remainingSms, msgCount);
        setSendButtonImage(R.drawable.btn_send_sms_message);
        shareTabs.setFileEnabled(false);
    }

    public void setFileTransferSupported(boolean enable)
    {
        shareTabs.setFileEnabled(enable);
    }

    /**
     * Applies to the preview fields that exist now; previews added later do not get the listener.
     */
    private void setEditorActionListener(EditorActionHandler actionHandler)
    {
        for (int i = 0, n = previewContainer.getChildCount(); i < n; i++) {
            PreviewItemView preview = (PreviewItemView) previewContainer.getChildAt(i);
            ChatEditText editText = preview.getInputField();
            editText.setOnEditorActionListener(actionHandler);
        }
    }

    /**
     * Removing first keeps the same watcher instance from being attached twice to a field.
     */
    private void addTextWatcherToPreviews(TextWatcher textWatcher)
    {
        for (int i = 0, n = previewContainer.getChildCount(); i < n; i++) {
            ((PreviewItemView)previewContainer.getChildAt(i)).getInputField().removeTextChangedListener(textWatcher);
            ((PreviewItemView)previewContainer.getChildAt(i)).getInputField().addTextChangedListener(textWatcher);
        }
    }

    private void removeTextWatcherFromPreviews(TextWatcher textWatcher)
    {
        for (int i = 0, n = previewContainer.getChildCount(); i < n; i++) {
            ((PreviewItemView)previewContainer.getChildAt(i)).getInputField().removeTextChangedListener(textWatcher);
        }
    }

    public void setHint(int hintResource)
    {
        for (int i = 0, n = previewContainer.getChildCount(); i < n; i++) {
            ((PreviewItemView)previewContainer.getChildAt(i)).getInputField().setHint(hintResource);
        }
    }

    public void setHint(String hint)
    {
        for (int i = 0, n = previewContainer.getChildCount(); i < n; i++) {
            ((PreviewItemView)previewContainer.getChildAt(i)).getInputField().setHint(hint);
        }
    }

    public void setFocus()
    {
        getFirstEditText().requestFocus();
    }

    public void setSelection(int position)
    {
        getFirstEditText().setSelection(position);
    }

    /**
     * Emoji spans are applied to the focused preview, which falls back to the first preview when
     * no chat field has focus.
     */
    public void setText(CharSequence text)
    {
        getFirstEditText().setText(text);
        updatePreviewEmojis();
    }

    /**
     * Focuses the last preview and then writes to the focused one, so the text lands in the last
     * preview. Null text is ignored.
     */
    public void setTextForLastView(CharSequence text)
    {
        if (text != null) {
            focusLastPreview();
            PreviewItemView lastPreviewView = getFocusedPreview();
            String textString = text.toString();
            lastPreviewView.setPreviewText(textString);
            addEmojis(textString, lastPreviewView);
        }
    }

    public final String getInputText()
    {
        return getFirstEditText().getText().toString();
    }

    /**
     * True when there is no media and the first preview is showing its signature.
     */
    public final boolean isTextOnly()
    {
        return !hasPreviewMedia() &&
            ((PreviewItemView)previewContainer.getChildAt(0)).isSignatureShown();
    }

    /**
     * Returns an empty string while only the signature is shown, so the signature is never saved
     * as draft text.
     */
    public final String getDraftText()
    {
        return isTextOnly() ? "" : getInputText();
    }

    /**
     * Returns null when there is no media. Each preview stores its data, its text and its type as
     * an enum ordinal, so restoring depends on `MediaType` keeping its constant order.
     */
    public final Bundle getDraftBundle()
    {
        if (!hasPreviewMedia()) {
            return null;
        }

        ArrayList<Bundle> previewsData = new ArrayList<Bundle>();
        for (PreviewItemView previewItem : previews) {
            Bundle currentPreviewData = new Bundle();
            currentPreviewData.putParcelable("PREVIEW_OBJECT", previewItem.getData());
            currentPreviewData.putString("PREVIEW_TEXT", previewItem.getText());
            currentPreviewData.putInt("PREVIEW_TYPE", previewItem.getType().ordinal());
            previewsData.add(currentPreviewData);
        }

        Bundle result = new Bundle();
        result.putParcelableArrayList("DRAFT_PREVIEWS", previewsData);
        return result;
    }

    /**
     * The draft keys and the parent's state, under "INSTANCE_STATE", share one bundle.
     */
    @Override
    protected Parcelable onSaveInstanceState()
    {
        Bundle bundle = new Bundle();

        Bundle previewBundle = getDraftBundle();
        if (previewBundle != null) {
            bundle.putAll(previewBundle);
        }

        bundle.putParcelable("INSTANCE_STATE", super.onSaveInstanceState());
        return bundle;
    }

    /**
     * Only a `Bundle` carries drafts; any other state is passed straight to the parent.
     */
    @Override
    protected void  onRestoreInstanceState (Parcelable state)
    {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            super.onRestoreInstanceState(bundle.getParcelable("INSTANCE_STATE"));
            setPreviews(bundle);
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    /**
     * Clears everything, then re-adds each saved preview. The type is set on `ShareHelperResult`
     * before `addPreview` because the builders read it from the data. Saved text is restored with
     * its emoji spans. Any exception is logged, and previews restored before it stay in place.
     */
    public void setPreviews(Bundle draftBundle)
    {
        if (draftBundle != null) {
            clearInputAndPreviews();

            try {
                ArrayList<Bundle> previewsData =
                    draftBundle.getParcelableArrayList("DRAFT_PREVIEWS");
                if (previewsData != null && !previewsData.isEmpty()) {
                    for (Bundle currentPreviewData : previewsData) {
                        Parcelable previewObject =
                            currentPreviewData.getParcelable("PREVIEW_OBJECT");
                        int typeIndex = currentPreviewData.getInt("PREVIEW_TYPE");
                        MediaType mediaType = MediaType.values()[typeIndex];
                        if (previewObject instanceof ShareHelperResult) {
                            ((ShareHelperResult)previewObject).setType(mediaType);
                        }

                        PreviewItemView addedItemView = addPreview(mediaType, previewObject);
                        setupEditText(addedItemView.getInputField());
                        String text = currentPreviewData.getString("PREVIEW_TEXT");
                        if (!TextUtils.isEmpty(text)) {
                            addedItemView.setPreviewText(text);
                            addEmojis(text, addedItemView);
                        }
                    }
                }
            } catch (Exception ex) {
                Log.e(TAG, "Trouble unmarshalling saved preview", ex);
            }
        }
    }

    public void setInputFilters(InputFilter[] filters)
    {
        getFirstEditText().setFilters(filters);
    }

    /**
     * Only when a callback is set: Enter key-down is consumed, and the release submits the input.
     */
    @Override
    public boolean onKey(View arg0, int keyCode, KeyEvent event)
    {
        if (messageInputCallback != null) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                if(event.getAction() == KeyEvent.ACTION_DOWN) {
                    return true; // eat
                } else {
                    submitInput();
                    return false;
                }
            }
        }

        return false;
    }

    /**
     * Media present: the item data of every preview is sent. Otherwise the trimmed first-field
     * text is sent. Input is cleared and emoji recents are updated only when the callback returns
     * true.
     */
    private void submitInput()
    {
        if (messageInputCallback != null) {
            if (hasPreviewMedia()) {
                List<PreviewItemView.PreviewItemData> previewDatas = new ArrayList<PreviewItemView.PreviewItemData>();
                for (PreviewItemView previewItem : previews) {
                    previewDatas.add(previewItem.createItemData());
                }

                sendPreviews(previewDatas);
            } else {
                String textInput = getInputText();
                textInput = textInput.trim();
                if (messageInputCallback.onSendText(textInput)) {
                    RecentsManager.getEmojiRecents().loadFromText(textInput);
                    clearText();
                    clearFirstPreview();
                }
            }
        }
    }

    /**
     * Requires a callback to be set. After it accepts, the text of all previews is concatenated to
     * update emoji recents, extra previews are dropped, the text is cleared, and the signature
     * goes back into the first preview.
     */
    public final void sendPreviews(List<PreviewItemView.PreviewItemData> previewDatas)
    {
        if (messageInputCallback.onSendPreviews(previewDatas)) {
            int n = previews.size();
            String text = "";
            for (int i = 0; i < n; i++) {
                PreviewItemView previewItem = previews.get(i);
                text += previewItem.getText();
            }
            if (!TextUtils.isEmpty(text)) {
                RecentsManager.getEmojiRecents().loadFromText(text);
            }

            resetPreviews();
            clearText();
            clearFirstPreview();
        }
    }

    /**
     * The tab selection is cleared only if the selected tab owns the active panel, so hiding the
     * emoticon popup does not clear an unrelated tab.
     */
    public final void dismissShareCategory()
    {
        if (activeSharePanel != null) {
            ShareCategory selectedCategory = shareTabs.getSelectedCategory();
            if (selectedCategory != null) {
                PopupController selectedPanel = sharePanels.get(selectedCategory);
                if (selectedPanel == activeSharePanel) {
                    shareTabs.clearSelection();
                }
            }

            activeSharePanel.hideIfShowing();
            activeSharePanel = null;
        }
    }

    public final void openPreviewOfView(ImageView imageView)
    {
        openPreview((PreviewItemView) imageView.getParent());
    }

    /**
     * Throws if the preview has no data. `CONTACT` resolves the stored lookup URI to a contact URI
     * first. Types without a case, such as `TEXT`, do nothing. `openPreviewListener` must be set;
     * `onClick` checks for it before calling.
     */
    private void openPreview(PreviewItemView previewItem)
    {
        Parcelable data = previewItem.getData();
        if (data == null) {
            throw new IllegalStateException("data must not be null when open preview");
        }

        MediaType type = previewItem.getType();
        switch (type) {
        case CONTACT:
            Uri contactUri = ((ShareHelperResult) data).getContactLookupUri();
            Uri lookUpUri = ContactsContract.Contacts.lookupContact(
                getContext().getContentResolver(), contactUri);
            openPreviewListener.openContact(lookUpUri);
            break;

        case LOCATION:
            LocationInformation item = (LocationInformation) data;
            openPreviewListener.openLocation(item.getLatitude(), item.getLongitude());
            break;

        case FILE:
        case IMAGE:
        case VIDEO:
        case AUDIO:
            ShareHelperResult share = (ShareHelperResult) data;
            Uri previewUri = share.getContentUri();
            long transferId = share.getFileTransferId();
            openPreviewListener.openFile(transferId, previewUri, share.getFilePath(),
                share.getOriginalFilePath(), type);
            break;
        }
    }

    /**
     * Puts the signature back into the first preview, used after sending and when the container is
     * tapped.
     */
    private void clearFirstPreview()
    {
        PreviewItemView firstPreviewItem = (PreviewItemView) previewContainer.getChildAt(0);
        firstPreviewItem.insertSignature();
    }

	/**
	 * Dispatches clicks by view id from the send button, delete bar, preview images, banner and
	 * container.
	 */
	@Override
	public void onClick(View v)
	{
	    switch(v.getId()) {
        // Opens the keyboard on the first field and closes any share panel.
        case R.id.chat_input_container:
            clearFirstPreview();
            AppUtils.showSoftInput2(getContext(), getFirstEditText());
            if (activeSharePanel != null) {
                activeSharePanel.hideIfShowing();
                activeSharePanel = null;
                shareTabs.clearSelection();
            }
            break;

        case R.id.button_send:
            submitInput();
            break;

        case R.id.delete_messages_cancel:
            exitDeleteMessagesMode();
            break;

        case R.id.delete_messages_ok:
            if (selectionModeListener != null) {
                selectionModeListener.onDeleteConfirmed();
            }
            break;

        // Preview images are children of their `PreviewItemView`, so the parent is the item to
        // open.
        case R.id.preview:
            if (openPreviewListener != null) {
                openPreview((PreviewItemView) v.getParent());
            }
            break;

        // Re-enables the service and hides the banner at once.
        case R.id.service_disabled_banner:
            AppUtils.enableSdk(getContext());
            hideServiceDisabledBanner();
            break;

        default:
            // nothing to do
        }
	}

    /**
     * Only `IME_ACTION_SEND` is handled; other actions return false so the default handling still
     * runs.
     */
    private final class EditorActionHandler implements TextView.OnEditorActionListener
    {
        @Override
        public final boolean onEditorAction(TextView view, int actionId, KeyEvent event)
        {
            boolean handled = false;
            switch (actionId) {
            case EditorInfo.IME_ACTION_SEND:
                // Hides soft input and propagates the call to send the message.
                AppUtils.hideSoftInput(getContext(), view.getWindowToken());
                submitInput();
                handled = true;
                break;

            default:
            }
            return handled;
        }
    }

    /**
     * Attached to every preview's field, so `s` is whichever field changed.
     */
    private final class TextChangeWatcher implements TextWatcher
    {
        @Override
        public final void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public final void onTextChanged(CharSequence s, int start, int before, int count)
        {
            // Send is enabled by any media, or by non-empty text in an enabled first field that is
            // not just the signature. For example, typing "a" into an enabled empty field with no
            // media enables it.
            boolean hasPreview = hasPreviewMedia();
            boolean enabled = hasPreview ||
                (s.length() > 0 && getFirstEditText().isEnabled() && !isTextOnly());
            sendButton.setEnabled(enabled);

            // Only edits starting at offset 0 count. Typing into an empty field gives before 0 and
            // count 1, which reports an insertion; deleting the last character leaves length 0,
            // which reports a deletion. Pasting at the start of existing text also counts as an
            // insertion.
            if (messageInputCallback != null && start == 0) {
                if (before == 0 && count > 0) {  // Text was inserted.
                    messageInputCallback.onTextInserted();
                } else if (before > 0 && s.length() == 0) {  // Text was deleted.
                    messageInputCallback.onTextDeleted();
                }
            }
        }

        @Override
        public final void afterTextChanged(Editable s)
        {
            onTextLimitChanged(s.length());
        }
    };

    /**
     * The notice appears above 95% of the maximum. With a maximum of 1000 the threshold is 950:
     * length 950 hides it, and 951 shows it.
     */
    private void onTextLimitChanged(int length)
    {
        // A max message size of zero leaves the notification untouched.
        if (maxMessageSize != 0) {
            int limit = (int) (maxMessageSize * 0.95);
            if (length <= limit) {
                setLimitTextVisibility(View.GONE);
            } else {
                updateTextLimit();
            }
        }
    }

    /**
     * Updates text notification for the text limit.
     */
    private void updateTextLimit()
    {
        // Only shown while the send footer is visible.
        if (sendFooter.getVisibility() == VISIBLE) {
            // Rechecks zero, since this method reads `maxMessageSize` itself.
            if (maxMessageSize == 0) {
                setLimitTextVisibility(View.GONE);
            } else {
                // Measures the first field, not the length passed to `onTextLimitChanged`.
                int length = getFirstEditText().getText().length();
                int warningSize = (int) (maxMessageSize * 0.95);
                // Set notification *only* if we're above 95% capacity
                if (length > warningSize) {
                    setLimitTextVisibility(View.VISIBLE);

                    // Normal color up to maxMessageSize, error color above it
                    int textColorId = (length > maxMessageSize) ?
                            R.color.list_item_text_error : R.color.list_item_text_normal;

                    String text = getContext().getString(
                            R.string.text_limit_remaining_notice,
                            length, maxMessageSize);

                    // Colours the start of the notice, covering as many characters as the current
                    // length has digits; for example, 4 for a length of 1005.
                    SpannableString colorStr = new SpannableString(text);
                    colorStr.setSpan(
                            new TextAppearanceSpan(null, 0, 0,
                                    ColorStateList.valueOf(getResources().getColor(textColorId)),
                                    null),
                                    0, ("" + length).length(),
                            Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    setLimitNotificationText(colorStr);
                }
            }
        }
    }

    /**
     * Decided by the first preview alone; `obtainPreviewView` converts that preview first, so any
     * media makes its type something other than `TEXT`.
     */
    public final boolean hasPreviewMedia()
    {
        return previews.size() > 0 && previews.get(0).getType() != MediaType.TEXT;
    }

    @Override
    public final void onTextPasted()
    {
        updatePreviewEmojis();
    }

    /**
     * Replaces the selection with the icon's first keyword and spans the inserted range; for
     * example, a cursor at 3 and a 2-character keyword gives the span 3 to 5. Selection values are
     * clamped to 0 because a field with no selection reports -1.
     */
    @Override
    public final void onIconPicked(Emoticon icon)
    {
        PreviewItemView currentPreview = getFocusedPreview();
        ChatEditText currentInput = currentPreview.getInputField();
        int selectionStart = Math.max(currentInput.getSelectionStart(), 0);
        int selectionEnd = Math.max(currentInput.getSelectionEnd(), 0);

        String iconText = icon.getKeywords()[0];
        int iconLength = iconText.length();
        currentInput.getText().replace(selectionStart, selectionEnd, iconText, 0, iconLength);
        EmojiParser.EmojiMatch emojiMatch =
            new EmojiParser.EmojiMatch(icon, iconText, selectionStart, selectionStart + iconLength);

        addEmojiSpan(emojiMatch, currentPreview);
    }

    private void updatePreviewEmojis()
    {
        PreviewItemView previewItem = getFocusedPreview();
        String text = previewItem.getText();
        addEmojis(text, previewItem);
    }

    /**
     * Scans the whole text and adds one span per match found; empty or null text adds nothing.
     */
    private void addEmojis(String text, PreviewItemView previewItem)
    {
        if (!TextUtils.isEmpty(text)) {
            List<EmojiParser.EmojiMatch> emojiMatches = EmojiParser.findEmoticons(text, text.length());
            for (EmojiParser.EmojiMatch emojiMatch : emojiMatches) {
                addEmojiSpan(emojiMatch, previewItem);
            }
        }
    }

    /**
     * Loads the emoticon image through Picasso asynchronously into a target that gets the match,
     * the preview's spannable text, the shared target list and `inputMinHeight`.
     */
    private void addEmojiSpan(EmojiParser.EmojiMatch emojiMatch, PreviewItemView previewItem)
    {
        previewItem.getInputField().getTextSize();
        Context context = getContext();
        EmojiSpanTarget emojiSpanTarget = new EmojiSpanTarget(emojiMatch, context,
            previewItem.getSpannableText(), emojiTargets, inputMinHeight);
        emojiTargets.add(emojiSpanTarget);
        Picasso.with(context).load(emojiMatch.getEmoticon().getCodePoint()).into(emojiSpanTarget);
    }

    /**
     * Forwards to the callback, or logs an error when none is set.
     */
    @Override
    public final void onStickerSelected(Sticker sticker)
    {
        if (messageInputCallback != null) {
            messageInputCallback.onStickerSelected(sticker);
        } else {
            Log.e(TAG, "Message input callback is null! Cannot handle press on " + sticker);
        }
    }

    @Override
    public final void onStickerLongPressed(Sticker sticker)
    {
        if (messageInputCallback != null) {
            messageInputCallback.onStickerLongPressed(sticker);
        } else {
            Log.e(TAG, "Message input callback is null! Cannot handle playback for " + sticker);
        }
    }

    /**
     * On show, the emoticon popup becomes the active panel and any other panel is hidden; on hide,
     * no panel is active.
     */
    @Override
    public final void onToggled(boolean show)
    {
        if (show) {
            shareTabs.clearSelection();
            if (activeSharePanel != null && activeSharePanel != sendFooterController) {
                activeSharePanel.hideIfShowing();
            }
            activeSharePanel = sendFooterController;
        } else {
            activeSharePanel = null;
        }
    }

    /**
     * Sends only a key-down DEL to the focused field, which deletes one character at the cursor.
     */
    @Override
    public final void onBackspace()
    {
        ChatEditText focusedInput = getFocusedEditText();
        KeyEvent backspaceDownEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
        focusedInput.dispatchKeyEvent(backspaceDownEvent);
    }

    /**
     * Rebuilds the scroll container first, then switches every popup and the tabs to the new
     * orientation.
     */
    public final void setLayoutOrientation(int orientation)
    {
        recreateScrollable();
        sendFooterController.setMode(orientation);
        for (PopupController popupController : sharePanels.values()) {
            popupController.setMode(orientation);
        }

        shareTabs.setMode(orientation);
    }

    /**
     * Saves the draft before removing the old container, inflates the new one at the same index
     * and looks up the new views. Media previews are restored if there were any; otherwise only
     * non-signature text is put back.
     */
    private void recreateScrollable()
    {
        Bundle draftBundle = getDraftBundle();
        String draftText = getDraftText();
        int containerIndex = chatInputContainer.indexOfChild(scrollableContainer);
        chatInputContainer.removeView(scrollableContainer);
        previews.clear();

        Context context = getContext();
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View root = layoutInflater.inflate(R.layout.chat_input_scrollable_container,
            chatInputContainer, false);
        chatInputContainer.addView(root, containerIndex);
        setupPreviews();
        if (draftBundle != null) {
            setPreviews(draftBundle);
        } else if (!TextUtils.isEmpty(draftText)) {
            setText(draftText);
        }
    }

    /**
     * Child 0 always exists, because removals keep the first preview.
     */
    private ChatEditText getFirstEditText()
    {
        View firstPreview = previewContainer.getChildAt(0);
        return ((PreviewItemView)firstPreview).getInputField();
    }

    /**
     * Walks up from the focused field to the nearest `PreviewItemView`, and falls back to the
     * first preview when the field is not inside one.
     */
    private PreviewItemView getFocusedPreview()
    {
        ViewParent viewParent = getFocusedEditText().getParent();
        while (viewParent != null && !(viewParent instanceof PreviewItemView)) {
            viewParent = viewParent.getParent();
        }

        return viewParent == null ? previews.get(0) : (PreviewItemView)viewParent;
    }

    /**
     * Uses the activity's focused view only when it is a `ChatEditText`; otherwise it uses the
     * first field.
     */
    private ChatEditText getFocusedEditText()
    {
        ChatEditText result = null;
        View currentFocus = ((Activity)getContext()).getCurrentFocus();
        if (currentFocus != null && currentFocus instanceof ChatEditText) {
            result = (ChatEditText)currentFocus;
        } else {
            result = getFirstEditText();
        }

        return result;
    }

    @Override
    public final ChatEditText getEditText()
    {
        return getFocusedEditText();
    }

    /**
     * In portrait, focusing an empty field removes its preview and moves focus to the last one.
     * The field's direct parent must be a `PreviewItemView`.
     */
    @Override
    public final void onEditTextFocused(JibeEditText editText)
    {
        if (isPortrait() && TextUtils.isEmpty(editText.getText())) {
            removePreviewOfView((View)editText);
            focusLastPreview();
        }
    }

    /**
     * Does nothing when the container has no children.
     */
    private void focusLastPreview()
    {
        int previewCount = previewContainer.getChildCount();
        if (previewCount > 0) {
            View lastPreview = previewContainer.getChildAt(previewCount - 1);
            ((PreviewItemView)lastPreview).setFocusToInputField();
        }
    }

    /**
     * Selecting the tab of the already active panel does nothing. A registered panel replaces the
     * current one, and a category without a panel clears the tab and is passed to the callback.
     */
    @Override
    public final void onCategorySelected(ShareCategory category)
    {
        PopupController panel = sharePanels.get(category);
        if (panel == null || panel != activeSharePanel) {
            dismissShareCategory();
            if (panel != null) {
                activeSharePanel = panel;
                panel.showIcons();
            } else if (messageInputCallback != null) {
                shareTabs.clearSelection();

                messageInputCallback.onShareCategorySelected(category);
            }
        }
    }

    @Override
    public final void onShown()
    {
        if (iconPopupShowListener != null) {
            IconPopupShowListener listener = iconPopupShowListener;
        }
    }

    /**
     * Opens the target of a tapped preview, as chosen by `openPreview`.
     */
    public interface OpenPreviewListener
    {
        void openLocation(double latitude, double longitude);
        void openFile(long ftId, Uri previewUri, String filePath, String originalFilePath,
            MediaType type);
        void openContact(Uri lookUpUri);
    }

    public interface IconPopupShowListener
    {
    }

    /**
     * Receives the delete confirmation and notice of every exit from delete mode.
     */
    public interface SelectionModeListener
    {
        void onDeleteConfirmed();
        void onSelectionExited();
    }

    /**
     * `onSendText` and `onSendPreviews` return true when sent, which is the only case in which the
     * input is cleared.
     */
    public interface MessageInputCallback
    {
        boolean onSendText(String text);
        boolean onSendPreviews(List<PreviewItemView.PreviewItemData> previewDatas);
        void onPreviewsChanged();

        void onTextInserted();
        void onTextDeleted();

        void onStickerSelected(Sticker sticker);
        void onStickerLongPressed(Sticker sticker);

        void onShareCategorySelected(ShareCategory category);
    }
}
