/*
 * Tab with an indicator image that setIndicatorVisible shows or hides. Hiding uses GONE, which
 * also removes the image from the layout.
 */
package st.jibe.sca.tabs;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import st.jibe.sca.R;

public class IndicatorTab extends Tab {
    private ImageView indicator;

    /**
     * Wraps an existing view as tab id -2, with the cart icon and the sticker store description.
     */
    public IndicatorTab(final View view) {
        super(view, -2, R.drawable.ic_cart_selector, R.string.cd_sticker_store);
        // Both constructors require the view to contain an indicator image.
        indicator = (ImageView)getView().findViewById(R.id.indicator);
    }

    public IndicatorTab(final Context context,
        final int tabLayoutId,
        final int id,
        final int iconResId,
        final int descResId) {
        super(context, tabLayoutId, id, iconResId, descResId);
        indicator = (ImageView)getView().findViewById(R.id.indicator);
    }

    public final void setIndicatorVisible(final boolean isVisible) {
        if (isVisible) {
            indicator.setVisibility(View.VISIBLE);
        } else {
            indicator.setVisibility(View.GONE);
        }
    }
}
