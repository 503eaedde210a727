/*
 * Shows a count above zero as centred text and hides the badge otherwise. Every constructor path
 * ends in setCount(0), so a new badge starts hidden.
 */
package st.jibe.sca.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The count shown on a tab, for example the number of changed sticker packs; hidden at zero.
 */
public class BadgeView extends TextView {

    public BadgeView(Context context) {
        this(context, null);
    }

    public BadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setCount(0);
    }

    /**
     * Zero and negative counts both clear the text and use GONE, so a hidden badge takes no space
     * in its parent.
     */
    public final void setCount(int count) {
        if (count > 0) {
            setText(String.valueOf(count));
            setVisibility(VISIBLE);
        } else {
            setText(null);
            setVisibility(GONE);
        }
    }
}
