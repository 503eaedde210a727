/*
 * Checks the two pingers against servers the test runs itself on loopback: StunPinger against a
 * small STUN responder built with the JSTUN classes on UDP port 5671, and TcpPinger against an
 * echo thread on TCP port 8007, the ports the pingers reach when given only a host. The
 * responder's routing by changed address lets the test show that a second ping is answered at the
 * pinger's kept socket, and the echo thread's split replies show that TcpPinger reads a reply
 * whole. Each server thread ends when its socket is closed at the end of its try-with-resources
 * block.
 */
package jibe.api.ping;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.javawi.jstun.attribute.ChangedAddress;
import de.javawi.jstun.attribute.MappedAddress;
import de.javawi.jstun.attribute.MessageAttributeInterface.MessageAttributeType;
import de.javawi.jstun.header.MessageHeader;
import de.javawi.jstun.header.MessageHeaderInterface.MessageHeaderType;
import de.javawi.jstun.util.Address;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import jibe.api.JibeApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PingTest {

    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    /**
     * A STUN server on the pinger's port: it answers each binding request at the address the
     * request names as changed address (the pinger's kept socket), else at its source, and maps
     * that address.
     */
    private static Thread stunServer(final DatagramSocket socket) {
        // Loops until receive throws, which happens once the test closes the socket; that
        // exception is the thread's only way out.
        Thread t = new Thread(() -> {
            // One 200-byte buffer is reused for every request; receive would cut a longer datagram
            // to 200 bytes.
            byte[] buf = new byte[200];
            try {
                while (true) {
                    DatagramPacket in = new DatagramPacket(buf, buf.length);
                    socket.receive(in);
                    MessageHeader request = MessageHeader.parseHeader(in.getData());
                    request.parseAttributes(in.getData());
                    ChangedAddress changed = (ChangedAddress) request.getMessageAttribute(MessageAttributeType.ChangedAddress);
                    // Without a CHANGED-ADDRESS attribute the reply goes to the packet's source,
                    // with one it goes to the address and port named there; either way the mapped
                    // address reported is the one the reply is sent to.
                    InetAddress to = changed == null ? in.getAddress() : changed.getAddress().getInetAddress();
                    int port = changed == null ? in.getPort() : changed.getPort();
                    MessageHeader response = new MessageHeader(MessageHeaderType.BindingResponse);
                    // The response reuses the request's transaction ID so the pinger can match it
                    // to its request.
                    response.setTransactionID(request.getTransactionID());
                    MappedAddress mapped = new MappedAddress();
                    mapped.setAddress(new Address(to.getAddress()));
                    mapped.setPort(port);
                    response.addMessageAttribute(mapped);
                    byte[] out = response.getBytes();
                    socket.send(new DatagramPacket(out, out.length, to, port));
                }
            } catch (Exception closed) {
                // socket closed: the test is over
            }
        });
        t.start();
        return t;
    }

    @Test
    public void stunPingKeepsItsBindingAndFailsWithoutServer() throws Exception {
        StunPinger pinger = new StunPinger("127.0.0.1");
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(LOOPBACK, 5671))) {
            // The thread's reference is dropped; closing the socket at the end of this block is
            // what stops it.
            stunServer(socket);
            assertTrue(pinger.ping());
            // the second ping sends from a new socket; the answer reaches the kept one
            assertTrue(pinger.ping());
        }
        // nothing listens on the port any more
        assertFalse(new StunPinger("127.0.0.1").ping());
    }

    @Test
    public void tcpPingMatchesTheEchoedTimestamp() throws Exception {
        JibeApi.init(RuntimeEnvironment.getApplication());
        TcpPinger pinger = new TcpPinger("127.0.0.1");
        try {
            // A ping before connect has to throw IOException; returning normally fails the test.
            pinger.ping();
            fail("ping before connect");
        } catch (IOException expected) {
            // not connected
        }
        // A backlog of 1 on a loopback bind is enough for the pinger's single connection.
        try (ServerSocket server = new ServerSocket(8007, 1, LOOPBACK)) {
            Thread echo = new Thread(() -> {
                try (Socket s = server.accept()) {
                    InputStream in = s.getInputStream();
                    byte[] buf = new byte[4096];
                    int n;
                    boolean split = false;
                    // Runs until the pinger closes its side and read returns -1.
                    while ((n = in.read(buf)) > 0) {
                        // after the first, a reply comes in two segments a moment apart
                        int first = split ? n / 2 : n;
                        s.getOutputStream().write(buf, 0, first);
                        if (split) {
                            Thread.sleep(300);
                        }
                        s.getOutputStream().write(buf, first, n - first);
                        split = true;
                    }
                } catch (IOException | InterruptedException e) {
                    // connection closed
                }
            });
            echo.start();
            pinger.connect();
            assertFalse(pinger.isClosed());
            assertTrue(pinger.ping());
            // the reply in two segments is read whole
            assertTrue(pinger.ping());
            // Closing ends the echo's read loop, and join waits at most five seconds for its
            // thread.
            pinger.close();
            assertTrue(pinger.isClosed());
            echo.join(5000);
        }
    }
}
