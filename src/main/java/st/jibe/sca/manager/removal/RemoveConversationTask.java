/*
 * Base for removing a whole conversation in two background steps around a confirmation dialog.
 * start checks that the activity is still alive and, if a MessageStore was supplied, that the app
 * is the default SMS app. PrepareTask then asks the subclass whether the conversation can be
 * removed and whether locked messages exist. The main-thread CompletionHandler shows the dialog,
 * whose checkbox decides whether locked items are deleted. On OK, RemoveTask runs the subclass's
 * delete or cleanup, reports to the MessageStore, refreshes notifications and posts a full or
 * partial result to the RemovalCallback; any other button reports onCancelled.
 */
package st.jibe.sca.manager.removal;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.CheckBox;

import java.lang.ref.WeakReference;

import st.jibe.sca.R;
import st.jibe.sca.activity.ActivityCallbacks;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.fragments.dialogs.ProgressDialogs;
import st.jibe.sca.mms.MessageStore;
import st.jibe.sca.util.DeviceUtils;
import st.jibe.sca.util.helpers.DefaultSmsApp;
import st.jibe.sca.util.notification.MessagingNotification;

public abstract class RemoveConversationTask implements DialogInterface.OnClickListener {
    private static  final String TAG = RemoveConversationTask.class.getCanonicalName();
    private WeakReference<ActivityCallbacks> activityRef;
    /**
     * The three volatile flags are written on the executor or the UI thread and read on the other.
     */
    private volatile boolean removed;
    private CompletionHandler handler;
    /**
     * Optional; when present, start requires the default SMS role and the store receives
     * removeMessages(true or false) after the delete.
     */
    private MessageStore removalCallback;
    private RemovalCallback callback;
    private volatile boolean deleting;
    private volatile boolean lockedItemsPresent;

    protected RemoveConversationTask(final ActivityCallbacks activity, final RemovalCallback callback,
                                     final MessageStore removalCallback) {
        this.handler = new CompletionHandler(this, callback);
        this.activityRef = new WeakReference<>(activity);
        this.callback = callback;
        this.removalCallback = removalCallback;
    }

    /**
     * If canProceed fails, the callback receives nothing: neither a finish nor a cancel.
     */
    public final void start() {
        if (this.canProceed()) {
            startPreparing();
        }
    }

    private void startPreparing() {
        this.showProgress(R.string.preparing_removal_chat_history);
        JibeApplication.getInstance().getNetworkExecutor().execute(new PrepareTask());
    }

    private boolean canProceed() {
        boolean proceed = true;
        final ActivityCallbacks activity = this.activityRef.get();
        if (null == activity) {
            Log.e(TAG, "Activity is null!");
            proceed = false;
        }
        else if (this.hasCallback()) {
            final boolean cannotProceed = !DefaultSmsApp.isDefaultSms();
            if (cannotProceed) {
                proceed = false;
                DefaultSmsApp.showDefaultSmsDialog(activity.getActivity());
            }
        }

        return proceed;
    }

    /**
     * removed is what canRemove returns, and lockedItemsPresent is true when canRemove is true or
     * the store reports locked messages. Example: canRemove false with no store gives false for
     * both, so the dialog has no checkbox and deletion is full.
     */
    private void updateState() {
        final boolean removed = this.canRemove();
        boolean lockedItemsPresent = removed;
        lockedItemsPresent = lockedItemsPresent || this.isRemovalAllowed();
        this.setRemoved(removed);
        this.setLockedItemsPresent(lockedItemsPresent);
    }

    /**
     * Reads the locked-message state from the MessageStore; false when none was given.
     */
    protected boolean isRemovalAllowed() {
        boolean result = false;
        if (this.hasCallback()) {
            result = this.removalCallback.hasLockedMessages();
        }

        return result;
    }

    /**
     * Both report paths skip a null store.
     */
    protected void reportSuccess() {
        callbackSucceeded(this.removalCallback);
    }

    protected static void callbackSucceeded(final MessageStore callback) {
        if (null != callback) {
            callback.removeMessages(true);
        }
    }

    protected void reportFailure() {
        callbackFailed(this.removalCallback);
    }

    protected static void callbackFailed(final MessageStore callback) {
        if (null != callback) {
            callback.removeMessages(false);
        }
    }

    @SuppressLint("NewApi")
    private void showConfirmDialog(final Context context) {
        final ContextThemeWrapper ctx = new ContextThemeWrapper(context, R.style.AlertDialogTheme);
        final CheckBox checkBox;
        View checkBoxLayout = null;

        // With locked items, deleting starts false and follows the checkbox on each click. Without
        // them it is forced true, which makes RemoveTask delete everything and report success.
        if (this.hasLockedItems()) {
            checkBoxLayout = View.inflate(ctx, R.layout.delete_locked_messages_checkbox, null);
            checkBox = (CheckBox) checkBoxLayout.findViewById(R.id.checkbox);
            this.setDeleting(false);
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(final View v) {
                    setDeleting(checkBox.isChecked());
                }
            });
        }
        else {
            this.setDeleting(true);
        }

        final AlertDialog.Builder dialogBuilder  = new AlertDialog.Builder(ctx);
        dialogBuilder.setTitle(this.getTitleResId())
                .setMessage(this.getMessageResId())
                .setCancelable(true)
                .setPositiveButton(R.string.ok, this)
                .setNegativeButton(R.string.cancel, this)
                .setView(checkBoxLayout);

        // The themed icon attribute needs API 11; older devices get the fixed drawable instead.
        if (DeviceUtils.isHoneycombOrLater()) {
            dialogBuilder.setIconAttribute(android.R.attr.alertDialogIcon);
        }
        else {
            dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        }

        dialogBuilder.show();
    }

    protected final boolean isDeleting() {
        return this.deleting;
    }

    protected boolean hasCallback() {
        return null != this.removalCallback;
    }

    private boolean isRemoved() {
        return this.removed;
    }

    private void setRemoved(final boolean removed) {
        this.removed = removed;
    }

    private boolean hasLockedItems() {
        return this.lockedItemsPresent;
    }

    private void setLockedItemsPresent(final boolean lockedItemsPresent) {
        this.lockedItemsPresent = lockedItemsPresent;
    }

    private void setDeleting(final boolean deleting) {
        this.deleting = deleting;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // OK queues RemoveTask behind a progress dialog; any other button reports onCancelled.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            this.showProgress(R.string.removing_chat_history);
            JibeApplication.getInstance().getNetworkExecutor().execute(new RemoveTask());
        }
        else {
            if (null != this.callback) {
                this.callback.onCancelled();
            }
        }
    }

    private void showProgress(final int progressMessageId) {
        final ActivityCallbacks activity = this.activityRef.get();
        if (null != activity) {
            ProgressDialogs.show(activity, progressMessageId);
        }
    }

    private void hideProgress() {
        final ActivityCallbacks activity = this.activityRef.get();
        if (null != activity) {
            ProgressDialogs.dismiss(activity);
        }
    }

    /**
     * Called on the executor during preparation; when locked items are kept, its result chooses
     * performCleanup over performDelete.
     */
    protected abstract boolean canRemove();

    protected abstract int getTitleResId();

    protected abstract int getMessageResId();

    /**
     * performDelete and performCleanup run on the executor thread, not the UI thread.
     */
    protected abstract void performDelete();

    protected abstract void performCleanup();

    /**
     * Static, with a weak task reference, so the handler does not keep the task or its activity
     * alive; its messages carry the task until they are handled (its dialog shown, its progress
     * hidden), as nothing else holds it then. The callback is held strongly so the result still
     * arrives after the task is collected.
     */
    private final static class CompletionHandler extends Handler {
        private final WeakReference<RemoveConversationTask> taskRef;
        private final RemovalCallback callback;

        public CompletionHandler(final RemoveConversationTask task, final RemovalCallback callback) {
            super(Looper.getMainLooper());

            this.taskRef = new WeakReference<>(task);
            this.callback = callback;
        }

        @Override
        public final void handleMessage(final Message msg) {
            super.handleMessage(msg);
            final RemoveConversationTask task = this.taskRef.get();
            switch (msg.what) {
                // Preparation is done: the progress is swapped for the dialog. If the task was
                // collected or its activity is gone or finishing, the request ends with no result.
                case 0:
                    if (null != task) {
                        task.hideProgress();
                        final ActivityCallbacks activity = task.activityRef.get();
                        if ((null != activity) && !activity.getActivity().isFinishing()) {
                            task.showConfirmDialog(activity.getActivity());
                        }
                    }
                    break;
                case 1:
                    if (null != task) {
                        task.hideProgress();
                    }
                    // arg1 1 means full removal and 0 means partial.
                    final boolean result = (1 == msg.arg1);
                    if (null != this.callback) {
                        this.callback.onFinished(result);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Computes the state on the executor, then hands the task to the main thread through message
     * 0.
     */
    private final class PrepareTask implements Runnable {
        @Override
        public final void run() {
            updateState();
            final Message msg = Message.obtain(handler, 0, RemoveConversationTask.this);
            msg.sendToTarget();
        }
    }

    private final class RemoveTask implements Runnable {
        @Override
        public final void run() {
            // When deleting, everything is removed and success is reported to the store. Otherwise
            // locked items stay: a removable conversation gets performCleanup, any other gets
            // performDelete, and the store is told of failure.
            if (isDeleting()) {
                performDelete();
                reportSuccess();
            } else {
                final boolean removed = isRemoved();
                if (removed) {
                    performCleanup();
                } else {
                    performDelete();
                }
                reportFailure();
            }

            // Only partial when locked items were present and kept.
            final boolean result = !hasLockedItems() || isDeleting();
            // Notifications are refreshed on this thread before the result is posted.
            MessagingNotification.updateNotifications(JibeApplication.getInstance(), false);
            // Example: locked items found with the checkbox unticked give result false, so the
            // callback reports a partial removal.
            final Message msg = Message.obtain(handler, 1, RemoveConversationTask.this);
            msg.arg1 = (result) ? 1 : 0;
            msg.sendToTarget();
        }
    }

    /**
     * Both methods run on the main thread: onFinished from CompletionHandler and onCancelled from
     * the dialog click.
     */
    public interface RemovalCallback {
        public void onFinished(final boolean result);
        public void onCancelled();
    }
}
