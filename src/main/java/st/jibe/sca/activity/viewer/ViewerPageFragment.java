/*
 * Renders one page of a viewer: the slide at its page index in the hosting ViewerActivity, which
 * is an MMS slide, a shared file or a location. The slide is shown as an image, map preview,
 * contact, file icon or audio/video player, with optional text and a footer holding date, sender
 * and action buttons. Images load through Picasso into a weakly-referencing target, and contact
 * lookups run on the network executor and return through a main-looper handler. The media slide
 * controller drives a MediaPlayback object through the PanelController methods. The footer fades
 * on a timer, and long text is cut to one or two lines, cached per orientation, and expanded or
 * collapsed by a height animation.
 */
package st.jibe.sca.activity.viewer;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.lang.ref.WeakReference;

import st.jibe.sca.R;
import st.jibe.sca.activity.ViewerActivity;
import st.jibe.sca.activity.share.ConversationIntents;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.intent.DefaultAddContactIntent;
import st.jibe.sca.jsc.dataprovider.model.Contact;
import st.jibe.sca.location.LocationHelper;
import st.jibe.sca.mms.MmsUtils;
import st.jibe.sca.mms.model.MediaModel;
import st.jibe.sca.mms.model.MmsSlide;
import st.jibe.sca.share.MediaType;
import st.jibe.sca.util.DeviceUtils;
import st.jibe.sca.util.FileUtils;
import st.jibe.sca.util.RelativeTimeFormatter;
import st.jibe.sca.util.Analytics;
import st.jibe.sca.util.helpers.AppUtils;
import st.jibe.sca.util.helpers.MapsIntents;
import st.jibe.sca.views.LayoutNotifyTextView;
import st.jibe.sca.views.LayoutObserver;
import st.jibe.sca.views.MediaSlideController;
import st.jibe.sca.views.PanelController;
import st.jibe.sca.views.widget.FadeAnimation;

import uk.co.senab.photoview.PhotoView;

/**
 * Every callback interface routes into this page: view clicks, PhotoView taps, text layout
 * changes, and the transport calls the MediaSlideController makes after
 * setMediaSlideTransportController(this).
 */
public class ViewerPageFragment extends Fragment implements View.OnClickListener, LayoutObserver.LayoutListener,
        PanelController, uk.co.senab.photoview.PhotoViewAttacher.OnViewTapListener {

    private static final String TAG = ViewerPageFragment.class.getCanonicalName();
    /**
     * Last orientation seen. onConfigurationChanged compares against it, and it keys
     * truncatedTexts and chooses the footer layout and the maximum number of text lines.
     */
    private int orientation;
    private ViewGroup content;
    private PhotoView photoView;
    private LayoutNotifyTextView textView;
    private MmsSlide slideModel;
    private RelativeTimeFormatter dateFormatter;
    /**
     * Contact resolved for a contact slide by showContact. shareSlide opens it as a contact card
     * when the file URI is not itself a contact URI.
     */
    private Contact contentItem;
    private View footer;
    private TextView seeMoreButton;
    private TextView senderName;
    private TextView dateView;
    private TextView contentLabel;
    /**
     * Position of this page's slide in the ViewerActivity; each query to the activity passes it.
     */
    private int pageIndex;
    private MediaSlideController slideController;
    /**
     * Set when reset() pauses a playing player, so the next isAvailable() resumes instead of
     * starting over. It is cleared on resume and on stop.
     */
    private boolean paused;
    /**
     * Null for slides without audio or video. It is created by playAudio or playVideo but not
     * started until isAvailable() runs.
     */
    private MediaPlayback mediaPlayer;
    private View playLabel;
    private View saveButton;
    private View forwardButton;
    private View openNativeButton;
    private CheckBox selectCheckBox;
    /**
     * Bound to the main looper, so both the progress runnable and contact results posted here run
     * on the UI thread. It holds this page only through a weak reference.
     */
    private MessageHandler handler = new MessageHandler(this);
    private CompletionListener completionListener = new CompletionListener(this);
    private PreparedListener preparedListener = new PreparedListener(this);
    /**
     * Latest Picasso target. Each load replaces it, and onDestroyView cancels the request for
     * whichever target is stored at that moment.
     */
    private ImageTarget imageTarget;
    /**
     * Full text of the MMS slide, or null. textView may show a truncated copy instead, so
     * truncation and expansion start from this value.
     */
    private String textContent;
    /**
     * Set after rotation when no cached truncation exists, so the next onLayoutChanged measures
     * the text again. onLayoutChanged clears it once it has measured at measuredTextWidth.
     */
    private boolean textTruncated;
    /**
     * Width in pixels the text was last measured at. onLayoutChanged skips work when textTruncated
     * is set and the width has not changed.
     */
    private int measuredTextWidth;
    /**
     * Keeps toggleText from starting a second height animation before TextHeightAnimation ends.
     */
    private boolean textAnimating;
    /**
     * Pixel height of the media controller. The controller starts this far below its resting
     * position, as a negative bottom margin, and slides up from there.
     */
    private int controllerHeight;
    /**
     * Both flags are updated by the footer fade listener: footerHidden is set when alpha reaches
     * 0, and footerAnimating while alpha is strictly between 0 and 1. A tap on the text collapses
     * it only when neither flag is set.
     */
    private boolean footerHidden;
    private boolean footerAnimating;
    /**
     * Refreshes the controller every 500 ms by reposting itself. It keeps running until
     * handler.removeCallbacks removes it in stopPlayback or reset.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public final void run() {
            // refresh the progress bar
            slideController.refresh();
            handler.postDelayed(this, 500L);
        }
    };
    /**
     * Truncated text and heights, keyed by orientation constant, so rotating back reuses an
     * earlier measurement instead of laying the text out again.
     */
    private SparseArray<TruncatedText> truncatedTexts = new SparseArray<TruncatedText>();

    /**
     * Stores the page index under the "page" argument key that onCreate reads, so the index
     * survives fragment re-creation.
     */
    public static ViewerPageFragment newInstance(int pageIndex) {
        ViewerPageFragment fragment = new ViewerPageFragment();
        Bundle args = new Bundle();
        args.putInt("page", pageIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Expects creation through newInstance, so that getArguments() carries the page index.
        pageIndex = args.getInt("page");
        controllerHeight = getResources().getDimensionPixelSize(R.dimen.media_controller_height);
        dateFormatter = new RelativeTimeFormatter(getActivity(), true, true);
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.viewer_page, container, false);

        selectCheckBox = (CheckBox) layout.findViewById(android.R.id.checkbox);
        photoView = (PhotoView) layout.findViewById(R.id.image);
        content = (ViewGroup) layout.findViewById(R.id.content);
        textView = (LayoutNotifyTextView) layout.findViewById(R.id.text);
        // The text view reports its layout changes to onLayoutChanged, which is where truncation
        // is computed.
        textView.setOnLayoutChangeListener(this);
        footer = layout.findViewById(R.id.footer);
        seeMoreButton = (TextView) layout.findViewById(R.id.see_more);
        dateView = (TextView) layout.findViewById(R.id.date);
        senderName = (TextView) layout.findViewById(R.id.sender_name);
        contentLabel = (TextView) layout.findViewById(R.id.content_label);
        playLabel = layout.findViewById(R.id.play_label);
        forwardButton = layout.findViewById(R.id.forward);
        saveButton = layout.findViewById(R.id.save);
        openNativeButton = layout.findViewById(R.id.open_native);
        slideController = (MediaSlideController) layout.findViewById(R.id.media_slide_controller);

        // Hands this fragment to the controller, which then calls isAvailable, reset, setTab and
        // the position getters on it.
        slideController.setMediaSlideTransportController(this);

        content.setOnClickListener(this);
        textView.setOnClickListener(this);
        seeMoreButton.setOnClickListener(this);
        playLabel.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        openNativeButton.setOnClickListener(this);

        // Captured before the slide and header are built, because updateFooterLayout and
        // getMaxLines read it.
        orientation = getResources().getConfiguration().orientation;

        // Order matters: updateSlide sets slideModel for MMS pages, and updateHeader then reads it
        // through updateButtons.
        configurePhotoView();
        updateSlide();
        updateHeader();
        return layout;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Cancels the pending Picasso load so its callback does not reach a page whose views are
        // gone.
        if (imageTarget != null) {
            Picasso.with(getActivity()).cancelRequest(imageTarget);
        }
    }

    /**
     * When the page becomes invisible, the zoom goes back to the minimum scale.
     */
    @Override
    public final void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The null check covers calls made before onCreateView has assigned the view.
        if (!isVisibleToUser && photoView != null) {
            photoView.setScale(photoView.getMinimumScale());
        }
    }

    private void configurePhotoView() {
        // Zoom steps are a maximum of 6x and a medium of 3x, with a 400 ms transition between
        // them.
        photoView.setMaximumScale(6.0f);
        photoView.setMediumScale(3.0f);
        photoView.setZoomTransitionDuration(400);
        photoView.canZoom();
        // Taps on the image go to onViewTap, which tries playback or opens the content.
        photoView.setOnViewTapListener(this);
    }

    @Override
    public final void onStart() {
        super.onStart();
        // The footer starts fully visible each time the page starts and then fades out after the
        // usual delay.
        resetFooter();
    }

    private void updateHeader() {
        ViewerActivity activity = getViewerActivity();
        // A value of -1 means the slide has no timestamp. The date view is then made invisible
        // rather than gone, so it keeps its space in the layout.
        long date = activity.getSlideTimestamp(pageIndex);

        if (date != -1) {
            String dateString = dateFormatter.format(date);
            dateView.setText(dateString);
            dateView.setVisibility(View.VISIBLE);
        } else {
            dateView.setVisibility(View.INVISIBLE);
        }

        // Outgoing slides show the localized "me" label. Incoming slides show the sender only when
        // a name is known; otherwise senderName is left as it was.
        if (activity.isOutgoingSlide(pageIndex)) {
            senderName.setText(R.string.viewer_sender_me);
        } else if (activity.isIncomingSlide(pageIndex)) {
            String name = activity.getSenderName2(pageIndex);
            if (!TextUtils.isEmpty(name)) {
                String sender = getString(R.string.viewer_sender_other, name);
                senderName.setText(sender);
                senderName.setVisibility(View.VISIBLE);
            }
        }

        // isFooterEmpty reads the texts set just above, so this check must follow them. An empty
        // footer is removed instead of being laid out.
        if (isFooterEmpty()) {
            footer.setVisibility(View.GONE);
        } else {
            updateFooterLayout();
            updateButtons();
        }
        updateCheckBox();
    }

    private void updateButtons() {
        ViewerActivity activity = getViewerActivity();
        boolean mms = activity.isMmsSlide(pageIndex);
        // For non-MMS slides the button is enabled. MMS slides need a model that reports
        // canOpen(); for example, an MMS page whose model is null gets a disabled button.
        boolean allowToOpenNative = !mms || mms && slideModel != null && slideModel.canOpen();
        openNativeButton.setEnabled(allowToOpenNative);
        // With actions disabled, forward and save are removed. Otherwise save is enabled only for
        // MMS slides whose model MmsUtils.canSave accepts, so file and location pages keep it
        // disabled.
        if (activity.isDisableActions()) {
            forwardButton.setVisibility(View.GONE);
            saveButton.setVisibility(View.GONE);
        } else {
            boolean allowToSaveSlide = mms && MmsUtils.canSave(slideModel);
            saveButton.setEnabled(allowToSaveSlide);
        }
    }

    private void updateSlide() {
        ViewerActivity activity = getViewerActivity();
        // At most one branch runs; a page of none of the three kinds loads no content here.
        if (activity.isMmsSlide(pageIndex)) {
            showMmsSlide();
        } else if (activity.isFileSlide(pageIndex)) {
            loadSlideByType();
        } else if (activity.isLocationSlide(pageIndex)) {
            showLocation(activity.getLocation(pageIndex));
        }
    }

    private ViewerActivity getViewerActivity() {
        return (ViewerActivity) getActivity();
    }

    /**
     * MMS pages with a model answer from the model, and file pages answer from the activity's
     * media type. Any other page returns false.
     */
    private boolean isVideoSlide() {
        ViewerActivity activity = getViewerActivity();
        if (activity.isMmsSlide(pageIndex) && slideModel != null) {
            return slideModel.hasVideo();
        } else if (activity.isFileSlide(pageIndex)) {
            MediaType type = activity.getMediaType2(pageIndex);
            return type == MediaType.VIDEO;
        }
        return false;
    }

    /**
     * Same lookup as isVideoSlide, for audio.
     */
    private boolean isAudioSlide() {
        ViewerActivity activity = getViewerActivity();
        if (activity.isMmsSlide(pageIndex) && slideModel != null) {
            return slideModel.hasAudio();
        } else if (activity.isFileSlide(pageIndex)) {
            MediaType type = activity.getMediaType2(pageIndex);
            return type == MediaType.AUDIO;
        }
        return false;
    }

    /**
     * Same lookup as isVideoSlide, for a contact.
     */
    private boolean isContactSlide() {
        ViewerActivity activity = getViewerActivity();
        if (activity.isMmsSlide(pageIndex) && slideModel != null) {
            return slideModel.hasContact();
        } else if (activity.isFileSlide(pageIndex)) {
            MediaType type = activity.getMediaType2(pageIndex);
            return type == MediaType.CONTACT;
        }
        return false;
    }
    
    /**
     * Only file pages whose media type is FILE or UNKNOWN count. IMAGE, VIDEO, AUDIO and CONTACT
     * file pages return false.
     */
    private boolean isFileSlide() {
        ViewerActivity activity = getViewerActivity();
        if (activity.isFileSlide(pageIndex)) {
            MediaType type = activity.getMediaType2(pageIndex);
            switch(type) {
                case FILE:
                case UNKNOWN:
                    return true;
            }
        }
        return false;
    }
    
    /**
     * A non-MMS page, or an MMS page without a model, falls back to the activity's location flag.
     */
    private boolean isLocationSlide() {
        ViewerActivity activity = getViewerActivity();
        if (activity.isMmsSlide(pageIndex) && slideModel != null) {
            return slideModel.hasLocation();
        } else {
            return activity.isLocationSlide(pageIndex);
        }
    }
    
    /**
     * Anything not matched by the other five checks counts as an image, including a text-only MMS
     * slide, so showBitmap makes it zoomable.
     */
    private boolean isImageSlide() {
        return !(isAudioSlide() || isVideoSlide() || isContactSlide() || isFileSlide() || isLocationSlide());
    }
    

    private void loadSlideByType() {
        ViewerActivity activity = getViewerActivity();
        Uri uri = activity.getFileUri(pageIndex);
        MediaType type = activity.getMediaType2(pageIndex);
        switch (type) {
            case IMAGE:
                loadImage(uri, R.drawable.ic_image_share_default);
                break;
            case VIDEO: {
                // Video: the still image comes from the slide URI, while the player is built from
                // the file URI. playVideo does not start playback.
                loadImage(activity.getSlideUri(pageIndex), R.drawable.ic_video_share_default);
                playVideo(uri);
                break;
            }
            case CONTACT: {
                // Contact: the avatar and name are looked up off the main thread, and loadCallback
                // brings the result back to showContact.
                UriContactImageTask task = new UriContactImageTask(this, loadCallback, uri);
                JibeApplication.getInstance().getNetworkExecutor().execute(task);
                break;
            }
            case AUDIO: {
                // Audio: a fixed icon is shown, then the player is created and the play label
                // shown.
                showPlaceholder(R.drawable.ic_viewer_audio);
                fadeInPhoto(true);
                playAudio(uri);
                break;
            }
            default: // other types of files
            {
                // Other files: the icon is shown at its own size (wrap content), the file's
                // display name becomes the label, and a tap on the image goes to onClick.
                ViewGroup.LayoutParams pLp = photoView.getLayoutParams();
                pLp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                pLp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                showPlaceholder(R.drawable.ic_file_share_default);
                photoView.requestLayout();
                photoView.invalidate();
                contentLabel.setVisibility(View.VISIBLE);
                contentLabel.setText(FileUtils.getDisplayName(uri));
                photoView.setOnClickListener(this);
                fadeInPhoto(true);
                break;
            }
        }
    }

    private void updateCheckBox() {
        ViewerActivity activity = getViewerActivity();
        if (!activity.isShowSelection()) {
            selectCheckBox.setVisibility(View.GONE);
        } else {
            // setChecked runs before the listener is attached, so restoring the saved state does
            // not call setSlideSelected.
            selectCheckBox.setChecked(activity.isSlideSelected(pageIndex));
            selectCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    ViewerActivity activity = getViewerActivity();
                    // When the activity refuses the selection, the box is unchecked, which calls
                    // this listener again with false.
                    if (!activity.setSlideSelected(pageIndex, isChecked)) {
                        buttonView.setChecked(false);
                    }
                }
            });
        }
    }

    private void showMmsSlide() {
        // A null model hides the footer and leaves the page empty. Later handlers check slideModel
        // for null.
        slideModel = getViewerActivity().getMmsSlideModel(pageIndex);
        if (slideModel == null) {
            footer.setVisibility(View.GONE);
        } else {
            // Image setup and player setup are independent. For example, a slide with an image and
            // audio shows the image and also gets an audio player.
            showMediaModel(slideModel);
            showAudioModel(slideModel);
            showVideoModel(slideModel);
            showText(slideModel);
        }
    }

    private void showMediaModel(MmsSlide model) {
        // Media fills the page by default; playAudio and the contact path later switch to wrap
        // content.
        ViewGroup.LayoutParams pLp = photoView.getLayoutParams();
        pLp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        pLp.width = ViewGroup.LayoutParams.MATCH_PARENT;

        int placeholder = getPlaceholderRes(model);
        // Priority is image, location, contact, then video, whose URI is loaded as a still.
        // getPlaceholderRes uses a different order, but the order only matters for slides without
        // an image.
        if (model.hasImage()) {
            loadImage(model.getImage().getUri(), placeholder);
        } else if (model.hasLocation()) {
            showLocation(model.getLocation());
        } else if (model.hasContact()) {
            MmsContactImageTask task = new MmsContactImageTask(this, loadCallback, model);
            JibeApplication.getInstance().getNetworkExecutor().execute(task);
        } else if (model.hasVideo()) {
            loadImage(model.getVideo().getUri(), placeholder);
        } else {
            // Reached for slides with none of those four, such as audio-only or text-only slides.
            // With the generic placeholder, the photo view is faded in with no image. Otherwise
            // the placeholder icon is loaded, and the view stays gone until ImageTarget fades it
            // in.
            boolean fade = false;
            if (placeholder == R.drawable.ic_image_share_default) {
                fade = true;
                photoView.setVisibility(View.GONE);
            } else {
                showPlaceholder(placeholder);
            }
            fadeInPhoto(fade);
        }
    }

    private void showPlaceholder(int placeholder) {
        // Loads a drawable resource through the same target, so the icon arrives through
        // onBitmapLoaded like any other image.
        imageTarget = new ImageTarget(this);
        Picasso.with(getActivity()).load(placeholder).into(imageTarget);
    }

    private void showLocation(Pair<Double, Double> coordinates) {
        // The pair's first value is latitude and its second is longitude.
        double latitude = coordinates.first;
        double longitude = coordinates.second;
        // load a map image
        Uri url = LocationHelper.buildMapPreviewUri(getActivity(), latitude, longitude);
        loadImage(url, R.drawable.ic_location_share_default);
    }

    private void loadImage(Uri uri, int placeholder) {
        imageTarget = new ImageTarget(this);
        // The image is decoded no larger than the screen: resizing to the screen size with
        // centerInside keeps the aspect ratio within those bounds.
        Point size = AppUtils.getScreenSize(getActivity());
        Picasso.with(getActivity()).load(uri).resize(size.x, size.y).centerInside().placeholder(placeholder).into(imageTarget);
    }

    // Called on the main thread once a contact lookup has finished.
    private void showContact(Contact contact, Bitmap avatar) {
        // Stored even when null; shareSlide uses it for the contact card.
        contentItem = contact;

        // The label shows the contact's display name. It is removed when there is no contact or
        // the name is empty.
        String text = contact != null ? contact.getDisplayName() : null;
        if (!TextUtils.isEmpty(text)) {
            contentLabel.setVisibility(View.VISIBLE);
            contentLabel.setText(text);
        } else {
            contentLabel.setVisibility(View.GONE);
        }

        // An avatar is shown at the fixed preview size. Without one, the contact icon is shown at
        // its natural size.
        if (avatar != null) {
            ViewGroup.LayoutParams pLp = photoView.getLayoutParams();
            pLp.height = getResources().getDimensionPixelSize(R.dimen.chat_image_preview_height);
            pLp.width = getResources().getDimensionPixelSize(R.dimen.chat_image_preview_width);
            showBitmap(avatar);
        } else {
            ViewGroup.LayoutParams pLp = photoView.getLayoutParams();
            pLp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            pLp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            showPlaceholder(R.drawable.ic_contact_share_default);
        }
        photoView.requestLayout();
        photoView.invalidate();
        // Tapping the image then reaches onClick as R.id.image and, with no player, opens the
        // contact through shareSlide.
        photoView.setOnClickListener(this);
        fadeInPhoto(true);
    }

    private void openContactCard(Contact card) {
        // Any exception from building or launching the intent is logged, reported to Analytics and
        // shown as a short toast instead of propagating.
        try {
            Intent intent = new DefaultAddContactIntent(card);
            startActivityForResult(intent, 9);
        } catch (Exception ex) {
            Log.e(TAG, "unable to open contact", ex);
            Analytics.logException(ex);
            showVcardError();
        }
    }

    private void showVcardError() {
        Toast.makeText(getActivity(), R.string.vcard_open_error, Toast.LENGTH_SHORT).show();
    }

    private void openUri(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        startActivity(intent);
    }

    private void showAudioModel(MmsSlide slide) {
        if (slide.hasAudio()) {
            playAudio(slide.getAudio().getUri());
        }
    }

    private void playAudio(Uri uri) {
        // The player is created only; playback starts on the first isAvailable() call. Wrap
        // content lets the audio icon keep its size, and setSlideControlsVisible(true) shows the
        // play label with the controller hidden.
        mediaPlayer = new MediaPlayerPlayback(getActivity(), uri);
        ViewGroup.LayoutParams pLp = photoView.getLayoutParams();
        pLp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        pLp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        setSlideControlsVisible(true);
    }

    private void showVideoModel(MmsSlide slide) {
        if (slide.hasVideo()) {
            playVideo(slide.getVideo().getUri());
        }
    }
    
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void playVideo(Uri uri) {
        // On API 14 and above TextureVideoPlayback is used, otherwise VideoViewPlayback. Both are
        // handed the content container.
        if (DeviceUtils.isIceCreamSandwichOrLater()) {
            mediaPlayer = new TextureVideoPlayback(getActivity(), uri, content);
        } else {
            mediaPlayer = new VideoViewPlayback(getActivity(), uri, content);
        }
    }

    private void showBitmap(Bitmap bitmap) {
        // Zoom is enabled only for image slides, so map previews, icons and video stills cannot be
        // pinched.
        photoView.getIPhotoViewImplementation().setZoomable(isImageSlide());
        photoView.setImageBitmap(bitmap);
    }
    
    private void showDrawable(Drawable drawable) {
        // In this code drawables arrive only from a failed load, and they are not zoomable.
        photoView.getIPhotoViewImplementation().setZoomable(false);
        photoView.setImageDrawable(drawable);
    }

    private void showText(MmsSlide model) {
        // Keeps the full text in textContent. After the first layout, onLayoutChanged truncates
        // the text if it needs more lines than allowed.
        String text = model.getText();
        if (!TextUtils.isEmpty(text)) {
            textContent = text;
            textView.setText(textContent);
            textView.setVisibility(View.VISIBLE);
        } else {
            textContent = null;
            textView.setVisibility(View.GONE);
        }
    }

    /**
     * Picks the icon to show when nothing else is available. It checks video, audio, contact and
     * location in that order, and returns the generic image icon for image or text-only slides.
     * showMediaModel tests for that generic icon to detect a slide with no media.
     */
    private static int getPlaceholderRes(MmsSlide model) {
        int placeholder = R.drawable.ic_image_share_default;
        if (model.hasImage()) {
            // images keep the default placeholder
        } else if (model.hasVideo()) {
            placeholder = R.drawable.ic_video_share_default;
        } else if (model.hasAudio()) {
            placeholder = R.drawable.ic_viewer_audio;
        } else if (model.hasContact()) {
            placeholder = R.drawable.ic_contact_share_default;
        } else if (model.hasLocation()) {
            placeholder = R.drawable.ic_location_share_default;
        }
        return placeholder;
    }

    /**
     * Passing true gives the idle state: play label and still image shown, controller hidden.
     * Passing false gives the playing state: the label is hidden and the controller shown, the
     * audio icon stays, and the video still is removed.
     */
    private void setSlideControlsVisible(boolean movie) {
        if (movie) {
            playLabel.setVisibility(View.VISIBLE);
            photoView.setVisibility(View.VISIBLE);
            setControllerVisible(false);
        } else {
            playLabel.setVisibility(View.INVISIBLE);
            // in case of audio/video, show the controller
            if (isAudioSlide()) {
                photoView.setVisibility(View.VISIBLE);
                setControllerVisible(true);
            } else if (isVideoSlide()) {
                photoView.setVisibility(View.GONE);
                setControllerVisible(true);
            }
        }
    }

    private void setControllerVisible(boolean visible) {
        // Does nothing when the controller is already in the requested state, so repeated calls
        // don't restart the slide-in.
        if (visible != isControllerVisible()) {
            FrameLayout.LayoutParams lp = (android.widget.FrameLayout.LayoutParams) slideController
                    .getLayoutParams();
            // Moves the controller to just below its resting place; MediaControllerAnimation then
            // slides it from there to a zero margin.
            lp.bottomMargin = -controllerHeight;
            if (visible) {
                slideController.setVisibility(View.VISIBLE);
                MediaControllerAnimation animation = new MediaControllerAnimation();
                // With an empty footer the controller appears at once; otherwise it slides in over
                // one second.
                long duration = isFooterEmpty() ? 0L : 1000L;
                animation.setDuration(duration);
                slideController.startAnimation(animation);
                // showFooter's fade to zero alpha starts without delay here because the controller
                // is now visible. On hiding, hideFooter acts only once the controller is gone.
                showFooter();
            } else {
                slideController.setVisibility(View.GONE);
                hideFooter();
            }
        }
    }

    private boolean isControllerVisible() {
        return slideController.getVisibility() == View.VISIBLE;
    }

    private boolean isFooterEmpty() {
        // The footer counts as empty when there is no date text, no sender text and none of the
        // three buttons is visible. A footer whose only buttons are disabled still counts as
        // non-empty.
        return TextUtils.isEmpty(dateView.getText())
                && TextUtils.isEmpty(senderName.getText())
                && openNativeButton.getVisibility() != View.VISIBLE
                && forwardButton.getVisibility() != View.VISIBLE
                && saveButton.getVisibility() != View.VISIBLE;
    }

    /**
     * Passing false hides the photo view outright. Passing true makes it visible and fades it from
     * transparent to opaque over one second.
     */
    private void fadeInPhoto(boolean fade) {
        if (fade) {
            fadeInPhotoView();
        } else {
            photoView.setVisibility(View.GONE);
        }
    }

    private void fadeInPhotoView() {
        photoView.setVisibility(View.VISIBLE);
        FadeAnimation animation = new FadeAnimation(0.0f, 1.0f);
        animation.setDuration(1000L);
        photoView.startAnimation(animation);
    }

    /**
     * Returns true when playback resumed or started. It returns false when there is no player or
     * play() fails, showing a toast in the second case. handleMediaTap treats false as the cue to
     * open the slide another way.
     */
    @Override
    public final boolean isAvailable() {
        // start playing if not playing already
        if (paused) {
            resumePlayback();
        } else if (mediaPlayer == null) {
            return false;
        } else if (mediaPlayer.play(completionListener, preparedListener)) {
            // Switches to the playing layout, shows the controller and starts the 500 ms progress
            // polling.
            setSlideControlsVisible(false);
            slideController.refresh();
            startProgressUpdates();
        } else {
            Toast.makeText(getActivity(), R.string.cannot_open_attachment, Toast.LENGTH_SHORT)
                    .show();
            return false;
        }
        return true;
    }

    private void resumePlayback() {
        // Acts only on a paused player, restoring the playing layout and polling the same way
        // isAvailable does.
        if (mediaPlayer != null && paused) {
            paused = false;
            setSlideControlsVisible(false);
            mediaPlayer.resume();
            slideController.refresh();
            startProgressUpdates();
        }
    }

    public final void stopPlayback() {
        if (mediaPlayer != null) {
            // Clearing paused makes the next isAvailable() call play() again rather than resume.
            paused = false;
            mediaPlayer.stop();
            slideController.refresh();
            // stop updating the progress
            handler.removeCallbacks(progressRunnable);
            // Restores the footer and, since a player exists, the idle layout with the play label.
            onPlaybackCompleted();
        }
    }
    
    @Override
    public final void reset() {
        // Only a playing player is paused. The controller stays, the footer is reset, and paused
        // makes the next isAvailable() resume.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            paused = true;
            mediaPlayer.pause();
            slideController.refresh();
            // stop updating the progress
            handler.removeCallbacks(progressRunnable);
            resetFooter();
        }
    }

    @Override
    public final boolean isLoaded() {
        return mediaPlayer == null ? false : mediaPlayer.isPlaying();
    }

    @Override
    public final void setTab(int seconds) {
        if (mediaPlayer != null) {
            // Passes the value straight to the player and is ignored when there is no player.
            mediaPlayer.seekTo(seconds);
        }
    }

    @Override
    public final long getStartId() {
        // Position and duration come straight from the player, and are 0 when no player exists.
        return mediaPlayer == null ? 0 : mediaPlayer.getPosition();
    }

    @Override
    public final long getEndId() {
        return mediaPlayer == null ? 0 : mediaPlayer.getDuration();
    }

    private void startProgressUpdates() {
        // this call ensures that only one instance of the runnable added to the queue
        handler.removeCallbacks(progressRunnable);
        // schedule a runnable
        handler.post(progressRunnable);
    }

    @Override
    public void onClick(View v) {
        ViewerActivity activity = getViewerActivity();
        // MMS pages need a model for the actions below, so clicks are ignored when the model
        // failed to load.
        if (activity.isMmsSlide(pageIndex) && slideModel == null) {
            Log.e(TAG, "Cannot handle click. Slide model is not set");
        } else {
            switch (v.getId()) {
                case R.id.image:
                    // Taps on the image try playback first and fall back to opening the content.
                    handleMediaTap();
                    break;
                case R.id.play_label:
                    // The play label only starts or resumes playback; the result is ignored.
                    isAvailable();
                    break;
    
                case R.id.see_more:
                    // see_more expands the text, and a tap on the text collapses it.
                    toggleText(true);
                    break;
    
                case R.id.text:
                    // Collapsing is skipped while the footer is hidden or mid-fade.
                    if (!footerHidden && !footerAnimating) {
                        toggleText(false);
                    }
                    // hide footer panel in case of full screen text
                    hideFooter();
                    break;
                case R.id.content:
                    // Tapping elsewhere runs hideFooter. When the controller is hidden and the
                    // footer has content, this brings the footer back and then fades it again.
                    hideFooter();
                    break;
    
                case R.id.save:
                    // Reached for MMS pages with a model, or for non-MMS pages where slideModel is
                    // null; updateButtons keeps save disabled on non-MMS pages.
                    MmsUtils.save(slideModel);
                    break;
    
                case R.id.open_native:
                    openNative();
                    break;
    
                case R.id.forward:
                    forwardSlide();
                    break;
            }
        }
    }

    private void forwardSlide() {
        ViewerActivity activity = (ViewerActivity) getActivity();
        // A null slide does nothing, and any type other than MMS, LOCATION or FILE throws.
        ViewerSlideData slideData = activity.getSlide(pageIndex);
        if (slideData != null) {
            switch(slideData.getType()) {
                case MMS:
                    forwardMmsSlide((ViewerMmsSlideData) slideData);
                    break;
                case LOCATION:
                    forwardLocationSlide((ViewerLocationSlideData) slideData);
                    break;
                case FILE:
                    forwardFileSlide((ViewerFileSlideData) slideData);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown data type: "+ slideData.getType());   
            }
        }
    }
    
    /**
     * Each forward builds a conversation intent from the slide's identity: a file id, coordinates,
     * or a message id plus slide position.
     */
    private void forwardFileSlide(ViewerFileSlideData data) {
        Intent intent = ConversationIntents.createIntentForId(getActivity(), data.getId());
        startActivity(intent);
    }

    private void forwardLocationSlide(ViewerLocationSlideData data) {
        double latitude = data.getLatitude();
        double longitude = data.getLongitude();
        Intent intent = ConversationIntents.createIntentForLocation(getActivity(), latitude, longitude);
        startActivity(intent);
    }

    private void forwardMmsSlide(ViewerMmsSlideData data) {
        long mmsId = data.getMmsId();
        int position = data.getSlidePosition();
        Intent intent = ConversationIntents.createIntentForMessage(getActivity(), mmsId, position);
        startActivity(intent);
    }

    private void handleMediaTap() {
        // try to play if nothing is happening
        if (!isAvailable()) {
            // open the slide content as a fallback action
            shareSlide();
            // hide footer panel in case of full screen content
            hideFooter();
        }
    }

    /**
     * Runs the type-specific open action. It returns true for contact, location and file slides,
     * even when the action fails or does nothing, and false for other slides so openNative can
     * fall back.
     */
    private boolean shareSlide() {
        ViewerActivity activity = getViewerActivity();
        
        boolean isSharable = false;
        
        if (isContactSlide()) {
            isSharable = true;
            if (activity.isMmsSlide(pageIndex) && slideModel != null) {
                try {
                    // Errors while adding the contact are logged and shown as a toast.
                    MmsUtils.addContact(activity, slideModel);
                } catch (Exception ex) {
                    Log.e(TAG, "unable to create contact", ex);
                    showVcardError();
                }
            } else if (activity.isFileSlide(pageIndex)) {
                Uri uri = activity.getFileUri(pageIndex);
                // Contact URIs open in the system viewer. Other contact files use the Contact
                // produced by the lookup task, and nothing happens if that lookup has not produced
                // one.
                if (UriContactImageTask.isContactUri(uri)) {
                    // open contact URIs directly
                    openUri(uri);
                } else if (contentItem != null) {
                    openContactCard(contentItem);
                }
            }
        } else if (isLocationSlide()) {
            Pair<Double, Double> coordinate;
            // show map
            isSharable = true;
            // A model exists only on MMS pages; other location pages ask the activity for
            // coordinates.
            if (slideModel != null) {
                coordinate = slideModel.getLocation();
            } else {
                coordinate = activity.getLocation(pageIndex);
            }
            double lat = coordinate.first;
            double lon = coordinate.second;
            MapsIntents.openMap(activity, lat, lon);
        } else if (isFileSlide()) {
            isSharable = true;
            Uri uri = activity.getFileUri(pageIndex);
            // File slides are handed to AppUtils.openFile with the URI and its path.
            AppUtils.openFile(activity, uri, uri.getPath(), null);
        }
        return isSharable;
    }

    private void openNative() {
        ViewerActivity activity = getViewerActivity();
        // try the slide specific action first
        if (!shareSlide()) {
            if (activity.isMmsSlide(pageIndex)) {
                MediaModel media = null;
                // slideModel is non-null here because onClick rejects MMS pages without one.
                if (slideModel.hasImage()) {
                    media = slideModel.getImage();
                } else if (slideModel.hasVideo()) {
                    media = slideModel.getVideo();
                } else if (slideModel.hasAudio()) {
                    media = slideModel.getAudio();
                }
                if (media != null) {
                    AppUtils.openUri(getActivity(), media.getUri());
                } else {
                    Toast.makeText(getActivity(), R.string.cannot_open_attachment_no_viewer,
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                Uri uri = activity.getFileUri(pageIndex);
                AppUtils.openFile(activity, uri, uri.getPath(), null);
            }
        }
    }

    private void showFooter() {
        // Starts fadeInView, which fades the footer to zero alpha after 3 s, or at once while the
        // controller shows. Nothing happens for an empty footer.
        if (!isFooterEmpty()) {
            fadeInView(footer);
        }
    }

    private void hideFooter() {
        // The footer is left alone while the controller shows. Otherwise fadeOutView brings it
        // back to full alpha and then chains to fadeInView, so the footer reappears and later
        // fades again.
        if (!isControllerVisible() && !isFooterEmpty()) {
            fadeOutView(footer);
        }
    }

    private void onPlaybackCompleted() {
        // Restores the footer first, then the idle controls; the null check skips the controls
        // when no player exists.
        resetFooter();
        // if the playback has been stopped, hide a controller
        if (mediaPlayer != null) {
            setSlideControlsVisible(true);
        }
    }

    public final void resetFooter() {
        // footer is null until onCreateView, so calls before that do nothing.
        if (footer != null) {
            if (!isControllerVisible()) {
                // Clearing the old animation puts the footer back at full alpha, so the next fade
                // starts from 1. While the controller shows, the running animation is kept and the
                // new fade starts from its alpha.
                clearViewAnimation(footer);
            }
            showFooter();
        }
    }

    private void fadeInView(final View view) {
        footerAnimating = false;
        // Starts from the alpha of a running FadeAnimation so the fade doesn't jump. A value of -1
        // is ignored, and the fade then starts at 1.
        float alpha = 1f;
        Animation currentAnimation = view.getAnimation();
        if (currentAnimation != null && FadeAnimation.class.isInstance(currentAnimation)) {
            float a = ((FadeAnimation) currentAnimation).getAlpha();
            if (a != -1f) {
                alpha = a;
            }
        }

        FadeAnimation animation = new FadeAnimation(alpha, 0.0f);
        // fade right away while the controller is shown, otherwise after a delay
        int startDelay = isControllerVisible() ? 0 : 3000;
        animation.setDuration(1000L);
        animation.setStartOffset(startDelay);
        // fillAfter keeps the footer at zero alpha after the fade instead of snapping back to
        // visible.
        animation.setFillAfter(true);
        animation.setListener(new FadeAnimation.AlphaListener() {

            @Override
            public void onAlphaChanged(float alpha) {
                // For example, at alpha 0.4 footerAnimating is true, and at 0 footerHidden becomes
                // true and footerAnimating false.
                footerAnimating = alpha != 0.0f && alpha != 1.0f;
                footerHidden = (alpha == 0.0f);
            }
        });
        view.startAnimation(animation);
    }

    private void fadeOutView(final View view) {
        footerAnimating = false;
        footerHidden = false;
        view.setVisibility(View.VISIBLE);

        // Fades back to opaque from the current alpha, with the duration scaled to the distance
        // left. From alpha 0.25 the fade takes 1000 * 0.75 = 750 ms, and from 1 it ends at once.
        float alpha = 0f;
        Animation currentAnimation = view.getAnimation();
        if (currentAnimation != null && FadeAnimation.class.isInstance(currentAnimation)) {
            float a = ((FadeAnimation) currentAnimation).getAlpha();
            if (a != -1f) {
                alpha = a;
            }
        }
        FadeAnimation animation = new FadeAnimation(alpha, 1.0f);
        long duration = (long) (1000f * (1f - alpha));
        animation.setDuration(duration);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Once the footer is fully shown, chains straight into the delayed fade.
                fadeInView(view);
            }
        });
        view.startAnimation(animation);
    }

    /**
     * Also resets both footer flags, because no fade listener will report alpha after the
     * animation is cleared.
     */
    private void clearViewAnimation(View view) {
        footerAnimating = false;
        footerHidden = false;
        view.clearAnimation();
    }

    /**
     * Fades the controller in while sliding it up, moving its bottom margin from -controllerHeight
     * to 0 as the animation runs.
     */
    private final class MediaControllerAnimation extends AlphaAnimation {

        private final int startMargin;

        public MediaControllerAnimation() {
            super(0.0f, 1.0f);
            // Read when the animation is created, so it matches the margin setControllerVisible
            // has just set.
            startMargin = -controllerHeight;
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        @Override
        public boolean willChangeBounds() {
            return false;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            // update bottom margin
            int endMargin = 0;
            int deltaMargin = endMargin - startMargin;
            // Example with controllerHeight 120: deltaMargin is 120, and at interpolatedTime 0.5
            // the margin is -120 + 60 = -60.
            int margin = startMargin + (int) (deltaMargin * interpolatedTime);
            FrameLayout.LayoutParams lp = (android.widget.FrameLayout.LayoutParams) slideController
                    .getLayoutParams();
            lp.bottomMargin = margin;
            // request layout on the text view to make it shorter
            textView.requestLayout();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only orientation changes matter here; other configuration changes leave the layout as it
        // is.
        if (orientation != newConfig.orientation) {
            orientation = newConfig.orientation;

            // update the footer content
            resetFooter();
            updateFooterLayout();

            // measure the text again if no truncated version is cached for this orientation
            if (!TextUtils.isEmpty(textContent) && !showTruncatedText()) {
                measuredTextWidth = textView.getMeasuredWidth();
                textView.setText(textContent);
                textTruncated = true;
                seeMoreButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateFooterLayout() {
        // Landscape places the buttons below the footer line and portrait below the date. addRule
        // replaces the previous BELOW anchor, so a call after rotation switches it.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            addRuleBelow(forwardButton, R.id.footer_line);
            addRuleBelow(saveButton, R.id.footer_line);
            addRuleBelow(openNativeButton, R.id.footer_line);
        } else {
            addRuleBelow(forwardButton, R.id.date);
            addRuleBelow(saveButton, R.id.date);
            addRuleBelow(openNativeButton, R.id.date);
        }
    }
    
    private static void addRuleBelow(View view, int ruleId) {
        RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) view.getLayoutParams();
        lp.addRule(RelativeLayout.BELOW, ruleId);
    }

    /**
     * Applies the cached truncation for the current orientation: the cut text, the see-more button
     * and the collapsed height. Returns false when nothing has been cached for that orientation.
     */
    private boolean showTruncatedText() {
        TruncatedText info = truncatedTexts.get(orientation);
        if (info != null) {
            seeMoreButton.setVisibility(View.VISIBLE);
            textView.setText(info.text);

            ViewGroup.LayoutParams pLp = textView.getLayoutParams();
            pLp.height = info.collapsedHeight;
            textView.requestLayout();
            textView.invalidate();
            return true;
        }
        return false;
    }

    @Override
    public final void onLayoutChanged(int cLeft, int cRight, boolean sizeChanged) {
        // Nothing to do without text, or before the text view has a Layout.
        if (TextUtils.isEmpty(textContent)) {
            return;
        }
        Layout layout = textView.getLayout();
        if (layout == null) {
            return;
        }
        // Proceeds on a size change, or when textTruncated is set and the width differs from
        // measuredTextWidth.
        if (!textTruncated && !sizeChanged) {
            return;
        }
        int cWidth = cRight - cLeft;
        if (textTruncated && measuredTextWidth == cWidth) {
            return;
        }

        CharSequence text = textView.getText();
        // Text already ending in an ellipsis is a truncated copy and is not measured again.
        if (!TextUtils.isEmpty(text) && !endsWithEllipsis(text)) {
            measuredTextWidth = cWidth;
            textTruncated = false;
            int lineCount = layout.getLineCount();
            // Portrait allows 2 lines and any other orientation 1.
            int maxLineCount = getMaxLines();
            if (lineCount > maxLineCount) {
                seeMoreButton.setVisibility(View.VISIBLE);
                // get right area for the text
                int availableWidth = cWidth - textView.getPaddingLeft() - textView.getPaddingRight();
                TruncatedText info = new TruncatedText();
                // compute size for the text with ellipsis
                char[] truncatedText = computeTruncatedText(availableWidth);
                int measuredHeight = textView.getMeasuredHeight();
                int lineHeight = textView.getLineHeight();
                // topPadding is measuredHeight modulo lineHeight. For a measured 130 px at a 40 px
                // line height it is 130 - 3*40 = 10. With 5 lines expandedHeight is 5*40 + 10 =
                // 210, and with 2 allowed lines collapsedHeight is 2*40 + 10 = 90.
                int topPadding = measuredHeight - ((measuredHeight / lineHeight) * lineHeight);
                info.expandedHeight = (lineCount * lineHeight) + topPadding;
                info.collapsedHeight = (maxLineCount * lineHeight) + topPadding;
                info.text = new String(truncatedText);
                // cache computed layout
                truncatedTexts.put(orientation, info);
                textView.setText(info.text);
                final int collapseHeight = info.collapsedHeight;
                // apply the collapsed height after the current layout pass
                textView.post(new Runnable() {

                    @Override
                    public void run() {
                        // don't update if it was destroyed
                        if (textView != null) {
                            textView.getLayoutParams().height = collapseHeight;
                            textView.requestLayout();
                        }
                    }
                });
            } else {
                // hide the trailing button
                seeMoreButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the text's last character, ignoring trailing U+FEFF marks, is an ellipsis. For
     * example, "abc…" followed by two U+FEFF returns true. The loop stops at index 0, so that
     * character is checked without skipping.
     */
    private static boolean endsWithEllipsis(CharSequence text) {
        boolean result = false;
        if (!TextUtils.isEmpty(text)) {
            int index;
            // skip the zero width characters left by the truncation
            for (index = text.length() - 1; index > 0 && text.charAt(index) == '\ufeff'; index--) {
            }
            if (text.charAt(index) == '\u2026') {
                result = true;
            }
        }
        return result;
    }

    private int getMaxLines() {
        return orientation == Configuration.ORIENTATION_PORTRAIT ? 2 : 1;
    }

    /**
     * Builds the cut copy of textContent: the text up to the end of the last allowed line, with
     * the tail of that line blanked until it fits beside an ellipsis, a space and the see-more
     * label.
     */
    private char[] computeTruncatedText(int width) {
        TextPaint paint = textView.getPaint();
        float ellipsisWidth = paint.measureText("\u2026 ");
        String seeMore = seeMoreButton.getText().toString();
        // Example: a width of 600 px, with 20 px for the ellipsis and space and 100 px for the
        // see-more label, leaves 480 px for the last line.
        int availableWidth = (int) (width - ellipsisWidth - seeMoreButton.getPaint().measureText(seeMore));
        Layout layout = textView.getLayout();
        int lastLine = getMaxLines() - 1;
        int lineEnd;
        int lineStart;
        if (lastLine == 0) {
            lineEnd = layout.getLineEnd(0);
            lineStart = 0;
        } else {
            // In portrait the last line starts where the first line's visible text ends, so
            // trailing spaces of line one count toward line two. In landscape it starts at 0.
            lineStart = layout.getLineVisibleEnd(lastLine - 1);
            lineEnd = layout.getLineEnd(lastLine);
        }
        char[] chars = textContent.substring(0, lineEnd).toCharArray();
        // count stays the full line length. Blanked characters are zero-width U+FEFF, so each pass
        // measures only the shrinking visible part.
        int count = lineEnd - lineStart;
        // blank out trailing characters until the last line fits, then mark the cut with an ellipsis
        for (int index = lineEnd - 1; index > lineStart; index--) {
            chars[index] = '\ufeff';
            // Example with lineStart 40 and lineEnd 80: characters from index 79 down are blanked
            // until the rest fits. If it fits at 70, chars[70] becomes the ellipsis and 71 to 79
            // stay blank. If nothing fits before index reaches 41, no ellipsis is written.
            if (paint.measureText(chars, lineStart, count) <= availableWidth) {
                chars[index] = '\u2026';
                break;
            }
        }
        return chars;
    }

    /**
     * The weak reference lets the player's callback outlive the page without keeping the page
     * reachable.
     */
    private static final class PreparedListener implements MediaPlayer.OnPreparedListener {

        private final WeakReference<ViewerPageFragment> pageRef;

        public PreparedListener(ViewerPageFragment page) {
            this.pageRef = new WeakReference<ViewerPageFragment>(page);
        }

        /**
         * Progress polling starts only if the fragment still exists and is not detached.
         */
        @Override
        public void onPrepared(MediaPlayer mp) {
            ViewerPageFragment page = pageRef.get();
            if (page != null && !page.isDetached()) {
                // start updating the progress
                page.startProgressUpdates();
            }
        }
    }

    /**
     * On completion, returns an attached page to its idle layout and refreshes the controller.
     */
    private static final class CompletionListener implements MediaPlayer.OnCompletionListener {

        private final WeakReference<ViewerPageFragment> pageRef;

        public CompletionListener(ViewerPageFragment page) {
            this.pageRef = new WeakReference<ViewerPageFragment>(page);
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            ViewerPageFragment page = pageRef.get();
            if (page != null && !page.isDetached()) {
                page.onPlaybackCompleted();
                if (page.slideController != null) {
                    page.slideController.refresh();
                }
            }
        }
    }

    /**
     * Delivers contact lookup results. Message 0 carries a Pair of Contact and avatar Bitmap,
     * which is passed to showContact on the main looper. Messages for a page with no activity are
     * dropped.
     */
    private static final class MessageHandler extends Handler {

        private final WeakReference<ViewerPageFragment> pageRef;

        public MessageHandler(ViewerPageFragment page) {
            super(Looper.getMainLooper());
            pageRef = new WeakReference<ViewerPageFragment>(page);
        }

        @Override
        public void handleMessage(Message msg) {
            final ViewerPageFragment page = pageRef.get();
            if (page != null && page.getActivity() != null) {
                switch (msg.what) {
                    case 0:
                        Pair<Contact, Bitmap> pair = (Pair<Contact, Bitmap>) msg.obj;
                        page.showContact(pair.first, pair.second);
                        break;
                }
            }
        }
    }

    /**
     * Cached result of one truncation: the cut text and the text view heights for the collapsed
     * (maximum lines) and expanded (all lines) states.
     */
    private static final class TruncatedText {
        public String text;
        public int collapsedHeight;
        public int expandedHeight;
    }

    /**
     * Shows the loaded bitmap, or the failure drawable, on the page and fades it in. Video pages
     * then show the play label.
     */
    private static final class ImageTarget implements Target {

        private final WeakReference<ViewerPageFragment> pageRef;

        public ImageTarget(ViewerPageFragment page) {
            pageRef = new WeakReference<ViewerPageFragment>(page);
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            ViewerPageFragment page = pageRef.get();
            if (page != null && page.getActivity() != null) {
                page.showBitmap(bitmap);
                page.fadeInPhoto(true);
                if (page.isVideoSlide()) {
                    page.setSlideControlsVisible(true);
                }
            }
        }
        
        @Override
        public void onBitmapFailed(Drawable drawable) {
            ViewerPageFragment page = pageRef.get();
            // A failure without a drawable leaves the page unchanged.
            if (drawable != null && page != null && page.getActivity() != null) {
                page.showDrawable(drawable);
                page.fadeInPhoto(true);
                if (page.isVideoSlide()) {
                    page.setSlideControlsVisible(true);
                }
            }
        }
    }
    
    /**
     * Animates textView's layout height from start to end. When a collapse ends, the truncated
     * text and see-more button are put back, and textAnimating is cleared in either direction.
     */
    private final class TextHeightAnimation extends Animation {

        private int startHeight;
        private int endHeight;

        public TextHeightAnimation(int start, int end) {
            startHeight = start;
            endHeight = end;
            setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    boolean isCollapsing = startHeight > endHeight;
                    if (isCollapsing) {
                        showTruncatedText();
                    }
                    textAnimating = false;
                }
            });
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // update text height
            int height = startHeight + (int) ((endHeight - startHeight) * interpolatedTime);
            textView.getLayoutParams().height = height;
            textView.requestLayout();
        }
    }

    /**
     * Passing true expands from the collapsed to the expanded height; passing false collapses. A
     * cached truncation for the current orientation is needed; without one, or while an animation
     * runs, nothing happens.
     */
    private void toggleText(boolean hideButton) {
        if (TextUtils.isEmpty(textContent) || textAnimating) {
            return;
        }

        TruncatedText info = truncatedTexts.get(orientation);
        if (info == null) {
            return;
        }

        int fromHeight;
        int toHeight;
        if (hideButton) {
            fromHeight = info.collapsedHeight;
            toHeight = info.expandedHeight;
        } else {
            fromHeight = info.expandedHeight;
            toHeight = info.collapsedHeight;
        }

        // nothing to do if the text already has the target height
        if (textView.getLayoutParams().height == toHeight) {
            return;
        }
        
        // The full text is shown for the whole animation; the truncated copy returns only when a
        // collapse ends.
        textView.setText(textContent);
        seeMoreButton.setVisibility(View.GONE);

        textView.getLayoutParams().height = fromHeight;
        textView.requestLayout();

        // skip repeated calls
        textAnimating = true;
        TextHeightAnimation animation = new TextHeightAnimation(fromHeight, toHeight);
        animation.setDuration(500L);
        textView.startAnimation(animation);
    }

    /**
     * A tap on the photo view acts like a click on the image.
     */
    @Override
    public final void onViewTap(View view, float x, float y) {
        handleMediaTap();
    }

    /**
     * Invoked by the contact image tasks. The result is posted as message 0 so that showContact
     * runs on the handler's main looper.
     */
    private ContactImageTask.ImageCallback loadCallback = new ContactImageTask.ImageCallback() {

        @Override
        public void onImageLoaded(Contact contact, Bitmap avatar) {
            Message message = handler.obtainMessage(0);
            message.obj = new Pair<Contact, Bitmap>(contact, avatar);
            message.sendToTarget();
        }
    };
}
