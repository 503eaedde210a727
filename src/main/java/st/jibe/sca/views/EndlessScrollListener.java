package st.jibe.sca.views;

import android.widget.AbsListView;

/**
 * Calls onLoadMore with an increasing page once the user scrolls within visibleThreshold rows of
 * the end.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener
{
    private int visibleThreshold = 5;
    private int currentPage = 0;
    private int previousTotal = 0;
    /**
     * Starts in loading so the first growth of the list is taken as page 0 arriving, bumping
     * currentPage to 1.
     */
    private boolean loading = true;
    private int lastPage = 0;

    @Override
    public void onScroll( AbsListView view,
                          int firstVisibleItem,
                          int visibleItemCount,
                          int totalItemCount )
    {
        // A shrunk list resets paging to lastPage, which stays 0, so a refill restarts from the
        // first page.
        if( totalItemCount < previousTotal )
        {
            currentPage = lastPage;
            previousTotal = totalItemCount;
            // an emptied list is treated as loading
            if( totalItemCount == 0 )
            {
                loading = true;
            }
        }

        // If it's still loading, we check to see if the dataset count has
        // changed, if so we conclude it has finished loading and update the current page
        // number and total item count.
        if( loading
             && totalItemCount > previousTotal )
        {
            loading = false;
            previousTotal = totalItemCount;
            currentPage++;
        }

        // while fetching, an unchanged total ends the loading state
        if( isFetching() && totalItemCount == previousTotal )
        {
            loading = false;
        }

        // If it isn't currently loading, we check to see if we have breached
        // the visibleThreshold and need to reload more data.
        // If we do need to reload some more data, we execute onLoadMore to fetch the data.
        if( !loading
             && ( ( totalItemCount - visibleItemCount ) <= ( firstVisibleItem + visibleThreshold ) ) )
        {
            // Example: 40 items, 10 visible, first visible 25: 40 - 10 = 30 <= 25 + 5, so the next
            // page is requested.
            onLoadMore( currentPage );
            loading = true;
        }
    }

    @Override
    public void onScrollStateChanged( AbsListView view, int scrollState )
    {
    }

    // Defines the process for actually loading more data based on page
    public abstract void onLoadMore( int page );

    public abstract boolean isFetching();

}
