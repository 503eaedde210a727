package st.jibe.sca.util.contact.picker;

import android.content.Context;

import java.util.List;

import st.jibe.sca.R;
import st.jibe.sca.util.ContactCapabilitiesCache;
import st.jibe.sca.util.contact.ContactEntry;
import st.jibe.sdk.client.contacts.ImsCapabilities;

/**
 * Adapter which uses an {@link ContactCapabilitiesCache} object to find out the capabilities
 * associated with each number.
 */
public class CapabilityNumberListAdapter extends NumberListAdapter
{
    protected ContactCapabilitiesCache capabilities;

    /**
     * Constructs the adapter.
     * @param context the calling context
     * @param items the list of numbers to show in the dialog
     * @param capabilities the cache used to look up the capabilities of each number
     */
    public CapabilityNumberListAdapter(Context context, List<ContactEntry> items, ContactCapabilitiesCache capabilities)
    {
        super(context, items);
        this.capabilities = capabilities;
    }

    @Override
    protected final int getIconResource(ContactEntry item)
    {
        /*
         * Online = joyn blue icon
         * IMS, but offline = joyn grey icon
         * Any other = sms icon
         */
        ImsCapabilities capabilities = this.capabilities.getCapabilities(item.msisdn).capabilities;
        return item.isImsCapable() ?
            (capabilities.isOnline() ? R.drawable.ic_dialog_joyn_normal : R.drawable.ic_dialog_joyn_disabled) : R.drawable.ic_dialog_sms;
    }
}
