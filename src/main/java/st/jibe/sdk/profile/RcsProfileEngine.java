/*
 * Serves IRcsProfile lookups. getValue first answers the ids read from SdkState, which need no
 * configuration. It then reads the provisioning manager's configuration and renders each remaining
 * id's flag or number as text. Every answer goes through result, which turns a null value into the
 * not-set error, so the client gets either the value text or an error code with the id echoed
 * back.
 */
package st.jibe.sdk.profile;

import android.text.TextUtils;

import com.brasavik.rcs.core.RcsConfiguration;
import com.brivavex.rcs.core.ims.ServicesConfiguration;
import com.brivavex.rcs.core.utils.Country;

import st.jibe.sdk.client.profile.IRcsProfile;
import st.jibe.sdk.client.profile.RcsProfileServiceResult;
import st.jibe.sdk.rcs.RcsEngine;
import st.jibe.sdk.state.SdkState;

/**
 * Answers the profile values the client asks by id from the SDK state (4 MSISDN, 5 country
 * dial prefix) and from the provisioned configuration (101 group chat, with a conference factory,
 * 120 largest file to transfer in bytes, 0 for no limit, 121 file size warned about in bytes, 0 for
 * no warning, 127 presence, 130 chat, 131 HTTP file transfer, 132 file transfer, 133 location push,
 * 134 location pull, 135 video share, 136 image share, 137 voice call, 138 video call, 141 delivery
 * report timeout in seconds).
 * Another id is not supported (16); a value with no configuration yet is not set (18).
 */
public class RcsProfileEngine extends IRcsProfile.Stub {

    private final RcsEngine rcsEngine;

    public RcsProfileEngine(RcsEngine rcsEngine) {
        this.rcsEngine = rcsEngine;
    }

    @Override
    public RcsProfileServiceResult getValue(int id) {
        // Ids 4 and 5 are answered before the configuration check, so they work before
        // provisioning.
        switch (id) {
            case 4:
                return result(id, SdkState.getInstance().getMsisdn());
            case 5: {
                Country country = SdkState.getInstance().getSettings();
                // When there are no settings yet the answer is not set rather than an exception.
                return result(id, country == null ? null : country.getDialPrefix());
            }
            default:
                break;
        }
        RcsConfiguration config = rcsEngine.getProvisioningManager().getConfig();
        // Without a configuration, every id that reaches this point answers not set, even an
        // unsupported one.
        if (config == null) {
            return notSet(id);
        }
        ServicesConfiguration services = config.getServices();
        switch (id) {
            case 101:
                // Group chat needs both chat enabled and a conference factory URI, so a null or
                // empty URI gives "false". String.valueOf never returns null, so once a
                // configuration exists these ids always answer with a value.
                return result(id, String.valueOf(services.isChatEnabled()
                        && !TextUtils.isEmpty(config.getProvisioning().getConferenceFactoryUri())));
            case 120:
                return result(id, String.valueOf(config.getProvisioning().g()));
            case 121:
                return result(id, String.valueOf(config.getProvisioning().getFileTransferWarnSize()));
            case 127:
                return result(id, String.valueOf(services.isPresenceEnabled()));
            case 130:
                return result(id, String.valueOf(services.isChatEnabled()));
            case 131:
                // HTTP file transfer counts as on whenever an FT URL is provisioned; no service
                // flag is read.
                return result(id, String.valueOf(!TextUtils.isEmpty(config.getProvisioning().getFtUrl())));
            case 132:
                return result(id, String.valueOf(services.isFileTransferEnabled()));
            case 133:
                return result(id, String.valueOf(services.isGeoLocationPushEnabled()));
            case 134:
                // Only the ENABLED value of the pull authorization gives true.
                return result(id, String.valueOf(services.getGeoLocationPullAuth() == ServicesConfiguration.GeoLocationPullAuth.ENABLED));
            case 135:
                return result(id, String.valueOf(services.isVideoSharingEnabled()));
            case 136:
                return result(id, String.valueOf(services.isImageSharingEnabled()));
            case 137:
                // Voice and video calls are reported as the negation of isDisabled.
                return result(id, String.valueOf(!services.getVoiceCallService().isDisabled()));
            case 138:
                return result(id, String.valueOf(!services.getVideoCallService().isDisabled()));
            case 141:
                return result(id, String.valueOf(config.getProvisioning().getDeliveryReportTimeout()));
            default:
                // This is reached only for unknown ids once a configuration exists.
                return new RcsProfileServiceResult(RcsProfileServiceResult.ERROR_ID_NOT_SUPPORTED, "Id not supported", id, null);
        }
    }

    @Override
    public boolean isImsModuleInitialized() {
        // True once the engine holds an IMS module; it reads no profile value.
        return rcsEngine.getImsModule() != null;
    }

    private static RcsProfileServiceResult result(int id, String value) {
        // A null value means its source had nothing to give.
        return value == null ? notSet(id) : new RcsProfileServiceResult(id, value);
    }

    private static RcsProfileServiceResult notSet(int id) {
        return new RcsProfileServiceResult(RcsProfileServiceResult.ERROR_VALUE_NOT_SET, "Value not set", id, null);
    }
}
