package st.jibe.sca.app;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import st.jibe.sca.R;
import st.jibe.sca.util.Analytics;
import st.jibe.sca.util.DeviceUtils;
import st.jibe.sdk.client.JibeServiceException;

/**
 * Static feature flags read from resources. Every cached field stays false, or 0, until loadFlags
 * runs.
 */
public class FeatureSupport {
    private static boolean inCallOverlaySupported;
    private static boolean audioVoicemailSupported;
    private static boolean videoVoicemailSupported;
    private static boolean contactsSupported;
    private static boolean dialerSupported;
    private static boolean recentCallsSupported;
    private static boolean referralSupported;
    private static boolean debugOptionsSupported;
    private static boolean userFeedbackSupported;
    private static boolean ratingReminderSupported;
    private static boolean invitationReminderSupported;
    private static boolean inviteFromVideoButtonSupported;
    private static boolean csCallingSupported;
    private static boolean queueOfflineChatSupported;
    private static boolean downgradeToVoipSupported;
    private static boolean smsDeliveryReportsSupported;
    private static boolean mmsDeliveryReportsSupported;
    private static boolean mmsReadReportsSupported;

    private static boolean coloredInitialsEnabled;

    private static boolean stickersUiCodeEnabled;
    private static boolean stickersStoreEnabled;

    private static int gallerySelectionLimit;

    private static boolean contactNameFormatEnabled;
    private static boolean contactSortByEnabled;

    private static String logTag = FeatureSupport.class.getCanonicalName();

    /**
     * Call this once with a Context before using any getter backed by a cached field. Calling it
     * again simply re-reads the resources.
     */
    public static void loadFlags(Context context) {
        Resources resources = context.getResources();
        csCallingSupported = resources.getBoolean(R.bool.cs_calling_supported);
        inCallOverlaySupported = resources.getBoolean(R.bool.in_call_overlay_supported);
        audioVoicemailSupported = resources.getBoolean(R.bool.audio_voicemail_supported);
        videoVoicemailSupported = resources.getBoolean(R.bool.video_voicemail_supported);
        contactsSupported = resources.getBoolean(R.bool.contacts_supported);
        dialerSupported = resources.getBoolean(R.bool.dialer_supported);
        recentCallsSupported = resources.getBoolean(R.bool.recent_calls_supported);
        referralSupported = resources.getBoolean(R.bool.referral_supported);
        debugOptionsSupported = resources.getBoolean(R.bool.debug_options_supported);
        userFeedbackSupported = resources.getBoolean(R.bool.user_feedback_supported);
        ratingReminderSupported = resources.getBoolean(R.bool.rating_reminder_supported);
        invitationReminderSupported = resources.getBoolean(R.bool.invitation_reminder_supported);
        inviteFromVideoButtonSupported =
                resources.getBoolean(R.bool.invite_from_video_button_supported);
        queueOfflineChatSupported = resources.getBoolean(R.bool.queue_offline_chat_supported);
        downgradeToVoipSupported = resources.getBoolean(R.bool.downgrade_to_voip_supported);
        smsDeliveryReportsSupported = resources.getBoolean(R.bool.sms_delivery_reports_supported);
        mmsDeliveryReportsSupported = resources.getBoolean(R.bool.mms_delivery_reports_supported);
        mmsReadReportsSupported = resources.getBoolean(R.bool.mms_read_reports_supported);
        coloredInitialsEnabled = resources.getBoolean(R.bool.colored_initials_enabled);

        stickersUiCodeEnabled = resources.getBoolean(R.bool.stickers_ui_code_enabled);
        stickersStoreEnabled = resources.getBoolean(R.bool.stickers_store_enabled);

        gallerySelectionLimit = resources.getInteger(R.integer.gallery_max_selected_items);

        contactNameFormatEnabled = resources.getBoolean(R.bool.contact_name_format_enabled);
        contactSortByEnabled = resources.getBoolean(R.bool.contact_sort_by_enabled);
    }

    /**
     * @return true if in-call overlay is supported
     */
    public static boolean isInCallOverlaySupported() {
        return inCallOverlaySupported;
    }

    /**
     * @return True if either audio or video voicemail is supported.
     */
    public static boolean isVoicemailSupported() {
        return isAudioVoicemailSupported() || isVideoVoicemailSupported();
    }

    /**
     * @return Whether support for audio voicemail is available.
     */
    public static boolean isAudioVoicemailSupported() {
        return audioVoicemailSupported;
    }

    /**
     * @return Whether support for video voicemail is available.
     */
    public static boolean isVideoVoicemailSupported() {
        return videoVoicemailSupported;
    }

    /**
     * @return Whether support for user feedback prompt is available.
     */
    public static boolean isUserFeedbackSupported() {
        return userFeedbackSupported;
    }

    /**
     * @return true if rating reminders to the user are enabled, false otherwise.
     */
    public static boolean isRatingReminderSupported() {
        return ratingReminderSupported;
    }

    /**
     * @return true if reminders to invite friends are enabled.
     * false otherwise.
     */
    public static boolean isInvitationReminderSupported() {
        return invitationReminderSupported;
    }

    public static boolean isDialerSupported() {
        return dialerSupported;
    }

    public static boolean isRecentCallsSupported() {
        return recentCallsSupported;
    }

    /**
     * @return true if code support for referral flow is supported
     */
    public static boolean isReferralSupported() {
        return referralSupported;
    }

    /**
     * @return whether debug options should be shown in the settings.
     */
    public static boolean isDebugOptionsSupported() {
        return debugOptionsSupported;
    }

    /**
     * @return Whether queuing offline messages for later delivery is supported.
     */
    public static boolean isQueueOfflineChatSupported() {
        return queueOfflineChatSupported;
    }

    /**
     * Gets whether SMS delivery reports are supported.
     *
     * @return True if SMS messages should request a report of successful delivery.
     */
    public static boolean isSmsDeliveryReportsSupported() {
        return smsDeliveryReportsSupported;
    }

    /**
     * Gets whether MMS delivery reports are supported.
     *
     * @return True if MMS messages should request a report of successful delivery.
     */
    public static boolean isMmsDeliveryReportsSupported() {
        return mmsDeliveryReportsSupported;
    }

    /**
     * Gets whether MMS read reports are supported.
     *
     * @return True if MMS messages should request a report of the receiver having read a message.
     */
    public static boolean isMmsReadReportsSupported() {
        return mmsReadReportsSupported;
    }

    /**
     * @return whether downgrading a video call to VoIP is supported.
     */
    public static boolean isDowngradeToVoipSupported() {
        return downgradeToVoipSupported;
    }

    public static boolean isContactsSupported() {
        return contactsSupported;
    }

    /**
     * @return true if inviting someone from the video button is supported by the application.
     */
    public static boolean isInviteFromVideoButtonSupported() {
        return inviteFromVideoButtonSupported;
    }

    /**
     * @return true if file transfer is enabled in profile and is supported, or if the profile
     * could not be accessed
     */
    public static boolean isFileTransferAvailable() {
        // Defaults to true, unlike the other profile checks below. If the profile service throws,
        // file transfer is still reported as available.
        boolean mIsServiceAvailable = true;
        try {
            mIsServiceAvailable = AppServices.getInstance().getProfileService().isFileTransferEnabled();
        } catch (JibeServiceException e) {
            Log.e(logTag, "Could not access RcsProfileService", e);
            Analytics.logException(e);
        }
        return mIsServiceAvailable;
    }

    /**
     * @return true if locationPush is enabled in profile and is supported
     */
    public static boolean isLocationPushAvailable() {
        // Defaults to false, so a profile service failure reports the feature as unavailable.
        boolean mIsServiceAvailable = false;
        try {
            mIsServiceAvailable = AppServices.getInstance().getProfileService().isLocationPushEnabled();
        } catch (JibeServiceException e) {
            Log.e(logTag, "Could not access RcsProfileService", e);
            Analytics.logException(e);
        }
        return mIsServiceAvailable;
    }

    /**
     * @return true if videoShare is enabled in profile and is supported
     */
    public static boolean isVideoShareAvailable() {
        boolean mIsServiceAvailable = false;
        try {
            mIsServiceAvailable = AppServices.getInstance().getProfileService().isVideoShareEnabled();
        } catch (JibeServiceException e) {
            Log.e(logTag, "Could not access RcsProfileService", e);
            Analytics.logException(e);
        }
        return mIsServiceAvailable;
    }

    /**
     * @return true if imageShare is enabled in profile and is supported
     */
    public static boolean isImageShareAvailable() {
        boolean mIsServiceAvailable = false;
        try {
            mIsServiceAvailable = AppServices.getInstance().getProfileService().isImageShareEnabled();
        } catch (JibeServiceException e) {
            Log.e(logTag, "Could not access RcsProfileService", e);
            Analytics.logException(e);
        }
        return mIsServiceAvailable;
    }

    public static boolean isAnyCallingAvailable() {
        // Short-circuit order matters: when CS calling is supported by configuration, the profile
        // service is never queried.
        return isCsCallingSupported()
                || isVoIpCallingAvailable()
                || isVideoCallingAvailable();
    }

    /**
     * @return global setting for allowing Circuit Switched calling.
     */
    public static boolean isCsCallingSupported() {
        return csCallingSupported;
    }

    /**
     * @return true if VoIPCalling is enabled in profile and is supported
     */
    public static boolean isVoIpCallingAvailable() {
        // Stays false if the profile service throws. The failure is logged and sent to Analytics.
        boolean voIPCallingEnabled = false;
        try {
            voIPCallingEnabled = AppServices.getInstance().getProfileService().isVoIPCallingEnabled();
        } catch (JibeServiceException e) {
            Log.e(logTag, "Could not access RcsProfileService", e);
            Analytics.logException(e);
        }

        return voIPCallingEnabled;
    }

    /**
     * @return true if VideoCalling is enabled in profile and is supported
     */
    public static boolean isVideoCallingAvailable() {
        boolean videoCallingEnabled = false;
        try {
            videoCallingEnabled = AppServices.getInstance().getProfileService().isVideoCallingEnabled();
        } catch (JibeServiceException e) {
            Log.e(logTag, "Could not access RcsProfileService", e);
            Analytics.logException(e);
        }

        return videoCallingEnabled;
    }

    /**
     * @return true if the profile's IM warn SF setting is enabled
     */
    public static boolean isImWarnSfAvailable() {
        // Stays false if the profile service cannot be reached.
        boolean imWarnSF = false;
        try {
            imWarnSF = AppServices.getInstance().getProfileService().isImWarnSF();
        } catch (JibeServiceException e) {
            Log.e(logTag, "Could not access RcsProfileService", e);
            Analytics.logException(e);
        }
        return imWarnSF;
    }

    /**
     * @return true if the code for sticker UI is enabled.
     */
    public static boolean isStickersUiEnabled() {
        return stickersUiCodeEnabled;
    }

    /**
     * @return true if the stickers store is enabled.
     */
    public static boolean isStickersStoreEnabled() {
        return stickersStoreEnabled;
    }

    /**
     * @return always true.
     */
    public static boolean isSubscriptionAlwaysOn() {
        return true;
    }

    /**
     * @return always true.
     */
    public static boolean isLocalAlwaysOn() {
        return true;
    }

    /**
     * Returns the limit of selected items allowed by the gallery selection screen.
     *
     * @return The limit of selected items.
     */
    public static int getGallerySelectionLimit() {
        return gallerySelectionLimit;
    }

    /**
     * @return true if colored initials are enabled.
     */
    public static boolean isColoredInitialsEnabled() {
        return coloredInitialsEnabled;
    }

    /**
     * Gets whether the contact name format option is available.
     * Availability depends on two conditions:
     * - Feature is enabled via a build configuration.
     * - The app is running on a tablet device.
     *
     * @return True if the contact name format option is available.
     */
    public static boolean isContactNameFormatAvailable() {
        // Both the configuration flag and a tablet device are required. On a phone, this is false
        // even when the flag is enabled.
        return contactNameFormatEnabled && DeviceUtils.isTablet();
    }

    /**
     * Gets whether the contact sort by option is available.
     * Availability depends on two conditions:
     * - Feature is enabled via a build configuration.
     * - The app is running on a tablet device.
     *
     * @return True if the contact sort by option is available.
     */
    public static boolean isContactSortByAvailable() {
        // Same two conditions as isContactNameFormatAvailable: the configuration flag and a tablet
        // device.
        return contactSortByEnabled && DeviceUtils.isTablet();
    }
}
