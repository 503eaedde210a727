/*
 * Holds a display height and width that are set once in the constructor and never change.
 */
package st.jibe.sca.util;

/**
 * The size an image is shown at. The constructor takes the height first, then the width.
 */
public final class ImageSize {

    public final int height;
    public final int width;

    public ImageSize(final int height, final int width) {
        this.height = height;
        this.width = width;
    }
}
