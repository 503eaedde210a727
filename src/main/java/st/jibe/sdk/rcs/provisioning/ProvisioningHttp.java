/*
 * Static helpers the provisioning flow uses to reach the configuration server through
 * HttpURLConnection. They pick the address, open GET connections with fixed timeouts and an
 * optional cookie, pull the session cookie out of a response, and turn the status code into
 * success or an exception. A cookie returned by extractCookie can be passed back to
 * openConnection, which sends it as name=value in a Cookie header.
 */
package st.jibe.sdk.rcs.provisioning;

import android.content.Context;
import android.text.TextUtils;

import org.apache.http.client.HttpResponseException;
import org.apache.http.impl.cookie.BasicClientCookie;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import st.jibe.sdk.state.SdkState;

/**
 * The HTTP side of provisioning: the server's address from the settings, the connections with
 * the server's session cookie, and the reading of its answers.
 */
final class ProvisioningHttp {

    /**
     * Applies separately to connecting and to each read.
     */
    private static final int TIMEOUT_MS = 30000;

    private ProvisioningHttp() {
    }

    /**
     * @return the configuration server's address from the settings
     */
    static String getConfigUrl(Context context) {
        // The context parameter is not used; the address comes from the SdkState singleton.
        return SdkState.getInstance().getServerUrl();
    }

    /**
     * @return the server that recognises the subscriber by the mobile network's headers; none
     *         is set for this build, so the configuration server is asked directly
     */
    static String getEnrichmentUrl(Context context) {
        return null;
    }

    static HttpURLConnection openConnection(String url) throws IOException {
        return openConnection(url, null);
    }

    /**
     * Opens a GET request, carrying the cookie when there is one.
     */
    static HttpURLConnection openConnection(String url, BasicClientCookie cookie) throws IOException {
        // No network traffic happens here; the request goes out when the caller asks for the
        // response. Redirects are followed automatically, but HttpURLConnection does not follow a
        // redirect that switches between http and https.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        conn.setInstanceFollowRedirects(true);
        if (cookie != null) {
            // Only the name and value are sent. The cookie's path and domain are not checked
            // against the URL.
            conn.setRequestProperty("Cookie", cookie.getName() + "=" + cookie.getValue());
        }
        return conn;
    }

    /**
     * @return the session cookie the server set (the first Set-Cookie), null if none
     */
    static BasicClientCookie extractCookie(HttpURLConnection conn) throws IOException {
        String header = conn.getHeaderField("Set-Cookie");
        if (TextUtils.isEmpty(header)) {
            return null;
        }
        // Example: "sid=abc; Path=/cfg; HttpOnly" gives name sid, value abc, path /cfg and the
        // request host as domain. HttpOnly and any other attributes are ignored.
        String[] attributes = header.split(";");
        int eq = attributes[0].indexOf('=');
        // No '=' at all, or an '=' at index 0 (empty name), means there is no usable cookie.
        if (eq <= 0) {
            return null;
        }
        BasicClientCookie cookie = new BasicClientCookie(attributes[0].substring(0, eq).trim(),
                attributes[0].substring(eq + 1).trim());
        // The request host is the default domain, replaced if a Domain attribute follows.
        cookie.setDomain(conn.getURL().getHost());
        for (int i = 1; i < attributes.length; i++) {
            String attribute = attributes[i].trim();
            // Attribute names match case-insensitively, and the value is everything after the '='.
            if (attribute.regionMatches(true, 0, "Path=", 0, 5)) {
                cookie.setPath(attribute.substring(5));
            } else if (attribute.regionMatches(true, 0, "Domain=", 0, 7)) {
                cookie.setDomain(attribute.substring(7));
            }
        }
        return cookie;
    }

    /**
     * Checks the server's answer: 200 lets the document be read.
     *
     * @throws RcsException 40104 with the seconds to wait, when the server is busy (503)
     * @throws HttpResponseException for any other status
     */
    static void authenticate(HttpURLConnection conn) throws IOException, RcsException {
        int status = conn.getResponseCode();
        if (status == HttpURLConnection.HTTP_OK) {
            return;
        }
        if (status == HttpURLConnection.HTTP_UNAVAILABLE) {
            String retryAfter = conn.getHeaderField("Retry-After");
            // Only a whole number of seconds is used. A Retry-After given as an HTTP date, or no
            // header at all, falls through to HttpResponseException with status 503. Example:
            // Retry-After: 120 gives RcsException 40104 carrying 120.
            if (!TextUtils.isEmpty(retryAfter) && TextUtils.isDigitsOnly(retryAfter.trim())) {
                throw new RcsException(40104, Integer.parseInt(retryAfter.trim()), "Server busy, retry after " + retryAfter + "s");
            }
        }
        throw new HttpResponseException(status, conn.getResponseMessage());
    }

    /**
     * @return the request's URL as the server takes it: its parameters carry the identity
     */
    static String signUrl(String url) throws IOException {
        // The URL is returned as given; nothing is added to it.
        return url;
    }
}
