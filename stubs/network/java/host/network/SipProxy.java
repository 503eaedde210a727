/*
 * Part of the stand-in for the operator's network (see NetworkServer): the SIP registrar and
 * proxy over TCP. A client keeps one connection to it (its outbound proxy); REGISTER binds the
 * user's contact to that connection for the expiry asked (capped by max.expires), and every other
 * request is routed, as a stateless proxy (RFC 3261 section 16.11), to the connection of the user
 * its Request-URI names: OPTIONS, MESSAGE, INVITE/ACK/BYE/CANCEL and in-dialog requests alike.
 * Responses go back along the Via that the proxy added. SUBSCRIBE for presence and watcher info
 * goes to the presence server, requests to the conference factory and conferences to the focus;
 * OPTIONS to the server itself is answered here.
 */
package host.network;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A single-hop registrar and stateless proxy. Each TCP connection gets a reader thread that hands
 * requests to onRequest and responses to onResponse. Bindings made by register tie a user key to
 * the connection it registered on, and forward looks them up by the Request-URI. A Via carrying
 * the branch and cid sends the response back to the origin connection. Bindings of a connection
 * are dropped once it closes.
 */
final class SipProxy {

    /** Branch prefix of the requests the server itself sends (NOTIFY) */
    static final String OWN_BRANCH = "z9hG4bKsrv";

    private static final SecureRandom RANDOM = new SecureRandom();

    /** A client's connection; writes are serialised */
    final class Connection {
        final long id;
        private final Socket socket;
        private final OutputStream out;

        Connection(long id, Socket socket) throws IOException {
            this.id = id;
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        synchronized void send(SipMessage message) throws IOException {
            out.write(message.toBytes());
            out.flush();
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // closed already
            }
        }
    }

    /** A registered contact of a user, reached over the connection it registered on */
    static final class Binding {
        final String aor;
        final String contact;
        final Connection connection;
        final long expiresAt;

        Binding(String aor, String contact, Connection connection, long expiresAt) {
            this.aor = aor;
            this.contact = contact;
            this.connection = connection;
            this.expiresAt = expiresAt;
        }
    }

    private final NetworkServer server;
    private final InetAddress address;
    private ServerSocket listener;
    private volatile boolean running;
    private final AtomicLong ids = new AtomicLong();
    private final Map<Long, Connection> connections = new ConcurrentHashMap<Long, Connection>();
    /** Bindings by user key; guarded by itself */
    private final Map<String, List<Binding>> bindings = new ConcurrentHashMap<String, List<Binding>>();
    /** Users that have registered once: offline (480) rather than unknown (404) */
    private final Set<String> knownUsers = ConcurrentHashMap.newKeySet();

    SipProxy(NetworkServer server, InetAddress address) {
        this.server = server;
        this.address = address;
    }

    void start() throws IOException {
        listener = new ServerSocket();
        listener.bind(new InetSocketAddress(address, server.settings.sipPort));
        running = true;
        Thread accept = new Thread(this::acceptLoop, "network-sip-accept");
        accept.setDaemon(true);
        accept.start();
    }

    void stop() {
        running = false;
        try {
            listener.close();
        } catch (IOException e) {
            // closed already
        }
        for (Connection c : connections.values()) {
            c.close();
        }
    }

    int getPort() {
        return listener.getLocalPort();
    }

    /** @return the proxy's own address as host:port */
    String sentBy() {
        return server.settings.host + ":" + getPort();
    }

    String ownUri() {
        return "sip:" + sentBy() + ";transport=tcp";
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket socket = listener.accept();
                socket.setTcpNoDelay(true);
                Connection c = new Connection(ids.incrementAndGet(), socket);
                connections.put(c.id, c);
                Thread reader = new Thread(() -> readLoop(c), "network-sip-" + c.id);
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                if (running) {
                    server.log("SIP accept failed: " + e);
                }
            }
        }
    }

    private void readLoop(Connection c) {
        try (InputStream in = new BufferedInputStream(c.socket.getInputStream())) {
            SipMessage message;
            while ((message = SipMessage.read(in)) != null) {
                server.log("SIP <<< " + c.id + "\n" + message);
                try {
                    if (message.isRequest()) {
                        onRequest(c, message);
                    } else {
                        onResponse(message);
                    }
                } catch (RuntimeException e) {
                    server.log("SIP message not handled: " + e);
                }
            }
        } catch (IOException e) {
            // the connection is gone
        } finally {
            connections.remove(c.id);
            c.close();
            dropBindings(c);
            server.presence.onConnectionClosed(c);
        }
    }

    void send(Connection c, SipMessage message) {
        try {
            server.log("SIP >>> " + c.id + "\n" + message);
            c.send(message);
        } catch (IOException e) {
            server.log("SIP send failed on " + c.id + ": " + e);
        }
    }

    void reply(Connection c, SipMessage request, int code, String reason) {
        if (!"ACK".equals(request.method)) {
            send(c, request.response(code, reason, newTag()));
        }
    }

    static String newTag() {
        return Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
    }

    private void onRequest(Connection from, SipMessage request) {
        if ("REGISTER".equals(request.method)) {
            register(from, request);
            return;
        }
        String maxForwards = request.header("Max-Forwards");
        int hops = maxForwards == null ? 70 : Integer.parseInt(maxForwards.trim());
        if (hops <= 0) {
            reply(from, request, 483, "Too Many Hops");
            return;
        }
        request.setHeader("Max-Forwards", String.valueOf(hops - 1));
        while (isOwn(request.topHeader("Route"))) {
            request.popHeader("Route");
        }
        if ("SUBSCRIBE".equals(request.method)) {
            String event = eventPackage(request);
            if ("presence".equals(event) || "presence.winfo".equals(event)) {
                server.presence.onSubscribe(from, request, event);
                return;
            }
        }
        String key = SipMessage.userKey(request.requestUri);
        if (key != null && server.focus.owns(key)) {
            server.focus.onRequest(from, request);
            return;
        }
        if (key == null) {
            // addressed to the server itself
            if ("OPTIONS".equals(request.method)) {
                SipMessage ok = request.response(200, "OK", newTag());
                ok.addHeader("Allow", "INVITE, ACK, CANCEL, BYE, OPTIONS, MESSAGE, REGISTER, SUBSCRIBE, NOTIFY");
                send(from, ok);
            } else {
                reply(from, request, 404, "Not Found");
            }
            return;
        }
        Binding target = lookup(key, request.requestUri);
        if (target == null) {
            if (knownUsers.contains(key)) {
                reply(from, request, 480, "Temporarily Unavailable");
            } else {
                reply(from, request, 404, "Not Found");
            }
            return;
        }
        forward(from, request, target);
    }

    static String eventPackage(SipMessage request) {
        String event = request.header("Event");
        if (event == null) {
            return null;
        }
        int semi = event.indexOf(';');
        return (semi < 0 ? event : event.substring(0, semi)).trim().toLowerCase(Locale.ROOT);
    }

    private boolean isOwn(String route) {
        if (route == null) {
            return false;
        }
        String hostPort = SipMessage.hostPort(SipMessage.uriOf(route));
        return hostPort.equals(sentBy()) || hostPort.equals(server.settings.host)
                || hostPort.equals(server.settings.domain);
    }

    private void forward(Connection from, SipMessage request, Binding target) {
        if (!sameContact(request.requestUri, target.contact)) {
            request.requestUri = target.contact;
        }
        if ("INVITE".equals(request.method) || "SUBSCRIBE".equals(request.method) || "REFER".equals(request.method)) {
            if (request.header("To") != null && SipMessage.param(request.header("To"), "tag") == null) {
                request.pushHeader("Record-Route", "<" + ownUri() + ";lr>");
            }
        }
        request.pushHeader("Via", "SIP/2.0/TCP " + sentBy() + ";branch=" + branchFor(request) + ";cid=" + from.id);
        send(target.connection, request);
    }

    /**
     * The branch of a forwarded request, made from the branch and sent-by of the Via it came
     * with: a CANCEL, or the ACK of a failed INVITE, gets the branch of its INVITE.
     */
    private static String branchFor(SipMessage request) {
        String via = request.topHeader("Via");
        String seed = via == null ? newTag() : SipMessage.param(via, "branch") + via.split(";")[0];
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(seed.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder("z9hG4bKp");
            for (int i = 0; i < 8; i++) {
                hex.append(String.format("%02x", digest[i]));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void onResponse(SipMessage response) {
        String via = response.topHeader("Via");
        if (via == null || !SipMessage.hostPort("sip:" + via.substring(via.indexOf(' ') + 1).trim()).equals(sentBy())) {
            return;
        }
        String branch = SipMessage.param(via, "branch");
        if (branch != null && branch.startsWith(OWN_BRANCH)) {
            server.presence.onResponse(response);
            return;
        }
        if (branch != null && branch.startsWith(ConferenceFocus.BRANCH)) {
            server.focus.onResponse(response);
            return;
        }
        String cid = SipMessage.param(via, "cid");
        response.popHeader("Via");
        Connection origin = cid == null ? null : connections.get(Long.valueOf(cid));
        if (origin != null) {
            send(origin, response);
        }
    }

    private void register(Connection from, SipMessage request) {
        String aor = SipMessage.uriOf(request.header("To"));
        String key = SipMessage.userKey(aor);
        if (key == null) {
            reply(from, request, 404, "Not Found");
            return;
        }
        String expiresHeader = request.header("Expires");
        int defaultExpires = expiresHeader == null ? 3600 : Integer.parseInt(expiresHeader.trim());
        List<String> contacts = request.headerValues("Contact");
        long now = System.currentTimeMillis();
        synchronized (bindings) {
            List<Binding> list = bindings.computeIfAbsent(key, k -> new ArrayList<Binding>());
            // A "*" Contact takes effect only when it is the sole Contact. Beside other contacts
            // it is skipped and the rest are bound, whereas RFC 3261 section 10.3 answers 400 in
            // that case.
            if (contacts.size() == 1 && contacts.get(0).equals("*")) {
                if (defaultExpires != 0) {
                    reply(from, request, 400, "Bad Request");
                    return;
                }
                list.clear();
            }
            for (String contact : contacts) {
                if (contact.equals("*")) {
                    continue;
                }
                String uri = SipMessage.uriOf(contact);
                String param = SipMessage.param(contact, "expires");
                int expires = Math.min(param == null ? defaultExpires : Integer.parseInt(param), server.settings.maxExpires);
                // Each contact replaces any binding with the same user, host and port. Call-ID and
                // CSeq are not compared, so an older REGISTER arriving late still overwrites a
                // newer one, unlike the ordering check in RFC 3261 section 10.3.
                for (Iterator<Binding> it = list.iterator(); it.hasNext();) {
                    if (sameContact(it.next().contact, uri)) {
                        it.remove();
                    }
                }
                if (expires > 0) {
                    list.add(new Binding(aor, uri, from, now + expires * 1000L));
                }
            }
            knownUsers.add(key);
            SipMessage ok = request.response(200, "OK", newTag());
            for (Binding b : list) {
                if (b.expiresAt > now) {
                    ok.addHeader("Contact", "<" + b.contact + ">;expires=" + (b.expiresAt - now + 999) / 1000);
                }
            }
            ok.addHeader("P-Associated-URI", "<" + aor + ">");
            send(from, ok);
        }
    }

    /**
     * @return the user's binding whose contact the URI is (a request within a dialog), else the
     *         one registered last; null when the user has none in force
     */
    Binding lookup(String key, String requestUri) {
        long now = System.currentTimeMillis();
        synchronized (bindings) {
            List<Binding> list = bindings.get(key);
            if (list == null) {
                return null;
            }
            list.removeIf(b -> b.expiresAt <= now);
            for (Binding b : list) {
                if (sameContact(b.contact, requestUri)) {
                    return b;
                }
            }
            return list.isEmpty() ? null : list.get(list.size() - 1);
        }
    }

    private void dropBindings(Connection c) {
        synchronized (bindings) {
            for (List<Binding> list : bindings.values()) {
                list.removeIf(b -> b.connection == c);
            }
        }
    }

    /** Two contacts are the same when user, host and port are */
    private static boolean sameContact(String a, String b) {
        return SipMessage.hostPort(a).equalsIgnoreCase(SipMessage.hostPort(b))
                && String.valueOf(SipMessage.userKey(a)).equals(String.valueOf(SipMessage.userKey(b)));
    }
}
