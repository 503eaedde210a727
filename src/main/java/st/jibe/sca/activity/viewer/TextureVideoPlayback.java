/*
 * Plays a video URI in a ViewerTextureVideoView that the constructor creates and adds to the
 * container, and that stays for the object's life. play() registers the prepared and completion
 * listeners and sets the URI. Preparation is asynchronous, so the stopped and paused flags record
 * calls made before onPrepared fires. position remembers where to restart after a pause or seek.
 * stop() halts playback but leaves the view in the container.
 */
package st.jibe.sca.activity.viewer;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.view.ViewGroup;

/**
 * Implements {@link st.jibe.sca.activity.viewer.MediaPlayback} using {@link ViewerTextureVideoView}.
 */
public final class TextureVideoPlayback implements MediaPlayback {
    private Context context;
    private Uri uri;
    private ViewGroup container;
    private ViewerTextureVideoView videoView;
    private MediaPlayer.OnCompletionListener completionListener;
    private MediaPlayer.OnPreparedListener preparedListener;
    /**
     * Set by stop() and by a completed playback; while true, onPrepared does nothing.
     */
    private boolean stopped;
    private boolean paused;
    /**
     * The last paused or sought position in ms, used by resume(); it starts at 0.
     */
    private int position;

    public TextureVideoPlayback(Context context, Uri uri, ViewGroup container) {
        this.context = context;
        this.uri = uri;
        this.container = container;
        videoView = new ViewerTextureVideoView(this.context);
        this.container.addView(videoView);
    }

    @Override
    public final boolean play(MediaPlayer.OnCompletionListener completionListener, MediaPlayer.OnPreparedListener preparedListener) {
        this.completionListener = completionListener;
        this.preparedListener = preparedListener;
        stopped = false;
        paused = false;

        final ViewerTextureVideoView view = videoView;
        view.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            @Override
            public final void onPrepared(MediaPlayer mediaPlayer) {
                // If stop() ran before preparation finished, nothing starts and the prepared
                // listener is not called. If pause() ran, resume() seeks to the saved position and
                // starts.
                if (!stopped) {
                    if (paused) {
                        resume();
                    } else {
                        view.start();
                    }
                    if (TextureVideoPlayback.this.preparedListener != null) {
                        TextureVideoPlayback.this.preparedListener.onPrepared(mediaPlayer);
                    }
                }
            }
        });

        view.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public final void onCompletion(MediaPlayer mediaPlayer) {
                // Playback is stopped and marked stopped only when a completion listener is
                // present, and that listener runs before stopPlayback.
                if (TextureVideoPlayback.this.completionListener != null) {
                    TextureVideoPlayback.this.completionListener.onCompletion(mediaPlayer);
                    view.stopPlayback();
                    stopped = true;
                }
            }
        });
        view.setVideoURI(uri);
        return true;
    }

    @Override
    public final void stop() {
        stopped = true;
        paused = false;
        ViewerTextureVideoView view = videoView;
        if (view.isPlaying()) {
            view.stopPlayback();
        }
    }

    @Override
    public final void pause() {
        stopped = false;
        paused = true;

        ViewerTextureVideoView view = videoView;
        if (view.isPlaying()) {
            view.pause();
            // The position is saved only when the view was playing, so pausing before playback
            // starts keeps the previous value.
            position = view.getCurrentPosition();
        }
    }

    @Override
    public final void resume() {
        stopped = false;
        paused = false;

        ViewerTextureVideoView view = videoView;
        if (!view.isPlaying()) {
            // Example: after a pause at 4200 ms, resume seeks to 4200 and starts. After
            // seekTo(9000) while paused, it resumes at 9000.
            view.seekTo(position);
            view.start();
        }
    }

    @Override
    public final int getPosition() {
        return videoView.getCurrentPosition();
    }

    @Override
    public final int getDuration() {
        return videoView.getDuration();
    }

    @Override
    public final boolean isPlaying() {
        return videoView.isPlaying();
    }

    @Override
    public final void seekTo(int msec) {
        videoView.seekTo(msec);
        // Stored so that a later resume() restarts here instead of at the last pause point.
        position = msec;
    }
}
