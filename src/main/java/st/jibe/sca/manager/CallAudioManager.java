/*
 * Plays and stops call sounds through one singleton. Its instance methods all lock on that
 * instance, so ringing, tone and notification changes never interleave. Each kind of sound has its
 * own field: the ringtone with its ring vibration, the dialing ToneGenerator, and the file
 * notification. Starting a sound first stops the previous sound of the same kind. The ringtone is
 * the contact's custom ringtone read from the contacts provider, with the default ringtone as the
 * fallback. stop and release end all three kinds.
 */
package st.jibe.sca.manager;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import st.jibe.sca.app.UserPreferences;
import st.jibe.sca.util.contact.ContactInfo;

/**
 * The sounds around calls and sessions: the ringtone of an incoming call or invitation (the
 * caller's own ringtone when the contact has one), the tone heard while dialing, and the
 * notification sound of an incoming file. One ringtone plays at a time.
 */
public class CallAudioManager {

    private static final String TAG = CallAudioManager.class.getCanonicalName();

    /** Vibration pattern while ringing: pause, buzz, repeated. */
    private static final long[] RING_VIBRATION = { 0, 1000, 1000 };

    /** Vibration of a notification: one short buzz. */
    private static final long[] NOTIFICATION_VIBRATION = { 0, 300 };

    /**
     * Set once by initialize and never cleared here, so later initialize calls keep the first
     * instance.
     */
    private static CallAudioManager instance;

    private final Context context;
    private final AudioManager audioManager;
    /**
     * Can be null when the device gives no vibrator service, which is why every use checks it
     * first.
     */
    private final Vibrator vibrator;
    /**
     * The ringtone of the current ring or invitation, or null when none plays. Only one is kept,
     * so a new ring stops this one first.
     */
    private Ringtone ringtone;
    private Ringtone notification;
    private ToneGenerator toneGenerator;

    private CallAudioManager(Context context) {
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * Creates the single instance; AppManager does it when the application starts.
     */
    static synchronized void initialize(Context context) {
        if (instance == null) {
            // Keeps the application context rather than the caller's, so the static field does not
            // hold on to an activity.
            instance = new CallAudioManager(context.getApplicationContext());
        }
    }

    /**
     * @throws IllegalStateException before the application created the instance
     */
    public static synchronized CallAudioManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("CallAudioManager not yet initialized");
        }
        return instance;
    }

    /**
     * Rings for an incoming call from the contact, until stopRinging, stop or release.
     */
    public final synchronized void startRinging(long contactId) {
        ring(getContactRingtone(contactId));
    }

    public final synchronized void stopRinging() {
        stopRingtone();
    }

    /**
     * Rings for an incoming request, such as a video share, from the contact, as for a call.
     */
    public final synchronized void setContactId(long contactId) {
        startRinging(contactId);
    }

    /**
     * Plays the invitation sound for a request from the user: the ringtone, looping when asked,
     * or once.
     */
    public final synchronized void start(String userId, boolean loop) {
        // An empty user id gives -1, which getContactRingtone treats as no contact, so the default
        // ringtone plays.
        long contactId = TextUtils.isEmpty(userId) ? -1L : ContactInfo.lookup(userId).getContactId();
        Uri uri = getContactRingtone(contactId);
        // The looping path goes through ring, which honours the ringer mode and vibrates. The
        // one-shot path plays whatever the ringer mode is, and without vibration.
        if (loop) {
            ring(uri);
        } else {
            stopRingtone();
            ringtone = play(uri, false);
        }
    }

    /**
     * Plays the tone the caller hears while the other side is alerted.
     */
    public final synchronized void startDialingTone() {
        stopTone();
        try {
            // Uses half the maximum volume on the voice call stream. Creating the generator can
            // throw a RuntimeException when the audio system refuses it, which is why the call is
            // wrapped in a catch.
            toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME / 2);
            toneGenerator.startTone(ToneGenerator.TONE_SUP_RINGTONE);
        } catch (RuntimeException e) {
            Log.e(TAG, "Cannot play the dialing tone", e);
            // Left null, so a later stopTone finds nothing to stop or release.
            toneGenerator = null;
        }
    }

    public final synchronized void stopTone() {
        if (toneGenerator != null) {
            toneGenerator.stopTone();
            // release frees the generator's native resources. Clearing the field makes a second
            // stopTone a no-op.
            toneGenerator.release();
            toneGenerator = null;
        }
    }

    /**
     * Sounds the arrival of a file from the remote party, as the file transfer settings say. With
     * toast only, the arrival is not sounded: the screen tells of it.
     */
    public final synchronized void playNotification(String remoteParty, boolean onlyToast) {
        // Returns before any preference is read, so with toast only there is neither sound nor
        // vibration.
        if (onlyToast) {
            return;
        }
        if (UserPreferences.isFileTransferSoundEnabled()) {
            stopNotification();
            notification = play(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), false);
        }
        if (UserPreferences.isFileTransferVibrationEnabled() && vibrator != null) {
            // A repeat index of -1 plays the pattern once.
            vibrator.vibrate(NOTIFICATION_VIBRATION, -1);
        }
    }

    public final synchronized void stopNotification() {
        if (notification != null) {
            notification.stop();
            notification = null;
        }
    }

    /**
     * A lost connection ends any call being set up, so its sounds stop.
     */
    public final synchronized void onConnectionLost() {
        stop();
    }

    /**
     * Stops every sound this manager plays.
     */
    public final synchronized void stop() {
        stopRingtone();
        stopTone();
        stopNotification();
    }

    public final synchronized void release() {
        stop();
    }

    private void ring(Uri uri) {
        stopRingtone();
        // RINGER_MODE_NORMAL plays the ringtone and vibrates, VIBRATE only vibrates, and SILENT
        // does neither.
        int ringerMode = audioManager.getRingerMode();
        if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
            ringtone = play(uri, true);
        }
        if (ringerMode != AudioManager.RINGER_MODE_SILENT && vibrator != null) {
            // A repeat index of 1 loops the pattern from its second entry. With {0, 1000, 1000}
            // that means buzz 1 s, pause 1 s, until cancel is called.
            vibrator.vibrate(RING_VIBRATION, 1);
        }
    }

    private void stopRingtone() {
        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }
        // Cancels any vibration from this app, including a notification buzz still running.
        if (vibrator != null) {
            vibrator.cancel();
        }
    }

    private Ringtone play(Uri uri, boolean loop) {
        // A null uri, or one RingtoneManager cannot open, returns null, leaving the caller's field
        // null.
        Ringtone tone = uri == null ? null : RingtoneManager.getRingtone(context, uri);
        if (tone == null) {
            Log.w(TAG, "No ringtone for " + uri);
            return null;
        }
        // Looping is requested only on Android P and later, where Ringtone.setLooping exists. On
        // older versions the tone is played without looping, while the vibration still repeats.
        if (loop && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            tone.setLooping(true);
        }
        tone.play();
        return tone;
    }

    /**
     * @return the contact's own ringtone, or the default ringtone
     */
    private Uri getContactRingtone(long contactId) {
        // Only positive ids are looked up; 0 or -1 means no known contact.
        if (contactId > 0) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(
                        ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId),
                        new String[] { ContactsContract.Contacts.CUSTOM_RINGTONE }, null, null, null);
                // A contact without a custom ringtone has a null column, and falls through to the
                // default ringtone.
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                    return Uri.parse(cursor.getString(0));
                }
            } catch (RuntimeException e) {
                // A failed query is logged and also falls back to the default ringtone.
                Log.w(TAG, "Cannot read the ringtone of contact " + contactId, e);
            } finally {
                if (cursor != null) {
                    // Closed on every path, including the early return with the contact's
                    // ringtone.
                    cursor.close();
                }
            }
        }
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
    }
}
