/*
 * Builds an ACTION_INSERT intent for the contacts app. On top of the single-value extras set by
 * SimpleAddContactIntent, it passes a photo and every phone, email, event, nickname, relation and
 * website of the contact as ContentValues rows under ContactsContract.Intents.Insert.DATA. These
 * rows are only added on API levels above 10; on older levels the intent carries just the simple
 * extras. Each add...Rows method appends one row per detail through newRow and fills it with the
 * matching put... method, which sets Data.MIMETYPE to mark the kind of row.
 */
package st.jibe.sca.intent;

import android.content.ContentValues;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;

import java.util.ArrayList;
import java.util.List;

import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.jsc.dataprovider.model.Contact;
import st.jibe.sca.jsc.dataprovider.model.EmailContactDetail;
import st.jibe.sca.jsc.dataprovider.model.EventContactDetail;
import st.jibe.sca.jsc.dataprovider.model.NicknameContactDetail;
import st.jibe.sca.jsc.dataprovider.model.PhoneNumberContactDetail;
import st.jibe.sca.jsc.dataprovider.model.RelationContactDetail;
import st.jibe.sca.jsc.dataprovider.model.WebsiteContactDetail;

public class DefaultAddContactIntent extends SimpleAddContactIntent {

    public DefaultAddContactIntent(Contact contact) {
        super(contact);
    }
    
    /**
     * Replaces the parent's setup. It targets the Contacts content URI with setData instead of the
     * parent's setType, and adds the finishActivityOnSaveCompleted extra set to true.
     */
    @Override
    public void setup() {
        setAction(ACTION_INSERT);
        setData(ContactsContract.Contacts.CONTENT_URI);
        putExtra("finishActivityOnSaveCompleted", true);
    }

    @Override
    public void addExtras(Contact c) {
        // Keeps the parent's extras (first name, up to three phones and emails, IM, postal,
        // company, title, notes), so older API levels still get a filled form.
        super.addExtras(c);
        /*
         * On API levels above 10, also pass the detail rows as data
         */
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            // Rows are appended in the order of the calls below: one photo row, then phones,
            // emails, events, nicknames, relations and websites. Example: a contact with two
            // phones and one email gives four rows, with the photo row first.
            ArrayList<ContentValues> data = new ArrayList<ContentValues>();
            // Add photo row
            addPhotoRow(data, c);
            // Add Phone rows
            addPhoneRows(data, c);
            // Add email rows
            addEmailRows(data, c);
            // Add event rows
            addEventRows(data, c);
            // Add nick rows
            addNicknameRows(data, c);
            // Add relationship rows
            addRelationRows(data, c);
            // Add websites rows
            addWebsiteRows(data, c);
            // Finished adding content, insert it into as extra
            putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, data);
        }
    }

    /*
     * Add photo to contact-insert form.
     */
    private static void addPhotoRow(List<ContentValues> data, Contact c) {
        // A photo row is added on every call and holds whatever getPhoto returns, including null.
        byte[] photo = c.getPhoto(JibeApplication.getInstance());
        putPhoto(photo, newRow(data));
    }

    private static void putPhoto(byte[] photo, ContentValues row) {
        row.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
        row.put(Photo.PHOTO, photo);
    }

    private static void addPhoneRows(List<ContentValues> data, Contact c) {
        for (PhoneNumberContactDetail p : c.getPhones()) {
            putPhone(p, newRow(data));
        }
    }

    private static void putPhone(PhoneNumberContactDetail p, ContentValues row) {
        row.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        row.put(Phone.NUMBER, p.getPhone());
        // As in the simple single-phone path, a null subtype is replaced with OTHER here.
        if (p.getSubType() != null) {
            row.put(Phone.TYPE, p.getSubType().getId());
        } else {
            row.put(Phone.TYPE, Phone.TYPE_OTHER);
        }
    }

    private static void addEmailRows(List<ContentValues> data, Contact c) {
        for (EmailContactDetail e : c.getEmails()) {
            putEmail(e, newRow(data));
        }
    }

    /**
     * Unlike the phone rows, this row and the event, nickname, relation and website rows read
     * getSubType().getId() with no fallback, so each of those details needs a non-null subtype.
     */
    private static void putEmail(EmailContactDetail e, ContentValues row) {
        row.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
        row.put(Email.DATA, e.getEmail());
        row.put(Email.TYPE, e.getSubType().getId());
    }

    private static void addEventRows(ArrayList<ContentValues> data, Contact c) {
        for (EventContactDetail e : c.getEvents()) {
            putEvent(e, newRow(data));
        }
    }

    private static void putEvent(EventContactDetail e, ContentValues row) {
        row.put(Data.MIMETYPE, Event.CONTENT_ITEM_TYPE);
        row.put(Event.START_DATE, e.getStartDate());
        row.put(Event.TYPE, e.getSubType().getId());
        row.put(Event.LABEL, e.getLabel());
    }

    private static void addNicknameRows(ArrayList<ContentValues> data, Contact c) {
        for (NicknameContactDetail n : c.getNicknames()) {
            putNickname(n, newRow(data));
        }
    }

    private static void putNickname(NicknameContactDetail n, ContentValues row) {
        row.put(Data.MIMETYPE, Nickname.CONTENT_ITEM_TYPE);
        row.put(Nickname.NAME, n.getName());
        row.put(Nickname.TYPE, n.getSubType().getId());
        row.put(Nickname.LABEL, n.getLabel());
    }

    private static void addRelationRows(ArrayList<ContentValues> data, Contact c) {
        for (RelationContactDetail r : c.getRelations()) {
            putRelation(r, newRow(data));
        }
    }

    private static void putRelation(RelationContactDetail r, ContentValues row) {
        row.put(Data.MIMETYPE, Relation.CONTENT_ITEM_TYPE);
        row.put(Relation.NAME, r.getName());
        row.put(Relation.TYPE, r.getSubType().getId());
        row.put(Relation.LABEL, r.getLabel());
    }

    private static void addWebsiteRows(ArrayList<ContentValues> data, Contact c) {
        for (WebsiteContactDetail w : c.getWebsites()) {
            putWebsite(w, newRow(data));
        }
    }

    private static void putWebsite(WebsiteContactDetail w, ContentValues row) {
        row.put(Data.MIMETYPE, Website.CONTENT_ITEM_TYPE);
        row.put(Website.URL, w.getUrl());
        row.put(Website.TYPE, w.getSubType().getId());
        row.put(Website.LABEL, w.getLabel());
    }

    // Appends a new empty row to the list and returns it
    private static ContentValues newRow(List<ContentValues> data) {
        // The row is added to the list before the caller fills it, so each put... method writes
        // straight into the list entry.
        ContentValues row = new ContentValues();
        data.add(row);
        return row;
    }
}
