/*
 * Wraps a tab view with its icon image and a numeric id; the view is either inflated from a layout
 * or supplied ready-made. A non-positive icon or description resource id leaves that part unset.
 * setClickListener also tags the view with the tab itself, which is how TabController's onClick
 * gets from the clicked view back to the tab.
 */
package st.jibe.sca.tabs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import st.jibe.sca.R;
import st.jibe.sca.app.JibeApplication;

public abstract class Tab {

    private final int tabId;
    private View view;
    private ImageView icon;

    @SuppressLint("InflateParams")
    protected Tab(final Context context,
            final int tabLayoutId,
            final int id,
            final int iconResId,
            final int descResId) {
        // Inflated without a parent, so the caller must attach the view; TabController hands it to
        // the indicator.
        this(LayoutInflater.from(context).inflate(tabLayoutId, null),
                id, iconResId, descResId);
    }

    public Tab(final View view,
            final int id,
            final int iconResId,
            final int descResId) {
        this.view = view;
        // Every layout used here must contain a tab_icon image whenever an icon resource is given.
        icon = (ImageView)this.view.findViewById(R.id.tab_icon);
        tabId = id;
        if (descResId > 0) {
            this.view.setContentDescription(
                    JibeApplication.getInstance().getString(descResId));
        }
        if (iconResId > 0) {
            icon.setImageResource(iconResId);
        }
    }

    public final View getView() {
        return view;
    }

    public final ImageView getIcon() {
        return icon;
    }

    public final int getTabId() {
        return tabId;
    }

    public final void setClickListener(final View.OnClickListener listener) {
        view.setOnClickListener(listener);
        // The tag lets the click handler read the tab back from the view.
        view.setTag(this);
    }

}
