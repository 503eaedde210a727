/*
 * Checks a server over TCP on port 8007 by sending a heartbeat packet stamped with the current
 * time and expecting the same stamp back. connect must run before ping, because ping throws when
 * no socket is open. connect and close are synchronized and share the socket field, but ping and
 * isClosed are not. close clears the field, so isClosed reports true afterwards.
 */
package jibe.api.ping;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;

import jibe.api.JibeApi;
import jibe.api.util.DebugLog;
import jibe.common.data.datatype.MobileType;
import jibe.common.data.codec.PacketCodec;
import jibe.common.data.model.Packet;

/**
 * Implementation of ping functionality over TCP sockets.
 */
public class TcpPinger extends PingConnection {
    private static final String tag = TcpPinger.class.getCanonicalName();

    Socket socket;

    public TcpPinger(final String host) throws MalformedURLException {
        super(host, 8007);
    }

    @Override
    public final synchronized void connect() throws IOException {
        // Reconnecting first closes any socket already held, so only one socket is kept at a time.
        if (socket != null) {
            close();
        }

        InetSocketAddress address = new InetSocketAddress(host, 8007);
        socket = new Socket();
        socket.setTcpNoDelay(true);
        // Reads time out after 6 seconds, while the connect attempt itself may wait up to 15
        // seconds.
        socket.setSoTimeout(6000);
        socket.connect(address, 15000);
    }

    @Override
    public final synchronized void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                DebugLog.logWithException(tag, "Socket cleanup for ping failure unsuccessful.", e);
            } finally {
                // Cleared even when closing fails, so a later connect starts fresh and isClosed
                // reports true.
                socket = null;
            }
        }
    }

    @Override
    public final boolean ping() throws IOException {
        if (socket == null) {
            throw new IOException("Cannot send ping, socket has not been opened!");

        }

        final PacketCodec packetCodec = new PacketCodec();
        final long now = System.currentTimeMillis();
        final Packet request =
                new Packet(JibeApi.getSettings().getAppId(), MobileType.HEARTBEAT, 0, 0, null);
        // The millisecond timestamp under "ts" is what the reply is compared against; ping
        // succeeds only when the same value comes back.
        request.getParams().put("ts", String.valueOf(now));
        final byte[] raw = PacketCodec.serialize(request);
        // The reply is deserialized straight from the socket stream, so its length and how it is
        // split into segments do not matter.
        final DataInputStream reader = new DataInputStream(socket.getInputStream());
        final DataOutputStream writer = new DataOutputStream(socket.getOutputStream());

        writer.write(raw);
        writer.flush();

        final Packet parsedPacket = PacketCodec.deserialize(reader);
        if (parsedPacket == null) {
            throw new IOException("no Packet could be deserialized from input stream");
        }
        // A reply with no "ts" parameter, or a non-numeric one, makes Long.valueOf throw
        // NumberFormatException, which is unchecked. For example, a request sent with 1000 returns
        // true only for a reply carrying 1000, and returns false for 999.
        final long timeRecvd = Long.valueOf((String) parsedPacket.getParams().get("ts")).longValue();
        return timeRecvd == now;
    }

    @Override
    public final boolean isClosed() {
        // A socket that was never opened, or was cleared by close, counts as closed.
        return socket == null ? true : socket.isClosed();
    }
}
