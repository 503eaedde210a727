/*
 * Badge tab inflated from the share tab layout, which must include a badge view.
 */
package st.jibe.sca.tabs;

import android.content.Context;

import st.jibe.sca.R;

public final class ShareTab extends BadgeTab {

    public ShareTab(final Context context,
                final int id,
                final int iconResId,
                final int descResId) {
        super(context, R.layout.share_tab, id, iconResId, descResId);
    }

}
