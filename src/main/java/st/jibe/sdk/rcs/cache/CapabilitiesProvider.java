/*
 * Builds Capabilities objects from the RCS configuration. The per-contact method combines
 * configuration flags with the current network state and with whether the contact is the local
 * identity or has MMTel capability. The no-argument method reports configured support alone, with
 * no network or contact checks. In the per-contact set, file transfer also controls HTTP transfer,
 * thumbnails, and location push and pull.
 */
package st.jibe.sdk.rcs.cache;

import android.content.Context;
import android.text.TextUtils;

import com.brivavex.rcs.core.ims.ServicesConfiguration;
import com.brasavik.rcs.core.RcsConfiguration;
import com.brasavik.rcs.core.ims.service.capability.Capabilities;
import com.brasavik.rcs.core.ims.service.capability.d;

import st.jibe.sdk.client.utils.NetworkUtil;
import st.jibe.sdk.resources.BoolResources;
import st.jibe.sdk.util.ContactCapabilities;

public class CapabilitiesProvider implements d {

    private static final String TAG = CapabilitiesProvider.class
        .getCanonicalName();

    private Context context;
    RcsConfiguration config;

    public CapabilitiesProvider(Context context,
        RcsConfiguration config) {
        this.context = context;
        this.config = config;
    }

    @Override
    public final Capabilities a(String contact) {
        Capabilities capabilities = new Capabilities();

        capabilities.setFullyIntegratedMessagingSupported(config
            .y().a());
        capabilities.setVideoSharingSupported(isVideoSharingAvailable(contact));
        capabilities.setImageSharingSupported(isImageSharingAvailable(contact));

        if (isChatAvailable()) {
            capabilities.setChatSupported(true);
        }

        if (isVoiceCallAvailable()) {
            capabilities.setMMTelVoiceCallSupported(true);
        }

        if (isVideoCallAvailable()) {
            capabilities.setMMTelVideoCallSupported(true);
            if (config.A().getVoiceCallService().isDisabled()) {
                capabilities.setOnlyMMTelVideoCallSupported(true);
            }
        }

        // When file transfer is disabled or there is no data connection, HTTP and MSRP transfer,
        // thumbnails and both location flags all keep their defaults.
        if (isFileTransferAvailable()) {
            if (isHttpFileTransferEnabled()) {
                capabilities.setHttpFileTransferSupported(true);
            }
            capabilities.setMsrpFileTransferSupported(true);
            capabilities.setFileTransferThumbnailSupported(config
                .r().q());
            capabilities.setLocationPushSupported(config
                .A().isGeoLocationPushEnabled());

            ServicesConfiguration.GeoLocationPullAuth locationPullAuthSetting = config.A().getGeoLocationPullAuth();
            final boolean isLocationPullSupported = locationPullAuthSetting != ServicesConfiguration.GeoLocationPullAuth.DISABLED;
            capabilities.setLocationPullSupported(isLocationPullSupported);
        }
        capabilities.setStickersSupported(isStickersEnabled());

        return capabilities;
    }

    private static boolean isStickersEnabled() {
        return BoolResources.getInstance().getBoolean(
            "feature.stickers");
    }

    private boolean isHttpFileTransferEnabled() {
        return config.r().s();
    }

    /**
     * Three conditions must all hold: the feature is enabled in config, a data connection exists,
     * and the contact is the local identity or has MMTel capability.
     */
    private boolean isImageSharingAvailable(String contact) {
        final boolean forceAvailability = config.A().isImageSharingEnabled();
        if (!forceAvailability) {
            return false;
        }

        if (!NetworkUtil.hasDataConnection(context)) {
            return false;
        }

        return ContactCapabilities.isLocalIdentity(contact) ||
            ContactCapabilities.hasMmtelCapability(contact);
    }

    /**
     * Unlike image sharing, the network check uses a fixed service setting built here rather than
     * a configured one, and only the local identity qualifies.
     */
    private boolean isVideoSharingAvailable(String contact) {
        final boolean forceAvailability = config.A().isVideoSharingEnabled();
        if (!forceAvailability) {
            return false;
        }

        final ServicesConfiguration.NetworkDependentService ensureNetwork = new ServicesConfiguration.NetworkDependentService(15);
        if (!NetworkUtil.isVideoNetworkAvailable(context, ensureNetwork)) {
            return false;
        }

        return ContactCapabilities.isLocalIdentity(contact);
    }

    private boolean isChatAvailable() {
        return config.A().isChatEnabled();
    }

    private boolean isFileTransferAvailable() {
        final boolean forceAvailability = config.A().isFileTransferEnabled();
        if (!forceAvailability) {
            return false;
        }

        if (!NetworkUtil.hasDataConnection(context)) {
            return false;
        }

        return true;
    }

    /**
     * Voice and video calls each need their service enabled and a network that NetworkUtil accepts
     * for that service's setting.
     */
    private boolean isVoiceCallAvailable() {
        final ServicesConfiguration.NetworkDependentService service = config.A().getVoiceCallService();
        if (service.isDisabled()) {
            return false;
        }

        if (!NetworkUtil.isVoiceNetworkAvailable(context, service)) {
            return false;
        }

        return true;
    }

    private boolean isVideoCallAvailable() {
        final ServicesConfiguration.NetworkDependentService service = config.A().getVideoCallService();
        if (service.isDisabled()) {
            return false;
        }

        if (!NetworkUtil.isVideoNetworkAvailable(context, service)) {
            return false;
        }

        return true;
    }

    @Override
    public final Capabilities a() {
        Capabilities mCapabilities = new Capabilities();
        mCapabilities.setChatSupported(config.A()
            .isChatEnabled());
        mCapabilities.setMsrpFileTransferSupported(config.A()
            .isFileTransferEnabled());
        mCapabilities.setFileTransferThumbnailSupported(config
            .r().q());
        mCapabilities.setVideoSharingSupported(config.A()
            .isVideoSharingEnabled());
        mCapabilities.setImageSharingSupported(config.A()
            .isImageSharingEnabled());
        mCapabilities.setLocationPushSupported(config.A()
            .isGeoLocationPushEnabled());
        mCapabilities
            .setLocationPullSupported(config.A().getGeoLocationPullAuth() != ServicesConfiguration.GeoLocationPullAuth.DISABLED);

        mCapabilities.setMMTelVoiceCallSupported(!config
            .A().getVoiceCallService().isDisabled());
        mCapabilities.setMMTelVideoCallSupported(!config
            .A().getVideoCallService().isDisabled());

        final boolean isHftpSupported = !TextUtils.isEmpty(config.r()
            .t());
        mCapabilities.setHttpFileTransferSupported(isHftpSupported);

        return mCapabilities;
    }
}
