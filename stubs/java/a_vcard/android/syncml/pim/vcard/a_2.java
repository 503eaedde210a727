/*
 * Stand-in for a_vcard.android.syncml.pim.vcard.a_2 of the android-vcard library (the a_vcard port
 * of Android's vCard code), which no registry serves: the contact that the composer c writes as a
 * vCard. The names are the ones the app uses: a the name (a structured N value
 * "family;given;middle;prefix;suffix" or a plain name), b_3 the notes, c the job title, d the
 * photo and e its image type, h the company; a(kind, type, data, label) adds an e-mail address
 * (kind 1) or a postal address (kind 2), a(type, number, label) a phone number. Types are the
 * contact-provider type numbers (1 home, 2 mobile or work, ...).
 */
package a_vcard.android.syncml.pim.vcard;

import java.util.ArrayList;
import java.util.List;

public class a_2 {

    /** Kind of a contact method: e-mail address. */
    static final int KIND_EMAIL = 1;
    /** Kind of a contact method: postal address. */
    static final int KIND_POSTAL = 2;

    /** Name: a structured N value or a plain name. */
    public String a;

    /** Notes, one per NOTE property. */
    public List<String> b_3 = new ArrayList<String>();

    /** Job title. */
    public String c;

    /** Photo bytes. */
    public byte[] d;

    /** Image type of the photo, for example "JPEG". */
    public String e;

    /** Company. */
    public String h;

    /** Phone numbers, e-mail and postal addresses, in the order they were added. */
    final List<Entry> entries = new ArrayList<Entry>();

    /**
     * Adds an e-mail address (kind 1) or a postal address (kind 2); other kinds are ignored.
     */
    public void a(int kind, int type, String data, String label) {
        if (kind == KIND_EMAIL || kind == KIND_POSTAL) {
            entries.add(new Entry(kind, type, data, label));
        }
    }

    /**
     * Adds a phone number.
     */
    public void a(int type, String data, String label) {
        entries.add(new Entry(0, type, data, label));
    }

    /**
     * A phone number (kind 0), e-mail address (kind 1) or postal address (kind 2).
     */
    static final class Entry {
        final int kind;
        final int type;
        final String data;
        final String label;

        Entry(int kind, int type, String data, String label) {
            this.kind = kind;
            this.type = type;
            this.data = data;
            this.label = label;
        }
    }
}
