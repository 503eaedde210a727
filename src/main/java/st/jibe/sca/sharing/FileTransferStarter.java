package st.jibe.sca.sharing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import st.jibe.sca.R;
import st.jibe.sca.power.PermissionChecks;
import st.jibe.sca.util.DialogHelper;
import st.jibe.sca.util.helpers.AppUtils;
import st.jibe.sdk.client.utils.DataVolume;

public abstract class FileTransferStarter {
    private static final String TAG = FileTransferStarter.class.getCanonicalName();

    /** the context */
    protected Context context;

    protected enum DialogType {
        UNKNOWN, ACCEPT_REJECT, OVER_WARN_SIZE, OVER_MAX_SIZE, NOT_ENOUGH_SPACE
    }

    public enum SizeCheckResult {
        OVER_MAX, OVER_WARN, OK
    }

    private String filePath;
    private String mimeType;
    private boolean paused;
    private Dialog dialog;
    private DialogType dialogType = DialogType.UNKNOWN;
    private boolean dialogsVisible = true;

    /**
     * Toasts, dialog creation, showing and dismissing are all posted to the main looper so that
     * callers may run on any thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:// Toast
                    Toast.makeText(context, msg.arg1, Toast.LENGTH_SHORT).show();
                    break;
                case 2:// Show over-warn confirmation dialog
                    DialogInterface.OnClickListener listener =
                            (DialogInterface.OnClickListener) msg.obj;
                    Dialog warnDialog = createOverWarnDialog(context, getFilePath(), getFileSize(), listener);
                    setDialog(warnDialog, DialogType.OVER_WARN_SIZE);
                    break;
                case 3:
                    // Only show if a dialog is set
                    if (dialog != null) {
                        final Context context = dialog.getContext();
                        // This checks the starter's own context rather than the dialog's, so the
                        // starter's context must be an Activity whenever the dialog context is
                        // one.
                        if (context instanceof Activity && ((Activity) FileTransferStarter.this.context).isFinishing()) {
                            Log.w(TAG, "Showing of dialog aborted, activity is finishing");
                        } else {
                            dialog.show();
                        }
                    }
                    break;
                case 4:
                    DialogHelper.dismissSafely(dialog);
                    // Clearing the state here keeps it in step with the dismissal on the main
                    // thread.
                    dialog = null;
                    dialogType = DialogType.UNKNOWN;
                    break;
            }
        }
    };

    /**
     * Creates a starter for the given file.
     *
     * @param context the context
     * @param filePath the file path which is being transferred
     * @param mimeType the mime type provided
     */
    protected FileTransferStarter(Context context, String filePath, String mimeType) {
        this.context = context;
        this.filePath = filePath;
        this.mimeType = mimeType;
    }

    /**
     * Returns the size of the sent file
     *
     * @return the size of the sent file
     */
    public abstract long getFileSize();

    /**
     * Returns file path used for FT initialization.
     *
     * @return path to the file which is being transferred
     */
    public final String getFilePath() {
        return filePath;
    }

    /*
     * Returns mime type of the FT.
     *
     * @return the mime type which is being transferred
     */
    public final String getMimeType() {
        return mimeType;
    }

    /**
     * Should be called on a host activity onPause
     */
    public final void onPause() {
        // The paused flag is never reset here, so once set it keeps affecting setDialog and
        // canShowDialog.
        paused = true;
    }

    /**
     * Allows to hide/show the dialogs that can be shown by this provider.
     *
     * @param visible true if dialogs should be made visible
     */
    public final void setDialogVisible(boolean visible) {
        dialogsVisible = visible;

        if (dialog != null) {
            if (dialogsVisible) {
                showOrDefer();
            } else {
                dismissDialog();
            }
        }
    }

    /**
     * Called instead of showing the dialog while the host is paused and the dialog cannot be shown.
     *
     * @param dialogType Type of the dialog that was to be shown
     */
    protected abstract void onDialogAction(DialogType dialogType);

    /**
     * Called on successful start of file transfer
     */
    public abstract void onTransferStart();

    /**
     * Called when transfer is accepted
     */
    public abstract void onAccepted();

    /**
     * Called when transfer is rejected
     */
    public abstract void onRejected();

    /**
     * Posts warn file size transfer confirmation dialog
     *
     * @param onConfirmListener user action confirmation listener
     */
    private void postOverWarnDialog(DialogInterface.OnClickListener onConfirmListener) {
        // Creating and showing the dialog happens on the main thread even when the check runs
        // elsewhere.
        handler.obtainMessage(2, onConfirmListener).sendToTarget();
    }

    /**
     * Dialog warn for client when sending file more than max size
     *
     * @param context app context
     * @param fileName name of selected file
     * @param fileSize size of selected file
     * @return dialog
     */
    public static Dialog createMaxSizeDialog(Context context, String fileName, long fileSize) {
        String txtFileNameSize =
                String.format("\n%1$s (%2$s)",
                        AppUtils.truncate(AppUtils.getFileDisplayName(fileName), 25), DataVolume.a(fileSize));
        String dialogText = context.getString(R.string.exceed_max_file_transfer_size_limit) + txtFileNameSize;
        return new AlertDialog.Builder(context).setTitle(R.string.app_name).setMessage(dialogText)
                .setPositiveButton(R.string.ok, null).setIcon(R.drawable.ic_launcher_on).create();
    }

    /**
     * Dialog warn-confirm for client when about to send file with larger size than expected
     *
     * @param context app context
     * @param fileName name of selected file
     * @param fileSize size of selected file
     * @param listener listener of both dialog buttons
     * @return dialog
     */
    public static Dialog createOverWarnDialog(Context context, String fileName, long fileSize,
            final DialogInterface.OnClickListener listener) {
        return new AlertDialog.Builder(context).setTitle(R.string.app_name)
                .setMessage(context.getString(R.string.file_exceed_warn,
                        AppUtils.truncate(AppUtils.getFileDisplayName(fileName), 25),
                            DataVolume.a(fileSize)))
                .setPositiveButton(R.string.continue_txt, listener).setNegativeButton(R.string.cancel, listener)
                .setIcon(R.drawable.ic_launcher_on).create();
    }

    /**
     * Dismisses dialog in UI thread and sets it to null.
     */
    private void dismissDialog() {
        handler.sendEmptyMessage(4);
    }

    /**
     * Reports the dialog through onDialogAction if it cannot be shown, shows it on the UI thread otherwise
     */
    private void showOrDefer() {
        // When canShowDialog is true, the dialog is reported to the subclass instead of being
        // shown, while paused and an overlay permission is needed.
        if (canShowDialog()) {
            onDialogAction(dialogType);
        } else {
            handler.sendEmptyMessage(3);
        }
    }

    protected final void setDialog(Dialog dialog, DialogType type) {
        // Prepare the dialog if it is supplied while the host is paused
        if (paused)
            DialogHelper.prepare(dialog);

        this.dialog = dialog;
        this.dialogType = type;

        // Show now if provider required it to be visible
        if (dialogsVisible)
            showOrDefer();
    }

    /**
     * Used to dismiss pending dialog, used mainly in DialogClickListeners
     */
    protected final void cancelPendingDialog() {
        // Removing the pending show first keeps a queued message from showing a dialog that is
        // being cancelled.
        handler.removeMessages(3);

        // A showing dialog is dismissed on the main thread, which also clears the state; otherwise
        // the state is cleared right away.
        if (dialog != null && dialog.isShowing()) {
            dismissDialog();
        } else {
            dialog = null;
            dialogType = DialogType.UNKNOWN;
        }
    }

    /**
     * Checks if file size does not exceed limits and starts transfer in such case.
     *
     * Presents dialogs and asks for user action when required.
     */
    protected final void validateFileSize() {
        final long fileSize = getFileSize();
        final SizeCheckResult result = checkFileSize(fileSize);

        switch (result) {
            case OVER_MAX:
                rejectTooLarge();
                break;

            case OVER_WARN:
                promptOverWarn();
                break;

            default:
                proceed();
                break;
        }
    }

    /**
     * Checks whether the limits are not exceeded
     *
     * @param fileSize
     *            file size to check
     * @return enum value identifying check result
     */
    public static SizeCheckResult checkFileSize(long fileSize) {
        // Max is checked before warn, so a size over both is rejected outright.
        if (FileSizeUtils.exceedsMaxSize(fileSize)) {
            return SizeCheckResult.OVER_MAX;
        } else if (FileSizeUtils.exceedsWarnSize(fileSize)) {
            return SizeCheckResult.OVER_WARN;
        } else {
            return SizeCheckResult.OK;
        }
    }

    /**
     * Prompts user if he wants to continue sending of file, calls onAccepted in such case
     */
    private void promptOverWarn() {
        postOverWarnDialog(new DialogClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                super.onClick(dialog, which);

                if (which == Dialog.BUTTON_POSITIVE) {
                    // Any button other than positive, including cancel, counts as a rejection.
                    onAccepted();
                } else {
                    onRejected();
                }
            }
        });
    }

    /**
     * Rejects sending of file larger than maximum size, displays toast alert instead.
     */
    private void rejectTooLarge() {
        Log.w(TAG, "Rejecting FT due to too large file");
        onRejected();
        showToast(R.string.file_too_large);
    }

    /**
     * Called when file size is fit
     */
    private void proceed() {
        onAccepted();
    }

    private boolean canShowDialog() {
        return paused && PermissionChecks.needsOverlayPermission(context);
    }

    /**
     * Shows toast alert on the UI thread
     *
     * @param toastMsgId id of toast message to show
     */
    protected final void showToast(int toastMsgId) {
        handler.obtainMessage(1, toastMsgId, 0).sendToTarget();
    }

    protected abstract class DialogClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Subclasses must call super so the pending dialog is cleared before their own
            // handling.
            cancelPendingDialog();
        }
    }
}
