/*
 * Holds the app at a permission gate on API 23 and later until PermissionChecks reports success,
 * then starts the splash screen. The check runs once on creation and again from each dialog's
 * positive button; the settings-dialog tag switches the check's second argument to true. Results
 * for request code 1 show a retry dialog after a denial, a settings dialog after a permanent
 * denial, or continue when granted. Declining any dialog closes the whole task.
 */
package st.jibe.sca.activity;

import android.annotation.TargetApi;
import android.os.Bundle;

import st.jibe.sca.R;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.fragments.dialog.DialogHelper;
import st.jibe.sca.power.PermissionChecks;
import st.jibe.sca.power.PermissionDialogs;
import st.jibe.sca.util.IntentUtils;
import st.jibe.sdk.client.permissions.Permissions;

@TargetApi(23)
public class PermissionsActivity
        extends BaseActivity
        implements DialogHelper.DialogListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_activity);
        // If everything is already granted the user goes straight on.
        if (PermissionChecks.checkPermissions(this, false)) {
            IntentUtils.startSplashScreen(this);
        }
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
        // The second argument is true only for the dialog shown after a permanent denial.
        if (PermissionChecks.checkPermissions(this, "permissionsSettingsDialog".equals(tag))) {
            IntentUtils.startSplashScreen(this);
        }
    }

    @Override
    public final void onNegativeClick(String tag) {
        // Removes the task as well as this activity, so the app closes instead of going back.
        finishAndRemoveTask();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 is handled here; other codes go to the base class.
        if (1 != requestCode) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        Permissions.GrantResult grantResult = Permissions.getGrantResult(this, permissions, grantResults);

        switch (grantResult) {
            case GRANTED:
                JibeApplication.getInstance().isStPackage();
                IntentUtils.startSplashScreen(this);
                break;
            case DENIED:
                PermissionDialogs.showRetryDialog(this, "permissionsDialog");
                break;
            case PERMANENTLY_DENIED:
                PermissionDialogs.showSettingsDialog(this, "permissionsSettingsDialog");
                break;
            default:
                // Any other grant result is not expected, so it fails loudly.
                throw new IllegalArgumentException("Unexpected result: " + grantResult);
        }
    }
}
