/*
 * Both public methods go through showErrorDialog, which builds a DialogHelper bundle with a fixed
 * title id and a formatted message string. Each uses its own tag, so a listening activity can tell
 * the two apart and dismissDialog can close either one.
 */
package st.jibe.sca.fragments.dialogs;

import android.os.Bundle;

import st.jibe.sca.R;
import st.jibe.sca.activity.ActivityCallbacks;
import st.jibe.sca.fragments.dialog.DialogHelper;

/**
 * The error dialogs a screen shows when it cannot work with the app's services.
 */
public final class FragmentDialogHelper {

    private FragmentDialogHelper() {
    }

    /**
     * The services a screen waits for did not all connect in time.
     */
    public static void showNoServicesDialog(ActivityCallbacks host) {
        showErrorDialog(host, R.string.no_services_dialog_message, "noServicesDialog");
    }

    /**
     * The screen needs the service connection it has not got yet.
     */
    public static void showNotConnectedDialog(ActivityCallbacks host) {
        showErrorDialog(host, R.string.not_connected_dialog_message, "notConnectedDialog");
    }

    private static void showErrorDialog(ActivityCallbacks host, int messageId, String tag) {
        String appName = host.getActivity().getString(R.string.app_name);
        Bundle args = new Bundle();
        args.putInt("titleId", R.string.dialog_oops_title);
        // The message resource is formatted with the app name as its argument. Passing it as
        // "message" rather than an id lets readText use it directly, since a string wins over an
        // id.
        args.putString("message", host.getActivity().getString(messageId, appName));
        DialogHelper.showDialog(host, args, tag);
    }
}
