/*
 * Plays a URI through a MediaPlayer that is created fresh on each play() and released on stop() or
 * when playback completes. The player field is null whenever nothing is loaded. In that state,
 * pause, resume and seekTo do nothing, and the query methods return 0 or false without touching a
 * player.
 */
package st.jibe.sca.activity.viewer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import st.jibe.sca.util.MediaUtils;

/**
 * Implements {@link st.jibe.sca.activity.viewer.MediaPlayback} using {@link android.media.MediaPlayer}
 */
public class MediaPlayerPlayback implements MediaPlayback {

    private static final String TAG = MediaPlayerPlayback.class.getCanonicalName();
    private Context context;
    private Uri uri;
    private MediaPlayer mediaPlayer;
    private MediaPlayer.OnCompletionListener completionListener;

    public MediaPlayerPlayback(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    @Override
    public final boolean play(MediaPlayer.OnCompletionListener completionListener, MediaPlayer.OnPreparedListener preparedListener) {
        // Releases any earlier player first, so two players never overlap.
        stop();

        this.completionListener = completionListener;
        mediaPlayer = MediaUtils.createMediaPlayer(context, uri);
        // A null player from createMediaPlayer makes play() report false, and no playback starts.
        if (mediaPlayer == null) {
            Log.e(TAG, "Failed to start media playback, MediaPlayer is null for " + uri);
            return false;
        }

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public final void onCompletion(MediaPlayer mediaPlayer1) {
                // The field is released and cleared before the client's listener runs. Inside that
                // callback isPlaying() is already false and getPosition() is 0, and a later play()
                // starts from a new player.
                mediaPlayer.release();
                mediaPlayer = null;
                if (MediaPlayerPlayback.this.completionListener != null) {
                    MediaPlayerPlayback.this.completionListener.onCompletion(mediaPlayer1);
                }
            }
        });
        // MediaPlayer.start requires the Prepared state, and no prepare call happens here.
        mediaPlayer.start();
        return true;
    }

    @Override
    public final void stop() {
        if (mediaPlayer != null) {
            // MediaPlayer.stop is called only while playing; reset and release run in every case
            // to free the player.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public final void pause() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    @Override
    public final void resume() {
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        }
    }

    @Override
    public final int getPosition() {
        return mediaPlayer == null ? 0 : mediaPlayer.getCurrentPosition();
    }

    @Override
    public final int getDuration() {
        return mediaPlayer == null ? 0 : mediaPlayer.getDuration();
    }

    @Override
    public final boolean isPlaying() {
        return mediaPlayer == null ? false : mediaPlayer.isPlaying();
    }

    @Override
    public final void seekTo(int msec) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(msec);
        }
    }
}
