/*
 * Gives the support library's ViewPager a second class name; both constructors only pass their
 * arguments to ViewPager, so inflating it from a layout or creating it in code behaves as
 * ViewPager does.
 */
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The pager of the slide viewer. It is the support library's ViewPager under the name the viewer
 * layout and ViewerActivity use; paging, the adapter and the current item are ViewPager's own.
 */
public class SlideshowViewPager extends ViewPager {

    public SlideshowViewPager(Context context) {
        super(context);
    }

    public SlideshowViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
