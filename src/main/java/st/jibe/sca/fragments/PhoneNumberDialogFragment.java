/*
 * Shows a phone number as the title of a list dialog whose entries come from a string array
 * resource. Picking the standard-call entry formats the number and starts a call through
 * PhoneNumbers.startCsCall, and picking the add-contact entry starts a contact insert intent when
 * one resolves. The number travels in the fragment arguments from show() to getPhoneNumber().
 */
package st.jibe.sca.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.DialogFragment;

import st.jibe.sca.R;
import st.jibe.sca.util.ContactUtils2;
import st.jibe.sca.util.IntentUtils;
import st.jibe.sca.util.PhoneNumbers;

public class PhoneNumberDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * Filled in onCreateDialog; onClick matches the picked entry by its text against string
     * resources rather than by index, so the array order does not matter.
     */
    private String[] actions;

    /**
     * Each call creates and adds a new fragment without a container, tagged with the class's
     * simple name.
     */
    public static void show(String phoneNumber, FragmentActivity activity) {

        PhoneNumberDialogFragment frag = new PhoneNumberDialogFragment();

        Bundle data = new Bundle();
        data.putString("PHONE_NUMBER", phoneNumber);

        // The number goes into the arguments rather than a field, so getPhoneNumber can read it
        // back from getArguments().
        frag.setArguments(data);
        // commitAllowingStateLoss lets the add go through even after the activity has saved its
        // state.
        activity.getSupportFragmentManager().beginTransaction().add(frag, PhoneNumberDialogFragment.class.getSimpleName()).commitAllowingStateLoss();
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        actions = getResources().getStringArray(R.array.phone_number_click_actions);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getPhoneNumber());
        builder.setItems(actions, this);
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (actions[which].equals(getString(R.string.menu_item_standard_call))) {
            String formattedNumber = PhoneNumbers.formatNumber(getPhoneNumber());
            PhoneNumbers.startCsCall(getActivity(), formattedNumber);
        } else if (actions[which].equals(getString(R.string.menu_messages_add_contact))) {
            Intent contactIntent = ContactUtils2.insertContactIntent(getPhoneNumber());
            IntentUtils.startIntentIfResolvable(getActivity(), contactIntent);
        }
        // Runs after any choice, including an entry that matches neither string.
        dismiss();
    }

    private String getPhoneNumber() {
        // The key must match the one written in show().
        return getArguments().getString("PHONE_NUMBER");
    }

}
