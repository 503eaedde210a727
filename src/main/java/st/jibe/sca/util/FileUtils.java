/*
 * Static helpers for media files, covering four areas: naming (random UUID names or timestamped
 * names), choosing and creating target folders, copying or moving data between files, content URIs
 * and streams, and locating a disk cache folder. Extensions are chosen from the MIME type through
 * MimeTypeMap, with a per-target or per-MIME-family default when the map has none. Stream-based
 * methods close what they open in finally blocks through IoUtils.closeQuietly. Most save methods
 * report failure by logging and returning false rather than throwing; copyFile throws instead.
 */
package st.jibe.sca.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import st.jibe.sca.app.AppServices;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.mms.model.MmsMessagePart;
import st.jibe.sca.util.helpers.AppUtils;
import st.jibe.sca.util.helpers.IoUtils;
import st.jibe.sdk.client.JibeServiceException;
import st.jibe.sdk.client.filetransfer.FileTransferOption;

public class FileUtils {
	private static final String TAG = FileUtils.class.getCanonicalName();

	/**
	 * Default extensions per transfer target, used when MimeTypeMap knows no extension for a MIME
	 * type; options not in this map yield null, which randomFileName treats as no extension.
	 */
	private static final Map<FileTransferOption, String> extensionByTarget = new HashMap<FileTransferOption, String>();

	static {
		extensionByTarget.put(FileTransferOption.TARGET_IMAGE_DIRECTORY, "jpg");
		extensionByTarget.put(FileTransferOption.TARGET_AUDIO_DIRECTORY, "amr");
		extensionByTarget.put(FileTransferOption.TARGET_VIDEO_DIRECTORY, "3gp");
	}

	public static Uri getImageUri(Context context) {
		return Uri.fromFile(getImageFile(context));
	}

	private static File getImageFile(Context context) {
		File dcimFolder = MediaUtils.getDcimDirectory(context);
		return createRandomFile(dcimFolder);
	}

	/**
	 * Only the name is built; no file is created on disk here.
	 */
	private static File createRandomFile(File parent) {
		String file_name = randomFileName("jpg");
		return new File(parent, file_name);
	}

	public static String buildFileNameForOption(String mimeType, FileTransferOption option) {
		String default_extension = extensionByTarget.get(option);
		return buildFileName(mimeType, default_extension);
	}

	public static String buildFileNameForMime(String mimeType) {
		// The default comes from the MIME family prefix, so "image/x-unknown" falls back to "jpg"
		// and "text/plain" to no extension.
		String default_extension = mimeType.startsWith("image/") ? "jpg" : mimeType.startsWith("audio/") ? "amr"
				: mimeType.startsWith("video/") ? "3gp" : "";
		return buildFileName(mimeType, default_extension);
	}

	private static String buildFileName(String mimeType, String defaultExtension) {
		MimeTypeMap mimeTypes = MimeTypeMap.getSingleton();
		String extension = mimeTypes.getExtensionFromMimeType(mimeType);
		String fileName;
		// For "image/png" MimeTypeMap gives "png", so the name becomes "<uuid>.png"; an unknown
		// type such as "video/x-odd" gets the caller's default instead.
		if (!TextUtils.isEmpty(extension)) {
			fileName = randomFileName(extension);
		} else {
			fileName = randomFileName(defaultExtension);
			Log.w(TAG, "Cannot get extension from mime type " + mimeType + ". Default extension will be used." + " File name: " + fileName);
		}
		return fileName;
	}

	private static String randomFileName(String extension) {
		String uuid = UUID.randomUUID().toString();
		// A null or empty extension yields the bare UUID with no trailing dot.
		return !TextUtils.isEmpty(extension) ? String.format(Locale.US, "%s.%s", uuid, extension) : uuid;
	}

	public static String createImageFileName() {
		return createTimestampedFileName("jpg");
	}

	public static String createTimestampedFileName(String extension) {
		// The pattern has minute resolution and uses the default locale, so two calls within the
		// same minute return the same name.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		String date = df.format(new Date(System.currentTimeMillis()));
		// One leading dot is stripped, so ".png" and "png" both give "<date>.png".
		String filteredExtension = extension.charAt(0) == '.' ? extension.substring(1) : extension;
		return String.format(Locale.US, "%s.%s", date, filteredExtension);
	}

	public static String appendSuffix(String fileName, String suffix) {
		String extension = AppUtils.getFileExtension(fileName);
		StringBuilder sb = new StringBuilder();
		// With no extension the suffix goes after a new dot, so "notes" with suffix "bak" becomes
		// "notes.bak".
		if (extension == null) {
			sb.append(fileName).append('.').append(suffix);
		} else {
			// Otherwise the suffix is inserted just before the last occurrence of the extension
			// text, keeping the extension at the end.
			sb.append(fileName.substring(0, fileName.lastIndexOf(extension))).append(suffix).append('.').append(extension);
		}
		return sb.toString();
	}

	/**
	 * If either file cannot be opened, the method throws FileNotFoundException without copying.
	 */
	public static void copyFile(File srcFile, File destFile) throws IOException {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(srcFile);
			// If the output cannot be opened, the already opened input is closed before the
			// exception is rethrown.
			out = new FileOutputStream(destFile);
		} catch (FileNotFoundException e) {
			IoUtils.closeQuietly(in);
			IoUtils.closeQuietly(out);
			throw e;
		}

		// copyStream closes both streams when it finishes or fails, so copyFile leaves nothing
		// open.
		copyStream(in, out);
	}

	private static void copyStream(InputStream inStream, OutputStream outStream) throws IOException {
		try {
			byte buf[] = new byte[1024];
			int len;
			// Copies in 1024-byte chunks until read returns no more data.
			while ((len = inStream.read(buf)) > 0) {
				outStream.write(buf, 0, len);
			}
		} finally {
			IoUtils.closeQuietly(inStream);
			IoUtils.closeQuietly(outStream);
		}
	}

	public static void dumpLogcat() throws IOException {
		// logcat -d dumps the current buffer and exits, -v time prefixes each line with a
		// timestamp, and -f writes to the file from getLogFilePath.
		String[] command = new String[] { "logcat", "-d", "-v", "time", "-f", getLogFilePath() };
		Process p = (Runtime.getRuntime()).exec(command);
		try {
			// Blocks until logcat exits so the file is complete on return; an interruption is only
			// printed.
			p.waitFor();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public static String appendTimestamp(String fileName) {
		Time now = new Time();
		now.setToNow();
		// The timestamp is appended with no separator, so the caller must supply one at the end of
		// the base name.
		fileName += now.format("%Y_%m_%dT_%H-%M-%S");
		return fileName;
	}

	private static String getLogFilePath() {
		Time now = new Time();
		now.setToNow();
		String fileName = "jibe_log_";
		fileName = appendTimestamp(fileName);
		fileName = fileName + ".txt";
		File sdCardFile = Environment.getExternalStorageDirectory();
		// Uses the external storage root when it exists, otherwise a bare relative file name.
		return sdCardFile.exists() ? sdCardFile.getAbsolutePath() + "/" + fileName : fileName;
	}

	public static boolean isSameFile(File srcFile, File destFile) {
		boolean srcFileNotNull = (srcFile != null);
		boolean destFileNotNull = (destFile != null);

		// Two nulls count as the same file, and a null source against a non-null destination does
		// not.
		if (!srcFileNotNull && !destFileNotNull) {
			return true;
		}

		else if (!srcFileNotNull && destFileNotNull) {
			return false;
		}

		else { // srcFile is not null here
			// A non-null source against a null destination also returns false, because File.equals
			// is false for null.
			return srcFile.equals(destFile);
		}
	}

	public static boolean moveFile(File srcFile, File destFile) {
		boolean fileMoved = true;
		// A rename is tried first; when it fails, for example across file systems, the file is
		// copied and then the source is deleted.
		boolean renamed = srcFile.renameTo(destFile);
		if (!renamed) {
			try {
				// copyFile throws when a file cannot be opened, so the source is kept and false is
				// returned.
				copyFile(srcFile, destFile);
				boolean deleted = srcFile.delete();
				// A failed delete after a successful copy only logs a warning; the move still
				// reports success.
				if (!deleted) {
					Log.w(TAG, "File " + srcFile + " was copied to " + destFile + ", but not deleted.");
				}
			} catch (Exception e) {
				Log.e(TAG, "Can not copy file from " + srcFile + " to " + destFile, e);
				return false;
			}
		}
		return fileMoved;
	}

	public static String formatDuration(int duration) {
		// The input is in milliseconds; for 3725000 this gives 1 hour, 62 - 60 = 2 minutes and
		// 3725 - 3720 = 5 seconds, shown as "01:02:05".
		long hours = TimeUnit.MILLISECONDS.toHours(duration);
		long minutes = TimeUnit.MILLISECONDS.toMinutes(duration) - TimeUnit.HOURS.toMinutes(hours);
		long seconds = TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration));
		// Hours are left out when zero, so 65000 ms is shown as "01:05".
		return hours != 0 ? String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds) : String.format(Locale.US, "%02d:%02d", minutes, seconds);
	}

	public static boolean fileExists(String filePath) {
		// Null or empty paths count as not existing.
		return !TextUtils.isEmpty(filePath) ? new File(filePath).exists() : false;
	}

	public static boolean isReadable(String filePath) {
		boolean readable = false;
		if (!TextUtils.isEmpty(filePath)) {
			FileInputStream in = null;
			try {
				in = new FileInputStream(filePath);
				readable = true;
			} catch (FileNotFoundException e) {
				readable = false;
			} finally {
				IoUtils.closeQuietly(in);
			}
		}
		return readable;
	}

	public static File getUniqueFile(MmsMessagePart part) {
		// The folder comes from getTargetFolder, which also creates it if missing.
		String dir = FileUtils.getTargetFolder(part.targetOption);
		String fileName = baseFileName(part.fileName);
		int dot = fileName.lastIndexOf('.');
		// A name without a dot is treated as having an empty extension, so numbers go at the end.
		if (dot == -1) {
			dot = fileName.length();
		}
		File file = new File(dir);
		File fullPath = new File(file, fileName);
		StringBuilder sb = new StringBuilder(fileName.substring(0, dot));
		int num = 0;
		// While the name is taken, a counter is inserted before the extension: "a.jpg" becomes
		// "a(1).jpg", then "a(2).jpg", and so on.
		while (fullPath.exists()) {
			sb.append('(').append(++num).append(')').append(fileName.substring(dot, fileName.length()));
			String filePath = sb.toString();
			fullPath = new File(file, filePath);
			// Cuts the builder back to the base name, whose length equals dot, before trying the
			// next number.
			sb.delete(dot, sb.length());
		}
		return fullPath;
	}

	private static String baseFileName(String fileName) {
		// Only the last path segment is kept, so any directory part in the part's file name is
		// dropped.
		String name = fileName != null ? new File(fileName).getName() : "";
		// Empty, "." and ".." cannot serve as file names and are replaced by a bare UUID.
		if (TextUtils.isEmpty(name) || ".".equals(name) || "..".equals(name)) {
			name = randomFileName("");
		}
		return name;
	}

	public static String getTargetFolder(FileTransferOption option) {
		String targetFoler = null;
		try {
			// The file transfer client's configured folder wins; a service error is logged and
			// reported to Analytics, then the public folder fallback below applies.
			targetFoler = AppServices.getInstance().getFileTransferClient().getFileTransferOption(option);
		} catch (JibeServiceException e) {
			Log.e(TAG, "Error getting target folder", e);
			Analytics.logException(e);
		}
		if (TextUtils.isEmpty(targetFoler)) {
			String dirType;
			// Without a configured folder, images go to Pictures, video to Movies, audio to Music
			// and any other option to Downloads on external storage.
			switch (option) {
			case TARGET_IMAGE_DIRECTORY:
				dirType = Environment.DIRECTORY_PICTURES;
				break;
			case TARGET_VIDEO_DIRECTORY:
				dirType = Environment.DIRECTORY_MOVIES;
				break;
			case TARGET_AUDIO_DIRECTORY:
				dirType = Environment.DIRECTORY_MUSIC;
				break;
			default:
				dirType = Environment.DIRECTORY_DOWNLOADS;
			}
			targetFoler = Environment.getExternalStoragePublicDirectory(dirType).getPath();
		}
		File dir = new File(targetFoler);
		if (!dir.exists()) {
			// Missing folders are created along with any parents before the path is returned.
			dir.mkdirs();
		}
		return targetFoler;
	}

	/**
	 * The name to show for a file: the provider's display name for a content uri, else the last
	 * part of the path (a contact card without its ".vcf").
	 */
	public static String getDisplayName(Uri uri) {
		if (uri == null) {
			return "";
		}
		if ("content".equals(uri.getScheme())) {
			Cursor cursor = null;
			try {
				cursor = JibeApplication.getInstance().getContentResolver().query(uri,
						new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
				// The provider's name is used only when the cursor has a first row with a non-null
				// value; otherwise the path-based name below is used.
				if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
					return cursor.getString(0);
				}
			} catch (Exception e) {
				// Query failures are logged and fall through to the path-based name.
				Log.w(TAG, "No display name for " + uri, e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return AppUtils.nullToEmpty(AppUtils.getFileDisplayName(uri.getPath()));
	}

	public static boolean saveUriToFile(Uri uri, String path) {
		InputStream input = null;
		FileOutputStream output = null;
		try {
			// The content resolver is obtained through JibeApplication.getInstance().
			input = JibeApplication.getInstance().getContentResolver().openInputStream(uri);
			output = new FileOutputStream(path);
			byte[] buffer = new byte[1024];
			int maxLength = -1;
			// Copies in 1024-byte chunks until end of stream; true is returned only after all data
			// is written.
			while ((maxLength = input.read(buffer)) != -1) {
				output.write(buffer, 0, maxLength);
			}
			return true;
		} catch (Exception e) {
			Log.e(TAG, "Cannot save '" + uri + "' to '" + path + "'", e);
		} finally {
			IoUtils.closeQuietly(input);
			IoUtils.closeQuietly(output);
		}
		return false;
	}

	public static boolean saveBitmap(Bitmap bitmap, String path) {
		FileOutputStream output = null;
		try {
			output = new FileOutputStream(path);
			// PNG is lossless, so the quality argument of 0 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 0, output);
			return true;
		} catch (FileNotFoundException e) {
			Log.e(TAG, "Cannot save bitmap to '" + path + "'", e);
		} finally {
			IoUtils.closeQuietly(output);
		}
		return false;
	}

	public static boolean saveText(String text, String path) {
		FileOutputStream output = null;
		try {
			output = new FileOutputStream(path);
			// The text is encoded with the platform's default charset.
			output.write(text.getBytes());
			return true;
		} catch (IOException e) {
			Log.e(TAG, "Cannot save text: '" + text + "' to '" + path + "'", e);
		} finally {
			IoUtils.closeQuietly(output);
		}
		return false;
	}

	public static long getFileSize(String path) {
		long size = 0;
		File file = new File(path);
		// A missing file gives size 0, the same as an empty file, plus an error log.
		if (!file.exists()) {
			Log.e(TAG, "File doesn't exist. Path: " + path);
		} else {
			size = file.length();
		}
		return size;
	}

	public static File getDiskCacheFile(Context context, String fileName) {
		// The external cache is used when storage is mounted or when useExternalCache() is false;
		// otherwise cacheDir stays null here and the internal cache below is used.
		File cacheDir = (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !useExternalCache()) ? getExternalCacheDirectory(context)
				: null;
		if (cacheDir == null) {
			// Also covers getExternalCacheDirectory returning null after an error.
			cacheDir = context.getCacheDir();
		}
		File cacheFile = null;
		if (cacheDir != null) {
			// Only the path is built; the file is not created.
			cacheFile = new File(cacheDir.getPath() + File.separator + fileName);
		} else {
			Log.e(TAG, "Unable to get disk cache directory");
		}

		return cacheFile;
	}

	@TargetApi(9)
	private static boolean useExternalCache() {
		// On builds where DeviceUtils.hasGingerbread() is false the answer is always true.
		return DeviceUtils.hasGingerbread() ? Environment.isExternalStorageRemovable() : true;
	}

	@TargetApi(8)
	private static File getExternalCacheDirectory(Context context) {
		File externalCacheDir = null;
		try {
			// Newer platforms ask the Context; older ones build the conventional per-package cache
			// path under the external storage root.
			if (DeviceUtils.hasFroyo()) {
				externalCacheDir = context.getExternalCacheDir();
			} else {
				final String cacheDir = "/Android/data/" + context.getPackageName() + "/cache/";
				externalCacheDir = new File(Environment.getExternalStorageDirectory().getPath() + cacheDir);
			}
		} catch (Exception e) {
			Log.e(TAG, "Failed to get external cache directory", e);
			Analytics.logException(e);
		}
		return externalCacheDir;
	}
}
