package host.providers;

import android.provider.CallLog;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The host's part: registers the stand-ins for Android's own contacts, SMS/MMS and call-log
 * providers for their authorities, as a device has them.
 */
public final class HostProviders {

    private HostProviders() {
    }

    public static void install() {
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        TelephonyProviderStandIn telephony = Robolectric.setupContentProvider(TelephonyProviderStandIn.class, "sms");
        ShadowContentResolver.registerProviderInternal("mms", telephony);
        ShadowContentResolver.registerProviderInternal("mms-sms", telephony);
        Robolectric.setupContentProvider(CallLogProviderStandIn.class, CallLog.AUTHORITY);
    }
}
