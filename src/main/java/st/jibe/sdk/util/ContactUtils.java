package st.jibe.sdk.util;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.provider.ContactsContract;

import st.jibe.sdk.rcs.database.ContactDatabase;

/**
 * Contact utilities
 */
public final class ContactUtils {

    /**
     * Marks contact as contacted by number asynchronously.
     * @param number the contact phone number
     */
    public static void markContactAsContactedAsync(final Context context, final String number) {
        // A new unpooled thread is created for every call, so nothing limits how many run at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                markContactAsContactedByNumber(context, number);
            }
        }).start();
    }

    /**
     * Marks contact as contacted by number.
     * @param number the contact phone number
     */
    public static void markContactAsContactedByNumber(Context context, String number) {
        // The result goes straight to markContactAsContacted, which does nothing unless the ID is
        // positive.
        long contactId = ContactDatabase.getInstance().getContactId(number);
        markContactAsContacted(context, contactId);
    }

    /**
     * Marks contact as contacted asynchronously by contact identifier (PK in the phonebook database).
     * @param contactId phonebook contact identifier
     */
    public static void markContactAsContactedAsync(final Context context, final long contactId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                markContactAsContacted(context, contactId);
            }
        }).start();
    }

    /**
     * Marks contact as contacted synchronously by contact identifier (PK in the phonebook database).
     * @param contactId phonebook contact identifier
     */
    public static void markContactAsContacted(Context context, long contactId) {
        // Non-positive IDs are skipped, so "not found" lookups never reach the contacts provider.
        if (contactId > 0L) {
            ContentResolver resolver = context.getContentResolver();
            ContactsContract.Contacts.markAsContacted(resolver, contactId);
        }
    }

    /**
     * Gets from database and puts contact PK (identifier) and phone number into
     * Bundle object as extras.
     * @param contactNumber the contact phone number
     * @param extras the extras Bundle object
     */
    public static void putContactExtrasByNumber(String contactNumber, Bundle extras) {
        ContactDatabase.ContactRecord contactRecord =
                ContactDatabase.getInstance().getContactRecord(contactNumber);

        putContactExtras(contactRecord, extras);
    }

    /**
     * Puts contact extras into the extras Bundle object.
     * @param contactRecord contact database record
     * @param extras the extras Bundle object
     */
    public static void putContactExtras(ContactDatabase.ContactRecord contactRecord, Bundle extras) {
        // contactRecord is used without a null check, so getContactRecord must return a record
        // even for unknown numbers.
        extras.putString("jibe.intent.extra.phoneNumber", contactRecord.number);
        extras.putLong("jibe.intent.extra.contactId", contactRecord.contactId);
    }

}
