/*
 * Clears an image view and gives it the size of the image it will show.
 */
package st.jibe.sca.util.image;

import android.view.ViewGroup;
import android.widget.ImageView;

import st.jibe.sca.util.ImageSize;

/**
 * Empty image views that keep the room of the image to come, so that a row does not change
 * height when the image arrives.
 */
public final class ImagePlaceholders {

    private ImagePlaceholders() {
    }

    /**
     * Clears the image and sizes the view to the image size, in landscape (width by height) or
     * portrait (height by width).
     */
    public static void applyPlaceholder(ImageView image, ImageSize size, boolean landscape) {
        // Removes any image left from a recycled view.
        image.setImageDrawable(null);
        ViewGroup.LayoutParams params = image.getLayoutParams();
        // A view that has no layout parameters yet is only cleared.
        if (params != null) {
            // With size 320 by 240, landscape gives width 320 and height 240, and portrait gives
            // width 240 and height 320.
            params.width = landscape ? size.width : size.height;
            params.height = landscape ? size.height : size.width;
            image.setLayoutParams(params);
        }
    }
}
