/*
 * Handles one incoming file transfer on top of FileTransferStarter, which supplies the context,
 * the dialog handling and validateFileSize. The flow: initialize copies the announced size, then
 * onTransferStart, or the accept button of showConfirmation, runs validateFileSize. The overrides
 * onAccepted, onRejected and onDialogAction are the superclass's hooks for the decision. Accepting
 * and rejecting both pass through the overridable acceptRequest and rejectRequest, which call
 * CommunicationManager. onTransferStateChanged is a separate static hook for a transfer that has
 * finished.
 */
package st.jibe.sca.sharing;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import st.jibe.sca.R;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.jsc.dataprovider.history.model.FileTransferItem;
import st.jibe.sca.manager.CommunicationManager;
import st.jibe.sca.util.MediaUtils;
import st.jibe.sca.util.contact.ContactInfo;
import st.jibe.sca.util.notification.FileSizeWarningNotifier;
import st.jibe.sca.util.notification.ReceiveTransferNotifier;

/**
 * Receives a file someone sends: accepts it at once, after the size checks, or after the user
 * agreed, or rejects it. When the user cannot be asked (the host is paused), the request, or the
 * size warning of a large file, is posted as a notification with accept and reject actions instead.
 */
public class FileTransferTask extends FileTransferStarter {

    private final FileTransferItem item;
    private final HistoryItemListener listener;
    /**
     * Zero until initialize runs, and getFileSize reports this field, so initialize must come
     * before any size check.
     */
    private long fileSize;

    public FileTransferTask(Context context, FileTransferItem item) {
        this(context, item, null);
    }

    /**
     * @param listener told of the item once the user accepted it, or null
     */
    public FileTransferTask(Context context, FileTransferItem item, HistoryItemListener listener) {
        // The superclass gets the receiving path and the MIME type recorded on the item.
        super(context, item.getFilePath(), item.getMimeType());
        this.item = item;
        this.listener = listener;
    }

    /**
     * Takes the size the sender announced, which the size checks use.
     */
    public final void initialize() {
        // The size the sender announced, read from the item and not from a file on disk.
        fileSize = item.getFileSize();
    }

    @Override
    public final long getFileSize() {
        return fileSize;
    }

    /**
     * Accepts the transfer if its size is within the limits, asking the user when it is large.
     */
    @Override
    public final void onTransferStart() {
        validateFileSize();
    }

    /**
     * Accepts the transfer without any check.
     */
    public final void startTransfer() {
        // Skips validateFileSize and the listener, unlike onAccepted.
        acceptRequest(item);
    }

    public final void reject() {
        rejectRequest(item);
    }

    /**
     * Asks the user whether to receive the file; accepting goes on with the size checks.
     */
    public final void showConfirmation() {
        // The sender's display name and the file name fill the format arguments of wants_to_share.
        String name = ContactInfo.forUserId(item.getUserId()).getDisplayName();
        String message = context.getString(R.string.wants_to_share, name, item.getFileName());
        Dialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.select_transfer_action)
                .setMessage(message)
                .setPositiveButton(R.string.label_accept, new DialogClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The base listener's handling runs first, then the size check.
                        super.onClick(dialog, which);
                        // Agreeing only moves on to validateFileSize, so the size limits still
                        // apply after the user accepts.
                        validateFileSize();
                    }
                })
                .setNegativeButton(R.string.label_decline, new DialogClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        super.onClick(dialog, which);
                        onRejected();
                    }
                })
                .create();
        // Handed to the superclass as ACCEPT_REJECT, which onDialogAction sends down its
        // plain-request branch.
        setDialog(dialog, DialogType.ACCEPT_REJECT);
    }

    @Override
    public final void onAccepted() {
        acceptRequest(item);
        // Only this path tells the listener; startTransfer and the notification's accept action do
        // not.
        if (listener != null) {
            listener.onItemSelected(item);
        }
    }

    @Override
    public final void onRejected() {
        rejectRequest(item);
    }

    /**
     * The user cannot be asked now, so the request, or the size warning, goes to the notification
     * bar, whose actions accept or reject it.
     */
    @Override
    protected final void onDialogAction(DialogType dialogType) {
        // Any dialog still waiting is dropped first, so the user does not get both a dialog and a
        // notification for the same request.
        cancelPendingDialog();
        // OVER_WARN_SIZE posts the size warning; every other type, ACCEPT_REJECT included, posts
        // the plain transfer request.
        if (dialogType == DialogType.OVER_WARN_SIZE) {
            FileSizeWarningNotifier.getInstance().showSizeWarning(item);
        } else {
            ReceiveTransferNotifier.getInstance().showTransferRequest(item);
        }
    }

    /**
     * Protected and not final, so a subclass can change how acceptance is sent; onAccepted and
     * startTransfer both go through here.
     */
    protected void acceptRequest(FileTransferItem transfer) {
        CommunicationManager.getInstance().acceptFileTransfer(transfer);
    }

    protected void rejectRequest(FileTransferItem transfer) {
        CommunicationManager.getInstance().rejectFileTransfer(transfer.getSessionId());
    }

    /**
     * Follows an incoming transfer after its state changed: once it ended, its request
     * notification goes; a received file is handed to the media scanner so that it shows in the
     * gallery.
     */
    public static void onTransferStateChanged(FileTransferItem transfer) {
        // A transfer still in progress is left alone, so its notification stays.
        if (!transfer.isTerminal()) {
            return;
        }
        ReceiveTransferNotifier.getInstance().cancelItem(transfer);
        // Only state 3 with a known path is scanned; other terminal states just lose their
        // notification.
        if (transfer.getState() == 3 && transfer.getFilePath() != null) {
            MediaUtils.scanFile(JibeApplication.getInstance(), transfer.getFilePath());
        }
    }
}
