package jibe.api.ping;

import de.javawi.jstun.attribute.ErrorCode;
import de.javawi.jstun.attribute.MappedAddress;
import de.javawi.jstun.attribute.MessageAttributeException;
import de.javawi.jstun.attribute.MessageAttributeInterface;
import de.javawi.jstun.attribute.ChangedAddress;
import de.javawi.jstun.header.MessageHeader;
import de.javawi.jstun.header.MessageHeaderInterface;
import de.javawi.jstun.header.MessageHeaderParsingException;
import de.javawi.jstun.util.UtilityException;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MalformedURLException;

import jibe.api.util.DebugLog;

/**
 * Implementation of ping functionality over UDP/STUN protocol.
 */
public class StunPinger extends PingConnection {
    private static final String tag = StunPinger.class.getCanonicalName();

    MappedAddress mappedAddress;

    DatagramSocket socket;

    public StunPinger(final String host) throws MalformedURLException {
        // Port 5671 is hard-coded again for the socket and the datagrams.
        super(host, 5671);
    }

    /**
     * Sends a STUN binding request. On failure the mapped address and the socket are reset.
     * 
     * @return true if a mapped address was received
     */
    @Override
    public final boolean ping() {
        boolean success;
        try {
            success = sendBindingRequest();
        } catch (Exception e) {
            DebugLog.logWithException(tag, "Ping failed, ", e);
            if (mappedAddress != null) {
                mappedAddress = null;
            }
            if (socket != null) {
                socket.close();
                socket = null;
            }
            success = false;
        }
        return success;
    }

    /**
     * Sends a binding request to the STUN server and waits for the response with the same transaction id. A previously
     * mapped address is sent along with the request.
     * 
     * @return true if the response has a mapped address and no error code
     */
    private boolean sendBindingRequest() throws UtilityException, IOException, MessageHeaderParsingException,
            MessageAttributeException {
        MessageHeader sendMH, receiveMH;

        // A new socket is made on each call. Only the first one is kept in this.socket; later ones
        // are used to send and then closed.
        DatagramSocket socket = new DatagramSocket();
        if (this.socket == null) {
            this.socket = socket;
        }

        try {
            InetAddress ia = InetAddress.getByName(host);
            socket.connect(ia, 5671);
            socket.setSoTimeout(6000);

            sendMH = new MessageHeader(MessageHeaderInterface.MessageHeaderType.BindingRequest);
            // Starts the transaction that the response loop matches against.
            sendMH.generateTransactionID();

            de.javawi.jstun.attribute.ChangeRequest changeRequest = new de.javawi.jstun.attribute.ChangeRequest();

            // A previously learned mapped address is sent back to the server as a k attribute.
            if (mappedAddress != null) {
                ChangedAddress changedAddress = new ChangedAddress();
                changedAddress.setAddress(mappedAddress.getAddress());
                changedAddress.setPort(mappedAddress.getPort());
                sendMH.addMessageAttribute(changedAddress);
            }
            sendMH.addMessageAttribute(changeRequest);

            byte buffer[] = sendMH.getBytes();

            DatagramPacket sendPacket = new DatagramPacket(buffer, buffer.length, ia, 5671);

            socket.send(sendPacket);

            receiveMH = new MessageHeader();
            // Read responses until one matches the transaction of the request.
            while (!receiveMH.equalTransactionID(sendMH)) {
                // Datagrams longer than 200 bytes are cut off.
                DatagramPacket receive = new DatagramPacket(new byte[200], 200);
                this.socket.receive(receive);
                receiveMH = MessageHeader.parseHeader(receive.getData());
                receiveMH.parseAttributes(receive.getData());
            }

            // When the new socket is the kept one, the request is sent a second time.
            if (this.socket == socket) {
                socket.send(sendPacket);
            }
        } finally {
            // A temporary socket is closed, also when the request fails.
            if (this.socket != socket) {
                socket.close();
            }
        }

        boolean success = false;

        // Replaces the stored address on every reply, and sets it to null when the reply has no
        // mapped address.
        mappedAddress =
                (MappedAddress) receiveMH.getMessageAttribute(MessageAttributeInterface.MessageAttributeType.MappedAddress);

        ErrorCode ec =
                (ErrorCode) receiveMH.getMessageAttribute(MessageAttributeInterface.MessageAttributeType.ErrorCode);
        // An error code means failure even if a mapped address is present.
        if (ec != null) {
            success = false;
        } else if (mappedAddress == null) {
            success = false;
        } else {
            success = true;
            String msg = "Binding mapped address=" + mappedAddress;
        }
        return success;
    }

    @Override
    public final void connect() {
        // Nothing to do here
    }

    @Override
    public final void close() {
        // Nothing to do here

    }

    @Override
    public final boolean isClosed() {
        // Always reports open, so callers never reconnect this pinger.
        return false;
    }
}
