/*
 * Builds a regex from a dialled query for finding the query inside a formatted number.
 */
package st.jibe.sca.util.contact;

import java.util.regex.Pattern;

/**
 * The pattern that finds a dialled query in a formatted phone number: the query's digits in
 * order, with any separators a number may be written with between them.
 */
public final class QueryPattern {

    private static final String SEPARATORS = "[\\s\\-().\\/]*";

    private QueryPattern() {
    }

    public static Pattern compile(String query) {
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < query.length(); i++) {
            char c = query.charAt(i);
            // Separators typed in the query are skipped, so "12-3" and "123" give the same
            // pattern.
            if (Character.isWhitespace(c) || "-()./".indexOf(c) >= 0) {
                continue;
            }
            if (regex.length() > 0) {
                // Separators are allowed only between characters, so "123" matches "1 (2) 3", but
                // a match never starts or ends on a separator. An empty query gives an empty
                // pattern that matches anywhere.
                regex.append(SEPARATORS);
            }
            // Quoting makes characters such as + or * match literally.
            regex.append(Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString());
    }
}
