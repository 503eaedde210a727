package st.jibe.sca.util;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import st.jibe.sca.jsc.dataprovider.contacts.CursorUtils;

/**
 * Utilities for managing contacts, including opening add contact UI for entries that have not been added to the contacts
 * list. Consolidating behavior here helps keep user experience consistent.
 *
 */
public final class ContactUtils2 {
	
	public static void putContactExtras(Intent intent, String userId, long contactId) {
		// The contact id is always added; the user id is added only when it is not null.
		intent.putExtra("jibe.intent.extra.contactId", contactId);

		if (userId != null) {
			intent.putExtra("jibe.intent.extra.userId", userId);
		}
	}

	public static void openContactEditor(Activity parent, long contactId) {
		final Intent intent = new Intent(Intent.ACTION_EDIT);
		intent.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,
				String.valueOf(contactId)));
		// 10 is the request code the parent receives in onActivityResult.
		IntentUtils.startIntentForResult(parent, intent, 10);
	}
	
	/**
	 * For a given contact id, returns the first raw contact id associated with it.
	 * <p>
	 * Do not call on the UI thread.
	 *
	 * @param context The parent <code>Context</code>.
	 * @param contactId The id of the contact in the system's contact db.
	 * @return The raw contact ID for the specified contact if there is one, 0 otherwise.
	 */
	public static long getRawContactId(Context context, long contactId) {
		long rawContactId = 0;
		// The ORDER BY text carries a LIMIT 1, so the lowest raw contact id is returned.
		Cursor rawContact = context.getContentResolver().query(
				ContactsContract.RawContacts.CONTENT_URI,
				new String[] { BaseColumns._ID },
				RawContacts.CONTACT_ID + "=" + contactId,
				null,
				BaseColumns._ID + " LIMIT 1");

		try {
			if (rawContact != null && rawContact.moveToFirst()) {
				rawContactId = rawContact.getLong(0);
			}
		} finally {
			CursorUtils.close(rawContact);
		}
		
		return rawContactId;
	}
	
	public static void setContactPhoto(Context context, byte[] photo, long rawContactId) {
		// -1 marks "no row found"; a row with no photo blob gives a photoId that is not greater
		// than zero.
		long dataId = -1;
		long photoId = -1;
		ContentValues values = new ContentValues();
		String selection = Data.RAW_CONTACT_ID +
				"=" +
				rawContactId +
				" AND " +
				Data.MIMETYPE +
				"='" +
				Photo.CONTENT_ITEM_TYPE +
				"'";
		Cursor photoCursor = context.getContentResolver().query(
				Data.CONTENT_URI,
				new String[] { BaseColumns._ID, Photo.PHOTO_ID }, selection, null,
				BaseColumns._ID + " LIMIT 1");
		try {
			if (photoCursor != null && photoCursor.moveToFirst()) {
				dataId = photoCursor.getLong(0);
				photoId = photoCursor.getLong(1);
			}
		} finally {
			CursorUtils.close(photoCursor);
		}
		// An existing photo with a positive id is left unchanged; the new bytes are written only
		// when there is none.
		if (photoId <= 0) {
			values.put(Data.RAW_CONTACT_ID, rawContactId);
			values.put(Data.IS_SUPER_PRIMARY, 1);
			values.put(Photo.PHOTO, photo);
			values.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
	
			// An existing photo data row is updated in place rather than duplicated.
			if (dataId >= 0) {
				context.getContentResolver().update(Data.CONTENT_URI, values, BaseColumns._ID + " = " + dataId, null);
			}
			else {
				context.getContentResolver().insert(Data.CONTENT_URI, values);
			}
		}
	}

	/**
	 * Returns intent that launches the Contacts app 'Add contact' screen and
	 * populates the Contact's Phone number with the specified remoteParty no.
	 */
	public static Intent insertContactIntent(final String remoteParty) {
		Intent intent = new Intent(Intent.ACTION_INSERT);
		intent.setData(ContactsContract.Contacts.CONTENT_URI);
		intent.putExtra(ContactsContract.Intents.Insert.PHONE, remoteParty);
		return intent;
	}
	
	/**
	 * Returns intent that inserts the specified number into a new or existing contact.
	 */
	public static Intent insertOrEditContactIntent(final String remoteParty) {
		final Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
		intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
		intent.putExtra(ContactsContract.Intents.Insert.PHONE, remoteParty);
		return intent;
	}
}
