/*
 * Wraps java.util.zip's GZIP streams around in-memory byte arrays. compress gives one complete
 * GZIP member, and decompress reads such a member back in 8 KB chunks.
 */
package jibe.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * GZIP for packet payloads.
 */
public final class Compression {

    private Compression() {
    }

    public static byte[] compress(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        gzip.write(data);
        // close finishes the deflater and writes the GZIP trailer, so it must run before
        // toByteArray or the member comes out cut short.
        gzip.close();
        return out.toByteArray();
    }

    public static byte[] decompress(byte[] data) throws IOException {
        // The constructor reads the GZIP header at once, so input that is not GZIP fails here with
        // an IOException.
        GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int read;
        while ((read = gzip.read(chunk)) > 0) {
            out.write(chunk, 0, read);
        }
        gzip.close();
        return out.toByteArray();
    }
}
