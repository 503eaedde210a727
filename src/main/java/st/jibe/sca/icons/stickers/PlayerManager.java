/*
 * Gives the sticker screens one MediaPlayer, created lazily through a lazily created singleton.
 * All access is synchronized on the manager, and release frees the player so that the next
 * getPlayer builds a new one.
 */
package st.jibe.sca.icons.stickers;

import android.media.MediaPlayer;

/**
 * Holds the one media player that the sticker screens share, so starting a sticker sound in one
 * place replaces the one playing in another.
 */
public final class PlayerManager {

    /**
     * Created by the first getInstance and then kept for the life of the process.
     */
    private static PlayerManager instance;

    private MediaPlayer player;

    private PlayerManager() {
    }

    public static synchronized PlayerManager getInstance() {
        if (instance == null) {
            instance = new PlayerManager();
        }
        return instance;
    }

    /**
     * The shared player, created on first use.
     */
    public synchronized MediaPlayer getPlayer() {
        // Callers share this one instance, so preparing it for a new sound affects anyone still
        // holding it.
        if (player == null) {
            player = new MediaPlayer();
        }
        return player;
    }

    /**
     * Frees the shared player; the next getPlayer creates a new one.
     */
    public synchronized void release() {
        // Nulling the field after release keeps getPlayer from handing out a released player.
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
