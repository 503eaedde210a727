/*
 * Runs the XCAP clients against an in-process HTTP server on a free loopback port, which keeps
 * each stored document and its Content-Type by raw request path. ETags are built from the path's
 * hash and a counter shared by all paths. Each test builds its client from config(), whose root
 * URI points at that server, then checks the status, ETag and body the client reports against what
 * the server holds. The handler also records the intended-identity header of the latest request.
 * While refusal is set, a PUT that passes the ETag check is answered 409 with that text.
 */
package com.brivavex.rcs.core.ims.protocol.xcap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.brasavik.rcs.core.RcsConfiguration;
import com.brivavex.rcs.core.ims.protocol.xcap.document.DocumentClient;
import com.brivavex.rcs.core.ims.protocol.xcap.presence.presrules.PresRulesClient;
import com.brivavex.rcs.core.ims.protocol.xcap.rlsservices.RlsServicesClient;
import com.brivavex.rcs.core.ims.protocol.xcap.xcaperror.XcapError;
import com.brivavex.rcs.core.ims.xml.policy.Rule;
import com.brivavex.rcs.core.ims.xml.policy.RuleSet;
import com.brivavex.rcs.core.ims.xml.policy.conditions.OtherIdentity;
import com.brivavex.rcs.core.ims.xml.presrules.SubscriptionHandling;
import com.brivavex.rcs.core.ims.xml.rls.RlsService;
import com.brivavex.rcs.core.ims.xml.rls.RlsServicesDocument;
import com.brivavex.rcs.core.utils.xml.XmlElements;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The XCAP clients against a small XCAP server on 127.0.0.1: documents by path, with ETags.
 */
public class XcapClientTest {

	/**
	 * Created and started fresh for each test in startServer and stopped in stopServer, so no
	 * document outlives a test.
	 */
	private HttpServer server;

	/**
	 * Keyed by the raw, still percent-encoded path; the value is the UTF-8 text of the last
	 * accepted PUT. An empty string still counts as a stored document to the handler.
	 */
	private final Map<String, String> documents = new HashMap<String, String>();

	/**
	 * The Content-Type each accepted PUT sent, replayed on a later GET of the same path.
	 */
	private final Map<String, String> contentTypes = new HashMap<String, String>();

	/**
	 * Null when the latest request carried no such header.
	 */
	private String lastIdentity;

	/**
	 * Pre-incremented on every accepted PUT to any path, so a path hashing to h has ETag "h-2"
	 * after the second store on the server.
	 */
	private int etags;

	/** An XCAP error document the server answers the next PUT with, or null. */
	private String refusal;

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system pick a free port; config() reads the real one back from
		// getAddress().
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The root context receives every path; handle is synchronized so the maps and the counter
		// are never updated by two requests at once.
		server.createContext("/", this::handle);
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getRawPath();
		lastIdentity = exchange.getRequestHeaders().getFirst("X-3GPP-Intended-Identity");
		// Null for a path never stored. The value includes the quotes, so the If-Match and
		// If-None-Match headers must match it quotes and all.
		String etag = documents.containsKey(path) ? "\"" + path.hashCode() + "-" + etags + "\"" : null;
		byte[] body = new byte[0];
		int status;
		if ("PUT".equals(exchange.getRequestMethod())) {
			String ifMatch = exchange.getRequestHeaders().getFirst("If-Match");
			// No If-Match means an unconditional write. A present but different value, or any
			// If-Match on an unstored path (etag is null), gets 412, checked before the refusal.
			if (ifMatch != null && !ifMatch.equals(etag)) {
				status = 412;
			} else if (refusal != null) {
				// The stored document and its ETag stay as they were.
				status = 409;
				body = refusal.getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "application/xcap-error+xml");
			} else {
				// 201 when the path is created, 200 when it is replaced; the pres-rules test
				// expects both in turn.
				status = documents.containsKey(path) ? 200 : 201;
				documents.put(path, new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
				contentTypes.put(path, exchange.getRequestHeaders().getFirst("Content-Type"));
				etag = "\"" + path.hashCode() + "-" + (++etags) + "\"";
			}
		} else if (!documents.containsKey(path)) {
			status = 404;
		} else if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
			status = 304;
		} else {
			status = 200;
			body = documents.get(path).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", contentTypes.get(path));
		}
		// No ETag goes with a 404, 409 or 412; a 200, 201 or 304 carries the current one.
		if (etag != null && status != 412 && status != 409) {
			exchange.getResponseHeaders().set("ETag", etag);
		}
		// In HttpServer a length of -1 means no body, whereas 0 would mean a chunked body of
		// unknown length.
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		// Closing the body stream completes the exchange.
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// read returns -1 at the end of the stream, which ends the loop.
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private RcsConfiguration config() {
		Map<String, String> parameters = new HashMap<String, String>();
		// The root includes the /xcap-root path segment, which is why every path asserted below
		// starts with it.
		parameters.put("APPLICATION/XDMS/XCAPRootURI", "http://127.0.0.1:" + server.getAddress().getPort() + "/xcap-root");
		// This identity is expected back in the identity header and, percent-encoded, in each
		// document path.
		parameters.put("APPLICATION/Private_User_Identity", "sip:+15550001@127.0.0.1");
		return new RcsConfiguration(parameters);
	}

	@Test
	public void rlsServicesAreStoredThenReadBackAndNotModifiedByEtag() throws IOException {
		RlsServicesClient client = new RlsServicesClient(config());
		RlsServicesDocument document = new RlsServicesDocument();
		RlsService service = new RlsService();
		service.setUri("sip:+15550001@127.0.0.1;pres-list=rcs");
		service.setResourceList("http://127.0.0.1/xcap-root/resource-lists/users/sip%3A%2B15550001%40127.0.0.1/index");
		service.getPackages().add("presence");
		document.getServices().add(service);

		// Nothing is stored yet, so the first store creates the document.
		XcapResponse<XcapError> stored = client.storeServices(document);
		assertEquals(201, stored.getStatusCode());
		// The user part is percent-encoded: ":" as %3A, "+" as %2B and "@" as %40.
		String path = "/xcap-root/rls-services/users/sip%3A%2B15550001%40127.0.0.1/index";
		assertEquals("application/rls-services+xml", contentTypes.get(path));
		assertEquals("sip:+15550001@127.0.0.1", lastIdentity);

		// A null ETag makes the fetch unconditional.
		XcapResponse<RlsServicesDocument> fetched = client.fetchServices(null);
		assertEquals(200, fetched.getStatusCode());
		// Equal because nothing was stored between the two calls.
		assertEquals(stored.getEtag(), fetched.getEtag());
		List<RlsService> services = fetched.getBody().getServices();
		assertEquals(1, services.size());
		assertEquals("[presence]", services.get(0).getPackages().toString());

		// The known ETag lets the server answer 304 Not Modified, which the client reports with no
		// body.
		XcapResponse<RlsServicesDocument> again = client.fetchServices(fetched.getEtag());
		assertEquals(304, again.getStatusCode());
		assertNull(again.getBody());

		// A refused store keeps the server's reason
		refusal = "<xcap-error xmlns=\"urn:ietf:params:xml:ns:xcap-error\"><uniqueness-failure phrase=\"taken\"/></xcap-error>";
		// The ETag check passes and the refusal is set, so the server answers 409 and the client
		// hands back the parsed error document.
		XcapResponse<XcapError> refused = client.storeServices(document);
		assertEquals(409, refused.getStatusCode());
		StringWriter reason = new StringWriter();
		XmlElements.writeDocument(refused.getBody(), reason);
		assertTrue(reason.toString().contains("uniqueness-failure phrase=\"taken\""));
	}

	/**
	 * The pres-rules document through the document client, as the presence user service stores and
	 * fetches it: stored whole, then replaced.
	 */
	@Test
	public void presRulesAreStoredAndReadBackThroughTheDocumentClient() throws IOException {
		// Used through the DocumentClient type.
		DocumentClient client = new PresRulesClient(config());
		RuleSet rules = new RuleSet();
		Rule rule = new Rule("wp_prs_unlisted");
		rule.getConditions().add(new OtherIdentity());
		rule.getActions().add(SubscriptionHandling.CONFIRM);
		rules.getRules().add(rule);

		// Nothing is stored under the pres-rules path yet.
		assertEquals(404, client.fetchRules(null).getStatusCode());
		assertEquals(201, client.storeRules(rules).getStatusCode());
		String path = "/xcap-root/org.openmobilealliance.pres-rules/users/sip%3A%2B15550001%40127.0.0.1/pres-rules";
		assertEquals("application/auth-policy+xml", contentTypes.get(path));
		assertTrue(documents.get(path).contains("other-identity"));

		XcapResponse<RuleSet> fetched = client.fetchRules(null);
		assertEquals(200, fetched.getStatusCode());
		assertEquals(1, fetched.getBody().getRules().size());

		// The same RuleSet is changed and stored again; the path now exists, so the server answers
		// 200.
		rules.getRules().add(new Rule("wp_prs_allow_own"));
		assertEquals(200, client.storeRules(rules).getStatusCode());
		assertEquals(2, client.fetchRules(null).getBody().getRules().size());
	}

	@Test
	public void emptyOrMissingServicesDocumentIsNotFound() throws IOException {
		RlsServicesClient client = new RlsServicesClient(config());
		assertEquals(404, client.fetchServices(null).getStatusCode());

		// Placed straight into the maps, bypassing the client. The server then answers 200 with no
		// body, and the client is expected to report that as 404 with a null body.
		documents.put("/xcap-root/rls-services/users/sip%3A%2B15550001%40127.0.0.1/index", "");
		contentTypes.put("/xcap-root/rls-services/users/sip%3A%2B15550001%40127.0.0.1/index", "application/rls-services+xml");
		XcapResponse<RlsServicesDocument> empty = client.fetchServices(null);
		assertEquals(404, empty.getStatusCode());
		assertTrue(empty.getBody() == null);
	}
}
