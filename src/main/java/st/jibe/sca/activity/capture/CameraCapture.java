package st.jibe.sca.activity.capture;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.Loader;
import android.util.Log;

import java.io.File;
import java.net.URI;

import st.jibe.sca.jsc.dataprovider.contacts.CursorUtils;
import st.jibe.sca.util.DeviceUtils;
import st.jibe.sca.util.FileUtils;
import st.jibe.sca.util.IntentUtils;
import st.jibe.sca.util.MediaUtils;
import st.jibe.sca.util.helpers.CameraUtils;
import st.jibe.sca.util.helpers.ImageOrientation;

/**
 * Camera capture operation. Launches the external camera activity, loads the
 * capture image and resolves the file path to the capture image.
 */
public class CameraCapture {

    /**
     * Tag is the canonical class name, shared by every log line here.
     */
    private static final String TAG = CameraCapture.class.getCanonicalName();

    // Image store id to detect new images
    private long lastImageId;

    private CaptureLoader loader;

    private final Uri outputUri;

    /**
     * Insert a given file into the media store
     * @param context Used to get content resolver
     * @param file File to insert - must be an accessible local file
     * @return The new content URI, or null if the insert failed
     */
    private static Uri insertImage(Context context, File file) {
        // Values are built from the file on disk, so the file must exist for the orientation read
        // to mean anything.
        ContentValues values = buildImageValues(file);

        ContentResolver resolver = context.getContentResolver();
        return resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Create a new capture operation.
     */
    public CameraCapture(Uri outputUri) {
        this.outputUri = outputUri;
    }

    /**
     * Create a new capture operation that outputs to a temp file.
     */
    public CameraCapture(Context context) {
        this(FileUtils.getImageUri(context));
    }

    /**
     * Get the output URI for the camera.
     *
     * @return Output URI.
     */
    public final Uri getOutputUri() {
        return outputUri;
    }

    /**
     * Parse a file uri and get the file
     * @param uri File URI
     * @return File or null if unable to parse the uri
     */
    private static File toFile(Uri uri) {
        File file = null;
        try {
            file = new File(new URI(uri.toString()));
        } catch (Exception ex) {
            Log.e(TAG, "unable to parse file uri: " + uri.toString(), ex);
        }
        return file;
    }

    /**
     * Launch the camera activity.
     *
     */
    @SuppressLint("NewApi")
    public final void launchCamera(Activity activity) {
        // A loader from an earlier capture is stopped so it cannot deliver a stale result for this
        // launch.
        cancelLoader();

        // Query the last image id to detect new images that have been captured
        lastImageId = queryLastImageId(activity);

        // Build the intent and launch the activity
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (DeviceUtils.supportsClipData()) {
            // The URI is set both as ClipData and as an extra; the ClipData lets the granted URI
            // reach the camera on platforms that support it.
            intent.setClipData(ClipData.newRawUri(null, outputUri));
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        if (CameraUtils.hasFrontCamera()) {
            intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
        }
        // Request code 3 is also the loader ID used in startLoader.
        IntentUtils.startIntentForResult(activity, intent, 3);
    }

    /**
     * Start the capture Loader with the given callbacks
     */
    public final void startLoader(Activity activity, Loader.OnLoadCompleteListener<CaptureResult> callbacks) {
        loader = new CaptureLoader(activity);
        // Loader ID 3 matches the camera request code.
        loader.registerListener(3, callbacks);
        loader.startLoading();
    }

    /**
     * Query the latest image id.
     *
     * @param context Context.
     * @return Image ID or -1 if non exists.
     */
    private static long queryLastImageId(Context context) {
        long imageId = -1;
        final String[] projection = new String[] {
                MediaStore.Images.Media._ID
        };
        Cursor cur = null;
        try {
            ContentResolver cr = context.getContentResolver();
            // Sorting by ID descending with LIMIT 1 gives the newest image; a larger ID after
            // capture signals a new picture.
            cur = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
                    MediaStore.Images.Media._ID + " DESC LIMIT 1");
            if (cur.moveToFirst()) {
                imageId = cur.getLong(cur.getColumnIndex(MediaStore.Images.Media._ID));
            }
        } catch (Exception ex) {
            Log.e(TAG, "Failed to get path to last image", ex);
        }
        // Closed outside the try so the cursor is released whether or not the query threw.
        CursorUtils.close(cur);
        return imageId;
    }

    /**
     * Test whether a given content URI is readable. Some old camera implementations may
     * return a bad URI.
     *
     * @param context Used to get content resolver
     * @param uri URI to check for readability
     * @return true if URI is readable, false otherwise
     */
    private static boolean isReadable(Context context, Uri uri) {
        boolean readable = false;
        try {
            // Opening and closing a stream only tests readability; any exception, including a null
            // stream, counts as unreadable.
            context.getContentResolver().openInputStream(uri).close();
            readable = true;
        } catch (Exception ex) {
            // Do nothing, cannot read uri
        }
        return readable;
    }

    /**
     * Build the content values for an image file.
     *
     * @param file File object.
     */
    private static ContentValues buildImageValues(File file) {
        ContentValues values = new ContentValues();
        putFileMetadata(values, file);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        float orientation = ImageOrientation.getRotationDegrees(file);
        values.put(MediaStore.Images.Media.ORIENTATION, orientation);
        return values;
    }

    /**
     * Put the media store file metadata to the given content values.
     *
     * @param values Pre-existing values object.
     * @param file File object.
     */
    private static void putFileMetadata(ContentValues values, File file) {
        String name = file.getName();
        String path = file.getAbsolutePath();
        values.put(MediaStore.Images.Media.TITLE, name);
        // The bucket ID is the hash of the folder path, so files in one folder share a bucket,
        // while the display name is the folder name.
        File folder = file.getAbsoluteFile().getParentFile();
        values.put(MediaStore.Images.Media.BUCKET_ID, folder.getAbsolutePath().hashCode());
        values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, folder.getName());
        values.put(MediaStore.Images.Media.DATA, path);
    }

    /**
     * Cancel the capture loader (if started).
     */
    public final void cancelLoader() {
        if (loader != null) {
            loader.cancelLoad();
        }
    }

    /**
     * Resolved capture image.
     */
    public final class CaptureResult {
        /**
         * URI for the media store image asset.
         */
        public Uri uri;

        /**
         * File object.
         */
        public File file;
    }

    /**
     * Loader to load the capture image.
     */
    private final class CaptureLoader extends android.support.v4.content.AsyncTaskLoader {

        /** A cached copy of the most recent capture info. */
        private CaptureResult lastResult;

        /**
         * Create a new capture loader.
         */
        public CaptureLoader(Context context) {
            super(context);
        }

        @Override
        protected final void onStartLoading() {
            if (lastResult != null) {
                deliverResult(lastResult);
            }
            // Re-loads when content changed or nothing is cached; a cached result is still
            // delivered first.
            if (takeContentChanged() || lastResult == null) {
                forceLoad();
            }
        }

        @Override
        protected final void onStopLoading() {
            super.onStopLoading();
            // Stopping also cancels any load that is running.
            cancelLoad();
        }

        @Override
        public final Object loadInBackground() {
            return buildResult();
        }

        @Override
        public final void deliverResult(Object data) {
            CaptureResult result = (CaptureResult) data;
            deliverResult(result);
        }

        /**
         * Build the capture result object. This method is to be run on a background thread.
         */
        private CaptureResult buildResult() {
            // May block for about 3 seconds while waiting for the camera to save the image.
            Uri uri = resolveOutputUri(outputUri);
            File file = queryCaptureFile(uri);
            if (outputUri != null && file != null) {
                File outFile = toFile(outputUri);
                // When the camera wrote somewhere other than outputUri, the file is moved there
                // and the media store row is updated.
                if (!FileUtils.isSameFile(file, outFile)) {
                    file = moveCaptureFile(uri, file, outFile);
                }
            }
            CaptureResult result = new CaptureResult();
            result.uri = uri;
            result.file = file;
            return result;
        }

        /**
         * Resolve the URI of the capture image. This may be the original URI provided,
         * but some implementations return a different URI.
         *
         * @param uri Original URI.
         * @return Resolved URI.
         */
        private Uri resolveOutputUri(Uri uri) {
            // See if a new image exists yet
            boolean exists = queryLastImageId(getContext()) != lastImageId;
            // Ten checks 300 ms apart wait up to 3 seconds, 10 * 300 = 3000 ms.
            int retries = 0;
            final int maxRetries = 10;
            while (!exists && retries < maxRetries) {
                retries++;
                try {
                    // Hold the loader until the image is there - wait up to 3 seconds
                    Thread.sleep(300);
                } catch (InterruptedException ex) {
                    // An interrupt does not stop the loop; it keeps polling until the retry limit.
                    ex.printStackTrace();
                }
                exists = queryLastImageId(getContext()) != lastImageId;
            }
            if (exists) {
                // A new image was saved; use the output uri if it can be read
                if (isReadable(getContext(), outputUri)) {
                    return outputUri;
                } else {
                    // Otherwise just remove the bad uri
                    getContext().getContentResolver().delete(outputUri, null, null);
                }
            }
            // Save the image to media storage and return new uri
            File imageFile = toFile(uri);
            Uri newCaptureUri = insertImage(getContext(), imageFile);
            if (newCaptureUri == null) {
                // When the insert fails, an existing media store entry for the same path is looked
                // up instead.
                newCaptureUri = MediaUtils.getImageUriForPath(getContext(),
                        imageFile.getAbsolutePath());
            }
            return newCaptureUri;
        }

        /**
         * Query the file path of the capture image.
         *
         * @param uri Capture URI.
         * @return File path to capture image.
         */
        private File queryCaptureFile(Uri uri) {
            File file = null;
            if (uri == null) {
                Log.e(TAG, "Cannot resolve capture file, uri is null");
            } else {
                String[] projection = new String[] {
                        MediaStore.Images.ImageColumns.DATA
                };

                Cursor cursor = null;
                String result = null;
                try {
                    ContentResolver cr = getContext().getContentResolver();
                    cursor = cr.query(uri, projection, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        int column = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                        result = cursor.getString(column);
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "Failed to get data from uri: " + uri.toString(), ex);
                }
                CursorUtils.close(cursor);
                // A missing row or null DATA column gives a null file, which skips the move in
                // buildResult.
                if (result != null) {
                    file = new File(result);
                }
            }
            return file;
        }

        /**
         * Move the capture file to the output file and update the media store metadata.
         *
         * @param uri      Uri.
         * @param fromFile Source file.
         * @param toFile   Destination file.
         * @return Destination file, or the source file if the move failed.
         */
        private File moveCaptureFile(Uri uri, File fromFile, File toFile) {
            boolean success = FileUtils.moveFile(fromFile, toFile);
            if (!success) {
                Log.e(TAG, "unable to move file: ");
                Log.e(TAG, "capture file: " + fromFile + "  exists - " + fromFile.exists());
                Log.e(TAG, "to output file: " + toFile + "  exists - " + toFile.exists());
                // On failure the source file is returned and the media store row keeps its old
                // path.
                toFile = fromFile;
            } else {
                ContentValues values = new ContentValues();
                putFileMetadata(values, toFile);
                getContext().getContentResolver().update(uri, values, null, null);
            }
            return toFile;
        }

        /**
         * Deliver a new result.
         *
         * @param result Image capture result.
         */
        private void deliverResult(CaptureResult result) {
            // Results are dropped after a reset, and lastResult is kept only for results that were
            // delivered.
            if (isReset()) {
                // The loader is reset; do not deliver the result.
            } else {
                super.deliverResult(result);
                lastResult = result;
            }
        }
    }
}
