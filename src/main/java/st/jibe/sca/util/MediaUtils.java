/*
 * Finds the device's camera photo folder, looks up content URIs for image paths, asks the media
 * scanner to index one file, builds MediaPlayers for asset paths or URIs, and reads video duration
 * and frame size. The photo folder is cached in a static field and also saved in the default
 * shared preferences, so later calls and later runs skip the MediaStore query. Scanning keeps at
 * most one scanner connection in a static field, and each new request drops the previous one.
 * Video duration falls back from MediaStore to MediaMetadataRetriever to MediaPlayer, and each
 * source reports -1 when it fails.
 */
package st.jibe.sca.util;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import st.jibe.sca.jsc.dataprovider.contacts.CursorUtils;
import st.jibe.sca.util.helpers.IoUtils;

public class MediaUtils {

    private static final String logTag = MediaUtils.class.getName();

    /**
     * Cached answer of getDcimDirectory, reused only while the folder still exists; otherwise the
     * lookup runs again. It is read and written under the class lock because getDcimDirectory is
     * synchronized.
     */
    private static File dcimDirectory;

    /**
     * The one live scanner connection, replaced by each scanFile call and cleared by
     * disconnectScanner; both methods lock on the class.
     */
    private static MediaScannerConnection scannerConnection;

    /**
     * Tries three sources in order: the path saved in preferences, if that folder still exists;
     * the parent folder of the newest MediaStore image whose path contains "DCIM", e.g.
     * ".../DCIM/Camera/IMG_1.jpg" gives ".../DCIM/Camera"; and finally external storage plus
     * "DCIM". Only the second source is written back to preferences.
     */
    public static synchronized File getDcimDirectory(Context context) {

        if (dcimDirectory == null || !dcimDirectory.exists()) {

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

            String savedDirectory = preferences.getString("externalDcimStorageDirectory", null);
            if (savedDirectory != null) {
                File storedDirectory = new File(savedDirectory);
                if (storedDirectory.exists()) {
                    dcimDirectory = storedDirectory;
                    return dcimDirectory;
                }
            }

            String latestImagePath = findLatestImagePath(context, Environment.DIRECTORY_DCIM);
            if (latestImagePath != null) {
                File latestImageDirectory = new File(getParentDirectory(latestImagePath));
                if (latestImageDirectory.exists()) {
                    dcimDirectory = latestImageDirectory;

                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("externalDcimStorageDirectory", dcimDirectory.getAbsolutePath());
                    // commit writes synchronously, so the saved path is on disk before the method
                    // returns.
                    editor.commit();
                    return dcimDirectory;
                }
            }

            // This default is not saved, and if it does not exist the next call repeats the whole
            // lookup.
            dcimDirectory = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM);
            return dcimDirectory;

        } else {
            return dcimDirectory;
        }
    }

    /**
     * Returns the DATA path of the most recently added image (DATE_ADDED descending), or null when
     * no row matches or the query returns no cursor.
     */
    private static String findLatestImagePath(Context context, String dcimDirectory) {
        String path = null;
        ContentResolver contentResolver = context.getContentResolver();
        String[] projection = new String[] { MediaStore.Images.ImageColumns.DATA };
        // The name is placed inside '%' wildcards, so it matches anywhere in the path, not only as
        // a top-level folder.
        String selection = MediaStore.Images.ImageColumns.DATA + " LIKE '%" + dcimDirectory + "%'";
        Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, null, MediaStore.Images.Media.DATE_ADDED + " DESC");

        if (cursor != null) {
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
            if (cursor.moveToFirst()) {
                path = cursor.getString(columnIndex);
            }
            cursor.close();
        }

        return path;
    }

    /**
     * Finds the MediaStore row whose DATA equals the path exactly and appends its _ID to the
     * external images URI. It returns null when there is no row or the query throws.
     */
    public static Uri getImageUriForPath(Context context, String path) {
        long imageId = -1;
        ContentResolver contentResolver = context.getContentResolver();
        String[] projection = { MediaStore.Images.ImageColumns._ID };
        String selection = MediaStore.Images.ImageColumns.DATA + "=?";
        String[] selectionArgs = { path };

        Cursor cursor = null;
        try {
            cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                imageId = cursor.getLong(0);
            }

        } catch (Exception e) {
            Log.e(logTag, "Failed to get image id", e);

        } finally {
            CursorUtils.close(cursor);
        }

        // -1 stays as the marker for "not found" because no row was read.
        return imageId == -1 ? null : ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId);
    }

    /**
     * Keeps the text before the last '/', e.g. "/a/b/c.jpg" gives "/a/b". The path must contain a
     * '/', or substring throws.
     */
    private static String getParentDirectory(String imagePath) {
        return imagePath.substring(0, imagePath.lastIndexOf('/'));
    }

    /**
     * Any earlier connection is disconnected first, so only the latest request stays connected.
     * connect() returns at once, and the scan itself starts in onMediaScannerConnected.
     */
    public static synchronized void scanFile(Context application, String path) {
        disconnectScanner();

        scannerConnection = new MediaScannerConnection(application, new MediaScannerConnection.MediaScannerConnectionClient() {
            @Override
            public void onScanCompleted(String mediafile, Uri uri) {
                // The connection is closed only when the completed file equals the requested path
                // string.
                if (mediafile.equals(path)) {
                    scannerConnection.disconnect();
                }
            }

            @Override
            public void onMediaScannerConnected() {
                try {
                    // The field can be cleared by a later scanFile call before this callback runs.
                    if (scannerConnection != null) {
                        scannerConnection.scanFile(path, null);
                    }
                } catch (IllegalStateException e) {
                    // ignored
                }
            }
        });
        scannerConnection.connect();
    }

    private static synchronized void disconnectScanner() {
        if (scannerConnection != null) {
            scannerConnection.disconnect();
            scannerConnection = null;
        }
    }

    /**
     * A URI with no scheme, e.g. "sounds/ding.ogg", is treated as an asset path: it is opened
     * through AssetManager.openFd and prepared synchronously. Any other URI goes to
     * MediaPlayer.create, which also prepares it. A failure on either path gives null. A player
     * that is returned is set to the music stream with looping off.
     */
    @SuppressWarnings("resource")
    public static MediaPlayer createMediaPlayer(Context context, Uri audioUri) {
        MediaPlayer mp;
        if (TextUtils.isEmpty(audioUri.getScheme())) {
            mp = new MediaPlayer();
            try {
                AssetFileDescriptor afd = context.getAssets().openFd(audioUri.toString());
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                mp.prepare();
            }
            catch (Exception e) {
                Log.e(logTag, "Failed to prepare MediaPlayer for " + audioUri, e);
                return null;
            }
        } else {
            mp = MediaPlayer.create(context, audioUri);
        }
        // MediaPlayer.create returns null when it cannot prepare the source.
        if (mp != null) {
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mp.setLooping(false);
        }

        return mp;
    }


    //--------------------------------------------------
    // Video duration

    public static int getVideoDuration(Context context,
                                       String videoPath) {
        // Each source is tried only while the previous result is 0 or less. All three report
        // milliseconds, and a missing file gives -1 without any query.
        int duration;

        boolean videoExists = FileUtils.fileExists(videoPath);
        if (videoExists) {
            duration = getDurationFromMediaStore(context, videoPath);

            if (duration <= 0) {
                duration = getDurationFromMetadata(videoPath);
            }

            if (duration <= 0) {
                duration = getDurationFromMediaPlayer(videoPath);
            }
        }
        else {
            duration = -1;
        }

        return duration;
    }

    /**
     * The path is bound as the LIKE argument without wildcards, so it acts as an equality match,
     * except that '%' or '_' inside the path act as wildcards. The value is read from the first
     * row's first column, and -1 is kept when there is no row or an exception occurs.
     */
    private static int getDurationFromMediaStore(Context context, String videoPath) {
        int duration = -1;

        String selection = MediaStore.Video.VideoColumns.DATA + " LIKE ?";
        String[] projection = new String[]{MediaStore.Video.VideoColumns.DURATION};
        String[] selectionArgs = new String[]{videoPath};
        Uri uri = MediaStore.Video.Media.getContentUri("external");

        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = null;

        try {
            cursor = contentResolver.query(uri, projection, selection, selectionArgs, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    duration = CursorUtils.getFirstInt(cursor);
                }
            }
        }
        catch (Exception e) {
            Log.e(logTag, "Cannot get duration from mediastore for " + videoPath, e);
        }
        finally {
            CursorUtils.close(cursor);
        }

        return duration;
    }

    private static int getDurationFromMetadata(String videoPath) {
        int duration = -1;

        MediaMetadataRetriever metadataRetriever = null;
        try {
            metadataRetriever = new MediaMetadataRetriever();
            metadataRetriever.setDataSource(videoPath);
            // The duration comes back as a string of milliseconds; a non-numeric value throws in
            // Integer.valueOf and is caught below, which leaves -1.
            String extractedDuration = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

            if (!TextUtils.isEmpty(extractedDuration)) {
                duration = Integer.valueOf(extractedDuration);
            }
        }
        catch (Exception e) {
            Log.e(logTag, "Cannot get duration from metadata for " + videoPath, e);
        }
        finally {
            // The release error is caught separately, so a failure there cannot replace the
            // duration already found.
            if (metadataRetriever != null) {
                try {
                    metadataRetriever.release();
                } catch (java.io.IOException e) {
                    Log.e(logTag, "Cannot release the metadata retriever for " + videoPath, e);
                }
            }
        }

        return duration;
    }

    /**
     * Opens the file through a FileInputStream descriptor. A missing file is logged without a
     * stack trace. The stream is closed and the player released in every case.
     */
    private static int getDurationFromMediaPlayer(String videoPath) {
        int duration = -1;

        MediaPlayer player = new MediaPlayer();
        File file = new File(videoPath);
        FileInputStream fi = null;
        try {
            fi = new FileInputStream(file);
            player.setDataSource(fi.getFD());
            duration = player.getDuration();
        }
        catch(FileNotFoundException e) {
            Log.e(logTag, "Could not find file for path " + videoPath);
        }
        catch (Exception e) {
            Log.e(logTag, "Could not get duration from mediaplayer for " + videoPath, e);
        }
        finally {
            IoUtils.closeQuietly(fi);
            player.release();
        }

        return duration;
    }


    //--------------------------------------------------
    // Video size

    public static int[] getVideoSize(String videoPath) {
        // Returns {width, height} in pixels, or null when the player path fails with an
        // IOException.
        if (DeviceUtils.isIceCreamSandwichOrLater()) {
            return getVideoSizeFromMetadata(videoPath);
        }
        else {
            return getVideoSizeFromPlayer(videoPath);
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private static int[] getVideoSizeFromMetadata(String videoPath) {
        MediaMetadataRetriever mmr = null;
        try {
            mmr = new MediaMetadataRetriever();
            mmr.setDataSource(videoPath);
            String widthString = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String heightString = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);

            // If either key is missing, the player is asked instead.
            if (!TextUtils.isEmpty(widthString) && !TextUtils.isEmpty(heightString)) {
                return new int[] {Integer.valueOf(widthString), Integer.valueOf(heightString)};
            }
            else {
                return getVideoSizeFromPlayer(videoPath);
            }
        }
        finally {
            if (mmr != null) {
                try {
                    mmr.release();
                } catch (java.io.IOException e) {
                    Log.e(logTag, "Cannot release the metadata retriever for " + videoPath, e);
                }
            }
        }
    }

    /**
     * Only an IOException from setDataSource gives null; other exceptions reach the caller, and
     * the player is released either way.
     */
    private static int[] getVideoSizeFromPlayer(String videoPath) {
        MediaPlayer player = null;

        try {
            player = new MediaPlayer();
            player.setDataSource(videoPath);
            int width = player.getVideoWidth();
            int height = player.getVideoHeight();

            return new int[]{width, height};
        }
        catch (IOException e) {
            Log.e(logTag, "Error getting video frame size. File: " + videoPath, e);
            return null;
        }
        finally {
            if (player != null) {
                player.release();
            }
        }
    }
}
