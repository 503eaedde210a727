package st.jibe.sca.util.contact.picker;

import android.content.Context;

import java.util.List;

import st.jibe.sca.R;
import st.jibe.sca.util.contact.ContactArrayAdapter;
import st.jibe.sca.util.contact.ContactEntry;

/**
 * Adapter which represents a list of numbers which may be selected from. It defaults to showing
 * a joyn icon for IMS capable numbers and an SMS icon for the others, but overriding the
 * {@link #getIconResource} will override this.
 */
public class NumberListAdapter extends ContactArrayAdapter<ContactEntry>
{
    /**
     * Constructs the list holding model.
     */
    public NumberListAdapter(Context context, List<ContactEntry> items)
    {
        super(context, items, R.layout.list_item_number_user);
    }

    @Override
    protected final void bindView(ContactArrayAdapter<ContactEntry>.ViewHolder holder, int position)
    {
        // Shows the raw number as entered, not the MSISDN.
        ContactEntry item = getItem(position);
        holder.title.setText(item.number);
        holder.subtitle.setText(item.label);

        int iconResId = getIconResource(item);
        holder.icon.setImageResource(iconResId);
    }

    /**
     * Returns the icon which will be shown for the provided [item]. If not overridden, IMS capable
     * numbers get the joyn icon and all others default to SMS.
     */
    protected int getIconResource(ContactEntry item)
    {
        // Subclasses override this to choose the icon; the default looks only at the IMS flag, not
        // at online state.
        return item.isImsCapable() ? R.drawable.ic_dialog_joyn_normal : R.drawable.ic_dialog_sms;
    }
}
