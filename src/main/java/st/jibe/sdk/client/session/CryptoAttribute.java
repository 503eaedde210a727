/*
 * Converts SDP-style crypto parameters to and from CryptoAttribute objects attached to a Media.
 * addToMedia writes one "crypto" parameter as version, suite label and location:key, with the key
 * Base64-encoded with no line wrap or padding. fromMedia reads every "crypto" value back and drops
 * entries it cannot parse. The key array is stored and returned as given, not copied.
 */
package st.jibe.sdk.client.session;

import android.util.Base64;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public final class CryptoAttribute {
    /**
     * Default location written before the colon; fromMedia overwrites it with whatever text comes
     * before the first colon of the key field.
     */
    private String location = "inline";
    private EncryptionSuite suite;
    private byte[] key;
    private int version;

    public CryptoAttribute() {
    }

    /**
     * Sets version to 1; the no-argument constructor leaves version at 0 and suite and key null
     * until fromMedia fills them.
     */
    public CryptoAttribute(EncryptionSuite suite, byte[] key) {
        version = 1;
        this.suite = suite;
        this.key = key;
    }

    public final byte[] getKey() {
        return key;
    }

    public final void addToMedia(Media media) {
        media.addParameter("crypto",
                version + " " + suite.getLabel() + " " + location + ":" + Base64.encodeToString(key, Base64.NO_WRAP | Base64.NO_PADDING));
    }

    public static final CryptoAttribute[] fromMedia(Media media) {
        CryptoAttribute[] crypto;
        String[] values = media.getParameterValues("crypto");
        if (values == null || values.length == 0) {
            crypto = new CryptoAttribute[0];
        } else {
            List<CryptoAttribute> parsed = new ArrayList<CryptoAttribute>(values.length);
            for (int i = 0; i < values.length; i++) {
                if (values[i] == null) {
                    continue;
                }
                // Expects "version suite location:key", so "1 S inline:KEY|x" gives the tokens 1,
                // S and inline:KEY|x; values with fewer than three space-separated tokens are
                // skipped.
                String[] valueTokens = values[i].split(" ");
                if (valueTokens.length < 3) {
                    continue;
                }
                String[] keyTokens = valueTokens[2].split(":");
                if (keyTokens.length < 2) {
                    continue;
                }
                // Only the part before the first | is decoded as the key; any later |-separated
                // fields are ignored.
                String[] keyParams = keyTokens[1].split(Pattern.quote("|"));
                if (keyParams.length == 0) {
                    continue;
                }
                CryptoAttribute attribute = new CryptoAttribute();
                // A non-numeric version (NumberFormatException) and bad Base64
                // (IllegalArgumentException) both end up here, so the entry is dropped before
                // anything is added.
                try {
                    attribute.version = Integer.parseInt(valueTokens[0]);
                    attribute.key = Base64.decode(keyParams[0], 0);
                } catch (IllegalArgumentException e) {
                    continue;
                }
                String suiteStr = valueTokens[1];
                attribute.suite = EncryptionSuite.fromLabel(suiteStr);
                attribute.location = keyTokens[0];
                parsed.add(attribute);
            }
            crypto = parsed.toArray(new CryptoAttribute[parsed.size()]);
        }
        return crypto;
    }
}
