/*
 * Gates the pager's touch handling on one flag. While swipeEnabled is false, both touch methods
 * return false without passing the event on to ViewPager. Drags are then neither taken from the
 * pages nor able to move the pager.
 */
package st.jibe.sca.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping between pages can be turned off; pages can still be changed with
 * setCurrentItem.
 */
public class JibeViewPager extends ViewPager {

    private boolean swipeEnabled = true;

    public JibeViewPager(Context context) {
        super(context);
    }

    public JibeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void setSwipeEnabled(boolean enabled) {
        this.swipeEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The && short-circuits, so a disabled pager never calls into ViewPager's drag tracking at
        // all.
        return swipeEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return swipeEnabled && super.onTouchEvent(event);
    }
}
