/*
 * Joins the request's fields with '|' and computes an HMAC-SHA1 over that text, keyed by the
 * token's UTF-8 bytes, returning it as lowercase hex. StringUtil guards against a missing token.
 */
package jibe.common.util;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.SignatureException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs requests: an HMAC-SHA1 over the request's identifying fields, keyed with the secret token.
 */
public final class SignatureUtils {

    private static final String ALGORITHM = "HmacSHA1";

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private SignatureUtils() {
    }

    /**
     * Signs the fields joined in this order with '|': uuid, user id, nonce, timestamp, device key.
     * A null field is signed as empty.
     * 
     * @return the signature as lowercase hex
     * @throws SignatureException if the token is empty or the MAC cannot be computed
     */
    public static String createSignature(String uuid, String userId, String nonce, long timestamp, String token,
            String deviceKey) throws SignatureException {
        // The token is checked before any work is done, so a null or empty token ends in
        // SignatureException rather than the IllegalArgumentException that SecretKeySpec throws
        // for an empty key.
        if (StringUtil.isEmpty(token)) {
            throw new SignatureException("no token to sign with");
        }
        // For example, uuid "u", a null user id, nonce "n", timestamp 5 and device key "d" give
        // "u||n|5|d". A null field and an empty field sign the same way.
        StringBuilder data = new StringBuilder();
        data.append(uuid == null ? "" : uuid).append('|');
        data.append(userId == null ? "" : userId).append('|');
        data.append(nonce == null ? "" : nonce).append('|');
        data.append(timestamp).append('|');
        data.append(deviceKey == null ? "" : deviceKey);
        try {
            Mac mac = Mac.getInstance(ALGORITHM);
            mac.init(new SecretKeySpec(token.getBytes(UTF8), ALGORITHM));
            byte[] raw = mac.doFinal(data.toString().getBytes(UTF8));
            StringBuilder hex = new StringBuilder(raw.length * 2);
            for (byte b : raw) {
                // Each byte gives its high nibble and then its low nibble, so 0x3A becomes "3a",
                // and the 20-byte SHA-1 MAC becomes 40 characters.
                hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            // Covers both a missing algorithm and a rejected key; only the cause's message goes
            // into the SignatureException.
            throw new SignatureException("cannot sign: " + e.getMessage());
        }
    }
}
