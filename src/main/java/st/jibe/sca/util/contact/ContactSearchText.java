/*
 * Wraps a text, storing null as "", and gives it back with combining marks removed for
 * accent-blind matching.
 */
package st.jibe.sca.util.contact;

import java.text.Normalizer;

/**
 * Text made comparable for contact search: accents and other combining marks are removed, so
 * that "Zoë" is found by "zoe".
 */
public final class ContactSearchText {

    private final String text;

    private ContactSearchText(String text) {
        this.text = text == null ? "" : text;
    }

    public static ContactSearchText from(String text) {
        return new ContactSearchText(text);
    }

    public String getNormalized() {
        // NFD splits "ë" into "e" plus a combining diaeresis, and \p{M} drops the mark. Case is
        // kept, so "Zoë" gives "Zoe".
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    @Override
    public String toString() {
        return text;
    }
}
