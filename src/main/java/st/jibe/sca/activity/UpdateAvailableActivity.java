/*
 * Shows a non-cancelable update dialog whose title, message, URL and forced flag come from the
 * launching intent's extras. Accepting clears the application's stored update extras and opens the
 * URL in a viewer; declining clears them and restarts at the splash screen. When the update is
 * forced, accepting opens the URL and then kills the process, and declining kills it at once.
 */
package st.jibe.sca.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;

import st.jibe.sca.R;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.fragments.dialog.DialogHelper;
import st.jibe.sca.util.IntentUtils;

public class UpdateAvailableActivity extends BaseActivity implements DialogHelper.DialogListener {

    private static final String TAG = UpdateAvailableActivity.class.getCanonicalName();
    private String updateUrl;
    private boolean forcedUpdate;
    private String dialogTitle;
    private String dialogMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.generic_activity);

        readIntentExtras(getIntent());
        showUpdateDialog();
    }

    private void readIntentExtras(Intent intent) {
        forcedUpdate = intent.getBooleanExtra("jibe.intent.extra.forcedUpdate", false);
        updateUrl = intent.getStringExtra("jibe.intent.extra.updateUrl");
        dialogTitle = intent.getStringExtra("jibe.intent.extra.dialogTitle");
        dialogMessage = intent.getStringExtra("jibe.intent.extra.dialogMessage");
    }

    private void showUpdateDialog() {

        Bundle bundle = new Bundle();
        bundle.putString("title", dialogTitle);
        bundle.putString("message", dialogMessage);

        bundle.putInt("positiveButtonId", R.string.update_dialog_accept);
        bundle.putBoolean("showNegativeButton", true);
        bundle.putInt("negativeButtonId", R.string.update_dialog_decline);

        // Without cancel, the dialog can only be closed through one of its two buttons.
        bundle.putBoolean("isCancelable", false);
        DialogHelper.showDialog(this, bundle);
    }

    @Override
    public boolean usesToolbar() {
        return false;
    }

    @Override
    public boolean isFullScreen() {
        return false;
    }

    @Override
    public boolean allowsBackNavigation() {
        return false;
    }

    @Override
    public boolean usesSwipeBack() {
        return false;
    }

    @Override
    public boolean isStatusBarHidden() {
        return false;
    }

    private void openUpdateUrl() {
        JibeApplication.getInstance().setUpdateExtras(null);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl));
        startActivity(intent);

        // The viewer is started before this check, so a forced update still opens the URL before
        // the process is killed; otherwise only this activity finishes.
        if (!exitIfForced()) {
            finish();
        }
    }

    private void restartApp() {
        // A forced decline kills the process without clearing the update extras; otherwise the
        // extras are cleared and the app starts over from the splash screen.
        if (!exitIfForced()) {
            JibeApplication.getInstance().setUpdateExtras(null);
            IntentUtils.startSplashScreen(this);
        }
    }

    /**
     * Returns true only when forcedUpdate is set, after sending the kill signal to this process;
     * false means nothing was done.
     */
    private boolean exitIfForced() {

        boolean exit = false;
        if (forcedUpdate) {
            // A forced update closes the app.
            Process.sendSignal(Process.myPid(), Process.SIGNAL_KILL);
            exit = true;
        }

        return exit;
    }

    @Override
    public void onPositiveClick(String tag) {
        openUpdateUrl();
    }

    @Override
    public void onNegativeClick(String tag) {
        restartApp();
    }

}
