package jibe.api.ping;

import java.io.IOException;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import jibe.api.JibeApi;
import jibe.api.response.NameValue;
import jibe.api.util.DebugLog;
import jibe.common.data.datatype.MobileType;
import jibe.common.data.codec.FramedCodec;
import jibe.common.data.codec.PacketCodec;
import jibe.common.data.codec.StringFieldCodec;
import jibe.common.data.codec.StringListCodec;
import jibe.common.data.model.Packet;
import jibe.common.util.SignatureUtils;

/**
 * Helper {@link RequestBuilder} class for controll request building with {@link Packet}.
 */
public class RequestBuilder {
    private static final String tag = RequestBuilder.class.getCanonicalName();

    private static PacketCodec packetEncoder = new PacketCodec();

    private static FramedCodec packetCodec = new FramedCodec();

    private static StringFieldCodec packetParser = new StringFieldCodec();

    private static StringListCodec requestFactory = new StringListCodec();

    private static final Random random = new SecureRandom();

    private static AtomicInteger requestCounter = new AtomicInteger(0);

    private static int nextRequestId() {
        return requestCounter.incrementAndGet();
    }

    public static byte[] serialize(final Packet request) throws IOException {
        return PacketCodec.serialize(request);
    }

    /**
     * Sign packet with default UUID.
     */
    private static void signWithDefaults(final Packet p) {
        signRequest(p, JibeApi.defaultAppId, JibeApi.defaultSecret);
    }

    /**
     * Sign packet with existing authentication details.
     */
    private static void signRequest(final Packet p, final String auth_uuid, final String auth_token) {
        // The user id and the nonce are turned into strings before signing, so the server must
        // rebuild the signature from the same text.
        String userId = String.valueOf(p.getUserId());
        long timestamp = System.currentTimeMillis();
        // The nonce is the current time plus a random long. It can overflow and be negative, which
        // is allowed because it is only a value that changes each time.
        long nonce = newTimestamp();
        String deviceKey = JibeApi.getSettings().getDeviceKey();
        // If signing fails, the packet is still sent with an empty auth string and the error is
        // only logged.
        String authToken = "";
        try {
            authToken = SignatureUtils.createSignature(auth_uuid, userId, String.valueOf(nonce), timestamp, auth_token, deviceKey);
        } catch (SignatureException e) {
            DebugLog.log(tag, "setAuth: cannot create signature: " + e.getMessage());
        }
        // The nonce and timestamp set here must be the same values that went into the signature,
        // or the server-side check fails.
        p.setNonce(nonce);
        p.setTimestamp(timestamp);
        p.setAuth(authToken);

        // The signing uuid is also sent as the app id, so it must be valid for both uses.
        addCommonParams(p, auth_uuid);
    }

    /**
     * Sign packet with provided set of authentication details
     */
    private static void signWithAuth(final Packet p, final NameValue[] nvPairs) {
        // Null or no pairs falls back to the default app id and secret. Only the first pair is
        // used; any others are ignored.
        if (nvPairs == null || nvPairs.length == 0) {
            signWithDefaults(p);
        } else {
            // The first pair holds the uuid and the token of the current
            // authentication details.
            NameValue authPair = nvPairs[0];

            signRequest(p, authPair.getName(), authPair.getValue());
        }
    }

    /**
     * Add common parameters which are passed to every request.
     * 
     * @param b
     * @param appId
     */
    private static void addCommonParams(final Packet b, final String appId) {
        b.setAppId(appId);
        // Clears any app version already set on the packet.
        b.setAppVersion(null);
        b.getParams().put("mk", JibeApi.getSettings().getMobileKey());
        // Throws if no location has been configured.
        b.getParams().put("loc", JibeApi.getSettings().getLocation().toString());
        b.getParams().put("v", JibeApi.getSettings().getVersion());
        // The base url is sent only when set. The other common params are always added.
        if (JibeApi.getSettings().getBaseUrl() != null) {
            b.getParams().put("bu", JibeApi.getSettings().getBaseUrl());
        }
    }

    /**
     * Compute a nonce from the current time and a random offset.
     */
    private static long newTimestamp() {
        // Adds a full-range random long, so the result is effectively random and may wrap past
        // Long.MAX_VALUE.
        long timestamp = System.currentTimeMillis() + random.nextLong();
        return timestamp;
    }

    /**
     * Method used to request referral URLs for the given names.
     * 
     * @param names
     * @param authDetails
     */
    public static Packet createReferralRequest(final List<String> names, final NameValue... authDetails)
            throws IOException {
        final Packet request;

        new StringListCodec();
        // Each request takes a new id from a process-wide counter, for example 1, 2, 3.
        request =
                StringListCodec.encodeStringList(JibeApi.getSettings().getAppId(), MobileType.JIBEON_REFERRAL_URL_GET, names,
                        nextRequestId());

        // Adding tracking information (uuid, auth token, etc) to all outgoing
        // requests.
        signWithAuth(request, authDetails);

    	return request;
    }
    
}
