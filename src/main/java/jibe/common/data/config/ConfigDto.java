/*
 * Plain mutable holder of connection, account and messaging settings, exposed as public fields
 * with no validation and no defaults beyond Java's own: null strings, zero ints and false
 * booleans. toString is its only behavior.
 */
package jibe.common.data.config;

public final class ConfigDto {

    /**
     * Message2 declares no members, so this field prints with Object's default toString.
     */
    public Message2 message;

    public String secureGatewayUrl;
    public String gatewayUrl;
    public String oauthKey;
    public String oauthSecret;
    public String token;
    public String username;
    public String password;
    public String publicSipUri;
    public String wifiMedia;
    public String outboundProxy;
    public String domain;
    public String sipTransport;
    public String rtpOverMobile;
    public String rtpOverWifi;
    public String msrpOverMobile;
    public String msrpOverWifi;
    public boolean sipUriEnabled;

    public String msisdn;
    public boolean snfEnabled;

    public int maxSizeImageShare;
    public int maxTimeVideoShare;

    public String deferredMsgFuncUri;
    public int ftWarnSize;
    public int maxSize1To1;
    public int maxSize1ToM;
    public int maxSizeFt;
    public int maxAdhocGroupSize;
    public boolean ftAutoAccept;

    public String csUsername;
    public String csPassword;

    /**
     * Fields appear in name order except secureGatewayUrl, which comes last with a space but no
     * comma before it. The label reads ConfigDTO, and unset strings print as null.
     */
    @Override
    public final String toString() {
        return 
            "ConfigDTO [" +
                "csPassword=" + csPassword +
                ", csUsername=" + csUsername +
                ", deferredMsgFuncUri=" + deferredMsgFuncUri +
                ", domain=" + domain +
                ", ftAutoAccept=" + ftAutoAccept +
                ", ftWarnSize=" + ftWarnSize + 
                ", gatewayUrl=" + gatewayUrl +
                ", maxAdhocGroupSize=" + maxAdhocGroupSize +
                ", maxSize1To1=" + maxSize1To1 +
                ", maxSize1ToM=" + maxSize1ToM +
                ", maxSizeFt=" + maxSizeFt +
                ", maxSizeImageShare=" + maxSizeImageShare +
                ", maxTimeVideoShare=" + maxTimeVideoShare +
                ", message=" + message +
                ", msisdn=" + msisdn +
                ", msrpOverMobile=" + msrpOverMobile +
                ", msrpOverWifi=" + msrpOverWifi +
                ", oauthKey=" + oauthKey +
                ", oauthSecret=" + oauthSecret +
                ", outboundProxy=" + outboundProxy +
                ", password=" + password +
                ", publicSipUri=" + publicSipUri +
                ", rtpOverMobile=" + rtpOverMobile +
                ", rtpOverWifi=" + rtpOverWifi +
                ", sipTransport=" + sipTransport +
                ", sipUriEnabled=" + sipUriEnabled + 
                ", snfEnabled=" + snfEnabled +
                ", token=" + token +
                ", username=" + username +
                ", wifiMedia=" + wifiMedia + 
                " secureGatewayUrl=" + secureGatewayUrl +
            "]";
    }

}
