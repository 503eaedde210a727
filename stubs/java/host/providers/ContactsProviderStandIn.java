/*
 * Stand-in for Android's contacts provider (authority com.android.contacts), which a device has
 * and Robolectric, this app's host here, lacks. A small working replacement over SQLite with the
 * tables, columns and URIs of ContactsContract that the app reads and writes: contacts, raw
 * contacts, data (and its phones, with filter), phone lookup, contact lookup keys and photos.
 * Each raw contact is aggregated into a contact of its own. The start and the tests register it
 * for its authority, as the device would have it.
 */
package host.providers;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.PhoneNumberUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Routes each URI through MATCHER to a table or view and a Named clause, which the base class
 * joins to the caller's selection. Every write to data reruns aggregate, so the contact's
 * display_name and photo_id follow its data, and then notifyChange tells all three directories.
 */
public class ContactsProviderStandIn extends SqliteProviderStandIn {

    private static final String AUTHORITY = ContactsContract.AUTHORITY;

    private static final int CONTACTS = 1;
    private static final int CONTACT = 2;
    private static final int CONTACT_DATA = 3;
    private static final int CONTACT_PHOTO = 4;
    private static final int CONTACTS_FILTER = 5;
    private static final int CONTACT_LOOKUP = 6;
    private static final int CONTACT_LOOKUP_ID = 7;
    private static final int RAW_CONTACTS = 10;
    private static final int RAW_CONTACT = 11;
    private static final int RAW_CONTACT_DATA = 12;
    private static final int DATA = 20;
    private static final int DATA_ID = 21;
    private static final int PHONES = 22;
    private static final int PHONE_ID = 23;
    private static final int PHONES_FILTER = 24;
    private static final int PHONE_LOOKUP = 30;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(AUTHORITY, "contacts/#", CONTACT);
        MATCHER.addURI(AUTHORITY, "contacts/#/data", CONTACT_DATA);
        MATCHER.addURI(AUTHORITY, "contacts/#/photo", CONTACT_PHOTO);
        MATCHER.addURI(AUTHORITY, "contacts/#/display_photo", CONTACT_PHOTO);
        MATCHER.addURI(AUTHORITY, "contacts/filter", CONTACTS_FILTER);
        MATCHER.addURI(AUTHORITY, "contacts/filter/*", CONTACTS_FILTER);
        MATCHER.addURI(AUTHORITY, "contacts/lookup/*", CONTACT_LOOKUP);
        MATCHER.addURI(AUTHORITY, "contacts/lookup/*/#", CONTACT_LOOKUP_ID);
        MATCHER.addURI(AUTHORITY, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(AUTHORITY, "raw_contacts/#", RAW_CONTACT);
        MATCHER.addURI(AUTHORITY, "raw_contacts/#/data", RAW_CONTACT_DATA);
        MATCHER.addURI(AUTHORITY, "data", DATA);
        MATCHER.addURI(AUTHORITY, "data/#", DATA_ID);
        MATCHER.addURI(AUTHORITY, "data/phones", PHONES);
        MATCHER.addURI(AUTHORITY, "data/phones/#", PHONE_ID);
        MATCHER.addURI(AUTHORITY, "data/phones/filter", PHONES_FILTER);
        MATCHER.addURI(AUTHORITY, "data/phones/filter/*", PHONES_FILTER);
        MATCHER.addURI(AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
    }

    /**
     * Every contact shows display_name again as display_name_alt, sort_key and sort_key_alt, and
     * fixed values for in_visible_group, in_default_directory and display_name_source, whatever
     * its data. The device derives the alternate name and the sort keys from the name's parts, and
     * sets the source by the kind of data the name came from.
     */
    private static final String CONTACT_COLUMNS = "c._id AS contact_id, c.display_name AS display_name,"
            + " c.display_name AS display_name_alt, c.display_name AS sort_key, c.display_name AS sort_key_alt,"
            + " c.lookup AS lookup, c.photo_id AS photo_id, c.starred AS starred,"
            + " c.times_contacted AS times_contacted, c.last_time_contacted AS last_time_contacted,"
            + " c.custom_ringtone AS custom_ringtone, c.send_to_voicemail AS send_to_voicemail,"
            + " 1 AS in_visible_group, 1 AS in_default_directory, 40 AS display_name_source,"
            + " CASE WHEN c.photo_id IS NULL THEN NULL ELSE 'content://" + AUTHORITY + "/contacts/' || c._id || '/photo' END AS photo_uri,"
            + " CASE WHEN c.photo_id IS NULL THEN NULL ELSE 'content://" + AUTHORITY + "/contacts/' || c._id || '/photo' END AS photo_thumb_uri,"
            + " EXISTS (SELECT 1 FROM data pd JOIN raw_contacts pr ON pd.raw_contact_id = pr._id"
            + " WHERE pr.contact_id = c._id AND pd.mimetype = '" + Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number,"
            + " c.name_raw_contact_id AS name_raw_contact_id";

    private static final String SCHEMA = "CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + " display_name TEXT, lookup TEXT, photo_id INTEGER, starred INTEGER NOT NULL DEFAULT 0,"
            + " times_contacted INTEGER NOT NULL DEFAULT 0, last_time_contacted INTEGER,"
            + " custom_ringtone TEXT, send_to_voicemail INTEGER NOT NULL DEFAULT 0, name_raw_contact_id INTEGER);"
            + "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
            + " account_name TEXT, account_type TEXT, data_set TEXT, sourceid TEXT, version INTEGER NOT NULL DEFAULT 1,"
            + " dirty INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0, starred INTEGER NOT NULL DEFAULT 0,"
            + " times_contacted INTEGER NOT NULL DEFAULT 0, last_time_contacted INTEGER, custom_ringtone TEXT,"
            + " send_to_voicemail INTEGER NOT NULL DEFAULT 0, sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT);"
            + "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
            + " mimetype TEXT NOT NULL, is_primary INTEGER NOT NULL DEFAULT 0, is_super_primary INTEGER NOT NULL DEFAULT 0,"
            + " data_version INTEGER NOT NULL DEFAULT 0, min_match TEXT,"
            + " data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT, data7 TEXT, data8 TEXT,"
            + " data9 TEXT, data10 TEXT, data11 TEXT, data12 TEXT, data13 TEXT, data14 TEXT, data15 BLOB,"
            + " data_sync1 TEXT, data_sync2 TEXT, data_sync3 TEXT, data_sync4 TEXT);"
            + "CREATE VIEW view_contacts AS SELECT c._id AS _id, " + CONTACT_COLUMNS + " FROM contacts c;"
            + "CREATE VIEW view_raw_contacts AS SELECT r._id AS _id, r.contact_id AS contact_id,"
            + " r.account_name AS account_name, r.account_type AS account_type, r.data_set AS data_set,"
            + " r.sourceid AS sourceid, r.version AS version, r.dirty AS dirty, r.deleted AS deleted,"
            + " r.starred AS starred, r.times_contacted AS times_contacted, r.last_time_contacted AS last_time_contacted,"
            + " r.custom_ringtone AS custom_ringtone, r.send_to_voicemail AS send_to_voicemail,"
            + " r.sync1 AS sync1, r.sync2 AS sync2, r.sync3 AS sync3, r.sync4 AS sync4,"
            + " c.display_name AS display_name, c.display_name AS display_name_alt, c.display_name AS sort_key"
            + " FROM raw_contacts r LEFT JOIN contacts c ON r.contact_id = c._id;"
            + "CREATE VIEW view_data AS SELECT d._id AS _id, d.raw_contact_id AS raw_contact_id, d.mimetype AS mimetype,"
            + " d.is_primary AS is_primary, d.is_super_primary AS is_super_primary, d.data_version AS data_version,"
            + " d.data1 AS data1, d.data2 AS data2, d.data3 AS data3, d.data4 AS data4, d.data5 AS data5,"
            + " d.data6 AS data6, d.data7 AS data7, d.data8 AS data8, d.data9 AS data9, d.data10 AS data10,"
            + " d.data11 AS data11, d.data12 AS data12, d.data13 AS data13, d.data14 AS data14, d.data15 AS data15,"
            + " d.data_sync1 AS data_sync1, d.data_sync2 AS data_sync2, d.data_sync3 AS data_sync3, d.data_sync4 AS data_sync4,"
            + " d.min_match AS min_match, r.account_name AS account_name, r.account_type AS account_type,"
            + " r.data_set AS data_set, r.sourceid AS sourceid, r.version AS version, r.dirty AS dirty, r.deleted AS deleted,"
            + " d._id AS photo_file_id, " + CONTACT_COLUMNS
            + " FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id JOIN contacts c ON r.contact_id = c._id;";

    public ContactsProviderStandIn() {
        super(SCHEMA);
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CONTACTS:
            case CONTACTS_FILTER:
                return ContactsContract.Contacts.CONTENT_TYPE;
            case CONTACT:
            case CONTACT_LOOKUP:
            case CONTACT_LOOKUP_ID:
                return ContactsContract.Contacts.CONTENT_ITEM_TYPE;
            case RAW_CONTACTS:
                return ContactsContract.RawContacts.CONTENT_TYPE;
            case RAW_CONTACT:
                return ContactsContract.RawContacts.CONTENT_ITEM_TYPE;
            case PHONES:
            case PHONES_FILTER:
                return Phone.CONTENT_TYPE;
            case PHONE_ID:
                return Phone.CONTENT_ITEM_TYPE;
            case DATA_ID:
                return queryString("SELECT mimetype FROM data WHERE _id = ?", uri.getLastPathSegment());
            default:
                return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> segments = uri.getPathSegments();
        String table = "view_data";
        Named named = Named.ALL;
        switch (MATCHER.match(uri)) {
            case CONTACTS:
            case CONTACT:
            // A lookup URI that carries an id is served by the id alone, and its lookup key is
            // never checked. The device checks the key against the id and falls back to the key
            // when they disagree.
            case CONTACT_LOOKUP_ID:
                table = "view_contacts";
                named = rows(uri, CONTACTS);
                break;
            case CONTACT_LOOKUP:
                table = "view_contacts";
                named = new Named("lookup = ?", segments.get(2));
                break;
            case CONTACTS_FILTER:
                table = "view_contacts";
                named = nameFilter(segments.size() > 2 ? segments.get(2) : "", null);
                break;
            case CONTACT_DATA:
                named = new Named("contact_id = ?", Long.parseLong(segments.get(1)));
                break;
            case CONTACT_PHOTO:
                named = new Named("contact_id = ? AND _id = photo_id", Long.parseLong(segments.get(1)));
                break;
            case RAW_CONTACTS:
            case RAW_CONTACT:
                table = "view_raw_contacts";
                named = rows(uri, RAW_CONTACTS);
                break;
            case RAW_CONTACT_DATA:
                named = new Named("raw_contact_id = ?", Long.parseLong(segments.get(1)));
                break;
            case DATA:
            case DATA_ID:
                named = rows(uri, DATA);
                break;
            case PHONES:
                named = new Named("mimetype = ?", Phone.CONTENT_ITEM_TYPE);
                break;
            case PHONE_ID:
                named = new Named("mimetype = ? AND _id = ?", Phone.CONTENT_ITEM_TYPE, ContentUris.parseId(uri));
                break;
            case PHONES_FILTER: {
                String filter = segments.size() > 3 ? segments.get(3) : "";
                named = new Named("mimetype = ?", Phone.CONTENT_ITEM_TYPE)
                        .and(nameFilter(filter, PhoneNumberUtils.stripSeparators(filter)));
                break;
            }
            case PHONE_LOOKUP:
                // Like the device: the row is the contact, matched on the number's last digits
                // (the first value is the table's mimetype).
                table = "(SELECT contact_id AS _id, contact_id, display_name, lookup, photo_id, photo_uri,"
                        + " photo_thumb_uri, starred, in_visible_group, has_phone_number, times_contacted,"
                        + " last_time_contacted, custom_ringtone, send_to_voicemail, data1 AS number,"
                        + " data2 AS type, data3 AS label, data4 AS normalized_number, min_match, _id AS data_id"
                        + " FROM view_data WHERE mimetype = ?)";
                named = new Named("min_match = ?", Phone.CONTENT_ITEM_TYPE,
                        PhoneNumberUtils.toCallerIDMinMatch(segments.get(1)));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return query(uri, table, named, projection, selection, selectionArgs, sortOrder);
    }

    /** Names that start with the filter or have a word that does, and numbers that hold its digits. */
    private static Named nameFilter(String filter, String digits) {
        String names = "(display_name LIKE ? OR display_name LIKE ?";
        if (digits != null && digits.length() > 0 && PhoneNumberUtils.isGlobalPhoneNumber(digits)) {
            return new Named(names + " OR replace(replace(replace(replace(data1, ' ', ''), '-', ''), '(', ''), ')', '')"
                    + " LIKE ?)", filter + "%", "% " + filter + "%", "%" + digits + "%");
        }
        return new Named(names + ")", filter + "%", "% " + filter + "%");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues row = new ContentValues(values);
        long id;
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS: {
                ContentValues contact = new ContentValues();
                if (row.containsKey("starred")) {
                    contact.put("starred", row.getAsInteger("starred"));
                }
                long contactId = db.insert("contacts", "display_name", contact);
                row.put("contact_id", contactId);
                id = db.insert("raw_contacts", "account_name", row);
                ContentValues lookup = new ContentValues();
                // Lookup keys here are "r" plus the raw contact's id, so CONTACT_LOOKUP finds only
                // keys that this stub made. The device builds its keys otherwise, from the raw
                // contacts' sources.
                lookup.put("lookup", "r" + id);
                lookup.put("name_raw_contact_id", id);
                db.update("contacts", lookup, "_id = ?", new String[] {String.valueOf(contactId)});
                notifyChange();
                return ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, id);
            }
            case RAW_CONTACT_DATA:
                row.put("raw_contact_id", Long.parseLong(uri.getPathSegments().get(1)));
                // fall through
            case DATA:
                prepareData(row);
                id = db.insert("data", null, row);
                aggregate(row.getAsLong("raw_contact_id"));
                notifyChange();
                return ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
            default:
                throw new IllegalArgumentException("Cannot insert into " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues row = new ContentValues(values);
        int count;
        switch (MATCHER.match(uri)) {
            case CONTACTS:
            case CONTACT:
            case CONTACT_LOOKUP_ID: {
                Named contacts = rows(uri, CONTACTS);
                count = db.update("contacts", row, contacts.where(selection), contacts.args(selectionArgs));
                break;
            }
            case RAW_CONTACTS:
            case RAW_CONTACT: {
                Named raw = rows(uri, RAW_CONTACTS);
                // Changes are stored as given, and dirty and version stay as they are. The device
                // sets dirty and raises version when a caller that is not a sync adapter changes a
                // raw contact.
                count = db.update("raw_contacts", row, raw.where(selection), raw.args(selectionArgs));
                break;
            }
            case DATA:
            case DATA_ID: {
                Named data = rows(uri, DATA);
                Cursor rows = db.query("data", new String[] {"_id", "raw_contact_id", "mimetype", "data1"},
                        data.where(selection), data.args(selectionArgs), null, null, null);
                count = 0;
                try {
                    while (rows.moveToNext()) {
                        ContentValues changed = new ContentValues(row);
                        if (!changed.containsKey("mimetype")) {
                            changed.put("mimetype", rows.getString(2));
                        }
                        if (!changed.containsKey("data1")) {
                            changed.put("data1", rows.getString(3));
                        }
                        prepareData(changed);
                        count += db.update("data", changed, "_id = ?", new String[] {rows.getString(0)});
                        aggregate(rows.getLong(1));
                    }
                } finally {
                    rows.close();
                }
                break;
            }
            default:
                throw new IllegalArgumentException("Cannot update " + uri);
        }
        if (count > 0) {
            notifyChange();
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int count;
        // Rows are removed at once. The device, unless the caller is a sync adapter, only marks
        // the raw contacts deleted and leaves them to their sync adapter.
        switch (MATCHER.match(uri)) {
            case CONTACT:
            case CONTACT_LOOKUP_ID: {
                String[] id = {String.valueOf(ContentUris.parseId(uri))};
                db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE contact_id = ?)", id);
                db.delete("raw_contacts", "contact_id = ?", id);
                count = db.delete("contacts", "_id = ?", id);
                break;
            }
            case RAW_CONTACTS:
            case RAW_CONTACT: {
                Named raw = rows(uri, RAW_CONTACTS);
                count = 0;
                Cursor rows = db.query("raw_contacts", new String[] {"_id", "contact_id"}, raw.where(selection),
                        raw.args(selectionArgs), null, null, null);
                try {
                    while (rows.moveToNext()) {
                        String[] rawId = {rows.getString(0)};
                        db.delete("data", "raw_contact_id = ?", rawId);
                        count += db.delete("raw_contacts", "_id = ?", rawId);
                        db.delete("contacts", "_id = ? AND NOT EXISTS (SELECT 1 FROM raw_contacts WHERE contact_id = ?)",
                                new String[] {rows.getString(1), rows.getString(1)});
                    }
                } finally {
                    rows.close();
                }
                break;
            }
            case DATA:
            case DATA_ID: {
                Named data = rows(uri, DATA);
                Cursor rows = db.query("data", new String[] {"DISTINCT raw_contact_id"}, data.where(selection),
                        data.args(selectionArgs), null, null, null);
                count = db.delete("data", data.where(selection), data.args(selectionArgs));
                try {
                    while (rows.moveToNext()) {
                        aggregate(rows.getLong(0));
                    }
                } finally {
                    rows.close();
                }
                break;
            }
            default:
                throw new IllegalArgumentException("Cannot delete " + uri);
        }
        if (count > 0) {
            notifyChange();
        }
        return count;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) != CONTACT_PHOTO) {
            throw new FileNotFoundException(uri.toString());
        }
        Cursor cursor = query(uri, new String[] {Photo.PHOTO}, null, null, null);
        byte[] photo = null;
        try {
            if (cursor.moveToFirst()) {
                photo = cursor.getBlob(0);
            }
        } finally {
            cursor.close();
        }
        if (photo == null) {
            throw new FileNotFoundException(uri.toString());
        }
        File file = new File(getContext().getCacheDir(), "contact-photo-" + uri.getPathSegments().get(1));
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(photo);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /** @return all rows for the directory URI, the one an item URI ends with otherwise */
    private static Named rows(Uri uri, int directory) {
        return MATCHER.match(uri) == directory ? Named.ALL : new Named("_id = ?", ContentUris.parseId(uri));
    }

    /** Fills the columns that the device derives from a phone number. */
    private static void prepareData(ContentValues row) {
        if (Phone.CONTENT_ITEM_TYPE.equals(row.getAsString("mimetype")) && row.getAsString(Phone.NUMBER) != null) {
            String number = row.getAsString(Phone.NUMBER);
            if (row.getAsString(Phone.NORMALIZED_NUMBER) == null) {
                row.put(Phone.NORMALIZED_NUMBER, PhoneNumberUtils.normalizeNumber(number));
            }
            row.put("min_match", PhoneNumberUtils.toCallerIDMinMatch(number));
        }
    }

    /** Sets the contact's display name and photo from its raw contact's data, as the device aggregates. */
    private void aggregate(Long rawContactId) {
        if (rawContactId == null) {
            return;
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        String raw = String.valueOf(rawContactId);
        String name = null;
        // The kinds are tried in the device's order, but the phonetic name, which the device tries
        // right after the structured name, is skipped.
        String[] kinds = {StructuredName.CONTENT_ITEM_TYPE, Nickname.CONTENT_ITEM_TYPE,
                Organization.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE};
        for (String kind : kinds) {
            String column = StructuredName.CONTENT_ITEM_TYPE.equals(kind) ? "coalesce(data1, trim(coalesce(data2, '')"
                    + " || ' ' || coalesce(data3, '')))" : "data1";
            name = queryString("SELECT " + column + " FROM data WHERE raw_contact_id = ? AND mimetype = ?"
                    + " ORDER BY is_primary DESC, _id LIMIT 1", raw, kind);
            if (name != null && name.length() > 0) {
                break;
            }
        }
        String photoId = queryString("SELECT _id FROM data WHERE raw_contact_id = ? AND mimetype = ?"
                + " AND data15 IS NOT NULL ORDER BY _id LIMIT 1", raw, Photo.CONTENT_ITEM_TYPE);
        ContentValues contact = new ContentValues();
        contact.put("display_name", name);
        contact.put("photo_id", photoId);
        db.update("contacts", contact, "_id = (SELECT contact_id FROM raw_contacts WHERE _id = ?)", new String[] {raw});
    }

    /**
     * Tells the observers of the authority and of its directories. A device tells those below the
     * changed URI too; Robolectric only those at it or above it, so each directory is told itself.
     */
    private void notifyChange() {
        Context context = getContext();
        for (Uri directory : new Uri[] {ContactsContract.Contacts.CONTENT_URI, ContactsContract.RawContacts.CONTENT_URI,
                Phone.CONTENT_URI}) {
            context.getContentResolver().notifyChange(directory, null);
        }
    }
}
