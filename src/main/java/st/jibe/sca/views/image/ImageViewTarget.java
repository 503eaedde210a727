/*
 * Picasso target that shows a loaded bitmap in an ImageView held by weak reference, sizing the
 * view through BitmapUtils by the bitmap's orientation. The targets list and the callback are both
 * optional, and the two-argument constructor passes null for each. The callback fires on failure
 * and on a load whose ImageView is still alive, so it marks the end of a load rather than success.
 */
package st.jibe.sca.views.image;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.lang.ref.WeakReference;
import java.util.List;

import st.jibe.sca.util.ImageSize;
import st.jibe.sca.util.image.BitmapUtils;

public final class ImageViewTarget implements Target {
    WeakReference<ImageView> imageRef;
    List<Target> targets;

    private ImageSize settings;
    private ImageLoadCallback callback;

    public ImageViewTarget(ImageView image, ImageSize settings) {
        this(image, settings, null, null);
    }

    public ImageViewTarget(ImageView image, ImageSize settings, List<Target> targets, ImageLoadCallback callback) {
        this.imageRef = new WeakReference<>(image);
        this.settings = settings;
        this.targets = targets;
        this.callback = callback;
    }

    @Override
    public final void onBitmapFailed(Drawable errorDrawable) {
        if (targets != null) {
            targets.remove(this);
        }

        if (callback != null) {
            callback.onLoaded();
        }
    }

    @Override
    public final void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        // Removed before the view check, so the list is cleared even when the view is gone.
        if (targets != null) {
            targets.remove(this);
        }

        ImageView image = imageRef.get();
        if (image != null) {
            image.setVisibility(View.VISIBLE);
            showBitmap(image, bitmap);

            // If the ImageView has been collected, the callback is not called.
            if (callback != null) {
                callback.onLoaded();
            }
        }
    }

    @Override
    public final void onPrepareLoad(Drawable placeHolderDrawable) {
    }

    private void showBitmap(ImageView image, Bitmap bitmap) {
        // Only a bitmap taller than it is wide counts as portrait; a square one, e.g. 100x100, is
        // treated as landscape.
        boolean isPortrait = bitmap.getHeight() > bitmap.getWidth();
        BitmapUtils.applyImageSize(image, settings, isPortrait);
        image.setImageBitmap(bitmap);
    }

    public interface ImageLoadCallback {
        void onLoaded();
    }
}
