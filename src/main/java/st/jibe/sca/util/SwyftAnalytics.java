/*
 * Reports sticker-store analytics events as HTTPS GET requests to the sticker catalog API of the
 * current environment. Each public report method first checks shouldSend on the caller's thread.
 * It then queues a task on a single-thread executor, and that task builds the common parameters
 * (app name, hashed user id, event time), adds event-specific fields in a JSON-like form and calls
 * sendEvent. The class is a process-wide singleton: init must run once before getInstance returns
 * anything but null, and a second init throws IllegalStateException.
 */
package st.jibe.sca.util;

import android.content.Context;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import st.jibe.sca.R;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.app.StatePreferences;
import st.jibe.sca.app.UserPreferences;
import st.jibe.sca.icons.stickers.catalog.StickerEnvironment;
import st.jibe.sca.util.helpers.Md5Hasher;

public class SwyftAnalytics {
    private static final String TAG = SwyftAnalytics.class.getCanonicalName();
    /**
     * Set once by init and null until then.
     */
    private static SwyftAnalytics INSTANCE;

    /**
     * A single worker thread, so events are sent one at a time in the order they were reported.
     */
    private ExecutorService eventsExecutor;
    private boolean analyticsEnabled;
    /**
     * Matches when "stickers.swyft." followed by at least one more character appears;
     * isStickerPack uses find(), so the match may start anywhere in the hash, and a null hash
     * returns false.
     */
    private Pattern swyftPackPattern = Pattern.compile("stickers\\.swyft\\..{1,}");
    /**
     * Only used from tasks on eventsExecutor, so this SimpleDateFormat is never used by two
     * threads at once.
     */
    private SimpleDateFormat dateFormat;
    private String appName;

    public synchronized static void init(Context context) {
        if (INSTANCE != null) throw new IllegalStateException("SwyftAnalytics already initialized");
        INSTANCE = new SwyftAnalytics(context);
    }

    public static SwyftAnalytics getInstance() {
        return INSTANCE;
    }

    private SwyftAnalytics(Context context) {
        // Read once here, so shouldSend sees the same resource value for the life of the process.
        this.analyticsEnabled = context.getResources().getBoolean(R.bool.swyft_analytics_enabled);
        // Times end with a numeric zone offset such as +0000 after the seconds; Locale.US keeps
        // the digits in ASCII.
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        this.appName = context.getResources().getString(R.string.swyft_api_app_name);
        this.eventsExecutor = Executors.newSingleThreadExecutor();
    }

    public boolean isStickerPack(String remotePackHash) {
        return remotePackHash != null && swyftPackPattern.matcher(remotePackHash).find();
    }

    public void reportViewStore() {
        if (!shouldSend()) return;
        eventsExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Sent with only the common parameters, with no serials or meta field.
                HashMap<String, String> params = buildCommonParams();
                sendEvent("viewStore", params);
            }
        });
    }

    public void reportViewPack(String brandApiId, String packApiId) {
        reportSerialEvent("viewPack", brandApiId, packApiId);
    }

    public void reportDownloadPack(String brandApiId, String packApiId) {
        reportSerialEvent("downloadPack", brandApiId, packApiId);
    }

    /**
     * Shared by viewPack and downloadPack; the serials value carries the brand and pack ids
     * without an asset.
     */
    private void reportSerialEvent(final String eventName, final String brandApiId, final String packApiId) {
        if (!shouldSend()) return;
        eventsExecutor.execute(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> params = buildCommonParams();
                params.put("serials", buildPack(brandApiId, packApiId));
                sendEvent(eventName, params);
            }
        });
    }

    public void reportAssetEvent(final String meta, final String brandApiId, final String packApiId, final String assetApiId) {
        if (!shouldSend()) return;
        eventsExecutor.execute(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> params = buildCommonParams();
                params.put("serials", buildAsset(brandApiId, packApiId, assetApiId));
                // buildRecipient MD5-hashes the meta value, so only its hash goes into the meta
                // field.
                params.put("meta", buildRecipient(meta));
                sendEvent("sendAsset", params);
            }
        });
    }

    // Events are only sent from production builds whose brand ends with "-m"
    private boolean shouldSend() {
        // Checked before queuing, so a disabled or non-production setup creates no task at all.
        if (!analyticsEnabled || getEnvironment() != StickerEnvironment.PRODUCTION) {
            return false;
        }
        String brand = getCurrentBrand();
        return brand != null && brand.endsWith("-m");
    }

    private static String getCurrentBrand() {
        return JibeApplication.getInstance().getVersionName();
    }

    private static StickerEnvironment getEnvironment() {
        return UserPreferences.getStickersCatalogEnvironment();
    }

    private String buildPack(String brandApiId, String packApiId) {
        // Passing a null asset makes toJson leave the asset key out.
        return buildAsset(brandApiId, packApiId, null);
    }

    private static String buildAsset(String brandApiId, String packApiId, String assetApiId) {
        // A LinkedHashMap keeps insertion order, so the keys come out as brand, pack, asset.
        HashMap<String, String> map = new LinkedHashMap<>();
        map.put("brand", brandApiId);
        map.put("pack", packApiId);
        map.put("asset", assetApiId);
        return toJson(map);
    }

    /**
     * Builds a single-quoted, JSON-like object from the entries with non-null values, in map
     * order. Each entry is followed by a comma, and the last comma is removed. For brand "b1",
     * pack "p1" and asset null, the result is {'brand':'b1','pack':'p1'}.
     */
    private static String toJson(HashMap<String, String> map) {
        StringBuilder sb = new StringBuilder();
        sb.append('{');
        for (Map.Entry<String, String> entry: map.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }

            appendJsonEntry(sb, entry.getKey(), entry.getValue());
            sb.append(',');
        }
        // Removes the comma left after the last appended entry.
        sb.deleteCharAt(sb.length() - 1);
        sb.append('}');
        return sb.toString();
    }

    private static void appendJsonEntry(StringBuilder sb, String key, String value) {
        sb.append('\'').append(key).append('\'').append(':');
        sb.append('\'').append(value).append('\'');
    }

    private static String buildRecipient(String msisdn) {
        HashMap<String, String> map = new LinkedHashMap<>();
        map.put("recipientId", hashId(msisdn));
        return toJson(map);
    }

    /**
     * Runs on the executor thread. It resolves the API base URL and token from the current
     * environment's resources and sends one GET with 15-second connect and read timeouts. Any
     * status other than 200 is logged. Every exception is caught and logged, so a failed event is
     * dropped, not retried.
     */
    private static void sendEvent(String eventName, HashMap<String, String> params) {
        HttpsURLConnection httpClient = null;
        try {
            // The environment is read again here, so a queued event goes to whichever environment
            // is current when the task runs.
            StickerEnvironment env = getEnvironment();

            Context context = JibeApplication.getInstance();

            String apiUrl = context.getResources().getString(env.getApiUrlResId());
            String token = context.getResources().getString(env.getApiTokenResId());

            HttpsURLConnection httpsURLConnection = (HttpsURLConnection) new URL(buildEventUrl(apiUrl, eventName, params)).openConnection();
            httpClient = httpsURLConnection;
            // The token is sent as the raw Authorization header value, with no scheme prefix added
            // here.
            httpsURLConnection.setRequestProperty("Authorization", token);
            httpsURLConnection.setConnectTimeout(15 * 1000);
            httpsURLConnection.setReadTimeout(15 * 1000);

            httpClient.connect();

            int responseCode = httpClient.getResponseCode();

            if (responseCode != 200) {
                Log.e(TAG, "Non OK reponse (" + responseCode + ") for " + eventName + " with params " + params);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to send event " + eventName + " with params " + params, e);
        } finally {
            // Runs in every path, including after an exception from connect or getResponseCode.
            if (httpClient != null) {
                httpClient.disconnect();
            }
        }
    }

    static final HostnameVerifier ALLOW_ALL_VERIFIER = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    };

    private static void allowAllCertificates(HttpsURLConnection urlConnection) throws Exception {
        SSLContext sslcontext = SSLContext.getInstance("TLS");
        sslcontext.init(null, new TrustManager[]{new TrustAllTrustManager()}, null);
        urlConnection.setHostnameVerifier(ALLOW_ALL_VERIFIER);
        urlConnection.setSSLSocketFactory(sslcontext.getSocketFactory());
    }

    static final class TrustAllTrustManager implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] arg0, String arg1) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] arg0, String arg1) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }
    }

    /**
     * Produces apiUrl/v2/events/<name>?k=v&k=v. Values are URL-encoded as UTF-8, so the
     * quotes and braces from toJson are escaped in the URL.
     */
    private static String buildEventUrl(String apiUrl, String eventName, HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        sb.append(apiUrl).append("/v2/events/").append(eventName).append('?');
        appendQueryParams(sb, params);
        return sb.toString();
    }

    /**
     * Appends key=value& for each entry in map order, then removes the trailing '&'. Keys are
     * written as they are and only values are encoded. For example, appName "app" and userId "h"
     * give "appName=app&userId=h".
     */
    private static void appendQueryParams(StringBuilder sb, HashMap<String, String> params) throws UnsupportedEncodingException {
        for (Map.Entry<String, String> param : params.entrySet()) {
            sb.append(param.getKey());
            sb.append('=');
            sb.append(URLEncoder.encode(param.getValue(), "UTF-8"));
            sb.append('&');
        }
        sb.deleteCharAt(sb.length() - 1);
    }

    /**
     * Insertion order fixes the query order as appName, userId, eventTime, followed by whatever
     * the caller adds.
     */
    private HashMap<String, String> buildCommonParams() {
        HashMap<String, String> eventParams = new LinkedHashMap<>();
        eventParams.put("appName", appName);
        eventParams.put("userId", getHashedUserId());
        eventParams.put("eventTime", getEventTime());
        return eventParams;
    }

    private static String getHashedUserId() {
        return hashId(StatePreferences.getMyUserId());
    }

    /**
     * Md5Hasher.md5 does the hashing. A missing MD5 algorithm is logged and turned into an empty
     * string, and the event is still sent.
     */
    private static String hashId(String data) {
        try {
            return Md5Hasher.md5(data);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "Can't generate hash for " + data, e);
            return "";
        }
    }

    private String getEventTime() {
        Date now = new Date();

        return dateFormat.format(now);
    }
}
