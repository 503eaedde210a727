/*
 * Closes streams either logging or ignoring a failure, and reads a content URI fully into a
 * string.
 */
package st.jibe.sca.util.helpers;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream helpers.
 */
public final class IoUtils {
    private static final String TAG = IoUtils.class.getCanonicalName();

    private IoUtils() {
    }

    /**
     * Closes the stream; a null stream is skipped and a failure to close is logged.
     */
    public static void close(final Closeable closeable) {
        // Failures are logged at warning level, while closeQuietly drops them.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Log.w(TAG, "Failed to close " + closeable, e);
            }
        }
    }

    /**
     * Closes the stream, ignoring a null stream and any failure to close.
     */
    public static void closeQuietly(final Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }

    /**
     * Reads the whole content behind the URI as UTF-8 text.
     *
     * @return the text, or null if the content resolver has no stream for the URI
     * @throws IOException if the content cannot be read
     */
    public static String readText(final Context context, final Uri uri) throws IOException {
        // openInputStream throws FileNotFoundException, an IOException, when the provider cannot
        // open the URI. null is returned only when the provider hands back no stream.
        final InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            return null;
        }
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int read;
            // Reads in 4096-byte chunks until end of stream, all into memory, so the whole content
            // must fit.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Decoding once at the end keeps whole any multi-byte UTF-8 character that straddles
            // two reads.
            return out.toString("UTF-8");
        } finally {
            // Runs on success and on a read failure. A close failure is ignored, so it never
            // replaces the read's result or exception.
            closeQuietly(in);
        }
    }
}
