package st.jibe.sca.activity.share.browser;

import java.io.File;
import java.util.Arrays;

/**
 * Utility class for retrieving a sorted list of files in a directory.
 */
public final class FileLister {
    /**
     * One comparator instance is reused for every listing.
     */
    private FileComparator cmp = new FileComparator();

    public FileLister() {
    }

    /**
     * Lists all the files in a directory sorted by criteria:
     * directories first, then alphabetically.
     *
     * @param dir directory to list files from
     * @return a list of sorted files
     * @throws IllegalArgumentException if dir is not a directory
     */
    public File[] listDirectory(File dir) {
        // Throws for a missing path as well as for a plain file, since both report not being a
        // directory.
        if (!dir.isDirectory()) {
            throw new IllegalArgumentException("file " + dir + " is not a directory");
        }
        return listSorted(dir);
    }

    /**
     * Returns the list of files within a directory sorted alphabetically with
     * folders (directories) shown first.
     *
     * @param dir directory to list content for
     * @return sorted list of files in the directory or empty array
     */
    private File[] listSorted(File dir) {
        File[] fileList = dir.listFiles();
        // listFiles returns null when the directory cannot be read, and that becomes an empty
        // array so callers never see null.
        if (fileList != null) {
            Arrays.sort(fileList, cmp);
        } else {
            fileList = new File[0];
        }
        return fileList;
    }

}
