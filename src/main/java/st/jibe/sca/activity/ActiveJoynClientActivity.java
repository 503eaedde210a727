/*
 * Shows a non-cancelable dialog with a single button; pressing it clears the joyn settings and
 * opens a settings intent that the caller supplied. The intent arrives in the launching intent's
 * extras under the key written by createArguments, and it is kept in the saved state when the
 * activity is recreated. If the intent is missing, the click only logs and the activity does not
 * finish. The toolbar, full-screen, back, status bar and swipe-back hooks all return false.
 */
package st.jibe.sca.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import st.jibe.sca.R;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.fragments.dialog.DialogHelper;

public class ActiveJoynClientActivity extends BaseActivity implements DialogHelper.DialogListener {

    private static final String TAG = ActiveJoynClientActivity.class.getCanonicalName();

    /**
     * Prefixed with the class name so it does not clash with other extras; createArguments,
     * onSaveInstanceState and restoreState all use this key.
     */
    private static final String SETTINGS_INTENT_KEY = TAG + ".settingsActivityIntent";

    /**
     * Stays null until restoreState finds it, and onPositiveClick checks it for null.
     */
    private Intent settingsActivityIntent = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_activity);
        final Intent mainIntent = getIntent();
        // The launching extras and a saved bundle share the same key, so restoreState reads both;
        // a fresh launch uses the intent, and a recreation uses the saved bundle.
        if (savedInstanceState == null) {
            // Restore from intent extras
            readIntentExtras(mainIntent);
        } else {
            restoreState(savedInstanceState);
        }

        // The dialog is requested on every onCreate, including after recreation.
        showDialog();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        outState.putParcelable(SETTINGS_INTENT_KEY, settingsActivityIntent);

        super.onSaveInstanceState(outState);
    }

    /**
     * Reads data coming from intent extras.
     *
     * @param intent The intent to be read
     */
    private void readIntentExtras(final Intent intent) {
        if (intent != null) {
            restoreState(intent.getExtras());
        }
    }

    /**
     * Restores state from a bundle object. Used when creating activity is launched with
     * non-null savedInstanceState.
     *
     * @param state The bundle to get data from
     */
    private void restoreState(final Bundle state) {
        if (state == null) {
            return;
        }

        // A missing key yields null, which onPositiveClick treats as having nothing to launch.
        settingsActivityIntent = (Intent) state.getParcelable(SETTINGS_INTENT_KEY);
    }

    private void showDialog() {
        final Bundle args = new Bundle();
        args.putInt("titleId", R.string.other_joyn_client_dialog_title);
        args.putInt("messageId", R.string.other_joyn_client_dialog_message);
        args.putInt("positiveButtonId", R.string.other_joyn_client_dialog_button);
        // Not cancelable, so the positive button is the only way to act on the dialog.
        args.putBoolean("isCancelable", false);
        DialogHelper.showDialog(this, args);
    }

    @Override
    public final void onPositiveClick(final String dialogTag) {
        // Settings are cleared before the null check, so they are cleared even when no settings
        // intent can be launched.
        JibeApplication.getInstance().clearJoynSettings();

        if (settingsActivityIntent == null) {
            Log.w(TAG, "Unable to retrieve settings activity information");
        } else {
            try {
                startActivity(settingsActivityIntent);
            } catch (final ActivityNotFoundException exception) {
                Log.w(TAG, "Unable to launch settings activity: " + settingsActivityIntent);
            }
            // Reached whenever the intent is non-null, so the activity finishes even if the launch
            // throws ActivityNotFoundException.
            finish();
        }
    }

    @Override
    public final void onDialogDismissed(final String dialogTag) {
    }

    /**
     * Builds the extras a caller must put on the launching intent; restoreState reads them back
     * under the same key.
     */
    public static Bundle createArguments(final Intent settingsIntent) {
        final Bundle args = new Bundle();
        args.putParcelable(SETTINGS_INTENT_KEY, settingsIntent);
        return args;
    }

    /**
     * Every look-and-navigation hook below returns false, so this screen has no toolbar, is not
     * full screen, disallows back navigation and swipe-back, and leaves the status bar shown.
     */
    @Override
    public final boolean usesToolbar() {
        return false;
    }

    @Override
    public final boolean isFullScreen() {
        return false;
    }

    @Override
    public final boolean allowsBackNavigation() {
        return false;
    }

    @Override
    public final boolean isStatusBarHidden() {
        return false;
    }

    @Override
    public final boolean isToolbarVisible() {
        return false;
    }

    @Override
    public final boolean usesSwipeBack() {
        return false;
    }
}
