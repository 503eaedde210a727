/*
 * Turns a ColorDrawable into a flat fill of one ARGB color whose alpha can be changed on its own.
 * The constructor draws the source once into a 1×1 bitmap and reads back the pixel to get the
 * color. After that, drawing and alpha changes only use that color.
 */
package st.jibe.sca.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

/**
 * Draws the color of a {@link ColorDrawable} as a solid rectangle with an adjustable alpha.
 */
public final class SolidColorDrawable extends Drawable {

    private final Paint paint = new Paint();
    private int color;

    public SolidColorDrawable(ColorDrawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.draw(canvas);
        color = bitmap.getPixel(0, 0);
        // The bitmap is only needed to read the color, so it is freed straight away.
        bitmap.recycle();
    }

    @Override
    public void draw(Canvas canvas) {
        // A fully transparent color draws nothing.
        if (color >>> 24 != 0) {
            paint.setColor(color);
            canvas.drawRect(getBounds(), paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        if (alpha != color >>> 24) {
            // Replaces only the top byte. For example, 0xFF336699 with alpha 128 becomes
            // 0x80336699.
            color = (color & 0x00FFFFFF) | (alpha << 24);
            invalidateSelf();
        }
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        // Returns the alpha byte of the color, from 0 to 255.
        return color >>> 24;
    }
}
