/*
 * Holds one request or response as header fields, a string map and a payload, and is the object
 * that PacketCodec writes and reads. Both constructors set the core fields and then call
 * applyDefaults, which may assign a request id. Timestamp, nonce, auth, appId and appVersion are
 * filled in afterwards through setters. Getters return the stored map and array themselves, so
 * changes made through them affect this packet.
 */
package jibe.common.data.model;

import java.util.HashMap;
import java.util.Map;

import jibe.common.data.datatype.MobileType;
import jibe.common.util.RequestIds;

public final class Packet {

    /**
     * True means the payload holds compressed bytes; PacketCodec.readPacket clears it after
     * decompressing.
     */
    private boolean compressed;
    private int requestId;
    private long userId;
    private MobileType mobileType;
    private String auth;
    private byte[] payload;
    private int payloadItemCount;
    private long timestamp;
    private long nonce;
    /**
     * appId and appVersion start as "0". PacketCodec.readPacket overwrites both, with null when
     * the flag byte was false.
     */
    private String appId = "0";
    private String appVersion = "0";
    private Map<String, String> params = new HashMap<String, String>();

    /**
     * Starts uncompressed, with the empty params map from the field initializer.
     */
    public Packet(long userId, MobileType mobileType, int requestId, int payloadItemCount, byte[] payload) {
        this.compressed = false;
        this.requestId = requestId;
        this.userId = userId;
        this.mobileType = mobileType;
        this.payload = payload;
        this.payloadItemCount = payloadItemCount;
        applyDefaults();
    }

    public Packet(long userId, MobileType mobileType, int requestId,
            Map<String, String> params, boolean compressed, int payloadItemCount, byte[] payload) {
        this.userId = userId;
        this.mobileType = mobileType;
        this.requestId = requestId;
        this.compressed = compressed;
        this.payload = payload;
        // The caller's map is kept as it is, not copied. A null map becomes a fresh empty map, so
        // getParams never returns null from either constructor.
        this.params = (params == null) ? new HashMap<String, String>() : params;
        this.payloadItemCount = payloadItemCount;
        applyDefaults();
    }

    /**
     * A requestId of zero or less is swapped for RequestIds.getInstance().nextId() when an
     * instance exists, and kept otherwise. For example, 0 gets a new id while 42 stays 42.
     */
    private void applyDefaults() {
        if (this.requestId <= 0) {
            RequestIds sub = RequestIds.getInstance();
            if (sub != null) {
                this.requestId = sub.nextId();
            }
        }
    }

    public final long getUserId() {
        return this.userId;
    }

    public final Map<String, String> getParams() {
        return this.params;
    }

    public final MobileType getMobileType() {
        return this.mobileType;
    }

    public final byte[] getPayload() {
        return this.payload;
    }

    public final int getRequestId() {
        return this.requestId;
    }

    public final boolean isCompressed() {
        return this.compressed;
    }

    public final int getPayloadItemCount() {
        return this.payloadItemCount;
    }

    public final long getTimestamp() {
        return this.timestamp;
    }

    public final void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public final String getAuth() {
        return this.auth;
    }

    public final void setAuth(String auth) {
        this.auth = auth;
    }

    public final long getNonce() {
        return this.nonce;
    }

    public final void setNonce(long nonce) {
        this.nonce = nonce;
    }

    public final String getAppId() {
        return this.appId;
    }

    public final void setAppId(String appId) {
        this.appId = appId;
    }

    public final String getAppVersion() {
        return this.appVersion;
    }

    public final void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    /**
     * Prints the payload length rather than its bytes, with 0 for a null payload.
     */
    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Packet [");
        builder.append("userId=");
        builder.append(this.userId);
        builder.append(", auth=");
        builder.append(this.auth);
        builder.append(", appId=");
        builder.append(this.appId);
        builder.append(", appVersion=");
        builder.append(this.appVersion);
        builder.append(", isCompressed=");
        builder.append(this.compressed);
        builder.append(", mobileType=");
        builder.append(this.mobileType);
        builder.append(", nonce=");
        builder.append(this.nonce);
        builder.append(", params=");
        builder.append(this.params);
        builder.append(", payloadSize=");
        builder.append((this.payload == null) ? 0 : this.payload.length);
        builder.append(", payloadItemCount=");
        builder.append(this.payloadItemCount);
        builder.append(", requestId=");
        builder.append(this.requestId);
        builder.append(", ts=");
        builder.append(this.timestamp);
        builder.append("]");
        return builder.toString();
    }

}
