/*
 * Deletes a list of history items, optionally after a confirmation dialog, and reports which were
 * removed. start checks that the activity is still reachable and, if any item is SMS or MMS, that
 * the app holds the default SMS role. It then either shows the dialog or deletes at once. Deletion
 * runs on the application's network executor: chat-type items leave the history store one by one,
 * while SMS and MMS IDs are gathered and deleted with one provider call per kind. Results and
 * cancellations both go through sendResult to a main-looper handler that hides progress and calls
 * the listener; the one exception is start finding no activity, where nothing is reported.
 */
package st.jibe.sca.manager.removal;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import st.jibe.sca.R;
import st.jibe.sca.activity.ActivityCallbacks;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.fragments.dialogs.ProgressDialogs;
import st.jibe.sca.jsc.dataprovider.history.model.CommunicationItem;
import st.jibe.sca.jsc.dataprovider.history.model.FileTransferItem;
import st.jibe.sca.manager.CommunicationManager;
import st.jibe.sca.mms.provider.MmsSupport;
import st.jibe.sca.mms.provider.SmsUris;
import st.jibe.sca.util.helpers.AppUtils;
import st.jibe.sca.util.helpers.DefaultSmsApp;
import st.jibe.sca.util.scale.ScaleSession;

public class DeleteItemsDialog implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener {
    public static final String TAG = DeleteItemsDialog.class.getCanonicalName();

    /**
     * Stops an in-flight transfer before its history row is deleted; does nothing when no session
     * exists for the item's ID.
     */
    private static void cancelFileTransfer(FileTransferItem fileTransferItem) {
        if (ScaleSession.hasSession(fileTransferItem.getId())) {
            ScaleSession scaleSession = ScaleSession.getSession(fileTransferItem.getId());
            if (scaleSession != null) {
                scaleSession.cancel();
            }
        }
    }

    /**
     * Static with a weak dialog reference, so queued results do not keep the dialog or its
     * activity alive. If the dialog was collected, the result is dropped.
     */
    private final static class ResultHandler extends Handler {

        WeakReference<DeleteItemsDialog> dialogRef;

        public ResultHandler(final DeleteItemsDialog dialog) {
            // Bound to the main looper so progress hiding and the listener run on the UI thread,
            // even though DeleteTask posts from the executor.
            super(Looper.getMainLooper());

            this.dialogRef = new WeakReference<>(dialog);
        }

        @Override
        public final void handleMessage(final Message msg) {
            final DeleteItemsDialog dialog = this.dialogRef.get();
            if (null != dialog) {
                switch(msg.what) {
                    case 0:
                        dialog.hideRemovingProgress();
                        // arg1 holds the flag as 1 or 0 and obj holds the removed list, which is
                        // null on cancel, exactly as packed by sendResult.
                        final boolean result = (msg.arg1 == 1);
                        dialog.notifyRemoval((List<CommunicationItem>) msg.obj, result);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private WeakReference<ActivityCallbacks> activityRef;
    private RemovalListener listener;
    private List<CommunicationItem> items;
    private boolean showDialog;
    /**
     * Written by the checkbox on the UI thread and read by DeleteTask on the executor; it is
     * consulted only when more than one item is deleted.
     */
    private boolean deleteLockedItems;
    /**
     * Created with the dialog, so results posted from any thread reach it through the main looper.
     */
    private ResultHandler handler = new ResultHandler(this);

    public DeleteItemsDialog(final ActivityCallbacks activity, final RemovalListener listener,
                             final List<CommunicationItem> items, final boolean showDialog) {
        this.activityRef = new WeakReference<>(activity);
        this.listener = listener;
        this.items = items;
        this.showDialog = showDialog;
    }

    private void notifyRemoval(final List<CommunicationItem> removedItems, final boolean result) {
        if (null != this.listener) {
            this.listener.onItemsRemoved(removedItems, result);
        }
    }

    public final void start() {
        final ActivityCallbacks activity = this.activityRef.get();
        // With no activity, nothing is shown or reported, not even a cancellation.
        if (null == activity) {
            Log.e(TAG, "Invalid context");
        }
        else {
            final boolean hasSmsOrMms = hasSmsOrMms(this.items);
            if (showDialog) {
                if (hasSmsOrMms) {
                    // Deleting SMS/MMS needs the default SMS role; without it, the user is
                    // prompted and the request is reported as cancelled.
                    if (!DefaultSmsApp.isDefaultSms()) {
                        DefaultSmsApp.showDefaultSmsDialog(activity.getActivity());
                        this.cancel();
                        return;
                    }
                }
                showDeleteDialog(activity.getActivity());
            } else {
                // Without the dialog there is no prompt, just a logged warning and a cancellation.
                if (hasSmsOrMms && !DefaultSmsApp.isDefaultSms()) {
                    Log.w(TAG, "Cannot delete message, application is not default SMS/MMS application");
                    this.cancel();
                    return;
                }
                removeItems();
            }
        }
    }

    /**
     * Stops at the first SMS or MMS item; an empty list gives false.
     */
    private static boolean hasSmsOrMms(final List<CommunicationItem> items) {
        boolean result = false;
        for (final CommunicationItem item : items) {
            final CommunicationItem.Type type = item.getType();
            if ((type == CommunicationItem.Type.SMS_MESSAGE) || (type == CommunicationItem.Type.MMS_MESSAGE)) {
                result = true;
                break;
            }
        }
        return  result;
    }

    private static boolean hasLockedItem(final List<CommunicationItem> items) {
        boolean result = false;
        for (final CommunicationItem item : items) {
            if (item.isLocked()) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Example: count 1 with a locked item picks delete_locked_item, and count 1 without one picks
     * delete_item. Count 3 picks delete_items whether or not items are locked; count 0 follows the
     * single-item branch.
     */
    private static int selectDeleteMessage(final int count, final boolean hasLockedItems) {
        int msg = R.string.delete_items;
        if (count <= 1) {
            msg = hasLockedItems ? R.string.delete_locked_item : R.string.delete_item;
        }
        return msg;
    }

    private void showDeleteDialog(final Context context) {
        final ContextThemeWrapper ctx = new ContextThemeWrapper(context, R.style.AlertDialogTheme);
        final CheckBox checkBox;
        View checkBoxLayout = null;

        final int count = this.items.size();
        final boolean hasLockedItems = hasLockedItem(this.items);
        final int message = selectDeleteMessage(count, hasLockedItems);
        // The checkbox appears only for several items with at least one locked; deleteLockedItems
        // stays false, so locked items are kept, unless it is ticked.
        if ((count > 1) && hasLockedItems) {
            checkBoxLayout = View.inflate(ctx, R.layout.delete_locked_messages_checkbox, null);
            checkBox = (CheckBox) checkBoxLayout.findViewById(R.id.checkbox);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public final void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                    deleteLockedItems = isChecked;
                }
            });
        }

        // This object handles both buttons and the cancel listener, so any way of closing without
        // OK ends in cancel.
        new AlertDialog.Builder(ctx)
                .setTitle(R.string.delete)
                .setMessage(message)
                .setPositiveButton(R.string.ok, this)
                .setNegativeButton(R.string.cancel, this)
                .setView(checkBoxLayout)
                .setOnCancelListener(this)
                .create()
                .show();
    }

    /**
     * The progress dialog is shown on the calling thread before the work is queued; ResultHandler
     * hides it when the result is posted.
     */
    private void removeItems() {
        this.showRemovingProgress();
        JibeApplication.getInstance().getNetworkExecutor().execute(new DeleteTask(this.items));
    }

    // DialogInterface.OnClickListener

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // Only the positive button deletes; any other button counts as a cancel.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            this.removeItems();
        }
        else {
            this.cancel();
        }
    }

    // DialogInterface.OnCancelListener

    @Override
    public void onCancel(DialogInterface dialog) {
        // Back or an outside touch also reports a cancellation.
        cancel();
    }

    private void cancel() {
        // A false result with a null list, which observers see through onItemsRemoved.
        sendResult(false, null);
    }

    private void sendResult(final boolean result, final List<CommunicationItem> removedItems) {
        // Callable from the executor or the UI thread; the message targets the main-looper
        // handler, so the listener always runs there.
        final Message msg = Message.obtain(this.handler, 0);
        msg.arg1 = (result) ? 1 : 0;
        msg.obj = removedItems;
        msg.sendToTarget();
    }

    private void showRemovingProgress() {
        final ActivityCallbacks activity = this.activityRef.get();
        if (null != activity) {
            ProgressDialogs.show(activity, R.string.removing_chat_history);
        }
    }

    private void hideRemovingProgress() {
        final ActivityCallbacks activity = this.activityRef.get();
        if (null != activity) {
            ProgressDialogs.dismiss(activity);
        }
    }

    /**
     * Runs on the network executor. itemsToDelete is filled by deleteItems and then posted, so it
     * lists the items removed or queued for provider deletion.
     */
    private final class DeleteTask implements Runnable {

        private List<CommunicationItem> items;
        private List<CommunicationItem> itemsToDelete;

        public DeleteTask(final List<CommunicationItem> items) {
            this.items = items;
        }

        @Override
        public final void run() {
            final boolean result = deleteItems(this.items);
            sendResult(result, this.itemsToDelete);
        }

        /**
         * result is true if at least one history-store delete succeeded or either provider delete
         * removed a row. Skipped items, items without an ID and unknown types do not count.
         */
        private boolean deleteItems(final List<CommunicationItem> items) {
            boolean result = false;
            final List<Long> smsIds = new ArrayList<>();
            final List<Long> mmsIds = new ArrayList<>();
            this.itemsToDelete = new ArrayList<>();
            for (final CommunicationItem item : items) {
                // A locked item is skipped only in a multi-item request with the checkbox
                // unticked; a single locked item is deleted, matching the delete_locked_item
                // prompt.
                if (item.isLocked() && (items.size() > 1) && (!deleteLockedItems)) {
                    continue;
                }
                // Items without a positive ID have no stored row: they are listed as removed
                // without touching any store and leave result unchanged.
                if (item.getId() <= 0) {
                    this.itemsToDelete.add(item);
                    continue;
                }
                boolean deletedItem = false;
                switch (item.getType()) {
                    case FILE_TRANSFER:
                        // The transfer is cancelled before its row is deleted, and the transfer
                        // session is deleted only if the row went and the transfer was not
                        // rejected.
                        cancelFileTransfer((FileTransferItem) item);
                        deletedItem = JibeApplication.getInstance().getHistoryStore().deleteCommunicationItem(item.getId());
                        if (deletedItem) {
                            if (!((FileTransferItem) item).isRejected()) {
                                CommunicationManager.deleteFileTransfer(item.getSessionId());
                            }
                        }
                        break;
                    case CHAT_MESSAGE:
                    case STICKER:
                        deletedItem = JibeApplication.getInstance().getHistoryStore().deleteCommunicationItem(item.getId());
                        break;
                    case LOCATION_SHARING:
                        deletedItem = JibeApplication.getInstance().getHistoryStore().deleteCommunicationItem(item.getId());
                        break;
                    // SMS and MMS are only collected here and listed as removed straight away.
                    // deletedItem stays false, so they affect result only through the provider
                    // delete counts below.
                    case SMS_MESSAGE:
                        smsIds.add(item.getId());
                        this.itemsToDelete.add(item);
                        break;
                    case MMS_MESSAGE:
                        mmsIds.add(item.getId());
                        this.itemsToDelete.add(item);
                        break;
                    default:
                        Log.e(TAG, "trying to delete message that is not chat, sticker, sms, mms or location share/request. item: " + item);
                        break;
                }
                // Example: a chat message deleted plus an SMS whose provider delete removes 0 rows
                // gives true, with both items in itemsToDelete.
                result = result || deletedItem;
                if (deletedItem) {
                    this.itemsToDelete.add(item);
                }
            }
            if (!smsIds.isEmpty()) {
                final ContentResolver cr = JibeApplication.getInstance().getContentResolver();
                // One provider delete per kind, using an _id IN clause built from the collected
                // IDs.
                long deleted = cr.delete(SmsUris.CONTENT_URI, String.format("%s IN (%s)", "_id", AppUtils.joinItems(smsIds)), null);
                result = result || (deleted > 0);
            }
            if (!mmsIds.isEmpty()) {
                final ContentResolver cr = JibeApplication.getInstance().getContentResolver();
                final long deleted = cr.delete(MmsSupport.CONTENT_URI, String.format("%s IN (%s)", "_id", AppUtils.joinItems(mmsIds)), null);
                result = result || (deleted > 0);
            }

            return result;
        }
    }

    /**
     * Called on the main thread by ResultHandler, with a null list on cancel.
     */
    public interface RemovalListener {
        public void onItemsRemoved(final List<CommunicationItem> removedItems, final boolean result);
    }
}
