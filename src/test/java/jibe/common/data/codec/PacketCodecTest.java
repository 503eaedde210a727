/*
 * Round-trips packets through PacketCodec to show that header fields, auth, params and a
 * string-list payload survive serialisation, that a large payload is compressed on the wire but
 * handed back uncompressed, and how bad input is handled: a stream without the leading magic reads
 * as null, and a packet without a mobile type is refused when serialised. roundTrip writes a
 * packet to bytes and reads it back from an in-memory stream. The last test checks that packets
 * built without a request id receive distinct positive ones.
 */
package jibe.common.data.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jibe.common.data.datatype.MobileType;
import jibe.common.data.model.Packet;

import org.junit.Test;

public class PacketCodecTest {

    private static Packet roundTrip(Packet packet) throws IOException {
        byte[] bytes = PacketCodec.serialize(packet);
        return PacketCodec.deserialize(new DataInputStream(new ByteArrayInputStream(bytes)));
    }

    @Test
    public void stringListPacketIsWrittenAndReadBack() throws IOException {
        List<String> names = Arrays.asList("alice", "bob");
        // The arguments are user id 42, the mobile type, the names and request id 7, as the
        // assertions below read them back.
        Packet packet = StringListCodec.encodeStringList(42L, MobileType.JIBEON_REFERRAL_URL_GET, names, 7);
        packet.setAuth("signature");
        packet.getParams().put("locale", "en");

        Packet read = roundTrip(packet);

        assertEquals(42L, read.getUserId());
        assertEquals(MobileType.JIBEON_REFERRAL_URL_GET, read.getMobileType());
        assertEquals(7, read.getRequestId());
        assertEquals("signature", read.getAuth());
        assertEquals("en", read.getParams().get("locale"));
        assertEquals(names, StringListCodec.decodeStringList(read));
    }

    @Test
    public void largePayloadIsCompressedOnTheWireAndRestored() throws IOException {
        byte[] payload = new byte[20000];
        Arrays.fill(payload, (byte) 'x');
        Map<String, String> params = new HashMap<String, String>();
        // The payload is 20000 identical bytes, which compress far below their size.
        Packet packet = new Packet(1L, MobileType.HEARTBEAT, 3, params, false, 1, payload);

        byte[] bytes = PacketCodec.serialize(packet);
        Packet read = PacketCodec.deserialize(new DataInputStream(new ByteArrayInputStream(bytes)));

        // The encoded packet, headers included, is shorter than the 20000-byte payload alone, so
        // the payload went out compressed.
        assertEquals(true, bytes.length < payload.length);
        // The packet read back reports itself uncompressed and holds the same bytes that were put
        // in.
        assertFalse(read.isCompressed());
        assertArrayEquals(payload, read.getPayload());
    }

    @Test
    public void streamWithoutMagicGivesNoPacket() throws IOException {
        // Neither three stray bytes nor an empty stream raise an exception; both read as no
        // packet.
        assertNull(PacketCodec.deserialize(new DataInputStream(new ByteArrayInputStream(new byte[] {1, 2, 3}))));
        assertNull(PacketCodec.deserialize(new DataInputStream(new ByteArrayInputStream(new byte[0]))));
    }

    @Test(expected = IOException.class)
    public void packetWithoutTypeIsRefused() throws IOException {
        PacketCodec.serialize(new Packet(1L, null, 1, 0, null));
    }

    @Test
    public void packetWithoutIdGetsAFreshOne() {
        // A request id of 0 means none was given; both packets get a positive id, and the two ids
        // differ.
        Packet first = new Packet(1L, MobileType.HEARTBEAT, 0, 0, null);
        Packet second = new Packet(1L, MobileType.HEARTBEAT, 0, 0, null);
        assertEquals(true, first.getRequestId() > 0 && second.getRequestId() != first.getRequestId());
    }
}
