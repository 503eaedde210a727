package st.jibe.sca.adapters.picker;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import java.lang.ref.WeakReference;

import st.jibe.sca.R;
import st.jibe.sca.icons.recents.RecentsCache;

/**
 * Base class for the pager adapters of the icon picker.
 */
public abstract class BaseIconPagerAdapter extends PagerAdapter implements RecentsCache.RecentsListener {

    private WeakReference<GridView> gridRef;
    private WeakReference<View> emptyRef;

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        // The page object is its root view, as returned by instantiateItem(); isViewFromObject()
        // relies on the same identity.
        container.removeView((View)object);
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Should be called from subclasses' instantiateItem() when instanciated page is for recents.
     * This ensures the grid view of the recents page will be properly updated when
     * recent items change
     * @param view the page view holding the recents grid
     */
    protected final void bindRecents(View view) {
        GridView grid = (GridView) view.findViewById(R.id.gridview);
        // Held weakly so a destroyed recents page can be collected; onChanged() then finds null
        // and does nothing.
        gridRef = new WeakReference<GridView>(grid);
        View emptyView = view.findViewById(R.id.empty);
        emptyRef = new WeakReference<View>(emptyView);
        // Registers this adapter to be told when recents change; onChanged() then rebuilds the
        // grid held below.
        recentsSource().setListener(this);
        updateEmptyState(grid);
    }

    private void updateEmptyState(GridView grid) {
        // Does nothing until bindRecents() has run or after the empty view is collected.
        View empty = emptyRef != null ? emptyRef.get() : null;
        if (grid != null && empty != null) {
            if (hasItems()) {
                grid.setVisibility(View.VISIBLE);
                empty.setVisibility(View.GONE);
            } else {
                grid.setVisibility(View.GONE);
                empty.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public final void onChanged() {
        GridView grid = gridRef != null ? gridRef.get() : null;
        if(grid != null) {
            // A new adapter is built rather than refreshing the old one, because the recents
            // adapters hold the item array they were given.
            BaseAdapter newAdapter = createAdapter(grid.getContext());
            grid.invalidateViews();
            grid.setAdapter(newAdapter);
            updateEmptyState(grid);
        }
    }

    protected abstract BaseAdapter createAdapter(Context context);
    protected abstract RecentsCache recentsSource();
    protected abstract boolean hasItems();
}
