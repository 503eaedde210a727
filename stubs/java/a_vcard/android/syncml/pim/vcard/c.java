/*
 * Stand-in for a_vcard.android.syncml.pim.vcard.c of the android-vcard library (the a_vcard port
 * of Android's vCard code), which no registry serves: the composer. a(contact) writes the contact
 * (a_2) as vCard 3.0 text, through the vCard writer of vinnie, which comes with the served
 * ez-vcard. Phone types are written so that the app's own reader maps them back: home HOME,
 * mobile CELL, work WORK, work fax WORK,FAX, home fax HOME,FAX, pager PAGER, other X-OTHER, main
 * VOICE,PREF, anything else VOICE. Labels of custom types are not written. A trailing line break of
 * a value is dropped; line breaks inside a value are escaped.
 */
package a_vcard.android.syncml.pim.vcard;

import android.util.Base64;

import com.github.mangstadt.vinnie.SyntaxStyle;
import com.github.mangstadt.vinnie.VObjectParameters;
import com.github.mangstadt.vinnie.io.VObjectWriter;

import java.io.IOException;
import java.io.StringWriter;

public class c {

    /**
     * Writes the contact as one vCard 3.0.
     */
    public String a(a_2 contact) throws VCardException {
        StringWriter out = new StringWriter();
        VObjectWriter writer = new VObjectWriter(out, SyntaxStyle.NEW);
        try {
            writer.writeBeginComponent("VCARD");
            writer.writeVersion("3.0");
            String name = trimLineBreak(contact.a);
            writer.writeProperty("FN", escapeText(displayName(name)));
            writer.writeProperty("N", name == null ? ";;;;" : name);
            if (contact.h != null) {
                writer.writeProperty("ORG", escapeText(trimLineBreak(contact.h)));
            }
            if (contact.c != null) {
                writer.writeProperty("TITLE", escapeText(trimLineBreak(contact.c)));
            }
            for (a_2.Entry entry : contact.entries) {
                if (entry.data == null) {
                    continue;
                }
                String value = trimLineBreak(entry.data);
                if (entry.kind == a_2.KIND_EMAIL) {
                    writer.writeProperty(null, "EMAIL", types(emailTypes(entry.type)), value);
                } else if (entry.kind == a_2.KIND_POSTAL) {
                    writer.writeProperty(null, "ADR", types(postalTypes(entry.type)), value);
                } else {
                    writer.writeProperty(null, "TEL", types(phoneTypes(entry.type)), value);
                }
            }
            for (String note : contact.b_3) {
                writer.writeProperty("NOTE", escapeText(trimLineBreak(note)));
            }
            if (contact.d != null) {
                VObjectParameters photo = new VObjectParameters();
                photo.put("ENCODING", "b");
                photo.put("TYPE", contact.e == null ? "JPEG" : contact.e);
                writer.writeProperty(null, "PHOTO", photo, Base64.encodeToString(contact.d, Base64.NO_WRAP));
            }
            writer.writeEndComponent("VCARD");
            writer.flush();
        } catch (IOException e) {
            throw new VCardException("Cannot write vCard: " + e.getMessage());
        }
        return out.toString();
    }

    private static String[] phoneTypes(int type) {
        switch (type) {
            case 1:
                return new String[] { "HOME" };
            case 2:
                return new String[] { "CELL" };
            case 3:
                return new String[] { "WORK" };
            case 4:
                return new String[] { "WORK", "FAX" };
            case 5:
                return new String[] { "HOME", "FAX" };
            case 6:
                return new String[] { "PAGER" };
            case 7:
                return new String[] { "X-OTHER" };
            case 12:
                return new String[] { "VOICE", "PREF" };
            default:
                return new String[] { "VOICE" };
        }
    }

    private static String[] emailTypes(int type) {
        switch (type) {
            case 1:
                return new String[] { "INTERNET", "HOME" };
            case 2:
                return new String[] { "INTERNET", "WORK" };
            case 4:
                return new String[] { "INTERNET", "CELL" };
            default:
                return new String[] { "INTERNET" };
        }
    }

    private static String[] postalTypes(int type) {
        switch (type) {
            case 1:
                return new String[] { "HOME" };
            case 2:
                return new String[] { "WORK" };
            default:
                return new String[0];
        }
    }

    private static VObjectParameters types(String[] types) {
        VObjectParameters parameters = new VObjectParameters();
        for (String type : types) {
            parameters.put("TYPE", type);
        }
        return parameters;
    }

    /**
     * The formatted name: the parts of a structured name as prefix, given, middle, family and
     * suffix joined by spaces, or a plain name as it is.
     */
    private static String displayName(String name) {
        if (name == null) {
            return "";
        }
        if (name.indexOf(';') < 0) {
            return name;
        }
        String[] parts = name.split(";", -1);
        StringBuilder display = new StringBuilder();
        for (int index : new int[] { 3, 1, 2, 0, 4 }) {
            if (index < parts.length && !parts[index].isEmpty()) {
                if (display.length() > 0) {
                    display.append(' ');
                }
                display.append(parts[index]);
            }
        }
        return display.toString();
    }

    private static String escapeText(String text) {
        return text == null ? "" : text.replace("\\", "\\\\").replace(",", "\\,");
    }

    private static String trimLineBreak(String value) {
        if (value == null) {
            return null;
        }
        int end = value.length();
        while (end > 0 && (value.charAt(end - 1) == '\n' || value.charAt(end - 1) == '\r')) {
            end--;
        }
        return value.substring(0, end);
    }
}
