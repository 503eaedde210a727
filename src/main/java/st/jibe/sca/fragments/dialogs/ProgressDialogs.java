/*
 * Keeps at most one indeterminate, non-cancelable progress dialog per host, found again by a fixed
 * fragment tag. show always dismisses the current dialog before adding a new one, which is how a
 * second show replaces the message. All the alias methods lead to the one show and the one
 * dismiss.
 */
package st.jibe.sca.fragments.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import st.jibe.sca.activity.ActivityCallbacks;

/**
 * The screen-wide "please wait" dialog: indeterminate and not cancelable, so it stays until the
 * screen hides it. Showing it again replaces the message.
 */
public final class ProgressDialogs {

    private static final String TAG = ProgressDialogs.class.getCanonicalName();

    private ProgressDialogs() {
    }

    /**
     * The dismiss comes first, so there is never more than one dialog under TAG.
     */
    public static void show(ActivityCallbacks host, int messageId) {
        dismiss(host);
        ProgressFragment fragment = new ProgressFragment();
        Bundle args = new Bundle();
        args.putInt("messageId", messageId);
        fragment.setArguments(args);
        host.getFragmentManagerCompat().beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
    }

    /**
     * Same as show.
     */
    public static void showProgress(ActivityCallbacks host, int messageId) {
        show(host, messageId);
    }

    /**
     * Same as show.
     */
    public static void showProgressDialog(ActivityCallbacks host, int messageId) {
        show(host, messageId);
    }

    /**
     * Hides the dialog; does nothing when none is shown.
     */
    public static void dismiss(ActivityCallbacks host) {
        // The add from show is committed asynchronously; flushing pending transactions first means
        // a show followed at once by dismiss still finds the fragment instead of leaving it on
        // screen.
        host.getFragmentManagerCompat().executePendingTransactions();
        Fragment fragment = host.getFragmentManagerCompat().findFragmentByTag(TAG);
        if (fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).dismissAllowingStateLoss();
        }
    }

    /**
     * Same as dismiss.
     */
    public static void hide(ActivityCallbacks host) {
        dismiss(host);
    }

    /**
     * Same as dismiss.
     */
    public static void dismissProgress(ActivityCallbacks host) {
        dismiss(host);
    }

    /**
     * Same as dismiss.
     */
    public static void dismissProgressDialog(ActivityCallbacks host) {
        dismiss(host);
    }

    public static final class ProgressFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Back and outside touches do not close it, so only dismiss ever removes it.
            setCancelable(false);
            ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setIndeterminate(true);
            dialog.setMessage(getText(getArguments().getInt("messageId")));
            return dialog;
        }
    }
}
