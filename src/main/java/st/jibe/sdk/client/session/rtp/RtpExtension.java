/*
 * Holds one RTP header extension as a numeric id and a URI, and parses and produces the "id uri"
 * text used for extmap parameters.
 */
package st.jibe.sdk.client.session.rtp;

import android.util.Log;

public class RtpExtension {

    private static final String TAG = RtpExtension.class.getCanonicalName();
    private String uri;
    private int id;

    public RtpExtension(int id, String uri) {
        this.uri = uri;
        this.id = id;
    }

    public static RtpExtension parse(String attributeValue) {
        if (attributeValue == null) {
            Log.w(TAG, "Extension map value is null!");
            return null;
        }

        int firstSpace = attributeValue.indexOf(' ');
        // Rejects values with no space or with a leading space; parse returns null for any bad
        // input instead of throwing.
        if (firstSpace <= 0) {
            Log.w(TAG, "Invalid extension map value: " + attributeValue);
            return null;
        }

        try {
            int id = Integer.parseInt(attributeValue.substring(0, firstSpace));
            // The substring keeps the separating space and trim removes it, so "1 urn:x" yields id
            // 1 and URI "urn:x"; a non-numeric id is caught below.
            String uri = attributeValue.substring(firstSpace, attributeValue.length());
            return new RtpExtension(id, uri.trim());
        } catch (Exception e) {
            Log.w(TAG, "Unable to parse extension map value: " + attributeValue);
            return null;
        }
    }

    public final String getUri() {
        return uri;
    }

    public final int getId() {
        return id;
    }

    public final String toAttributeValue() {
        return String.valueOf(id) + " " + uri;
    }

    @Override
    public String toString() {
        return "ID " + id + ", URI " + uri;
    }

}
