package st.jibe.sca.mms;

import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * Host part: the phone's SMS service. Robolectric's SmsManager shadow records what is sent but
 * leaves divideMessage to the framework, which asks the device's SMS service (absent here) for its
 * subscription; here the text is divided as the default subscription's SMS service divides it.
 */
@Implements(SmsManager.class)
public class ShadowPhoneSmsManager extends ShadowSmsManager {

    @Implementation
    protected ArrayList<String> divideMessage(String text) {
        return SmsMessage.fragmentText(text);
    }
}
