package st.jibe.sca.util.image.scaling;

/**
 * How images are scaled: previews fit a square of the maximum dimension and are JPEG-compressed
 * at the given quality; images that are sent fit a square of the maximum size.
 */
public class ImageScalingOptions {

    /** Side of the square a preview fits in, in pixels. */
    private static final int MAX_DIMENSION = 320;

    /** Side of the square a scaled image to send fits in, in pixels. */
    private static final int MAX_SIZE = 1024;

    /** JPEG quality a preview is first compressed at. */
    private static final int PREVIEW_QUALITY = 75;

    /** JPEG quality a scaled image to send is compressed at. */
    private static final int IMAGE_QUALITY = 85;

    public static int getMaxDimension() {
        return MAX_DIMENSION;
    }

    public static int getMaxSize() {
        return MAX_SIZE;
    }

    final int getPreviewDimension() {
        return MAX_DIMENSION;
    }

    final int getPreviewQuality() {
        return PREVIEW_QUALITY;
    }

    static int getImageQuality() {
        return IMAGE_QUALITY;
    }
}
