/*
 * Packs a list of strings into a Packet payload as back-to-back writeUTF records and unpacks them
 * again. The item count travels in the packet's payloadItemCount, not in the payload, so decoding
 * needs both.
 */
package jibe.common.data.codec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jibe.common.data.datatype.MobileType;
import jibe.common.data.model.Packet;

public final class StringListCodec extends NullableStringCodec {

	private static String readString(DataInputStream in) throws IOException {
		String value = in.readUTF();
		return value;
	}

	private static byte[] serializeString(String value) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		writeString(dos, value);
		byte[] data = baos.toByteArray();
		return data;
	}

	private static void writeString(DataOutputStream out, String value)
			throws IOException {
		out.writeUTF(value);
	}

	public static Packet encodeStringList(long userId, MobileType mobileType,
			List<String> itemList, int internalMessageId) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		// Each item becomes a two-byte length plus its modified UTF-8 bytes; for example, "ab"
		// gives 00 02 61 62.
		for (String item : itemList) {
			dos.write(serializeString(item));
		}
		dos.flush();
		// The Packet constructor replaces a requestId of zero or less when RequestIds supplies an
		// instance.
		Packet packet = new Packet(userId, mobileType, internalMessageId,
				itemList.size(), baos.toByteArray());
		return packet;
	}

	public static List<String> decodeStringList(Packet packet)
			throws IOException {
		List<String> list = new ArrayList<String>();
		int payloadItemCount = packet.getPayloadItemCount();
		// A count of zero or less, or a missing or empty payload, yields an empty list. A payload
		// holding fewer records than the count ends in an EOFException.
		if (payloadItemCount > 0) {
			if ((packet.getPayload() != null)
					&& (packet.getPayload().length != 0)) {
				ByteArrayInputStream bis = new ByteArrayInputStream(packet
						.getPayload());
				DataInputStream dis = new DataInputStream(bis);
				for (int n = 0; n < payloadItemCount; n++) {
					list.add(readString(dis));
				}
			}
		}
		return list;
	}

}
