/*
 * Shows an image-share chooser during a call, gets an image from the camera or the gallery, and
 * hands it to InCallService. onCreate shows dialog 0, and a choice there starts either camera
 * capture or gallery picking, whose result arrives in onActivityResult. Gallery URIs go straight
 * to ShareHandler, while camera results are first loaded through CameraCapture's loader into
 * onLoadComplete. ShareHandler reports back through onShareReady, which starts the service and
 * finishes. When the activity is launched for a phone call, a call-state listener finishes it once
 * the call goes idle.
 */
package st.jibe.sca.activity.share;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.util.List;

import st.jibe.sca.R;
import st.jibe.sca.activity.ActivityCallbacks;
import st.jibe.sca.activity.BaseActivity;
import st.jibe.sca.activity.capture.CameraCapture;
import st.jibe.sca.fragments.dialogs.ProgressDialogs;
import st.jibe.sca.service.InCallService;
import st.jibe.sca.share.ShareHandler;

public class InCallShareActivity extends BaseActivity implements Loader.OnLoadCompleteListener, ShareHandler.ShareResultListener {
    /**
     * The pending camera capture: set when the camera option is picked, and cleared once its load
     * result has been handled.
     */
    private CameraCapture imageCaptureTask;
    private ShareHandler shareHandler;

    /**
     * Every state other than idle is ignored, so the screen stays open while the call is ringing
     * or off-hook.
     */
    private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, java.lang.String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onLoadComplete(Loader loader, Object data) {
        // The loader's data is expected to be a CaptureResult, and a null result is treated as a
        // capture failure.
        handleCaptureResult((CameraCapture.CaptureResult) data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The listener is registered only for phone calls, and onDestroy checks the same extra, so
        // registration and removal stay paired.
        if (isPhoneCall()) {
            startPhoneStateListener();
        }

        shareHandler = new ShareHandler(this, this);
        showDialog(0);
        // Restores the capture output URI saved in onSaveInstanceState, so a camera result that
        // arrives after the activity was recreated can still be loaded.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("EXTRA_IMAGE_CAPTURE_URI")) {
                Uri uri = savedInstanceState.getParcelable("EXTRA_IMAGE_CAPTURE_URI");
                imageCaptureTask = new CameraCapture(uri);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 0:
                // The ids of the dialog's items, 0 and 1, are the which values handled in the
                // click listener below.
                return getSelectedIds();
        }
        return super.onCreateDialog(id);
    }
    
    private Dialog getSelectedIds() {
        DialogInterface.OnClickListener actionHandler = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Choice 0 starts camera capture and keeps the returned task for the later result;
                // choice 1 opens the gallery with request code 1.
                dialog.dismiss();
                switch (which) {
                    case 0:
                        imageCaptureTask = ShareActions.captureImage(InCallShareActivity.this);
                        break;

                    case 1:
                        ShareActions.pickImagesFromGallery(InCallShareActivity.this, 1);
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        };

        String displayName = getIntent().getStringExtra("jibe.intent.extra.displayName");
        // The camera defaults to enabled when the extra is absent, and the value becomes the
        // camera item's enabled flag.
        boolean enableCamera = getIntent().getBooleanExtra("jibe.intent.extra.enableCamera", true);
        Dialog dialog = ShareDialogs.createImageShareDialog(this, actionHandler, cancelListener, enableCamera, displayName);
        // Touches outside the dialog do not cancel it, so only an explicit cancel such as back
        // reaches cancelListener and finishes the activity.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    private boolean isPhoneCall() {
        return getIntent().getBooleanExtra("jibe.isPhoneCall", false);
    }
    
    private void startPhoneStateListener() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than OK, including the user backing out of the camera or the gallery,
        // closes the activity.
        if (resultCode != Activity.RESULT_OK) {
            finish();
        } else {
            switch (requestCode) {
                case 1:
                    shareHandler.handleUri(data.getData());
                    break;
                case 2:
                    shareHandler.handleIntent(data);
                    break;
                case 3:
                    // The progress dialog stays up until handleCaptureResult dismisses it.
                    ProgressDialogs.showProgress(this, R.string.image_progress);
                    imageCaptureTask.startLoader(this, this);
                    break;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved only while a capture is pending with a known output URI; onCreate reads this key
        // back.
        if (imageCaptureTask != null && imageCaptureTask.getOutputUri() != null) {
            outState.putParcelable("EXTRA_IMAGE_CAPTURE_URI", imageCaptureTask.getOutputUri());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // Pending share work, the call-state listener and any capture loader are all released
        // before the activity goes away.
        shareHandler.cancelAll();
        if (isPhoneCall()) {
            stopPhoneStateListener();
        }
        if (imageCaptureTask != null) {
            imageCaptureTask.cancelLoader();
        }
        super.onDestroy();
    }
    
    private void stopPhoneStateListener() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
    }

    private void handleCaptureResult(CameraCapture.CaptureResult result) {
        ProgressDialogs.dismissProgress((ActivityCallbacks) this);
        // A missing result or URI shows an error toast and closes the activity; in both cases the
        // task is cleared afterwards.
        if (result != null && result.uri != null) {
            shareHandler.handleUri(result.uri);
        } else {
            Toast.makeText(this, R.string.image_capture_error, Toast.LENGTH_SHORT).show();
            finish();
        }
        imageCaptureTask = null;
    }

    @Override
    public void onShareReady(List<ShareHelperResult> result) {
        if (result != null && !result.isEmpty()) {
            // Only the first result is forwarded. The launching intent's extras are copied, so the
            // service gets the same context, such as the display name and the call flag. A null or
            // empty list just closes the activity.
            Intent share = new Intent("st.jibe.sca.intent.action.START_IMAGE_SHARE");
            share.putExtras(getIntent().getExtras());
            share.putExtra(ShareHelperResult.EXTRA_SHARE_DATA, result.get(0));
            share.setClass(this, InCallService.class);
            startService(share);
            finish();
        } else {
            finish();
        }
    }
}
