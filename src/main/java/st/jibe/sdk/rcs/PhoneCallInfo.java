/*
 * Holds the current call's phone number and its normalized user ID, shared process-wide under one
 * class lock. Setting the number always recomputes the user ID, so the two values always change
 * together.
 */
package st.jibe.sdk.rcs;

import android.text.TextUtils;

import com.brasavik.rcs.util.PhoneUtils;

public class PhoneCallInfo {
    private static String userId;

    private static String phoneNumber;

    private static final String TAG = PhoneCallInfo.class.getCanonicalName();

    public static synchronized void setPhoneNumber(String phoneNumber) {
        PhoneCallInfo.phoneNumber = phoneNumber;
        PhoneCallInfo.userId = PhoneUtils.normalizeNumberOrSelf(phoneNumber);
    }

    public static synchronized String getUserId() {
        return userId;
    }

    public static synchronized String getPhoneNumber() {
        return phoneNumber;
    }

    public static synchronized boolean hasUserId() {
        return !TextUtils.isEmpty(userId);
    }
}
