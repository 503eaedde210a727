/*
 * Shows a permission rationale dialog whose positive button reads either "open settings" or
 * "retry", with a cancel button beside it. Both public methods pass their own message and button
 * resources to showDialog, which fills in the app name, packs the dialog options into a Bundle and
 * hands it to DialogHelper under the caller's tag.
 */
package st.jibe.sca.power;

import android.app.Activity;
import android.os.Bundle;

import st.jibe.sca.R;
import st.jibe.sca.activity.ActivityCallbacks;
import st.jibe.sca.fragments.dialog.DialogHelper;

public final class PermissionDialogs {


    public static void showSettingsDialog(ActivityCallbacks activity, String tag) {
        showDialog(activity, R.string.permissions_rationale_settings_dialog_text, R.string.open_settings, tag);
    }

    public static void showRetryDialog(ActivityCallbacks activity, String tag) {
        showDialog(activity, R.string.permissions_rationale_dialog_text, R.string.retry, tag);
    }

    private static void showDialog(ActivityCallbacks activity, int rationaleResourceId, int positiveButtonId, String tag) {
        // Gets the hosting Activity once, so both string lookups below use its resources.
        Activity android = activity.getActivity();
        String message = android.getString(rationaleResourceId, android.getString(R.string.app_name));
        Bundle args = new Bundle();
        args.putInt("titleId", R.string.permissions_activity_dialog_title);
        args.putString("message", message);
        args.putInt("positiveButtonId", positiveButtonId);
        args.putBoolean("showNegativeButton", true);
        args.putInt("negativeButtonId", R.string.cancel);
        args.putBoolean("isCancelable", false);
        DialogHelper.showDialog(activity, args, tag);
    }

}
