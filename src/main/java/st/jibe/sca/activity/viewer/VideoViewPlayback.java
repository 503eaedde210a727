/*
 * Plays a video URI in a VideoView that play() creates only when none exists. The view is removed
 * from the container on stop() or on completion, so each later play() builds a new one. While no
 * view exists, the control methods do nothing and the queries return 0 or false. Playback starts
 * only from the prepared callback, which then notifies the client's prepared listener.
 */
package st.jibe.sca.activity.viewer;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import st.jibe.sca.util.DeviceUtils;

/**
 * Implements {@link st.jibe.sca.activity.viewer.MediaPlayback} using {@link android.widget.VideoView}.
 */
public final class VideoViewPlayback implements MediaPlayback {

    private Context context;
    private Uri uri;
    private ViewGroup container;
    private VideoView videoView;
    private MediaPlayer.OnCompletionListener completionListener;
    private MediaPlayer.OnPreparedListener preparedListener;


    public VideoViewPlayback(Context context, Uri uri, ViewGroup container) {
        this.context = context;
        this.uri = uri;
        this.container = container;
    }

    @Override
    public final boolean play(MediaPlayer.OnCompletionListener completionListener,
                              MediaPlayer.OnPreparedListener preparedListener) {
        this.completionListener = completionListener;
        this.preparedListener = preparedListener;

        // Reuses the existing view if play() is called again before stop or completion; only the
        // listeners and the URI are replaced.
        if (videoView == null) {
            videoView = new VideoView(context);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            layoutParams.gravity = Gravity.CENTER;

            container.addView(videoView, layoutParams);
            // false keeps the VideoView's surface behind its window rather than on top of it.
            videoView.setZOrderOnTop(false);
            container.requestLayout();
            container.invalidate();
        }

        videoView.setVisibility(View.VISIBLE);

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public final void onPrepared(MediaPlayer mediaPlayer) {
                // setBackground exists from API 16; older devices use setBackgroundDrawable to
                // clear the background the same way.
                if (DeviceUtils.isJellyBeanOrHigher()) {
                    videoView.setBackground(null);
                } else {
                    videoView.setBackgroundDrawable(null);
                }

                videoView.start();
                if (VideoViewPlayback.this.preparedListener != null) {
                    VideoViewPlayback.this.preparedListener.onPrepared(mediaPlayer);
                }
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public final void onCompletion(MediaPlayer mediaPlayer) {
                // The view is removed only when a completion listener is set, and before that
                // listener runs, so inside the callback isPlaying() is false and getPosition() is
                // 0.
                if (VideoViewPlayback.this.completionListener != null) {
                    removeVideoView();
                    VideoViewPlayback.this.completionListener.onCompletion(mediaPlayer);
                }
            }
        });

        videoView.setVideoURI(uri);
        // Always true; whether the URI actually plays is known only once onPrepared fires.
        return true;
    }

    private void removeVideoView() {
        if (videoView != null) {
            videoView.setVisibility(View.GONE);
            container.removeView(videoView);
            // Clearing the field makes the next play() create and add a fresh view.
            videoView = null;
        }
    }

    @Override
    public final void stop() {
        if (videoView != null && videoView.isPlaying()) {
            // stopPlayback is skipped when the view is not playing, but the view is removed either
            // way.
            videoView.stopPlayback();
        }
        removeVideoView();
    }

    @Override
    public final void pause() {
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
        }
    }

    @Override
    public final void resume() {
        if (videoView != null && !videoView.isPlaying()) {
            videoView.start();
        }
    }

    @Override
    public final int getPosition() {
        return videoView != null ? videoView.getCurrentPosition() : 0;
    }

    @Override
    public final int getDuration() {
        return videoView != null ? videoView.getDuration() : 0;
    }

    @Override
    public final boolean isPlaying() {
        return videoView != null ? videoView.isPlaying() : false;
    }

    @Override
    public final void seekTo(int millis) {
        if (videoView != null) {
            videoView.seekTo(millis);
        }
    }
}
