/*
 * Registers four provider classes with Robolectric under the authorities Android defines for
 * contacts, SMS/MMS, the call log and media, so content resolver calls on those authorities reach
 * them; the telephony class gets the sms, mms and mms-sms authorities through one
 * semicolon-separated string.
 */
package host.providers;

import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

/**
 * The host's part: registers the stand-ins for Android's own contacts, SMS/MMS, call-log
 * and media providers for their authorities, as a device has them (the media one in place of
 * Robolectric's).
 */
public final class HostProviders {

    private HostProviders() {
    }

    public static void install() {
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(TelephonyProviderStandIn.class, "sms;mms;mms-sms");
        Robolectric.setupContentProvider(CallLogProviderStandIn.class, CallLog.AUTHORITY);
        Robolectric.setupContentProvider(MediaProviderStandIn.class, MediaStore.AUTHORITY);
    }
}
