/*
 * Normalizes typed phone numbers through PhoneUtils, and builds the intents that dial, message,
 * place VoIP or video calls, or open a contact. The international form of a number also serves as
 * the app's user id. Every in-app intent passes through buildContactExtras, so each screen
 * receives the same user id, phone number and contact id extras and the same task flags. Confirmed
 * calls enable the SDK before CallActivity starts and mark the intent so the call waits for the
 * connection. Reading the telephony call state is guarded against a refused permission.
 */
package st.jibe.sca.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.brasavik.rcs.util.PhoneUtils;

import st.jibe.sca.activity.CallActivity;
import st.jibe.sca.activity.ChatConversationActivity;
import st.jibe.sca.activity.ContactProfileActivity;
import st.jibe.sca.util.helpers.AppUtils;

/**
 * Phone numbers as the app uses them: a user id is the number in international form; and the
 * intents that call, message or show a number.
 */
public final class PhoneNumbers {
    private static final String TAG = PhoneNumbers.class.getCanonicalName();

    /** Characters besides digits that may appear in a typed phone number. */
    private static final String PHONE_SYMBOLS = "+-() /*#.";

    private PhoneNumbers() {
    }

    /**
     * @return the number in international form, or the number itself if it cannot be normalized
     */
    public static String normalize(String number) {
        return PhoneUtils.normalizeNumberOrSelf(number);
    }

    /**
     * @return the user id of the number: the number in international form
     */
    public static String toUserId(String number) {
        // Delegates to normalize, so a user id always equals the normalized number; any change to
        // normalize changes the id derived for every number.
        return normalize(number);
    }

    /**
     * @return the MSISDN of the number, or null if it is not a phone number
     */
    public static String toMsisdn(String number) {
        // Unlike normalize, this never falls back to the input: text that is not number-like gives
        // null. Otherwise the result is whatever normalizeNumber returns, which isValidNumber
        // treats as possibly null.
        return PhoneUtils.isPhoneNumberLike(number) ? PhoneUtils.normalizeNumber(number) : null;
    }

    /**
     * @return true if the text is a phone number that can be normalized
     */
    public static boolean isValidNumber(String number) {
        // Both checks are needed: text can look like a number yet still fail normalization, and
        // that text counts as invalid.
        return PhoneUtils.isPhoneNumberLike(number) && PhoneUtils.normalizeNumber(number) != null;
    }

    /**
     * @return the number in E.164 form when it is valid, otherwise as given
     */
    public static String formatNumber(String number) {
        return PhoneUtils.formatIfValid(number);
    }

    /**
     * @return true for a digit or a symbol that may appear in a typed phone number
     */
    public static boolean isPhoneChar(char c) {
        // For example '7', '+', ' ' and '#' pass, while 'a' and ',' fail. Character.isDigit also
        // accepts digits from other Unicode scripts.
        return Character.isDigit(c) || PHONE_SYMBOLS.indexOf(c) >= 0;
    }

    /**
     * @return true while a circuit-switched call rings or is in progress
     */
    public static boolean isCsCallActive(Context context) {
        // getSystemService can return null, which is why the null check below reports no active
        // call.
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            // Anything other than idle counts, so a ringing call and an off-hook call both return
            // true.
            return telephony != null && telephony.getCallState() != TelephonyManager.CALL_STATE_IDLE;
        } catch (SecurityException e) {
            // If the call state cannot be read, this reports no active call, so callers go on as
            // if the line were free.
            Log.w(TAG, "Not allowed to read the call state", e);
            return false;
        }
    }

    /**
     * Places a circuit-switched call to the number, or opens the dialer with it when calls cannot
     * be placed directly.
     */
    public static void startCsCall(Activity activity, String number) {
        // Uri.fromParts encodes the number as the scheme-specific part, so a '#' stays part of the
        // number instead of starting a fragment.
        Uri uri = Uri.fromParts("tel", number, null);
        try {
            // ACTION_CALL dials at once but can be refused; the fallback ACTION_DIAL only opens
            // the dialer with the number filled in and leaves dialing to the user.
            activity.startActivity(new Intent(Intent.ACTION_CALL, uri));
        } catch (SecurityException | ActivityNotFoundException e) {
            Log.w(TAG, "Cannot place the call directly, opening the dialer", e);
            activity.startActivity(new Intent(Intent.ACTION_DIAL, uri));
        }
    }

    /**
     * VoIP and video calls differ only in the call type passed to buildCallIntent.
     */
    public static void startVoipCall(Activity activity, String userId, long contactId) {
        activity.startActivity(buildCallIntent(activity, userId, contactId, CallActivity.CallType.VOIP));
    }

    public static void startVideoCall(Activity activity, String userId, long contactId) {
        activity.startActivity(buildCallIntent(activity, userId, contactId, CallActivity.CallType.VIDEO));
    }

    /**
     * Places a voice call that the user confirmed while the joyn service was off: the service is
     * turned on and the call waits until it is connected.
     */
    public static void startConfirmedVoipCall(Activity activity, String userId, long contactId) {
        // The SDK is enabled before CallActivity starts, so the service is already turning on
        // while the call screen opens and waits.
        AppUtils.enableSdk(activity);
        Intent intent = buildCallIntent(activity, userId, contactId, CallActivity.CallType.VOIP);
        // This flag tells CallActivity to hold the call until the service connects rather than
        // failing while the service is still off.
        intent.putExtra(CallActivity.EXTRA_WAIT_FOR_CONNECTION, true);
        activity.startActivity(intent);
    }

    /**
     * As startConfirmedVoipCall, for a video call.
     */
    public static void startConfirmedVideoCall(Activity activity, String userId, long contactId) {
        AppUtils.enableSdk(activity);
        Intent intent = buildCallIntent(activity, userId, contactId, CallActivity.CallType.VIDEO);
        intent.putExtra(CallActivity.EXTRA_WAIT_FOR_CONNECTION, true);
        activity.startActivity(intent);
    }

    /**
     * @return an intent that opens the conversation with the user
     */
    public static Intent buildMessageIntent(Context context, String userId, long contactId) {
        return buildContactExtras(new Intent(context, ChatConversationActivity.class), userId, contactId);
    }

    /**
     * @return an intent that opens the profile of the user's contact
     */
    public static Intent buildContactIntent(Context context, String userId, long contactId) {
        return buildContactExtras(new Intent(context, ContactProfileActivity.class), userId, contactId);
    }

    private static Intent buildCallIntent(Context context, String userId, long contactId,
                                          CallActivity.CallType callType) {
        // Starts from the shared contact extras and adds the call type, so CallActivity receives
        // the same ids as the chat and profile screens.
        Intent intent = buildContactExtras(new Intent(context, CallActivity.class), userId, contactId);
        intent.putExtra(CallActivity.EXTRA_CALL_TYPE, callType);
        return intent;
    }

    private static Intent buildContactExtras(Intent intent, String userId, long contactId) {
        // The userId extra is always written, even when it is null or empty. The phoneNumber extra
        // is written only for a non-empty id, so an empty id gives userId "" and no phoneNumber.
        intent.putExtra("jibe.intent.extra.userId", userId);
        if (!TextUtils.isEmpty(userId)) {
            intent.putExtra("jibe.intent.extra.phoneNumber", userId);
        }
        // The contact id is always written as a long, whatever value the caller passes.
        intent.putExtra("jibe.intent.extra.contactId", contactId);
        // setFlags replaces any flags already on the intent. NEW_TASK lets a plain Context start
        // the activity, and CLEAR_TOP reuses a running instance by finishing the activities above
        // it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }
}
