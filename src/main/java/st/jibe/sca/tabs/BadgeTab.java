/*
 * Tab whose layout holds a badge view; setCount passes the number through to it.
 */
package st.jibe.sca.tabs;

import android.content.Context;

import st.jibe.sca.R;
import st.jibe.sca.views.BadgeView;

public class BadgeTab extends Tab {

    private BadgeView badgeView;

    protected BadgeTab(final Context context,
            final int tabLayoutId,
            final int id,
            final int iconResId,
            final int descResId) {
        super(context, tabLayoutId, id, iconResId, descResId);
        // The layout given to the constructor must contain a view with id badge, or setCount
        // fails.
        this.badgeView = (BadgeView)getView().findViewById(R.id.badge);
    }

    public final void setCount(final int count) {
        badgeView.setCount(count);
    }

}
