/*
 * BitmapDrawable that counts how many displays and targets use it and recycles its bitmap once
 * both counts are zero or below. Both setters update their count under the object lock, then call
 * recycleIfUnused.
 */
package st.jibe.sca.views.widget;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

public class RecyclingBitmapDrawable extends BitmapDrawable {
    private int displayCount = 0;
    private int targetCount = 0;
    /**
     * Set by the first setTargeted(true) and never cleared, so a drawable that was only ever
     * displayed is not recycled here.
     */
    private boolean hasTargets;

    public RecyclingBitmapDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }

    public final void setTargeted(boolean targeted) {
        synchronized (RecyclingBitmapDrawable.this) {
            if (targeted) {
                targetCount++;
                hasTargets = true;
            } else {
                targetCount--;
            }
        }

        recycleIfUnused();
    }

    public final void setDisplayed(boolean displayed) {
        synchronized (RecyclingBitmapDrawable.this) {
            if (displayed) {
                displayCount++;
            } else {
                displayCount--;
            }
        }

        recycleIfUnused();
    }

    public final synchronized void recycleIfUnused() {
        // A missing or already recycled bitmap is skipped, so repeated calls recycle at most once.
        if (displayCount <= 0 && targetCount <= 0 && hasTargets && isBitmapAlive()) {
            Bitmap bitmap = getBitmap();
            bitmap.recycle();
        }
    }

    private synchronized boolean isBitmapAlive() {
        Bitmap bitmap = getBitmap();
        return bitmap != null && !bitmap.isRecycled();
    }
}
