/*
 * Builds a thumbnail bitmap for a video path. It first asks ThumbnailUtils, and if that yields
 * null it falls back to capturing a frame through MediaMetadataRetriever methods looked up by
 * reflection. The result is null when both routes fail.
 */
package st.jibe.sca.util.image;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import st.jibe.sca.app.JibeApplication;

/**
 * Builds video thumbnail from file (video) path.
 */
public class VideoThumbnails
{
    private static final String LOG_TAG = VideoThumbnails.class.getCanonicalName();

    public static Bitmap getVideoThumbnail(final String videoPath)
    {
        // Both public entry points delegate to createVideoThumbnail, so they return the same
        // result for the same path.
        return createVideoThumbnail(videoPath);
    }

    public static Bitmap getVideoThumbnailCompat(final String videoPath)
    {
        return createVideoThumbnail(videoPath);
    }

    /**
     * Creates the video thumbnail.
     *
     * @param videoPath - path of video, for which thumbnail is created.
     * @return Bitmap - video thumbnail
     */
    private static Bitmap createVideoThumbnail(final String videoPath)
    {
        Bitmap videoThumb = ThumbnailUtils.createVideoThumbnail(videoPath, 2);
        // A null from ThumbnailUtils is the only trigger for the reflective fallback.
        if (videoThumb == null) {
            videoThumb = captureVideoFrame(videoPath);
        }
        return videoThumb;
    }

    /**
     * Captures a video frame, using MediaMetadataRetriever class.
     *
     * @param videoPath - path of the video.
     * @return Bitmap - thumbnail image
     */
    @SuppressLint("NewApi")
    private static Bitmap captureVideoFrame(final String videoPath)
    {
        Bitmap videoFrame = null;
        Field mMODE_CAPTURE_FRAME_ONLY = null;
        Method mSetMode = null;
        Method mCaptureFrame = null;
        // The path is parsed as a Uri because the retriever is fed through the Context and Uri
        // overload of setDataSource.
        Uri videoUri = Uri.parse(videoPath);
        MediaMetadataRetriever mRetriever = new MediaMetadataRetriever();

        try {
            // If the platform lacks setMode, captureFrame or MODE_CAPTURE_FRAME_ONLY, the matching
            // NoSuch exception is caught, a warning is logged and videoFrame stays null.
            mSetMode = mRetriever.getClass().getMethod("setMode",  new Class[] {int.class});
            mMODE_CAPTURE_FRAME_ONLY = mRetriever.getClass().getDeclaredField("MODE_CAPTURE_FRAME_ONLY");
            // getInt(null) works only because the field is read as a static.
            int mMODE_CAPTURE_FRAME_ONLYValue = mMODE_CAPTURE_FRAME_ONLY.getInt(null);
            mSetMode.invoke(mRetriever, mMODE_CAPTURE_FRAME_ONLYValue);
            mRetriever.setDataSource(JibeApplication.getInstance(), videoUri);
            mCaptureFrame = mRetriever.getClass().getMethod("captureFrame", new Class[] {});
            // The reflective result is cast directly, so a null return from captureFrame passes
            // through as null.
            videoFrame = (Bitmap) mCaptureFrame.invoke(mRetriever, new Object[] {});
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            Log.e(LOG_TAG, "Illegal Argument Exception." + e);
        } catch (RuntimeException e) {
            Log.e(LOG_TAG, "Runtime Exception." + e);
        } catch (NoSuchMethodError e) {
            Log.w(LOG_TAG, "MediaMetadataRetriever not available on this device.");
        } catch (NoSuchMethodException e) {
            Log.w(LOG_TAG, "MediaMetadataRetriever.getFrameAtTime() not found for this device.");
        } catch (NoSuchFieldException e) {
            Log.w(LOG_TAG, "MediaMetadataRetriever.MODE_CAPTURE_FRAME_ONLY not found for this device.");
        } finally {
            try {
                // Release runs on every path, and a failure here is only logged, so an already
                // captured frame is still returned.
                mRetriever.release();
            } catch (RuntimeException | java.io.IOException ignored) {
                // Ignore failures while clean up.
                Log.e(LOG_TAG, "Runtime Exception." + ignored);
            }
        }
        return videoFrame;
    }
}
