/*
 * Shows the details of one sticker pack in the store and lets the user buy it or claim it free.
 * The pack comes from the hosting StickersActivity's catalog under the key passed in the
 * arguments. Its stickers fill a grid, and tapping one zooms a copy over the grid and plays its
 * sound. A Handler delivers delayed hide and play-finished messages, and the shared
 * StickerPlayer's completion callback decides when the preview closes. A purchase runs through the
 * activity's BillingHelper, whose result marks the category purchased, logs analytics and updates
 * the purchase button.
 */
package st.jibe.sca.fragments.store;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.HashMap;

import st.jibe.sca.R;
import st.jibe.sca.activity.StickersActivity;
import st.jibe.sca.activity.Startable;
import st.jibe.sca.fragments.BaseFragment;
import st.jibe.sca.icons.stickers.HttpDiskCache;
import st.jibe.sca.icons.stickers.PlayerManager;
import st.jibe.sca.icons.stickers.StickerCatalogManager;
import st.jibe.sca.icons.stickers.StickerManager;
import st.jibe.sca.icons.stickers.StickerPlayer;
import st.jibe.sca.icons.stickers.catalog.BaseStickerCategory;
import st.jibe.sca.icons.stickers.catalog.Publisher;
import st.jibe.sca.icons.stickers.catalog.StickerCategory;
import st.jibe.sca.icons.stickers.catalog.StoreData;
import st.jibe.sca.util.Analytics;
import st.jibe.sca.util.DeviceUtils;
import st.jibe.sca.util.SwyftAnalytics;
import st.jibe.sca.util.billing.BillingHelper;
import st.jibe.sca.util.billing.BillingResult;
import st.jibe.sca.util.billing.Purchase;
import st.jibe.sca.util.helpers.AppUtils;
import st.jibe.sdk.client.chatsession.message.Sticker;

/**
 * Acts as its own click, touch, back-press, retry, cache-miss, purchase and media-completion
 * listener, so much of its state is shared between these callbacks.
 */
public class StickerDetailsFragment extends BaseFragment
    implements MediaPlayer.OnCompletionListener, OnClickListener, OnTouchListener, StickersActivity.BackPressListener, Startable,
    HttpDiskCache.CacheListener, BillingHelper.PurchaseListener {

  public static final String TAG = StickerDetailsFragment.class.getCanonicalName();
  public static final String ARG_CATEGORY_ID = TAG + ".categoryId";

  /**
   * Message codes for PreviewHandler; they are only compared within this class.
   */
  private static final int MESSAGE_STOP_PREVIEW = 1001;
  private static final int MESSAGE_FINISHED_PLAY = 1002;
  /**
   * Milliseconds a sticker preview stays on screen in total, counting the sound's length as played
   * by onCompletion.
   */
  private static final long PREVIEW_SHOW_TIME_MAX = 2000;
  /**
   * Zoom factor read from a dimension resource in initPreview; the zoom-in animation scales from 1
   * to this value and the zoom-out back.
   */
  private float previewScale;
  private StickerGridAdapter adapter;

  /**
   * Holds the fragment only through a WeakReference, so a delayed message still queued does not
   * keep a collected fragment reachable. Once the fragment is gone, messages are dropped.
   */
  private static final class PreviewHandler extends Handler {
    private final WeakReference<StickerDetailsFragment> activityRef;

    public PreviewHandler(StickerDetailsFragment activity) {
      activityRef = new WeakReference<StickerDetailsFragment>(activity);
    }

    @Override public final void handleMessage(Message message) {
      StickerDetailsFragment stickersActivity = activityRef.get();
      if (stickersActivity == null) {
        return;
      }

      switch (message.what) {
        case MESSAGE_STOP_PREVIEW:
          stickersActivity.stopPreview();
          break;

        case MESSAGE_FINISHED_PLAY:
          // Puts the play icon back after the sound finishes; posted from onCompletion.
          stickersActivity.playLabel.setImageResource(R.drawable.btn_sticker_play_selector);
          break;

        default:
          break;
      }
    }
  }

  private GridView gridView;
  private TextView copyrightView;

  private View previewOverlay;
  private ImageView iconPreview;
  private ImageView playLabel;
  private Animation zoomOutAnimation;
  private Animation zoomInAnimation;

  private StickerManager imageLoader;
  private StickerPlayer player;
  private PreviewHandler previewHandler;
  private StickerCategory category;
  private Animation fadeInAnimation;
  private Animation fadeOutAnimation;
  private Button purchaseButton;

  /**
   * The root view gets this fragment as touch listener, so a touch-down there can close an open
   * preview (see onTouch).
   */
  @Override public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_store_stickers_details, container, false);
    view.setOnTouchListener(this);
    return view;
  }

  @Override public final void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // The category must be loaded first, because initGrid and bindDetails both read it. initGrid
    // in turn creates imageLoader and player, which bindDetails needs for the pack icon and the
    // automatic sound preview.
    loadStickerCategory();

    initGrid(view);
    bindDetails(view);
    initPreview(view);

    SwyftAnalytics analytics = SwyftAnalytics.getInstance();
    // isOwned is false when there is no publisher, so the getPublisher() call inside this branch
    // never returns null.
    if (isOwned()) {
      analytics.reportViewPack(category.getPublisher().getReference(), category.getExternalRef());
    }
  }

  private void initPreview(View view) {
    TypedValue factor = new TypedValue();
    // The final argument resolves references, so the factor may be defined as an alias to another
    // resource.
    getResources().getValue(R.dimen.store_details_preview_scale_factor, factor, true);
    previewScale = factor.getFloat();

    previewOverlay = view.findViewById(R.id.preview_overlay);
    iconPreview = (ImageView) view.findViewById(R.id.icon_preview);
    iconPreview.setOnClickListener(this);
  }

  private void loadStickerCategory() {
    String categoryId = getArguments().getString(ARG_CATEGORY_ID);
    // The cast assumes the fragment is always hosted by StickersActivity. The key comes from
    // ARG_CATEGORY_ID in the arguments Bundle.
    category = ((StickersActivity) getActivity()).getStickerCatalog().getCategoryByKey(categoryId);
  }

  private void bindDetails(View view) {
    TextView publisherView = (TextView) view.findViewById(R.id.publisher);
    Publisher publisher = category.getPublisher();
    // A pack without a publisher hides the publisher label instead of showing empty text.
    if (publisher != null) {
      publisherView.setText(publisher.getName());
    } else {
      publisherView.setVisibility(View.GONE);
    }

    TextView nameView = (TextView) view.findViewById(R.id.name);
    nameView.setText(category.getName());

    TextView availabilityView = (TextView) view.findViewById(R.id.availability);
    TextView descriptionView = (TextView) view.findViewById(R.id.description);
    StoreData storeData = category.getStoreData();
    // Picks the availability text in priority order: a fixed expiry date first, then a positive
    // day count, else the no-expiry string. For example, expiresAt null with daysValid 30 selects
    // the plural string for quantity 30.
    String availabilityText = storeData.getExpiresAt() != null ?

        getString(R.string.stickers_store_expiration_date, AppUtils.formatDate(storeData.getExpiresAt().getTime())) :

        storeData.getDaysValid() > 0 ?

            getResources().getQuantityString(R.plurals.stickers_store_expiration_days, storeData.getDaysValid()) :

            getString(R.string.stickers_store_expiration_none);
    availabilityView.setText(availabilityText);
    descriptionView.setText(storeData.getDescription());

    ImageView iconView = (ImageView) view.findViewById(R.id.icon);
    imageLoader.loadImage(storeData.getImage().toString(), iconView);

    purchaseButton = (Button) view.findViewById(R.id.btn_purchase);
    // An already purchased pack shows a disabled button; otherwise the label is the store's price
    // string.
    if (category.isPurchased()) {
      disablePurchase();
    } else {
      purchaseButton.setText(storeData.getPrice());
    }
    purchaseButton.setOnClickListener(new OnClickListener() {
      @Override public void onClick(View v) {
        // The button is made unclickable before the flow starts, so a second tap cannot start a
        // second purchase. onPurchaseResult, or the free branch of startPurchase, makes it
        // clickable again.
        purchaseButton.setClickable(false);
        startPurchase();
      }
    });

    copyrightView = (TextView) view.findViewById(R.id.copyright);
    copyrightView.setText(storeData.getCopyright());
    copyrightView.setOnTouchListener(this);

    View purchaseLayout = view.findViewById(R.id.btn_purchase);
    purchaseLayout.setOnTouchListener(this);

    initPlayButton(view);
  }

  private void disablePurchase() {
    purchaseButton.setEnabled(false);
    purchaseButton.setText(R.string.stickers_store_purchased);
  }

  /**
   * The play icon changes to pause only when the player reports that playback started.
   */
  private void playPreview(String previewUrl) {
    if (player.play(getActivity(), category.getId(), previewUrl.toString())) {
      playLabel.setImageResource(R.drawable.btn_sticker_pause_selector);
    }
  }

  private void initPlayButton(View view) {
    playLabel = (ImageView) view.findViewById(R.id.play_label);
    // Packs without a sound URL hide the play label altogether. Packs with one start their preview
    // immediately when the view is built.
    final URL previewUrl = category.getStoreData().getSound();
    if (previewUrl == null) {
      playLabel.setVisibility(View.GONE);
    } else {
      playPreview(previewUrl.toString());

      playLabel.setVisibility(View.VISIBLE);
      View playButton = view.findViewById(R.id.icon_frame);
      playButton.setOnClickListener(new OnClickListener() {
        @Override public void onClick(View v) {
          // Closes any open sticker preview first, then toggles the pack sound: a pause if this
          // category's URL is playing now, otherwise a fresh play.
          stopPreview();
          String url = previewUrl.toString();
          if (player.isPlaying(category.getId(), url)) {
            player.pause();
            playLabel.setImageResource(R.drawable.btn_sticker_play_selector);
          } else {
            playPreview(url);
          }
        }
      });
    }
  }

  private void initGrid(View view) {
    // Images load at the zoomed preview size, so the same loader serves both grid cells and the
    // enlarged preview. The fragment itself is passed in as the cache listener that receives
    // onCacheMiss.
    int size = getActivity().getResources().getDimensionPixelSize(R.dimen.store_details_icon_zoom_size);
    imageLoader = StickerManager.create(getActivity(), size, size, this);
    imageLoader.initialize();

    // The underlying MediaPlayer comes from the PlayerManager singleton. Completion callbacks go
    // to onCompletion here, which both the pack sound and sticker sounds trigger.
    player = new StickerPlayer(PlayerManager.getInstance().getPlayer());
    player.setCompletionListener(this);
    gridView = (GridView) view.findViewById(R.id.gridview);
    adapter = new StickerGridAdapter(category);
    gridView.setAdapter(adapter);
    gridView.setOnScrollListener(new OnScrollListener() {
      @Override public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Loading pauses during a fling only on devices where DeviceUtils says loading while
        // flinging is not supported. Every other scroll state resumes it.
        if (scrollState == OnScrollListener.SCROLL_STATE_FLING) {
          if (!DeviceUtils.canLoadWhileFlinging()) {
            imageLoader.setPaused(true);
          }
        } else {
          imageLoader.setPaused(false);
        }
        // Any change of scroll state hides the preview at once, without animation, because its
        // position was computed from the cell's place before the scroll.
        hidePreview();
      }

      @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
      }
    });
    gridView.setOnTouchListener(this);
  }

  /**
   * Lazily built and then reused, so the same Animation instance, and the listener last set on it,
   * serve every fade.
   */
  private Animation getFadeInAnimation() {
    if (fadeInAnimation == null) {
      fadeInAnimation = createAlphaAnimation(0f, 1f);
    }
    return fadeInAnimation;
  }

  private Animation getFadeOutAnimation() {
    if (fadeOutAnimation == null) {
      fadeOutAnimation = createAlphaAnimation(1f, 0f);
    }
    return fadeOutAnimation;
  }

  private static Animation createAlphaAnimation(float from, float to) {
    Animation alphaAnimation = new AlphaAnimation(from, to);
    // With fill-after the view keeps the end alpha when the animation ends, until clearAnimation
    // is called.
    alphaAnimation.setFillAfter(true);
    alphaAnimation.setDuration(200);
    return alphaAnimation;
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The handler is created here, before any view, because the view callbacks post to it.
    previewHandler = new PreviewHandler(this);
  }

  private void startPurchase() {
    logEvent("billing_purchase_stickers");

    Analytics.beginTransaction("Start purchasing stickers " + category.getKey());

    StoreData storeData = category.getStoreData();
    // A price of zero or less skips billing and grants the pack right away, stamped with the
    // current time and with no Purchase object.
    long price = storeData.getPriceCents();
    Analytics.endTransaction("billing_purchase_stickers");
    if (price > 0) {
      Analytics.logTransaction("billing_purchase_stickers", price);
      ((StickersActivity) getActivity()).getBillingHelper().launchPurchaseFlow(getActivity(), category.getKey(), this);
    } else {
      purchaseButton.setClickable(true);
      grantFreeSticker(System.currentTimeMillis());
    }
  }

  @Override public final void onPurchaseResult(BillingResult result, Purchase purchase) {
    purchaseButton.setClickable(true);
    // Routes the billing response code to a handler: 0 goes to success with the purchase's own
    // time, -1005 to cancel, 7 to already-owned stamped with the current time. Any other code goes
    // to failure with the result's message.
    switch (result.getResponse()) {
      case 0:
        onPurchaseSuccess(purchase.getPurchaseTime(), purchase);
        break;

      case -1005:
        onPurchaseCanceled();
        break;

      case 7:
        onAlreadyOwned(System.currentTimeMillis());
        break;

      default:
        onPurchaseFailure(result.getMessage());
        break;
    }
  }

  /**
   * The pack is recorded as purchased locally, just as after a successful purchase, but without a
   * toast.
   */
  private void onAlreadyOwned(long timestamp) {
    markPurchased(timestamp);

    logEvent("billing_purchase_stickers_already_owned");
    Analytics.failTransaction("billing_purchase_stickers");
  }

  private void grantFreeSticker(long purchaseTime) {
    onPurchaseSuccess(purchaseTime, null);
  }

  private void onPurchaseSuccess(long purchaseTime, Purchase purchase) {
    // The category is marked purchased before logging, so logEventDetails sees isPurchased and
    // adds the purchase time.
    markPurchased(purchaseTime);

    logPurchaseEvent("billing_purchase_stickers_success", purchase);
    Analytics.failTransaction("billing_purchase_stickers");

    Analytics.beginTransaction("Success purchasing stickers " + category.getKey());

    showToast(R.string.stickers_store_purchase_success);

    if (isOwned()) {
      String publisherRef = category.getPublisher().getReference();
      SwyftAnalytics.getInstance().reportDownloadPack(publisherRef, category.getExternalRef());
    }
  }

  /**
   * Returns false whenever the category has no publisher. Otherwise SwyftAnalytics decides, from
   * the category key, whether the pack is one of its sticker packs.
   */
  private boolean isOwned() {
    return category.getPublisher() == null ? false : SwyftAnalytics.getInstance().isStickerPack(category.getKey());
  }

  private void markPurchased(long purchaseTime) {
    // Disables the button, stores the purchase time and, when the store data gives an expiry in
    // milliseconds, the expiration time. It then adds the category to the catalog manager
    // singleton.
    disablePurchase();

    category.setPurchaseTime(purchaseTime);
    Long expiration = category.getStoreData().getExpiryMillis();
    if (expiration != null) {
      category.setExpirationTime(expiration);
    }

    StickerCatalogManager.getInstance().addCategory(category);
  }

  private void logEvent(String eventName) {
    logEventDetails(eventName, "", null);
  }

  private void logPurchaseEvent(String eventName, Purchase purchase) {
    logEventDetails(eventName, "", purchase);
  }

  private void logFailureEvent(String eventName, String error) {
    logEventDetails(eventName, error, null);
  }

  /**
   * Always sends the SKU. The order id and token are sent only when a Purchase is given, and the
   * purchase time only once the category is purchased. The error is sent only when non-empty, so
   * the empty string passed by logEvent and logPurchaseEvent adds no error key.
   */
  private void logEventDetails(String eventName, String error, Purchase purchase) {
    HashMap<String, String> params = new HashMap<String, String>();
    params.put("billing_sku", category.getKey());
    if (purchase != null) {
      params.put("billing_purchase_order_id", purchase.getOrderId());
      params.put("billing_purchase_token", purchase.getToken());
    }
    if (category.isPurchased()) {
      params.put("billing_purchase_time", String.valueOf(category.getPurchaseTime()));
    }
    if (!TextUtils.isEmpty(error)) {
      params.put("billing_error", error);
    }
    Analytics.logEventWithParams(eventName, params);
  }

  private void showToast(int textResId) {
    Activity activity = getActivity();
    // The string resource is formatted with the pack name as its argument.
    Toast.makeText(activity, activity.getString(textResId, category.getName()), Toast.LENGTH_SHORT).show();
  }

  private void onPurchaseFailure(String error) {
    Log.e(TAG, "Failure purchasing " + category.getKey() + ": " + error);

    Analytics.setUsername("billing_purchase_stickers");
    Analytics.beginTransaction("Failure purchasing stickers " + category.getKey() + ":" + error);
    logFailureEvent("billing_purchase_failure", error);

    showToast(R.string.stickers_store_purchase_error);
  }

  private void onPurchaseCanceled() {
    Analytics.setUsername("billing_purchase_stickers");
    Analytics.beginTransaction("Sticker purchase canceled for " + category.getKey());
    logEvent("billing_purchase_stickers_canceled");
  }

  private Animation getZoomInAnimation(View view) {
    if (zoomInAnimation == null) {
      zoomInAnimation = createScaleAnimation(1f, previewScale, 1f, previewScale, view);
    }
    return zoomInAnimation;
  }

  private Animation getZoomOutAnimation(View view) {
    if (zoomOutAnimation == null) {
      zoomOutAnimation = createScaleAnimation(previewScale, 1f, previewScale, 1f, view);
    }
    return zoomOutAnimation;
  }

  private static Animation createScaleAnimation(float fromXScale, float toXScale, float fromYScale, float toYScale, View view) {
    Animation scaleAnimation = new ScaleAnimation(fromXScale, toXScale, fromYScale, toYScale, view.getWidth() / 2f, view.getHeight() / 2f);
    scaleAnimation.setFillAfter(true);
    scaleAnimation.setDuration(200);
    return scaleAnimation;
  }

  private void onStickerClicked(View view) {
    // Cancels a hide that an earlier sticker scheduled, so it cannot close this new preview early.
    previewHandler.removeMessages(MESSAGE_STOP_PREVIEW);

    // The sticker was stored on the cell under the R.id.icon key by StickerGridAdapter.getView.
    Sticker sticker = (Sticker) view.getTag(R.id.icon);
    RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams) iconPreview.getLayoutParams();
    int viewLeft = gridView.getLeft();
    int viewTop = gridView.getTop();

    int viewParentLeft = ((View) gridView.getParent()).getLeft();
    int viewParentTop = ((View) gridView.getParent()).getTop();

    // The preview is placed over the tapped cell by adding the offsets of the grid's parent, the
    // grid, the cell and the cell's padding. For example, 0 + 16 + 120 + 8 gives a left margin of
    // 144. The cast above assumes iconPreview sits in a RelativeLayout.
    int xPos = viewParentLeft + viewLeft + view.getLeft() + view.getPaddingLeft();
    int yPos = viewParentTop + viewTop + view.getTop() + view.getPaddingTop();

    l.leftMargin = xPos;
    l.topMargin = yPos;

    iconPreview.setLayoutParams(l);
    imageLoader.loadImage(sticker.getImage().toString(), iconPreview);

    View child = ((ViewGroup) view).getChildAt(0);

    // The zoom animation is created on first use with its pivot at the center of the cell's first
    // child, then reused for later taps.
    Animation zoomAnimation = getZoomInAnimation(child);
    zoomAnimation.setAnimationListener(new SimpleAnimationListener() {
      @Override public void onAnimationEnd(Animation animation) {
        // The tag is read when the animation ends rather than captured now, because setTag below
        // has run by then and a later tap may have replaced it.
        Sticker sticker = (Sticker) iconPreview.getTag();
        playSticker(sticker);
      }
    });

    iconPreview.startAnimation(zoomAnimation);

    // The overlay fades in only when it was hidden, so tapping a second sticker while a preview is
    // open does not flash it.
    if (previewOverlay.getVisibility() == View.GONE) {
      previewOverlay.startAnimation(getFadeInAnimation());
    }

    iconPreview.setTag(sticker);
    previewOverlay.setVisibility(View.VISIBLE);
    iconPreview.setVisibility(View.VISIBLE);
  }

  private void playSticker(Sticker sticker) {
    URL stickerImageUrl = sticker.getSound();
    // A sticker with a sound plays it, and onCompletion then times the hide. One without a sound
    // stops the player and hides after the full PREVIEW_SHOW_TIME_MAX.
    if (stickerImageUrl != null) {
      player.play(getActivity(), stickerImageUrl.toString());
    } else {
      player.stop();
      scheduleHide(PREVIEW_SHOW_TIME_MAX);
    }
    // The pack's play label is reset because any pack sound has been replaced or stopped.
    playLabel.setImageResource(R.drawable.btn_sticker_play_selector);
  }

  /**
   * Hides at once, without the fade and zoom-out of stopPreview, and cancels any scheduled hide.
   */
  private void hidePreview() {
    previewHandler.removeMessages(MESSAGE_STOP_PREVIEW);
    iconPreview.setVisibility(View.GONE);
    iconPreview.clearAnimation(); // cancel preview image animation if running
    previewOverlay.setVisibility(View.GONE);
    previewOverlay.clearAnimation();
  }

  private void scheduleHide(long timeInMillis) {
    // Removing first keeps at most one pending hide, timed from the latest call.
    previewHandler.removeMessages(MESSAGE_STOP_PREVIEW);
    previewHandler.sendEmptyMessageDelayed(MESSAGE_STOP_PREVIEW, timeInMillis);
  }

  private void stopPreview() {
    previewHandler.removeMessages(MESSAGE_STOP_PREVIEW);
    // Only acts when both overlay and preview are shown and neither is mid-animation. A tap during
    // the zoom-in therefore does nothing, and the player keeps playing.
    if (previewOverlay.getVisibility() != View.GONE && !isAnimating(previewOverlay) && iconPreview.getVisibility() != View.GONE
        && !isAnimating(iconPreview)) {
      Animation fadeOutAnimation = getFadeOutAnimation();
      // The overlay is hidden and its animation detached once the fade finishes; until then
      // fill-after keeps it drawn.
      fadeOutAnimation.setAnimationListener(new SimpleAnimationListener() {
        @Override public void onAnimationEnd(Animation animation) {
          previewOverlay.setVisibility(View.GONE);
          previewOverlay.clearAnimation();
          previewOverlay.setAnimation(null);
        }
      });
      previewOverlay.startAnimation(fadeOutAnimation);

      Animation zoomAnimation = getZoomOutAnimation(iconPreview);
      zoomAnimation.setAnimationListener(new SimpleAnimationListener() {
        @Override public void onAnimationEnd(Animation animation) {
          iconPreview.setVisibility(View.GONE);
          iconPreview.clearAnimation();
          iconPreview.setAnimation(null);
        }
      });
      iconPreview.startAnimation(zoomAnimation);
      // Stops whatever sound is playing, either the sticker's or the pack's.
      player.stop();
    }
  }

  private static boolean isAnimating(View view) {
    Animation currentAnimation = view.getAnimation();
    // An animation kept by fill-after stays attached to the view after it ends, so hasEnded is
    // needed to tell a finished one from a running one.
    return currentAnimation != null && currentAnimation.hasStarted() && !currentAnimation.hasEnded();
  }

  /**
   * Lets the anonymous listeners above override only onAnimationEnd.
   */
  private abstract static class SimpleAnimationListener implements Animation.AnimationListener {
    @Override public void onAnimationStart(Animation animation) {
    }

    @Override public void onAnimationRepeat(Animation animation) {
    }
  }

  /**
   * Tapping the enlarged sticker closes it.
   */
  @Override public void onClick(View view) {
    switch (view.getId()) {
      case R.id.icon_preview:
        stopPreview();
        break;
    }
  }

  @SuppressLint("ClickableViewAccessibility")
  @Override public boolean onTouch(View view, MotionEvent event) {
    switch (view.getId()) {
      case R.id.gridview:
      case R.id.parent_view:
      case R.id.btn_purchase:
      case R.id.copyright:
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
          stopPreview();
        }
    }
    return false;
  }

  @Override
  public void onCompletion(MediaPlayer mp) {
    // The preview stays up for the rest of PREVIEW_SHOW_TIME_MAX after the sound ends. For
    // example, a 1500 ms sound leaves 500 ms before the hide, while a 2500 ms sound leaves none
    // and the preview closes right away.
    final long remainingTime = PREVIEW_SHOW_TIME_MAX - mp.getDuration();
    if (remainingTime > 0) {
      scheduleHide(remainingTime); // hide it after some time
    } else {
      stopPreview();
    }
    // Resets the play icon through the handler rather than directly.
    previewHandler.sendEmptyMessage(MESSAGE_FINISHED_PLAY);
  }

  @Override
  public final void onResume() {
    // The activity callbacks are registered only while resumed and cleared in onPause, so a paused
    // fragment gets no retry or back-press calls.
    super.onResume();
    ((StickersActivity) getActivity()).setRetryCallback(this);
    ((StickersActivity) getActivity()).setBackPressListener(this);
  }

  @Override
  public final void onPause() {
    super.onPause();
    ((StickersActivity) getActivity()).clearRetryCallback();
    ((StickersActivity) getActivity()).clearBackPressListener();
  }

  @Override
  public final void onStart() {
    super.onStart();
    updateTitle();
  }

  private void updateTitle() {
    ((StickersActivity) getActivity()).setTitleText(R.string.stickers_details_title);
  }

  @Override
  public final void onCacheMiss() {
    ((StickersActivity) getActivity()).toggleErrorOverlay();
  }

  @Override
  public final void onStop() {
    super.onStop();

    // Sound stops whenever the fragment leaves the screen, and the label is reset to play to
    // match.
    player.stop();
    playLabel.setImageResource(R.drawable.btn_sticker_play_selector);
  }

  @Override
  public final void start() {
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
  }

  @Override
  public final void handleBackPress() {
    ((StickersActivity) getActivity()).hideErrorOverlay();
  }

  private final class StickerGridAdapter extends BaseAdapter implements OnClickListener {

    /**
     * Backs the grid by index; item ids come from each sticker's own id, which hasStableIds
     * declares constant.
     */
    private BaseStickerCategory stickers;

    public StickerGridAdapter(BaseStickerCategory stickers) {
      this.stickers = stickers;
    }

    final class ViewHolder {
      ImageView iconView;
    }

    public final int getCount() {
      return stickers.size();
    }

    public final Object getItem(int index) {
      return stickers.get(index);
    }

    public final long getItemId(int index) {
      return stickers.get(index).getId();
    }

    public final boolean hasStableIds() {
      return true;
    }

    public final View getView(int index, View view, ViewGroup viewGroup) {
      ImageView imageView;
      // A new cell gets the click listener and a ViewHolder once. Recycled cells reuse both and
      // only rebind the sticker below.
      if (view == null) {
        view = LayoutInflater.from(getActivity()).inflate(R.layout.sticker_detail, viewGroup, false);
        view.setOnClickListener(this);

        imageView = (ImageView) view.findViewById(R.id.icon);

        ViewHolder holder = new ViewHolder();
        holder.iconView = imageView;
        view.setTag(holder);
      } else {
        imageView = ((ViewHolder) view.getTag()).iconView;
      }

      Sticker sticker = stickers.get(index);
      // The keyed tag is updated on every bind, so a recycled cell always reports its current
      // sticker to onStickerClicked, separately from the ViewHolder in the default tag.
      view.setTag(R.id.icon, sticker);
      imageLoader.loadImage(sticker.getImage().toString(), imageView);
      return view;
    }

    @Override
    public final void onClick(View view) {
      // Passes the tapped cell view itself, whose keyed tag identifies the sticker to preview.
      onStickerClicked(view);
    }
  }
}
