/*
 * Turns an address into a contact. lookup queries the contacts provider by phone number, caches
 * the result under the address and gives every later caller the same instance. init registers a
 * content observer whose onChange re-runs the query for every cached contact. It then tells the
 * listeners about those whose id, name, lookup key, given name or photo changed, so cached
 * instances update in place. The create methods build uncached placeholders that are never queried
 * or refreshed. Lookups made before init find no contact and stay that way until clearCache or a
 * provider change after init.
 */
package st.jibe.sca.util.contact;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import st.jibe.sca.jsc.dataprovider.contacts.CursorUtils;

/**
 * A contact as the app shows it for one address (a phone number or a user id): the address, its
 * number and, when the address book knows the number, the contact's id, names and photo.
 * Lookups are answered from a cache that follows changes of the contacts provider; contacts
 * built from a number without a lookup are placeholders until they are looked up.
 */
public final class ContactInfo {

    /**
     * Told when a looked-up contact changed in the address book (name, photo, added or removed).
     */
    public interface ContactChangeListener {
        default void onContactChanged(ContactInfo contact) {
        }

        default void onContactUpdated(ContactInfo contact) {
        }
    }

    /** The contact of a conversation whose address is not known. */
    public static final ContactInfo UNKNOWN = new ContactInfo("", null, -1);

    /**
     * resolve reads the cursor by index, so this order fixes columns 0 to 4 as id, name, lookup
     * key, photo thumbnail and number.
     */
    private static final String[] LOOKUP_PROJECTION = {PhoneLookup._ID, PhoneLookup.DISPLAY_NAME,
            PhoneLookup.LOOKUP_KEY, PhoneLookup.PHOTO_THUMBNAIL_URI, PhoneLookup.NUMBER};

    /**
     * Null until init; resolve skips the query while it is null.
     */
    private static Context context;
    /**
     * Keyed by address, with null stored as "", so lookup(null) and lookup("") share one entry.
     * Only lookup adds to it.
     */
    private static final Map<String, ContactInfo> cache = new ConcurrentHashMap<String, ContactInfo>();
    /**
     * Copy-on-write, so reset can walk the listeners on the observer's thread while other threads
     * add or remove them.
     */
    private static final List<ContactChangeListener> listeners = new CopyOnWriteArrayList<ContactChangeListener>();
    private static ContentObserver observer;

    private final String address;
    private final String givenNumber;
    private final boolean placeholder;
    /**
     * -1 until a lookup finds the contact, then the provider's id. These fields are volatile
     * because resolve writes them on the observer's thread while other threads read them.
     */
    private volatile long contactId;
    private volatile String displayName;
    private volatile String firstName;
    private volatile String lookupKey;
    /**
     * The number as the matched address book row stores it; getPhoneNumber prefers it over the
     * given number.
     */
    private volatile String bookNumber;
    private volatile Uri photoUri;

    private ContactInfo(String address, String number, long contactId) {
        this(address, number, contactId, true);
    }

    private ContactInfo(String address, String number, long contactId, boolean placeholder) {
        // An empty rather than null address keeps equals, hashCode and dialable free of null
        // checks.
        this.address = address == null ? "" : address;
        this.givenNumber = number;
        this.contactId = contactId;
        this.placeholder = placeholder;
    }

    /**
     * Keeps the application context and follows the contacts provider, so that cached contacts
     * are refreshed and the listeners told when the address book changes.
     */
    public static synchronized void init(Context ctx) {
        Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        // Calling init again with a different context moves the single observer to it. Calling it
        // twice with the same context registers nothing new.
        if (observer != null && context != app) {
            context.getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
        context = app;
        if (observer == null) {
            // With a null handler, onChange runs on a binder thread, so reset, its provider
            // queries and the listener calls all happen off the main thread.
            observer = new ContentObserver(null) {
                @Override
                public void onChange(boolean selfChange) {
                    reset();
                }
            };
            // notifyForDescendants is true, so a change to any contacts table under the authority
            // triggers a refresh.
            context.getContentResolver().registerContentObserver(ContactsContract.AUTHORITY_URI, true, observer);
        }
    }

    /** Forgets every looked-up contact; the next lookups read the address book again. */
    public static void clearCache() {
        // Instances already handed out keep their values but are no longer refreshed by reset.
        // Later lookups create new instances.
        cache.clear();
    }

    /** Reads every cached contact again and tells the listeners about the ones that changed. */
    public static void reset() {
        for (ContactInfo contact : cache.values()) {
            // resolve returns true only when a shown value changed, so an unchanged contact sends
            // no callbacks. bookNumber is not compared, so a change to it alone is stored but not
            // reported.
            if (contact.resolve()) {
                for (ContactChangeListener listener : listeners) {
                    // Every listener gets both callbacks for each changed contact,
                    // onContactChanged first.
                    listener.onContactChanged(contact);
                    listener.onContactUpdated(contact);
                }
            }
        }
    }

    public static void addListener(ContactChangeListener listener) {
        addContactChangeListener(listener);
    }

    public static void removeListener(ContactChangeListener listener) {
        removeContactChangeListener(listener);
    }

    public static void addContactChangeListener(ContactChangeListener listener) {
        // Duplicates are checked by equals, so adding the same listener twice leaves one entry and
        // one call per change.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void removeContactChangeListener(ContactChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * The contact for an address, looked up in the address book on first use and then cached.
     * Never null: an address that no contact holds gives a contact with no id.
     */
    public static ContactInfo lookup(String address) {
        String key = address == null ? "" : address;
        // A hit returns the cached instance without querying. A miss queries the provider on the
        // calling thread before caching.
        ContactInfo contact = cache.get(key);
        if (contact == null) {
            contact = new ContactInfo(key, null, -1, false);
            contact.resolve();
            // When two threads miss at once, both query, but putIfAbsent keeps the first stored
            // instance and the other caller switches to it. All callers therefore share one
            // instance.
            ContactInfo known = cache.putIfAbsent(key, contact);
            if (known != null) {
                contact = known;
            }
        }
        return contact;
    }

    public static ContactInfo forUserId(String userId) {
        // All aliases down to parse go through lookup and share its cache.
        return lookup(userId);
    }

    public static ContactInfo fromUserId(String userId) {
        return lookup(userId);
    }

    public static ContactInfo groupFromUserId(String userId) {
        return lookup(userId);
    }

    public static ContactInfo find(String userId) {
        return lookup(userId);
    }

    public static ContactInfo obtain(String userId) {
        return lookup(userId);
    }

    public static ContactInfo of(String userId) {
        return lookup(userId);
    }

    public static ContactInfo get(String userId) {
        return lookup(userId);
    }

    public static ContactInfo fromAddress(String address) {
        return lookup(address);
    }

    public static ContactInfo findContactByAddress(String address) {
        return lookup(address);
    }

    public static ContactInfo parse(String address) {
        return lookup(address);
    }

    /**
     * The looked-up contact of the user, named after the given name when the address book has
     * none for it (a number from the call log, for instance).
     */
    public static ContactInfo of(String userId, String name) {
        ContactInfo contact = lookup(userId);
        // Only contacts the address book lacks (id -1 or 0) take the given name; a known contact
        // keeps its own.
        if (contact.contactId <= 0 && !TextUtils.isEmpty(name)) {
            // The named copy is neither cached nor refreshed, yet it equals the cached contact
            // because the address is the same.
            ContactInfo named = new ContactInfo(contact.address, contact.givenNumber, -1, false);
            named.displayName = name;
            return named;
        }
        return contact;
    }

    /** A placeholder for the user id and the number it is reached at, not looked up yet. */
    public static ContactInfo create(String userId, String phoneNumber) {
        // Not cached and not queried: the id stays -1 and the name null, so getDisplayName shows
        // the formatted number.
        return new ContactInfo(userId, phoneNumber, -1);
    }

    /** A placeholder for an address book contact and one of its numbers. */
    public static ContactInfo create(long contactId, String phoneNumber) {
        // The phone number serves as the address, and the given id makes isIdBased true without a
        // lookup.
        return new ContactInfo(phoneNumber, phoneNumber, contactId);
    }

    public static ContactInfo fromNumber(String userId, String phoneNumber) {
        return create(userId, phoneNumber);
    }

    public static ContactInfo createUserContact(String userId, String phoneNumber) {
        return create(userId, phoneNumber);
    }

    /** A placeholder for a number with the name it was picked under. */
    public static ContactInfo createContact(String name, String number) {
        // Not cached and not queried; the picked name is shown until a lookup of the same number
        // is made elsewhere.
        ContactInfo contact = new ContactInfo(number, number, -1);
        contact.displayName = name;
        return contact;
    }

    /**
     * Reads the contact holding this address from the address book.
     *
     * @return true if what is known of the contact changed
     */
    private boolean resolve() {
        // The query uses only the number part of the address; for example, "tel:12345" and
        // "12345@host" both search for "12345".
        String number = dialable(address);
        long id = -1;
        String name = null;
        String key = null;
        String photo = null;
        String matched = null;
        // Without a context or a number, the query is skipped and every value below is set to
        // none, so an earlier match is forgotten.
        if (context != null && !TextUtils.isEmpty(number)) {
            // Uri.encode keeps characters such as + intact in the path segment.
            Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, LOOKUP_PROJECTION, null, null, null);
                // Only the first row counts when several contacts hold the number.
                if (cursor != null && cursor.moveToFirst()) {
                    id = cursor.getLong(0);
                    name = cursor.getString(1);
                    key = cursor.getString(2);
                    photo = cursor.getString(3);
                    matched = cursor.getString(4);
                }
            } finally {
                CursorUtils.close(cursor);
            }
        }
        // The given name needs a second query on the Data table and is read only for a found
        // contact.
        String first = id > 0 ? readGivenName(id) : null;
        Uri photoUri = photo == null ? null : Uri.parse(photo);
        // Every shown value is compared before any is overwritten; the photo test treats two nulls
        // as equal.
        boolean changed = id != contactId || !TextUtils.equals(name, displayName)
                || !TextUtils.equals(key, lookupKey) || !TextUtils.equals(first, firstName)
                || (photoUri == null ? this.photoUri != null : !photoUri.equals(this.photoUri));
        contactId = id;
        displayName = name;
        lookupKey = key;
        firstName = first;
        bookNumber = matched;
        this.photoUri = photoUri;
        return changed;
    }

    /**
     * Returns the GIVEN_NAME of the contact's structured-name row, or null when there is none. It
     * is called only from resolve with a positive id, which can only come after context is set.
     */
    private static String readGivenName(long id) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                    new String[] {StructuredName.GIVEN_NAME},
                    ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                    new String[] {String.valueOf(id), StructuredName.CONTENT_ITEM_TYPE}, null);
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            CursorUtils.close(cursor);
        }
    }

    /** The number within a user id: tel: and sip: prefixes and a SIP domain are dropped. */
    private static String dialable(String userId) {
        String number = userId;
        // Only the lowercase prefixes are removed, and the user id must not be null.
        if (number.startsWith("tel:") || number.startsWith("sip:")) {
            number = number.substring(4);
        }
        int at = number.indexOf('@');
        if (at >= 0) {
            number = number.substring(0, at);
        }
        return number;
    }

    public String getAddress() {
        return address;
    }

    public String getUserId() {
        return address;
    }

    public long getContactId() {
        return contactId;
    }

    public long getId() {
        return contactId;
    }

    /** True when the address book holds this contact, so that it is known by its id. */
    public boolean isIdBased() {
        // Also true for a placeholder made by create(long, String) with a positive id.
        return contactId > 0;
    }

    /** True for a contact built from a number that has not been looked up. */
    public boolean isPlaceholder() {
        return placeholder;
    }

    /** The number as the user knows it: from the address book, as given, or the address itself. */
    public String getPhoneNumber() {
        // The book number comes first, then the given number, then the address without prefix and
        // domain. For example, create("tel:12345", null) gives "12345".
        if (!TextUtils.isEmpty(bookNumber)) {
            return bookNumber;
        }
        return !TextUtils.isEmpty(givenNumber) ? givenNumber : dialable(address);
    }

    /** The number to send to, without separators. */
    public String getNumber() {
        // Separators are removed, so "(555) 123-4567" becomes "5551234567".
        return PhoneNumberUtils.stripSeparators(getPhoneNumber());
    }

    /** The name to show: the contact's name, or else its formatted number. */
    public String getDisplayName() {
        if (!TextUtils.isEmpty(displayName)) {
            return displayName;
        }
        String number = getPhoneNumber();
        // formatNumber uses the default locale's country for numbers without a country code and
        // returns null when it cannot format; the raw number is then shown.
        String formatted = PhoneNumberUtils.formatNumber(number, null, Locale.getDefault().getCountry());
        return TextUtils.isEmpty(formatted) ? number : formatted;
    }

    public String getName() {
        return getDisplayName();
    }

    public String getLabel() {
        return getDisplayName();
    }

    /** The contact's given name, or else the first word of its display name. */
    public String getFirstName() {
        if (!TextUtils.isEmpty(firstName)) {
            return firstName;
        }
        String name = getDisplayName();
        // With no display name, name is a formatted number that may hold spaces, so it is returned
        // whole rather than cut at the first space.
        if (TextUtils.isEmpty(displayName)) {
            return name;
        }
        int space = name.indexOf(' ');
        // space > 0, so a name starting with a space is not cut to "".
        return space > 0 ? name.substring(0, space) : name;
    }

    public String getShortName() {
        return getFirstName();
    }

    public Uri getPhotoUri() {
        return photoUri;
    }

    /** Contacts are the same when they stand for the same address. */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ContactInfo)) {
            return false;
        }
        // Only the address counts: a placeholder and a looked-up contact for the same address are
        // equal, and hashCode follows the same rule.
        return address.equals(((ContactInfo) o).address);
    }

    @Override
    public int hashCode() {
        return address.hashCode();
    }

    @Override
    public String toString() {
        return "ContactInfo[" + address + ", id " + contactId + ", " + displayName + "]";
    }
}
