/*
 * Checks HttpSender.sendPostBytes against a JDK HttpServer on loopback whose /referral handler
 * decodes the posted packet, records it along with whether its auth field matches the signature
 * expected for token-1, and replies with one URL per name requested. The handler runs on the
 * server's own thread, so the AtomicReferences carry what it saw over to the test thread. The
 * tests then compare the request as the server received it and decode the response bytes
 * HttpSender returned. A server is created before each test and stopped after it.
 */
package jibe.api.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import jibe.api.JibeApi;
import jibe.api.ping.RequestBuilder;
import jibe.api.response.HttpResponseBean;
import jibe.api.response.NameValue;
import jibe.common.data.codec.PacketCodec;
import jibe.common.data.codec.StringListCodec;
import jibe.common.data.model.Packet;
import jibe.common.util.SignatureUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpSenderTest {

    private HttpServer server;
    private String url;
    /** The request as the server read it, and whether its signature checked out. */
    private final AtomicReference<Packet> received = new AtomicReference<Packet>();
    private final AtomicReference<Boolean> signatureValid = new AtomicReference<Boolean>();

    @Before
    public void startServer() throws IOException {
        // signedWith and the tests read settings through JibeApi.getSettings(), so JibeApi is
        // initialised with the Robolectric application before each test.
        JibeApi.init(RuntimeEnvironment.getApplication());
        // Port 0 lets the system pick a free port and backlog 0 selects the system default; the
        // real port is read back into url once the server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers a referral request with one long url per name; the payload is large enough to
        // go compressed.
        server.createContext("/referral", exchange -> {
            Packet request = PacketCodec.deserialize(new DataInputStream(exchange.getRequestBody()));
            received.set(request);
            signatureValid.set(signedWith(request, "token-1"));
            List<String> urls = new ArrayList<String>();
            for (String name : StringListCodec.decodeStringList(request)) {
                // With 8000 x's each URL is longer than 8000 characters, so two names give a
                // payload of more than 16000 bytes.
                urls.add("http://127.0.0.1/r/" + name + "?" + "x".repeat(8000));
            }
            // The response keeps the request's user id, mobile type and request id and only swaps
            // the names for URLs.
            byte[] body = PacketCodec.serialize(StringListCodec.encodeStringList(request.getUserId(),
                    request.getMobileType(), urls, request.getRequestId()));
            // The length given is the exact body size, so the response goes out with a fixed
            // Content-Length.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/referral";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Recomputes the signature from the packet's app id, user id, nonce and timestamp together
     * with the token and the device key, then compares it with the auth field; a null auth never
     * equals it, and any exception while computing it also counts as no match.
     */
    private static boolean signedWith(Packet p, String token) {
        try {
            String expected = SignatureUtils.createSignature(p.getAppId(), String.valueOf(p.getUserId()),
                    String.valueOf(p.getNonce()), p.getTimestamp(), token, JibeApi.getSettings().getDeviceKey());
            return expected.equals(p.getAuth());
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void signedRequestIsSentAndItsResponseRead() throws IOException {
        // The NameValue's first value becomes the packet's app id, as asserted below, and its
        // second is the token the handler checks the signature against.
        Packet request = RequestBuilder.createReferralRequest(Arrays.asList("alice", "bob"),
                new NameValue("uuid-1", "token-1"));

        HttpResponseBean bean = HttpSender.sendPostBytes("referral", RequestBuilder.serialize(request), url);

        assertNotNull(bean);
        assertEquals(200, bean.getResponseCode());
        assertTrue(signatureValid.get());
        // The handler set this before answering, so it is in place once sendPostBytes has
        // returned.
        Packet sent = received.get();
        assertEquals("uuid-1", sent.getAppId());
        assertEquals(JibeApi.getSettings().getMobileKey(), sent.getParams().get("mk"));
        assertEquals("http://127.0.0.1:8080", sent.getParams().get("bu"));
        // The response bytes are decoded with the same codec the handler encoded them with.
        Packet response = PacketCodec.deserialize(new DataInputStream(new ByteArrayInputStream(bean.getResponseByteArray())));
        List<String> urls = StringListCodec.decodeStringList(response);
        assertEquals(2, urls.size());
        // The URLs come back in the order the names were sent, so the second one belongs to bob.
        assertTrue(urls.get(1).startsWith("http://127.0.0.1/r/bob?xxx"));
    }

    @Test
    public void failuresGiveNoResponseOrNoSignature() throws IOException {
        byte[] body = RequestBuilder.serialize(RequestBuilder.createReferralRequest(Arrays.asList("carol")));
        // no url, and nothing listening
        assertNull(HttpSender.sendPostBytes("referral", body, " "));
        assertNull(HttpSender.sendPostBytes("referral", body, "http://127.0.0.1:1/referral"));

        // without a token the request goes out unsigned
        Packet unsigned = RequestBuilder.createReferralRequest(Arrays.asList("carol"), new NameValue("uuid-2", null));
        HttpSender.sendPostBytes("referral", RequestBuilder.serialize(unsigned), url);
        // Only this third call reached the server, so received holds its packet and nothing from
        // the two failed calls.
        assertNull(received.get().getAuth());
        assertEquals("uuid-2", received.get().getAppId());
    }
}
