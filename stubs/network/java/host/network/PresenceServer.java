/*
 * Part of the stand-in for the operator's network (see NetworkServer): the presence server with
 * its resource list server and watcher information. A user subscribes to a presence list of its
 * own ("sip:+1555@domain;pres-list=rcs", named by a service of its rls-services document); the
 * list's entries are resolved through the user's resource lists, each contact's presence is the
 * document it keeps in XCAP (pidf-manipulation, perm-presence), given only as far as that
 * contact's pres-rules allow the watcher: allow gives it, confirm leaves the watcher pending,
 * block terminates it (RFC 4745, RFC 5025, OMA common policy). NOTIFYs carry RLMI and PIDF in
 * multipart/related (RFC 4662). A user that subscribes to presence.winfo learns who watches it and
 * in which state (RFC 3857/3858). Every change of a document, subscription or connection is
 * re-evaluated and each subscriber whose state changed is notified.
 */
package host.network;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class PresenceServer {

    /** Subscription handling values of RFC 5025, ordered so that the larger one wins */
    static final int BLOCK = 0;
    static final int CONFIRM = 10;
    static final int POLITE_BLOCK = 20;
    static final int ALLOW = 30;
    /** The presentity keeps no rules: it is no presence user */
    static final int NO_RESOURCE = -1;

    private static final String[] PRES_RULES_AUIDS = { "org.openmobilealliance.pres-rules", "pres-rules" };

    static final class Subscription {
        String event;
        SipProxy.Connection connection;
        String callId;
        /** The subscriber's From header (with its tag) and URI */
        String from;
        String watcher;
        /** The To header of the SUBSCRIBE with the server's tag */
        String to;
        String resourceUri;
        String contact;
        String eventHeader;
        long expiresAt;
        int cseq;
        int version;
        String lastState;
    }

    private final NetworkServer server;
    private final Map<String, Subscription> subscriptions = new LinkedHashMap<String, Subscription>();
    private ScheduledExecutorService timer;

    PresenceServer(NetworkServer server) {
        this.server = server;
    }

    void start() {
        timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "network-presence");
            t.setDaemon(true);
            return t;
        });
        timer.scheduleWithFixedDelay(this::expire, 1, 1, TimeUnit.SECONDS);
    }

    void stop() {
        timer.shutdownNow();
    }

    synchronized void onSubscribe(SipProxy.Connection from, SipMessage request, String event) {
        String fromTag = SipMessage.param(request.header("From"), "tag");
        String toTag = SipMessage.param(request.header("To"), "tag");
        String key = request.header("Call-ID") + ";" + fromTag;
        String expiresHeader = request.header("Expires");
        int expires = Math.min(expiresHeader == null ? 3600 : Integer.parseInt(expiresHeader.trim()),
                server.settings.maxExpires);
        Subscription s = subscriptions.get(key);
        if (toTag != null) {
            if (s == null || !toTag.equals(SipMessage.param(s.to, "tag"))) {
                server.sip.reply(from, request, 481, "Subscription Does Not Exist");
                return;
            }
        } else {
            String watcher = SipMessage.uriOf(request.header("From"));
            String owner = SipMessage.userKey(request.requestUri);
            if (owner == null || !owner.equals(SipMessage.userKey(watcher))) {
                // a user subscribes to its own lists and watchers only
                server.sip.reply(from, request, 403, "Forbidden");
                return;
            }
            if ("presence".equals(event) && findService(request.requestUri) == null) {
                server.sip.reply(from, request, 404, "Not Found");
                return;
            }
            s = new Subscription();
            s.event = event;
            s.callId = request.header("Call-ID");
            s.from = request.header("From");
            s.watcher = watcher;
            s.to = request.header("To") + ";tag=" + SipProxy.newTag();
            s.resourceUri = request.requestUri;
            s.eventHeader = request.header("Event");
            subscriptions.put(key, s);
        }
        s.connection = from;
        s.contact = SipMessage.uriOf(request.header("Contact"));
        if (s.contact == null) {
            s.contact = s.watcher;
        }
        s.expiresAt = System.currentTimeMillis() + expires * 1000L;
        SipMessage ok = request.response(200, "OK", null);
        ok.setHeader("To", s.to);
        ok.addHeader("Expires", String.valueOf(expires));
        ok.addHeader("Contact", "<" + server.sip.ownUri() + ">");
        if ("presence".equals(event)) {
            ok.addHeader("Require", "eventlist");
        }
        server.sip.send(from, ok);
        if (expires == 0) {
            terminate(key, s, "timeout");
            refreshLocked();
        } else {
            // a refresh gets the full state again
            s.lastState = null;
            refreshLocked();
        }
    }

    /** A response to a NOTIFY of the server: a failure ends the subscription */
    synchronized void onResponse(SipMessage response) {
        if (response.status < 300) {
            return;
        }
        String callId = response.header("Call-ID");
        boolean removed = subscriptions.values().removeIf(s -> s.callId.equals(callId));
        if (removed) {
            refreshLocked();
        }
    }

    synchronized void onConnectionClosed(SipProxy.Connection c) {
        if (subscriptions.values().removeIf(s -> s.connection == c)) {
            refreshLocked();
        }
    }

    synchronized void refresh() {
        refreshLocked();
    }

    private void expire() {
        synchronized (this) {
            long now = System.currentTimeMillis();
            boolean changed = false;
            for (Iterator<Map.Entry<String, Subscription>> it = subscriptions.entrySet().iterator(); it.hasNext();) {
                Map.Entry<String, Subscription> e = it.next();
                if (e.getValue().expiresAt <= now) {
                    it.remove();
                    sendNotify(e.getValue(), "terminated;reason=timeout", null, null);
                    changed = true;
                }
            }
            if (changed) {
                refreshLocked();
            }
        }
    }

    private void terminate(String key, Subscription s, String reason) {
        subscriptions.remove(key);
        sendNotify(s, "terminated;reason=" + reason, null, null);
    }

    /** Sends to each subscriber whose state is no longer the one it was last told */
    private void refreshLocked() {
        for (Subscription s : new ArrayList<Subscription>(subscriptions.values())) {
            if ("presence".equals(s.event)) {
                List<String[]> states = listState(s);
                String state = String.valueOf(states.stream().map(a -> String.join("\u0000", a)).toList());
                if (!state.equals(s.lastState)) {
                    s.lastState = state;
                    notifyList(s, states);
                }
            } else {
                List<String[]> watchers = watchers(SipMessage.userKey(s.resourceUri));
                String state = String.valueOf(watchers.stream().map(a -> String.join("\u0000", a)).toList());
                if (!state.equals(s.lastState)) {
                    s.lastState = state;
                    notifyWatchers(s, watchers);
                }
            }
        }
    }

    /** @return the service of the list subscription's owner whose URI this is, or null */
    private Element findService(String listUri) {
        String owner = SipMessage.userKey(listUri);
        Document rls = server.xcap.document("rls-services", owner, "index");
        if (rls == null) {
            return null;
        }
        String list = SipMessage.uriParam(listUri, "pres-list");
        for (Element service : children(rls.getDocumentElement(), "service")) {
            String uri = service.getAttribute("uri");
            if (owner.equals(SipMessage.userKey(uri)) && String.valueOf(list).equals(String.valueOf(SipMessage.uriParam(uri, "pres-list")))) {
                return service;
            }
        }
        return null;
    }

    /** @return the URIs a list subscription covers, from its service's resource list */
    private List<String> resources(Subscription s) {
        List<String> out = new ArrayList<String>();
        Element service = findService(s.resourceUri);
        if (service == null) {
            return out;
        }
        Set<String> visited = new HashSet<String>();
        for (Element child : children(service, null)) {
            String name = XcapServer.localName(child);
            if ("resource-list".equals(name) && visited.add(child.getTextContent().trim())) {
                Element list = server.xcap.resolve(child.getTextContent().trim());
                if (list != null) {
                    server.xcap.collectEntries(list, visited, out);
                }
            } else if ("list".equals(name)) {
                server.xcap.collectEntries(child, visited, out);
            }
        }
        return out;
    }

    /**
     * @return for each resource of the list: uri, state (active, pending, terminated), reason
     *         and the presence document given, "" where there is none
     */
    private List<String[]> listState(Subscription s) {
        List<String[]> states = new ArrayList<String[]>();
        for (String uri : resources(s)) {
            String presentity = SipMessage.userKey(uri);
            int handling = presentity == null ? NO_RESOURCE : decide(presentity, s.watcher);
            if (handling == NO_RESOURCE) {
                states.add(new String[] { uri, "terminated", "noresource", "" });
            } else if (handling == BLOCK) {
                states.add(new String[] { uri, "terminated", "rejected", "" });
            } else if (handling == CONFIRM) {
                states.add(new String[] { uri, "pending", "", "" });
            } else {
                String pidf = handling == ALLOW ? server.xcap.content("pidf-manipulation", presentity, "perm-presence") : null;
                states.add(new String[] { uri, "active", "", pidf == null ? "" : pidf });
            }
        }
        return states;
    }

    /** @return for each watcher of the presentity: uri, status, event */
    private List<String[]> watchers(String presentity) {
        List<String[]> watchers = new ArrayList<String[]>();
        Set<String> seen = new HashSet<String>();
        for (Subscription s : subscriptions.values()) {
            if (!"presence".equals(s.event) || seen.contains(SipMessage.userKey(s.watcher))) {
                continue;
            }
            for (String uri : resources(s)) {
                if (presentity.equals(SipMessage.userKey(uri))) {
                    seen.add(SipMessage.userKey(s.watcher));
                    int handling = decide(presentity, s.watcher);
                    if (handling >= POLITE_BLOCK) {
                        watchers.add(new String[] { s.watcher, "active", "approved" });
                    } else if (handling == CONFIRM) {
                        watchers.add(new String[] { s.watcher, "pending", "subscribe" });
                    } else {
                        watchers.add(new String[] { s.watcher, "terminated", "rejected" });
                    }
                    break;
                }
            }
        }
        return watchers;
    }

    /**
     * Evaluates the presentity's pres-rules for the watcher: the largest sub-handling of the rules
     * whose conditions all hold; other-identity holds when no identity or external-list condition
     * of any rule names the watcher. When no rule holds, the watcher waits for the presentity
     * (confirm).
     */
    int decide(String presentity, String watcher) {
        Document rules = null;
        for (String auid : PRES_RULES_AUIDS) {
            if (rules == null) {
                rules = server.xcap.document(auid, presentity, "pres-rules");
            }
        }
        if (rules == null) {
            return NO_RESOURCE;
        }
        List<Element> ruleList = children(rules.getDocumentElement(), "rule");
        boolean named = false;
        for (Element rule : ruleList) {
            for (Element conditions : children(rule, "conditions")) {
                for (Element condition : children(conditions, null)) {
                    named |= namesWatcher(condition, watcher);
                }
            }
        }
        int result = -2;
        for (Element rule : ruleList) {
            boolean holds = true;
            for (Element conditions : children(rule, "conditions")) {
                for (Element condition : children(conditions, null)) {
                    String name = XcapServer.localName(condition);
                    holds &= "other-identity".equals(name) ? !named : namesWatcher(condition, watcher);
                }
            }
            if (holds) {
                for (Element actions : children(rule, "actions")) {
                    for (Element handling : children(actions, "sub-handling")) {
                        result = Math.max(result, handlingValue(handling.getTextContent().trim()));
                    }
                }
            }
        }
        return result == -2 ? CONFIRM : result;
    }

    private static int handlingValue(String text) {
        switch (text) {
        case "allow":
            return ALLOW;
        case "polite-block":
            return POLITE_BLOCK;
        case "confirm":
            return CONFIRM;
        default:
            return BLOCK;
        }
    }

    /** Whether an identity or external-list condition names the watcher */
    private boolean namesWatcher(Element condition, String watcher) {
        String name = XcapServer.localName(condition);
        String key = SipMessage.userKey(watcher);
        if ("identity".equals(name)) {
            for (Element one : children(condition, "one")) {
                if (key != null && key.equals(SipMessage.userKey(one.getAttribute("id")))) {
                    return true;
                }
            }
            for (Element many : children(condition, "many")) {
                String domain = many.getAttribute("domain");
                if (domain.isEmpty() || SipMessage.hostPort(watcher).equalsIgnoreCase(domain)) {
                    return true;
                }
            }
        } else if ("external-list".equals(name)) {
            for (Element entry : children(condition, "entry")) {
                Element list = server.xcap.resolve(entry.getAttribute("anc"));
                if (list != null) {
                    List<String> uris = new ArrayList<String>();
                    server.xcap.collectEntries(list, new HashSet<String>(), uris);
                    for (String uri : uris) {
                        if (key != null && key.equals(SipMessage.userKey(uri))) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private static List<Element> children(Element parent, String localName) {
        List<Element> out = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (localName == null || localName.equals(XcapServer.localName(n)))) {
                out.add((Element) n);
            }
        }
        return out;
    }

    private void notifyList(Subscription s, List<String[]> states) {
        String boundary = "boundary" + SipProxy.newTag();
        String host = server.settings.host;
        String rlmiId = "rlmi" + SipProxy.newTag() + "@" + host;
        StringBuilder rlmi = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
        rlmi.append("<list xmlns=\"urn:ietf:params:xml:ns:rlmi\" uri=\"").append(escape(s.resourceUri))
                .append("\" version=\"").append(s.version++).append("\" fullState=\"true\">\r\n");
        StringBuilder parts = new StringBuilder();
        for (String[] state : states) {
            String id = Integer.toHexString(state[0].hashCode());
            rlmi.append("<resource uri=\"").append(escape(state[0])).append("\"><instance id=\"").append(id)
                    .append("\" state=\"").append(state[1]).append('"');
            if (!state[2].isEmpty()) {
                rlmi.append(" reason=\"").append(state[2]).append('"');
            }
            if (!state[3].isEmpty()) {
                String cid = id + "." + SipProxy.newTag() + "@" + host;
                rlmi.append(" cid=\"").append(cid).append('"');
                parts.append("--").append(boundary).append("\r\nContent-Transfer-Encoding: binary\r\nContent-ID: <")
                        .append(cid).append(">\r\nContent-Type: application/pidf+xml\r\n\r\n").append(state[3])
                        .append("\r\n");
            }
            rlmi.append("/></resource>\r\n");
        }
        rlmi.append("</list>");
        String body = "--" + boundary + "\r\nContent-Transfer-Encoding: binary\r\nContent-ID: <" + rlmiId
                + ">\r\nContent-Type: application/rlmi+xml\r\n\r\n" + rlmi + "\r\n" + parts + "--" + boundary + "--\r\n";
        sendNotify(s, "active;expires=" + remaining(s),
                "multipart/related;type=\"application/rlmi+xml\";start=\"<" + rlmiId + ">\";boundary=\"" + boundary + "\"",
                body);
    }

    private void notifyWatchers(Subscription s, List<String[]> watchers) {
        String resource = s.resourceUri.split(";")[0];
        StringBuilder doc = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
        doc.append("<watcherinfo xmlns=\"urn:ietf:params:xml:ns:watcherinfo\" version=\"").append(s.version++)
                .append("\" state=\"full\">\r\n<watcher-list resource=\"").append(escape(resource))
                .append("\" package=\"presence\">\r\n");
        for (String[] w : watchers) {
            doc.append("<watcher id=\"").append(Integer.toHexString((w[0] + resource).hashCode())).append("\" event=\"")
                    .append(w[2]).append("\" status=\"").append(w[1]).append("\">").append(escape(w[0]))
                    .append("</watcher>\r\n");
        }
        doc.append("</watcher-list>\r\n</watcherinfo>");
        sendNotify(s, "active;expires=" + remaining(s), "application/watcherinfo+xml", doc.toString());
    }

    private static long remaining(Subscription s) {
        return Math.max(0, (s.expiresAt - System.currentTimeMillis() + 999) / 1000);
    }

    private void sendNotify(Subscription s, String subscriptionState, String contentType, String body) {
        SipMessage notify = SipMessage.request("NOTIFY", s.contact);
        notify.addHeader("Via", "SIP/2.0/TCP " + server.sip.sentBy() + ";branch=" + SipProxy.OWN_BRANCH + SipProxy.newTag());
        notify.addHeader("Max-Forwards", "70");
        notify.addHeader("From", s.to);
        notify.addHeader("To", s.from);
        notify.addHeader("Call-ID", s.callId);
        notify.addHeader("CSeq", (++s.cseq) + " NOTIFY");
        notify.addHeader("Contact", "<" + server.sip.ownUri() + ">");
        notify.addHeader("Event", s.eventHeader);
        notify.addHeader("Subscription-State", subscriptionState);
        if ("presence".equals(s.event)) {
            notify.addHeader("Require", "eventlist");
        }
        if (body != null) {
            notify.addHeader("Content-Type", contentType);
            notify.body = body.getBytes(StandardCharsets.UTF_8);
        }
        server.sip.send(s.connection, notify);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
