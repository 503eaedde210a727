package st.jibe.sca.util.contact.picker;

import st.jibe.sca.util.contact.ContactEntry;

/**
 * Callbacks from NumberPickerPresenter and the dialog it builds.
 */
public interface NumberPickListener
{
    /**
     * Called when a number has been chosen from the contact.
     */
    void onNumberPicked(ContactEntry entry);

    /**
     * Called when the contact which was provided had no numbers.
     */
    void onNoContacts();

    /**
     * Called when a dialog was shown and the user dismissed the dialog. This is *not* called when
     * a number is selected.
     */
    void onDialogDismissed();
}
