/*
 * Turns a Packet into a byte frame and back. writePacket emits a two-byte marker, then the header
 * fields, params and payload in one fixed order. readPacket reads the same fields in the same
 * order after hasMagic checks the marker, so the two must change together. Large payloads are
 * compressed on write and always expanded on read, so callers get raw bytes.
 */
package jibe.common.data.codec;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import jibe.common.data.datatype.MobileType;
import jibe.common.data.model.Packet;
import jibe.common.util.Compression;

public final class PacketCodec extends NullableStringCodec {

    /**
     * A null packet or mobile type is rejected up front, because writePacket would otherwise throw
     * partway through.
     */
    public static byte[] serialize(Packet packet) throws IOException {
        if (packet == null || packet.getMobileType() == null) {
            throw new IOException("packet has null values");
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        writePacket(new DataOutputStream(baos), packet);
        return baos.toByteArray();
    }

    private static void writePacket(DataOutputStream out, Packet packet) throws IOException {
        // writeShort keeps only the low 16 bits, so this emits two 0xFF bytes, which hasMagic
        // reads back as (short) 0xFFFF.
        out.writeShort(0x0000FFFF);
        out.writeLong(packet.getUserId());
        out.writeByte(packet.getMobileType().getCode());
        writeNullableString(packet.getAppId(), out);
        writeNullableString(packet.getAppVersion(), out);
        out.writeInt(packet.getRequestId());
        out.writeLong(packet.getTimestamp());
        out.writeLong(packet.getNonce());
        writeNullableString(packet.getAuth(), out);
        // The count comes first so the reader knows how many key and value pairs follow. getParams
        // must not be null here.
        out.writeInt(packet.getParams().size());
        for (Entry<String, String> entry : packet.getParams().entrySet()) {
            out.writeUTF(entry.getKey());
            out.writeUTF(entry.getValue());
        }
        boolean isCompressed = packet.isCompressed();
        byte[] payload = packet.getPayload();
        // A raw payload over 10000 bytes is compressed here. For example, a 12000-byte payload
        // goes out compressed with the flag set to true, while the Packet itself keeps its
        // original payload and flag.
        if (!isCompressed && payload != null && payload.length > 10000) {
            payload = Compression.compress(payload);
            isCompressed = true;
        }
        out.writeBoolean(isCompressed);
        out.writeInt(packet.getPayloadItemCount());
        // A null payload is written as length 0, which readPacket turns back into a null payload.
        if (payload != null) {
            out.writeInt(payload.length);
            out.write(payload);
        } else {
            out.writeInt(0);
        }
        out.flush();
    }

    /**
     * Returns null when the stream ends before a full marker or the marker differs, and the marker
     * bytes are consumed either way.
     */
    public static Packet deserialize(DataInputStream in) throws IOException {
        Packet packet = null;
        boolean validPacket = hasMagic(in);
        if (validPacket) {
            packet = readPacket(in);
        }
        return packet;
    }

    private static Packet readPacket(DataInputStream in) throws IOException {
        long userId = in.readLong();
        MobileType mobileType = MobileType.fromCode(in.readByte());
        String appId = readNullableString(in);
        String appVersion = readNullableString(in);
        int requestId = in.readInt();
        long ts = in.readLong();
        long nonce = in.readLong();
        String auth = readNullableString(in);
        int param_count = in.readInt();
        Map<String, String> params = new HashMap<String, String>();
        for (int i = 0; i < param_count; i++) {
            params.put(in.readUTF(), in.readUTF());
        }
        boolean isCompressed = in.readBoolean();
        int payloadItemCount = in.readInt();
        int size = in.readInt();
        if (size < 0) {
            throw new IOException("invalid payload size: " + size);
        }
        byte[] payload = null;
        // Compressed bytes are expanded here, so a packet with a payload always comes back with
        // isCompressed false. With size 0, the flag stays as it was sent.
        if (size != 0) {
            payload = readPayload(in, size);
            if (isCompressed == true) {
                payload = Compression.decompress(payload);
                isCompressed = false;
            }
        }
        Packet packet = new Packet(userId, mobileType, requestId, params, isCompressed, payloadItemCount, payload);
        packet.setTimestamp(ts);
        packet.setNonce(nonce);
        packet.setAuth(auth);
        packet.setAppId(appId);
        packet.setAppVersion(appVersion);
        return packet;
    }

    private static byte[] readPayload(DataInputStream in, int size) throws IOException {
        byte[] chunk = new byte[8192];
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(size, chunk.length));
        int remaining = size;
        while (remaining > 0) {
            // read may return fewer bytes than asked, so the loop continues until size bytes have
            // arrived. For example, 20000 needs at least three reads of at most 8192 each. The
            // buffer grows with the data instead of being sized to the declared length up front.
            int read = in.read(chunk, 0, Math.min(chunk.length, remaining));
            if (read < 0) {
                throw new EOFException();
            }
            buffer.write(chunk, 0, read);
            remaining -= read;
        }
        return buffer.toByteArray();
    }

    private static boolean hasMagic(DataInputStream in) throws IOException {
        try {
            short magic = in.readShort();
            if (magic == (short) 0xFFFF) {
                return true;
            }
        } catch (EOFException e) {
            // end of stream: no packet available
        }
        return false;
    }

}
