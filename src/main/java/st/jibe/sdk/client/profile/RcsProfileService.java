package st.jibe.sdk.client.profile;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import st.jibe.sdk.client.JibeService;
import st.jibe.sdk.client.JibeServiceException;
import st.jibe.sdk.client.JibeServiceListener;

/**
 * Provides access to profile information.
 */
public class RcsProfileService extends JibeService<IRcsProfile> {
    /**
     * Enumeration of chat session accept triggers.
     */
    public enum ChatSessionAcceptTrigger {
        OPEN_CHAT_CONVERSATION,
        START_TYPING_RESPONSE,
        SEND_RESPONSE
    }

    /**
     * Binds the base service to IRcsProfile; every profile read below needs that service to be
     * available.
     */
    public RcsProfileService(Context context, JibeServiceListener listener) {
        super(IRcsProfile.class, context, listener);
    }

    /**
     * Always returns false; it does not query the remote service.
     */
    public boolean isRegistered() {
        return false;
    }

    /**
     * Checks whether store-and-forward is available.
     *
     * @return {@code true} if available
     */
    public boolean isStoreAndForwardAvailable() throws JibeServiceException {
        // The numeric ids passed to readValue select a profile entry on the remote side and must
        // match what that side expects.
        String isSFAvailable = readValue(100);
        // Anything other than a case-insensitive "true", including a missing value, reads as
        // false.
        return (isSFAvailable != null) && Boolean.parseBoolean(isSFAvailable);
    }

    /**
     * Checks whether full group Store and Forward is available.
     *
     * @return {@code true} if available
     */
    public boolean isFullGroupStoreAndForwardAvailable() throws JibeServiceException {
        String isAvailable = readValue(140);
        return (isAvailable != null) && Boolean.parseBoolean(isAvailable);
    }

    /**
     * Checks whether MSRP FT is always on.
     *
     * @return {@code true} if always on
     */
    public boolean isMsrpFtCapabilityAlwaysOn() throws JibeServiceException {
        String isAlwaysOn = readValue(129);
        return (isAlwaysOn != null) && Boolean.parseBoolean(isAlwaysOn);
    }

    /**
     * Checks whether HTTP FT capability is always on.
     *
     * @return {@code true} if always on
     */
    public boolean isHttpFtCapabilityAlwaysOn() throws JibeServiceException {
        String httpAlwaysOn = readValue(128);
        return (httpAlwaysOn != null) && Boolean.parseBoolean(httpAlwaysOn);
    }

    /**
     * Checks whether Group Chat is available.
     *
     * @return {@code true} if group chat is available
     */
    public boolean isGroupChatAvailable() throws JibeServiceException {
        String isGroupChatAvailable = readValue(101);
        return (isGroupChatAvailable != null) && Boolean.parseBoolean(isGroupChatAvailable);
    }

    /**
     * Gets the MSISDN.
     *
     * @return the MSISDN number
     */
    public String getMSISDN() throws JibeServiceException {
        return readValue(4);
    }

    /**
     * Gets trigger for accepting one to one chat session (auto accept).
     *
     * @return the trigger value for one to one chat session accept
     */
    public ChatSessionAcceptTrigger getOneToOneChatSessionAcceptTrigger()
            throws JibeServiceException {
        // A failed lookup falls back to "0"; a value that is not a decimal integer makes parseInt
        // throw NumberFormatException.
        String triggerValue = readValueOrDefault(103, "0");
        Integer value = Integer.parseInt(triggerValue);
        // Values past the last constant fall back to the first, for example 5 becomes
        // OPEN_CHAT_CONVERSATION; negative values are not caught here and make the array index
        // throw.
        if (value >= ChatSessionAcceptTrigger.values().length) {
            Log.w(TAG, "Unknown value for IM SESSION START: " + value);
            value = 0;
        }

        return ChatSessionAcceptTrigger.values()[value];
    }

    /**
     * Gets maximum group size limitation.
     *
     * @return the max group size
     */
    public int getMaxGroupSize() throws JibeServiceException {
        // Defaults to 0 when the lookup fails; a non-numeric value throws NumberFormatException.
        String capa = readValueOrDefault(102,
                String.valueOf(0));
        return Integer.parseInt(capa);
    }

    /**
     * Gets the maximum file transfer size.
     *
     * @return the max file transfer size
     */
    public int getFileTransferMaximumSize() throws JibeServiceException {
        String capaFileTransfer = readValueOrDefault(120,
                String.valueOf(0));
        return Integer.parseInt(capaFileTransfer);
    }

    /**
     * Gets the maximum file transfer warning size.
     *
     * @return the file transfer warn size
     */
    public int getFileTransferWarnSize() throws JibeServiceException {
        String capaTransferWarn = readValueOrDefault(121,
                String.valueOf(0));
        return Integer.parseInt(capaTransferWarn);
    }

    /**
     * Gets the One to One chat message size.
     *
     * @return the One to One chat message size
     */
    public int getOne2OneChatMaximumMessageSize() throws JibeServiceException {
        String capaChat = readValueOrDefault(122,
                String.valueOf(0));
        return Integer.parseInt(capaChat);
    }

    /**
     * Gets the Group chat message size.
     *
     * @return the group chat message size
     */
    public int getGroupChatMaximumMessageSize() throws JibeServiceException {
        String capaGroupChat = readValueOrDefault(123,
                String.valueOf(0));
        return Integer.parseInt(capaGroupChat);
    }

    /**
     * Checks whether chat session auto accept enabled.
     *
     * @return {@code true} if auto accept enabled.
     */
    public boolean isAutoAcceptChatSession() throws JibeServiceException {
        String capaAutoAccept = readValue(124);
        return (capaAutoAccept != null) && Boolean.parseBoolean(capaAutoAccept);
    }

    /**
     * Checks whether File transfer auto accept is supported.
     *
     * @return {@code true} if file transfer auto accept is supported.
     */
    public boolean isFileTransferAutoAcceptSupported() throws JibeServiceException {
        String autoAccept = readValue(126);
        return (autoAccept != null) && Boolean.parseBoolean(autoAccept);
    }

    /**
     * Checks whether group chat session auto accept is enabled.
     *
     * @return {@code true} if group chat session auto accept is enabled
     */
    public boolean isAutoAcceptGroupChatSession() throws JibeServiceException {
        String autoAccept = readValue(125);
        return (autoAccept != null) && Boolean.parseBoolean(autoAccept);
    }

    /**
     * Checks whether presence is enabled.
     *
     * @return {@code true} if presence is enabled.
     */
    public boolean isPresenceEnabled() throws JibeServiceException {
        String presenceEnabled = readValue(127);
        return (presenceEnabled != null) && Boolean.parseBoolean(presenceEnabled);
    }

    /**
     * Checks whether Chat capability is enabled.
     *
     * @return {@code true} if the chat capability is enabled
     */
    public boolean isChatEnabled() throws JibeServiceException {
        String chatEnabled = readValue(130);
        return (chatEnabled != null) && Boolean.parseBoolean(chatEnabled);
    }

    /**
     * Checks whether HTTP File Transfer enabled.
     *
     * @return {@code true} if its enabled
     */
    public boolean isHttpFileTransferEnabled() throws JibeServiceException {
        String isFileTransferEnabled = readValue(131);
        return (isFileTransferEnabled != null) && Boolean.parseBoolean(isFileTransferEnabled);
    }

    /**
     * Checks whether File Transfer enabled.
     *
     * @return {@code true} if its enabled
     */
    public boolean isFileTransferEnabled() throws JibeServiceException {
        String isFtEnabled = readValue(132);
        return (isFtEnabled != null) && Boolean.parseBoolean(isFtEnabled);
    }

    /**
     * Checks the capability service geolocation push.
     *
     * @return {@code true} if enabled
     */
    public boolean isLocationPushEnabled() throws JibeServiceException {
        String isGeolocationPushEnabled = readValue(133);
        return (isGeolocationPushEnabled != null)  && Boolean.parseBoolean(isGeolocationPushEnabled);
    }

    /**
     * Checks whether geolocation pull enabled.
     *
     * @return {@code true} if enabled
     */
    public boolean isLocationPullEnabled() throws JibeServiceException {
        String isGeoLocationPullEnabled = readValue(134);
        return (isGeoLocationPullEnabled != null)
                && Boolean.parseBoolean(isGeoLocationPullEnabled);
    }

    /**
     * Checks whether video share is enabled.
     *
     * @return {@code true} if video share is enabled.
     */
    public boolean isVideoShareEnabled() throws JibeServiceException {
        String isVideoShareEnabled = readValue(135);
        return (isVideoShareEnabled != null) && Boolean.parseBoolean(isVideoShareEnabled);
    }

    /**
     * Checks whether image share is enabled.
     *
     * @return {@code true} if image share is enabled.
     */
    public boolean isImageShareEnabled() throws JibeServiceException {
        String isImageShareEnabled = readValue(136);
        return (isImageShareEnabled != null) && Boolean.parseBoolean(isImageShareEnabled);
    }

    /**
     * Checks whether Voice over IP capability is enabled.
     *
     * @return {@code true} if enabled
     */
    public boolean isVoIPCallingEnabled() throws JibeServiceException {
        String isVoipEnabled = readValue(137);
        return (isVoipEnabled != null) && Boolean.parseBoolean(isVoipEnabled);
    }

    /**
     * Checks whether Video call capability is enabled.
     *
     * @return {@code true} if enabled Video call
     */
    public boolean isVideoCallingEnabled() throws JibeServiceException {
        String isVideoCallEnabled = readValue(138);
        return (isVideoCallEnabled != null) && Boolean.parseBoolean(isVideoCallEnabled);
    }

    /**
     * Checks whether IM warn Store and Forward enabled.
     *
     * @return {@code true} if IM warn Store and Forward enabled.
     */
    public boolean isImWarnSF() throws JibeServiceException {
        String isImWarnSF = readValue(139);
        return (isImWarnSF != null) && Boolean.parseBoolean(isImWarnSF);
    }

    /**
     * Gets the delivery report timeout.
     *
     * @return the delivery report timeout
     */
    public int getDeliveryReportTimeout() throws JibeServiceException {
        // Defaults to 300 when the lookup fails or the remote call throws.
        String deliveryReport = readValueOrDefault(141,
                String.valueOf(300));
        return Integer.parseInt(deliveryReport);
    }

    /**
     * Checks if the IMS module initialized or not
     *
     * @return true if initialized, false otherwise
     * @throws JibeServiceException if the service is not available or the remote call fails
     */
    public boolean isImsModuleInitialized() throws JibeServiceException {

        // Unlike readValue, a RemoteException here is turned into a JibeServiceException rather
        // than swallowed.
        checkServiceAvailable();
        try {
            return getServiceInterface().isImsModuleInitialized();
        } catch (RemoteException exception) {
            Log.e(TAG, "Error while getting IMS module initialized state");
            throw new JibeServiceException("Error while getting IMS module initialized state: "
                    + exception.getMessage(), exception);
        }
    }

    /**
     * Retrieve the profile value
     *
     * @param id Profile ID
     * @return RcsProfileServiceResult the profile service result
     * @throws JibeServiceException if the service is not available or the remote call fails
     */
    public RcsProfileServiceResult getProfileValue(int id) throws JibeServiceException {
        // Returns the raw result, which may be null or carry an error code; callers must check
        // succeeded() themselves.
        checkServiceAvailable();
        try {
            return this.getServiceInterface().getValue(id);
        } catch (RemoteException exception) {
            Log.e(TAG, "Error while getting profile value: ");
            throw new JibeServiceException("Error while getting profile value: "
                    + exception.getMessage(), exception);
        }
    }

    /**
     * Returns null on failure: an unsuccessful result or a RemoteException, which is logged and
     * not rethrown; only checkServiceAvailable can throw.
     */
    private String readValue(int id) throws JibeServiceException {
        String value = null;
        checkServiceAvailable();
        try {
            RcsProfileServiceResult result = this.getServiceInterface().getValue(id);
            // A null reply from getValue is treated like an unsuccessful result.
            if (result != null && result.succeeded()) {
                value = result.getValue();
            }
        } catch (RemoteException exception) {
            Log.e(TAG, "Error while getting value: " + exception.getMessage(), exception);
        }
        return value;
    }

    /**
     * Same as readValue but yields defaultValue on failure; a successful result whose value is
     * null still returns null.
     */
    private String readValueOrDefault(int id, String defaultValue) throws JibeServiceException {
        String returnValue = defaultValue;
        checkServiceAvailable();
        try {
            RcsProfileServiceResult result = this.getServiceInterface().getValue(id);
            if (result != null && result.succeeded()) {
                returnValue = result.getValue();
            }
        } catch (RemoteException exception) {
            Log.e(TAG, "Error while getting value: " + exception.getMessage(), exception);
        }
        return returnValue;
    }

    /**
     * Returns the MSISDN phone number.
     *
     * @return MSISDN phone number
     */
    public String getMsisdn() throws JibeServiceException {
        // Reads the same entry as getMSISDN.
        return readValue(4);
    }

    /**
     * Returns the country code.
     *
     * @return the country code
     */
    public String getCountryCode() throws JibeServiceException {
        return readValue(5);
    }

    private static final String TAG = RcsProfileService.class.getCanonicalName();
}
