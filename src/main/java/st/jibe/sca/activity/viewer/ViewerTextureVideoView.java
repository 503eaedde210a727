/*
 * Plays a video from a URI onto a TextureView surface through a MediaPlayer, scaling the view so
 * the picture keeps its aspect ratio. The video opens only once both a URI (setVideoURI) and a
 * surface (onSurfaceTextureAvailable) exist, whichever arrives second. The prepared flag, set
 * asynchronously in the prepared callback, gates start, pause, seek and the position and duration
 * queries. releasePlayer clears the player, the video size and that flag, and runs on reopen, stop
 * and detach.
 */
package st.jibe.sca.activity.viewer;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;

/**
 * A class that replaces {@code VideoView} by using a {@code TextureView}.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class ViewerTextureVideoView extends TextureView implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, TextureView.SurfaceTextureListener {

    private static final String logTag = ViewerTextureVideoView.class.getCanonicalName();

    /**
     * True only from the player's onPrepared callback until releasePlayer runs. While it is false,
     * the playback controls do nothing and the queries return 0.
     */
    private boolean prepared;
    private Context context;
    private Surface surface;
    private MediaPlayer mediaPlayer;
    private Uri videoUri;
    /**
     * Video size in pixels. It is 0 until the player reports it in onPrepared and is reset to 0 on
     * release, which turns scaling off.
     */
    protected int videoHeight;

    protected int videoWidth;

    /**
     * This listener is attached to a player only inside openVideo, so it must be set before the
     * video opens to take effect. The prepared listener, by contrast, is read when its callback
     * fires.
     */
    private MediaPlayer.OnCompletionListener completionListener;
    private MediaPlayer.OnPreparedListener preparedListener;

    public ViewerTextureVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        // The view listens to its own texture, so the Surface is created and the video opened as
        // soon as the texture becomes available.
        this.setSurfaceTextureListener(this);
    }

    public ViewerTextureVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.setSurfaceTextureListener(this);
    }

    public ViewerTextureVideoView(Context context) {
        super(context);
        this.context = context;
        this.setSurfaceTextureListener(this);
    }

    public void setVideoURI(final Uri videoUri) {
        this.videoUri = videoUri;
        // This does nothing yet if no surface exists; the video then opens from
        // onSurfaceTextureAvailable.
        openVideo();
        requestLayout();
        invalidate();
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            videoHeight = 0;
            videoWidth = 0;
            prepared = false;
        }
    }

    /**
     * Returns per-axis view scale factors that shrink one axis so the video fits the given box
     * without distortion, or null while the video size is unknown. Example: for a 1080x1920 box
     * and a 1920x1080 video, 1920*1920 exceeds 1080*1080. The height therefore becomes
     * 1080*1080/1920 = 607 (integer division), and the result is (1.0, 607/1920 ≈ 0.316).
     */
    private Pair<Float, Float> computeScaleFactors(int width, int height) {
        Pair<Float, Float> scaleFactors = null;
        if (videoWidth > 0 && videoHeight > 0) {
            // Scale the video correctly
            int hope = width;
            int vope = height;
            // Cross-multiplying compares the two aspect ratios without division. Equal ratios
            // leave both factors at 1.
            if (videoWidth * height > width * videoHeight) {
                vope = width * videoHeight / videoWidth;
            } else if (videoWidth * height < width * videoHeight) {
                hope = height * videoWidth / videoHeight;
            }
            scaleFactors = new Pair<Float, Float>((float) hope / width, (float) vope / height);
        }
        return scaleFactors;
    }

    private void openVideo() {
        if (videoUri == null || surface == null) {
            return;
        }
        // ask the music service to pause its playback
        final Intent intent = new Intent("com.android.music.musicservicecommand");
        intent.putExtra("command", "pause");
        context.sendBroadcast(intent);

        // Any earlier player is released first, so each call starts from a fresh MediaPlayer.
        releasePlayer();

        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    prepared = true;
                    videoWidth = mp.getVideoWidth();
                    videoHeight = mp.getVideoHeight();
                    int width = getWidth();
                    int height = getHeight();
                    Pair<Float, Float> scaleFactors = computeScaleFactors(width, height);
                    if (scaleFactors != null) {
                        float scaleX = scaleFactors.first;
                        float scaleY = scaleFactors.second;
                        setScaleX(scaleX);
                        setScaleY(scaleY);
                        requestLayout();
                        invalidate();
                    }
                    // The caller's listener runs after prepared is set, so it can call start
                    // directly.
                    if (preparedListener != null) {
                        preparedListener.onPrepared(mp);
                    }
                }
            });
            mediaPlayer.setOnCompletionListener(completionListener);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnInfoListener(this);
            mediaPlayer.setDataSource(context, videoUri);
            mediaPlayer.setSurface(surface);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // prepareAsync returns at once; readiness arrives later through the onPrepared
            // callback above.
            mediaPlayer.prepareAsync();
        } catch (IOException ex) {
            Log.w(logTag, "Unable to open content: " + videoUri, ex);
            // Opening failures are only logged. The onError here returns false without further
            // action, and prepared stays false, so the controls keep doing nothing.
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        } catch (IllegalArgumentException ex) {
            Log.w(logTag, "Unable to open content: " + videoUri, ex);
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize takes each size from its measure spec, or the video size when the spec is
        // unspecified. The scale is reapplied on every measure pass.
        Pair<Float, Float> scaleFactors = computeScaleFactors(
                getDefaultSize(videoWidth, widthMeasureSpec),
                getDefaultSize(videoHeight, heightMeasureSpec));
        if (scaleFactors != null) {
            float scaleX = scaleFactors.first;
            float scaleY = scaleFactors.second;
            setScaleX(scaleX);
            setScaleY(scaleY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        completionListener = listener;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        preparedListener = listener;
    }

    /**
     * A call made before preparation finishes is ignored rather than queued, so playback is best
     * started from the prepared listener.
     */
    public final void start() {
        if (prepared) {
            if (!isPlaying()) {
                try {
                    mediaPlayer.start();
                } catch (Exception ex) {
                    Log.e(logTag, "Media player start error", ex);
                }
            }
        }
    }

    public final void stopPlayback() {
        if (prepared && mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (Exception ex) {
                Log.e(logTag, "Media player stop playback error", ex);
            }
            // After stopping, the player is released, so start does nothing until setVideoURI or a
            // new surface opens the video again.
            releasePlayer();
            requestLayout();
            invalidate();
        }
    }

    public final void pause() {
        if (prepared) {
            if (isPlaying()) {
                try {
                    mediaPlayer.pause();
                } catch (Exception ex) {
                    Log.e(logTag, "Media player pause error", ex);
                }
            }
        }
    }

    public final boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public final int getCurrentPosition() {
        if (prepared) {
            try {
                return mediaPlayer.getCurrentPosition();
            } catch (Exception ex) {
                Log.e(logTag, "Media player get current position error", ex);
            }
        }
        return 0;
    }

    public final int getDuration() {
        if (prepared) {
            try {
                return mediaPlayer.getDuration();
            } catch (Exception ex) {
                Log.e(logTag, "Media player get duration error", ex);
            }
        }
        return 0;
    }

    public final void seekTo(int position) {
        if (prepared) {
            try {
                mediaPlayer.seekTo(position);
            } catch (Exception ex) {
                Log.e(logTag, "Media player seek to " + position + " error", ex);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Releasing here ensures no player outlives the view's attachment to a window.
        releasePlayer();
        super.onDetachedFromWindow();
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false leaves the error unhandled, in which case MediaPlayer goes on to call
        // its OnCompletionListener.
        return false;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        return false;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        surface = new Surface(surfaceTexture);
        openVideo();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Returning false tells the TextureView not to release the texture itself, so it is
        // released here.
        surfaceTexture.release();
        return false;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
