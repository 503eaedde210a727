/*
 * Fades a set of registered views in and out together and, on KitKat and later, hides or restores
 * the system bars with them. scheduleHide posts message 0 to a HideHandler, which calls
 * fade(false) after three seconds; show removes that message and fades in at once. fade runs one
 * shared Animation on every view, and its listener changes view visibility and the visible flag
 * only when the animation starts or ends. The context is cast to Activity inside those callbacks.
 */
package st.jibe.sca.util.helpers;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

import st.jibe.sca.util.DeviceUtils;

public class VisibilityController {
  private static final String TAG = VisibilityController.class.getCanonicalName();

  private Set<View> views;
  private Handler handler;
  /**
   * Starts true, so the views are assumed visible at first and a first show() does nothing.
   */
  private boolean visible = true;
  /**
   * The animation currently running, if any; one instance is shared by all views.
   */
  private Animation fadeAnimation;
  private Context context;

  public VisibilityController(Context context) {
    this.context = context;
    views = new HashSet<View>();
    // The default Handler constructor binds to the Looper of the constructing thread, so delayed
    // hides run on that thread.
    this.handler = new HideHandler(this);
  }

  public final void addView(View view) {
    views.add(view);
  }

  public final void scheduleHide() {
    // Any pending hide is removed first, so each call restarts the full wait of 3 × 1000 ms.
    handler.removeMessages(0);
    handler.sendEmptyMessageDelayed(0, 3 * DateUtils.SECOND_IN_MILLIS);
  }

  public final void show() {
    handler.removeMessages(0);
    fade(true);
  }

  private void fade(final boolean show) {
    // visible changes only when an animation ends, so during a running fade-out it is still true
    // and a show() returns here without undoing the fade.
    if (visible == show) {
      return;
    }

    if (fadeAnimation != null) {
      // The old listener is detached before cancel, so the cancelled animation's end callback
      // cannot set visible or hide the views.
      fadeAnimation.setAnimationListener(null);
      fadeAnimation.cancel();
    }
    int resFadeId = show ? android.R.anim.fade_in : android.R.anim.fade_out;
    fadeAnimation = AnimationUtils.loadAnimation(context, resFadeId);
    fadeAnimation.setAnimationListener(new Animation.AnimationListener() {

      @Override
      public final void onAnimationStart(Animation animation) {
        if (show) {
          // Views become visible when a fade-in starts so the animation can be seen; a fade-out
          // leaves them visible until it ends, then uses INVISIBLE, which keeps their layout
          // space.
          setElementsVisibility(View.VISIBLE);
          Activity activity = (Activity) context;
          // System bars are restored only when the navigation bar is currently hidden.
          if (DeviceUtils.isKitKatOrLater() && !isNavigationVisible(activity)) {
            showSystemUi(activity);
          }
        }
      }

      @Override
      public final void onAnimationEnd(Animation animation) {
        visible = show;
        if (!show) {
          setElementsVisibility(View.INVISIBLE);
          if (DeviceUtils.isKitKatOrLater()) {
            hideSystemUi((Activity) context);
          }
        }
      }

      @Override
      public final void onAnimationRepeat(Animation animation) {
      }
    });
    startAnimation(fadeAnimation);
  }

  @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
  public static boolean isNavigationVisible(Activity activity) {
    int systemUi = activity.getWindow().getDecorView().getSystemUiVisibility();
    return isNavigationVisible(systemUi);
  }

  @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
  public static boolean isNavigationVisible(int uiVisibility) {
    // The navigation bar counts as visible whenever the HIDE_NAVIGATION bit is clear, whatever the
    // other flags.
    return (uiVisibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0;
  }

  @TargetApi(Build.VERSION_CODES.KITKAT)
  public static void showSystemUi(Activity activity) {
    int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
    // Clears exactly the five flags that hideSystemUi sets and keeps any other flags as they are.
    flags &= ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    flags &= ~View.SYSTEM_UI_FLAG_FULLSCREEN;
    flags &= ~View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
    flags &= ~View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
    flags &= ~View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
    activity.getWindow().getDecorView().setSystemUiVisibility(flags);
  }

  @TargetApi(Build.VERSION_CODES.KITKAT)
  public static void hideSystemUi(Activity activity) {
    int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
    flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
    flags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
    flags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
    flags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
    activity.getWindow().getDecorView().setSystemUiVisibility(flags);
  }

  public static int getStatusBarHeight(Context context) {
    int statusBarHeight = 0;
    // Looks up the framework dimension by name; 0 is returned when the resource is not found.
    int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
    if (resourceId > 0) {
      statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
    }
    return statusBarHeight;
  }

  @SuppressLint("NewApi")
  public static int getNavigationBarHeight(Context context) {
    int navigationBarHeight = 0;
    boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
    boolean hasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
    // A navigation bar is assumed only when the device has neither a permanent menu key nor a
    // hardware home key; otherwise the height is 0 and no resource is looked up.
    boolean hasNavigation = !hasMenuKey && !hasHomeKey;

    if (hasNavigation) {
      int resourceId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
      if (resourceId > 0) {
        navigationBarHeight = context.getResources().getDimensionPixelSize(resourceId);
      }
    }
    return navigationBarHeight;
  }

  private void setElementsVisibility(int visibility) {
    for (View view : views) {
      view.setVisibility(visibility);
    }
  }

  private void startAnimation(Animation animation) {
    for (View view : views) {
      // The same Animation instance is started on each view, so they fade in step and share one
      // listener.
      view.startAnimation(animation);
    }
  }

  private static final class HideHandler extends Handler {

    /**
     * Only a weak reference is kept, so a pending delayed hide does not keep the controller, or
     * the views and context it holds, from being collected.
     */
    private WeakReference<VisibilityController> ownerRef;

    public HideHandler(VisibilityController owner) {
      super();
      this.ownerRef = new WeakReference<VisibilityController>(owner);
    }

    @Override
    public final void handleMessage(Message msg) {
      VisibilityController owner = ownerRef.get();
      // If the controller has been collected, the message is dropped.
      if (owner != null) {
        owner.fade(false);
      }
    }
  }
}
