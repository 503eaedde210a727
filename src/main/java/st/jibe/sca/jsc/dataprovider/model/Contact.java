/*
 * Holds one address-book contact as a list of typed details plus an optional photo, and converts
 * it to and from vCard text. Import goes through parseVCard, which appends details read from text
 * or a file. saveVCard and saveVCardAs build vCard text from the same list and write it to a file
 * named after the contact. The typed getters filter the shared detail list by type, and
 * setContactDetails also rebuilds a set of normalized phone numbers from it. The photo comes from
 * an imported vCard or, failing that, from the platform contacts provider each time it is
 * requested.
 */
package st.jibe.sca.jsc.dataprovider.model;

import a_vcard.android.syncml.pim.vcard.VCardException;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import st.jibe.sca.jsc.dataprovider.contacts.ContactDataSource;
import st.jibe.sca.jsc.dataprovider.contacts.CursorUtils;
import st.jibe.sca.jsc.dataprovider.model.datatype.ContactDetailType;
import st.jibe.sca.jsc.dataprovider.model.datatype.EmailContactDetailSubType;
import st.jibe.sca.jsc.dataprovider.model.datatype.PhoneContactDetailSubType;
import st.jibe.sca.util.Analytics;
import st.jibe.sca.util.PhoneNumbers;
import st.jibe.sca.util.TypeMapper;
import st.jibe.sca.util.helpers.AppUtils;

public class Contact {
    private static final String TAG = Contact.class.getCanonicalName();

    /**
     * Maps platform phone type constants to vCard TEL type words; two-part types such as a work
     * fax are joined with a semicolon, as in WORK;FAX.
     */
    private static final SparseArray<String> phoneTypeLabels = new SparseArray<String>() {
        {
            put(Phone.TYPE_HOME, "HOME");
            put(Phone.TYPE_MOBILE, "CELL");
            put(Phone.TYPE_WORK, "WORK");
            put(Phone.TYPE_FAX_WORK, "WORK;FAX");
            put(Phone.TYPE_FAX_HOME, "HOME;FAX");
            put(Phone.TYPE_PAGER, "PAGER");
            put(Phone.TYPE_OTHER, "X-OTHER");
        }
    };

    /**
     * Maps the home and work postal types to vCard ADR type words; other postal types have no
     * entry, so a lookup for them returns null.
     */
    private static final SparseArray<String> addressTypeLabels = new SparseArray<String>() {
        {
            put(StructuredPostal.TYPE_HOME, "HOME");
            put(StructuredPostal.TYPE_WORK, "WORK");
        }
    };


    /**
     * Row id of the contact in the platform provider; the photo is loaded only when it is above
     * zero, and it takes part in equals and hashCode.
     */
    private long contactId;
    /**
     * In this class it is used only by toString, equals and hashCode.
     */
    private long mergedContactId;
    /**
     * Bytes from a PHOTO or LOGO property taken during vCard import; while null, getPhoto falls
     * back to the provider.
     */
    private byte[] photo;
    /**
     * Shared list that every typed getter filters; parseVCard appends to it and creates it when it
     * is null.
     */
    private List<ContactDetail> contactDetails;
    /**
     * Normalized numbers of the PHONE details, rebuilt only by setContactDetails; null until that
     * has been called with a list.
     */
    private Set<String> phoneNumbers;

    /**
     * Queries the contact's data rows for the photo MIME type and returns the blob in column
     * data15, or null when there are no rows, every blob is empty, or the query fails.
     */
    private static byte[] loadPhoto(final Context context, final long id) {
        final Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
        final Uri photoUri = Uri.withAppendedPath(uri, "data");
        final Cursor cursor = context.getContentResolver().query(photoUri, null, "mimetype='vnd.android.cursor.item/photo'", null, null);

        byte[] photo = null;
        try {
            if (cursor != null) {
                // take the first row that holds non-empty photo data
                while ((photo == null || photo.length == 0) && cursor.moveToNext()) {
                    photo = CursorUtils.getBlob2(cursor, "data15");
                }
            }
        } catch (Exception e) {
            // Failures are logged and reported to analytics rather than thrown, so callers just
            // see null.
            Log.e(TAG, "Exception getting thumbnail photo data", e);
            Analytics.logException(e);
        } finally {
            // Runs on both paths so the cursor is released even when reading a row throws.
            CursorUtils.close(cursor);
        }
        return photo;
    }

    public final void setContactId(long value) {
        this.contactId = value;
    }

    public final List<ContactDetail> getContactDetails() {
        return this.contactDetails;
    }

    /**
     * Passing null stores null but leaves the earlier phone-number set in place; a non-null list
     * rebuilds that set from its PHONE details.
     */
    public final void setContactDetails(List<ContactDetail> value) {
        this.contactDetails = value;

        if (value != null) {
            collectPhoneNumbers();
        }
    }

    /**
     * Numbers that normalize to the same string collapse into one entry. This runs only from
     * setContactDetails, so details appended later by parseVCard do not reach the set.
     */
    private void collectPhoneNumbers() {
        final List<PhoneNumberContactDetail> cpnds = getPhones();
        this.phoneNumbers = new HashSet<String>(cpnds.size());
        for (final PhoneNumberContactDetail cpnd : cpnds) {
            final String s = PhoneNumbers.normalize(cpnd.getPhone());
            this.phoneNumbers.add(s);
        }
    }

    public final void setMergedContactId(long value) {
        this.mergedContactId = value;
    }

    /**
     * Delegates to the shared ContactDataSource instance, passing this contact's row id.
     */
    public final Uri getContactUri(Context context) {
        return ContactDataSource.getInstance(context).getLookupUri(contactId);
    }

    /**
     * Returns the display name of the first STRUCTURED_NAME detail, or null when the list is null
     * or holds no name detail.
     */
    public final String getDisplayName() {
        String retval = null;
        if (contactDetails != null) {
            for (final ContactDetail detail : contactDetails) {
                if (detail.getType() == ContactDetailType.STRUCTURED_NAME) {
                    retval = ((StructuredNameContactDetail) detail).getDisplayName();
                    break;
                }
            }
        }
        return retval;
    }

    /**
     * An imported photo wins. Otherwise the provider is queried on every call, because the loaded
     * bytes are not stored in the field. A zero or negative id gives null without a query.
     */
    public final byte[] getPhoto(Context context) {
        if (photo != null) {
            return photo;
        }

        if (contactId > 0) {
            return loadPhoto(context, contactId);
        }
        return null;
    }

    /**
     * Like the other typed getters below, this walks the whole list and keeps matching details in
     * list order. It needs a non-null list, unlike getDisplayName, and returns an empty list when
     * nothing matches.
     */
    public final List<StructuredNameContactDetail> getStructuredNames() {
        final List<StructuredNameContactDetail> retval = new ArrayList<StructuredNameContactDetail>();
        for (final ContactDetail detail : contactDetails) {
            if (detail.getType() == ContactDetailType.STRUCTURED_NAME) {
                // The cast relies on each detail subclass setting its own type in its constructor,
                // as EmailContactDetail does with EMAIL.
                retval.add((StructuredNameContactDetail) detail);
            }
        }
        return retval;
    }

    public final List<PhoneNumberContactDetail> getPhones() {
        final List<PhoneNumberContactDetail> retval = new ArrayList<PhoneNumberContactDetail>();
        for (final ContactDetail detail : contactDetails) {
            if (detail.getType() == ContactDetailType.PHONE) {
                retval.add((PhoneNumberContactDetail) detail);
            }
        }
        return retval;
    }

    public final List<StructuredPostalContactDetail> getPostalAddresses() {
        final List<StructuredPostalContactDetail> retval = new ArrayList<StructuredPostalContactDetail>();
        for (final ContactDetail detail : contactDetails) {
            if (detail.getType() == ContactDetailType.STRUCTURED_POSTAL) {
                retval.add((StructuredPostalContactDetail) detail);
            }
        }
        return retval;
    }

    public final List<EmailContactDetail> getEmails() {
        final List<EmailContactDetail> retval = new ArrayList<EmailContactDetail>();
        for (final ContactDetail detail : contactDetails) {
            if (detail.getType() == ContactDetailType.EMAIL) {
                retval.add((EmailContactDetail) detail);
            }
        }
        return retval;
    }

    public final List<IMContactDetail> getIms() {
        final List<IMContactDetail> retval = new ArrayList<IMContactDetail>();
        for (final ContactDetail detail : contactDetails) {
            if (detail.getType() == ContactDetailType.IM) {
                retval.add((IMContactDetail) detail);
            }
        }
        return retval;
    }

    public final List<NicknameContactDetail> getNicknames() {
        final List<NicknameContactDetail> retval = new ArrayList<NicknameContactDetail>();
        for (final ContactDetail detail : contactDetails) {
            if (detail.getType() == ContactDetailType.NICKNAME) {
                retval.add((NicknameContactDetail) detail);
            }
        }
        return retval;
    }

    public final List<OrganizationContactDetail> getOrganizations() {
        final List<OrganizationContactDetail> retval = new ArrayList<OrganizationContactDetail>();
        for (final ContactDetail detail : contactDetails) {
            if (detail.getType() == ContactDetailType.ORGANIZATION) {
                retval.add((OrganizationContactDetail) detail);
            }
        }
        return retval;
    }

    public final List<WebsiteContactDetail> getWebsites() {
        final List<WebsiteContactDetail> retval = new ArrayList<WebsiteContactDetail>();
        for (final ContactDetail detail : contactDetails) {
            if (detail.getType() == ContactDetailType.WEBSITE) {
                retval.add((WebsiteContactDetail) detail);
            }
        }
        return retval;
    }

    public final List<NoteContactDetail> getNotes() {
        final List<NoteContactDetail> retval = new ArrayList<NoteContactDetail>();
        for (final ContactDetail detail : contactDetails) {
            if (detail.getType() == ContactDetailType.NOTE) {
                retval.add((NoteContactDetail) detail);
            }
        }
        return retval;
    }

    public final List<EventContactDetail> getEvents() {
        final List<EventContactDetail> retval = new ArrayList<EventContactDetail>();
        for (final ContactDetail detail : contactDetails) {
            if (detail.getType() == ContactDetailType.EVENT) {
                retval.add((EventContactDetail) detail);
            }
        }
        return retval;
    }

    public final List<RelationContactDetail> getRelations() {
        final List<RelationContactDetail> retval = new ArrayList<RelationContactDetail>();
        for (final ContactDetail detail : contactDetails) {
            if (detail.getType() == ContactDetailType.RELATION) {
                retval.add((RelationContactDetail) detail);
            }
        }
        return retval;
    }

    /**
     * Fills a fresh record from the photo and then from the details in list order, and returns the
     * text from composer.a. Only name, email, organization, phone, note and postal details are
     * written; IM, nickname, website, event, relation and other kinds are skipped.
     */
    private String toVCardString(final Context context) throws Exception {
        final a_vcard.android.syncml.pim.vcard.c composer = new a_vcard.android.syncml.pim.vcard.c();
        final a_vcard.android.syncml.pim.vcard.a_2 vcard = new a_vcard.android.syncml.pim.vcard.a_2();

        // getPhoto may query the provider here, so building the text can hit the database; the
        // bytes are tagged with the fixed string JPEG and their format is not checked.
        final byte[] p = getPhoto(context);
        if (p != null) {
            vcard.d = p;
            vcard.e = "JPEG";
        }

        for (final ContactDetail detail : contactDetails) {
            if (detail instanceof StructuredNameContactDetail) {
                final StructuredNameContactDetail scd = (StructuredNameContactDetail) detail;
                // A later name detail replaces an earlier one, since the same member is
                // overwritten.
                vcard.a = formatStructuredName(scd);
            } else if (detail instanceof EmailContactDetail) {
                final EmailContactDetail ecd = (EmailContactDetail) detail;
                // Emails run their label through TypeMapper.mapLabel, while phones pass the raw
                // label and addresses pass none.
                vcard.a(1, ecd.getSubType().getId(), ecd.getEmail(), TypeMapper.mapLabel(ecd.getLabel()));
            } else if (detail instanceof OrganizationContactDetail) {
                final OrganizationContactDetail ocd = (OrganizationContactDetail) detail;
                // Each organization detail overwrites the two members set here, so only the last
                // one in the list reaches the output.
                vcard.h = ocd.getCompany();
                vcard.c = ocd.getTitle();
            } else if (detail instanceof PhoneNumberContactDetail) {
                final PhoneNumberContactDetail pcd = (PhoneNumberContactDetail) detail;
                vcard.a(pcd.getSubType().getId(), pcd.getPhone(), pcd.getLabel());
                // The first phone number fills the name member when no name detail has been seen
                // yet; a name detail later in the list still overwrites it.
                if (vcard.a == null) {
                    vcard.a = pcd.getPhone();
                }
            } else if (detail instanceof NoteContactDetail) {
                final NoteContactDetail ncd = (NoteContactDetail) detail;
                // Each note is added with a trailing newline.
                vcard.b_3.add(ncd.getContent() + "\n");
            } else if (detail instanceof StructuredPostalContactDetail) {
                final StructuredPostalContactDetail spcd = (StructuredPostalContactDetail) detail;
                vcard.a(2, spcd.getSubType().getId(), formatPostalAddress(spcd), null);
            }
        }
        return composer.a(vcard);
    }

    /**
     * Builds the seven ADR fields in the order that parsePostalAddress reads back. The second
     * field is always empty, and null parts become empty text. Example: street 1 Main and city
     * Town, with all else null, give ;;1 Main;Town;;; followed by a newline.
     */
    private static String formatPostalAddress(final StructuredPostalContactDetail spcd) {
        final StringBuffer b = new StringBuffer("");
        b.append(AppUtils.nullToEmpty(spcd.getPobox())).append(";");
        b.append(";");
        b.append(AppUtils.nullToEmpty(spcd.getStreet())).append(";");
        b.append(AppUtils.nullToEmpty(spcd.getCity())).append(";");
        b.append(AppUtils.nullToEmpty(spcd.getRegion())).append(";");
        b.append(AppUtils.nullToEmpty(spcd.getPostcode())).append(";");
        b.append(AppUtils.nullToEmpty(spcd.getCountry()));
        return b.toString() + "\n";

    }

    /**
     * Joins family, given, middle, prefix and suffix with semicolons, ending in a semicolon and a
     * newline, in the order that parseStructuredName reads. Example: family Lee and given Ann give
     * Lee;Ann;;;; followed by a newline.
     */
    private static String formatStructuredName(final StructuredNameContactDetail scd) {
        final StringBuffer b = new StringBuffer("");
        b.append(AppUtils.nullToEmpty(scd.getFamilyName())).append(";");
        b.append(AppUtils.nullToEmpty(scd.getGivenName())).append(";");
        b.append(AppUtils.nullToEmpty(scd.getMiddleName())).append(";");
        b.append(AppUtils.nullToEmpty(scd.getPrefix())).append(";");
        b.append(AppUtils.nullToEmpty(scd.getSuffix())).append(";");
        return b.toString() + "\n";
    }

    /**
     * A null directory makes writeFile use the app's private files directory.
     */
    public final File saveVCard(final Context c) {
        return saveVCardAs(c, null);
    }

    /**
     * The file name is built before the try, so only failures while composing or writing the text
     * are caught, logged and turned into a null result. A file with the same name is replaced.
     */
    public final File saveVCardAs(final Context c, String dir) {
        final String fileName = buildFileName();
        File retval = null;

        try {
            retval = writeFile(c, toVCardString(c), fileName, dir);
        } catch (Exception e) {
            Log.w(TAG, "", e);
        }

        return retval;
    }

    /**
     * A null dir writes through openFileOutput into the private files directory; otherwise a plain
     * stream opens in dir. The returned File names the written path in both cases, or is null
     * after an IOException.
     */
    private static File writeFile(final Context c, final String text, String fileName, String dir) {
        File retval = null;

        FileOutputStream out = null;
        try {
            if (dir == null) {
                retval = new File(c.getFilesDir(), fileName);
                out = c.openFileOutput(fileName, Context.MODE_PRIVATE);
            } else {
                retval = new File(dir, fileName);
                out = new FileOutputStream(retval);
            }
            final OutputStreamWriter ow = new OutputStreamWriter(out, "UTF-8");
            ow.write(text);
            // Pushes the writer's buffered characters into the stream before the stream is closed
            // in finally; the writer itself is never closed, so without this flush the text could
            // be lost.
            ow.flush();
        } catch (IOException e) {
            Log.w(TAG, "", e);
            retval = null;
        } finally {
            // A failed close is ignored and the File is still returned.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        return retval;
    }

    /**
     * Picks the first name detail whose display name still has ASCII letters or digits after
     * everything else is stripped. Until then, the variable company holds the first non-empty
     * phone number seen. Example: O'Neil-Ray gives ONeilRay.vcf; with no usable name, a phone of
     * +1 555 0100 gives 15550100.vcf; with neither, Unknown.vcf.
     */
    private String buildFileName() {
        String company = null;
        String name = null;
        String retval = "Unknown.vcf";

        for (final ContactDetail detail : contactDetails) {
            if (detail instanceof StructuredNameContactDetail) {
                name = ((StructuredNameContactDetail) detail).getDisplayName();
                if (name != null) {
                    // Non-ASCII letters are stripped too, so a name made only of such letters
                    // falls through to the phone number.
                    name = name.replaceAll("[^a-zA-Z0-9]", "");
                }
                if (!TextUtils.isEmpty(name)) {
                    break;
                }
            } else if (detail instanceof PhoneNumberContactDetail) {
                if (TextUtils.isEmpty(company)) {
                    company = ((PhoneNumberContactDetail) detail).getPhone();
                }
            }
        }
        if (TextUtils.isEmpty(name) && !TextUtils.isEmpty(company)) {
            name = company.replaceAll("[^a-zA-Z0-9]", "");
        }
        if (!TextUtils.isEmpty(name)) {
            retval = name + ".vcf";
        }
        return retval;
    }

    /**
     * Details read from the file are appended to any already held.
     */
    public final void importFromFile(final String filepath) throws Exception {
        final String vcard = readFile(filepath);
        parseVCard(vcard);
    }

    /**
     * Reads the file as UTF-8 line by line and rejoins the lines with a newline, so CR LF endings
     * become LF and the last line always ends in a newline.
     */
    public static String readFile(final String filepath) throws Exception {
        final InputStreamReader fis_r = new InputStreamReader(new FileInputStream(filepath), "UTF-8");
        final BufferedReader reader = new BufferedReader(fis_r);

        final StringBuilder vcard = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            vcard.append(line).append("\n");
        }
        reader.close();
        return vcard.toString();
    }


    public final void importVCardText(final String str) throws Exception {
        parseVCard(str);
    }

    /**
     * Hands the text to loader.a, then walks each property of each entry in vr.b, merging
     * everything found into this one contact. N, TEL, EMAIL, ORG, NOTE and ADR each append a new
     * detail. PHOTO or LOGO replaces the photo, and the last one wins. Other properties are
     * dropped.
     */
    public final void parseVCard(final String vcard) throws Exception {
        final a_vcard.android.syncml.pim.vcard.d loader = new a_vcard.android.syncml.pim.vcard.d();
        final a_vcard.android.syncml.pim.c vr = new a_vcard.android.syncml.pim.c();

        if (contactDetails == null) {
            contactDetails = new ArrayList<ContactDetail>();
        }

        try {
            loader.a(vcard, "UTF-8", vr);
        } catch (OutOfMemoryError e) {
            // Running out of memory on a large text is turned into a VCardException that reports
            // the text length.
            throw new VCardException("Not enough memory to parse vcard of size " + vcard.length());
        }

        final Iterator<a_vcard.android.syncml.pim.d> it = vr.b.iterator();
        while (it.hasNext()) {
            final a_vcard.android.syncml.pim.d vcardRecord = it.next();

            for (a_vcard.android.syncml.pim.a_2 prop : vcardRecord.b) {
                if ("N".equals(prop.a)) {
                    final StructuredNameContactDetail detail = new StructuredNameContactDetail();
                    parseStructuredName(detail, prop.b);
                    contactDetails.add(detail);
                } else if ("PHOTO".equals(prop.a) || "LOGO".equals(prop.a)) {
                    // Flag 0 selects the default Base64 alphabet; bad input throws
                    // IllegalArgumentException, which leaves the details added so far in the list.
                    photo = Base64.decode(prop.b, 0);
                } else if ("TEL".equals(prop.a)) {
                    final PhoneNumberContactDetail detail = new PhoneNumberContactDetail();
                    detail.setPhone(prop.b);
                    // The text of prop.f is matched by substring in toPhoneSubType, while ORG
                    // below keeps only the company and NOTE only the content.
                    detail.setSubType(toPhoneSubType(prop.f.toString()));
                    contactDetails.add(detail);
                } else if ("EMAIL".equals(prop.a)) {
                    final EmailContactDetail detail = new EmailContactDetail();
                    detail.setEmail(prop.b);
                    detail.setSubType(toEmailSubType(prop.f.toString()));
                    contactDetails.add(detail);
                } else if ("ORG".equals(prop.a)) {
                    final OrganizationContactDetail detail = new OrganizationContactDetail();
                    detail.setCompany(prop.b);
                    contactDetails.add(detail);
                } else if ("NOTE".equals(prop.a)) {
                    final NoteContactDetail detail = new NoteContactDetail();
                    detail.setContent(prop.b);
                    contactDetails.add(detail);
                } else if ("ADR".equals(prop.a)) {
                    final StructuredPostalContactDetail detail = new StructuredPostalContactDetail();
                    parsePostalAddress(detail, prop.b);
                    contactDetails.add(detail);
                }
            }
        }
    }

    /**
     * Splits on semicolons and maps positions 0 and 2 to 6 onto the address parts, matching
     * formatPostalAddress. String.split drops trailing empty fields, so missing trailing parts
     * leave their setters uncalled. Example: PO1;;Main St;Town sets pobox, street and city only.
     */
    private static void parsePostalAddress(final StructuredPostalContactDetail spcd, final String structured) {
        final String[] parts = structured.split(";");
        for (int x = 0; x < parts.length; x++) {
            // part 1 (extended address) is not stored
            switch (x) {
                case 0:
                    spcd.setPobox(parts[x]);
                    break;
                case 2:
                    spcd.setStreet(parts[x]);
                    break;
                case 3:
                    spcd.setCity(parts[x]);
                    break;
                case 4:
                    spcd.setRegion(parts[x]);
                    break;
                case 5:
                    spcd.setPostcode(parts[x]);
                    break;
                case 6:
                    spcd.setCountry(parts[x]);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Maps up to five semicolon fields to family, given, middle, prefix and suffix, and ignores
     * any extra fields. split drops empty trailing fields, so Lee;Ann;;;; sets only family and
     * given.
     */
    private static void parseStructuredName(final StructuredNameContactDetail scnd, final String structured) {
        final String[] parts = structured.split(";");
        for (int x = 0; x < parts.length; x++) {
            switch (x) {
                case 0:
                    scnd.setFamilyName(parts[x]);
                    break;
                case 1:
                    scnd.setGivenName(parts[x]);
                    break;
                case 2:
                    scnd.setMiddleName(parts[x]);
                    break;
                case 3:
                    scnd.setPrefix(parts[x]);
                    break;
                case 4:
                    scnd.setSuffix(parts[x]);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The order of checks matters. The fax pairs come before HOME and WORK, which they also
     * contain, and HOME is tested before CELL. Example: HOME, FAX gives FAX_HOME, while HOME, CELL
     * gives HOME. VOICE gives MAIN only together with PREF, and anything unmatched stays OTHER.
     */
    private static PhoneContactDetailSubType toPhoneSubType(final String type) {
        PhoneContactDetailSubType subType = PhoneContactDetailSubType.OTHER;
        if (type.contains("WORK, FAX")) {
            subType = PhoneContactDetailSubType.FAX_WORK;
        } else if (type.contains("HOME, FAX")) {
            subType = PhoneContactDetailSubType.FAX_HOME;
        } else if (type.contains("HOME")) {
            subType = PhoneContactDetailSubType.HOME;
        } else if (type.contains("CELL")) {
            subType = PhoneContactDetailSubType.MOBILE;
        } else if (type.contains("WORK")) {
            subType = PhoneContactDetailSubType.WORK;
        } else if (type.contains("PAGER")) {
            subType = PhoneContactDetailSubType.PAGER;
        } else if (type.contains("X-OTHER")) {
            subType = PhoneContactDetailSubType.OTHER;
        } else if (type.contains("VOICE")) {
            subType = (type.contains("PREF")) ? PhoneContactDetailSubType.MAIN : PhoneContactDetailSubType.OTHER;
        }
        return subType;
    }

    /**
     * HOME wins over WORK when both appear; any other text, including empty, gives OTHER.
     */
    private static EmailContactDetailSubType toEmailSubType(final String type) {
        EmailContactDetailSubType subType = null;
        if (type.contains("HOME")) {
            subType = EmailContactDetailSubType.HOME;
        } else if (type.contains("WORK")) {
            subType = EmailContactDetailSubType.WORK;
        } else {
            subType = EmailContactDetailSubType.OTHER;
        }
        return subType;
    }

    /**
     * Returns the field itself, so changes made by the caller alter this contact's set.
     */
    public final Set<String> getPhoneNumbers() {
        return this.phoneNumbers;
    }

    /**
     * False both before the set exists and when the list had no PHONE detail.
     */
    public final boolean hasPhoneNumbers() {
        return (this.phoneNumbers != null && this.phoneNumbers.size() > 0);
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("Contact [mContactDetails=");
        builder.append(contactDetails);
        builder.append(", mId=");
        builder.append(contactId);
        builder.append(", mMergedContactId=");
        builder.append(mergedContactId);
        builder.append("]");
        return builder.toString();
    }

    /**
     * Equality covers the two ids and the detail list; the photo and the phone-number set are
     * ignored, matching hashCode.
     */
    @Override
    public boolean equals(Object obj) {
        boolean retval = true;
        if (this != obj) {
            if (obj == null || getClass() != obj.getClass()) {
                retval = false;
            } else {
                final Contact other = (Contact) obj;
                if (contactId != other.contactId) {
                    retval = false;
                } else if (mergedContactId != other.mergedContactId) {
                    retval = false;
                } else if (contactDetails != null) {
                    if (!contactDetails.equals(other.contactDetails)) {
                        retval = false;
                    }
                } else if (other.contactDetails != null) {
                    retval = false;
                }
            }
        }
        return retval;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int hash = 0;
        // Folds each 64-bit id into an int with the high-word XOR that Long.hashCode also uses.
        hash = prime * hash + (int) (contactId ^ (contactId >>> 32));
        hash = prime * hash + (int) (mergedContactId ^ (mergedContactId >>> 32));
        hash = prime * hash + ((contactDetails == null) ? 0 : contactDetails.hashCode());
        return hash;
    }
}
