/*
 * Passes the size from every layout pass to a FirstLayoutNotifier made in the constructor. The
 * width is right minus left and the height is bottom minus top. The notifier holds the listener
 * and decides when it is called.
 */
package st.jibe.sca.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that reports its size to a listener on its first layout and on every layout that
 * changes it.
 */
public class LayoutNotifyTextView extends TextView {

    private final FirstLayoutNotifier layoutNotifier;

    public LayoutNotifyTextView(Context context) {
        this(context, null);
    }

    public LayoutNotifyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        layoutNotifier = new FirstLayoutNotifier(this);
    }

    public final void setOnLayoutChangeListener(LayoutObserver.LayoutListener listener) {
        layoutNotifier.setListener(listener);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The size comes from the bounds given here: a view laid out from 10 to 110 reports a
        // width of 100.
        layoutNotifier.onLayout(changed, right - left, bottom - top);
    }
}
