/*
 * Indicator tab on the plain tab layout, which must therefore include the indicator view.
 */
package st.jibe.sca.tabs;

import android.content.Context;

import st.jibe.sca.R;

public final class PlainTab extends IndicatorTab {

    public PlainTab(final Context context,
                final int id,
                final int iconResId,
                final int descResId) {
        super(context, R.layout.tab, id, iconResId, descResId);
    }

}
