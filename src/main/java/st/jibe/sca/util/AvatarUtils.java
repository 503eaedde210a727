package st.jibe.sca.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.net.Uri;

/**
 * Builds the content URIs of history items' images (transfer previews, location maps), which the
 * image loader's request handlers serve by item id.
 */
public final class AvatarUtils {

    private static final String AUTHORITY = "jibe.sca";

    private static final Uri FILE_TRANSFERS = new Uri.Builder()
            .scheme(ContentResolver.SCHEME_CONTENT).authority(AUTHORITY).path("fileTransfers").build();

    private static final Uri LOCATION_SHARES = new Uri.Builder()
            .scheme(ContentResolver.SCHEME_CONTENT).authority(AUTHORITY).path("locationShares").build();

    private AvatarUtils() {
    }

    /**
     * @return the image URI of the file transfer with the given history id
     */
    public static Uri getItemUri(long itemId) {
        return ContentUris.withAppendedId(FILE_TRANSFERS, itemId);
    }

    /**
     * @return the image URI of the file shown by a viewer slide, by its history id
     */
    public static Uri buildUri(long itemId) {
        return getItemUri(itemId);
    }

    /**
     * @return the map image URI of the location share with the given history id
     */
    public static Uri buildItemUri(long itemId) {
        // Same pattern on the location base, so a transfer and a location share with equal ids
        // still get distinct URIs.
        return ContentUris.withAppendedId(LOCATION_SHARES, itemId);
    }
}
