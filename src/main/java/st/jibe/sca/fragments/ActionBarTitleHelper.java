/*
 * Installs the custom action bar layout on the given activity when the helper is built, and keeps
 * the title TextView found inside it. setTitle and clearTitle change or empty that text, and both
 * do nothing when the view was not found.
 */
package st.jibe.sca.fragments;

import android.support.v7.app.ActionBar;
import android.widget.TextView;

import st.jibe.sca.R;
import st.jibe.sca.activity.BaseActionBarActivity;

public final class ActionBarTitleHelper {

    protected TextView titleView;

    private ActionBar actionBar;
    protected BaseActionBarActivity activity;

    public ActionBarTitleHelper(BaseActionBarActivity activity) {
        initActionBar(activity);
    }

    private void initActionBar(BaseActionBarActivity activity) {
        this.activity = activity;
        this.actionBar = this.activity.getSupportActionBar();
        activity.setCustomActionBarView(R.layout.actionbar_layout);
        // The custom view must be set on the previous line first, otherwise getCustomView() has no
        // layout to search.
        titleView = (TextView) actionBar.getCustomView().findViewById(R.id.tab_title_message);
    }

    public final void setTitle(int titleId) {
        if (titleView != null)
            titleView.setText(titleId);
    }

    public final void clearTitle() {
        if (titleView != null)
            titleView.setText("");
    }

}
