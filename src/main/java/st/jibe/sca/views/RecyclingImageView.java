/*
 * An ImageView that tells each RecyclingBitmapDrawable it shows whether it is currently displayed.
 * On devices where DeviceUtils.hasHoneycomb is true, each new drawable is marked targeted and the
 * one it replaces is marked untargeted, including drawables nested inside LayerDrawable layers.
 * Detaching from the window clears the drawable so that its last image is released in the same
 * way.
 */
package st.jibe.sca.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import st.jibe.sca.util.DeviceUtils;
import st.jibe.sca.views.widget.RecyclingBitmapDrawable;

public class RecyclingImageView extends ImageView {

    public RecyclingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public RecyclingImageView(Context context) {
        super(context);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (DeviceUtils.hasHoneycomb()) {
            // Setting null goes through setImageDrawable, which marks the current drawable as no
            // longer targeted.
            setImageDrawable(null);
        }

        super.onDetachedFromWindow();
    }

    @Override
    public void setImageDrawable(Drawable newDrawable) {
        // The old drawable has to be read before super replaces it, or it could not be marked
        // untargeted.
        final Drawable oldDrawable = getDrawable();
        super.setImageDrawable(newDrawable);
        if (DeviceUtils.hasHoneycomb()) {
            propagateRecycling(newDrawable, true);
            propagateRecycling(oldDrawable, false);
        }
    }

    /**
     * Recurses through each layer, so nested layer drawables are handled at any depth. Other
     * drawable types, and null, are ignored.
     */
    private static void propagateRecycling(Drawable drawable, boolean isTargeted) {
        if (drawable instanceof RecyclingBitmapDrawable) {
            ((RecyclingBitmapDrawable) drawable).setTargeted(isTargeted);
        } else if (drawable instanceof LayerDrawable) {
            final LayerDrawable layerDrawable = (LayerDrawable) drawable;

            for (int i = 0, numLayers = layerDrawable.getNumberOfLayers(); i < numLayers; i++) {
                propagateRecycling(layerDrawable.getDrawable(i), isTargeted);
            }
        }
    }
}
