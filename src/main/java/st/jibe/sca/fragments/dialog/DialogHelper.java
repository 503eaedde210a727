/*
 * showDialog puts the bundle into a new MessageDialogFragment as its arguments and adds the
 * fragment under a tag. The fragment builds the AlertDialog from those arguments in
 * onCreateDialog, so a fragment the system recreates shows the same dialog. Clicks, cancel and
 * dismiss are each forwarded to whatever activity the fragment is attached to at that moment,
 * tagged with getTag(). dismissDialog finds the fragment again by the same tag.
 */
package st.jibe.sca.fragments.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import st.jibe.sca.R;
import st.jibe.sca.activity.ActivityCallbacks;

/**
 * Shows a message dialog described by an arguments bundle and reports the user's answer to the
 * activity, when the activity is a {@link DialogListener}. The answer carries the dialog's tag, so
 * one activity can tell its dialogs apart.
 * <p>
 * Arguments: "title" or "titleId", "message" or "messageId", "positiveButtonId" (OK when absent),
 * "showNegativeButton" with "negativeButtonId", and "isCancelable" (true when absent).
 */
public final class DialogHelper {

    /** Tag of a dialog shown without one. */
    public static final String DEFAULT_TAG = DialogHelper.class.getCanonicalName();

    /**
     * Answers from a dialog; an activity overrides the ones it cares about.
     */
    public interface DialogListener {
        /**
         * Default bodies do nothing, so an activity implements only the answers it needs.
         */
        default void onPositiveClick(String tag) {
        }

        default void onNegativeClick(String tag) {
        }

        default void onDialogDismissed(String tag) {
        }

        default void onDialogCanceled(String tag) {
        }
    }

    private DialogHelper() {
    }

    public static void showDialog(ActivityCallbacks host, Bundle args) {
        // Dialogs shown without a tag all share DEFAULT_TAG, so dismissDialog with it reaches only
        // the one findFragmentByTag returns.
        showDialog(host, args, DEFAULT_TAG);
    }

    /**
     * Shows the dialog under the given tag. The transaction may be lost if the activity state is
     * already saved, in which case no dialog appears.
     */
    public static void showDialog(ActivityCallbacks host, Bundle args, String tag) {
        MessageDialogFragment fragment = new MessageDialogFragment();
        fragment.setArguments(args);
        host.getFragmentManagerCompat().beginTransaction().add(fragment, tag).commitAllowingStateLoss();
    }

    /**
     * Dismisses the dialog shown under the given tag; does nothing if there is none.
     */
    public static void dismissDialog(ActivityCallbacks host, String tag) {
        FragmentManager manager = host.getFragmentManagerCompat();
        Fragment fragment = manager.findFragmentByTag(tag);
        // The instanceof check also rejects null, when nothing is shown under the tag, and any
        // non-dialog fragment added with that tag.
        if (fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).dismissAllowingStateLoss();
        }
    }

    /**
     * The dialog of {@link DialogHelper}; public with a public constructor so the system can
     * recreate it.
     */
    public static final class MessageDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();
            // When false, back and outside touches do not close the dialog, so onCancel is not
            // reached that way.
            setCancelable(args.getBoolean("isCancelable", true));

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            CharSequence title = readText(args, "title", "titleId");
            if (!TextUtils.isEmpty(title)) {
                builder.setTitle(title);
            }
            CharSequence message = readText(args, "message", "messageId");
            if (!TextUtils.isEmpty(message)) {
                builder.setMessage(message);
            }
            // Both buttons use this fragment as their listener, and onClick tells them apart by
            // `which`. An AlertDialog button also dismisses the dialog, so onDialogDismissed
            // follows each click.
            builder.setPositiveButton(args.getInt("positiveButtonId", R.string.ok), this);
            // A negativeButtonId alone shows nothing; the flag must be true.
            if (args.getBoolean("showNegativeButton", false)) {
                builder.setNegativeButton(args.getInt("negativeButtonId", R.string.cancel), this);
            }
            return builder.create();
        }

        /**
         * A text given as a string wins over one given as a resource id.
         */
        private CharSequence readText(Bundle args, String textKey, String idKey) {
            String text = args.getString(textKey);
            if (text != null) {
                return text;
            }
            int id = args.getInt(idKey, 0);
            // A getInt default of 0 means a missing id and an explicit 0 both give null, which
            // onCreateDialog treats as no title or message.
            return id != 0 ? getText(id) : null;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The listener is looked up on every callback, so an activity recreated since the
            // dialog was shown still gets the answer.
            DialogListener listener = getListener();
            if (listener != null) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    listener.onPositiveClick(getTag());
                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                    listener.onNegativeClick(getTag());
                }
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            DialogListener listener = getListener();
            if (listener != null) {
                listener.onDialogCanceled(getTag());
            }
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            DialogListener listener = getListener();
            if (listener != null) {
                listener.onDialogDismissed(getTag());
            }
        }

        private DialogListener getListener() {
            Activity activity = getActivity();
            // getActivity() is null when detached, and instanceof then yields false, so callers
            // only need the null check.
            return activity instanceof DialogListener ? (DialogListener) activity : null;
        }
    }
}
