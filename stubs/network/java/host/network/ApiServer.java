/*
 * Part of the stand-in for the operator's network (see NetworkServer): the jibe API server. Its
 * packets (magic 0xFFFF, user id, type, app id and version, request id, timestamp, nonce, auth,
 * params, payload, as the app's packet codec writes them) come POSTed over HTTP under /api and,
 * for heartbeats, over a TCP connection (ping.tcp.port, the app's TcpPinger). A heartbeat is
 * answered with its own "ts"; a referral request with one referral URL for each name it lists,
 * which /api/referral/&lt;code&gt; then resolves. The app's StunPinger gets STUN binding answers
 * (RFC 3489) on stun.port, sent to the address its request names as changed address, or else to
 * its source, with that address as mapped address.
 */
package host.network;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

final class ApiServer {

    static final byte HEARTBEAT = 1;
    static final byte REFERRAL_URL_GET = 2;

    private static final SecureRandom RANDOM = new SecureRandom();

    /** A packet of the jibe API */
    static final class Packet {
        long userId;
        byte type;
        String appId;
        String appVersion;
        int requestId;
        long timestamp;
        long nonce;
        String auth;
        final Map<String, String> params = new LinkedHashMap<String, String>();
        int itemCount;
        byte[] payload;

        static Packet read(DataInputStream in) throws IOException {
            if (in.readShort() != (short) 0xFFFF) {
                throw new IOException("Not a packet");
            }
            Packet p = new Packet();
            p.userId = in.readLong();
            p.type = in.readByte();
            p.appId = readNullable(in);
            p.appVersion = readNullable(in);
            p.requestId = in.readInt();
            p.timestamp = in.readLong();
            p.nonce = in.readLong();
            p.auth = readNullable(in);
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                p.params.put(in.readUTF(), in.readUTF());
            }
            boolean compressed = in.readBoolean();
            p.itemCount = in.readInt();
            int size = in.readInt();
            if (size < 0) {
                throw new IOException("Bad payload size " + size);
            }
            p.payload = new byte[size];
            in.readFully(p.payload);
            if (compressed && size > 0) {
                p.payload = new GZIPInputStream(new ByteArrayInputStream(p.payload)).readAllBytes();
            }
            return p;
        }

        byte[] toBytes() throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(0xFFFF);
            out.writeLong(userId);
            out.writeByte(type);
            writeNullable(out, appId);
            writeNullable(out, appVersion);
            out.writeInt(requestId);
            out.writeLong(timestamp);
            out.writeLong(nonce);
            writeNullable(out, auth);
            out.writeInt(params.size());
            for (Map.Entry<String, String> e : params.entrySet()) {
                out.writeUTF(e.getKey());
                out.writeUTF(e.getValue());
            }
            out.writeBoolean(false);
            out.writeInt(itemCount);
            out.writeInt(payload == null ? 0 : payload.length);
            if (payload != null) {
                out.write(payload);
            }
            out.flush();
            return bytes.toByteArray();
        }

        private static String readNullable(DataInputStream in) throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }

        private static void writeNullable(DataOutputStream out, String value) throws IOException {
            out.writeBoolean(value != null && !value.isEmpty());
            if (value != null && !value.isEmpty()) {
                out.writeUTF(value);
            }
        }
    }

    private final NetworkServer server;
    private final InetAddress address;
    private ServerSocket pingListener;
    private DatagramSocket stunSocket;
    private Thread pingAcceptor;
    private volatile boolean running;
    /** Referrals by code: inviting client id, name */
    private final Map<String, String[]> referrals = new ConcurrentHashMap<String, String[]>();

    ApiServer(NetworkServer server, InetAddress address) {
        this.server = server;
        this.address = address;
    }

    void start() throws IOException {
        pingListener = new ServerSocket();
        pingListener.bind(new InetSocketAddress(address, server.settings.pingPort));
        stunSocket = new DatagramSocket(new InetSocketAddress(address, server.settings.stunPort));
        running = true;
        pingAcceptor = daemon(this::acceptPings, "network-ping-accept");
        daemon(this::answerStun, "network-stun");
    }

    void stop() {
        running = false;
        try {
            pingListener.close();
        } catch (IOException e) {
            // closed already
        }
        stunSocket.close();
        // The socket listens until the thread blocked in accept leaves it
        try {
            pingAcceptor.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    int getPingPort() {
        return pingListener.getLocalPort();
    }

    int getStunPort() {
        return stunSocket.getLocalPort();
    }

    private static Thread daemon(Runnable task, String name) {
        Thread t = new Thread(task, name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        int status = 200;
        byte[] answer = new byte[0];
        String contentType = "application/binary";
        if ("GET".equals(exchange.getRequestMethod()) && path.startsWith("/api/referral/")) {
            String[] referral = referrals.get(path.substring("/api/referral/".length()));
            if (referral == null) {
                status = 404;
            } else {
                contentType = "text/plain; charset=utf-8";
                answer = ("Invitation for " + referral[1] + " from client " + referral[0] + "\n").getBytes(StandardCharsets.UTF_8);
            }
        } else if ("POST".equals(exchange.getRequestMethod())) {
            try {
                Packet reply = answer(Packet.read(new DataInputStream(new ByteArrayInputStream(body))));
                if (reply == null) {
                    status = 400;
                } else {
                    answer = reply.toBytes();
                }
            } catch (IOException e) {
                status = 400;
            }
        } else {
            status = 405;
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /** @return the answer to a packet, null for a packet the API does not know */
    Packet answer(Packet request) throws IOException {
        Packet reply = new Packet();
        reply.userId = request.userId;
        reply.type = request.type;
        reply.appId = request.appId;
        reply.appVersion = request.appVersion;
        reply.requestId = request.requestId;
        reply.timestamp = System.currentTimeMillis();
        reply.nonce = request.nonce;
        reply.auth = request.auth;
        if (request.type == HEARTBEAT) {
            String ts = request.params.get("ts");
            if (ts != null) {
                reply.params.put("ts", ts);
            }
            return reply;
        }
        if (request.type == REFERRAL_URL_GET) {
            DataInputStream names = new DataInputStream(new ByteArrayInputStream(request.payload));
            ByteArrayOutputStream urls = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(urls);
            List<String> list = new ArrayList<String>();
            try {
                for (int i = 0; i < request.itemCount; i++) {
                    list.add(names.readUTF());
                }
            } catch (EOFException e) {
                return null;
            }
            for (String name : list) {
                String code = Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
                referrals.put(code, new String[] { String.valueOf(request.userId), name });
                out.writeUTF(server.getHttpBase() + "/api/referral/" + code);
            }
            reply.itemCount = list.size();
            reply.payload = urls.toByteArray();
            return reply;
        }
        return null;
    }

    private void acceptPings() {
        while (running) {
            try {
                Socket socket = pingListener.accept();
                daemon(() -> echoPings(socket), "network-ping");
            } catch (IOException e) {
                // the listener is closed
            }
        }
    }

    private void echoPings(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                Packet reply = answer(Packet.read(in));
                if (reply == null) {
                    return;
                }
                out.write(reply.toBytes());
                out.flush();
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private void answerStun() {
        byte[] buffer = new byte[576];
        while (running) {
            try {
                DatagramPacket in = new DatagramPacket(buffer, buffer.length);
                stunSocket.receive(in);
                byte[] answer = stunAnswer(in);
                if (answer != null) {
                    InetSocketAddress to = responseAddress(in);
                    stunSocket.send(new DatagramPacket(answer, answer.length, to));
                }
            } catch (IOException e) {
                // the socket is closed
            }
        }
    }

    /** @return the changed address the binding request names, else its source */
    private static InetSocketAddress responseAddress(DatagramPacket request) throws IOException {
        byte[] d = request.getData();
        int end = Math.min(request.getLength(), 20 + (((d[2] & 0xFF) << 8) | (d[3] & 0xFF)));
        for (int i = 20; i + 4 <= end;) {
            int type = ((d[i] & 0xFF) << 8) | (d[i + 1] & 0xFF);
            int length = ((d[i + 2] & 0xFF) << 8) | (d[i + 3] & 0xFF);
            // The reply goes to a CHANGED-ADDRESS attribute (0x0005) found in the request. An RFC
            // 3489 server sends to a RESPONSE-ADDRESS attribute (0x0002) when there is one, and
            // otherwise to the request's source.
            if (type == 0x0005 && length == 8 && i + 12 <= end) {
                int port = ((d[i + 6] & 0xFF) << 8) | (d[i + 7] & 0xFF);
                byte[] ip = { d[i + 8], d[i + 9], d[i + 10], d[i + 11] };
                return new InetSocketAddress(InetAddress.getByAddress(ip), port);
            }
            i += 4 + length;
        }
        return new InetSocketAddress(request.getAddress(), request.getPort());
    }

    /** @return the binding response to a binding request, or null for anything else */
    private static byte[] stunAnswer(DatagramPacket request) throws IOException {
        byte[] d = request.getData();
        if (request.getLength() < 20 || d[0] != 0x00 || d[1] != 0x01) {
            return null;
        }
        InetSocketAddress mapped = responseAddress(request);
        byte[] ip = mapped.getAddress().getAddress();
        if (ip.length != 4) {
            return null;
        }
        // The response carries only MAPPED-ADDRESS, and any CHANGE-REQUEST is ignored. An RFC 3489
        // binding response also includes SOURCE-ADDRESS and CHANGED-ADDRESS, and the server
        // honours CHANGE-REQUEST by answering from another address or port.
        byte[] answer = new byte[20 + 12];
        answer[0] = 0x01;
        answer[1] = 0x01;
        answer[3] = 12;
        System.arraycopy(d, 4, answer, 4, 16);
        answer[21] = 0x01;
        answer[23] = 8;
        answer[25] = 0x01;
        answer[26] = (byte) (mapped.getPort() >> 8);
        answer[27] = (byte) mapped.getPort();
        System.arraycopy(ip, 0, answer, 28, 4);
        return answer;
    }
}
