/*
 * Adds no behaviour of its own. Both constructors pass straight to LinearLayout, so everything
 * comes from the attributes given in layout.
 */
package st.jibe.sca.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Base of the tab strips. The dividers between tabs (android:divider, showDividers and
 * dividerPadding) are read and drawn by LinearLayout itself.
 */
public class IcsLinearLayout extends LinearLayout {

    public IcsLinearLayout(Context context) {
        super(context);
    }

    public IcsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
