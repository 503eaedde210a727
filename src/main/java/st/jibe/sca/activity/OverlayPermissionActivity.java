/*
 * Asks the user, on API 23 and later, to grant the permission to draw over other apps before going
 * on to the splash screen. Each resume checks the permission again: if it is no longer needed the
 * splash screen starts, otherwise a dialog that cannot be cancelled asks the user. Granting opens
 * the system overlay settings page for this package, and either declining or lacking such a page
 * records the permission as ignored and continues to the splash screen.
 */
package st.jibe.sca.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import st.jibe.sca.R;
import st.jibe.sca.app.UserPreferences;
import st.jibe.sca.fragments.dialog.DialogHelper;
import st.jibe.sca.power.PermissionChecks;
import st.jibe.sca.util.IntentUtils;

@TargetApi(23)
public class OverlayPermissionActivity
        extends BaseActivity
        implements DialogHelper.DialogListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_activity);
    }

    /**
     * Targets the settings page at this app through a package: URI; when no activity can handle it
     * the check is treated as done.
     */
    private void getSelectedIds() {
        Intent manage = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        manage.setData(Uri.parse("package:" + getPackageName()));

        if (IntentUtils.canResolveIntent(this, manage)) {
            startActivity(manage);
        } else {
            completeOverlayCheck();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs on return from the settings page, so a granted permission is picked up there.
        if (!PermissionChecks.needsOverlayPermission(this)) {
            IntentUtils.startSplashScreen(this);
        } else {
            showPermissionDialog();
        }
    }

    private void showPermissionDialog() {
        String overlayMessage = getString(
                R.string.manage_overlay_permission_dialog_text,
                getString(R.string.app_name));
        Bundle dialogArgs = new Bundle();
        dialogArgs.putInt("titleId", R.string.manage_overlay_permission_dialog_title);
        dialogArgs.putString("message", overlayMessage);
        dialogArgs.putInt("positiveButtonId", R.string.grant);
        dialogArgs.putBoolean("showNegativeButton", true);
        dialogArgs.putInt("negativeButtonId", R.string.cancel);
        // Not cancelable, so the user must choose one of the two buttons.
        dialogArgs.putBoolean("isCancelable", false);
        DialogHelper.showDialog(this, dialogArgs, "overlayPermissionDialog");
    }

    @Override
    public final boolean usesToolbar() {
        return false;
    }

    @Override
    public final boolean usesSwipeBack() {
        return false;
    }

    @Override
    public final void onPositiveClick(String tag) {
        DialogHelper.dismissDialog((ActivityCallbacks) this, tag);
        getSelectedIds();
    }

    @Override
    public final void onNegativeClick(String tag) {
        completeOverlayCheck();
    }

    private void completeOverlayCheck() {
        // Records that the user declined so the request can be skipped later, then continues.
        UserPreferences.setOverlayPermissionIgnored(true);
        IntentUtils.startSplashScreen(this);
    }
}
