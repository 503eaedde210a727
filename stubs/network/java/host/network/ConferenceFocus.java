/*
 * Part of the stand-in for the operator's network (see NetworkServer): it stands in for the
 * operator's conference focus of group chats. An INVITE to the conference factory URI (the
 * conference.factory setting, given to the app as APPLICATION/IM/conf-fcty-uri) with an MSRP offer
 * and a resource list opens a conference: the creator gets a conference URI (Contact ;isfocus),
 * the listed users are invited from it, referred by the creator (Referred-By), and every MSRP
 * SEND of a member goes on to the other connected members. A REFER to a conference invites the
 * user it refers to. A SUBSCRIBE to the conference event package gets the members as
 * conference-info NOTIFYs, full state each time they change. BYE ends a member's part.
 */
package host.network;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs group chats by routing each SIP request through the dialogs map, keyed by Call-ID, to a
 * Member or Watcher; its methods run under the focus's own lock. create first dials the creator's
 * offered MSRP path and only then answers and invites the listed users. Each invitee gets its own
 * one-slot listener. On the invitee's final answer, onResponse sends the ACK and waits up to ten
 * seconds on a daemon thread for the invitee to connect. A reader thread per member parses MSRP
 * frames, answers each SEND and passes it on to the other connected members from a copy of the
 * list taken under the lock. Every join, status change or leave sends all watchers a full-state
 * NOTIFY.
 */
final class ConferenceFocus {

    /** Branch prefix of the requests the focus sends; their responses come back here */
    static final String BRANCH = "z9hG4bKconf";

    private static final Pattern ENTRY = Pattern.compile("<entry\\s[^>]*uri=\"([^\"]+)\"");

    private static final Pattern PATH = Pattern.compile("a=path:(\\S+)");

    /** A member of a conference: its SIP dialog with the focus and its MSRP connection */
    private final class Member {
        final Conference conference;
        final String uri;
        final String callId;
        String from;
        String to;
        SipProxy.Connection connection;
        String contact;
        String status = "pending";
        String remotePath;
        String localPath;
        ServerSocket listener;
        volatile Socket socket;
        OutputStream out;

        Member(Conference conference, String uri, String callId) {
            this.conference = conference;
            this.uri = uri;
            this.callId = callId;
        }

        synchronized void write(byte[] frame) throws IOException {
            out.write(frame);
            out.flush();
        }

        void close() {
            try {
                if (listener != null) {
                    listener.close();
                }
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                // closed already
            }
        }
    }

    /** A watcher of a conference's members */
    private static final class Watcher {
        String callId;
        String from;
        String to;
        String contact;
        String event;
        SipProxy.Connection connection;
        int cseq;
    }

    private static final class Conference {
        String uri;
        String subject;
        String contributionId;
        int version;
        final List<Member> members = new ArrayList<Member>();
        final List<Watcher> watchers = new ArrayList<Watcher>();
    }

    private final NetworkServer server;
    /** Conferences by the user key of their URI */
    private final Map<String, Conference> conferences = new ConcurrentHashMap<String, Conference>();
    /** Members and watchers by the Call-ID of their dialog */
    private final Map<String, Object> dialogs = new ConcurrentHashMap<String, Object>();

    ConferenceFocus(NetworkServer server) {
        this.server = server;
    }

    /** @return true for a request to the factory or to a conference */
    boolean owns(String key) {
        return key.equals(server.settings.conferenceFactory) || conferences.containsKey(key);
    }

    synchronized void onRequest(SipProxy.Connection from, SipMessage request) {
        Object dialog = dialogs.get(String.valueOf(request.header("Call-ID")));
        if ("ACK".equals(request.method)) {
            return;
        } else if ("INVITE".equals(request.method) && dialog == null
                && SipMessage.userKey(request.requestUri).equals(server.settings.conferenceFactory)) {
            create(from, request);
        } else if ("SUBSCRIBE".equals(request.method) && "conference".equals(SipProxy.eventPackage(request))) {
            subscribe(from, request, dialog instanceof Watcher ? (Watcher) dialog : null);
        } else if ("REFER".equals(request.method) && conferences.containsKey(SipMessage.userKey(request.requestUri))) {
            // a member refers another user to the conference
            server.sip.reply(from, request, 202, "Accepted");
            invite(conferences.get(SipMessage.userKey(request.requestUri)), SipMessage.uriOf(request.header("Refer-To")));
        } else if ("BYE".equals(request.method) && dialog instanceof Member) {
            server.sip.reply(from, request, 200, "OK");
            leave((Member) dialog);
        } else {
            server.sip.reply(from, request, dialog == null ? 481 : 501, dialog == null ? "Call/Transaction Does Not Exist" : "Not Implemented");
        }
    }

    private void create(SipProxy.Connection from, SipMessage invite) {
        String body = new String(invite.body, StandardCharsets.UTF_8);
        Matcher path = PATH.matcher(body);
        if (!path.find()) {
            server.sip.reply(from, invite, 488, "Not Acceptable Here");
            return;
        }
        Conference conference = new Conference();
        String key = "conf-" + SipProxy.newTag();
        conference.uri = "sip:" + key + "@" + server.settings.domain;
        conference.subject = invite.header("Subject");
        conference.contributionId = invite.header("Contribution-ID");
        Member creator = new Member(conference, SipMessage.uriOf(invite.header("From")), invite.header("Call-ID"));
        creator.from = invite.header("To") + ";tag=" + SipProxy.newTag();
        creator.to = invite.header("From");
        creator.connection = from;
        creator.remotePath = path.group(1);
        try {
            // the creator offered to listen: the focus connects
            String authority = creator.remotePath.substring(creator.remotePath.indexOf("://") + 3);
            authority = authority.substring(0, authority.indexOf('/'));
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(authority.substring(0, authority.lastIndexOf(':')),
                    Integer.parseInt(authority.substring(authority.lastIndexOf(':') + 1))), 5000);
            creator.localPath = "msrp://" + server.settings.host + ":" + socket.getLocalPort() + "/" + SipProxy.newTag() + ";tcp";
            open(creator, socket);
        } catch (IOException | RuntimeException e) {
            server.sip.reply(from, invite, 488, "Not Acceptable Here");
            return;
        }
        creator.status = "connected";
        conferences.put(key, conference);
        conference.members.add(creator);
        dialogs.put(creator.callId, creator);
        SipMessage ok = invite.response(200, "OK", null);
        ok.setHeader("To", creator.from);
        ok.addHeader("Contact", "<" + conference.uri + ">;isfocus");
        ok.addHeader("Content-Type", "application/sdp");
        ok.body = sdp("active", creator.localPath).getBytes(StandardCharsets.UTF_8);
        server.sip.send(from, ok);
        Matcher entry = ENTRY.matcher(body);
        while (entry.find()) {
            invite(conference, entry.group(1));
        }
    }

    /** Invites a listed user from the conference; a user not registered is left out */
    private void invite(Conference conference, String uri) {
        String key = SipMessage.userKey(uri);
        SipProxy.Binding binding = key == null ? null : server.sip.lookup(key, uri);
        if (binding == null) {
            return;
        }
        Member member = new Member(conference, uri, SipProxy.newTag() + "@" + server.settings.host);
        member.from = "<" + conference.uri + ">;tag=" + SipProxy.newTag();
        member.to = "<" + uri + ">";
        member.connection = binding.connection;
        member.contact = binding.contact;
        try {
            member.listener = new ServerSocket(0, 1, java.net.InetAddress.getByName(server.settings.host));
        } catch (IOException e) {
            return;
        }
        member.localPath = "msrp://" + server.settings.host + ":" + member.listener.getLocalPort() + "/" + SipProxy.newTag() + ";tcp";
        conference.members.add(member);
        dialogs.put(member.callId, member);
        SipMessage invite = request("INVITE", member, 1);
        invite.addHeader("Contact", "<" + conference.uri + ">;isfocus");
        invite.addHeader("Accept-Contact", "*;+g.oma.sip-im");
        invite.addHeader("Referred-By", "<" + conference.members.get(0).uri + ">");
        if (conference.subject != null) {
            invite.addHeader("Subject", conference.subject);
        }
        if (conference.contributionId != null) {
            invite.addHeader("Contribution-ID", conference.contributionId);
        }
        invite.addHeader("Content-Type", "application/sdp");
        invite.body = sdp("actpass", member.localPath).getBytes(StandardCharsets.UTF_8);
        server.sip.send(member.connection, invite);
        notifyWatchers(conference);
    }

    /** A response to a request of the focus: the answer of an invited user, or of a NOTIFY */
    synchronized void onResponse(SipMessage response) {
        Object dialog = dialogs.get(String.valueOf(response.header("Call-ID")));
        if (!(dialog instanceof Member) || !"INVITE".equals(response.cseqMethod()) || response.status < 200) {
            return;
        }
        final Member member = (Member) dialog;
        member.to = response.header("To");
        SipMessage ack = request("ACK", member, 1);
        server.sip.send(member.connection, ack);
        if (response.status >= 300) {
            // declined
            leave(member);
            return;
        }
        String contact = SipMessage.uriOf(response.header("Contact"));
        member.contact = contact == null ? member.contact : contact;
        Matcher path = PATH.matcher(new String(response.body, StandardCharsets.UTF_8));
        member.remotePath = path.find() ? path.group(1) : null;
        Thread accept = new Thread(() -> {
            try {
                member.listener.setSoTimeout(10000);
                Socket socket = member.listener.accept();
                member.listener.close();
                open(member, socket);
                synchronized (ConferenceFocus.this) {
                    member.status = "connected";
                    notifyWatchers(member.conference);
                }
            } catch (IOException e) {
                synchronized (ConferenceFocus.this) {
                    leave(member);
                }
            }
        }, "network-focus-accept");
        accept.setDaemon(true);
        accept.start();
    }

    private void leave(Member member) {
        member.close();
        dialogs.remove(member.callId);
        if (member.conference.members.remove(member)) {
            notifyWatchers(member.conference);
        }
    }

    private void subscribe(SipProxy.Connection from, SipMessage request, Watcher watcher) {
        Conference conference = conferences.get(String.valueOf(SipMessage.userKey(request.requestUri)));
        if (watcher == null && conference == null) {
            server.sip.reply(from, request, 404, "Not Found");
            return;
        }
        if (watcher == null) {
            watcher = new Watcher();
            watcher.callId = request.header("Call-ID");
            watcher.from = request.header("From");
            watcher.to = request.header("To") + ";tag=" + SipProxy.newTag();
            watcher.event = request.header("Event");
            conference.watchers.add(watcher);
            dialogs.put(watcher.callId, watcher);
        }
        watcher.connection = from;
        watcher.contact = SipMessage.uriOf(request.header("Contact"));
        String expiresHeader = request.header("Expires");
        int expires = Math.min(expiresHeader == null ? 3600 : Integer.parseInt(expiresHeader.trim()), server.settings.maxExpires);
        SipMessage ok = request.response(200, "OK", null);
        ok.setHeader("To", watcher.to);
        ok.addHeader("Expires", String.valueOf(expires));
        ok.addHeader("Contact", "<" + SipMessage.uriOf(watcher.to) + ">");
        server.sip.send(from, ok);
        for (Conference c : conferences.values()) {
            if (c.watchers.contains(watcher)) {
                if (expires == 0) {
                    c.watchers.remove(watcher);
                    dialogs.remove(watcher.callId);
                }
                sendNotify(c, watcher, expires == 0 ? "terminated;reason=timeout" : "active;expires=" + expires);
            }
        }
    }

    private void notifyWatchers(Conference conference) {
        for (Watcher watcher : conference.watchers) {
            sendNotify(conference, watcher, "active");
        }
    }

    private void sendNotify(Conference conference, Watcher watcher, String state) {
        StringBuilder doc = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
        doc.append("<conference-info xmlns=\"urn:ietf:params:xml:ns:conference-info\" entity=\"").append(conference.uri)
                .append("\" state=\"full\" version=\"").append(++conference.version).append("\"><users>");
        for (Member member : conference.members) {
            doc.append("<user entity=\"").append(member.uri).append("\" state=\"full\"><endpoint entity=\"").append(member.uri)
                    .append("\"><status>").append(member.status).append("</status></endpoint></user>");
        }
        doc.append("</users></conference-info>");
        SipMessage notify = SipMessage.request("NOTIFY", watcher.contact);
        notify.addHeader("Via", "SIP/2.0/TCP " + server.sip.sentBy() + ";branch=" + BRANCH + SipProxy.newTag());
        notify.addHeader("Max-Forwards", "70");
        notify.addHeader("From", watcher.to);
        notify.addHeader("To", watcher.from);
        notify.addHeader("Call-ID", watcher.callId);
        notify.addHeader("CSeq", (++watcher.cseq) + " NOTIFY");
        notify.addHeader("Contact", "<" + conference.uri + ">");
        notify.addHeader("Event", watcher.event);
        notify.addHeader("Subscription-State", state);
        notify.addHeader("Content-Type", "application/conference-info+xml");
        notify.body = doc.toString().getBytes(StandardCharsets.UTF_8);
        server.sip.send(watcher.connection, notify);
    }

    private SipMessage request(String method, Member member, int cseq) {
        SipMessage request = SipMessage.request(method, member.contact);
        request.addHeader("Via", "SIP/2.0/TCP " + server.sip.sentBy() + ";branch=" + BRANCH + SipProxy.newTag());
        request.addHeader("Max-Forwards", "70");
        request.addHeader("From", member.from);
        request.addHeader("To", member.to);
        request.addHeader("Call-ID", member.callId);
        request.addHeader("CSeq", cseq + " " + method);
        return request;
    }

    private String sdp(String setup, String path) {
        String host = server.settings.host;
        return "v=0\r\no=- 0 0 IN IP4 " + host + "\r\ns=-\r\nc=IN IP4 " + host + "\r\nt=0 0\r\n"
                + "m=message " + path.substring(path.lastIndexOf(':', path.lastIndexOf('/')) + 1, path.lastIndexOf('/'))
                + " TCP/MSRP *\r\na=accept-types:message/cpim application/im-iscomposing+xml\r\n"
                + "a=accept-wrapped-types:text/plain message/imdn+xml application/im-iscomposing+xml *\r\n"
                + "a=setup:" + setup + "\r\na=path:" + path + "\r\n";
    }

    // ---- MSRP relay

    private void open(Member member, Socket socket) throws IOException {
        member.socket = socket;
        member.out = socket.getOutputStream();
        Thread reader = new Thread(() -> relay(member), "network-focus-msrp");
        reader.setDaemon(true);
        reader.start();
    }

    /** Reads a member's MSRP frames: each SEND is answered and goes on to the other members */
    private void relay(Member member) {
        try (InputStream in = new BufferedInputStream(member.socket.getInputStream())) {
            String start;
            while ((start = line(in)) != null) {
                String[] parts = start.split(" ");
                if (parts.length < 3 || !"MSRP".equals(parts[0])) {
                    continue;
                }
                String end = "-------" + parts[1];
                List<String> headers = new ArrayList<String>();
                byte[] body = null;
                char flag = '$';
                String header;
                while ((header = line(in)) != null && !header.startsWith(end)) {
                    if (header.isEmpty()) {
                        ByteArrayOutputStream data = new ByteArrayOutputStream();
                        flag = body(in, ("\r\n" + end).getBytes(StandardCharsets.UTF_8), data);
                        body = data.toByteArray();
                        break;
                    }
                    headers.add(header);
                }
                if (header != null && header.startsWith(end) && header.length() > end.length()) {
                    flag = header.charAt(end.length());
                }
                if ("SEND".equals(parts[2])) {
                    member.write(frame(parts[1] + " 200 OK", member, new ArrayList<String>(), null, '$'));
                    forward(member, headers, body, flag);
                }
            }
        } catch (IOException e) {
            // the member's connection is gone
        }
    }

    private void forward(Member sender, List<String> headers, byte[] body, char flag) {
        List<Member> others;
        synchronized (this) {
            others = new ArrayList<Member>(sender.conference.members);
        }
        for (Member other : others) {
            if (other != sender && other.out != null && "connected".equals(other.status)) {
                try {
                    other.write(frame(SipProxy.newTag() + " SEND", other, headers, body, flag));
                } catch (IOException e) {
                    server.log("MSRP relay to " + other.uri + " failed: " + e);
                }
            }
        }
    }

    private static byte[] frame(String startLine, Member to, List<String> headers, byte[] body, char flag) throws IOException {
        String id = startLine.substring(0, startLine.indexOf(' '));
        StringBuilder head = new StringBuilder("MSRP ").append(startLine).append("\r\n");
        head.append("To-Path: ").append(to.remotePath).append("\r\nFrom-Path: ").append(to.localPath).append("\r\n");
        for (String header : headers) {
            String name = header.toLowerCase();
            if (!name.startsWith("to-path:") && !name.startsWith("from-path:")) {
                head.append(header).append("\r\n");
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(head.toString().getBytes(StandardCharsets.UTF_8));
        if (body != null) {
            out.write("\r\n".getBytes(StandardCharsets.UTF_8));
            out.write(body);
            out.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        out.write(("-------" + id + flag + "\r\n").getBytes(StandardCharsets.UTF_8));
        return out.toByteArray();
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            line.write(c);
        }
        if (c < 0 && line.size() == 0) {
            return null;
        }
        String s = new String(line.toByteArray(), StandardCharsets.UTF_8);
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    /** Reads a body up to CRLF and the end line; returns the continuation flag */
    private static char body(InputStream in, byte[] end, ByteArrayOutputStream body) throws IOException {
        byte[] window = new byte[end.length];
        int filled = 0;
        int c;
        while ((c = in.read()) >= 0) {
            if (filled == window.length) {
                body.write(window[0]);
                System.arraycopy(window, 1, window, 0, window.length - 1);
                filled--;
            }
            window[filled++] = (byte) c;
            if (filled == window.length && java.util.Arrays.equals(window, end)) {
                int flag = in.read();
                line(in);
                return (char) flag;
            }
        }
        throw new IOException("MSRP connection closed in a body");
    }

    synchronized void stop() {
        for (Conference conference : conferences.values()) {
            for (Member member : conference.members) {
                member.close();
            }
        }
    }
}
