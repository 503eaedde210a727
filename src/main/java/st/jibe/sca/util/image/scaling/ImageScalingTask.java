package st.jibe.sca.util.image.scaling;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

import st.jibe.sca.util.AsyncTask;
import st.jibe.sca.util.MimeUtils;
import st.jibe.sca.util.image.BitmapUtils;

/**
 * Makes the JPEG preview of an image or a video file in the background: the image, or a frame of
 * the video, scaled to fit the options' preview square. The result is null when the file cannot
 * be read as either.
 */
public class ImageScalingTask extends AsyncTask {

    private static final String TAG = ImageScalingTask.class.getCanonicalName();

    private final Context context;
    private final ImageScalingOptions options;
    private final String path;

    public ImageScalingTask(Context context, ImageScalingOptions options, String path) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.options = options;
        this.path = path;
    }

    /**
     * Starts scaling on the shared executor.
     */
    public final void start() {
        executeOnExecutor(EXECUTOR, path);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return isCancelled() ? null : scale(context, options, path);
    }

    @Override
    protected void onPostExecute(Object result) {
        onPostExecute((byte[]) result);
    }

    /**
     * Called on the main thread with the preview, or null if none could be made.
     */
    protected void onPostExecute(byte[] scaledImageData) {
    }

    /**
     * Makes the preview of the file on the calling thread.
     *
     * @return the JPEG preview, or null if the file cannot be read as an image or a video
     */
    public static byte[] scale(Context context, ImageScalingOptions options, String path) {
        if (TextUtils.isEmpty(path) || !new File(path).canRead()) {
            Log.w(TAG, "Cannot read " + path + " to make a preview");
            return null;
        }
        Uri uri = Uri.fromFile(new File(path));
        int dimension = options.getPreviewDimension();
        Bitmap bitmap = null;
        try {
            if (MimeUtils.isVideoPath(path)) {
                bitmap = BitmapUtils.getVideoFrame(context, uri);
            } else {
                bitmap = BitmapUtils.getOrientedScaledBitmap(context, uri, dimension);
            }
            if (bitmap == null) {
                return null;
            }
            return BitmapUtils.getResizedImageData(bitmap, dimension, dimension, options.getPreviewQuality());
        } catch (OutOfMemoryError e) {
            Log.w(TAG, "Out of memory while making the preview of " + path);
            return null;
        } finally {
            BitmapUtils.recycleBitmap(bitmap);
        }
    }
}
