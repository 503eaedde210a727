/*
 * Drives the in-process network server over loopback the way a device would: raw SIP over TCP for
 * registration, routing and presence subscriptions, and HTTP for the configuration document and
 * the XCAP store. A fresh server is started before every test and stopped after it, so bindings
 * and stored documents never carry over from one test to the next. The Client inner class writes
 * hand-built SIP requests and parses the replies with SipMessage.read, while the http helpers set
 * the identity and If-Match headers the server checks. The presence test ties both sides together:
 * documents stored over HTTP decide which NOTIFY bodies the SIP clients then read.
 */
package host.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class NetworkServerTest {

    private NetworkServer server;

    @Before
    public void start() throws IOException {
        Properties p = new Properties();
        // Port 0 lets the operating system pick a free port for each listener, so the tests never
        // hard-code ports and read the bound ones back through getSipPort and getHttpBase.
        p.setProperty("sip.port", "0");
        p.setProperty("http.port", "0");
        p.setProperty("ping.tcp.port", "0");
        p.setProperty("stun.port", "0");
        // configurationIsBuiltForTheUser expects exactly this value to reappear as the ChatAuth
        // parm under the SERVICES characteristic of the served document.
        p.setProperty("config.APPLICATION/SERVICES/ChatAuth", "1");
        server = NetworkServer.start(NetworkServer.Settings.from(p, null));
    }

    @After
    public void stop() {
        // Stopping here gives every test a server of its own, so a registration or XCAP document
        // from one test can't answer a request in another.
        server.stop();
    }

    /** A SIP user agent on its own connection to the proxy */
    private final class Client implements AutoCloseable {
        final String user;
        final Socket socket;
        final InputStream in;
        int cseq;

        Client(String user) throws IOException {
            this.user = user;
            socket = new Socket("127.0.0.1", server.getSipPort());
            // A five-second read timeout turns a reply the proxy never sends into a
            // SocketTimeoutException instead of a hung test.
            socket.setSoTimeout(5000);
            in = new BufferedInputStream(socket.getInputStream());
        }

        /**
         * The address-of-record, with no port, used as From and as the To of a REGISTER; the
         * socket's port only appears in Via and Contact.
         */
        String uri() {
            return "sip:" + user + "@127.0.0.1";
        }

        /**
         * The concatenation is evaluated left to right, so ++cseq in the Via line runs first and
         * the later Call-ID and CSeq see the same new value. extra is inserted verbatim before
         * Content-Length, so it must be empty or end with CRLF, and Content-Length counts UTF-8
         * bytes rather than chars. The Contact carries the socket's local port with transport=tcp,
         * the address the proxy later routes requests to.
         */
        void send(String method, String requestUri, String to, String extra, String body) throws IOException {
            String text = method + " " + requestUri + " SIP/2.0\r\n"
                    + "Via: SIP/2.0/TCP 127.0.0.1:" + socket.getLocalPort() + ";branch=z9hG4bK" + user + (++cseq) + "\r\n"
                    + "Max-Forwards: 70\r\nFrom: <" + uri() + ">;tag=" + user + "\r\nTo: <" + to + ">\r\n"
                    + "Call-ID: " + user + cseq + "@127.0.0.1\r\nCSeq: " + cseq + " " + method + "\r\n"
                    + "Contact: <sip:" + user + "@127.0.0.1:" + socket.getLocalPort() + ";transport=tcp>\r\n" + extra
                    + "Content-Length: " + body.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + body;
            OutputStream out = socket.getOutputStream();
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        SipMessage read() throws IOException {
            // Every read goes through the one BufferedInputStream made in the constructor, so each
            // call continues where the previous message ended instead of starting on a fresh
            // stream.
            return SipMessage.read(in);
        }

        /**
         * Registers this user for 600 seconds and asserts that the 200 reply lists a Contact with
         * an expires parameter; requests to this user are routed only after this.
         */
        void register() throws IOException {
            send("REGISTER", "sip:127.0.0.1", uri(), "Expires: 600\r\n", "");
            SipMessage ok = read();
            assertEquals(200, ok.status);
            assertTrue(ok.header("Contact").contains(";expires="));
        }

        @Override
        public void close() throws IOException {
            // Closing the socket is also what ends this user's binding, which
            // bindingEndsWithItsConnection relies on.
            socket.close();
        }
    }

    @Test
    public void messageReachesTheRegisteredUser() throws Exception {
        try (Client alice = new Client("+15550001"); Client bob = new Client("+15550002")) {
            // before bob registers he is unknown
            alice.send("MESSAGE", "sip:+15550002@127.0.0.1", "sip:+15550002@127.0.0.1", "", "early");
            // The request is refused with 404 while neither client has registered.
            assertEquals(404, alice.read().status);

            alice.register();
            bob.register();
            // The request URI is a tel URI with visual separators and the To a plain one; the
            // assertions below show the proxy resolved it to the Contact bob registered, his
            // socket's port included.
            alice.send("MESSAGE", "tel:+1-555-0002", "tel:+15550002", "Content-Type: text/plain\r\n", "hello bob");
            SipMessage message = bob.read();
            assertEquals("MESSAGE", message.method);
            assertEquals("sip:+15550002@127.0.0.1:" + bob.socket.getLocalPort() + ";transport=tcp", message.requestUri);
            assertEquals("hello bob", new String(message.body, StandardCharsets.UTF_8));
            // One Via is alice's own and the second is the one the proxy added.
            assertEquals(2, message.headerValues("Via").size());

            // bob's answer goes back along the Via the proxy added
            SipMessage ok = message.response(200, "OK", "bobtag");
            // Written straight onto bob's socket; the proxy is left to pass it on to alice.
            bob.socket.getOutputStream().write(ok.toBytes());
            SipMessage answer = alice.read();
            assertEquals(200, answer.status);
            // Only alice's Via remains, so the proxy removed its own before forwarding the
            // response.
            assertEquals(1, answer.headerValues("Via").size());
        }
    }

    @Test
    public void bindingEndsWithItsConnection() throws Exception {
        try (Client alice = new Client("+15550001")) {
            alice.register();
            // Leaving this block closes bob's socket right after his registration succeeded.
            try (Client bob = new Client("+15550002")) {
                bob.register();
            }
            // until the proxy has seen his connection end
            String bob = "sip:+15550002@127.0.0.1";
            // Polls every 50 ms, at most 200 times (about ten seconds), and stops once lookup by
            // bob's user key and address returns null; running out of tries doesn't fail here,
            // only the status check below does.
            for (int i = 0; i < 200 && server.sip.lookup(SipMessage.userKey(bob), bob) != null; i++) {
                Thread.sleep(50);
            }
            alice.send("OPTIONS", bob, bob, "", "");
            // known, but no longer reachable
            assertEquals(480, alice.read().status);
        }
    }

    /**
     * The same request without an If-Match header.
     */
    private HttpURLConnection http(String method, String path, String identity, String body) throws IOException {
        return http(method, path, identity, body, null);
    }

    private HttpURLConnection http(String method, String path, String identity, String body, String ifMatch)
            throws IOException {
        // HttpURLConnection sends nothing until the body is written or the response is asked for,
        // so every header has to be set before the write below.
        HttpURLConnection c = (HttpURLConnection) new URL(server.getHttpBase() + path).openConnection();
        c.setRequestMethod(method);
        if (ifMatch != null) {
            c.setRequestProperty("If-Match", ifMatch);
        }
        if (identity != null) {
            // The tests pass this identity both with and without the sip: scheme, and the server
            // accepts either form for the owner.
            c.setRequestProperty("X-3GPP-Intended-Identity", identity);
        }
        if (body != null) {
            c.setDoOutput(true);
            // A path holding ~~ addresses a node inside a document, so the body is a single
            // element; every other PUT, the rls-services and pres-rules documents included, is
            // labelled as a resource-lists document.
            c.setRequestProperty("Content-Type", path.contains("~~") ? "application/xcap-el+xml" : "application/resource-lists+xml");
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        return c;
    }

    /**
     * getInputStream throws IOException on an error status, so this is only used where a
     * successful response is expected.
     */
    private static String text(HttpURLConnection c) throws IOException {
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void configurationIsBuiltForTheUser() throws Exception {
        // no number, no token: the loopback network cannot tell who asks
        assertEquals(511, http("GET", "/", null, null).getResponseCode());

        // The number arrives URL-encoded (%2B is the plus sign) with an empty Token, so the msisdn
        // alone tells the server who asks.
        String doc = text(http("GET", "/?vers=0&msisdn=%2B15550001&Token=&SMS_port=37273", null, null));
        assertTrue(doc.contains("<parm name=\"Public_User_Identity\" value=\"sip:+15550001@127.0.0.1\"/>"));
        assertTrue(doc.contains("<parm name=\"Address\" value=\"127.0.0.1:" + server.getSipPort() + "\"/>"));
        assertTrue(doc.contains("<parm name=\"XCAPRootURI\" value=\"" + server.getHttpBase() + "/xcap\"/>"));
        assertTrue(doc.matches("(?s).*<characteristic type=\"SERVICES\">\\s*<parm name=\"ChatAuth\" value=\"1\"/>.*"));
        // The regex has to match the whole document and captures the value of the token parm; were
        // the TOKEN characteristic missing, replaceAll would leave the entire document as the
        // token.
        String token = doc.replaceAll("(?s).*<characteristic type=\"TOKEN\">\\s*<parm name=\"token\" value=\"([^\"]*)\".*", "$1");

        // the token names the user; holding the current version gives the version alone
        String again = text(http("GET", "/?vers=0&Token=" + token, null, null));
        assertTrue(again.contains("sip:+15550001@127.0.0.1"));
        String current = text(http("GET", "/?vers=1&Token=" + token, null, null));
        assertTrue(current.contains("<characteristic type=\"VERS\">"));
        assertTrue(!current.contains("APPLICATION"));
    }

    @Test
    public void xcapDocumentStoredAndReadBack() throws Exception {
        String path = "/xcap/resource-lists/users/sip%3A%2B15550001%40127.0.0.1/index";
        String doc = "<resource-lists xmlns=\"urn:ietf:params:xml:ns:resource-lists\"><list name=\"rcs\"/></resource-lists>";
        // only the owner writes
        assertEquals(403, http("PUT", path, "sip:+15550002@127.0.0.1", doc).getResponseCode());
        // The owner written without the sip: scheme still passes the ownership check, and the
        // first PUT of a document answers 201.
        HttpURLConnection put = http("PUT", path, "+15550001@127.0.0.1", doc);
        assertEquals(201, put.getResponseCode());

        HttpURLConnection get = http("GET", path, "+15550001@127.0.0.1", null);
        assertEquals(doc, text(get));
        // Both responses carry the same ETag, so a GET reports the version the PUT created.
        assertEquals(put.getHeaderField("ETag"), get.getHeaderField("ETag"));

        // an entry added by node selector; the old entity tag is then stale
        String entry = path + "/~~/resource-lists/list%5B%40name=%22rcs%22%5D/entry%5B%40uri=%22sip%3A%2B15550002%40127.0.0.1%22%5D";
        // The If-Match ETag is still current at this point, so the conditional PUT succeeds and
        // the document gets a new ETag.
        HttpURLConnection add = http("PUT", entry, "sip:+15550001@127.0.0.1",
                "<entry xmlns=\"urn:ietf:params:xml:ns:resource-lists\" uri=\"sip:+15550002@127.0.0.1\"/>",
                put.getHeaderField("ETag"));
        assertEquals(201, add.getResponseCode());
        // The read needs no identity header, and the stored entry comes back without the xmlns
        // attribute it was sent with.
        assertTrue(text(http("GET", path, null, null)).contains("<entry uri=\"sip:+15550002@127.0.0.1\"/>"));
        // The same ETag is stale now because the add changed the document, so the conditional
        // DELETE fails with 412.
        assertEquals(412, http("DELETE", entry, "sip:+15550001@127.0.0.1", null, put.getHeaderField("ETag")).getResponseCode());
    }

    /**
     * Stores content under user (digits without the plus) as its owner, whose identity omits the
     * sip: scheme; any status below 300 passes, so creating and replacing a document both do.
     */
    private void store(String user, String auid, String doc, String content) throws IOException {
        String path = "/xcap/" + auid + "/users/sip%3A%2B" + user + "%40127.0.0.1/" + doc;
        assertTrue(http("PUT", path, "+" + user + "@127.0.0.1", content).getResponseCode() < 300);
    }

    @Test
    public void watcherWaitsUntilThePresentityAllowsIt() throws Exception {
        // Absolute prefix of the resource-lists documents; the rls-services and pres-rules
        // documents below refer to lists through it.
        String root = server.getHttpBase() + "/xcap/resource-lists/users/sip%3A%2B";
        // Both users get this document: an rcs list holding only bob and an empty granted list.
        String lists = "<resource-lists xmlns=\"urn:ietf:params:xml:ns:resource-lists\"><list name=\"rcs\">"
                + "<entry uri=\"sip:+15550002@127.0.0.1\"/></list><list name=\"granted\"/></resource-lists>";
        store("15550001", "resource-lists", "index", lists);
        store("15550002", "resource-lists", "index", lists);
        // Alice's list service: subscribing to her URI with pres-list=rcs means subscribing to
        // every entry of her rcs list, here only bob.
        store("15550001", "rls-services", "index", "<rls-services xmlns=\"urn:ietf:params:xml:ns:rls-services\">"
                + "<service uri=\"sip:+15550001@127.0.0.1;pres-list=rcs\"><resource-list>" + root
                + "15550001%40127.0.0.1/index/~~/resource-lists/list%5B@name=%22rcs%22%5D</resource-list></service></rls-services>");
        // Bob's rules hold anyone not otherwise matched for confirmation and allow members of his
        // granted list; since that list starts empty, alice is only pending at first.
        store("15550002", "org.openmobilealliance.pres-rules", "pres-rules",
                "<cr:ruleset xmlns:cr=\"urn:ietf:params:xml:ns:common-policy\" xmlns:ocp=\"urn:oma:xml:xdm:common-policy\""
                + " xmlns:pr=\"urn:ietf:params:xml:ns:pres-rules\">"
                + "<cr:rule id=\"unlisted\"><cr:conditions><ocp:other-identity/></cr:conditions>"
                + "<cr:actions><pr:sub-handling>confirm</pr:sub-handling></cr:actions></cr:rule>"
                + "<cr:rule id=\"granted\"><cr:conditions><ocp:external-list><ocp:entry anc=\"" + root
                + "15550002%40127.0.0.1/index/~~/resource-lists/list%5B@name=%22granted%22%5D\"/></ocp:external-list>"
                + "</cr:conditions><cr:actions><pr:sub-handling>allow</pr:sub-handling></cr:actions></cr:rule></cr:ruleset>");
        // Bob's permanent presence, whose entity the final NOTIFY to alice is checked for.
        store("15550002", "pidf-manipulation", "perm-presence", "<presence xmlns=\"urn:ietf:params:xml:ns:pidf\" entity=\"sip:+15550002@127.0.0.1\"/>");

        try (Client alice = new Client("+15550001"); Client bob = new Client("+15550002")) {
            // Bob watches his own watcher list; the 200 is followed by a NOTIFY that names no
            // watcher yet. The clients read NOTIFYs but never answer them.
            bob.send("SUBSCRIBE", bob.uri(), bob.uri(), "Event: presence.winfo\r\nExpires: 600\r\n", "");
            assertEquals(200, bob.read().status);
            assertTrue(!new String(bob.read().body, StandardCharsets.UTF_8).contains("<watcher "));

            // Alice subscribes to her list URI and gets a 200 and then a NOTIFY with bob pending,
            // while bob receives a watcher NOTIFY naming her as pending.
            alice.send("SUBSCRIBE", alice.uri() + ";pres-list=rcs", alice.uri() + ";pres-list=rcs",
                    "Event: presence\r\nExpires: 600\r\n", "");
            assertEquals(200, alice.read().status);
            assertTrue(new String(alice.read().body, StandardCharsets.UTF_8).contains("state=\"pending\""));
            assertTrue(new String(bob.read().body, StandardCharsets.UTF_8).contains("status=\"pending\">sip:+15550001@127.0.0.1<"));

            // bob grants alice: she gets his presence, he sees her active
            store("15550002", "resource-lists", "index/~~/resource-lists/list%5B@name=%22granted%22%5D/entry%5B@uri=%22sip:+15550001@127.0.0.1%22%5D",
                    "<entry xmlns=\"urn:ietf:params:xml:ns:resource-lists\" uri=\"sip:+15550001@127.0.0.1\"/>");
            SipMessage notify = alice.read();
            // The list NOTIFY is multipart/related: its resource entry is active and points by cid
            // at the part holding bob's presence.
            assertTrue(notify.header("Content-Type").startsWith("multipart/related"));
            String body = new String(notify.body, StandardCharsets.UTF_8);
            assertTrue(body.contains("state=\"active\" cid="));
            assertTrue(body.contains("entity=\"sip:+15550002@127.0.0.1\""));
            assertTrue(new String(bob.read().body, StandardCharsets.UTF_8).contains("status=\"active\""));
        }
    }
}
