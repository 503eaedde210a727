/*
 * Builds one page per emoticon category, in the enum's declared order, each page a grid of
 * emoticon icons. When an icon is tapped, its emoticon goes to the listener given at construction.
 * The recents page is also passed to bindRecents, so that when recents change, the base class
 * calls createAdapter to swap in a fresh grid adapter and hasItems to pick between the grid and
 * the empty view.
 */
package st.jibe.sca.adapters.picker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import st.jibe.sca.R;
import st.jibe.sca.icons.Emoticon;
import st.jibe.sca.icons.EmoticonCategory;
import st.jibe.sca.icons.recents.RecentsCache;
import st.jibe.sca.icons.recents.RecentsManager;
import st.jibe.sca.views.EmoticonToggle;

/**
 * Emoticon pager adapter for the emoticon pager in the picker
 *
 */
public final class EmoticonPagerAdapter extends BaseIconPagerAdapter {

    /**
     * The page position indexes this array directly, so page order is the order in which the
     * enum's values are declared, and getCount returns its length.
     */
    private final EmoticonCategory[] categories = EmoticonCategory.values();
    private final EmoticonToggle.IconListener listener;

    public EmoticonPagerAdapter(EmoticonToggle.IconListener listener) {
        this.listener = listener;
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        Context context = container.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View gridLayout = inflater.inflate(R.layout.emoticon_grid, container, false);
        GridView grid = (GridView) gridLayout.findViewById(R.id.gridview);
        // The position lies between 0 and categories.length - 1 because getCount returns the
        // array's length.
        Emoticon[] emoticons = categories[position].getEmoticons();
        EmoticonAdapter adapter = new EmoticonAdapter(context, emoticons);
        grid.setAdapter(adapter);
        container.addView(gridLayout);
        // Only the RECENTS page is bound. bindRecents looks up the gridview and empty views inside
        // gridLayout, so it needs the inflated page.
        if (categories[position] == EmoticonCategory.RECENTS) {
            bindRecents(gridLayout);
        }
        return gridLayout;
    }

    @Override
    public final int getCount() {
        return categories.length;
    }

    @Override
    protected final BaseAdapter createAdapter(Context context) {
        // The RECENTS emoticons are read again on every call, so the adapter built after a recents
        // change shows the current contents rather than the list captured when the page was
        // created.
        Emoticon[] emoticons = EmoticonCategory.RECENTS.getEmoticons();
        return new EmoticonAdapter(context, emoticons);
    }

    @Override
    protected final RecentsCache recentsSource() {
        return recentsInstance();
    }

    private static RecentsManager.EmojiRecents recentsInstance() {
        return RecentsManager.getEmojiRecents();
    }

    @Override
    protected final boolean hasItems() {
        // A null array and an empty array both count as no items, so the base class then shows the
        // empty view instead of the grid.
        Emoticon[] list = EmoticonCategory.RECENTS.getEmoticons();
        return list != null && list.length > 0;
    }

    private final class EmoticonAdapter extends BaseAdapter implements View.OnClickListener {

        private Context context;
        private Emoticon[] icons;

        public EmoticonAdapter(Context context, Emoticon[] icons) {
            this.context = context;
            this.icons = icons;
        }

        @Override
        public final int getCount() {
            return icons.length;
        }

        @Override
        public final Object getItem(int index) {
            return icons[index];
        }

        @Override
        public final long getItemId(int index) {
            // The ID is the position itself, which is what hasStableIds below relies on.
            return index;
        }

        @Override
        public final boolean hasStableIds() {
            return true;
        }

        @Override
        public final View getView(int position, View iconView, ViewGroup parent) {
            ImageView icon;
            // A view is inflated only when there is none to recycle. The click listener and the
            // holder are set once here, and a recycled view reuses its holder to skip another
            // findViewById.
            if (iconView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                iconView = inflater.inflate(R.layout.icon, parent, false);
                iconView.setOnClickListener(this);
                icon = (ImageView) iconView.findViewById(R.id.icon);
                EmoticonHolder holder = new EmoticonHolder();
                holder.icon = icon;
                iconView.setTag(holder);
            } else {
                icon = ((EmoticonHolder) iconView.getTag()).icon;
            }
            Emoticon e = icons[position];
            // This keyed tag is separate from the holder tag. It is rewritten on every bind, so a
            // recycled view always carries the emoticon it currently shows.
            iconView.setTag(R.id.icon, e);
            Picasso.with(context).load(e.getCodePoint()).into(icon);
            return iconView;
        }

        @Override
        public final void onClick(View v) {
            // Reads the emoticon stored by the most recent getView for this view.
            Emoticon e = (Emoticon) v.getTag(R.id.icon);
            listener.onIconPicked(e);
        }

        private final class EmoticonHolder {
            ImageView icon;
        }

    }

}
