/*
 * Wraps a MediaPlayer, either created lazily or handed in, and drives it through reset, data
 * source, asynchronous prepare, and start in onPrepared. currentId and currentUrl name the
 * requested sound from play until it completes, fails, pauses or stops, and isPlaying compares
 * against them. prepared tells whether the player reached the prepared state, which pause requires
 * before touching it.
 */
package st.jibe.sca.icons.stickers;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;

/**
 * Plays the sound of a sticker from its URL. One sound plays at a time: starting another stops the
 * current one. The playing sound is known by the id of what it belongs to (a sticker category or
 * a message) and its URL.
 */
public final class StickerPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    private static final String TAG = StickerPlayer.class.getCanonicalName();
    /**
     * Marks the absence of an id. play without an id uses it too, so isPlaying(NO_ID, url) matches
     * such a sound.
     */
    private static final long NO_ID = Long.MIN_VALUE;

    private MediaPlayer player;
    /** False when the player is the shared one of {@link PlayerManager}, which this must not free. */
    private final boolean ownsPlayer;
    private MediaPlayer.OnCompletionListener completionListener;
    private long currentId = NO_ID;
    private String currentUrl;
    private boolean prepared;

    /**
     * A player with a media player of its own, created on first use.
     */
    public StickerPlayer() {
        this.ownsPlayer = true;
    }

    /**
     * A player over the given media player, which it does not release.
     */
    public StickerPlayer(MediaPlayer player) {
        this.player = player;
        this.ownsPlayer = false;
    }

    public void setCompletionListener(MediaPlayer.OnCompletionListener listener) {
        this.completionListener = listener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        setCompletionListener(listener);
    }

    /**
     * Plays the sound at the URL.
     *
     * @return whether playback was started
     */
    public boolean play(Context context, String url) {
        return play(context, NO_ID, url);
    }

    /**
     * Plays the sound at the URL as the sound of the given id.
     *
     * @return whether playback was started
     */
    public boolean play(Context context, long id, String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        MediaPlayer mediaPlayer = getPlayer();
        // Reset returns the player to the idle state, where setDataSource is allowed, and drops
        // any sound in progress.
        mediaPlayer.reset();
        prepared = false;
        currentId = id;
        // Set before preparing, so isPlaying already reports the sound while it loads.
        currentUrl = url;
        try {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setDataSource(context.getApplicationContext(), Uri.parse(url));
            mediaPlayer.prepareAsync();
            return true;
        } catch (IOException | IllegalStateException | IllegalArgumentException e) {
            Log.e(TAG, "Cannot play sticker sound " + url, e);
            // On failure nothing is recorded as playing, and false is returned.
            clearCurrent();
            return false;
        }
    }

    /**
     * Whether the sound of the given id and URL is the one being played or about to be.
     */
    public boolean isPlaying(long id, String url) {
        return currentUrl != null && currentId == id && currentUrl.equals(url);
    }

    public void pause() {
        // A player still preparing is not paused, but clearing the current sound keeps onPrepared
        // from starting it.
        if (player != null && prepared && player.isPlaying()) {
            player.pause();
        }
        clearCurrent();
    }

    public void stop() {
        // Resets only when a sound was requested; clearing the current sound also stops a pending
        // prepare from starting.
        if (player != null && currentUrl != null) {
            player.reset();
        }
        prepared = false;
        clearCurrent();
    }

    /**
     * Stops and frees the player when it is this player's own; a later play creates a new one.
     */
    public void release() {
        stop();
        if (ownsPlayer && player != null) {
            player.release();
            player = null;
        }
    }

    private MediaPlayer getPlayer() {
        if (player == null) {
            player = new MediaPlayer();
        }
        return player;
    }

    private void clearCurrent() {
        currentId = NO_ID;
        currentUrl = null;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Ignores a player other than this one's, and a sound that was stopped or paused while
        // preparing.
        if (mediaPlayer == player && currentUrl != null) {
            prepared = true;
            mediaPlayer.start();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Cleared before the listener runs, so isPlaying is already false inside the callback.
        clearCurrent();
        if (completionListener != null) {
            completionListener.onCompletion(mediaPlayer);
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Log.e(TAG, "Sticker sound failed: " + what + ", " + extra + " for " + currentUrl);
        prepared = false;
        clearCurrent();
        // Returning true marks the error handled, so MediaPlayer does not call onCompletion
        // afterwards.
        return true;
    }
}
