/*
 * Builds the sticker picker pages: page 0 is the recents category, and each later page shows the
 * category at one index lower in the given list. Each page is a grid whose images are loaded
 * through a shared StickerManager, created with the stickers_grid_icon_size dimension as both
 * width and height. The manager's paused flag follows the grid's scroll state, and reload clears
 * its stopped flag before the pages refresh. Taps and long presses pass the sticker to the
 * listener, and the recents page is bound to the base class so it is rebuilt when recents change.
 */
package st.jibe.sca.adapters.picker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.util.List;

import st.jibe.sca.R;
import st.jibe.sca.icons.recents.RecentsCache;
import st.jibe.sca.icons.recents.RecentsManager;
import st.jibe.sca.icons.stickers.StickerManager;
import st.jibe.sca.icons.stickers.catalog.BaseStickerCategory;
import st.jibe.sca.icons.stickers.catalog.StickerCategory;
import st.jibe.sca.util.DeviceUtils;
import st.jibe.sca.views.StickerPopupController;
import st.jibe.sdk.client.chatsession.message.Sticker;

/**
 * Sticker pager adapter for the stickers in the picker
 */
public final class StickerPagerAdapter extends BaseIconPagerAdapter {

    /**
     * The list is kept as passed, not copied, and getCount reads its size on each call.
     */
    private List<StickerCategory> categories;
    private final StickerPopupController.StickerListener listener;
    private int iconSize;
    private StickerManager loader;

    public StickerPagerAdapter(Context ctx, List<StickerCategory> stickerData, StickerPopupController.StickerListener listener) {
        categories = stickerData;
        this.listener = listener;
        // One pixel size serves as both width and height of the images the loader produces.
        iconSize = ctx.getResources().getDimensionPixelSize(R.dimen.stickers_grid_icon_size);
        loader = StickerManager.getInstance(ctx, iconSize, iconSize);
        // init is called once per adapter, right after the manager is obtained.
        loader.init();
    }

    /**
     * Lets the sticker loader run again and refreshes the pages.
     */
    public final void reload() {
        // The stopped flag is cleared first, so that images requested while the refreshed pages
        // bind are not held back.
        loader.setStopped(false);
        notifyDataSetChanged();
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        Context context = container.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View gridLayout = inflater.inflate(R.layout.sticker_grid, container, false);
        GridView grid = (GridView) gridLayout.findViewById(R.id.gridview);
        BaseStickerCategory category;
        // Position 0 is reserved for recents. For example, with three categories getCount is 4,
        // and position 2 shows categories.get(1).
        if (position == 0) {
            category = stickerRecents().getCategory();
            bindRecents(gridLayout);
        } else {
            category = categories.get(position - 1);
        }
        StickerGridAdapter adapter = new StickerGridAdapter(context, category);
        grid.setAdapter(adapter);
        grid.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // During a fling, loading is paused only when DeviceUtils says the device cannot
                // load while flinging. Any other scroll state, idle or touch scroll, unpauses the
                // loader.
                if(scrollState == SCROLL_STATE_FLING) {
                    if(!DeviceUtils.canLoadWhileFlinging())
                    loader.setPaused(true);
                } else {
                    loader.setPaused(false);
                }
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        container.addView(gridLayout);
        return gridLayout;
    }
    
    @Override
    public final int getCount() {
        // The extra page is the recents page at position 0.
        return categories.size() + 1; // + recents category;
    }

    @Override
    protected final BaseAdapter createAdapter(Context context) {
        // The recents category is fetched again on each call, so a rebuilt grid reflects the
        // latest recents.
        BaseStickerCategory category = stickerRecents().getCategory();
        return new StickerGridAdapter(context, category);
    }

    @Override
    protected final RecentsCache recentsSource() {
        return stickerRecents();
    }

    private static RecentsManager.StickerRecents stickerRecents() {
        return RecentsManager.getStickerRecents();
    }

    @Override
    protected final boolean hasItems() {
        BaseStickerCategory list = stickerRecents().getCategory();
        // A null category and an empty category both count as no items, which makes the base class
        // show the empty view.
        return list != null && !list.isEmpty();
    }

    private final class StickerGridAdapter extends BaseAdapter implements View.OnClickListener, View.OnLongClickListener {

        private final Context context;
        private BaseStickerCategory category;

        public StickerGridAdapter(Context ctx, BaseStickerCategory category) {
            context = ctx;
            this.category = category;
        }

        @Override
        public final int getCount() {
            return category.size();
        }

        @Override
        public final Object getItem(int position) {
            return category.get(position);
        }

        @Override
        public final long getItemId(int position) {
            // The ID comes from the sticker itself, so it follows the sticker rather than its
            // position, matching hasStableIds.
            return category.get(position).getId();
        }

        @Override
        public final boolean hasStableIds() {
            return true;
        }

        @Override
        public final View getView(int position, View iconView, ViewGroup parent) {
            ImageView icon;
            ImageView playLabel;
            ProgressBar progress;
            // Click and long-click listeners and the holder are set only when a view is inflated.
            // A recycled view reuses its holder's children.
            if (iconView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                iconView = inflater.inflate(R.layout.sticker, parent, false);
                iconView.setOnClickListener(this);
                iconView.setOnLongClickListener(this);
                icon = (ImageView) iconView.findViewById(R.id.icon);
                playLabel = (ImageView) iconView.findViewById(R.id.play_label);
                progress = (ProgressBar) iconView.findViewById(R.id.progress);
                StickerHolder holder = new StickerHolder();
                holder.icon = icon;
                holder.playLabel = playLabel;
                holder.progress = progress;
                iconView.setTag(holder);
            } else {
                StickerHolder holder = (StickerHolder) iconView.getTag();
                icon = holder.icon;
                playLabel = holder.playLabel;
                progress = holder.progress;
            }
            Sticker s = category.get(position);
            boolean hasSound = s.getSound() != null;
            // The play label is set both ways on every bind, so a recycled view that once showed a
            // sticker with sound does not keep its label.
            if (hasSound) {
                playLabel.setVisibility(View.VISIBLE);
            } else {
                playLabel.setVisibility(View.GONE);
            }
            // The sticker is stored under a key separate from the holder tag, and the click
            // handlers read it from here.
            iconView.setTag(R.id.icon, s);
            // The loader receives the image's string form, the target view and the cell's progress
            // bar.
            loader.loadImage(s.getImage().toString(), icon, progress);
            return iconView;
        }

        @Override
        public final void onClick(View v) {
            Sticker s = (Sticker) v.getTag(R.id.icon);
            listener.onStickerSelected(s);
        }

        @Override
        public final boolean onLongClick(View v) {
            Sticker s = (Sticker) v.getTag(R.id.icon);
            listener.onStickerLongPressed(s);
            // Returning true consumes the long press, so the ordinary click does not fire as well.
            return true;
        }
        
        private final class StickerHolder {
            ImageView icon;
            ImageView playLabel;
            ProgressBar progress;
        }

    }


}
