/*
 * Base fragment that owns a SearchBoxController and drives it from the fragment lifecycle: the
 * controller is created, given this fragment as query listener and paused in onCreate, then
 * started, resumed, detached and stopped in step with onStart, onResume, onPause and onStop. Each
 * query change comes back through onQueryChanged and is passed on to the subclass hook
 * onTitleChanged. getTitle reads the current query back from the controller, and view clicks are
 * forwarded to it.
 */
package st.jibe.sca.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import st.jibe.sca.util.helpers.SearchBoxController;

public abstract class ActionBarFragment extends ViewCacheFragment implements View.OnClickListener, SearchBoxController.QueryListener {

    /**
     * Created in onCreate; every lifecycle, click and title method below dereferences it, so none
     * of them may run before onCreate.
     */
    private SearchBoxController helper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The provider returns getActivity() lazily, so the controller always sees the current host activity
        // rather than one captured at creation.
        helper = new SearchBoxController(new SearchBoxController.ActivityProvider() {
            @Override
            public final Activity getActivity() {
                return ActionBarFragment.this.getActivity();
            }
        });

        helper.setListener(this);
        // The controller begins paused; onStart and onResume later move it forward.
        helper.pause();
    }

    @Override
    public void onStart() {
        super.onStart();
        helper.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        helper.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        helper.detach();
    }

    @Override
    public void onStop() {
        super.onStop();
        helper.stop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final void onQueryChanged(String query) {
        onTitleChanged(query);
    }

    /**
     * Receives every query the controller reports, unchanged.
     */
    protected abstract void onTitleChanged(String query);

    /**
     * Hands the main content view over to the search box controller.
     */
    protected final void registerView(View mainContentView) {
        // Subclasses call this with their root view once it is inflated, so the controller has
        // views to bind before clicks reach it.
        helper.bindViews(mainContentView);
    }

    @Override
    public void onClick(View v) {
        helper.onClick(v);
    }

    public final String getTitle() {
        // Returns the controller's current query, not a separately stored title.
        return helper.getQuery();
    }

}
