package st.jibe.sca.util.contact.picker;

import android.content.Context;

import java.util.List;

import st.jibe.sca.util.contact.ContactEntry;

/**
 * Implements an adapter which only enables those numbers which are IMS capable.
 */
public final class ImsNumberAdapter extends NumberListAdapter
{
    public ImsNumberAdapter(Context context, List<ContactEntry> items)
    {
        super(context, items);
    }

    /**
     * Rows for numbers that are not IMS capable are shown but cannot be picked.
     */
    @Override
    public final boolean isEnabled(int position)
    {
        ContactEntry item = getItem(position);
        return item.isImsCapable();
    }
}
