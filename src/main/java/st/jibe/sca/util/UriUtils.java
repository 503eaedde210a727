/*
 * Classifies shared URIs by authority, scheme and MIME type, and finds where their bytes are.
 * getPath reads a file URI directly or queries a content provider's data column. getType prefers
 * the resolver's MIME type and falls back to guessing from that path. The image and video checks
 * and needsImageDownload all rest on these two helpers. URIs with an http or https scheme count as
 * remote and must be downloaded before use.
 */
package st.jibe.sca.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

/**
 * Tells what a shared URI points at and where its content is: a local file, a content provider
 * row with a local file, or something that has to be downloaded first.
 */
public final class UriUtils {
    private static final String TAG = UriUtils.class.getCanonicalName();

    private UriUtils() {
    }

    /**
     * @return true for any URI of the contacts provider
     */
    public static boolean isContactUri(Uri uri) {
        // TextUtils.equals handles a URI with no authority, which then simply returns false.
        return TextUtils.equals(ContactsContract.AUTHORITY, uri.getAuthority());
    }

    public static boolean isImageUri(Context context, Uri uri) {
        // getType may fall back to getPath, so this check can query the content provider.
        return MimeUtils.isImageMimeType(getType(context, uri));
    }

    public static boolean isVideoUri(Context context, Uri uri) {
        return MimeUtils.isVideoMimeType(getType(context, uri));
    }

    /**
     * @return true for a media store audio URI, such as content://media/external/audio/media/5
     */
    public static boolean isAudioUri(Uri uri) {
        // Any path segment equal to "audio" qualifies, in any position, as long as the authority
        // is the media store.
        return TextUtils.equals(MediaStore.AUTHORITY, uri.getAuthority())
                && uri.getPathSegments().contains("audio");
    }

    /**
     * @return the local file path of a file URI, or the data column of a content URI, or null if
     * there is none
     */
    public static String getPath(Context context, Uri uri) {
        String scheme = uri.getScheme();
        // A file URI's path is returned without checking that the file exists or can be read.
        if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            return uri.getPath();
        }
        // Every other scheme, including http and https, returns null without touching the content
        // resolver.
        if (!ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            return null;
        }
        Cursor cursor = null;
        try {
            // Only the data column is projected, because its value is the local file path.
            cursor = context.getContentResolver().query(uri,
                    new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                // getColumnIndex gives -1 when the provider lacks the column, which becomes null
                // rather than an exception.
                return column < 0 ? null : cursor.getString(column);
            }
        } catch (RuntimeException e) {
            // Providers without a data column throw here.
            Log.w(TAG, "No data column for " + uri, e);
        } finally {
            // The finally block closes the cursor on every path, including the early return inside
            // the try.
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * @return the URI itself when it is a web address of an image, which is downloaded; null
     * otherwise
     */
    public static Uri getDownloadableImageUri(Context context, Uri uri) {
        return isRemote(uri) && MimeUtils.isImagePath(uri.getPath()) ? uri : null;
    }

    /**
     * @return true for an image of a content provider that has no readable local file behind it,
     * such as a picture kept by a cloud gallery
     */
    public static boolean needsImageDownload(Context context, Uri uri) {
        // Only content URIs of images can need a download here; file URIs are read in place, and
        // web URIs are handled by getDownloadableImageUri.
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) || !isImageUri(context, uri)) {
            return false;
        }
        String path = getPath(context, uri);
        // A download is needed in any of three cases: the provider gives no path, the path is
        // itself a web address, or the local file cannot be read.
        return TextUtils.isEmpty(path) || isRemote(Uri.parse(path)) || !new File(path).canRead();
    }

    /**
     * @return true for a web address, which has to be downloaded before it can be sent
     */
    public static boolean needsVideoDownload(Uri uri) {
        return isRemote(uri);
    }

    private static boolean isRemote(Uri uri) {
        String scheme = uri.getScheme();
        // The scheme is compared ignoring case, so "HTTPS" counts; a null scheme or any other
        // scheme is not remote.
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    private static String getType(Context context, Uri uri) {
        String type = context.getContentResolver().getType(uri);
        // The resolver gives no type for some URIs, such as file URIs, so the type is then guessed
        // from the resolved path.
        return type != null ? type : MimeUtils.getMimeTypeForPath(getPath(context, uri));
    }
}
