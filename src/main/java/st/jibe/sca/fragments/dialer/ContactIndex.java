/*
 * Each added contact becomes an Entry that holds its number and the words of its name in dial pad
 * form, together with offsets back into the text as written. match() runs the number matcher and
 * the name matcher on every entry and keeps an entry when either succeeds. The spans in a result
 * therefore index the written name or number, not the dial pad digits. The key table and the nanp
 * flag are fixed at construction and shared by every entry.
 */
package st.jibe.sca.fragments.dialer;

import java.util.ArrayList;
import java.util.List;

import st.jibe.sca.util.contact.ContactRecord;

/**
 * The contacts smart dial searches, each kept with its name and number in dial pad form.
 * <p>
 * A typed query matches a number when the number starts with it, ignoring formatting. Numbers
 * written with a leading '+' also match without it, and in North American Numbering Plan regions
 * a number with the country code 1 also matches from its area code, so "650" finds
 * "+1 650-555-0100".
 * <p>
 * A query matches a name when it can be typed from the starts of the name's words, in order: the
 * start of one word, then the start of a later one, and so on. "5" finds "John", "56" finds
 * "John" and "Jon Olsen", and "57" finds "John Smith".
 */
public final class ContactIndex {

    private final char[] table;
    private final boolean nanp;
    private final List<Entry> entries = new ArrayList<Entry>();

    /**
     * An empty index.
     */
    public ContactIndex() {
        // With nanp false, the country code 1 fallback in matchNumber never applies.
        this(NameNormalizer.table, false);
    }

    /**
     * @param table the dial pad character of each char, as {@link NameNormalizer#table}
     * @param nanp whether numbers are read as North American ones
     */
    public ContactIndex(char[] table, boolean nanp) {
        this.table = table;
        this.nanp = nanp;
    }

    public void add(ContactRecord contact) {
        entries.add(new Entry(contact));
    }

    public int size() {
        return entries.size();
    }

    /**
     * The contacts the query matches, in the order they were added, each with its highlighted
     * ranges. An empty query matches nothing.
     *
     * @param query a query in dial pad form, as {@link NameNormalizer#normalize} gives it
     */
    public List<MatchResult> match(String query) {
        List<MatchResult> results = new ArrayList<MatchResult>();
        if (query == null || query.length() == 0) {
            return results;
        }

        for (Entry entry : entries) {
            ArrayList<MatchSpan> nameSpans = entry.matchName(query);
            MatchSpan numberSpan = entry.matchNumber(query);
            // A contact that matches only by name has a null number span, and one that matches
            // only by number has null name spans.
            if (nameSpans != null || numberSpan != null) {
                results.add(new MatchResult(entry.contact, nameSpans, numberSpan, false));
            }
        }
        return results;
    }

    private final class Entry {
        final ContactRecord contact;
        /** Dial characters of the number, and where each one is in the number as written. */
        final String number;
        final int[] numberOffsets;
        /** Dial characters of each word of the name, and where each word starts in the name. */
        final List<String> words = new ArrayList<String>();
        final List<Integer> wordOffsets = new ArrayList<Integer>();

        Entry(ContactRecord contact) {
            this.contact = contact;

            String written = contact.phoneNumber != null ? contact.phoneNumber : "";
            StringBuilder digits = new StringBuilder();
            // Each written char yields at most one dial char, so the written length is enough;
            // slots past the last dial char stay 0 and are never read.
            numberOffsets = new int[written.length()];
            for (int i = 0; i < written.length(); i++) {
                char c = written.charAt(i);
                // Letters in a stored number are typed with their key, as the dialer does.
                char dial = NameNormalizer.toDialChar(table, c);
                if (dial != 0) {
                    // For "+1 (650)", '+' maps to 0 and '1' to 1; '(' is dropped, so dial index 2
                    // ('6') maps to written index 4.
                    numberOffsets[digits.length()] = i;
                    digits.append(dial);
                }
            }
            number = digits.toString();

            String name = contact.displayName != null ? contact.displayName : "";
            int i = 0;
            while (i < name.length()) {
                // Any char that is not a letter or digit separates words, so "Mary-Jane" gives two
                // words starting at 0 and 5.
                while (i < name.length() && !Character.isLetterOrDigit(name.charAt(i))) {
                    i++;
                }
                int start = i;
                StringBuilder word = new StringBuilder();
                while (i < name.length() && Character.isLetterOrDigit(name.charAt(i))) {
                    char dial = NameNormalizer.toDialChar(table, name.charAt(i));
                    // A letter no key types (for example a CJK one) stops any match there.
                    word.append(dial == 0 || dial == '+' ? '\0' : dial);
                    i++;
                }
                // Trailing separators leave an empty word, which is not kept.
                if (word.length() > 0) {
                    words.add(word.toString());
                    wordOffsets.add(start);
                }
            }
        }

        MatchSpan matchNumber(String query) {
            int skip = -1;
            // The checks go from the plainest reading to the loosest, and the first that fits sets
            // how many leading dial chars are skipped. For example, "650" against "+16505550100"
            // fails the first two, then passes the third with skip 2.
            if (number.startsWith(query)) {
                skip = 0;
            } else if (number.startsWith("+") && number.startsWith(query, 1)) {
                skip = 1;
            } else if (nanp && hasNanpCountryCode() && number.startsWith(query, countryCodeEnd())) {
                skip = countryCodeEnd();
            }
            if (skip < 0) {
                return null;
            }
            // Tracing "650" on "+1 650-555-0100": skip 2 and last 4 map to written 3 and 5, so the
            // span is [3, 6), covering "650".
            int last = skip + query.length() - 1;
            return new MatchSpan(numberOffsets[skip], numberOffsets[last] + 1);
        }

        private boolean hasNanpCountryCode() {
            int start = number.startsWith("+") ? 1 : 0;
            // 1 followed by the ten digits of a North American number
            return number.length() - start == 11 && number.charAt(start) == '1';
        }

        private int countryCodeEnd() {
            return number.startsWith("+") ? 2 : 1;
        }

        ArrayList<MatchSpan> matchName(String query) {
            // Each word is tried in turn as the first word, and the first that leads to a full
            // match wins. A fresh list per start word keeps spans from a failed try out of the
            // result.
            for (int word = 0; word < words.size(); word++) {
                ArrayList<MatchSpan> spans = new ArrayList<MatchSpan>();
                if (matchFrom(word, query, 0, spans)) {
                    return spans;
                }
            }
            return null;
        }

        /**
         * Matches query[position..] from the start of the given word, taking as much of this word
         * as possible first and the rest from a later word.
         */
        private boolean matchFrom(int word, String query, int position, List<MatchSpan> spans) {
            String digits = words.get(word);
            // The count is bounded by both the word and what is left of the query, so it is never
            // past either end.
            int length = commonPrefix(digits, query, position);
            // The longest take is tried first and then shorter ones, backtracking. For "57" on
            // "John Smith" (words "5646" and "76484"), word 0 takes 1 char, since '6' is not '7',
            // and word 1 takes "7". The spans are [0, 1) and [5, 6).
            for (; length > 0; length--) {
                int start = wordOffsets.get(word);
                spans.add(new MatchSpan(start, start + length));
                // The query is used up, so the spans list holds exactly one span per word used, in
                // name order.
                if (position + length == query.length()) {
                    return true;
                }
                for (int next = word + 1; next < words.size(); next++) {
                    if (matchFrom(next, query, position + length, spans)) {
                        return true;
                    }
                }
                // Drops this take's span before trying a shorter one, so the list only ever holds
                // the current path.
                spans.remove(spans.size() - 1);
            }
            return false;
        }

        private int commonPrefix(String digits, String query, int position) {
            int length = 0;
            while (length < digits.length() && position + length < query.length()
                    && digits.charAt(length) == query.charAt(position + length)) {
                length++;
            }
            return length;
        }
    }
}
