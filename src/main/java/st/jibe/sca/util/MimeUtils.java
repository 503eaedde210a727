/*
 * Works out MIME types for content URIs and file paths by trying several sources in turn, and
 * sorts types by their top-level part. For a path it asks the content resolver about the file URI,
 * then a fixed extension table, then the platform MimeTypeMap, then sniffs the file's first bytes,
 * and finally uses "application/octet-stream". Resolver lookups go through the application-wide
 * content resolver from JibeApplication.getInstance().
 */
package st.jibe.sca.util;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Hashtable;

import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.util.helpers.AppUtils;

public class MimeUtils {

	private static final String logTag = MimeUtils.class.getCanonicalName();

	/**
	 * Filled once in the static block and only read afterwards; keys are lowercase extensions
	 * without a dot. It is checked before MimeTypeMap, so its entries win.
	 */
	private static final Hashtable<String, String> mimeTypeByExtension = new Hashtable<String, String>();

	static {
		mimeTypeByExtension.put("jpg", "image/jpeg");
		mimeTypeByExtension.put("jpeg", "image/jpeg");
		mimeTypeByExtension.put("png", "image/png");
		mimeTypeByExtension.put("bmp", "image/bmp");
		mimeTypeByExtension.put("gif", "image/gif");

		mimeTypeByExtension.put("aac", "audio/aac");
		mimeTypeByExtension.put("amr", "audio/amr");
		mimeTypeByExtension.put("awb", "audio/awb");
		mimeTypeByExtension.put("mp3", "audio/mp3");
		mimeTypeByExtension.put("wav", "audio/wav");

		mimeTypeByExtension.put("3gp", "video/3gpp");
		mimeTypeByExtension.put("3gpp", "video/3gpp");
		mimeTypeByExtension.put("mp4", "video/mp4");
		mimeTypeByExtension.put("mp4a", "video/mp4");
		mimeTypeByExtension.put("mpeg", "video/mpeg");
		mimeTypeByExtension.put("mpg", "video/mpeg");
		mimeTypeByExtension.put("ts", "video/mpeg");
		mimeTypeByExtension.put("avi", "video/avi");
		mimeTypeByExtension.put("mov", "video/quicktime");
		mimeTypeByExtension.put("mkv", "video/x-matroska");

		mimeTypeByExtension.put("vcf", "text/vcard");

		mimeTypeByExtension.put("bin", "application/octet-stream");
	}

	public static String getJpgExtension() {
		return "jpg";
	}

	public static String getMp4Extension() {
		return "mp4";
	}

	public static String getAmrExtension() {
		return "amr";
	}

	public static String getVcardExtension() {
		return "vcf";
	}

	/**
	 * The resolver type comes first; if it is null or empty, the URI's path goes through the path
	 * chain, and a URI with no path gives "".
	 */
	public static String getMimeTypeForUri(Uri uri) {
		String mimeType = getMimeTypeFromResolver(uri);

		if (TextUtils.isEmpty(mimeType)) {
			mimeType = getMimeTypeForPath(uri.getPath());
		}

		return mimeType;
	}

	/**
	 * Returns "" only for a null path; any other path ends with a non-empty type because of the
	 * final default. For example, "clip.MKV" with no resolver answer becomes "mkv", which maps to
	 * "video/x-matroska".
	 */
	public static String getMimeTypeForPath(String path) {
		String mimeType = "";

		if (path != null) {
			mimeType = getMimeTypeFromFile(path);
			
			if (TextUtils.isEmpty(mimeType)) {
				mimeType = getMimeTypeFromExtension2(path);

				if (TextUtils.isEmpty(mimeType)) {
					mimeType = getMimeTypeFromContent(path);
					
					if (TextUtils.isEmpty(mimeType)) {
						mimeType = "application/octet-stream";
					}
				}
			}
		}

		return mimeType;
	}

	private static String getMimeTypeFromResolver(Uri uri) {
		ContentResolver cr = JibeApplication.getInstance().getContentResolver();
		return cr.getType(uri);
	}

	/**
	 * Wraps the path in a file URI, so the result is whatever ContentResolver.getType reports for
	 * that URI.
	 */
	private static String getMimeTypeFromFile(String path) {
		Uri uri = Uri.fromFile(new File(path));
		return getMimeTypeFromResolver(uri);
	}

	@SuppressLint("DefaultLocale")
	private static String getMimeTypeFromExtension2(String filePath) {
		String extension = AppUtils.getFileExtension(filePath);

		if (TextUtils.isEmpty(extension)) {
			return null;
		}

		// Lowercasing lets "JPG" match the "jpg" key; it uses the default locale.
		extension = extension.toLowerCase();

		String mimeType = mimeTypeByExtension.get(extension);
		if (TextUtils.isEmpty(mimeType)) {
			MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
			mimeType = mimeTypeMap.getMimeTypeFromExtension(extension);
		}

		return mimeType;
	}

	/**
	 * guessContentTypeFromStream reads the leading bytes and needs mark support, which the
	 * BufferedInputStream provides. The method returns null when the file is absent or the bytes
	 * are not recognised, and "" on a read error. Closing the buffered stream also closes the file
	 * stream it wraps.
	 */
	private static String getMimeTypeFromContent(String path) {
		String mimeType = null;

		File f = new File(path);
		if (f.exists()) {
			BufferedInputStream bi = null;

			try {
				InputStream fi = new FileInputStream(f);
				bi = new BufferedInputStream(fi);

				mimeType = URLConnection.guessContentTypeFromStream(bi);
			}
			catch (IOException e) {
				Log.e(logTag, "Error reading file [" + f + "]", e);
				mimeType = "";
			}
			finally {
				try {
					if (bi != null) {
						bi.close();
					}
				}
				catch (IOException e) {
					Log.e(logTag, "Error closing file [" + f + "]", e);
				}
			}
		}

		return mimeType;
	}


	public static boolean isImagePath(String path) {
		return isImageMimeType(getMimeTypeForPath(path));
	}

	public static boolean isVideoPath(String path) {
		return isVideoMimeType(getMimeTypeForPath(path));
	}

	public static boolean isAudioPath(String path) {
		return isAudioMimeType(getMimeTypeForPath(path));
	}

	/**
	 * Decided only by comparing the extension with "vcf" through equals; it does no resolver or
	 * content lookup.
	 */
	public static boolean isVcardPath(String path) {
		String extension = AppUtils.getFileExtension(path);
		return getVcardExtension().equals(extension);
	}

	public static boolean isVideoMimeType(String mimeType) {
		return hasMimeTypePrefix(mimeType, "video");
	}

	public static boolean isImageMimeType(String mimeType) {
		return hasMimeTypePrefix(mimeType, "image");
	}

	public static boolean isAudioMimeType(String mimeType) {
		return hasMimeTypePrefix(mimeType, "audio");
	}

	/**
	 * Accepts any text/ type ending in "/vcard" or "/x-vcard".
	 */
	public static boolean isVcardMimeType(String mimeType) {
		if (hasMimeTypePrefix(mimeType, "text")) {
			return mimeType.endsWith("/x-vcard") || 
				   mimeType.endsWith("/vcard");
		}

		return false;
	}

	/**
	 * The slash is appended, so "video" matches "video/mp4" but not "videox/mp4"; null gives
	 * false.
	 */
	private static boolean hasMimeTypePrefix(String mimeType, String prefix) {
		return mimeType != null && mimeType.startsWith(prefix + "/");
	}
}
