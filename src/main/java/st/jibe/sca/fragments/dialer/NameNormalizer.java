/*
 * The table is built once when the class loads, covering every char below 0x250. toDialChar looks
 * a char up with a bound check, and normalize filters a text through it, dropping chars that map
 * to 0. ContactIndex uses the same lookup, so a stored text and a typed query reduce to the same
 * alphabet.
 */
package st.jibe.sca.fragments.dialer;

import java.text.Normalizer;

/**
 * Turns text into what a dial pad can type: digits, '+', '*' and '#' stay, letters become the
 * digit of their key (A, B, C on 2 and so on), and everything else is dropped. Accented Latin
 * letters count as their base letter, so "É" is typed with 3 like "E".
 */
final class NameNormalizer {

    private static final String KEYPAD = "22233344455566677778889999";

    /**
     * The dial pad character of each char below its length, 0 where the char has none.
     */
    static final char[] table = buildTable();

    private NameNormalizer() {
    }

    private static char[] buildTable() {
        // Chars at or above this size have no entry and read as 0 through toDialChar, so they can
        // never be typed.
        char[] result = new char[0x250]; // Basic Latin to Latin Extended-B
        for (char c = 0; c < result.length; c++) {
            if (c >= '0' && c <= '9' || c == '+' || c == '*' || c == '#') {
                result[c] = c;
            } else {
                char base = baseLetter(c);
                if (base != 0) {
                    // KEYPAD holds one digit per letter, a to z. For 's', base - 'a' is 18, which
                    // gives '7'; for 'z', 25 gives '9'.
                    result[c] = KEYPAD.charAt(base - 'a');
                }
            }
        }
        return result;
    }

    /**
     * The lower-case a to z letter that c is written with, or 0.
     */
    private static char baseLetter(char c) {
        // NFD splits a letter such as 'É' into 'E' plus a combining accent, so the first char is
        // the base letter. Chars with no decomposition stay as they are and pass only if they are
        // already a to z.
        String decomposed = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD);
        char first = Character.toLowerCase(decomposed.charAt(0));
        return first >= 'a' && first <= 'z' ? first : 0;
    }

    /**
     * The dial pad character for c, or 0 if c cannot be typed.
     */
    static char toDialChar(char[] table, char c) {
        // Works with any table, including the one a ContactIndex was built with; chars past its
        // end count as untypable.
        return c < table.length ? table[c] : 0;
    }

    /**
     * The dial pad form of the text; for example "+1 (650) 555-CALL" gives "+16505552255".
     */
    static String normalize(CharSequence text) {
        StringBuilder result = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char dial = toDialChar(table, text.charAt(i));
            if (dial != 0) {
                result.append(dial);
            }
        }
        return result.toString();
    }
}
