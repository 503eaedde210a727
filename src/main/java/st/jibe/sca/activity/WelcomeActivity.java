/*
 * Shows the welcome screen and starts signup. A bundled raw video named welcome_video plays in a
 * loop if it exists and has not already failed; otherwise a static layout is shown.
 * Accept/continue goes straight to the permission check on devices with runtime permissions, or
 * else through a disclosure dialog first. After permissions pass and the network is up, it
 * connects SignupService and shows a progress dialog. The connect callback starts signup. Success
 * posts message 3, which opens the default SMS notice and finishes this screen. Failures post 2 to
 * hide the progress dialog, plus 1 or 0 depending on the network.
 */
package st.jibe.sca.activity;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.VideoView;

import st.jibe.sca.R;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.fragments.dialog.DialogHelper;
import st.jibe.sca.fragments.dialogs.ProgressDialogs;
import st.jibe.sca.power.PermissionChecks;
import st.jibe.sca.power.PermissionDialogs;
import st.jibe.sca.util.Analytics;
import st.jibe.sca.util.DeviceUtils;
import st.jibe.sca.util.helpers.AppUtils;
import st.jibe.sdk.client.JibeServiceException;
import st.jibe.sdk.client.JibeServiceListener;
import st.jibe.sdk.client.permissions.Permissions;
import st.jibe.sdk.client.signup.SignupService;

/**
 * Welcome screen.
 * If video resource available, it is played. Otherwise, static view is shown.
 */
public class WelcomeActivity extends BaseActivity implements
        MediaPlayer.OnPreparedListener,
        DialogHelper.DialogListener,

        // signup service connection
        JibeServiceListener
{
    private static final String TAG = WelcomeActivity.class.getCanonicalName();

    /**
     * Stays null when the static layout is used, so every lifecycle method checks it first.
     */
    private VideoView videoView;

    /**
     * A new instance is created on each connect attempt; it is null until the first attempt.
     */
    private SignupService signupService;

    @Override
    public final boolean allowsBackNavigation() {
        return false;
    }

    @Override
    public final boolean isFullScreen() {
        return false;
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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the video resource is not present, the system won't complain, but the URI won't find it.
        int identifier = getResources().getIdentifier("welcome_video", "raw", getPackageName());
        // getIdentifier returns 0 when no raw resource of that name exists, and that turns the
        // video off below.
        boolean tryPlayVideo = true;

        // skip the video if it is missing or has already failed
        Intent intent = getIntent();
        if (intent != null) {
            int flags = intent.getFlags();
            // This flag doubles as a marker. The error handler relaunches with it set, so the next
            // onCreate sees it and falls back to the static layout instead of failing again.
            // Example: the first launch has the flag clear, the video errors, and the relaunch has
            // the flag set, so tryPlayVideo becomes false.
            int videoFailed = Intent.FLAG_ACTIVITY_NO_ANIMATION;
            if (identifier <= 0 || (flags & videoFailed) != 0) {
                tryPlayVideo = false;
            }
        }

        if (tryPlayVideo) {
            setContentView(R.layout.welcome_video);
            videoView = (VideoView) findViewById(R.id.video);
            videoView.setOnPreparedListener(this);
            getWindow().setFormat(PixelFormat.TRANSLUCENT);
            videoView.setMediaController(null);
            // The android.resource URI built from the package name and the numeric resource ID
            // addresses the raw video.
            Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + identifier);
            videoView.setVideoURI(uri);

            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.e(TAG, "Cannot play video. Error code: " + what + ", extra: " + extra);
                    // we will get such an error if the video resource is not present
                    boolean reloaded = false;
                    // simply relaunch Activity with a flag that we failed to play the video
                    Intent intent = getIntent();
                    // Calling overridePendingTransition(0, 0) both before finish and after the
                    // restart hides the swap to the static layout.
                    if (intent != null) {
                        // hide animation
                        overridePendingTransition(0, 0);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);   // also marks that the video failed
                        finish();
                        // reset animation
                        overridePendingTransition(0, 0);
                        startActivity(intent);
                        reloaded = true;
                    }
                    // True tells the player the error was handled. It stays false only when there
                    // is no intent to relaunch, which leaves the VideoView's default error
                    // handling in effect.
                    return reloaded;
                }
            });

            // This replaces the activity itself as the prepared listener set above; either way the
            // video loops.
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.setLooping(true);
                }
            });

        } else {
            setContentView(R.layout.welcome);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Message 2 hides any progress dialog when the screen is left mid-signup.
        postEmptyMessage(2);
        if (videoView != null) {
            videoView.pause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (videoView != null) {
            // Playback is fully stopped here and restarted in onStart, and only paused and resumed
            // across onPause/onResume.
            videoView.stopPlayback();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The disconnect helper acts only if the service is connected, so it is safe when signup
        // was never started.
        disconnectSignupService();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (videoView != null) {
            videoView.start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (videoView != null) {
            videoView.resume();
        }
    }

    /**
     * Handles the terms link and the accept/continue button. On devices with runtime permissions
     * the disclosure dialog is skipped and the check runs with false, meaning it was not triggered
     * from the permissions dialog.
     */
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.view_terms:
                openTerms();
                break;

            case R.id.accept_continue:

                // "Accept", "Continue" button
                if (DeviceUtils.supportsRuntimePermissions()) {
                    acceptDisclosure(false);
                } else {
                    // Show a disclosure dialog first
                    showDisclosureDialog();
                }

                break;
        }
    }


    /**
     * Handles all messages
     *
     * @param msg message
     */
    @Override
    public final void dispatchMessage(Message msg) {
        super.dispatchMessage(msg);
        // Unknown codes fall through to the default branch and are ignored after the base class
        // has seen them.
        switch (msg.what) {

            case 0: // no network
                showNoNetworkDialog();
                break;

            case 1: // service timeout
                showTimeoutDialog();
                break;

            case 2: // hide progress dialog
                ProgressDialogs.hide((ActivityCallbacks) this);
                break;

            case 3: // open default SMS notice
                openDefaultSmsNotice();
                break;

            default:
                break;
        }
    }

    private void showNoNetworkDialog() {
        Bundle args = new Bundle();
        String message = getString(R.string.welcome_no_network_connection,
                getString(R.string.app_name));
        args.putInt("titleId", R.string.dialog_oops_title);
        args.putString("message", message);
        DialogHelper.showDialog(this, args);
    }

    private void showTimeoutDialog() {
        // The timeout dialog is shown either way; this log only marks the case where the service
        // connection never came up.
        if (!isSignupConnected()) {
            Log.e(TAG, "Failed to start signup as the service connection failed!");
        }
        Bundle args = new Bundle();
        args.putInt("titleId", R.string.dialog_oops_title);
        args.putInt("messageId", R.string.welcome_timeout);
        DialogHelper.showDialog(this, args);
    }

    private void openTerms() {
        Analytics.logEvent("signup_terms_shown");
        // No title extra is passed, so WebPageActivity hides its action bar for the terms page.
        Intent intent = new Intent(this, WebPageActivity.class);
        intent.putExtra(WebPageActivity.EXTRA_URL, getString(R.string.terms_url));
        startActivity(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.setLooping(true);
    }

    private boolean connectSignupService() {
        // The activity is both the context and the service listener, so the handleService
        // callbacks below receive this connection's events.
        signupService = new SignupService(this, this);
        boolean success = signupService.connect();
        // When false, startSignupFlow skips the progress dialog.
        return success;
    }

    private boolean isSignupConnected() {
        return signupService != null && signupService.isConnected();
    }

    private void disconnectSignupService() {
        if (signupService != null && signupService.isConnected()) {
            signupService.disconnect();
        }
    }

    // SignupService callbacks

    @Override
    public void handleServiceConnected(String serviceName) {
        // Only callbacks for SignupService are acted on; other service names are ignored.
        if (serviceName.equals(SignupService.class.getName())) {
            try {
                signupService.startSignup(signupListener);
            } catch (JibeServiceException e) {
                Log.e(TAG, "Unable to sign up", e);
                // An exception while starting signup takes the same failure path as a failed
                // connect.
                handleConnectFailure(ConnectFailedReason.INTERNAL_ERROR);
            }
        }
    }

    @Override
    public void handleServiceDisconnected(String serviceName) {
    }

    @Override
    public void handleServiceConnectFailed(String serviceName, ConnectFailedReason reason) {
        if (serviceName.equals(SignupService.class.getName())) {
            handleConnectFailure(reason);
        }
    }

    private void handleConnectFailure(ConnectFailedReason reason) {
        // The progress dialog is always hidden first. USER_CANCELED then shows nothing. Any other
        // reason shows the timeout dialog when the network is connected and the no-network dialog
        // when it is not.
        postEmptyMessage(2);
        switch (reason) {
            case USER_CANCELED:
                break;
            default:
                if (AppUtils.isNetworkConnected(this)) {
                    postEmptyMessage(1);
                } else {
                    postEmptyMessage(0);
                }
                break;
        }
    }

    private final SignupService.Listener signupListener = new SignupService.Listener() {
        @Override
        public void onAuthenticationSuccess() {
            // Success hands off to openDefaultSmsNotice through message 3.
            postEmptyMessage(3);
        }

        @Override
        public void onAuthenticationFailure(ConnectFailedReason reason) {
            handleConnectFailure(reason);
        }
    };

    private void showDisclosureDialog() {
        Bundle args = new Bundle();
        final String message = getString(R.string.disclosure_message, getString(R.string.app_name));
        args.putInt("titleId", R.string.disclosure_title);
        args.putString("message", message);
        args.putInt("positiveButtonId", R.string.label_accept);
        args.putBoolean("showNegativeButton", true);
        args.putInt("negativeButtonId", R.string.label_decline);
        // The tag "disclosureDialog" is what onPositiveClick matches to continue into
        // acceptDisclosure.
        DialogHelper.showDialog(this, args, "disclosureDialog");

}

private void startSignupFlow() {
    // The network is checked before connecting. The progress dialog appears only after a
    // successful connect call and is later hidden by message 2 or by openDefaultSmsNotice.
    if (!AppUtils.isNetworkConnected(this)) {
        showNoNetworkDialog();
    } else {
        boolean connected = connectSignupService();
        if (connected) {
            ProgressDialogs.show(this, R.string.please_wait);
        }
    }
}

private void openDefaultSmsNotice() {
    ProgressDialogs.hide((ActivityCallbacks) this);
    Intent openDefaultSmsNoticeIntent = new Intent(this, DefaultSmsNoticeActivity.class);
    // Because of finish() below, the default SMS notice replaces this screen, and the zero
    // transition makes the switch without animation.
    openDefaultSmsNoticeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(openDefaultSmsNoticeIntent);
    overridePendingTransition(0, 0);
    finish();
}

/**
 * Callback used to receive notification when a dialog's positive button
 * has been clicked.
 *
 * @param dialogTag Fragment tag
 */
@Override
public final void onPositiveClick(String dialogTag) {
    // Both the disclosure dialog and the permissions retry/settings dialogs continue here; the
    // flag tells PermissionChecks which dialog the call came from.
    boolean isPermissionsDialog = "permissionsDialog".equals(dialogTag);
    if ("disclosureDialog".equals(dialogTag) || isPermissionsDialog) {
        acceptDisclosure(isPermissionsDialog);
    }
}

private void acceptDisclosure(boolean isPermissionsDialog) {
    // When the check returns false, signup is not started from this method.
    if (PermissionChecks.checkPermissions(this, isPermissionsDialog)) {
        // Indicate that the user has been shown the disclosure and has accepted
        JibeApplication.getInstance().isStPackage();

        startSignupFlow();
    }
}

/**
 * Callback used to receive notification when a dialog's negative button
 * has been clicked.
 *
 * @param dialogTag Fragment tag
 */
@Override
public final void onNegativeClick(String dialogTag) {
    // A negative click on the disclosure dialog does nothing and leaves the user on the welcome
    // screen; only refusing the permissions dialog closes it.
    if ("permissionsDialog".equals(dialogTag)) {
        // Permissions are required to proceed
        finish();
    }
}

@Override
public void onRequestPermissionsResult(int requestCode, String[] permissions,
        int[] grantResults) {
    // Only request code 1 is handled here; other codes go to the base class.
    if (1 != requestCode) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    } else {
        Permissions.GrantResult result =
                Permissions.getGrantResult(this, permissions, grantResults);
        switch (result) {
            case GRANTED:
                // All required permissions have been granted

                // Indicate that the user has been shown the disclosure and has accepted
                JibeApplication.getInstance().isStPackage();

                startSignupFlow();
                break;

            case DENIED:
                // Both follow-up dialogs use the tag "permissionsDialog", so a positive click
                // re-runs acceptDisclosure(true) and a negative click finishes the activity.
                PermissionDialogs.showRetryDialog(this, "permissionsDialog");
                break;

            case PERMANENTLY_DENIED:
                PermissionDialogs.showSettingsDialog(this, "permissionsDialog");
                break;

            default:
                // Any other grant result is treated as a programming error.
                throw new IllegalArgumentException("Unexpected result: " + result);
        }
    }
}
}
