package st.jibe.sca.activity.media;

import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;

import java.util.Set;

import st.jibe.sca.util.SqlUtils;

/**
 * Common media queries.
 */
@TargetApi(11)
public final class MediaQueries {

    /**
     * Column order is shared by every query here; readers index into the cursor by these four
     * columns, so reordering affects all callers.
     */
    private static final String[] PROJECTION = {
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.DATE_MODIFIED,
            MediaStore.Files.FileColumns.MEDIA_TYPE
    };

    /**
     * Create a new image query. The results do not include videos.
     */
    public static CursorLoader queryImages(Context context, Set<Long> selectedIds) {
        // Selection starts empty, so appendIdFilter adds no leading AND unless the image filter
        // wrote something first.
        StringBuilder selection = new StringBuilder();
        appendImageFilter(selection);
        appendIdFilter(selection, selectedIds);
        Uri uri = getFilesUri();
        return new CursorLoader(context, uri, PROJECTION, selection.toString(), null,
                MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC");
    }

    /**
     * Create a new video query. The results do not include images.
     */
    public static CursorLoader queryVideos(Context context, Set<Long> selectedIds) {
        StringBuilder selection = new StringBuilder();
        appendVideoFilter(selection);
        appendIdFilter(selection, selectedIds);
        Uri uri = getFilesUri();
        return new CursorLoader(context, uri, PROJECTION, selection.toString(), null,
                MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC");
    }

    /**
     * Create a new image and video query.
     */
    public static CursorLoader queryImagesAndVideos(Context context, Set<Long> selectedIds) {
        Uri uri = getFilesUri();
        StringBuilder selection = new StringBuilder();
        // The parentheses keep the OR inside one group; without them the appended AND would bind
        // only to the video term and images would ignore the ID filter.
        selection.append("(");
        appendImageFilter(selection);
            selection.append(" OR ");
            appendVideoFilter(selection);
        selection.append(")");
        // An empty ID set leaves only the media type filter, so all images and videos are
        // returned.
        appendIdFilter(selection, selectedIds);
        return new CursorLoader(context, uri, PROJECTION, selection.toString(), null,
                MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC");
    }

    /**
     * Get the {@link Uri} for the specified media store identifier.
     */
    public static final Uri getUriForId(long id) {
        return ContentUris.withAppendedId(getFilesUri(), id);
    }

    /**
     * Whether the media type is video.
     */
    public static final boolean isVideoMediaType(int mediaType) {
        return mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
    }

    /**
     * Get the uri for all files
     */
    private static final Uri getFilesUri() {
        // "external" selects the files table on shared storage; IDs from getUriForId resolve
        // against this same table.
        return MediaStore.Files.getContentUri("external");
    }

    /**
     * Append image filter to the specified selection.
     *
     * @param selection Selection.
     */
    private static void appendImageFilter(StringBuilder selection) {
        selection.append(MediaStore.Files.FileColumns.MEDIA_TYPE);
        selection.append('=').append(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
    }

    /**
     * Append video filter to the specified selection.
     *
     * @param selection Selection.
     */
    private static void appendVideoFilter(StringBuilder selection) {
        selection.append(MediaStore.Files.FileColumns.MEDIA_TYPE);
        selection.append('=').append(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
    }

    /**
     * Append ID filter to the specified selection.
     *
     * @param selection   Selection.
     * @param selectedIds Selected IDs.
     */
    private static void appendIdFilter(StringBuilder selection, Set<Long> selectedIds) {
        final String idCol = MediaStore.Files.FileColumns._ID;
        // Calling with a null set throws here; callers must pass an empty set for no ID filter.
        if (!selectedIds.isEmpty()) {
            // Only joins with AND when a prior clause exists, so the filter also works on an empty
            // selection.
            if (selection.length() > 0) {
                selection.append(" AND ");
            }
            selection.append(idCol).append(" IN ");
            SqlUtils.appendLongList(selection, selectedIds);
        }
    }

}
