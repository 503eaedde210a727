package com.brasavik.rcs.util;

/**
 * String utility methods.
 * 
 */
public final class StringUtils {

    /**
     * Indicates if str (NotNull) starts with prefix ignoring case.
     * The next case is true:
     * StringUtils.startsWithIgnoreCase("start...", "Start");
     * 
     * @param str Source string to process
     * @param prefix The prefix to test
     * @return true if str starts with prefix ignoring case.
     */
    public static boolean startsWithIgnoreCase(String str, String prefix) {
        // Null on either side gives false. The length check keeps substring from throwing when the
        // prefix is longer than str.
        return prefix != null && str != null &&
                prefix.length() <= str.length() &&
                str.substring(0, prefix.length()).equalsIgnoreCase(prefix);
    }

    /**
     * Indicates whether both strings are equal or not taking into
     * consideration that if both strings are null then they are reported
     * as equal
     * @param str1 Source string 1 to process
     * @param str2 Source string 2 to process
     * @return Returns <code>true</code> if either (1) both string are null or (2) str1 equals to str2
     */
    public static boolean equalsNullSafe(String str1, String str2) {
        if (str1 == null && str2 == null) {
            return true;
        } else if (str1 == null || str2 == null) {
            return false;
        }
        return str1.equals(str2);
    }

    /**
     * Indicates whether both strings are equal or not taking into
     * consideration that if both strings are null then they are reported
     * as equal (ignoring case)
     * 
     * @param str1 Source string 1 to process
     * @param str2 Source string 2 to process
     * @return Returns <code>true</code> if either (1) both string are null or (2) str1 equals to str2 ignoring case
     */
    public static boolean equalsIgnoreCaseNullSafe(String str1, String str2) {
        if (str1 == null && str2 == null) {
            return true;
        } else if (str1 == null || str2 == null) {
            return false;
        }
        return str1.equalsIgnoreCase(str2);
    }

    /**
     * Removes strip from the start and from the end of toRemove, where present.
     * @param toRemove the string to process
     * @param strip the affix to remove
     * @return the string without the affix
     */
    public static String stripAffix(String toRemove, String strip) {
        // The affix is removed at most once from each end: "xhix" with strip "x" gives "hi", and
        // "abab" with strip "ab" gives "". toRemove and strip must not be null.
        toRemove = toRemove.startsWith(strip)
                ? toRemove.substring(strip.length(), toRemove.length())
                : toRemove;
        toRemove = toRemove.endsWith(strip)
                ? toRemove.substring(0, toRemove.length() - strip.length())
                : toRemove;

        return toRemove;
    }

    /**
     * most of the time is ok to treat a string with blanks as empty
     * @param str the string to check
     * @return true if the string is null or only contains blanks
     */
    public static final boolean isEmpty(String str) {
         // trim() drops every character up to and including the space character, so tabs and
         // newlines also count as blanks.
         return str == null || str.trim().length() == 0;
    }
}
