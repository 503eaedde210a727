/*
 * Sets a drawable's bounds to a square of the given size, or to its intrinsic size when the size
 * is -1; fractional sizes are truncated, e.g. 24.7 gives 24.
 */
package st.jibe.sca.views.widget;

import android.graphics.drawable.Drawable;

public final class DrawableBounds {
    public static void applySize(Drawable drawable, double sizeInDp) {
        double dpWidth = drawable.getIntrinsicWidth();
        double dpHeight = drawable.getIntrinsicHeight();

        if (sizeInDp != -1) {
            dpWidth = sizeInDp;
            dpHeight = sizeInDp;
        }

        drawable.setBounds(0, 0, (int) dpWidth, (int) dpHeight);
    }
}
