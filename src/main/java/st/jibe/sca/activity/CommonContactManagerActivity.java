/*
 * Creates the controller in onCreate with this activity as its provider and query listener, and
 * binds it to the content view when the subclass calls initViews. The lifecycle methods drive it:
 * start in onStart, resume in onResume, detach in onPause and stop in onStop. Two flags keep those
 * calls paired, so a controller is started only after binding and stopped only after a start. Each
 * query reaches filterContacts through a chain of three protected steps, and filterContacts does
 * nothing here.
 */
package st.jibe.sca.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;

import st.jibe.sca.util.helpers.SearchBoxController;

/**
 * Base of the screens that list contacts under a search box (contact selector, new conversation,
 * multiple invite). It owns the SearchBoxController that watches the box in the content view and
 * hands each new query to the subclass, through onSearchTextChanged, applyFilter and
 * filterContacts in turn; a subclass overrides the one it needs.
 */
public abstract class CommonContactManagerActivity extends BaseActionBarActivity
        implements View.OnClickListener, SearchBoxController.QueryListener, SearchBoxController.ActivityProvider {

    /**
     * Created in onCreate, so a subclass must call initViews only after super.onCreate has run.
     */
    private SearchBoxController searchController;

    /** Set once the subclass's views are bound; a screen that set up nothing starts no search. */
    private boolean viewsBound;

    /**
     * True from the start in onStart until the matching stop in onStop; resume and detach run only
     * while it is set.
     */
    private boolean searchStarted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        searchController = new SearchBoxController(this);
        searchController.setListener(this);
    }

    /**
     * Binds the search box of the content view; the subclass calls it once its layout is set.
     */
    protected void initViews() {
        searchController.bindViews(findViewById(android.R.id.content));
        viewsBound = true;
    }

    /**
     * Same as initViews, for the screens whose list is set up last.
     */
    protected void setupListView() {
        initViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Started only for a screen whose views were bound, so start and stop stay paired.
        if (viewsBound && !searchStarted) {
            searchController.start();
            searchStarted = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (searchStarted) {
            searchController.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (searchStarted) {
            // Pausing only detaches the controller; the full stop waits for onStop, and a quick
            // return is handled by resume.
            searchController.detach();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (searchStarted) {
            searchController.stop();
            // Clearing the flag lets the next onStart, for example after coming back from another
            // screen, start the controller again.
            searchStarted = false;
        }
    }

    @Override
    public void onQueryChanged(String query) {
        onSearchTextChanged(query);
    }

    protected void onSearchTextChanged(String query) {
        applyFilter(query);
    }

    protected void applyFilter(String filter) {
        filterContacts(filter);
    }

    /**
     * Shows the contacts matching the search text; screens with a contact list override it.
     */
    public void filterContacts(String searchString) {
    }

    /**
     * @return the current search query ("" before any)
     */
    protected final String getQueryListener() {
        String query = searchController.getQuery();
        // A null query becomes "", so callers never have to check for null.
        return query == null ? "" : query;
    }

    /**
     * Clears the search box, which reports an empty query.
     */
    protected final void closeSearch() {
        searchController.clearSearch();
    }

    protected final ActionBar getActionBarHelper() {
        return getSupportActionBar();
    }

    @Override
    public void onClick(View v) {
        // Clicks on every view that uses this activity as its click listener go to the controller.
        searchController.onClick(v);
    }
}
