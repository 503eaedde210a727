/*
 * Base adapter for contact and number lists. Each row is inflated once and its views are found
 * once into a ViewHolder kept as the row's tag. When the list recycles the row, only that holder
 * is rebound. Subclasses supply only bindView, which receives the holder and the position.
 */
package st.jibe.sca.util.contact;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import st.jibe.sca.R;

/**
 * List adapter for rows that show a contact or one of its numbers: a title, a second line, a
 * label and an icon or photo. Rows are inflated from the given layout and keep their views in a
 * holder; subclasses fill them in bindView.
 */
public abstract class ContactArrayAdapter<T> extends ArrayAdapter<T> {

    private final int layoutResId;
    private final LayoutInflater inflater;

    protected ContactArrayAdapter(Context context, List<T> items, int layoutResId) {
        super(context, layoutResId, items);
        this.layoutResId = layoutResId;
        this.inflater = LayoutInflater.from(context);
    }

    /** The views of one row. A view that the layout lacks is null. */
    public class ViewHolder {
        public final TextView title;
        public final TextView nameView;
        public final TextView subtitle;
        public final TextView numberView;
        public final TextView labelView;
        public final ImageView icon;
        public final ImageView photoView;

        ViewHolder(View row) {
            title = (TextView) row.findViewById(android.R.id.title);
            // nameView, numberView and photoView are second names for title, subtitle and icon. A
            // subclass writing through either name changes the same view.
            nameView = title;
            subtitle = (TextView) row.findViewById(R.id.label);
            numberView = subtitle;
            labelView = (TextView) row.findViewById(R.id.phone_type);
            icon = (ImageView) row.findViewById(R.id.icon);
            photoView = icon;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;
        if (row == null) {
            // attachToRoot is false because the list view adds the row itself. The parent is
            // passed so the layout's own layout parameters are kept.
            row = inflater.inflate(layoutResId, parent, false);
            holder = new ViewHolder(row);
            row.setTag(holder);
        } else {
            // The cast assumes convertView was made by this method, since only those rows carry a
            // ViewHolder tag.
            holder = (ViewHolder) row.getTag();
        }
        // Recycled rows keep what the previous item showed, so bindView must set every view it
        // uses, not only the ones that differ.
        bindView(holder, position);
        return row;
    }

    protected abstract void bindView(ViewHolder holder, int position);
}
