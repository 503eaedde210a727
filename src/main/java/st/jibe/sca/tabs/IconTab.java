/*
 * Indicator tab on the icon tab layout that holds two URLs for callers to read. Its icon and
 * description ids are 0, so Tab sets neither.
 */
package st.jibe.sca.tabs;

import android.content.Context;

import java.net.URL;

import st.jibe.sca.R;

public final class IconTab extends IndicatorTab {

    private final URL primaryUrl;
    private final URL secondaryUrl;

    public IconTab(final Context context,
                final int id,
                final URL url1,
                final URL url2) {
        super(context, R.layout.icon_tab, id, 0, 0);
        primaryUrl = url1;
        secondaryUrl = url2;
    }

    public final URL getPrimaryUrl() {
        return primaryUrl;
    }

    public final URL getSecondaryUrl() {
        return secondaryUrl;
    }

}
