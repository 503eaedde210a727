package st.jibe.sca.util.image.scaling;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import st.jibe.sca.util.FileUtils;
import st.jibe.sca.util.helpers.IoUtils;
import st.jibe.sca.util.image.BitmapUtils;

/**
 * Stores a copy of an image scaled down to fit the maximum size, ready to send. An image that
 * already fits gets no copy; the result then has no file and the original is sent.
 */
public class ImageStorageTask extends android.os.AsyncTask<String, Void, ImageStorageResult> {

    private static final String TAG = ImageStorageTask.class.getCanonicalName();

    /** Folder under the disk cache the scaled copies go to. */
    private static final String FOLDER = "scaled";

    private final Context context;
    private final String path;

    public ImageStorageTask(Context context, String path) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.path = path;
    }

    /**
     * @return the path of the image to scale
     */
    public final String getPath() {
        return path;
    }

    /**
     * Starts scaling on the shared executor.
     */
    public final void start() {
        executeOnExecutor(THREAD_POOL_EXECUTOR, path);
    }

    @Override
    protected ImageStorageResult doInBackground(String... params) {
        return new ImageStorageResult(path, storeScaled());
    }

    private String storeScaled() {
        int maxSize = ImageScalingOptions.getMaxSize();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            Log.w(TAG, "Cannot decode " + path);
            return null;
        }
        if (Math.max(bounds.outWidth, bounds.outHeight) <= maxSize || isCancelled()) {
            // Already small enough: the original is sent as it is.
            return null;
        }

        Bitmap bitmap = null;
        FileOutputStream out = null;
        try {
            bitmap = BitmapUtils.getOrientedScaledBitmap(context, Uri.fromFile(new File(path)), maxSize);
            if (bitmap == null) {
                Log.w(TAG, "Cannot decode " + path);
                return null;
            }
            File folder = FileUtils.getDiskCacheFile(context, FOLDER);
            if (folder == null || (!folder.isDirectory() && !folder.mkdirs())) {
                Log.e(TAG, "No folder to store the scaled image in");
                return null;
            }
            File scaled = new File(folder, FileUtils.buildFileNameForMime("image/jpeg"));
            out = new FileOutputStream(scaled);
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, ImageScalingOptions.getImageQuality(), out)) {
                scaled.delete();
                return null;
            }
            return scaled.getAbsolutePath();
        } catch (IOException e) {
            Log.e(TAG, "Failed to store the scaled copy of " + path, e);
            return null;
        } catch (OutOfMemoryError e) {
            Log.w(TAG, "Out of memory while scaling " + path);
            return null;
        } finally {
            IoUtils.closeQuietly(out);
            BitmapUtils.recycleBitmap(bitmap);
        }
    }
}
