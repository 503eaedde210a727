/*
 * show() adds the dialog under a tag with the arguments bundle. onCreateDialog builds a
 * single-choice list from the array resource, with the checked item preselected. The first tap
 * reports the tapped index and the tag to the activity, if it listens, and then closes the dialog.
 */
package st.jibe.sca.fragments.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import st.jibe.sca.activity.ActivityCallbacks;

/**
 * A single-choice dialog over a string array resource. The chosen item goes to the activity when
 * it is an {@link OptionListener}, together with the dialog's tag.
 * <p>
 * Arguments: "titleId", "choiceArrayResId" and "checkedItem" (-1 for none).
 */
public final class OptionsDialog extends DialogFragment implements DialogInterface.OnClickListener {

    public interface OptionListener {
        void onOptionSelected(String tag, int which);
    }

    public static void show(ActivityCallbacks host, Bundle params, String tag) {
        OptionsDialog dialog = new OptionsDialog();
        dialog.setArguments(params);
        host.getFragmentManagerCompat().beginTransaction().add(dialog, tag).commitAllowingStateLoss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        int titleId = args.getInt("titleId", 0);
        if (titleId != 0) {
            builder.setTitle(titleId);
        }
        // A checkedItem of -1, also used when the key is absent, preselects no row.
        builder.setSingleChoiceItems(args.getInt("choiceArrayResId"), args.getInt("checkedItem", -1), this);
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Activity activity = getActivity();
        if (activity instanceof OptionListener) {
            ((OptionListener) activity).onOptionSelected(getTag(), which);
        }
        // Dismisses even when no activity listens, so a tap always closes the dialog.
        dismiss();
    }
}
