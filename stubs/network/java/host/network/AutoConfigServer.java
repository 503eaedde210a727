/*
 * Part of the stand-in for the operator's network (see NetworkServer): the auto-configuration
 * server at the root path (/), as the app's provisioning asks it (RCS HTTP auto-configuration). A
 * request names its user by a token the server gave before, by its number (msisdn) or by the
 * one-time code (OTP) of an earlier request; with none of these it needs the network's identity,
 * which this loopback network has not: 511. With acs.otp=true a number is first checked by a code
 * that the server puts in its SMS outbox (/sms/&lt;msisdn&gt;, for the host to deliver to the
 * device) under a session cookie. The answer is the user's configuration document
 * (wap-provisioningdoc): the operator's parameters of the settings file (config.*) and the user's
 * own: identities, a token, the jibe client id and token, and the addresses of this server's SIP
 * proxy, XCAP root and file-transfer content server. A request that already holds the current
 * version gets only the version characteristic.
 */
package host.network;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves configuration requests by picking one subscriber under the instance lock, which guards
 * the subscriber maps, the code sessions, the outbox and the client-id counter that handle,
 * handleOutbox and subscriber share. handle tries the query's OTP first, then a known Token, then
 * an msisdn. A subscriber is created once per msisdn, with two random hex secrets and the next
 * client id counting up from 1001, and is then found again by either its msisdn or its token.
 * document gathers the parameters as flat slash-separated paths in insertion order. render nests
 * those paths into characteristics, and write emits them as escaped XML. A code read from the
 * outbox is removed there, so a second GET returns an empty body.
 */
final class AutoConfigServer {

    private static final SecureRandom RANDOM = new SecureRandom();

    static final class Subscriber {
        final String msisdn;
        final String token;
        final long clientId;
        final String clientToken;

        Subscriber(String msisdn, String token, long clientId, String clientToken) {
            this.msisdn = msisdn;
            this.token = token;
            this.clientId = clientId;
            this.clientToken = clientToken;
        }
    }

    private final NetworkServer server;
    private final Map<String, Subscriber> byMsisdn = new HashMap<String, Subscriber>();
    private final Map<String, Subscriber> byToken = new HashMap<String, Subscriber>();
    /** One-time code sessions by cookie: msisdn, code */
    private final Map<String, String[]> sessions = new HashMap<String, String[]>();
    /** SMS waiting for delivery by msisdn: "port code" */
    private final Map<String, List<String>> outbox = new HashMap<String, List<String>>();
    private long lastClientId = 1000;

    AutoConfigServer(NetworkServer server) {
        this.server = server;
    }

    void handle(HttpExchange exchange) throws IOException {
        if (!"/".equals(exchange.getRequestURI().getPath())) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String cookie = sessionCookie(exchange.getRequestHeaders().getFirst("Cookie"));
        int status;
        String body = null;
        synchronized (this) {
            Subscriber subscriber = null;
            String otp = query.get("OTP");
            String token = query.get("Token");
            String msisdn = query.get("msisdn");
            if (otp != null) {
                String[] session = cookie == null ? null : sessions.get(cookie);
                if (session != null && session[1].equals(otp.trim())) {
                    sessions.remove(cookie);
                    subscriber = subscriber(session[0]);
                }
            } else if (token != null && byToken.containsKey(token)) {
                subscriber = byToken.get(token);
            } else if (msisdn != null && !msisdn.trim().isEmpty() && !server.settings.otp) {
                subscriber = subscriber(msisdn.trim());
            } else if (msisdn != null && !msisdn.trim().isEmpty()) {
                String session = newSecret();
                String code = String.format("%06d", RANDOM.nextInt(1000000));
                sessions.put(session, new String[] { msisdn.trim(), code });
                String port = query.getOrDefault("SMS_port", "0");
                outbox.computeIfAbsent(msisdn.trim(), k -> new ArrayList<String>()).add(port + " " + code);
                exchange.getResponseHeaders().add("Set-Cookie", "acs-session=" + session + "; Path=/");
            }
            if (subscriber != null) {
                status = 200;
                body = document(subscriber, query.get("vers"));
            } else if (otp != null) {
                status = 403;
            } else if (msisdn != null && !msisdn.trim().isEmpty()) {
                // the code is on its way; the answer holds no configuration
                status = 200;
            } else {
                status = 511;
            }
        }
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        if (body != null) {
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The SMS outbox: GET /sms/&lt;msisdn&gt; hands over, one a line, the SMS waiting for it */
    void handleOutbox(HttpExchange exchange) throws IOException {
        String msisdn = URLDecoder.decode(exchange.getRequestURI().getRawPath().substring("/sms/".length())
                .replace("+", "%2B"), StandardCharsets.UTF_8);
        List<String> messages;
        synchronized (this) {
            messages = outbox.remove(msisdn);
        }
        byte[] bytes = messages == null ? new byte[0] : (String.join("\n", messages) + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Subscriber subscriber(String msisdn) {
        Subscriber s = byMsisdn.get(msisdn);
        if (s == null) {
            s = new Subscriber(msisdn, newSecret(), ++lastClientId, newSecret());
            byMsisdn.put(msisdn, s);
            byToken.put(s.token, s);
        }
        return s;
    }

    private static String newSecret() {
        return Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE) + Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
    }

    private String document(Subscriber s, String vers) {
        NetworkServer.Settings settings = server.settings;
        Map<String, String> parms = new LinkedHashMap<String, String>();
        parms.put("VERS/version", String.valueOf(settings.configVersion));
        parms.put("VERS/validity", String.valueOf(settings.configValidity));
        if (!String.valueOf(settings.configVersion).equals(vers)) {
            parms.put("TOKEN/token", s.token);
            parms.put("TOKEN/validity", String.valueOf(settings.configValidity));
            parms.putAll(settings.config);
            String domain = settings.domain;
            parms.put("APPLICATION/Home_network_domain_name", domain);
            parms.put("APPLICATION/Private_User_Identity", s.msisdn + "@" + domain);
            parms.put("APPLICATION/Public_User_Identity_List/Public_User_Identity", "sip:" + s.msisdn + "@" + domain);
            parms.put("APPLICATION/LBO_P-CSCF_Address/Address", server.sip.sentBy());
            parms.put("APPLICATION/LBO_P-CSCF_Address/AddressType", "IPv4");
            parms.put("APPLICATION/XDMS/XCAPRootURI", server.getHttpBase() + XcapServer.ROOT);
            parms.put("APPLICATION/IM/ftHTTPCSURI", server.getHttpBase() + ContentServer.TRANSFER);
            parms.put("APPLICATION/IM/conf-fcty-uri", "sip:" + settings.conferenceFactory + "@" + domain);
            parms.put("CLIENT/id", String.valueOf(s.clientId));
            parms.put("CLIENT/token", s.clientToken);
        }
        return render(parms);
    }

    /**
     * Writes the parameters as nested characteristics: every part of a path but the last is a
     * characteristic type, the last the parm name.
     */
    static String render(Map<String, String> parms) {
        Map<String, Object> root = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, String> e : parms.entrySet()) {
            String[] path = e.getKey().split("/");
            Map<String, Object> node = root;
            for (int i = 0; i < path.length - 1; i++) {
                @SuppressWarnings("unchecked")
                Map<String, Object> child = (Map<String, Object>) node.computeIfAbsent("/" + path[i],
                        k -> new LinkedHashMap<String, Object>());
                node = child;
            }
            node.put(path[path.length - 1], e.getValue());
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<wap-provisioningdoc version=\"1.1\">\n");
        write(root, xml, "  ");
        return xml.append("</wap-provisioningdoc>\n").toString();
    }

    @SuppressWarnings("unchecked")
    private static void write(Map<String, Object> node, StringBuilder xml, String indent) {
        for (Map.Entry<String, Object> e : node.entrySet()) {
            if (e.getKey().startsWith("/")) {
                xml.append(indent).append("<characteristic type=\"").append(escape(e.getKey().substring(1))).append("\">\n");
                write((Map<String, Object>) e.getValue(), xml, indent + "  ");
                xml.append(indent).append("</characteristic>\n");
            } else {
                xml.append(indent).append("<parm name=\"").append(escape(e.getKey())).append("\" value=\"")
                        .append(escape((String) e.getValue())).append("\"/>\n");
            }
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                q.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static String sessionCookie(String header) {
        if (header != null) {
            for (String part : header.split(";")) {
                String p = part.trim();
                if (p.startsWith("acs-session=")) {
                    return p.substring("acs-session=".length());
                }
            }
        }
        return null;
    }
}
