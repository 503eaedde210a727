package st.jibe.sca.activity.camera;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import st.jibe.sca.util.helpers.CameraUtils;

/**
 * A frame layout that scales its content to the aspect ratio of the camera preview.
 */
public class PreviewFrameLayout extends FrameLayout {

    private static final String TAG = PreviewFrameLayout.class.getCanonicalName();

    private double aspectRatio;
    private float scaleFactorX = 1.0F;
    private float scaleFactorY = 1.0F;

    /**
     * Create a new layout.
     */
    public PreviewFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Default 4:3 aspect ratio
        setAspectRatio(4.0 / 3.0);
    }

    /**
     * Set the aspect ratio for the preview view
     *
     * @param aspectRatio  The aspect ratio to set.
     */
    public void setAspectRatio(double aspectRatio) {
        if (isInEditMode()) {
            // Do not set the aspect ratio for editor
            return;
        }

        if (aspectRatio <= 0.0) {
            Log.e(TAG, "Invalid aspect ration for the camera preview. " + aspectRatio);
            // A zero or negative ratio would break the division in onMeasure.
            throw new IllegalArgumentException();
        }

        // The context must be an Activity, or this cast throws.
        if (CameraUtils.isPortraitOrientation((Activity) getContext())) {
            // The camera ratio is landscape; portrait flips it, for example 4/3 becomes 0.75.
            aspectRatio = 1.0 / aspectRatio;
        }

        // Changes smaller than 0.001 skip the relayout to avoid layout passes from rounding noise.
        if (Math.abs(this.aspectRatio - aspectRatio) > 0.001f) {
            this.aspectRatio = aspectRatio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Compute the size that covers the measured area while keeping the aspect
        // ratio of the preview.
        int previousWidth = MeasureSpec.getSize(widthMeasureSpec);
        int previousHeight = MeasureSpec.getSize(heightMeasureSpec);
        int measuredWidth;
        int measuredHeight;
        // Picks the larger fit so the content covers the area; for 1000x600 at 4/3, 1000 < 800 is
        // false, so height becomes 750.
        if (previousWidth < previousHeight * aspectRatio) {
            measuredWidth = (int) (previousHeight * aspectRatio + 0.5);
            measuredHeight = previousHeight;
        } else {
            measuredWidth = previousWidth;
            measuredHeight = (int) (previousWidth / aspectRatio + 0.5);
        }

        // Set the scaling of the content.
        scaleFactorX = measuredWidth / (float) previousWidth;
        scaleFactorY = measuredHeight / (float) previousHeight;

        // The measured size stays the parent's spec; the cover size only feeds the scale factors.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public float getScaleX() {
        return scaleFactorX;
    }

    @Override
    public float getScaleY() {
        return scaleFactorY;
    }
}
