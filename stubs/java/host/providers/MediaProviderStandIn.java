/*
 * Stand-in for Android's media provider (authority media), the phone's media store. Robolectric,
 * this app's host here, has one, but it refuses a row written with its file's path ("Mutation of
 * _data is not allowed"), as a device does only for apps that target Android 10 and up; this app
 * targets 23 and reads its rows back by _data. A small working replacement over SQLite with the
 * files table of MediaStore.Files and the columns the app writes and reads, and the URIs it uses:
 * external images, video and audio, each with its item URI, and external files. A row's media type
 * is the one of the URI it was inserted through; as on a device, it is dated when added and by its
 * file's last change, and its file is opened through its _data. The start and the tests register
 * it for its authority, as the device would have it.
 */
package host.providers;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.MediaStore.Files.FileColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Every URI maps through named to rows of the one files table, filtered by media_type except on
 * the files path. Cursors and changes use the external volume as their notification URI.
 */
public class MediaProviderStandIn extends SqliteProviderStandIn {

    /** The external volume, below which every change is told. */
    private static final Uri EXTERNAL = Uri.parse("content://" + MediaStore.AUTHORITY + "/external");

    /** The paths of the external volume's tables, at the index of the media type they hold. */
    private static final String[] PATHS = {"file", "images/media", "audio/media", "video/media"};

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        // a table matches its media type, one of its items the media type plus PATHS.length
        for (int type = 0; type < PATHS.length; type++) {
            MATCHER.addURI(MediaStore.AUTHORITY, "external/" + PATHS[type], type);
            MATCHER.addURI(MediaStore.AUTHORITY, "external/" + PATHS[type] + "/#", PATHS.length + type);
        }
    }

    public MediaProviderStandIn() {
        super("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _size INTEGER,"
                + " _display_name TEXT, title TEXT, mime_type TEXT, media_type INTEGER NOT NULL DEFAULT 0,"
                + " date_added INTEGER, date_modified INTEGER, datetaken INTEGER, duration INTEGER,"
                + " resolution TEXT, orientation INTEGER, bucket_id TEXT, bucket_display_name TEXT,"
                + " is_music INTEGER)");
    }

    /** @return the type of the item's file; a table has none */
    @Override
    public String getType(Uri uri) {
        return match(uri) < PATHS.length ? null : queryString("SELECT mime_type FROM files WHERE _id = ?",
                uri.getLastPathSegment());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return query(EXTERNAL, "files", named(uri), projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int type = match(uri);
        if (type >= PATHS.length) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        ContentValues row = new ContentValues(values);
        row.put(FileColumns.MEDIA_TYPE, type);
        long now = System.currentTimeMillis() / 1000;
        row.put(FileColumns.DATE_ADDED, now);
        String path = row.getAsString(FileColumns.DATA);
        if (!row.containsKey(FileColumns.DATE_MODIFIED)) {
            row.put(FileColumns.DATE_MODIFIED, path != null ? new File(path).lastModified() / 1000 : now);
        }
        long id = helper.getWritableDatabase().insert("files", null, row);
        notifyChange();
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return update(EXTERNAL, "files", named(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Only the row goes. The device also deletes the file at the row's _data.
        return delete(EXTERNAL, "files", named(uri), selection, selectionArgs);
    }

    /** The item's file, at its _data. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return openFileHelper(uri, mode);
    }

    private static int match(Uri uri) {
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    /** @return the rows of the URI: those of its media type (all for files), or one of them */
    private static Named named(Uri uri) {
        int match = match(uri);
        int type = match % PATHS.length;
        Named kind = type == FileColumns.MEDIA_TYPE_NONE ? Named.ALL : new Named("media_type = ?", type);
        return match < PATHS.length ? kind : kind.and(new Named("_id = ?", ContentUris.parseId(uri)));
    }

    private void notifyChange() {
        getContext().getContentResolver().notifyChange(EXTERNAL, null);
    }
}
