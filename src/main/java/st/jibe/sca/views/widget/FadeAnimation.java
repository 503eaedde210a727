/*
 * AlphaAnimation that records the alpha of each applied frame and passes it to an optional
 * listener, so other code can follow the fade while it runs.
 */
package st.jibe.sca.views.widget;

import android.view.animation.AlphaAnimation;
import android.view.animation.Transformation;

public class FadeAnimation extends AlphaAnimation {
    /**
     * Stays -1 until the first frame is applied, so getAlpha returns -1 before the animation
     * starts.
     */
    private float alpha = -1;
    private AlphaListener listener;

    public FadeAnimation(float fromAlpha, float toAlpha) {
        super(fromAlpha, toAlpha);
    }

    public final void setListener(AlphaListener listener) {
        this.listener = listener;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);

        // Read after super has written this frame's alpha into the Transformation.
        this.alpha = t.getAlpha();
        if (this.listener != null) {
            this.listener.onAlphaChanged(this.alpha);
        }
    }

    public final float getAlpha() {
        return this.alpha;
    }

    public interface AlphaListener {
        void onAlphaChanged(float alpha);

    }
}
