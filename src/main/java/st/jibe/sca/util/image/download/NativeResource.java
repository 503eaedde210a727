package st.jibe.sca.util.image.download;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import st.jibe.sca.util.FileUtils;
import st.jibe.sca.util.helpers.IoUtils;

/**
 * Copies the content behind a URI (a web address or a content provider's stream) into a
 * temporary file, in the background. The listener hears when it starts and gets the file, or null
 * if the copy failed. A cancelled download reports nothing.
 */
public abstract class NativeResource extends android.os.AsyncTask<Uri, Void, File> {

    private static final String TAG = NativeResource.class.getCanonicalName();

    /** Folder under the disk cache the downloads go to. */
    private static final String FOLDER = "downloads";

    private static final int TIMEOUT_MILLIS = 30000;

    /**
     * Hears the progress of a download, on the main thread.
     */
    public interface DownloadListener {
        void onStart();

        /**
         * @param file the downloaded file, or null if the download failed
         */
        void onDownloaded(File file);
    }

    private final Context context;
    private final DownloadListener listener;

    protected NativeResource(Context context, DownloadListener listener) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.listener = listener;
    }

    /**
     * @return the MIME type assumed when the content does not tell its own
     */
    protected abstract String getDefaultMimeType();

    @Override
    protected void onPreExecute() {
        listener.onStart();
    }

    @Override
    protected File doInBackground(Uri... uris) {
        Uri uri = uris[0];
        File folder = FileUtils.getDiskCacheFile(context, FOLDER);
        if (folder == null || (!folder.isDirectory() && !folder.mkdirs())) {
            Log.e(TAG, "No folder to download " + uri + " to");
            return null;
        }
        File file = null;
        InputStream in = null;
        OutputStream out = null;
        HttpURLConnection connection = null;
        try {
            String mimeType;
            String scheme = uri.getScheme();
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                in = connection.getInputStream();
                mimeType = connection.getContentType();
            } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)
                    || ContentResolver.SCHEME_FILE.equals(scheme)
                    || ContentResolver.SCHEME_ANDROID_RESOURCE.equals(scheme)) {
                in = context.getContentResolver().openInputStream(uri);
                mimeType = context.getContentResolver().getType(uri);
            } else {
                Log.e(TAG, "Cannot download " + uri);
                return null;
            }
            if (in == null) {
                return null;
            }
            if (TextUtils.isEmpty(mimeType) || mimeType.indexOf('/') < 0) {
                mimeType = getDefaultMimeType();
            }
            int parameters = mimeType.indexOf(';');
            if (parameters > 0) {
                mimeType = mimeType.substring(0, parameters).trim();
            }
            file = new File(folder, FileUtils.buildFileNameForMime(mimeType));
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                if (isCancelled()) {
                    throw new IOException("Download cancelled");
                }
                out.write(buffer, 0, read);
            }
            out.flush();
            return file;
        } catch (IOException e) {
            Log.e(TAG, "Failed to download " + uri, e);
            if (file != null) {
                IoUtils.closeQuietly(out);
                out = null;
                file.delete();
            }
            return null;
        } finally {
            IoUtils.closeQuietly(out);
            IoUtils.closeQuietly(in);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(File file) {
        listener.onDownloaded(file);
    }
}
