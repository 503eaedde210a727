/*
 * Sends binary POST requests through one shared HttpClient built when the class loads.
 * createClient registers plain http on port 80 and https on port 443. On SDK 8 and above it tries,
 * by reflection, to get an Android SSL socket factory backed by a session cache; below SDK 8 it
 * uses the library's default SSL factory. sendPostBytes posts a byte array and copies the headers,
 * body, status and content type into an HttpResponseBean. It returns null for a blank URL or on
 * any exception.
 */
package jibe.api.util;

import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

import jibe.api.JibeApi;
import jibe.api.response.HttpResponseBean;
import jibe.common.util.StreamUtils;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Http sender class. This class is responsible for send data via HTTP.
 */
public final class HttpSender {

    private static HttpClient client = null;
    private static final String tag = HttpSender.class.getCanonicalName();
    private static Class<?> sessionCacheClass = null;

    static {
        // Built once in the static initializer, so every sendPostBytes call shares this client and
        // its connection pool.
        client = createClient();
    }

    /**
     * Creates new HTTP client.
     * 
     * @return An implementation of HttpClient
     */
    private static HttpClient createClient() {
        HttpClient retval = null;

        final HttpParams params = new BasicHttpParams();

        // Connection and socket timeout of 60 seconds.
        HttpConnectionParams.setConnectionTimeout(params, 60 * 1000);
        HttpConnectionParams.setSoTimeout(params, 60 * 1000);

        // Allows at most 3 pooled connections in total, shared by all threads through the
        // thread-safe manager built below.
        ConnManagerParams.setMaxTotalConnections(params, 3);

        // Sets up the http part of the service.
        final SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(),
                80));

        // The SSL session cache and certificate socket factory are only
        // looked up on SDK 8 (Android 2.2) and above.
        if (getSdkVersion() >= 8) {
            // Any failure not caught by the inner handlers is printed, and https is then left
            // unregistered.
            try {
                try {
                    // Get the caching SSL session provider .
                    sessionCacheClass = Class.forName("android.net.SSLSessionCache");
                } catch (final ClassNotFoundException e) {
                    e.printStackTrace();
                }

                Object sessionCache = null;
                // Reads JibeApi.getContext() at class-load time. If the class lookup failed,
                // sessionCacheClass is null, the call throws, and sessionCache stays null.
                try {
                    // Use the cache as a cast class into android SSL session
                    // cache.
                    sessionCache =
                            sessionCacheClass.getConstructor(Context.class).newInstance(JibeApi.getContext());
                } catch (final IllegalAccessException e) {
                    e.printStackTrace();
                } catch (final Exception e) {
                    e.printStackTrace();
                }

                Class<?> sslCertificateSocketFactoryClass = null;
                try {
                    sslCertificateSocketFactoryClass =
                            Class.forName("android.net.SSLCertificateSocketFactory");
                } catch (final ClassNotFoundException e) {

                }

                SSLSocketFactory sslCertificateFactory = null;
                try {
                    // A null factory class or a null sessionCache throws here and is caught, which
                    // leaves sslCertificateFactory null.
                    final Method method =
                            sslCertificateSocketFactoryClass.getMethod("getHttpSocketFactory",
                                    int.class, sessionCache.getClass());
                    // The method is static, so the receiver is null; the 10 * 1000 is the
                    // handshake timeout in milliseconds.
                    final Object result = method.invoke(null, 10 * 1000, sessionCache);
                    // Any result that is not an Apache SSLSocketFactory is discarded.
                    if (result instanceof SSLSocketFactory) {
                        sslCertificateFactory = (SSLSocketFactory) result;
                    } else {
                        sslCertificateFactory = null;
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                }

                // https is registered here only when the reflective lookup produced a factory; on
                // these SDKs there is no fallback to the default factory.
                if (sslCertificateFactory != null) {
                    schemeRegistry.register(new Scheme("https", sslCertificateFactory, 443));
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
        else {
            // Below SDK 8, https uses the library's default SSL socket factory.
            final org.apache.http.conn.ssl.SSLSocketFactory sf =
                    org.apache.http.conn.ssl.SSLSocketFactory.getSocketFactory();
            schemeRegistry.register(new Scheme("https", sf, 443));
        }

        // The thread-safe manager lets concurrent sendPostBytes calls share the single client.
        final ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
        retval = new DefaultHttpClient(cm, params);
        return retval;
    }

    /**
     * Method used to send POST request in byte arrays.
     */
    public static HttpResponseBean sendPostBytes(final String requestBytes, final byte[] buffer, final String url) {
        String message = "sendPostBytes request=" + requestBytes + " url=" + url + " size=" + buffer.length;
        // A null, empty or whitespace-only URL returns null without sending anything.
        if (url == null || "".equals(url.trim())) {
            return null;
        }
        HttpPost post = null;
        HttpResponse resp = null;

        InputStream content = null;
        try {
            post = new HttpPost(url);
            // Set the type of content being sent
            post.addHeader("Content-Type", "application/binary");

            // Actual entity setup.
            final ByteArrayEntity entity = new ByteArrayEntity(buffer);

            post.setEntity(entity);
            // Blocks for at most the 60-second timeouts; any failure from here on is logged and
            // the method returns null.
            resp = client.execute(post);
            HttpResponseBean bean = new HttpResponseBean();
            bean.setHeaders(resp.getAllHeaders());

            if (resp != null) {
                // The whole body is read into memory. A response without an entity makes
                // getEntity() null, so control goes to the catch block and null is returned.
                content = resp.getEntity().getContent();
                bean.setResponseByteArray(StreamUtils.readBytes(content));
            }
            bean.setResponseCode(resp.getStatusLine().getStatusCode());

            if (resp.getEntity() != null && resp.getEntity().getContentType() != null) {
                bean.setContentType(resp.getEntity().getContentType().getValue());
            }
            // Releases the connection back to the pool before the bean is returned.
            resp.getEntity().consumeContent();
            return bean;

        } catch (Exception e) {
            DebugLog.logWithThrowable(tag, "sendPostBytes exception url=" + url, e);
        } finally {
        	// Runs on every exit, so the connection is released even when an exception skipped the
        	// consume above.
        	if (resp != null && resp.getEntity() != null) {
        		try {
        			resp.getEntity().consumeContent();
        		} catch (IOException e) {
        			// ignore
        		}        		
        	}
        }
        // Reached only after an exception has been logged.
        return null;
    }

    /**
     * Checks what is the android sdk version.
     */
    private static int getSdkVersion() {
        // Stays 0 if reading SDK_INT throws, which selects the pre-SDK-8 SSL branch in
        // createClient.
        int sdkVersion = 0;
        try {
            sdkVersion = Build.VERSION.SDK_INT;
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return sdkVersion;
    }

}
