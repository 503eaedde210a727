package st.jibe.sca.util.image;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.jsc.dataprovider.contacts.CursorUtils;
import st.jibe.sca.util.DeviceUtils;
import st.jibe.sca.util.ImageSize;
import st.jibe.sca.util.helpers.ImageOrientation;
import st.jibe.sca.util.helpers.IoUtils;

/**
 * The class contains functionality common for media images worker classes.
 */
public class BitmapUtils {
    private static final String LOG_TAG = BitmapUtils.class.getCanonicalName();

    public static Matrix getOrientationMatrix(Context context, Uri imageUri) {
        // Get orientation matrix.
        Matrix matrix = new Matrix();
        float rotationDegrees = ImageOrientation.getRotationDegrees(context, imageUri);
        if (rotationDegrees > 0) {
            matrix.postRotate(rotationDegrees);
        }
        Matrix transformMatrix = ImageOrientation.getTransformMatrix(context, imageUri);
        if (transformMatrix != null) {
            matrix.postConcat(transformMatrix);
        }
        return matrix;
    }

    public static BitmapFactory.Options getSampledOptions(Context context, int width, int height, Uri imageUri) throws Exception {
        BitmapFactory.Options options = readBounds(context, imageUri);
        // inSampleSize comes from the bounds decoded above. inJustDecodeBounds is already reset,
        // so the returned options can decode the full image.
        options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight, width, height);
        return options;
    }

    private static BitmapFactory.Options readBounds(Context context, Uri imageUri) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream inStream = context.getContentResolver().openInputStream(imageUri);
        try {
            BitmapFactory.decodeStream(inStream, null, options);
        } finally {
            IoUtils.closeQuietly(inStream);
        }
        options.inJustDecodeBounds = false;
        return options;
    }

    private static int calculateSampleSize(int originalWidth, int originalHeight,
                                           int requiredWidth, int requestedHeight) {
        int sampleSize = 1;
        // A zero or negative requested size disables sampling and keeps sample size 1.
        if (requiredWidth > 0 && requestedHeight > 0) {
            // If original size greater then required we could use scale factor.
            if (originalWidth + originalHeight >= requiredWidth + requestedHeight) {
                if (originalWidth > originalHeight) {
                    sampleSize = Math.round((float) originalWidth / (float) requiredWidth);
                } else {
                    sampleSize = Math.round((float) originalHeight / (float) requestedHeight);
                }
            }
        } else {
            final String message = "Original sample size will be used. Required size is incorrect "
                    + requiredWidth + "x" + requestedHeight;
            Log.w(LOG_TAG, message);
        }
        return sampleSize;
    }

    /**
     * Returns JPEG data of a given bitmap that best fits a given bounding box and at most 10240 bytes.
     * If the input bounding box cannot be reached, the bitmap size is changed depending on the
     * available memory.
     *
     * @param bitmap the bitmap the data is generated from. Cannot be {@code null}.
     * @param max_width the maximum width to which the bitmap can be scaled.
     * @param max_height the maximum height to which the bitmap can be scaled.
     * @param jpeg_quality the initial JPEG compression quality.
     * @return the data of the provided bitmap, or null if it could not be made small enough.
     */
    public static byte[] getResizedImageData(Bitmap bitmap, int max_width, int max_height, int jpeg_quality) {
        byte[] data = null;
        ByteArrayOutputStream outputStream = null;
        float scaleFactor;
        Bitmap scaledBitmap;
        int quality = jpeg_quality;

        final float DIVIDER = 0.75f;
        final int MAX_NUM_TRYS = 5;
        final int MAX_DATA_SIZE = 10240;
        boolean result = false;
        int i = 0;

        scaledBitmap = bitmap;
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        // Scale factor that fits the bitmap into max_width x max_height, capped at 1 so a small
        // image is never enlarged. For 800x600 into 400x400 it is min(0.5, 0.667) = 0.5.
        scaleFactor = Math.min(max_width / (float) width, max_height / (float) height);
        scaleFactor = Math.min(scaleFactor, 1f);

        // Up to five passes. Each pass shrinks the scale factor by DIVIDER, so the fifth try is at
        // 0.75^4 (about 0.32) of the first scale.
        while (i < MAX_NUM_TRYS && (result == false)) {
            try {
                // Rescales when the source exceeds the box or the last output was too large. The
                // scale factor applies to the original width and height, but scaledBitmap may
                // already be a scaled copy, so each pass derives from the previous one.
                if (width > max_width || height > max_height || (outputStream != null && outputStream.size() > MAX_DATA_SIZE)) {
                    scaledBitmap = Bitmap.createScaledBitmap(scaledBitmap,
                            (int) (width * scaleFactor), (int) (height * scaleFactor), false);

                    if (scaledBitmap == null) {
                        return null;
                    }

                    // Quality returns to the initial value for the new size, because the previous
                    // pass may have lowered it.
                    quality = jpeg_quality;
                }

                outputStream = new ByteArrayOutputStream();
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
                final int byteArraySize = outputStream.size();
                if (byteArraySize > MAX_DATA_SIZE) {
                    // Lowers quality in proportion to the overshoot. Quality 80 giving 20480 bytes
                    // becomes 80 * 10240 / 20480 = 40, then the floor below raises it to 50.
                    quality = quality * MAX_DATA_SIZE / byteArraySize;
                    if (quality < 50) {
                        quality = 50;
                    }

                    outputStream = new ByteArrayOutputStream();
                    scaledBitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
                }
            } catch (OutOfMemoryError memError) {
                Log.w(LOG_TAG, "getResizedImageData - image too big (OutOfMemoryError), will try "
                        + " with smaller scale factor, cur scale factor: " + scaleFactor);
            }
            // Success needs compressed output at or under MAX_DATA_SIZE. When outputStream is
            // still null after an out-of-memory error, the pass counts as a failure.
            result = outputStream != null && outputStream.size() <= MAX_DATA_SIZE;
            scaleFactor = scaleFactor * DIVIDER;

            ++i;
        }

        // The final scaled copy is recycled. When no rescale happened this is the caller's own
        // bitmap, which is left to the caller.
        if (scaledBitmap != bitmap) {
            scaledBitmap.recycle();
        }

        // When no pass succeeded, the method returns null and the message below is only built,
        // never logged.
        if (result) {
            data = outputStream.toByteArray();
        } else {
            final String message = "getResizedImageData returning NULL because the result is too big: "
                    + " requested max: " + MAX_DATA_SIZE
                    + " actual: " + (outputStream != null ? outputStream.size() : 0);
        }

        return data;
    }

    /**
     * @param bitmap the bitmap to get size from.
     * @return size of given bitmap in bytes.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static int getBitmapByteCount(final Bitmap bitmap) {
        int sizeOfBitmap = 0;

        // From KitKat, allocation size can exceed byte count when a bitmap reuses a larger buffer.
        // Older devices fall back to getByteCount, and earlier ones compute rows times height.
        if (DeviceUtils.isKitKatOrLater()) {
            sizeOfBitmap = bitmap.getAllocationByteCount();
        } else if (DeviceUtils.isHoneycombMr1OrLater()) {
            sizeOfBitmap = bitmap.getByteCount();
        } else {
            sizeOfBitmap = bitmap.getRowBytes() * bitmap.getHeight();
        }

        return sizeOfBitmap;
    }

    /**
     * Recycles a given bitmap.
     * The purpose of this method is to check null pointer and bitmap status just beforehand.
     * @param bitmap the bitmap which needed to be recycled.
     */
    public static void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            try {
                bitmap.recycle();
            } catch (Exception e) {
                Log.w(LOG_TAG, "Unable to recycle bitmap", e);
            }
        }
    }

    /**
     * Grabs Video Frame.
     *
     * @param context default context
     * @param uri video Uri
     * @return frame as Bitmap
     */
    public static Bitmap getVideoFrame(Context context, Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap bitmap = null;
        try {
            retriever.setDataSource(context, uri);
            // A time of -1 lets the retriever choose a representative frame rather than one at a
            // fixed position.
            bitmap = retriever.getFrameAtTime(-1);
        } catch (IllegalArgumentException ex) {
            // Frame cannot be retrieved, null is returned.
        } catch (RuntimeException ex) {
            // Frame cannot be retrieved, null is returned.
        } finally {
            try {
                retriever.release();
            } catch (RuntimeException | java.io.IOException ex) {
                // Ignore failures while cleaning up.
            }
        }
        return bitmap;
    }

    /**
     * <p>Draw bitmap (watermark) in the center of passed bitmap and returns the result.</p>
     *
     * @param bitmap to draw watermark over.
     * @param watermarkResId of watermark (logo in most cases).
     * @return bitmap with watermark drawn.
     */
    public static Bitmap drawWatermark(Bitmap bitmap, int watermarkResId) {
        Bitmap result = null;
        if (bitmap != null) {
            // The copy keeps the source size and config. The source is drawn first so the
            // watermark lands on top.
            result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());

            Canvas canvas = new Canvas(result);
            Context context = JibeApplication.getInstance();
            Bitmap watermark = BitmapFactory.decodeResource(context.getResources(), watermarkResId);

            canvas.drawBitmap(bitmap, new Matrix(), null);

            float wRatio = (float) watermark.getWidth() / bitmap.getWidth();
            float hRatio = (float) watermark.getHeight() / bitmap.getHeight();
            // The scale makes the watermark's larger side ratio end near 0.2 of the bitmap. With a
            // ratio of 0.5, scale = 1 - 0.3 = 0.7, giving 0.35 of the bitmap side.
            float scale = 1f - (Math.max(wRatio, hRatio) - 0.2f);

            float scaledWidth = watermark.getWidth() * scale;
            float scaledHeight = watermark.getHeight() * scale;
            // These offsets center the scaled watermark in the bitmap.
            float deltaX = (bitmap.getWidth() - scaledWidth) / 2;
            float deltaY = (bitmap.getHeight() - scaledHeight) / 2;

            Matrix m = new Matrix();
            m.setScale(scale, scale);
            m.postTranslate(deltaX, deltaY);

            canvas.drawBitmap(watermark, m, null);
        }
        return result;
    }

    /**
     * Sets image size depending on current image orientation.
     * @param imageView {@link ImageView} to set image on.
     * @param imageSize which should be set.
     * @param isImageLandscape specifies if {@link ImageSize} is landscape or portrait.
     */
    public static void applyImageSize(ImageView imageView, ImageSize imageSize, boolean isImageLandscape) {
        // A view counts as landscape when height exceeds width. Layout params change only when the
        // view and image orientations differ.
        final boolean isViewLandscape = imageView.getHeight() > imageView.getWidth();
        if (isViewLandscape != isImageLandscape) {
            ViewGroup.LayoutParams params = imageView.getLayoutParams();
            if (isImageLandscape) {
                params.width = imageSize.width;
                params.height = imageSize.height;
            } else {
                params.width = imageSize.height;
                params.height = imageSize.width;
            }
        }
    }

    /**
     * Returns a scaled bitmap that fits in a box of a given size and reads the
     * image from the given source.
     *
     * @param imageUri the source to read the image from.
     * @param context the context.
     * @param maxSize the maximum width and the height.
     * @return the scaled bitmap or null if the source cannot be read as bitmap.
     */
    public static Bitmap getOrientedScaledBitmap(final Context context, final Uri imageUri, final int maxSize) {
        Bitmap bitmap = getScaledBitmap(imageUri, context, maxSize);
        if (bitmap != null) {
            // Orientation is applied after the sampled decode, so rotation works on the smaller
            // bitmap.
            bitmap = applyExifOrientation(bitmap, getExifOrientation(context, imageUri));
        }
        return bitmap;
    }

    /**
     * Returns a scaled bitmap that fits in a box of a given size.
     *
     * @param source the source to read the image from.
     * @param context the context.
     * @param maxSize the maximum width and the height.
     * @return the scaled bitmap or null if the source cannot be read as bitmap.
     */
    private static Bitmap getScaledBitmap(final Uri source, final Context context, final int maxSize) {
        if (maxSize <= 0 || source == null || context == null) {
            throw new IllegalArgumentException("bad argument to getScaledBitmap");
        }

        final Rect bounds = getImageBounds(context, source);
        final int srcWidth = bounds.width();
        final int srcHeight = bounds.height();

        Bitmap bitmap = null;
        // Zero bounds mean the source could not be decoded, so the method returns null without a
        // full decode.
        if (srcWidth > 0 && srcHeight > 0) {
            boolean decodeNeverTried = true;
            int retryCount = 0;
            int sampleSize = calculateInSampleSize(srcWidth, srcHeight, maxSize);
            while (decodeNeverTried) {
                try {
                    bitmap = decodeSampledBitmap(context, source, sampleSize);
                    decodeNeverTried = false;
                } catch (OutOfMemoryError error) {
                    // Each out-of-memory error doubles the sample size, quartering the pixels. On
                    // the fifth failure the error propagates to the caller.
                    ++retryCount;
                    if (retryCount >= 5) {
                        throw error;
                    }
                    System.gc();
                    sampleSize *= 2;
                }
            }
        }
        return bitmap;
    }

    /**
     * Computes a power of 2 sample size that halves the longer side until it is
     * below twice minSideLength. Returns 1 if the shorter side would drop to zero.
     */
    private static int calculateInSampleSize(int width, int height, int minSideLength) {
        int wideSide = Math.max(width, height);
        int roundedSize = 1;

        // For example, 4000 with minSideLength 500 halves to 3750 → 2000 → 1000, ending below 1000
        // at 500 with sample size 8.
        while (wideSide >= minSideLength * 2) {
            wideSide >>>= 1;
            roundedSize <<= 1;
        }

        // The fallback to 1 avoids a sample size that would shrink the short side to zero, such as
        // a 4000x3 image.
        return roundedSize <= 0 || Math.min(width, height) / roundedSize <= 0 ? 1 : roundedSize;
    }

    private static Rect getImageBounds(final Context context, final Uri source) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds, decodeStream returns null and only fills outWidth and
        // outHeight.
        options.inJustDecodeBounds = true; // only decode boundaries
        decodeBitmap(context, source, options);
        return new Rect(0, 0, options.outWidth, options.outHeight);
    }

    private static Bitmap decodeBitmap(final Context context, final Uri source, final BitmapFactory.Options options) {
        if (source == null || context == null) {
            throw new IllegalArgumentException("bad argument to loadBitmap");
        }

        final ContentResolver resolver = context.getContentResolver();
        Bitmap bitmap = null;
        InputStream is = null;

        try {
            is = resolver.openInputStream(source);
            bitmap = BitmapFactory.decodeStream(is, null, options);
        } catch (FileNotFoundException ex) {
            Log.e(LOG_TAG, "FileNotFoundException for " + source, ex);
        } finally {
            IoUtils.closeQuietly(is);
        }

        return bitmap;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static Bitmap decodeSampledBitmap(final Context context, final Uri source, final int sampleSize) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        if (DeviceUtils.isHoneycombOrLater()) {
            // A mutable result lets callers draw on the decoded bitmap. The flag exists only from
            // Honeycomb.
            options.inMutable = true;
        }
        options.inSampleSize = sampleSize;
        return decodeBitmap(context, source, options);
    }

    private static Bitmap applyExifOrientation(final Bitmap bitmap, final int exifOrientation) {
        Bitmap finalBitmap = bitmap;
        final Matrix matrix = new Matrix();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // Orientations that swap axes also swap width and height, so the rotation pivot is the
        // center of the rotated image.
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90
                || exifOrientation == ExifInterface.ORIENTATION_ROTATE_270
                || exifOrientation == ExifInterface.ORIENTATION_TRANSVERSE
                || exifOrientation == ExifInterface.ORIENTATION_TRANSPOSE) {
            width = bitmap.getHeight();
            height = bitmap.getWidth();
        }

        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.preScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.preScale(1, -1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180, width / 2f, height / 2f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90, width / 2f, height / 2f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(270, width / 2f, height / 2f);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90, width / 2f, height / 2f);
                matrix.preScale(1, -1);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(270, width / 2f, height / 2f);
                matrix.preScale(1, -1);
                break;
            default:
                return finalBitmap; // does not need rotation or inversion
        }

        // Filtered createBitmap applies the matrix and returns a new bitmap. The input bitmap is
        // not recycled.
        finalBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        return finalBitmap;
    }

    private static int getExifOrientation(final Context context, final Uri imageUri) {
        if (imageUri == null || context == null) {
            throw new IllegalArgumentException("bad argument to getOrientation");
        }
        // getting image's orientation from the content provider
        Cursor cursor = null;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            cursor = contentResolver.query(imageUri, new String[] { MediaStore.Images.ImageColumns.ORIENTATION },
                    null, null, null);
            // The media store orientation column is read in degrees and mapped to EXIF constants.
            // Any value other than 90, 180 or 270 counts as normal.
            if (cursor != null && cursor.moveToNext()) {
                switch (cursor.getInt(0)) {
                    case 90:
                        return ExifInterface.ORIENTATION_ROTATE_90;
                    case 180:
                        return ExifInterface.ORIENTATION_ROTATE_180;
                    case 270:
                        return ExifInterface.ORIENTATION_ROTATE_270;
                    default:
                        return ExifInterface.ORIENTATION_NORMAL;
                }
            }
            // Do nothing. Proceed to use the ones in ImageOrientation util.
        } catch (SQLiteException exception) {
            // Do nothing. Proceed to use the ones in ImageOrientation util.
        } catch (IllegalArgumentException exception) {
            // Do nothing. Proceed to use the ones in ImageOrientation util.
        } catch (IllegalStateException exception) {
            // Do nothing. Proceed to use the ones in ImageOrientation util.
        } finally {
            CursorUtils.close(cursor);
        }

        // Reached when the query returns no row or throws. Orientation then comes from
        // ImageOrientation.
        return ImageOrientation.getExifOrientation(context, imageUri);
    }
}
