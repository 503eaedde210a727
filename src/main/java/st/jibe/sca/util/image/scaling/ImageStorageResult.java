package st.jibe.sca.util.image.scaling;

/**
 * The outcome of storing a scaled copy of an image: the original path, and the path of the
 * scaled copy when one was made.
 */
public class ImageStorageResult {

    private final String originalPath;
    private final String path;

    ImageStorageResult(String originalPath, String path) {
        this.originalPath = originalPath;
        this.path = path;
    }

    /**
     * @return true if a scaled copy was stored
     */
    public final boolean hasFile() {
        return path != null;
    }

    /**
     * @return the scaled copy, or null if none was stored
     */
    public final String getPath() {
        return path;
    }

    public final String getOriginalPath() {
        return originalPath;
    }
}
