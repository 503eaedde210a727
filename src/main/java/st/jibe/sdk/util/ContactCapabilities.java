package st.jibe.sdk.util;

import android.text.TextUtils;

import com.brivavex.rcs.core.ims.service.mmtel.MmtelService;
import com.brasavik.rcs.core.ims.ImsModule;
import com.brasavik.rcs.core.ims.network.sip.SipUtils;
import com.brasavik.rcs.util.PhoneUtils;
import st.jibe.sdk.rcs.PhoneCallInfo;
import st.jibe.sdk.service.ServiceEngines;

public final class ContactCapabilities {

    /**
     * Check if the contact identifies the local user.
     *
     * @param contact contact number
     * @return true if contact is the local user
     */
    public static boolean isLocalIdentity(String contact) {
        // A null or unnormalizable number yields an empty value here, which the check below treats
        // as not local.
        String localIdentity = PhoneUtils.normalizeNumber(contact);
        String rcsIdentity = PhoneCallInfo.getUserId();
        // For safety reason we never ever assume not valid identity
        return !TextUtils.isEmpty(localIdentity) && !TextUtils.isEmpty(rcsIdentity)
                && rcsIdentity.equals(localIdentity);
    }

    /**
     * Checks if the contact has the MMTEL capability.
     *
     * @param contact contact number
     * @return true if contact has the MMTEL capability
     */
    public static boolean hasMmtelCapability(String contact) {

        // The IMS module is absent until the RCS engine has one, so a null provider means no
        // capability can be known.
        ImsModule provider = ServiceEngines.getInstance().getRcsEngine().getImsModule();

        if (provider == null)
            return false;

        contact = PhoneUtils.normalizeNumber(contact);

        if (TextUtils.isEmpty(contact))
            return false;

        // The cache is keyed by SIP URI in the home domain, so the raw number would never match.
        contact = SipUtils.toSipUri(contact, provider.getUserProfile().getHomeDomain());

        MmtelService service = provider.getService(MmtelService.class);

        // Any cached entry for the MMTEL service counts as capable; the entry's contents are not
        // inspected.
        if (provider.getCapabilityCache().getCapabilities(service, contact) != null) {
            return true;
        }

        return false;
    }
}
