/*
 * Tests how ContactIndex matches dial-pad input against contacts. The typed keys pass through
 * NameNormalizer.normalize, then match a number from its start with formatting ignored, or the
 * starts of name words in order. Each check builds a fresh index from the same three records. The
 * boolean given to the index decides whether a leading +1 country code is skipped.
 */
package st.jibe.sca.fragments.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import st.jibe.sca.util.contact.ContactRecord;

public class ContactIndexTest {

    /**
     * The three records differ in name shape: two plain words, a first word with an accented
     * capital, and a second word whose letters also occur inside a word.
     */
    private static final ContactRecord JOHN = new ContactRecord(1, "John Smith", "+1 650-555-0100", "Mobile", "k1", 0);
    private static final ContactRecord EMILE = new ContactRecord(2, "Émile Zola", "01 42 00 00 00", "Home", "k2", 1);
    private static final ContactRecord ANN = new ContactRecord(3, "Ann Lee", "555 1234", "Work", "k3", 2);

    /**
     * Builds a new index on every call, so no check sees state left by another; nanp true lets
     * "650" reach "+1 650-555-0100" past its country code.
     */
    private static ContactIndex index(boolean nanp) {
        ContactIndex index = new ContactIndex(NameNormalizer.table, nanp);
        index.add(JOHN);
        index.add(EMILE);
        index.add(ANN);
        return index;
    }

    /**
     * Normalizes the text first because match takes only the normalized form, so a test can pass
     * digits or formatted text such as "555-1".
     */
    private static List<MatchResult> typed(ContactIndex index, String typed) {
        return index.match(NameNormalizer.normalize(typed));
    }

    @Test
    public void typedNumberMatchesNumbersFromTheirStartIgnoringFormatting() {
        List<MatchResult> area = typed(index(true), "650");
        assertEquals(1, area.size());
        assertEquals(JOHN, area.get(0).contact);
        // "650" in "+1 650-555-0100"
        assertEquals(new MatchSpan(3, 6), area.get(0).numberSpan);

        // "555-1" reaches "555 1234" of Ann Lee with the dash and space ignored; the span 0..5
        // counts positions in the stored number, space included.
        assertEquals(new MatchSpan(0, 5), typed(index(true), "555-1").get(0).numberSpan);
        // Without the plan skip, the country code has to be typed, and it matches both with
        // formatting and as bare digits.
        assertEquals(JOHN, typed(index(false), "+1 650").get(0).contact);
        assertEquals(JOHN, typed(index(false), "1650").get(0).contact);
        // Outside the North American plan the country code is not skipped.
        assertTrue(typed(index(false), "650").isEmpty());
        assertTrue(typed(index(true), "999").isEmpty());
    }

    @Test
    public void typedLettersMatchTheStartsOfNameWordsInOrder() {
        // J on 5, S on 7: the initials of John Smith
        MatchResult initials = typed(index(true), "57").get(0);
        assertEquals(JOHN, initials.contact);
        // The spans index into "John Smith": J at 0..1 and S at 5..6; numberSpan stays null
        // because only the name matched.
        assertEquals(Arrays.asList(new MatchSpan(0, 1), new MatchSpan(5, 6)), initials.nameSpans);
        assertNull(initials.numberSpan);

        // "Jo" then "S": as much of the first word as fits, the rest from a later one
        assertEquals(Arrays.asList(new MatchSpan(0, 2), new MatchSpan(5, 6)), typed(index(true), "567").get(0).nameSpans);
        // É is typed with the E key.
        assertEquals(EMILE, typed(index(true), "3645").get(0).contact);
        // "Lee" is a word start of Ann Lee; "ee" inside a word is not.
        assertEquals(ANN, typed(index(true), "533").get(0).contact);
        assertTrue(typed(index(true), "33").isEmpty());
    }
}
