/*
 * Builds a Contact from a URI. A contacts-provider URI is looked up in ContactDataSource by its
 * numeric id; any other URI is read as a contact file from its path.
 */
package st.jibe.sca.activity.viewer;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import st.jibe.sca.jsc.dataprovider.contacts.ContactDataSource;
import st.jibe.sca.jsc.dataprovider.model.Contact;
import st.jibe.sca.util.Analytics;

public class UriContactImageTask extends ContactImageTask {
    private static final String TAG = UriContactImageTask.class.getCanonicalName();

    private final Uri uri;

    public UriContactImageTask(ViewerPageFragment fragment, ImageCallback callback, Uri uri) {
        super(fragment, callback);
        this.uri = uri;
    }

    @Override
    public final Contact loadContact(Context c) {
        Contact contact = null;

        if (isContactUri(uri)) {
            // parseId takes the last path segment. It returns -1 when there is none and throws
            // NumberFormatException when the segment is not a number; ContactImageTask.run catches
            // that exception.
            long contactId = ContentUris.parseId(uri);
            contact = ContactDataSource.getInstance(c).getContact(contactId);
        } else {
            String path = uri.getPath();
            try {
                // The Contact is created before the import, so if importFromFile fails, that new
                // Contact is still returned rather than null.
                contact = new Contact();
                contact.importFromFile(path);
            } catch (Exception e) {
                Log.e(TAG, "unable to read contact from vcard: " + path);
                Analytics.logException(e);
            }
        }

        return contact;
    }

    public static boolean isContactUri(Uri uri) {
        final String contacts = ContactsContract.AUTHORITY_URI.getAuthority();
        // Matches on authority only; a null authority gives false.
        return TextUtils.equals(contacts, uri.getAuthority());
    }
}
