/*
 * Shows an icon panel in a PopupWindow at the bottom of the anchor's window and keeps it in line
 * with the soft keyboard. In panel mode (mode 1) the popup is sized to the measured keyboard
 * height and closes when the keyboard drops away. In any other mode it uses a fixed height and
 * hides the keyboard when shown. A global layout listener measures the keyboard height on each
 * layout pass. Bottom padding on the content view makes room for the popup and is restored when
 * the panel is dismissed. createPopup must run before show, hide or close; resume and pause decide
 * whether show takes effect now or later. Subclasses supply the icon controller and extend hide
 * and showIcons.
 */
package st.jibe.sca.views;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;

import st.jibe.sca.R;
import st.jibe.sca.icons.EmojiPanelBase;
import st.jibe.sca.util.DeviceUtils;
import st.jibe.sca.util.helpers.AppUtils;

public abstract class PopupController {
    private static final String TAG = PopupController.class.getCanonicalName();

    public interface BackspaceListener {
        void onBackspace();
    }

    public interface DismissListener {
        void onDismiss();
    }

    public interface ShownListener {
        void onShown();
    }

    public interface InputProvider {
        ChatEditText getEditText();
    }

    private View anchorView;
    private View contentView;
    protected InputProvider inputProvider;
    private int mode;
    /**
     * Starts at 0, so in panel mode the first layout pass only copies the mode and measures
     * nothing.
     */
    private int lastMode;
    private WindowManager windowManager;
    private PopupWindow popupWindow;
    private BackspaceListener backspaceListener;
    private EmojiPanelBase iconsController;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private View iconsView;
    private ImageView backspaceButton;
    private DismissListener dismissListener;
    private boolean keyboardOpen;
    /**
     * Bottom padding the content had before applyPanelPadding changed it; it is valid only while
     * paddingApplied is true.
     */
    private int savedPaddingBottom = 0;
    private boolean paddingApplied = false;
    private int popupHeight = 0;
    /**
     * Height found on the last layout pass; the listener acts only when a new pass gives a
     * different value.
     */
    private int lastKeyboardHeight = 0;
    private ShownListener shownListener;
    private boolean active = false;
    /**
     * Set when show() is called while paused, and consumed by the next resume().
     */
    private boolean pendingShow = false;

    public PopupController(View anchorView, View contentView, InputProvider inputProvider, int mode, BackspaceListener backspaceListener,
            DismissListener dismissListener, ShownListener shownListener) {
        this.anchorView = anchorView;
        this.contentView = contentView;
        this.inputProvider = inputProvider;
        this.mode = mode;
        this.backspaceListener = backspaceListener;
        this.dismissListener = dismissListener;
        this.shownListener = shownListener;
        windowManager = (WindowManager) anchorView.getContext().getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * A show that was asked for while paused happens here, once, and the flag is cleared first.
     */
    public void resume() {
        active = true;
        if (pendingShow) {
            pendingShow = false;
            show();
        }
    }

    public void pause() {
        active = false;
    }

    /**
     * Changing mode resets the height to the default dimension and rebuilds the icon controller,
     * keeping its tab and readiness. Because lastMode now differs, the next layout pass only
     * records the mode.
     */
    public void setMode(int mode) {
        this.mode = mode;
        if (popupWindow != null && popupWindow.isShowing()) {
            AppUtils.hideSoftInput(getContext(), inputProvider.getEditText().getWindowToken());
        }
        setDefaultHeight();
        swapIconsController();
    }

    // mode 1 is the panel mode
    private boolean isPanelMode() {
        return mode == 1;
    }

    /**
     * Removes the layout listener, hides the popup if it is showing, then releases the icon
     * controller. Call it once createPopup has run.
     */
    public void close() {
        removeLayoutListener();
        hideIfShowing();
        if (iconsController != null) {
            iconsController.release();
        }
    }

    /**
     * @return whether the popup has been hidden
     */
    public boolean hideIfShowing() {
        // Returns true only when the popup was showing; hide() in this class only notifies the
        // dismiss listener, and subclasses add the window dismissal.
        boolean hidden = false;
        if (popupWindow.isShowing()) {
            hide();
            hidden = true;
        }
        return hidden;
    }

    @SuppressLint("NewApi")
    private void removeLayoutListener() {
        // Before API 16 the listener can only be removed through the older
        // removeGlobalOnLayoutListener name.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            anchorView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        } else {
            anchorView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
    }

    private Context getContext() {
        return anchorView.getContext();
    }

    private void setDefaultHeight() {
        setPopupHeight(getContext().getResources().getDimensionPixelSize(R.dimen.emoticons_pager_height));
    }

    private void swapIconsController() {
        // -1 means there was no previous controller, so no tab is selected on the new one.
        int currentTab = -1;
        boolean isReady = false;
        if (iconsController != null) {
            currentTab = iconsController.getCurrentTab();
            isReady = iconsController.isReady();
            iconsController.release();
        }
        iconsController = createIconsController(iconsView);
        // A new controller is prepared only if the old one was ready, so it ends up in the same
        // state.
        if (isReady) {
            iconsController.prepare();
        }
        if (currentTab >= 0) {
            iconsController.selectTab(currentTab);
        }
    }

    @SuppressLint("InflateParams")
    public void createPopup() {
        setDefaultHeight();
        iconsView = LayoutInflater.from(getContext()).inflate(R.layout.icons_container, null);
        // The last argument makes the popup not focusable, so it does not take focus from the
        // app's window while it is shown.
        popupWindow = new PopupWindow(iconsView, WindowManager.LayoutParams.MATCH_PARENT, popupHeight, false);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                hide();
            }
        });
        backspaceButton = (ImageView) iconsView.findViewById(R.id.icons_backspace);
        setupBackspaceButton(backspaceButton);
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // tracks the soft keyboard height and adapts the popup to it
                if (mode != lastMode) {
                    // skip the first layout event after a mode change
                    lastMode = mode;
                } else {
                    // Keyboard height is the screen height minus the bottom of the visible frame;
                    // for example, 1920 minus 1100 gives 820.
                    int screenHeight = getScreenHeight();
                    Rect r = new Rect();
                    // r will be populated with the visible area of the window
                    anchorView.getWindowVisibleDisplayFrame(r);
                    int currentKeyboardHeight = screenHeight - r.bottom;
                    if (lastKeyboardHeight != currentKeyboardHeight) {
                        // A drop of more than 50 pixels in panel mode closes the popup; for
                        // example, going from 820 to 0 closes it.
                        if (lastKeyboardHeight - currentKeyboardHeight > 50 && isPanelMode()) {
                            hide(); // close popup, the keyboard is now closed
                        }
                        lastKeyboardHeight = currentKeyboardHeight;
                        // More than 100 pixels counts as an open keyboard; for example, 820 sets
                        // keyboardOpen and, in panel mode, makes 820 the popup height.
                        if (currentKeyboardHeight > 100) {
                            // keyboard visible
                            keyboardOpen = true;
                            if (isPanelMode()) {
                                // the panel takes the keyboard's height
                                hide();
                                setPopupHeight(currentKeyboardHeight);
                            }
                        } else {
                            // keyboard closed
                            keyboardOpen = false;
                        }
                    }
                }
            }
        };
        // Registered on the anchor's tree; close() removes the same listener object.
        anchorView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        swapIconsController();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private int getScreenHeight() {
        // get the real usable screen height
        int screenHeight;
        Display d = windowManager.getDefaultDisplay();
        // From API 13 the size comes from Display.getSize; older devices use the deprecated
        // getHeight.
        if (DeviceUtils.isApi13OrLater()) {
            Point p = new Point();
            d.getSize(p);
            screenHeight = p.y;
        } else {
            screenHeight = d.getHeight();
        }
        return screenHeight;
    }

    private void setupBackspaceButton(View backspaceButton) {
        final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Needs a non-null backspace listener; none is checked here.
                backspaceListener.onBackspace();
            }
        };
        backspaceButton.setOnClickListener(clickListener);
        // holding the button repeats the backspace
        backspaceButton.setOnTouchListener(new View.OnTouchListener() {
            private Runnable repeater;
            private Handler handler = new Handler();
            // A hold first repeats after 1000 ms and then every 50 ms. Because every event returns
            // false, the view's normal click still fires on release, adding one more backspace.
            private final int initialDelay = 1000;
            private final int repeatDelay = 50;
            private Rect rect;

            {
                repeater = new Runnable() {
                    @Override
                    public void run() {
                        clickListener.onClick(backspaceButton);
                        handler.postDelayed(repeater, repeatDelay);
                    }
                };
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // The rect uses the view's bounds in its parent's coordinates, so the touch
                    // points below are moved into the same space by adding getLeft and getTop.
                    rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                    handler.postDelayed(repeater, initialDelay);
                    break;

                case MotionEvent.ACTION_MOVE:
                    // allow moving within the button activation surface, and cancel the runnable otherwise
                    boolean out = !rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY());
                    if (out) {
                        handler.removeCallbacks(repeater);
                    } else {
                        // A move that stays inside the button keeps the repeat running.
                        return false;
                    }
                // A move outside the button falls through to these cases, which remove the
                // repeater again; removing it twice has no further effect.
                case MotionEvent.ACTION_OUTSIDE:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    handler.removeCallbacks(repeater);
                }
                return false;
            }
        });
    }

    /**
     * Needs createPopup to have built the icon controller.
     */
    public void showIcons() {
        iconsController.prepare();
    }

    /**
     * Only notifies the dismiss listener; subclasses that override it dismiss the window
     * themselves.
     */
    public void hide() {
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    protected final void showKeyboard() {
        AppUtils.showSoftInput2(getContext(), inputProvider.getEditText());
    }

    /**
     * A new height goes straight to the window. If the window is showing, it is resized in place
     * and the content padding is set to the new height.
     */
    private void setPopupHeight(int height) {
        popupHeight = height;
        if (popupWindow != null) {
            popupWindow.setHeight(popupHeight);
            if (popupWindow.isShowing()) {
                // refreshes it
                popupWindow.update(WindowManager.LayoutParams.MATCH_PARENT, popupHeight);
                applyPanelPadding();
            }
        }
    }

    /**
     * Needs createPopup to have found the backspace button.
     */
    protected final void setBackspaceVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        backspaceButton.setVisibility(visibility);
    }

    protected final boolean isKeyboardOpen() {
        return keyboardOpen;
    }

    private void applyPanelPadding() {
        // The original padding is saved only on the first call, so later calls don't save the
        // popup height as the original. For example, original 16 with a height of 600 gives
        // padding 600, and restorePadding brings back 16.
        if (!paddingApplied) {
            savedPaddingBottom = contentView.getPaddingBottom();
            paddingApplied = true;
        }
        contentView.setPadding(contentView.getPaddingLeft(), contentView.getPaddingTop(), contentView.getPaddingRight(), popupHeight);
    }

    /**
     * Clearing the flag lets the next applyPanelPadding save the current padding again.
     */
    private void restorePadding() {
        contentView.setPadding(contentView.getPaddingLeft(), contentView.getPaddingTop(), contentView.getPaddingRight(), savedPaddingBottom);
        paddingApplied = false;
    }

    /**
     * Padding is restored before the dismissal, which then also runs hide() through the window's
     * dismiss listener.
     */
    protected final void dismissPanel() {
        restorePadding();
        popupWindow.dismiss();
    }

    protected final void show() {
        if (!active) {
            // shown once resume() is called
            pendingShow = true;
        } else {
            // The height is set again in case setPopupHeight changed it while the popup was
            // closed.
            popupWindow.setHeight(popupHeight);
            // In panel mode with the keyboard open, the content keeps its original padding.
            // Otherwise, in non-panel mode the keyboard is hidden, and in both modes the content
            // is padded by the popup height.
            if (isKeyboardOpen() && isPanelMode()) {
                restorePadding();
            } else {
                if (!isPanelMode()) {
                    AppUtils.hideSoftInput(getContext(), inputProvider.getEditText().getWindowToken());
                }
                applyPanelPadding();
            }
            popupWindow.showAtLocation(anchorView, Gravity.BOTTOM, 0, 0);
            if (shownListener != null) {
                // notify a little later, once the popup is on screen
                anchorView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        shownListener.onShown();
                    }
                }, 100);
            }
        }
    }

    /**
     * Called on every mode change as well as at creation, with the container inflated in
     * createPopup.
     */
    protected abstract EmojiPanelBase createIconsController(View container);

}
