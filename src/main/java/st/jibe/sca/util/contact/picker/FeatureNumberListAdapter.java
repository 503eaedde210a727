/*
 * Makes a number row selectable only when its MSISDN's cached capabilities list the given feature
 * tag and the inherited isEnabled also allows it. Icons still come from the capability-based
 * parent.
 */
package st.jibe.sca.util.contact.picker;

import android.content.Context;

import java.util.List;

import st.jibe.sca.util.ContactCapabilitiesCache;
import st.jibe.sca.util.contact.ContactEntry;
import st.jibe.sdk.client.contacts.ImsCapabilities;

public final class FeatureNumberListAdapter extends CapabilityNumberListAdapter
{
    private final String featureTag;

    public FeatureNumberListAdapter(Context context, List<ContactEntry> items, ContactCapabilitiesCache capabilities, String featureTag)
    {
        super(context, items, capabilities);
        this.featureTag = featureTag;
    }

    @Override
    public final boolean isEnabled(int position)
    {
        ContactEntry item = getItem(position);
        ImsCapabilities capabilities = this.capabilities.getCapabilities(item.msisdn).capabilities;
        boolean featureSupported = capabilities.isSupported(featureTag);
        // The capability lookup runs before the inherited check, so each call queries the cache
        // even for rows the parent disables.
        return super.isEnabled(position) && featureSupported;
    }
}
