/*
 * Fills an ACTION_INSERT intent for a new contact using only the flat extras of
 * ContactsContract.Intents.Insert. Each kind of detail therefore carries at most one to three
 * values. addExtras takes the first structured name, up to three phones and three emails, and the
 * first IM, postal address, organization and note, and ignores the rest. A null or short list is
 * handled by itemAt returning null. DefaultAddContactIntent extends this class and calls this
 * addExtras before adding its own data rows.
 */
package st.jibe.sca.intent;

import android.text.TextUtils;

import android.provider.ContactsContract;
import android.provider.ContactsContract.Intents;

import java.util.List;

import st.jibe.sca.jsc.dataprovider.model.Contact;
import st.jibe.sca.jsc.dataprovider.model.EmailContactDetail;
import st.jibe.sca.jsc.dataprovider.model.IMContactDetail;
import st.jibe.sca.jsc.dataprovider.model.NoteContactDetail;
import st.jibe.sca.jsc.dataprovider.model.OrganizationContactDetail;
import st.jibe.sca.jsc.dataprovider.model.PhoneNumberContactDetail;
import st.jibe.sca.jsc.dataprovider.model.StructuredNameContactDetail;
import st.jibe.sca.jsc.dataprovider.model.StructuredPostalContactDetail;
import st.jibe.sca.jsc.dataprovider.model.datatype.PhoneContactDetailSubType;

public class SimpleAddContactIntent extends AddContactIntent {

    public SimpleAddContactIntent(Contact contact) {
        super(contact);
    }

    @Override
    public void setup() {
        setAction(ACTION_INSERT);
        // setType clears any data URI, so the intent is matched by the contacts MIME type alone.
        setType(ContactsContract.Contacts.CONTENT_TYPE);
    }

    @Override
    public void addExtras(Contact contact) {
        addName(contact);
        addPhones(contact);
        addEmails(contact);
        addIm(contact);
        addPostal(contact);
        addCompany(contact);
        addJobTitle(contact);
        addNotes(contact);
        // The full_mode extra is set on every call, after all the detail extras.
        putExtra("full_mode", true);
    }

    private void addName(Contact c) {
        List<StructuredNameContactDetail> names = c.getStructuredNames();
        // firstOf returns Object, so the result is cast back to the list's element type. A null
        // result means the list is null or empty, or its first element is null.
        StructuredNameContactDetail name = (StructuredNameContactDetail) firstOf(names);
        if (name != null) {
            String displayName = name.getDisplayName();
            // Nothing is put when the display name is null or empty.
            if (!TextUtils.isEmpty(displayName)) {
                putExtra(Intents.Insert.NAME, displayName);
            }
        }
    }

    private void addPhones(Contact c) {
        List<PhoneNumberContactDetail> phones = c.getPhones();
        PhoneNumberContactDetail phone = (PhoneNumberContactDetail) firstOf(phones);
        // Each later phone is read only if the one before it exists. Example: with a list of two,
        // PHONE and SECONDARY_PHONE are filled; thirdOf asks for index 2, which is not below size
        // 2, so it returns null. A fourth or later phone is never passed.
        if (phone != null) {
            putPhoneExtra(Intents.Insert.PHONE, Intents.Insert.PHONE_TYPE, phone);
            phone = (PhoneNumberContactDetail) secondOf(phones);
            if (phone != null) {
                putPhoneExtra(Intents.Insert.SECONDARY_PHONE, Intents.Insert.SECONDARY_PHONE_TYPE, phone);
                phone = (PhoneNumberContactDetail) thirdOf(phones);
                if (phone != null) {
                    putPhoneExtra(Intents.Insert.TERTIARY_PHONE, Intents.Insert.TERTIARY_PHONE_TYPE, phone);
                }
            }
        }
    }

    private void putPhoneExtra(String numExtra, String typeExtra, PhoneNumberContactDetail phone) {
        putExtra(numExtra, phone.getPhone());
        // Defaults to the model's OTHER id, so the type extra is put even for a phone with no
        // subtype.
        int type = PhoneContactDetailSubType.OTHER.getId();
        PhoneContactDetailSubType subType = phone.getSubType();
        if (subType != null) {
            type = subType.getId();
        }
        putExtra(typeExtra, type);
    }

    private void addEmails(Contact c) {
        List<EmailContactDetail> emails = c.getEmails();
        EmailContactDetail email = (EmailContactDetail) firstOf(emails);
        if (email != null) {
            putEmailExtra(Intents.Insert.EMAIL, Intents.Insert.EMAIL_TYPE, email);
            email = (EmailContactDetail) secondOf(emails);
            if (email != null) {
                putEmailExtra(Intents.Insert.SECONDARY_EMAIL, Intents.Insert.SECONDARY_EMAIL_TYPE, email);
                email = (EmailContactDetail) thirdOf(emails);
                if (email != null) {
                    putEmailExtra(Intents.Insert.TERTIARY_EMAIL, Intents.Insert.TERTIARY_EMAIL_TYPE, email);
                }
            }
        }
    }

    private void putEmailExtra(String mailExtra, String typeExtra, EmailContactDetail email) {
        putExtra(mailExtra, email.getEmail());
        // Each email passed in needs a non-null subtype, because its id is read directly.
        putExtra(typeExtra, email.getSubType().getId());
    }

    private void addIm(Contact c) {
        IMContactDetail im = (IMContactDetail) firstOf(c.getIms());
        if (im != null) {
            putImExtras(im);
        }
    }

    private void putImExtras(IMContactDetail im) {
        putExtra(Intents.Insert.IM_HANDLE, im.getImId());
        // Both the handle and the protocol id come from the first IM only. The protocol type has
        // to be non-null.
        putExtra(Intents.Insert.IM_PROTOCOL, im.getProtocolType().getId());
    }

    private void addPostal(Contact c) {
        List<StructuredPostalContactDetail> postals = c.getPostalAddresses();
        StructuredPostalContactDetail postal = (StructuredPostalContactDetail) firstOf(postals);
        if (postal != null) {
            putPostal(postal);
        }
    }

    private void putPostal(StructuredPostalContactDetail postal) {
        String postalText = postalText(postal);
        // If both the formatted address and the street are null, neither POSTAL nor POSTAL_TYPE is
        // put.
        if (postalText != null) {
            putExtra(Intents.Insert.POSTAL, postalText);
            putExtra(Intents.Insert.POSTAL_TYPE, postal.getSubType().getId());
        }
    }

    private static String postalText(StructuredPostalContactDetail postal) {
        // Uses the formatted address when it is present and otherwise falls back to the street
        // alone. No other address parts are used.
        String text = postal.getFormattedAddress();
        if (text == null) {
            text = postal.getStreet();
        }
        return text;
    }

    private void addCompany(Contact c) {
        List<OrganizationContactDetail> orgs = c.getOrganizations();
        OrganizationContactDetail org = (OrganizationContactDetail) firstOf(orgs);
        if (org != null) {
            // The company is put even when it is null. addJobTitle reads the same first
            // organization again for the title.
            putExtra(Intents.Insert.COMPANY, org.getCompany());
        }
    }

    private void addJobTitle(Contact c) {
        List<OrganizationContactDetail> orgs = c.getOrganizations();
        OrganizationContactDetail org = (OrganizationContactDetail) firstOf(orgs);
        if (org != null) {
            putExtra(Intents.Insert.JOB_TITLE, org.getTitle());
        }
    }

    private void addNotes(Contact c) {
        List<NoteContactDetail> notes = c.getNotes();
        NoteContactDetail note = (NoteContactDetail) firstOf(notes);
        if (note != null) {
            putExtra(Intents.Insert.NOTES, note.getContent());
        }
    }

    @SuppressWarnings("rawtypes")
    private static Object firstOf(List l) {
        return itemAt(l, 0);
    }

    @SuppressWarnings("rawtypes")
    private static Object secondOf(List l) {
        return itemAt(l, 1);
    }

    @SuppressWarnings("rawtypes")
    private static Object thirdOf(List l) {
        return itemAt(l, 2);
    }

    @SuppressWarnings("rawtypes")
    private static Object itemAt(List l, int index) {
        // Returns null for a null list or for an index at or beyond the size, so callers need no
        // bounds checks; for example, index 0 on an empty list gives null. A null element also
        // gives null and ends the caller's chain the same way.
        return l != null && index < l.size() ? l.get(index) : null;
    }
}
