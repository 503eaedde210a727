/*
 * Tests the provisioning path against a one-shot HTTP server on a loopback socket.
 * ProvisioningHttp opens and authenticates a connection to the URL taken from the SDK state.
 * ConfigStore then parses the XML body into an RcsConfiguration, saves it and loads it back. The
 * server thread answers exactly one connection with whatever string is in response, so each test
 * sets response before connecting, and a second request needs the server restarted. Other tests
 * check how a 503 with Retry-After, a 403, an empty body and a document without a VERS
 * characteristic are handled.
 */
package st.jibe.sdk.rcs.provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.brasavik.rcs.core.RcsConfiguration;
import com.brivavex.rcs.core.validation.CharacteristicValidationException;

import org.apache.http.client.HttpResponseException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import st.jibe.sdk.state.SdkState;

@RunWith(RobolectricTestRunner.class)
public class ConfigStoreTest {

    /**
     * A minimal provisioning document. VERS gives version 3 and validity 86400, which the first
     * test reads back through getVersion and getVersionState, and APPLICATION carries the domain
     * read back through getImsConfig.
     */
    private static final String DOCUMENT = "<?xml version=\"1.0\"?><wap-provisioningdoc version=\"1.1\">"
            + "<characteristic type=\"VERS\"><parm name=\"version\" value=\"3\"/><parm name=\"validity\" value=\"86400\"/></characteristic>"
            + "<characteristic type=\"APPLICATION\"><parm name=\"Home_network_domain_name\" value=\"example.net\"/>"
            + "<characteristic type=\"IM\"><parm name=\"ftThumb\" value=\"1\"/></characteristic></characteristic>"
            + "</wap-provisioningdoc>";

    private ServerSocket server;

    /**
     * volatile because the test thread sets it after the server thread has started, and the server
     * thread reads it only once a request has arrived.
     */
    private volatile String response;

    @Before
    public void startServer() throws Exception {
        // Port 0 picks a free port and backlog 1 queues a single connection. The 5000 ms timeouts
        // on accept and on reads keep a missing or silent client from blocking the thread forever.
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        server.setSoTimeout(5000);
        Thread thread = new Thread(() -> {
            try (Socket socket = server.accept()) {
                socket.setSoTimeout(5000);
                InputStream in = socket.getInputStream();
                // Read the request head up to the empty line.
                int matched = 0;
                // Counts consecutive CR or LF bytes, and any other byte resets the count to 0.
                // Four in a row is the CRLF CRLF that ends the request head; for example, a head
                // ending "Host: x\r\n\r\n" reaches 4 on its last byte. End of stream also leaves
                // the loop, and the response is still written. A request body, if any, is left
                // unread.
                while (matched < 4) {
                    int c = in.read();
                    if (c < 0) {
                        break;
                    }
                    matched = (c == '\r' || c == '\n') ? matched + 1 : 0;
                }
                OutputStream out = socket.getOutputStream();
                out.write(response.getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (Exception ignored) {
            }
        });
        // Daemon, so a thread still waiting in accept cannot keep the JVM alive after the tests.
        thread.setDaemon(true);
        thread.start();
    }

    @After
    public void stopServer() throws Exception {
        // Closing the socket also makes a pending accept throw, which ends a server thread that
        // never got a request.
        server.close();
    }

    private String serverUrl() {
        return "http://127.0.0.1:" + server.getLocalPort() + "/config";
    }

    @Test
    public void storesTheDocumentFetchedFromTheServerInTheSettings() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The server URL is committed to jibe_sdk_state before SdkState.init, so that getConfigUrl
        // below returns this server's address.
        context.getSharedPreferences("jibe_sdk_state", Context.MODE_PRIVATE).edit()
                .putString("serverUrl", serverUrl()).commit();
        SdkState.init(context);
        byte[] body = DOCUMENT.getBytes(StandardCharsets.UTF_8);
        // Content-Length is the byte count of the UTF-8 body, which equals its character count
        // because the document is ASCII. Connection: close matches a server that answers once and
        // closes.
        response = "HTTP/1.1 200 OK\r\nContent-Type: text/xml\r\nSet-Cookie: session=abc; Path=/\r\nContent-Length: "
                + body.length + "\r\nConnection: close\r\n\r\n" + DOCUMENT;

        HttpURLConnection conn = ProvisioningHttp.openConnection(ProvisioningHttp.getConfigUrl(context));
        ProvisioningHttp.authenticate(conn);
        // The session value comes from Set-Cookie, so "session=abc; Path=/" yields abc.
        assertEquals("abc", ProvisioningHttp.extractCookie(conn).getValue());
        RcsConfiguration fetched = ConfigStore.parse(conn.getInputStream());

        ConfigStore store = new ConfigStore(context);
        // A store with nothing saved loads a configuration of version 0 rather than null.
        assertEquals(0, store.load().getVersion());
        store.save(fetched);
        RcsConfiguration loaded = store.load();
        assertEquals(3, loaded.getVersion());
        assertEquals(86400, loaded.getVersionState());
        // A saved document with both VERS and APPLICATION loads back as a FULL configuration.
        assertEquals(RcsConfiguration.ConfigType.FULL, loaded.getType());
        assertEquals("example.net", loaded.getImsConfig().getDomain());
    }

    @Test
    public void busyServerAsksForARetryAndOtherStatusesFail() throws Exception {
        // authenticate turns a 503 into an RcsException carrying event code 40104, with the
        // Retry-After seconds, 120, as its info.
        response = "HTTP/1.1 503 Busy\r\nRetry-After: 120\r\nContent-Length: 0\r\nConnection: close\r\n\r\n";
        try {
            ProvisioningHttp.authenticate(ProvisioningHttp.openConnection(serverUrl()));
            fail();
        } catch (RcsException e) {
            assertEquals(40104, e.getEventCode());
            assertEquals(120, e.getInfo());
        }
        // The server thread answers only once, so it is restarted on a new port before the second
        // request; serverUrl reads the new port.
        stopServer();
        startServer();
        // A failing status other than 503, here 403, comes out as HttpResponseException with that
        // status code instead of RcsException.
        response = "HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\nConnection: close\r\n\r\n";
        try {
            ProvisioningHttp.authenticate(ProvisioningHttp.openConnection(serverUrl()));
            fail();
        } catch (HttpResponseException e) {
            assertEquals(403, e.getStatusCode());
        }
    }

    @Test
    public void emptyAnswerHasNoConfigurationAndADocumentWithoutVersionIsRefused() throws Exception {
        // An empty stream parses to null, not to an empty configuration.
        assertNull(ConfigStore.parse(new ByteArrayInputStream(new byte[0])));
        try {
            // A document without VERS is refused with CharacteristicValidationException whose
            // message names VERS.
            ConfigStore.parse(new ByteArrayInputStream(
                    "<wap-provisioningdoc><characteristic type=\"APPLICATION\"/></wap-provisioningdoc>".getBytes(StandardCharsets.UTF_8)));
            fail();
        } catch (CharacteristicValidationException expected) {
            assertTrue(expected.getMessage().contains("VERS"));
        }
    }
}
