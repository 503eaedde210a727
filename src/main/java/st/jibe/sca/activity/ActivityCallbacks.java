package st.jibe.sca.activity;

import android.app.Activity;
import android.os.Message;
import android.support.v4.app.FragmentManager;

import st.jibe.sca.app.ServiceInfo;

/**
 * Overridable screen callbacks of the application's activities.
 */
public interface ActivityCallbacks {

    /**
     * @return the activity
     */
    Activity getActivity();

    /**
     * Handles all messages
     *
     * @param msg message
     */
    void dispatchMessage(Message msg);

    /**
     * @return true if back navigation should be enabled
     */
    boolean allowsBackNavigation();

    /**
     * @return true if the drawer should be enabled
     */
    boolean isDrawerEnabled();

    /**
     * @return true if the toolbar should be visible
     */
    boolean isToolbarVisible();

    /**
     * @return true if the toolbar should always be visible and in place
     */
    boolean usesToolbar();

    /**
     * Gets the support fragment manager
     * @return n
     */
    FragmentManager getFragmentManagerCompat();

    /**
     * Gets the screen tag for the current screen.
     * @return String
     */
    String getScreenTag();

    /**
     * Returns whether the screen should be fullscreen or not
     *
     * @return true if full screen (i.e. status bar is hidden) and false if status bar should be displayed
     */
    boolean isFullScreen();

    /**
     * Returns whether the status bar should be hidden or not.
     * @return true if the status bar should be hidden
     */
    boolean isStatusBarHidden();

    /**
     * Returns whether swipe back is used for navigation or not
     * @return true if using swipe back and false otherwise
     */
    boolean usesSwipeBack();

    /**
     * Handles the service information.
     * @param serviceInfo service information
     */
    void onServiceInfo(ServiceInfo serviceInfo);
}
