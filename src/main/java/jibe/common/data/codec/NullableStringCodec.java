/*
 * Writes and reads a string behind a one-byte presence flag; the packet and list codecs inherit
 * both static helpers.
 */
package jibe.common.data.codec;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import jibe.common.util.StringUtil;

public abstract class NullableStringCodec {

	public static void writeNullableString(String value,
			DataOutputStream dos) throws IOException {
		// Values that StringUtil.isEmpty accepts go out as a lone false byte, so they read back as
		// null.
		if (StringUtil.isEmpty(value)) {
			dos.writeBoolean(false);
		} else {
			dos.writeBoolean(true);
			dos.writeUTF(value);
		}
	}

	public static String readNullableString(DataInputStream dis)
			throws IOException {
		String result = null;
		boolean isNotNull = dis.readBoolean();
		if (isNotNull) {
			result = dis.readUTF();
		}
		return result;
	}

}
