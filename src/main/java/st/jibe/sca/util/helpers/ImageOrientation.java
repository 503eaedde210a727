/*
 * Works out how a stored image should be rotated or flipped from its EXIF orientation tag, given a
 * File or an Android Uri. Uris go through resolveFile: content Uris are looked up through the
 * MediaStore data column and file Uris map directly. In getExifOrientation, mms Uris are instead
 * copied to a temporary cache file that is deleted afterwards. readOrientation is the shared step
 * and maps any unreadable or unrecognised tag to ORIENTATION_NORMAL, so callers get rotation
 * degrees, a flip matrix or the raw tag. Separate Sanselan-based helpers expose the full EXIF set
 * of a JPEG file.
 */
package st.jibe.sca.util.helpers;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

import org.apache.sanselan.Sanselan;
import org.apache.sanselan.common.IImageMetadata;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;

import st.jibe.sca.util.FileUtils;
import st.jibe.sca.util.MimeUtils;

public class ImageOrientation {

	/**
	 * These are row-major 3x3 values for Matrix.setValues: FLIP_VERTICAL negates y and
	 * FLIP_HORIZONTAL negates x, with no scaling of the other axis and no translation.
	 */
	private static final float[] FLIP_VERTICAL = new float[] {1f,0f,0f,0f,-1f,0f,0f,0f,1f};
	private static final float[] FLIP_HORIZONTAL = new float[] {-1f,0f,0f,0f,1f,0f,0f,0f,1f};

	private static final String TAG = ImageOrientation.class.getCanonicalName();

	/**
	 * Returns null when the file is not a JPEG, has no EXIF block, or parsing throws; failures are
	 * logged without a stack trace.
	 */
	public static TiffOutputSet readExifOutputSet(File file) {
		try {
			TiffImageMetadata metadata = readExifMetadata(file);
			if (metadata != null) {
				return metadata.getOutputSet();
			}
		} catch (Exception e) {
			Log.w(TAG, "unable to get EXIF output set: " + file);
		}
		return null;
	}

	private static TiffImageMetadata readExifMetadata(File file) {
		try {
			final IImageMetadata metadata = Sanselan.getMetadata(file);
			// Only JPEG metadata is unwrapped to its EXIF part; other formats give null.
			if (metadata != null && metadata instanceof JpegImageMetadata) {
				return ((JpegImageMetadata) metadata).getExif();
			}
		} catch (Exception e) {
			Log.w(TAG, "unable to read EXIF metadata: " + file);
		}
		return null;
	}

	/**
	 * Only the image/jpeg mime type is examined; every other type, and any failure, returns
	 * ORIENTATION_NORMAL.
	 */
	public static int getExifOrientation(Context context, Uri uri) {
		int exifOrientation = ExifInterface.ORIENTATION_NORMAL;
		final String mimeType = MimeUtils.getMimeTypeForUri(uri);
		
		if ("image/jpeg".equals(mimeType)) {
			boolean cleanUp = false;
			File file = null;
			try {
				if ("mms".equals(uri.getAuthority())) {
					// An mms Uri is copied byte for byte into a cache file because readOrientation
					// needs a filesystem path.
					file = FileUtils.getDiskCacheFile(context, String.format(Locale.US, "mms_%d.tmp", System.currentTimeMillis()));
					cleanUp = true; // created temporary file that needs to be removed afterwards
					FileUtils.saveUriToFile(uri, file.getAbsolutePath());
				} else {
					file = resolveFile(context, uri);
				}
				if (file != null) {
					exifOrientation = readOrientation(file);
				}
			} catch (Exception e) {
				Log.e(TAG, "Failed to get EXIF orientation", e);
			} finally {
				// Deleting in finally removes the copy even when reading it fails.
				if (cleanUp && file != null) {
					file.delete();
				}
			}
		}
		return exifOrientation;
	}

	/**
	 * Schemes other than content and file throw IllegalArgumentException; getExifOrientation
	 * catches this, but getRotationDegrees(Context, Uri) and getTransformMatrix let it propagate.
	 */
	private static File resolveFile(Context context, Uri uri) {
		final File imageFile;

		final String scheme = uri.getScheme();
		if ("content".equals(scheme)) {
			imageFile = getFileFromContentUri(context, uri);
		} else if ("file".equals(scheme)) {
			imageFile = getFileFromUri(uri);
		} else {
			throw new IllegalArgumentException("unknown scheme: " + scheme);
		}

		return imageFile;
	}

	/**
	 * Reads the DATA column of the first row; a null cursor or a null path gives null.
	 */
	private static File getFileFromContentUri(Context context, Uri uri) {
		String[] projection = { MediaStore.Images.ImageColumns.DATA };
		Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
		File file = null;

		if (cursor != null) {
			cursor.moveToFirst();
			String absolutePath = cursor.getString(cursor.getColumnIndex(projection[0]));
			cursor.close();
			if (absolutePath != null) {
				file = new File(absolutePath);	
			}
		}
		return file;
	}

	/**
	 * A Uri string that fails URI parsing gives null.
	 */
	private static File getFileFromUri(final Uri uri) {
		File file = null;

		try {
			URI uriObj = new URI(uri.toString());
			file = new File(uriObj);
		} catch (URISyntaxException e) {}

		return file;
	}

	/**
	 * Any value outside the eight standard EXIF orientations, and any IOException, becomes
	 * ORIENTATION_NORMAL.
	 */
	private static int readOrientation(final File file) {
		int orientation;

		try {
			ExifInterface exifInterface = new ExifInterface(file.getAbsolutePath());
			orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
				case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
				case ExifInterface.ORIENTATION_FLIP_VERTICAL:
				case ExifInterface.ORIENTATION_NORMAL:
				case ExifInterface.ORIENTATION_ROTATE_180:
				case ExifInterface.ORIENTATION_ROTATE_270:
				case ExifInterface.ORIENTATION_ROTATE_90:
				case ExifInterface.ORIENTATION_TRANSPOSE:
				case ExifInterface.ORIENTATION_TRANSVERSE:
					break;
				default:
					orientation = ExifInterface.ORIENTATION_NORMAL;
			}
		} catch (IOException e) {
			Log.w(TAG, "Failed to read EXIF orientation", e);
			orientation = ExifInterface.ORIENTATION_NORMAL;
		}

		return orientation;
	}

	/**
	 * Only the three pure rotations give nonzero degrees; flips, transpose and transverse log a
	 * warning and give 0.
	 */
	public static float getRotationDegrees(final File file) {
		float degrees = 0f;
		int orientation;
		
		orientation = readOrientation(file);
		switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degrees = 90f;
				break;

			case ExifInterface.ORIENTATION_ROTATE_180:
				degrees = 180f;
				break;

			case ExifInterface.ORIENTATION_ROTATE_270:
				degrees = 270f;
				break;

			case ExifInterface.ORIENTATION_NORMAL:
				degrees = 0f;
				break;

			default:
				Log.w(TAG, "unsupported orientation: " + orientation);
		}

		return degrees;
	}
	
	public static float getRotationDegrees(final Context context, final Uri uri) {
		final File file;
		float degrees;

		degrees = 0f;
		file = resolveFile(context, uri);
		if (file != null) {
			degrees = getRotationDegrees(file);
		}

		return degrees;
	}

	/**
	 * Returns null unless the file is tagged as a horizontal or vertical flip; rotation comes
	 * separately from getRotationDegrees.
	 */
	public static Matrix getTransformMatrix(final Context context, final Uri uri) {
		Matrix matrix = null;
		final File file = resolveFile(context, uri);
		if (file != null) {
			matrix = getTransformMatrixForFile(file);
		}
		return matrix;
	}

	/**
	 * Handle flip orientations
	 */
	public static Matrix getTransformMatrixForFile(final File file) {
		Matrix matrix = null;
		float[] values = null;
		int orientation = readOrientation(file);
		// Transpose and transverse match no case, so no matrix is built for them.
		switch (orientation) {
		// EXIF horizontal flip uses FLIP_HORIZONTAL, which negates x.
		case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
			values = FLIP_HORIZONTAL;
			break;
		case ExifInterface.ORIENTATION_FLIP_VERTICAL:
			values = FLIP_VERTICAL;
			break;
		}
		if (values != null){
			matrix = new Matrix();
			matrix.setValues(values);
		}

		return matrix;
	}

}
