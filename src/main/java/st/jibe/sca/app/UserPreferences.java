package st.jibe.sca.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import st.jibe.sca.R;
import st.jibe.sca.activity.chat.ConversationPageSize;
import st.jibe.sca.icons.stickers.catalog.StickerEnvironment;
import st.jibe.sca.mms.provider.MmsSupport;
import st.jibe.sca.sharing.FileSizeUtils;
import st.jibe.sca.util.chat.ChatBubbleStyle;
import st.jibe.sdk.client.contacts.NameFormatPreference;

/**
 * Static holder for the app's default SharedPreferences. Every accessor reads the static
 * preferences field, so init must run before any other method, or the call fails with a
 * NullPointerException.
 */
public class UserPreferences {
    private static final String logTag = UserPreferences.class.getCanonicalName();

    private static SharedPreferences preferences;

    /**
     * Gap between invitation reminders before the user has invited anyone: 3 days, which is
     * 259,200,000 ms.
     */
    private static final long uninvitedReminderInterval = TimeUnit.DAYS.toMillis(3);
    /**
     * Gap between invitation reminders once the user has invited someone: 14 days, which is
     * 1,209,600,000 ms.
     */
    private static final long invitedReminderInterval = TimeUnit.DAYS.toMillis(14);

    /**
     * Stored in preferences as a string holding the ordinal, so reordering these constants changes
     * what saved values mean.
     */
    private enum SortByPreference {
        FIRST_NAME,
        LAST_NAME
    }

    /**
     * Persisted by ordinal as a string under "chatMessageResendAsSms", so the order of these
     * constants is part of the stored format.
     */
    public enum ChatMessageResendPreference {
        SHOW_DIALOG,
        ALWAYS_RESEND,
        NEVER_RESEND
    }

    /**
     * Inits the default values for the preference file if not already done.
     *
     * @param context Used for accessing resources.
     */
    public static void init(Context context) {
        // Defaults are written before the preferences handle is taken, so reads see XML defaults.
        // With false, values the user already saved are not overwritten.
        PreferenceManager.setDefaultValues(context, R.xml.user_settings, false);
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Must follow the assignment above, because it reads and writes through preferences.
        initInvitationReminderTimestamp();
    }

    /**
     * Registers a preference listener for all preference values.
     *
     * @param listener Called on changes to a preference value.
     */
    public static void registerPreferenceListener(
            SharedPreferences.OnSharedPreferenceChangeListener listener) {
        preferences.registerOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Unregisters a preference listener for all preference values.
     *
     * @param listener Called on changes to a preference value.
     */
    public static void unregisterPreferenceListener(
            SharedPreferences.OnSharedPreferenceChangeListener listener) {
        preferences.unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Gets whether group chats should be accepted automatically.
     *
     * @return True if group chats should be accepted automatically, false if the user must accept
     * each group chat request manually.
     */
    public static boolean isAutoAcceptGroupChats() {
        boolean defaultValue = getDefaultBoolean(R.bool.autoAcceptGroupChatsDefault);
        return preferences.getBoolean("autoAcceptGroupChats", defaultValue);
    }

    /**
     * Enables automatically accepting group chats.
     */
    public static void enableAutoAcceptGroupChats() {
        preferences.edit().putBoolean("autoAcceptGroupChats", true).apply();
    }

    /**
     * Gets whether calling overlay during calls is enabled.
     *
     * @return True if in-call overlay is enabled, false otherwise.
     */
    public static boolean isInCallOverlayEnabled() {
        boolean defaultValue = getDefaultBoolean(R.bool.enableInCallOverlayDefault);
        return preferences.getBoolean("enableInCallOverlay", defaultValue);
    }

    /**
     * Gets whether file transfers should be accepted automatically.
     *
     * @return True if file transfers should be accepted automatically, false if the user must
     * accept each transfer manually.
     */
    public static boolean isAutoAcceptFileTransfers() {
        boolean defaultValue = getDefaultBoolean(R.bool.autoAcceptFileTransfersDefault);
        return preferences.getBoolean("autoAcceptFileTransfers", defaultValue);
    }

    /**
     * Sets whether file transfers should be accepted automatically.
     *
     * @param autoAccept True to set file transfers to be accepted automatically, false otherwise.
     */
    public static void setAutoAcceptFileTransfers(boolean autoAccept) {
        preferences.edit().putBoolean("autoAcceptFileTransfers", autoAccept).apply();
    }

    /**
     * Gets whether read receipts are enabled.
     *
     * @return True if read receipts are enabled, false if read receipts are disabled.
     */
    public static boolean isReadReceiptsEnabled() {
        boolean defaultValue = getDefaultBoolean(R.bool.readReceiptsDefault);
        return preferences.getBoolean("readReceipts", defaultValue);
    }

    /**
     * If MMS is supported, gets whether system SMS/MMS notifications should be hidden. Otherwise
     * returns false.
     *
     * @return True if SMS/MMS notifications should be hidden, false otherwise.
     */
    public static boolean shouldHideSystemSmsMmsNotifications() {
        // When MMS is unsupported, the stored preference is never read and the result is always
        // false.
        return MmsSupport.isSupported()
                ? isSystemSmsMmsNotificationHidden()
                : false;
    }

    /**
     * Gets whether system SMS/MMS notifications should be hidden.
     *
     * @return True if SMS/MMS notifications should be hidden, false otherwise.
     */
    public static boolean isSystemSmsMmsNotificationHidden() {
        boolean defaultValue = getDefaultBoolean(R.bool.showSmsMmsNotificationsDefault);
        return preferences.getBoolean("hideSystemSmsMmsNotifications",
                defaultValue);
    }

    /**
     * Gets whether the chat wallpaper selected is from the gallery.
     *
     * @param context Used for accessing resources.
     * @return Whether the chat wallpaper selected is from the gallery.
     */
    public static boolean isChatWallpaperFromGallery(Context context) {
        String galleryValue = context.getString(R.string.settings_chat_wallpaper_gallery_value);
        String defaultValue = context.getString(R.string.settings_chat_wallpaper_default_value);

        // An unset value falls back to the default string, so the comparison never sees null
        // unless null was stored explicitly.
        return preferences.getString("chatWallpaper", defaultValue).equals(galleryValue);
    }

    /**
     * Sets gallery as the chat wallpaper selected.
     *
     * @param context Used for accessing resources.
     */
    public static void setChatWallpaperFromGallery(Context context) {
        String galleryValue = context.getString(R.string.settings_chat_wallpaper_gallery_value);
        String defaultValue = context.getString(R.string.settings_chat_wallpaper_default_value);

        preferences.edit().putString("chatWallpaper", galleryValue).apply();
    }

    /**
     * Gets the saved chat bubble style preference.
     *
     * @param context Used for accessing resources.
     * @return The chat bubble style preference, or default theme.
     */
    public static ChatBubbleStyle getChatBubbleTheme(Context context) {
        String defaultValue = context.getString(R.string.chatBubblesDefault);
        return ChatBubbleStyle.forStyle(context,
                preferences.getString("chatBubbleTheme", defaultValue));
    }

    /**
     * Resolves an XML boolean default through the object returned by
     * JibeApplication.getInstance(), so it needs no Context argument.
     */
    private static boolean getDefaultBoolean(int resId) {
        return JibeApplication.getInstance().getResources().getBoolean(resId);
    }

    /**
     * @return the enabled status of the prompt for the user to resize images if they are larger
     * than the selected image size
     */
    public static boolean isImageResizingPromptShown() {
        boolean defaultValue = getDefaultBoolean(R.bool.showImageResizingPromptDefault);
        return preferences.getBoolean("showImageResizingPrompt", defaultValue);
    }

    /**
     * Notifies the prompt for the user to resize images if they are larger than the selected image
     * size has been dismissed
     */
    public static void dismissImageResizingPrompt() {
        preferences.edit().putBoolean("showImageResizingPrompt", false).apply();
    }

    /**
     * @return the selected image size while sending pictures from the device
     */
    public static FileSizeUtils.SelectedFileSize getSelectedImageSize() {
        // The stored int is an ordinal of SelectedFileSize. Reordering that enum changes the
        // meaning of saved values, and an out-of-range value throws
        // ArrayIndexOutOfBoundsException.
        return FileSizeUtils.SelectedFileSize.values()[preferences.getInt("selectedImageSize",
                FileSizeUtils.SelectedFileSize.NONE.ordinal())];
    }

    /**
     * @param selectedSize sets the image size to be used while sending pictures from the device
     */
    public static void setSelectedImageSize(FileSizeUtils.SelectedFileSize selectedSize) {
        // Stored as the ordinal, which getSelectedImageSize indexes back into values().
        preferences.edit().putInt("selectedImageSize", selectedSize.ordinal()).apply();
    }

    /**
     * @return the enabled status of the prompt for the user to resize videos if they are larger
     * than the selected video size
     */
    public static boolean isVideoResizingPromptShown() {
        boolean defaultValue = getDefaultBoolean(R.bool.showVideoResizingPromptDefault);
        return preferences.getBoolean("showVideoResizingPrompt", defaultValue);
    }

    /**
     * Notifies the prompt for the user to resize videos if they are larger than the selected video
     * size has been dismissed
     */
    public static void dismissVideoResizingPrompt() {
        preferences.edit().putBoolean("showVideoResizingPrompt", false).apply();
    }

    /**
     * @return the selected video size while sending videos from the device
     */
    public static FileSizeUtils.SelectedFileSize getSelectedVideoSize() {
        // Same ordinal rule as the image size: the stored int must remain a valid index into
        // SelectedFileSize.values().
        return FileSizeUtils.SelectedFileSize.values()[preferences.getInt("selectedVideoSize",
                FileSizeUtils.SelectedFileSize.NONE.ordinal())];
    }

    /**
     * @param selectedSize sets the video size to be used while sending videos from the device
     */
    public static void setSelectedVideoSize(FileSizeUtils.SelectedFileSize selectedSize) {
        preferences.edit().putInt("selectedVideoSize", selectedSize.ordinal()).apply();
    }

    /**
     * @return true if the device should play sound as notification when a new message is received
     */
    public static boolean isNewMessageSoundEnabled() {
        boolean defaultValue = getDefaultBoolean(R.bool.notificationNewMessageSoundDefault);
        return preferences.getBoolean("notificationNewMessageSound",
                defaultValue);
    }

    /**
     * @return true if the device should play vibration as notification when a new message is
     * received
     */
    public static boolean isNewMessageVibrationEnabled() {
        boolean defaultValue = getDefaultBoolean(R.bool.notificationNewMessageVibrationDefault);
        return preferences.getBoolean("notificationNewMessageVibration",
                defaultValue);
    }

    /**
     * @return true if the device should play sound as notification when a new picture/video is
     * received
     */
    public static boolean isFileTransferSoundEnabled() {
        boolean defaultValue = getDefaultBoolean(R.bool.notificationFileTransferSoundDefault);
        return preferences.getBoolean("notificationFileTransferSound", defaultValue);
    }

    /**
     * @return true if the device should play vibration as notification when a new picture/video is
     * received
     */
    public static boolean isFileTransferVibrationEnabled() {
        boolean defaultValue =
                getDefaultBoolean(R.bool.notificationFileTransferVibrationDefault);
        return preferences.getBoolean("notificationFileTransferVibration",
                defaultValue);
    }

    /**
     * Gets the last set filter for the contacts tab.
     *
     * @param defaultValue Returned if no filter has been set.
     * @return The last set filter value.
     */
    public static int getContactsTabFilterValue(int defaultValue) {
        return preferences.getInt("contactsTabFilterValue", defaultValue);
    }

    /**
     * Sets the last set filter for the contacts tab.
     *
     * @param filterValue The new filter value.
     */
    public static void setContactsTabFilterValue(int filterValue) {
        preferences.edit().putInt("contactsTabFilterValue", filterValue).apply();
    }

    /**
     * Gets the Time when last a query was performed on missed calls.
     *
     * @return The last queried time.
     */
    public static long getLastMissedCallsQueryTime() {
        return preferences.getLong("lastMissedCallsQueryTime", 0);
    }

    /**
     * Sets the Time when last a query was performed on missed calls.
     *
     * @param lastQueryTime the last queried time.
     */
    public static void setLastMissedCallsQueryTime(long lastQueryTime) {
        preferences.edit().putLong("lastMissedCallsQueryTime", lastQueryTime).apply();
    }

    /**
     * Hides the invite header for a given conversation uuid.
     *
     * @param uuid The conversation uuid for which the notification should be hidden.
     */
    public static void hideInviteHeader(String uuid) {
        // The key is "hideInviteHeader_" followed by the uuid, for example "hideInviteHeader_abc".
        // Locale.US keeps the format independent of the device locale.
        preferences.edit()
                .putBoolean(String.format(Locale.US, "%s_%s", "hideInviteHeader", uuid), true)
                .apply();
    }

    /**
     * Determines if the invite header is hidden for a given conversation uuid.
     *
     * @param uuid The conversation uuid to check.
     * @return True if the header is to be hidden for this conversation, otherwise false.
     */
    public static boolean isInviteHeaderHidden(String uuid) {
        // A null or empty uuid counts as hidden, so no preference lookup is made with an empty
        // suffix.
        return TextUtils.isEmpty(uuid)
                || preferences.getBoolean(
                String.format(Locale.US, "%s_%s", "hideInviteHeader", uuid), false);
    }

    /**
     * Gets the preference for playing stickers in chat view upon receiving them.
     *
     * @return True if stickers should be automatically played in a chat view right after receiving
     * them, or False otherwise.
     */
    public static boolean isStickersAutoPlayOnReceiving() {
        boolean defaultValue = getDefaultBoolean(R.bool.stickersAutoPlayOnReceivingDefault);
        return preferences.getBoolean("stickersAutoPlayOnReceiving", defaultValue);
    }

    /**
     * Gets the preference for playing stickers in chat view upon sending them.
     *
     * @return True if stickers should be automatically played in a chat view right after sending
     * them, or False otherwise.
     */
    public static boolean isStickersAutoPlayOnSending() {
        boolean defaultValue = getDefaultBoolean(R.bool.stickersAutoPlayOnSendingDefault);
        return preferences.getBoolean("stickersAutoPlayOnSending", defaultValue);
    }

    /**
     * @return Whether MMS should be automatically retrieved.
     */
    public static boolean isAutoRetrieveMms() {
        boolean defaultValue = getDefaultBoolean(R.bool.autoRetrieveMmsDefault);
        return preferences.getBoolean("autoRetrieveMms", defaultValue);
    }

    /**
     * @return Whether group MMS should be enabled.
     */
    public static boolean isGroupMmsEnabled() {
        boolean defaultValue = getDefaultBoolean(R.bool.groupMmsDefault);
        return preferences.getBoolean("groupMms", defaultValue);
    }

    /**
     * Gets whether all group chat notifications are muted.
     *
     * @return Whether all group chat notifications are muted.
     */
    private static boolean isAllGroupChatNotificationsMuted() {
        boolean defaultValue = getDefaultBoolean(R.bool.muteAllGroupChatNotifications);
        return preferences.getBoolean("muteAllGroupChatNotifications", defaultValue);
    }

    /**
     * Clears all group chat mute notification preference setting.
     */
    public static void clearGroupChatMuteSettings() {
        // Keys are collected from a snapshot taken through getAll, and all removals go through one
        // editor, so they are applied in a single write.
        Map<String, ?> allEntries = preferences.getAll();
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : allEntries.keySet()) {
            // Matches only the per-group keys built by groupChatNotificationKey.
            // "muteAllGroupChatNotifications" does not start with this prefix, so the global
            // setting survives. Once cleared, every group falls back to the global setting.
            if (key.startsWith("muteGroupChatNotifications")) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    /**
     * Sets group chat muted state.
     *
     * @param groupId Group chat id.
     * @param muted   Whether group chat notifications should be muted.
     */
    public static void setGroupChatNotificationsMuted(long groupId, boolean muted) {
        preferences.edit()
                .putBoolean(groupChatNotificationKey(groupId), muted)
                .apply();
    }

    /**
     * Gets whether group chat notifications are muted.
     *
     * @param groupId Group chat id.
     * @return Whether group chat notifications are muted.
     */
    public static boolean isGroupChatNotificationsMuted(long groupId) {
        String key = groupChatNotificationKey(groupId);
        // An explicit per-group value, including false, overrides the global mute. Only groups
        // with no stored entry inherit isAllGroupChatNotificationsMuted.
        return preferences.contains(key)
                ? preferences.getBoolean(groupChatNotificationKey(groupId), false)
                : isAllGroupChatNotificationsMuted();
    }

    /**
     * The prefix must stay in step with the one that clearGroupChatMuteSettings matches. For
     * example, group 42 gives "muteGroupChatNotifications_42".
     */
    private static String groupChatNotificationKey(long groupId) {
        return "muteGroupChatNotifications_" + groupId;
    }

    /**
     * Gets whether the confirmation dialog should be shown when muting a group chat.
     *
     * @return True if the confirmation dialog should be shown. False otherwise.
     */
    public static boolean shouldShowMuteGroupChatConfirmation() {
        return preferences.getBoolean("showMuteGroupChatConfirmationDialog", true);
    }

    /**
     * Disables the confirmation dialog when muting a group chat.
     */
    public static void disableMuteGroupChatConfirmation() {
        preferences.edit().putBoolean("showMuteGroupChatConfirmationDialog", false).apply();
    }

    /**
     * Gets whether the stickers preview hint should be shown.
     *
     * @return Whether the stickers preview hint should be shown.
     */
    public static boolean shouldShowStickersPreviewHint() {
        // When the stickers UI is disabled by configuration, the hint is never shown, whatever the
        // stored flag says.
        if (!FeatureSupport.isStickersUiEnabled()) {
            return false;
        }
        return preferences.getBoolean("stickersShowPreviewHint", true);
    }

    /**
     * Stops the stickers preview hint from being shown.
     */
    public static void dismissStickersPreviewHint() {
        preferences.edit().putBoolean("stickersShowPreviewHint", false).apply();
    }

    /**
     * Gets the Chat message resend preference
     *
     * @return The chat message resend preference.
     */
    public static ChatMessageResendPreference getChatMessageResendPreference() {
        String defaultValue = JibeApplication.getInstance().getString(
                R.string.resendJoynAsSmsDefault);
        // The value is stored as a numeric string. A non-numeric value throws
        // NumberFormatException, and an index outside the enum throws
        // ArrayIndexOutOfBoundsException.
        int resendAsSmsIndex = Integer.valueOf(
                UserPreferences.preferences.getString("chatMessageResendAsSms", defaultValue));
        return ChatMessageResendPreference.values()[resendAsSmsIndex];
    }

    /**
     * Sets the chat message resend preference.
     *
     * @param resendPreference The resend preference.
     */
    public static void setChatMessageResendPreference(
            ChatMessageResendPreference resendPreference) {
        preferences.edit()
                .putString("chatMessageResendAsSms", String.valueOf(resendPreference.ordinal()))
                .apply();
    }

    /**
     * @return True if SDK features are enabled, false otherwise.
     */
    public static boolean isSdkEnabled() {
        return preferences.getBoolean("sdkEnabled", true);
    }

    /**
     * @param sdkEnabled True to enable SDK features, false otherwise.
     */
    public static void setSdkEnabled(boolean sdkEnabled) {
        preferences.edit().putBoolean("sdkEnabled", sdkEnabled).apply();
    }

    /**
     * @return Whether a notification should be shown for connection events.
     */
    public static boolean isConnectionNotificationEnabled() {
        return preferences.getBoolean("connectionNotificationEnabled", false);
    }

    /**
     * @param enabled Whether a notification should be shown for connection events.
     */
    public static void setConnectionNotificationEnabled(boolean enabled) {
        preferences.edit().putBoolean("connectionNotificationEnabled", enabled).apply();
    }

    public static void setStickersCatalogEnvironment(StickerEnvironment env) {
        preferences.edit()
                .putInt("stickersCatalogEnvironment", env.ordinal())
                .apply();
    }

    public static StickerEnvironment getStickersCatalogEnvironment() {
        // The ordinal is mapped back through StickerEnvironment.fromIndex. When unset, the index
        // defaults to PRODUCTION's ordinal.
        return StickerEnvironment.fromIndex(
                preferences.getInt("stickersCatalogEnvironment", StickerEnvironment.PRODUCTION.ordinal()));
    }

    /**
     * Gets whether the dialog to block a contact should be shown.
     *
     * @return true to show the dialog to block a contact. Otherwise false.
     */
    public static boolean isBlockContactDialogEnabled() {
        return preferences.getBoolean("blockContactDialogEnabled", true);
    }

    /**
     * Disables the dialog to block a contact.
     */
    public static void disableBlockContactDialog() {
        preferences.edit().putBoolean("blockContactDialogEnabled", false).apply();
    }

    /**
     * Gets whether the new group chat dialog is dismissed, so a new group chat starts without it.
     *
     * @return true if the new group chat dialog is dismissed. Otherwise false.
     */
    public static boolean isGroupChatDialogDismissed() {
        return preferences.getBoolean("groupChatDialogDismissed", false);
    }

    /**
     * Gets whether the contact offline warning header is hidden.
     *
     * @return true if the contact offline warning header is hidden. Otherwise false.
     */
    public static boolean isContactOfflineWarningHeaderHidden() {
        return preferences.getBoolean("hideContactOfflineWarningHeader", false);
    }

    /**
     * Hides the contact offline warning header.
     */
    public static void hideContactOfflineWarningHeader() {
        preferences.edit().putBoolean("hideContactOfflineWarningHeader", true).apply();
    }

    /**
     * Gets the selected custom notification tone.
     *
     * @return The selected custom notification tone, or null if none is set.
     */
    public static String getCustomNotificationTone() {
        return preferences.getString("customNotificationTone", null);
    }

    public static void setCustomNotificationTone(String customNotificationTone) {
        // Uses commit, unlike the other setters, so this write happens synchronously on the
        // calling thread. Its boolean result is ignored.
        preferences.edit().putString("customNotificationTone", customNotificationTone).commit();
    }

    public static boolean isSignatureAdded() {
        boolean defaultValue = getDefaultBoolean(R.bool.addSignatureDefault);
        return preferences.getBoolean("addSignature", defaultValue);
    }

    public static String getSignatureText() {
        return preferences.getString("signatureText", null);
    }

    /**
     * Gets whether it is time to remind the user to invite their friends. The interval since the
     * last reminder is longer once the user has invited someone. Unlike
     * {@link UserPreferences#shouldShowRatingReminder()}, this does not use the activity point
     * counter.
     *
     * @return true if it's time to remind the user of inviting contacts. Otherwise false.
     */
    public static boolean isInvitationReminderDue() {
        // Once hasInvited is set, the longer 14-day interval applies. Otherwise 3 days apply.
        long reminderInterval = hasInvited() ? invitedReminderInterval : uninvitedReminderInterval;
        // Strictly greater than: with the 3-day interval, exactly 259,200,000 ms after the last
        // reminder is not yet due. A device clock moved backwards makes the difference negative,
        // so the reminder is not due.
        return System.currentTimeMillis() - getLastInvitationReminderTimestamp()
                > reminderInterval;
    }

    /**
     * Gets whether it is time to remind the user to rate the application: the user has not rated
     * the app yet, no invitation reminder is due, and more than 200 activity points were gained
     * since the last rating reminder.
     *
     * @return true if all conditions are satisfied. Otherwise false.
     */
    public static boolean shouldShowRatingReminder() {
        // The rating reminder yields to a due invitation reminder. The point gap must exceed 200:
        // with 450 points and a last reminder at 250, the gap of 200 gives false, while 451 gives
        // true.
        return !hasRated()
                && !isInvitationReminderDue()
                && getActivityPointCount() - getLastReminderPointCount()
                > 200;
    }

    /**
     * Increments the points for the feature usage counter by a given step.
     *
     * @param step The number of points to increment.
     */
    public static void incrementActivityPoints(int step) {
        // This is a read-then-write with apply, so concurrent callers can lose an increment. A
        // large enough total wraps around as an int.
        int newPointCount = getActivityPointCount() + step;

        String message = "Activity points incremented by " + step + "; total: " + newPointCount;

        preferences.edit()
                .putInt("activityPointCount", newPointCount)
                .apply();
    }

    /**
     * Saves the value of the feature usage counter as the point from which the last reminder to
     * rate the application occurred.
     */
    public static void saveReminderPointCount() {
        // Records the current total, which resets the 200-point gap that shouldShowRatingReminder
        // measures.
        int pointCount = getActivityPointCount();
        preferences.edit().putInt("lastReminderAtPointCount", pointCount).apply();
    }

    /**
     * A counter for events/actions performed by the user that are related to the application.
     * It is used to decide whether the user has used the application enough to warrant
     * asking them to rate the application.
     *
     * @return The total activity points won so far.
     */
    private static int getActivityPointCount() {
        return preferences.getInt("activityPointCount", 0);
    }

    /**
     * Gets the count of points that the {@link #incrementActivityPoints(int)} counter was at when
     * the last rating reminder occurred.
     *
     * @return The count of points when the last reminder took place.
     */
    private static int getLastReminderPointCount() {
        return preferences.getInt("lastReminderAtPointCount", 0);
    }

    /**
     * Determines whether the user has ever rated the application.
     *
     * @return True if the user has rated the app, false otherwise.
     */
    private static boolean hasRated() {
        return preferences.getBoolean("hasRated", false);
    }

    /**
     * Marks that the user has rated the application.
     */
    public static void markRated() {
        preferences.edit().putBoolean("hasRated", true).apply();
    }

    /**
     * Checks if the timestamp of when the last invitation reminder was shown exists.
     * If not, sets up the timestamp in its initial value, so that the initial interval check works.
     */
    private static void initInvitationReminderTimestamp() {
        // Zero or less means unset. The timestamp is then seeded with the current time, so the
        // first invitation reminder becomes due only one full interval after first init, not
        // immediately.
        if (getLastInvitationReminderTimestamp() <= 0) {
            long timestamp = System.currentTimeMillis();
            preferences.edit()
                    .putLong("lastInvitationReminderAtTimestamp", timestamp)
                    .apply();
        }
    }

    /**
     * Updates the timestamp of the last time the invitation reminder was shown to the user.
     */
    public static void updateInvitationReminderTimestamp() {
        preferences.edit()
                .putLong("lastInvitationReminderAtTimestamp", System.currentTimeMillis())
                .apply();
    }

    /**
     * Gets the timestamp of the last time the invitation reminder was shown to the user.
     */
    private static long getLastInvitationReminderTimestamp() {
        // Returns 0 when unset. Before init seeds it, isInvitationReminderDue would see a huge
        // elapsed time and report the reminder due.
        return preferences.getLong("lastInvitationReminderAtTimestamp", 0);
    }

    /**
     * Determines whether the user has ever invited any contact to join the application.
     */
    private static boolean hasInvited() {
        return preferences.getBoolean("hasInvited", false);
    }

    /**
     * Marks that the user has invited any contact.
     */
    public static void markInvited() {
        preferences.edit().putBoolean("hasInvited", true).apply();
    }

    /**
     * Gets whether analytics permission has been granted.
     *
     * @return True if analytics permission has been granted.
     */
    public static boolean isAnalyticsEnabled() {
        boolean defaultValue = getDefaultBoolean(R.bool.enableAnalyticsDefault);
        return preferences.getBoolean("enableAnalytics", defaultValue);
    }

    /**
     * Sets analytics permission to disabled.
     */
    public static void disableAnalytics() {
        preferences.edit().putBoolean("enableAnalytics", false).apply();
    }

    /**
     * Saves the page size for the conversation view.
     *
     * @param pageSize Size of the page.
     */
    public static void setConversationPageSize(ConversationPageSize pageSize) {
        preferences.edit()
                .putInt("conversationPageSize", pageSize.ordinal())
                .apply();
    }

    /**
     * Returns the saved conversation page size, or default value if not saved.
     *
     * @return The conversation page size.
     */
    public static ConversationPageSize getConversationPageSize() {
        // The stored int is an ordinal of ConversationPageSize, and DEFAULT's ordinal is used when
        // unset. Reordering that enum changes the meaning of saved values.
        int ordinal = preferences.getInt("conversationPageSize",
                ConversationPageSize.DEFAULT.ordinal());
        return ConversationPageSize.values()[ordinal];
    }

    /**
     * Returns whether the call overlay permission grant warning should be ignored (not shown).
     *
     * @return If the call overlay permission grant warning should be ignored.
     */
    public static boolean isOverlayPermissionIgnored() {
        return preferences.getBoolean("ignoreOverlayPermission", false);
    }

    /**
     * Sets whether the call overlay permission grant warning should be ignored.
     *
     * @param ignorePermission Whether the call overlay permission grant warning should be ignored.
     */
    public static void setOverlayPermissionIgnored(boolean ignorePermission) {
        preferences.edit().putBoolean("ignoreOverlayPermission", ignorePermission).apply();
    }

    /**
     * Returns whether the contact name format should be the lastname first.
     *
     * @return Whether the contact name format should be the lastname first.
     */
    public static boolean isContactNameLastNameFirst() {
        String defaultValue = JibeApplication.getInstance().getString(
                R.string.contactNameFormatDefault
        );
        // Stored as a numeric string holding an ordinal of NameFormatPreference. A non-numeric or
        // out-of-range value throws.
        int ordinal = Integer.valueOf(
                UserPreferences.preferences.getString("contactNameFormat", defaultValue)
        );
        return NameFormatPreference.values()[ordinal] == NameFormatPreference.LAST_NAME_FIRST;
    }

    /**
     * Returns whether the contact sort order should be the lastname first.
     *
     * @return Whether the contact sort order should be the lastname first.
     */
    public static boolean isContactSortByLastName() {
        String defaultValue = JibeApplication.getInstance().getString(
                R.string.contactSortByDefault
        );
        // Stored as a numeric string holding an ordinal of the private SortByPreference, where 0
        // is FIRST_NAME and 1 is LAST_NAME.
        int ordinal = Integer.valueOf(
                UserPreferences.preferences.getString("contactSortBy", defaultValue)
        );
        return SortByPreference.values()[ordinal] == SortByPreference.LAST_NAME;
    }
}
