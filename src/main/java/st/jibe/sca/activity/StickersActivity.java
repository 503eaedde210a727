/*
 * Hosts the sticker store: a store fragment is added on first creation, and choosing a category
 * swaps in a details fragment on the back stack. An error overlay over the container is driven by
 * numbered messages that show and hide it, switching between an error message with a retry button
 * and a progress view. A retry shows progress, schedules a hide one second later and runs the
 * registered callback. Fragments share state through the activity: a billing manager made in
 * onCreate, a sticker catalog, and one back-press listener and one retry callback at a time.
 */
package st.jibe.sca.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import st.jibe.sca.R;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.fragments.store.StickerDetailsFragment;
import st.jibe.sca.fragments.store.StickersStoreFragment;
import st.jibe.sca.icons.stickers.catalog.StickerCatalog;
import st.jibe.sca.util.billing.BillingManager;

public class StickersActivity extends BaseActionBarActivity implements View.OnClickListener,
        st.jibe.sca.fragments.store.StickersStoreFragment.OnCategorySelectedListener {

    public interface BackPressListener {
        public void handleBackPress();
    }

    private StickersActivity.BackPressListener backPressListener;

    private View errorOverlay;
    private View errorMessage;
    private View progressView;
    private View retryButton;
    private Startable retryCallback;
    private BillingManager billingHelper;

    private StickerCatalog stickerCatalog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final JibeApplication app = JibeApplication.getInstance();
        // When the application isn't ready, setup stops before any view or billing manager exists;
        // onDestroy checks the same flag before calling dispose on billingHelper.
        if (!app.isReady()) {
            return;
        }
        setContentView(R.layout.activity_stickers);
        initViews();
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Only a fresh start adds the store fragment, since on recreation the fragment manager
        // restores it; if the details fragment was restored, its back-stack entry is popped so the
        // store shows again.
        if (savedInstanceState == null) {
            StickersStoreFragment storeFragment = new StickersStoreFragment();
            fragmentManager.beginTransaction().add(R.id.container, storeFragment,
                    StickersStoreFragment.TAG).commit();
        } else if (fragmentManager.findFragmentByTag(StickerDetailsFragment.TAG) != null) {
            fragmentManager.popBackStack();
        }

        billingHelper = new BillingManager(this);
        setupActionBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // If the overlay is still visible when the activity resumes, a retry starts at once, just
        // as if the retry button had been pressed.
        if (errorOverlay != null && errorOverlay.getVisibility() == View.VISIBLE) {
            retry();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        final JibeApplication app = JibeApplication.getInstance();
        if (!app.isReady()) {
            return;
        }

        billingHelper.dispose();
    }

    /**
     * Sets a back press listener to be notified when the activity receives a back press event.
     * Only one listener can be active at a time; a new one replaces the previous one.
     * 
     * @param listener The listener to be notified.
     */
    public final void setBackPressListener(StickersActivity.BackPressListener listener) {
        backPressListener = listener;
    }

    /**
     * Unsets a back press listener.
     */
    public final void clearBackPressListener() {
        backPressListener = null;
    }

    public final void setRetryCallback(Startable callback) {
        retryCallback = callback;
    }

    public final void clearRetryCallback() {
        retryCallback = null;
    }

    public final BillingManager getBillingHelper() {
        return billingHelper;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing manager gets first claim on every result; only results it doesn't handle
        // reach the default handling.
        if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public final void onCategorySelected(String productId) {
        Bundle args = new Bundle();
        args.putString(StickerDetailsFragment.ARG_CATEGORY_ID, productId);
        StickerDetailsFragment fragment = new StickerDetailsFragment();
        fragment.setArguments(args);
        // Replacing the store and adding the step to the back stack lets Back return to the store;
        // the tag is what onCreate looks up after recreation.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, StickerDetailsFragment.TAG).addToBackStack(null).commit();
    }

    private void setupActionBar() {
        setCustomActionBarView(R.layout.header_title);
        configureActionBar();
    }

    public final void setTitleText(int id) {
        View customView = getSupportActionBar().getCustomView();
        TextView titleView = (TextView) customView.findViewById(R.id.title_text);
        titleView.setText(id);
    }

    @Override
    public void onBackPressed() {
        // The listener is told about the press but can't cancel it; the default back handling
        // always follows.
        if (backPressListener != null) {
            backPressListener.handleBackPress();
        }
        super.onBackPressed();
    }

    private void initViews() {
        errorOverlay = findViewById(R.id.error_overlay);
        // Blocks any clicks to the views that are below the overlay.
        errorOverlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        errorMessage = errorOverlay.findViewById(R.id.error_message);
        progressView = errorOverlay.findViewById(R.id.progress);
        retryButton = errorOverlay.findViewById(R.id.btn_retry);
        retryButton.setOnClickListener(this);
    }

    /**
     * Code 1003 shows progress and queues a hide for one second later; the callback then reloads,
     * and with no callback only that progress-then-hide cycle runs.
     */
    private void retry() {
        postEmptyMessage(1003);
        if (retryCallback != null) {
            retryCallback.start();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_retry:
                retry();
                break;
        }
    }

    // Message codes: 1001 shows the error overlay, 1002 hides it, 1003 starts a retry,
    // 1004 switches from the progress view back to the error view.
    @Override
    public final void dispatchMessage(Message message) {
        switch (message.what) {
            case 1001:
                // Dropping queued hides and retries stops a late message from undoing this show;
                // if progress is on screen, the error view returns only after one second, so a
                // retry that fails at once still shows progress briefly.
                removePendingMessages(1002);
                removePendingMessages(1003);
                if (progressView.getVisibility() == View.VISIBLE) {
                    postDelayedMessage(1004, 1000);
                }
                errorOverlay.setVisibility(View.VISIBLE);
                break;
            case 1002:
                // A show that is still queued wins, so this hide is dropped; resetting to the
                // error view leaves the overlay ready for its next showing.
                if (!hasPendingMessage(1001)) {
                    errorOverlay.setVisibility(View.GONE);
                    showErrorView();
                }
                break;
            case 1004:
                showErrorView();
                break;
            case 1003:
                showProgressView();
                postDelayedMessage(1002, 1000);
                break;
        }
    }

    private void showErrorView() {
        errorMessage.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.VISIBLE);
        progressView.setVisibility(View.GONE);
    }

    private void showProgressView() {
        // INVISIBLE keeps the message's space in the layout, unlike GONE, so the overlay doesn't
        // shift while progress shows.
        errorMessage.setVisibility(View.INVISIBLE);
        retryButton.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
    }

    public final StickerCatalog getStickerCatalog() {
        return stickerCatalog;
    }

    public final void setStickerCatalog(StickerCatalog catalog) {
        stickerCatalog = catalog;
    }

    /**
     * Always leads to a show. Example: just after a retry the hide from code 1003 is pending, so
     * the show is posted one second later; the hide then runs first, finds the show pending and is
     * skipped, and the show follows.
     */
    public final void toggleErrorOverlay() {
        if (hasPendingMessage(1002)) {
            // A hide is still pending, so show the overlay again only after a delay.
            postDelayedMessage(1001, 1000);
        } else {
            postEmptyMessage(1001);
        }

    }

    public final void hideErrorOverlay() {
        postEmptyMessage(1002);
    }
}
