package st.jibe.sca.activity;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.List;

import st.jibe.sca.R;
import st.jibe.sca.app.UserPreferences;
import st.jibe.sca.mms.ContactList;
import st.jibe.sca.util.ContactInviteTask;
import st.jibe.sca.util.ContactUtils2;
import st.jibe.sca.util.contact.ContactEntry;
import st.jibe.sca.util.contact.ContactInfo;
import st.jibe.sca.util.contact.picker.NumberPickListener;
import st.jibe.sca.util.contact.picker.NumberPickerPresenter;
import st.jibe.sca.util.helpers.DefaultSmsApp;

/**
 * Contact invite controller. It allows to pick a contact, to invite it and to open a chat
 * after a successful invite. Singular contact picks are supported only.
 */
public class InviteController {

    /** Controller class tag */
    public static String TAG = InviteController.class.getCanonicalName();

    /** Context */
    private Context context;

    /** Number picker presenter */
    private NumberPickerPresenter contactPicker;

    /** Contact invite sender */
    private ContactInviteTask inviteSender;

    /** Selected contact */
    private ContactEntry selectedContact;

    /** ID of the contact last passed to the picker */
    private long pickedContactId;

    /**
     * Creates an invite controller
     * @param context Context to use
     */
    public InviteController(Context context) {
        this.context = context;
        // The picker is initialised before the invite sender so picks can be handled as soon as
        // the controller exists.
        contactPicker = new NumberPickerPresenter(context, pickerListener);
        contactPicker.setInviteTitle();
        // The callback holds the controller weakly, so a pending invite does not keep it alive; a
        // collected controller just skips opening the chat.
        inviteSender = new ContactInviteTask(context, new WeakInviteListener(this));
    }

    /**
     * Creates a contact picker UI and picks a contact
     * @param contactId Contact ID to pick data for
     */
    public final void pickContact(long contactId) {
        pickedContactId = contactId;
        contactPicker.queryContact(contactId);
    }

    /**
     * Reads a contact's display name
     * @param contactId Contact ID
     * @return Display name, or an empty string if unavailable
     */
    private String queryDisplayName(long contactId) {
        Cursor c = context.getContentResolver().query(
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId),
                new String[] { ContactsContract.Contacts.DISPLAY_NAME }, null, null, null);
        if (c == null) {
            return "";
        }
        try {
            return c.moveToFirst() && c.getString(0) != null ? c.getString(0) : "";
        } finally {
            c.close();
        }
    }

    /**
     * Releases the internal resources and listeners. The instance is not usable from that point on.
     */
    public final void release() {
        // Cleared first; callbacks that run after release must not rely on it.
        selectedContact = null;
        contactPicker.cancel();
        inviteSender.cancel();
    }

    /**
     * Opens a chat with the invited contact
     * @param number Number used in the initial message
     */
    private void startChat(String number) {
        Intent intent = new Intent(context, ChatConversationActivity.class);
        // Relies on selectedContact, which onNumberPicked sets before the invite is sent.
        ContactUtils2.putContactExtras(intent, selectedContact.lookupKey, selectedContact.contactId);
        String message = ContactInviteTask.getInviteMessage(context, selectedContact.contactId, number);
        intent.putExtra("jibe.initialMessageForChat", message);
        // The chat gets the picked contact's number, while the message is built from the number
        // the invite reported.
        intent.putExtra("jibe.intent.extra.phoneNumber", selectedContact.phoneNumber);

        context.startActivity(intent);
    }

    /**
     * A weakly held contact invite result callback
     */
    private static final class WeakInviteListener implements ContactInviteTask.InviteResultCallback {

        /** Owner controller reference */
        private final WeakReference<InviteController> controller;

        /**
         * Creates a weak contact invite listener
         * @param controller Controller instance
         */
        public WeakInviteListener(InviteController controller) {
            this.controller = new WeakReference<>(controller);
        }

        @Override
        public final void onInvitesSent(List<ContactInviteTask.InviteRecipient> result) {
            // Preferences are updated even if the controller was already collected.
            UserPreferences.updateInvitationReminderTimestamp();
            UserPreferences.markInvited();
            InviteController cm = controller.get();
            if (cm != null) {
                // Only the first recipient is used, since one contact is picked per invite; an
                // empty result would throw here.
                cm.startChat(result.get(0).number);
            }
        }
    }

    /** Number picker listener */
    private final NumberPickListener pickerListener = new NumberPickListener() {

        @Override
        public final void onNumberPicked(ContactEntry data) {
            // Check that the device has valid telephony capabilities

            if (!DefaultSmsApp.hasTelephony(context)) {
                Toast.makeText(context, R.string.invite_failed_not_sms_capable, Toast.LENGTH_SHORT).show();
            } else {
                // Selected contact's properties and invite send
                selectedContact = data;
                ContactList contacts = new ContactList();
                ContactInfo ci = ContactInfo.create(data.contactId, data.phoneNumber);
                contacts.add(ci);
                inviteSender.send(contacts);
            }
        }

        @Override
        public final void onNoContacts() {
            // Shown if the contact has no phone numbers
            final String msg = context.getString(R.string.invite_failed_no_number,
                    queryDisplayName(pickedContactId));
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }

        @Override
        public final void onDialogDismissed() {
            // No action
        }
    };
}
