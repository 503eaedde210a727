/*
 * Orders File objects so that directories come before everything else, and within each group sorts
 * by name ignoring case. The raw Comparator casts both arguments to File.
 */
package st.jibe.sca.activity.share.browser;

import java.io.File;
import java.util.Comparator;

/**
 * Comparator for sorting files in the list:
 * directories first and then files sorted alphabetically.
 */
public final class FileComparator implements Comparator {
    @Override
    public int compare(Object o1, Object o2) {
        return compareFiles((File) o1, (File) o2);
    }

    /**
     * Actual comparison implementation.
     */
    private static int compareFiles(File f1, File f2) {
        int comparison = 0;
        // If either file is null, the pair compares as equal (0) instead of throwing.
        if (f1 != null && f2 != null) {
            if (f1.isDirectory() && !f2.isDirectory()) {
                comparison = -1;
            } else if (!f1.isDirectory() && f2.isDirectory()) {
                comparison = 1;
            } else {
                String fn1 = f1.getName();
                String fn2 = f2.getName();
                comparison = fn1.compareToIgnoreCase(fn2);
            }
        }
        return comparison;
    }
}
