/*
 * Pairs each encryption suite constant with its label string. fromLabel does the reverse lookup by
 * exact, case-sensitive match and returns null when nothing matches, including for a null label.
 */
package st.jibe.sdk.client.session;

public enum EncryptionSuite {
    AES_128_SHA1_32("AES_CM_128_HMAC_SHA1_32"),
    AES_128_SHA1_80("AES_CM_128_HMAC_SHA1_80"),
    F8_128_SHA1_32("F8_128_HMAC_SHA1_32");

    public final String getLabel() {
        return mLabel;
    }

    public static EncryptionSuite fromLabel(String label) {
        EncryptionSuite suite = null;
        for (int i = 0; i < values().length; i++) {
            if (!values()[i].mLabel.equals(label)) {
                continue;
            }

            suite = values()[i];
            break;
        }

        return suite;
    }

    private EncryptionSuite(String label) {
        mLabel = label;
    }

    private final String mLabel;
}
