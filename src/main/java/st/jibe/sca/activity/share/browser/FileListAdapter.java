/*
 * Supplies an array of File objects to a list view, inflating or recycling one row layout per
 * entry and styling it as a file or a folder. setFiles swaps in the array and refreshes the list.
 * getView tags each row with its File, attaches the single shared click listener, and has bindView
 * fill a ViewHolder cached on the row.
 */
package st.jibe.sca.activity.share.browser;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import st.jibe.sca.R;

/**
 * Adapter providing mapping between file model and UI list item view.
 */
public final class FileListAdapter extends BaseAdapter {
    private Context context;
    private File[] files;
    /**
     * The same listener is set on every row, so it tells rows apart by the File stored under the
     * R.id.file tag.
     */
    private View.OnClickListener clickListener;
    /**
     * This is the color for regular files. extraTextColor is used for everything else, including
     * directories.
     */
    private ColorStateList textColor;
    private ColorStateList extraTextColor;

    /**
     * Create a new FileListAdapter.
     *
     * @param context the current context
     */
    public FileListAdapter(Context context) {
        this.context = context;
        loadColors(context);
    }

    /**
     * Loads the text colors for file and folder list items.
     *
     * @param context the current context
     */
    private void loadColors(Context context) {
        Resources rs = context.getResources();
        textColor = rs.getColorStateList(R.color.list_item_text_selector);
        extraTextColor = rs.getColorStateList(R.color.list_item_text_extra_selector);
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setFiles(File[] files) {
        this.files = files;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Until setFiles is called the list is empty. getItem itself has no null check.
        return files != null ? files.length : 0;
    }

    @Override
    public Object getItem(int position) {
        return files[position];
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids shift whenever setFiles supplies a new order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView =
                    inflater.inflate(R.layout.list_item_browser_file, parent, false);
        }

        File file = (File) getItem(position);
        // The keyed tag holds the File and the plain tag holds the ViewHolder, so both can live on
        // the same recycled row without clashing.
        convertView.setTag(R.id.file, file);
        convertView.setOnClickListener(clickListener);
        // change list item UI depending on the type of the file
        bindView(file, convertView);
        return convertView;
    }

    /**
     * Fills in the View with the state of given file.
     */
    private void bindView(File file, View view) {
        ViewHolder holder = getViewHolder(view);
        // isFile is false for directories and for any path that is not a regular file, so all of
        // those get the folder background, the extra color and a visible folder icon.
        if (file.isFile()) {
            view.setBackgroundResource(R.drawable.list_item_browser_file_selector);
            holder.nameView.setTextColor(textColor);
            holder.folderIcon.setVisibility(View.GONE);
        } else {
            view.setBackgroundResource(R.drawable.list_item_browser_folder_selector);
            holder.nameView.setTextColor(extraTextColor);
            holder.folderIcon.setVisibility(View.VISIBLE);
        }

        String filename = file.getName();
        holder.nameView.setText(filename);
    }

    /**
     * Extracts UI elements for given View.
     */
    private ViewHolder getViewHolder(View view) {
        ViewHolder holder = (ViewHolder) view.getTag();
        // A freshly inflated row has no holder yet. Its child views are looked up once here and
        // reused each time the row is recycled.
        if (holder == null) {
            holder = new ViewHolder();

            holder.nameView = (TextView) view.findViewById(R.id.file_name);
            holder.folderIcon = (ImageView) view.findViewById(R.id.file_folder);
        }
        view.setTag(holder);
        return holder;
    }

    /**
     * Model for a file list item view.
     */
    public final class ViewHolder {
        public TextView nameView;
        public ImageView folderIcon;
    }
}
