/*
 * Shows a yes/no confirmation dialog and runs the caller's action only when the positive button is
 * pressed. The two public entry points pick the title and message strings and wrap their listener
 * in a Runnable, and the private show passes all of it to a ConfirmFragment added through the
 * host's fragment manager. The string ids travel in the fragment's arguments, while the action is
 * held only in a field.
 */
package st.jibe.sca.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import st.jibe.sca.R;
import st.jibe.sca.activity.ActivityCallbacks;

/**
 * Confirmation dialogs shown before an action that needs the user's go-ahead: starting a group
 * chat, and placing a call over the app while its service is turned off. The action runs only on
 * the positive answer.
 */
public final class GroupChatHelper {

    /** Told when the user agrees to start the group chat. */
    public interface DialogHelper {
        void onGroupChatConfirmed();
    }

    /** Told when the user agrees to the action. */
    public interface Callback {
        void onConfirmed();
    }

    private static final String TAG = GroupChatHelper.class.getCanonicalName();

    private GroupChatHelper() {
    }

    /**
     * Asks before starting a group chat; listener is called on the main thread once the user
     * presses the positive button, and never on cancel.
     */
    public static void showGroupChatDialog(ActivityCallbacks host, final DialogHelper listener) {
        show(host, R.string.group_chat_dialog_title, R.string.group_chat_dialog_message, new Runnable() {
            @Override
            public void run() {
                listener.onGroupChatConfirmed();
            }
        });
    }

    /**
     * Asks before placing a call while the app's service is off; callback runs only on the
     * positive answer.
     */
    public static void show(ActivityCallbacks host, final Callback callback) {
        show(host, R.string.service_disabled_call_dialog_title, R.string.service_disabled_call_dialog_message,
                new Runnable() {
                    @Override
                    public void run() {
                        callback.onConfirmed();
                    }
                });
    }

    /**
     * Each call adds a new fragment under the same tag without looking for one already shown, so
     * two quick calls show two dialogs. commitAllowingStateLoss lets this run after the activity
     * has saved its state, at the price that such a dialog may be dropped.
     */
    private static void show(ActivityCallbacks host, int titleId, int messageId, Runnable onConfirmed) {
        ConfirmFragment fragment = new ConfirmFragment();
        Bundle args = new Bundle();
        args.putInt("titleId", titleId);
        args.putInt("messageId", messageId);
        fragment.setArguments(args);
        fragment.onConfirmed = onConfirmed;
        host.getFragmentManagerCompat().beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
    }

    public static final class ConfirmFragment extends DialogFragment implements DialogInterface.OnClickListener {
        /**
         * Not kept across a recreation of the activity; a recreated dialog closes on any answer
         * without acting.
         */
        private Runnable onConfirmed;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();
            // Both the title and the message strings take the app name as their format argument.
            String appName = getString(R.string.app_name);
            return new AlertDialog.Builder(getActivity())
                    .setTitle(getString(args.getInt("titleId"), appName))
                    .setMessage(getString(args.getInt("messageId"), appName))
                    .setPositiveButton(R.string.continue_txt, this)
                    .setNegativeButton(R.string.cancel, this)
                    .create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The negative button, and a dialog whose action was lost on recreation, only close.
            if (which == DialogInterface.BUTTON_POSITIVE && onConfirmed != null) {
                onConfirmed.run();
            }
        }
    }
}
