package st.jibe.sca.activity.viewer;

import android.media.MediaPlayer;

/**
 * General playback interface
 */
public interface MediaPlayback {

    /**
     * Stops ongoing playback
     */
    void stop();

    /**
     * Starts the playing process. It returns true if there were no reasons
     * to prevent start playing, false otherwise
     *
     * @return true if the start was successful
     */
    boolean play(MediaPlayer.OnCompletionListener completionListener, MediaPlayer.OnPreparedListener preparedListener);

    /**
     * Pauses playing. If not playing, does nothing
     */
    void pause();

    /**
     * Resumes playing. If already playing, does nothing
     */
    void resume();

    /**
     * @return current position of playing, in ms
     */
    int getPosition();

    /**
     * Total playback duration if it is known, 0 otherwise
     * @return total playback duration in ms
     */
    int getDuration();

    /**
     * @return true if currently playing, false otherwise
     */
    boolean isPlaying();

    /**
     * Seeks within the playing content
     * @param msec the new position, in ms
     */
    void seekTo(int msec);
}
