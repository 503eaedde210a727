/*
 * Reads one contact from the Android contacts provider and turns its data rows into typed detail
 * objects. getContact queries the contact's data rows. addDataRow picks a reader by each row's
 * MIME type, and most readers return null to drop a row with no usable value. Each kept detail is
 * tagged with its row's account type, and the contact then gets the source id of its first raw
 * contact. Other public methods read single contact columns to build ringtone, notification-tone
 * and lookup URIs, list a contact's account types, or delete a contact. One lazily built shared
 * instance holds the context and resolver used for the queries.
 */
package st.jibe.sca.jsc.dataprovider.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import st.jibe.sca.app.UserPreferences;
import st.jibe.sca.jsc.dataprovider.model.Contact;
import st.jibe.sca.jsc.dataprovider.model.ContactDetail;
import st.jibe.sca.jsc.dataprovider.model.EmailContactDetail;
import st.jibe.sca.jsc.dataprovider.model.EventContactDetail;
import st.jibe.sca.jsc.dataprovider.model.GroupMembershipContactDetail;
import st.jibe.sca.jsc.dataprovider.model.IMContactDetail;
import st.jibe.sca.jsc.dataprovider.model.NicknameContactDetail;
import st.jibe.sca.jsc.dataprovider.model.NoteContactDetail;
import st.jibe.sca.jsc.dataprovider.model.OrganizationContactDetail;
import st.jibe.sca.jsc.dataprovider.model.PhoneNumberContactDetail;
import st.jibe.sca.jsc.dataprovider.model.PhotoContactDetail;
import st.jibe.sca.jsc.dataprovider.model.RelationContactDetail;
import st.jibe.sca.jsc.dataprovider.model.StructuredNameContactDetail;
import st.jibe.sca.jsc.dataprovider.model.StructuredPostalContactDetail;
import st.jibe.sca.jsc.dataprovider.model.WebsiteContactDetail;
import st.jibe.sca.jsc.dataprovider.model.datatype.EmailContactDetailSubType;
import st.jibe.sca.jsc.dataprovider.model.datatype.EventContactDetailSubType;
import st.jibe.sca.jsc.dataprovider.model.datatype.IMContactDetailSubType;
import st.jibe.sca.jsc.dataprovider.model.datatype.IMProtocolType;
import st.jibe.sca.jsc.dataprovider.model.datatype.NicknameContactDetailSubType;
import st.jibe.sca.jsc.dataprovider.model.datatype.OrgContactDetailSubType;
import st.jibe.sca.jsc.dataprovider.model.datatype.PhoneContactDetailSubType;
import st.jibe.sca.jsc.dataprovider.model.datatype.RelationContactDetailSubType;
import st.jibe.sca.jsc.dataprovider.model.datatype.StructuredPostalContactDetailSubType;
import st.jibe.sca.jsc.dataprovider.model.datatype.WebsiteContactDetailSubType;
import st.jibe.sca.util.DeviceUtils;
import st.jibe.sca.util.contact.ContactColumns;
import st.jibe.sca.util.contact.ContactInfo;

/**
 * The contact data source provides all important information
 * about a single contact.
 */
public class ContactDataSource {

    private final static String TAG = ContactDataSource.class.getCanonicalName();

    /**
     * Always the application context (see getInstance), so the shared instance does not keep a
     * caller's Activity alive.
     */
    private Context context;
    private ContentResolver resolver;
    /**
     * Set once by getInstance and reused for the life of the process; the context passed on later
     * calls is ignored.
     */
    private static ContactDataSource instance;

    private ContactDataSource(Context context) {
        this.context = context;
        this.resolver = context.getContentResolver();
    }

    /**
     * Synchronized so two threads calling first at the same time cannot build two instances.
     */
    public static synchronized ContactDataSource getInstance(Context context) {
        if (instance == null) {
            instance = new ContactDataSource(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Returns null only when the provider gives no cursor; a contact with no data rows still
     * yields a Contact with an empty detail list.
     */
    public Contact getContact(long contactId) {
        Contact contactDetail = null;
        Uri baseUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
        // The Data sub-directory of an aggregate contact returns the data rows of all its raw
        // contacts, so details from several accounts end up in one list.
        Uri contactDataUri = Uri.withAppendedPath(baseUri, Contacts.Data.CONTENT_DIRECTORY);

        // A null projection returns every column, which the readers need because each pulls
        // different columns from the same row.
        Cursor c = resolver.query(contactDataUri, null, null, null, null);
        try {
            if (c != null) {
                List<ContactDetail> contactDetails = new ArrayList<ContactDetail>();
                while (c.moveToNext()) {
                    addDataRow(c, contactDetails);
                }
                contactDetail = new Contact();
                contactDetail.setContactId(contactId);
                contactDetail.setContactDetails(contactDetails);
            }
        } finally {
            // make sure to close the cursor
            CursorUtils.close(c);
        }

        // Runs after the data cursor is closed, so at most one provider cursor is open at a time.
        if (contactDetail != null) {
            long sourceId = getSourceId(contactId);
            contactDetail.setMergedContactId(sourceId);
        }
        return contactDetail;
    }

    /**
     * Falls back to the system default ringtone both for a negative id and when the contact has no
     * custom ringtone set (null or empty column value).
     */
    public Uri getRingtoneUri(long contactId) {
        Uri ringToneUri;
        if (contactId < 0) {
            Log.w(TAG, "Cannot retrieve ringtone URI for unknown contact. Returning default ringtone.");
            ringToneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        } else {
            String customRingTone = getContactString(contactId, Contacts.CUSTOM_RINGTONE);
            // Example: a stored value such as a content URI string is parsed as is; an unset
            // column yields null or an empty string, and both select the default.
            ringToneUri = TextUtils.isEmpty(customRingTone) ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE) : Uri.parse(customRingTone);
        }
        return ringToneUri;
    }

    /**
     * Precedence is: the contact's own alert tone (only on the devices isSamsungDevice accepts),
     * then the user's preferred notification tone, then the system default notification URI.
     */
    public Uri getNotificationUri(String contactId) {
        Uri ringtoneUri = null;
        // The string id is resolved through ContactInfo; a negative result skips the per-contact
        // lookup entirely.
        long id = ContactInfo.get(contactId).getContactId();
        if (id >= 0 && isSamsungDevice()) {
            //Samsung devices support a custom alert ringtone
            final String customRingTone = getContactString(id, "sec_custom_alert");
            if (!TextUtils.isEmpty(customRingTone)) {
                ringtoneUri = Uri.parse(customRingTone);
            }
        }
        if (ringtoneUri == null) {
            final String uri = UserPreferences.getCustomNotificationTone();
            // The system default is used only when the preference is null; any non-null preference
            // string is parsed as given.
            ringtoneUri = Uri.parse(uri == null ? Settings.System.DEFAULT_NOTIFICATION_URI.toString() : uri);
        }
        return ringtoneUri;
    }

    private static boolean isSamsungDevice() {
        // Locale.US keeps the lower-casing independent of the device language, which for some
        // locales maps letters differently; both DeviceUtils.isSupportedDevice and a manufacturer
        // match are required.
        return DeviceUtils.isSupportedDevice() && Build.MANUFACTURER.toLowerCase(Locale.US).contains("samsung");
    }

    /**
     * The lookup key lets the resulting URI still find the contact after its numeric id changes
     * through aggregation; if the key cannot be read, the empty or null key is passed on.
     */
    public Uri getLookupUri(long contactId) {
        String lookupId = getContactString(contactId, Contacts.LOOKUP_KEY);
        return Contacts.getLookupUri(contactId, lookupId);
    }

    /**
     * Reads one column of the aggregate contact row; the initial empty value is returned when
     * there is no cursor, no row, or the column is rejected.
     */
    private String getContactString(long contactId, String columnName) {
        String id = "";
        Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
        final String[] projection = new String[]{columnName};
        Cursor c = null;
        try {
            c = resolver.query(uri, projection, null, null, null);
            if (c != null && c.moveToFirst()) {
                id = CursorUtils.getString2(c, columnName);
            }
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Column Id: " + columnName + " not supported", e);
        } finally {
            CursorUtils.close(c);
        }
        return id;
    }

    /**
     * Static, so it works without the shared instance; deleting the aggregate contact row removes
     * the contact and its raw contacts through the provider.
     */
    public static boolean deleteContact(final Context context, final long contactId) {
        Uri uri = Uri.withAppendedPath(
                ContactsContract.Contacts.CONTENT_URI, String.valueOf(contactId));
        ContentResolver cr = context.getContentResolver();
        // Any positive count of deleted rows counts as success; the ContactInfo cache is cleared
        // only then.
        boolean success = cr.delete(uri, null, null) > 0;
        if (success) {
            ContactInfo.clearCache();
        }
        return success;
    }



    /**
     * Dispatches one data row, at the cursor's current position, to the reader for its MIME type;
     * a row with a null MIME type or a type not listed below adds nothing.
     */
    private static void addDataRow(Cursor c, List<ContactDetail> contactDetails) {
        String mimetype = CursorUtils.getString2(c, Contacts.Data.MIMETYPE);
        if (mimetype != null) {
            // if available, always get the account type associated with
            // this data row
            String accountType = CursorUtils.getString2(c, RawContacts.ACCOUNT_TYPE);
            // Each branch follows the same pattern: read, skip if the reader returned null, tag
            // with the row's account type, append; the list keeps the cursor's row order.
            if (mimetype.equals(StructuredName.CONTENT_ITEM_TYPE)) {
                StructuredNameContactDetail name = readName(c);
                if (name != null) {
                    name.addAccountType(accountType);
                    contactDetails.add(name);
                }
            } else if (mimetype.equals(Nickname.CONTENT_ITEM_TYPE)) {
                NicknameContactDetail nickname = readNickname(c);
                if (nickname != null) {
                    nickname.addAccountType(accountType);
                    contactDetails.add(nickname);
                }
            } else if (mimetype.equals(Phone.CONTENT_ITEM_TYPE)) {
                // Phone Numbers
                PhoneNumberContactDetail phone = readPhone(c);
                if (phone != null) {
                    phone.addAccountType(accountType);
                    contactDetails.add(phone);
                }
            } else if (mimetype.equals(Email.CONTENT_ITEM_TYPE)) {
                EmailContactDetail email = readEmail(c);
                if (email != null) {
                    email.addAccountType(accountType);
                    contactDetails.add(email);
                }
            } else if (mimetype.equals(StructuredPostal.CONTENT_ITEM_TYPE)) {
                StructuredPostalContactDetail postal = readPostal(c);
                if (postal != null) {
                    postal.addAccountType(accountType);
                    contactDetails.add(postal);
                }
            } else if (mimetype.equals(Organization.CONTENT_ITEM_TYPE)) {
                OrganizationContactDetail organization = readOrganization(c);
                if (organization != null) {
                    organization.addAccountType(accountType);
                    contactDetails.add(organization);
                }
            } else if (mimetype.equals(Website.CONTENT_ITEM_TYPE)) {
                WebsiteContactDetail website = readWebsite(c);
                if (website != null) {
                    website.addAccountType(accountType);
                    contactDetails.add(website);
                }
            } else if (mimetype.equals(Note.CONTENT_ITEM_TYPE)) {
                NoteContactDetail note = readNote(c);
                if (note != null) {
                    note.addAccountType(accountType);
                    contactDetails.add(note);
                }
            } else if (mimetype.equals(Im.CONTENT_ITEM_TYPE)) {
                IMContactDetail im = readIm(c);
                if (im != null) {
                    im.addAccountType(accountType);
                    contactDetails.add(im);
                }
            } else if (mimetype.equals(GroupMembership.CONTENT_ITEM_TYPE)) {
                GroupMembershipContactDetail group = readGroup(c);
                if (group != null) {
                    group.addAccountType(accountType);
                    contactDetails.add(group);
                }
            } else if (mimetype.equals(Event.CONTENT_ITEM_TYPE)) {
                EventContactDetail event = readEvent(c);
                if (event != null) {
                    event.addAccountType(accountType);
                    contactDetails.add(event);
                }
            } else if (mimetype.equals(Relation.CONTENT_ITEM_TYPE)) {
                RelationContactDetail relation = readRelation(c);
                if (relation != null) {
                    relation.addAccountType(accountType);
                    contactDetails.add(relation);
                }
            } else if (mimetype.equals(Photo.CONTENT_ITEM_TYPE)) {
                PhotoContactDetail photo = readPhoto(c);
                if (photo != null) {
                    photo.addAccountType(accountType);
                    contactDetails.add(photo);
                }
            } else {
                // other mime types are ignored
            }
        }
    }

    private static StructuredNameContactDetail readName(Cursor c) {
        StructuredNameContactDetail name = null;
        String dispName = CursorUtils.getString2(c, ContactColumns.getDisplayNameColumn());
        // Rows without a display name are dropped, even if other name parts are present.
        if (!TextUtils.isEmpty(dispName)) {
            name = new StructuredNameContactDetail();
            name.setDisplayName(dispName);
            name.setGivenName(CursorUtils.getString2(c, StructuredName.GIVEN_NAME));
            name.setFamilyName(CursorUtils.getString2(c, StructuredName.FAMILY_NAME));
            name.setPrefix(CursorUtils.getString2(c, StructuredName.PREFIX));
            name.setMiddleName(CursorUtils.getString2(c, StructuredName.MIDDLE_NAME));
            name.setSuffix(CursorUtils.getString2(c, StructuredName.SUFFIX));
            name.setPhoneticFamilyName(CursorUtils.getString2(c, StructuredName.PHONETIC_FAMILY_NAME));
            name.setPhoneticGivenName(CursorUtils.getString2(c, StructuredName.PHONETIC_GIVEN_NAME));
            name.setPhoneticMiddleName(CursorUtils.getString2(c, StructuredName.PHONETIC_MIDDLE_NAME));
            // read data version and add it to the object
            name.setVersion(CursorUtils.getInt2(c, Contacts.Data.DATA_VERSION));
        }
        return name;
    }

    private static NicknameContactDetail readNickname(Cursor cursor) {
        NicknameContactDetail nick = null;
        String nickName = CursorUtils.getString2(cursor, Nickname.NAME);
        if (!TextUtils.isEmpty(nickName)) {
            nick = new NicknameContactDetail();
            nick.setName(nickName);
            nick.setLabel(CursorUtils.getString2(cursor, Nickname.LABEL));
            // The raw TYPE integer is mapped by the subtype's fromId; -1 is passed when the column
            // cannot be read.
            nick.setSubType(NicknameContactDetailSubType.fromId(CursorUtils.getInt2(cursor, Nickname.TYPE)));
            nick.setVersion(CursorUtils.getInt2(cursor, Nickname.DATA_VERSION));
        }
        return nick;
    }

    private static PhoneNumberContactDetail readPhone(Cursor c) {
        PhoneNumberContactDetail phone = null;
        String number = CursorUtils.getString2(c, Phone.NUMBER);
        // Only rows with a non-empty number become details.
        if (!TextUtils.isEmpty(number)) {
            phone = new PhoneNumberContactDetail();
            phone.setSubType(PhoneContactDetailSubType.fromId(CursorUtils.getInt2(c, Phone.TYPE)));
            phone.setPhone(number);
            String label = CursorUtils.getString2(c, Phone.LABEL);
            // A missing label is stored as an empty string, unlike the other readers, which pass a
            // null label through.
            phone.setLabel(label == null ? "" : label);
            phone.setVersion(CursorUtils.getInt2(c, Phone.DATA_VERSION));
        }
        return phone;
    }

    private static EmailContactDetail readEmail(Cursor c) {
        EmailContactDetail delegate = null;
        String email = CursorUtils.getString2(c, Email.DATA);
        // Email.DATA holds the address; rows with an empty address are skipped.
        if (!TextUtils.isEmpty(email)) {
            delegate = new EmailContactDetail();
            delegate.setEmail(email);
            delegate.setSubType(EmailContactDetailSubType.fromId(CursorUtils.getInt2(c, Email.TYPE)));
            delegate.setLabel(CursorUtils.getString2(c, Email.LABEL));
            delegate.setVersion(CursorUtils.getInt2(c, Email.DATA_VERSION));
        }
        return delegate;
    }

    private static StructuredPostalContactDetail readPostal(Cursor c) {
        StructuredPostalContactDetail delegate = null;
        // if no formatted address available, do not return the object
        String formattedAddress = CursorUtils.getString2(c, StructuredPostal.FORMATTED_ADDRESS);
        // The formatted address is the only required field; the structured parts may be null or
        // empty.
        if (!TextUtils.isEmpty(formattedAddress)) {
            delegate = new StructuredPostalContactDetail();
            delegate.setSubType(StructuredPostalContactDetailSubType.fromId(CursorUtils.getInt2(c, StructuredPostal.TYPE)));
            delegate.setLabel(CursorUtils.getString2(c, StructuredPostal.LABEL));
            delegate.setFormattedAddress(formattedAddress);
            delegate.setStreet(CursorUtils.getString2(c, StructuredPostal.STREET));
            delegate.setPobox(CursorUtils.getString2(c, StructuredPostal.POBOX));
            delegate.setNeighborhood(CursorUtils.getString2(c, StructuredPostal.NEIGHBORHOOD));
            delegate.setCity(CursorUtils.getString2(c, StructuredPostal.CITY));
            delegate.setRegion(CursorUtils.getString2(c, StructuredPostal.REGION));
            delegate.setPostcode(CursorUtils.getString2(c, StructuredPostal.POSTCODE));
            delegate.setCountry(CursorUtils.getString2(c, StructuredPostal.COUNTRY));
            delegate.setVersion(CursorUtils.getInt2(c, StructuredPostal.DATA_VERSION));
        }
        return delegate;
    }

    /**
     * Never returns null, so every organization row becomes a detail, even one whose fields are
     * all empty.
     */
    private static OrganizationContactDetail readOrganization(Cursor c) {
        OrganizationContactDetail delegate = new OrganizationContactDetail();
        // add the company, label and department
        delegate.setCompany(CursorUtils.getString2(c, Organization.COMPANY));
        delegate.setSubType(OrgContactDetailSubType.fromId(CursorUtils.getInt2(c, Organization.TYPE)));
        delegate.setLabel(CursorUtils.getString2(c, Organization.LABEL));
        delegate.setTitle(CursorUtils.getString2(c, Organization.TITLE));
        delegate.setDepartment(CursorUtils.getString2(c, Organization.DEPARTMENT));
        delegate.setJobDescription(CursorUtils.getString2(c, Organization.JOB_DESCRIPTION));
        delegate.setSymbol(CursorUtils.getString2(c, Organization.SYMBOL));
        delegate.setPhoneticName(CursorUtils.getString2(c, Organization.PHONETIC_NAME));
        delegate.setOfficeLocation(CursorUtils.getString2(c, Organization.OFFICE_LOCATION));
        delegate.setPhoneticNameStyle(CursorUtils.getString2(c, Organization.PHONETIC_NAME_STYLE));
        delegate.setVersion(CursorUtils.getInt2(c, Organization.DATA_VERSION));
        return delegate;
    }

    private static WebsiteContactDetail readWebsite(Cursor c) {
        WebsiteContactDetail delegate = null;
        String value = CursorUtils.getString2(c, Website.URL);
        if (!TextUtils.isEmpty(value)) {
            delegate = new WebsiteContactDetail();
            delegate.setUrl(value);
            delegate.setSubType(WebsiteContactDetailSubType.fromId(CursorUtils.getInt2(c, Website.TYPE)));
            delegate.setLabel(CursorUtils.getString2(c, Website.LABEL));
            delegate.setVersion(CursorUtils.getInt2(c, Website.DATA_VERSION));
        }
        return delegate;
    }

    /**
     * Like readOrganization, never returns null, so every membership row is kept.
     */
    private static GroupMembershipContactDetail readGroup(Cursor c) {
        GroupMembershipContactDetail membership = new GroupMembershipContactDetail();
        // get the group id
        String groupId = "" + CursorUtils.getLong2(c, GroupMembership.GROUP_ROW_ID);
        membership.setGroupRowId(groupId);
        membership.setVersion(CursorUtils.getInt2(c, GroupMembership.DATA_VERSION));
        return membership;
    }

    /**
     * Unlike the other readers, a null start date is the only case that drops the row; an empty
     * date is kept.
     */
    private static EventContactDetail readEvent(Cursor c) {
        String date = CursorUtils.getString2(c, Event.START_DATE);
        if (date != null) {
            try {
                // The stored date is expected as year-month-day digits; it is re-rendered in the
                // device's medium date style, so the stored string is locale dependent.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                date = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM).format(sdf.parse(date));
            } catch (ParseException e) {
                Log.w(TAG, "Cannot parse '" + date + "' to Date object");
            }
        }
        String label = CursorUtils.getString2(c, Event.LABEL);
        EventContactDetail event = null;
        if (date != null) {
            event = new EventContactDetail();
            event.setStartDate(date);
            event.setLabel(label);
            event.setSubType(EventContactDetailSubType.fromId(CursorUtils.getInt2(c, Event.TYPE)));
            event.setVersion(CursorUtils.getInt2(c, Event.DATA_VERSION));
        }
        return event;
    }

    private static IMContactDetail readIm(Cursor c) {
        IMContactDetail delegate = null;
        String nick = CursorUtils.getString2(c, Im.DATA);
        // Im.DATA holds the account handle; rows without one are skipped.
        if (!TextUtils.isEmpty(nick)) {
            delegate = new IMContactDetail();
            delegate.setImId(nick);
            delegate.setSubType(IMContactDetailSubType.fromId(CursorUtils.getInt2(c, Im.TYPE)));
            delegate.setLabel(CursorUtils.getString2(c, Im.LABEL));
            // get protocol
            delegate.setProtocolType(IMProtocolType.fromId(CursorUtils.getInt2(c, Im.PROTOCOL)));
            delegate.setCustomProtocol(CursorUtils.getString2(c, Im.CUSTOM_PROTOCOL));
            delegate.setVersion(CursorUtils.getInt2(c, Im.DATA_VERSION));
        }
        return delegate;
    }

    private static NoteContactDetail readNote(Cursor c) {
        String text = CursorUtils.getString2(c, Note.NOTE);
        NoteContactDetail note = null;
        // Empty notes are skipped.
        if (!TextUtils.isEmpty(text)) {
            note = new NoteContactDetail();
            note.setContent(text);
            note.setVersion(CursorUtils.getInt2(c, Note.DATA_VERSION));
        }
        return note;
    }

    private static RelationContactDetail readRelation(Cursor c) {
        String relation = CursorUtils.getString2(c, Relation.NAME);
        RelationContactDetail delegate = null;
        // Only a null name drops the row; an empty name still becomes a detail.
        if (relation != null) {
            delegate = new RelationContactDetail();
            delegate.setName(relation);
            delegate.setSubType(RelationContactDetailSubType.fromId(CursorUtils.getInt2(c, Relation.TYPE)));
            delegate.setLabel(CursorUtils.getString2(c, Relation.LABEL));
            delegate.setVersion(CursorUtils.getInt2(c, Relation.DATA_VERSION));
        }
        return delegate;
    }

    private static PhotoContactDetail readPhoto(Cursor c) {
        byte[] data = CursorUtils.getBlob2(c, Photo.PHOTO);
        PhotoContactDetail photo = null;
        // getBlob2 returns an empty array when the cursor is not on a row, so only a stored null
        // blob drops the row; an empty array would still be kept.
        if (data != null) {
            photo = new PhotoContactDetail();
            photo.setImgData(data);
            photo.setVersion(CursorUtils.getInt2(c, Photo.DATA_VERSION));
        }
        return photo;
    }

    private long getSourceId(long contactId) {
        long sourceId = 0;
        // The first raw contact belonging to the aggregate contact is used; the value found is read
        // as a long, and 0 is returned when no row exists.
        Uri rawContactsUri = RawContacts.CONTENT_URI;
        ContentResolver resolver = context.getContentResolver();
        // Selects raw contacts by their parent contact id with a bound argument, so the id is
        // never spliced into the SQL text.
        Cursor rawContactCursor = resolver.query(rawContactsUri, new String[]{RawContacts.SOURCE_ID},
                RawContacts.CONTACT_ID + "=?", new String[]{String.valueOf(contactId)}, null);
        try {
            if (rawContactCursor != null && rawContactCursor.moveToNext()) {
                final int columnIndex = rawContactCursor.getColumnIndex(RawContacts.SOURCE_ID);
                sourceId = rawContactCursor.getLong(columnIndex);
            }
        } finally {
            CursorUtils.close(rawContactCursor);
        }
        return sourceId;
    }


    /**
     * based on the contact id, retrieve a list of account types
     * associated with the contact.
     *
     * @param contactId The contact id to query
     * @return a List of type Strings or null if the query
     * returned no cursor.
     */
    public List<String> getAccountTypes(long contactId) {
        // Returns null when the provider gives no cursor, otherwise one entry per distinct account
        // type in first-seen order, e.g. rows of types A, B, A give [A, B]; a null type is kept as
        // one entry.
        List<String> accountTypes = null;
        Uri baseUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
        Uri contactDataUri = Uri.withAppendedPath(baseUri, Contacts.Data.CONTENT_DIRECTORY);
        String[] projection = {RawContacts.ACCOUNT_TYPE};
        // Uses the same per-contact data directory as getContact, so there is one row per data
        // item, hence the duplicate check below.
        Cursor c = resolver.query(contactDataUri, projection, null, null, null);
        if (c != null) {
            accountTypes = new ArrayList<String>();
            while (c.moveToNext()) {
                int index = c.getColumnIndex(RawContacts.ACCOUNT_TYPE);
                String accountType = c.getString(index);
                if (!accountTypes.contains(accountType)) {
                    accountTypes.add(accountType);
                }
            }
            // Closed only when the loop finishes; an exception while reading would leave it open.
            CursorUtils.close(c);
        }
        return accountTypes;
    }

}
