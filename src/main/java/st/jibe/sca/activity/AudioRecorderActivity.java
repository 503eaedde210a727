/*
 * Records microphone audio to a new file in AMR narrowband format, capped at ten minutes, and
 * returns its URI as the activity result. The capture button toggles recording. Starting builds a
 * fresh MediaRecorder, deletes the previous take and creates a new output file with MediaStore
 * values, then counts down once a second through a weakly held Handler. releaseRecorder stops a
 * running take, inserts it into MediaStore and frees the recorder. Send returns the content URI,
 * or the file URI, with RESULT_OK; back deletes the take and returns RESULT_CANCELED. The saved
 * flag decides whether onDestroy deletes the file.
 */
package st.jibe.sca.activity;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

import st.jibe.sca.R;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.util.Analytics;
import st.jibe.sca.util.DeviceUtils;
import st.jibe.sca.util.helpers.CameraUtils;

/**
 * The activity provides a UI for the user to record audio.
 */
public class AudioRecorderActivity extends BaseActivity
        implements MediaRecorder.OnInfoListener, View.OnClickListener {
    
    /**
     * Constant used to identify the Activity.
     */
    protected static final String TAG = AudioRecorderActivity.class.getCanonicalName();
    
    /**
     * The only message the timer handler acts on; each one triggers updateTimer.
     */
    private static final int UPDATE_TIMER_MSG = 0;
    /**
     * 10 * 60 * 1000 = 600000 ms. The recorder's own limit is set to this, and updateUi assigns it
     * to maxDuration.
     */
    private static final int MAX_DURATION_IN_MILLIS = 10 * 60 * 1000;
    static final String BUNDLE_KEY_CURRENT_AUDIO_URI = "BUNDLE_KEY_CURRENT_AUDIO_URI";
    private static final String BUNDLE_KEY_AUDIO_FILE = "BUNDLE_KEY_AUDIO_FILE";
    private static final String BUNDLE_KEY_MAX_DURATION = "BUNDLE_KEY_MAX_DURATION";
    private static final String BUNDLE_KEY_ELAPSED_TIME = "BUNDLE_KEY_ELAPSED_TIME";
    
    /**
     * Every updateUi call resets this to MAX_DURATION_IN_MILLIS, so a restored value lasts only
     * until onStart.
     */
    private int maxDuration;
    private boolean recording = false;
    /**
     * When true, onDestroy keeps the file. It is set by onSaveInstanceState and by
     * finishWithResult with the save choice.
     */
    private boolean saved;
    
    /**
     * Milliseconds recorded since startTime, clamped to maxDuration; updateUi sets it to 0 when
     * there is no file.
     */
    private int elapsedTime;
    /**
     * Taken from SystemClock.uptimeMillis() when recording starts, and read by updateTimer and
     * insertIntoMediaStore.
     */
    private long startTime;
    private int outputFormat = MediaRecorder.OutputFormat.AMR_NB;
    private int audioEncoder = MediaRecorder.AudioEncoder.AMR_NB;
    private MediaRecorder mediaRecorder;
    
    private File audioFile;
    private Uri audioUri;
    private ContentResolver contentResolver;
    /**
     * Filled by createOutputFile for the current file, then consumed and cleared by
     * insertIntoMediaStore.
     */
    private ContentValues contentValues;

    private ImageView recIndicatorView;
    private TextView remainingTimeView;
    private ImageButton captureButton;
    private ImageButton sendButton;
    
    private Handler timerHandler;
   
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the application is not ready, no layout, handler or content resolver is set up.
        if (JibeApplication.getInstance().isReady()) {
            setContentView(R.layout.audiorecorder);
            
            timerHandler = new AudioRecorderHandler(this);
            contentResolver = getContentResolver();

            // The layout is already inflated at this point, so restoring the view hierarchy state
            // inside restoreState has views to act on.
            restoreState(savedInstanceState);
            initViews();
        }
    }
    
    @Override
    protected void onResume() {
        Analytics.beginTransaction("AudioRecorderActivity: onResume()");
        super.onResume();
    }
    
    private void initViews() {

        recIndicatorView = (ImageView) findViewById(R.id.rec_indicator);
        remainingTimeView = (TextView) findViewById(R.id.remaining_time);

        captureButton = (ImageButton) findViewById(R.id.capture_audio);
        captureButton.setOnClickListener(this);

        sendButton = (ImageButton) findViewById(R.id.send);
        sendButton.setOnClickListener(this);
    }
    
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // Marks the take as kept, so a destroy that follows a state save does not delete the file
        // the restored instance will reopen.
        saved = true;
        outState.putInt(BUNDLE_KEY_MAX_DURATION, maxDuration);
        outState.putInt(BUNDLE_KEY_ELAPSED_TIME, elapsedTime);
        if (audioFile != null) {
            outState.putString(BUNDLE_KEY_AUDIO_FILE, audioFile.getAbsolutePath());
        }
        if (audioUri != null) {
            outState.putString(BUNDLE_KEY_CURRENT_AUDIO_URI, audioUri.toString());
        }
        super.onSaveInstanceState(outState);
    }
    
    /**
     * Restores the state to the instance saved in the given bundle.
     * The bundle should be the one passed to onSaveInstanceState by the
     * Android lifecycle.
     */
    private void restoreState(final Bundle savedInstanceState) {
        
        if (savedInstanceState != null) {
            
            super.onRestoreInstanceState(savedInstanceState);
            
            final String audioFileName 
                = savedInstanceState.getString(BUNDLE_KEY_AUDIO_FILE);
            // A path is kept only if the file still exists on disk.
            if (!TextUtils.isEmpty(audioFileName)) {
                audioFile = new File(audioFileName);
                if (!audioFile.exists()) {
                    audioFile = null;
                }
            }
            if (audioFile != null) {
                final String audioUriStr 
                    = savedInstanceState.getString(BUNDLE_KEY_CURRENT_AUDIO_URI);
                // The file is kept only when a URI was saved with it; otherwise both are dropped,
                // and the elapsed time is restored only in the kept case.
                if (!TextUtils.isEmpty(audioUriStr)) {
                    audioUri = Uri.parse(audioUriStr);
                    elapsedTime = savedInstanceState.getInt(BUNDLE_KEY_ELAPSED_TIME);
                } else {
                    audioFile = null;
                }
            }
            
            maxDuration = savedInstanceState.getInt(BUNDLE_KEY_MAX_DURATION);
        }
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.send:
                finishWithResult(true);
                break;
            case R.id.switch_camera:
                // Stops any take and refreshes the buttons and the timer.
                resetRecorder();
                break;
            case R.id.capture_audio:
                if (recording) {
                    stopRecording();
                } else {
                    startRecording();
                }
                break;
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    private void startRecording() {
        CameraUtils.lockCurrentOrientation(this);

        // If prepare fails or start throws, control falls through to releaseRecorder; recording is
        // still false then, so the recorder is only reset and released, with no stop and no
        // MediaStore insert.
        if (prepareRecorder()) {
            try {
                mediaRecorder.start();
                recording = true;
                // startTime must be set before updateTimer, and updateUi runs first so maxDuration
                // is set when the countdown is computed.
                startTime = SystemClock.uptimeMillis();
                updateUi();
                updateTimer();
                keepScreenOn();
                return;
            } catch (final Exception ex) {
                Log.e(TAG, "Can not start media recorder.", ex);
            }
        }

        releaseRecorder();
    }

    private void stopRecording() {
        releaseRecorder();
    }

    private void finishWithResult(final boolean saveAudio) {
        final Intent intent = new Intent();
        this.saved = saveAudio;
        int resultCode;
        if (saveAudio) {
            resultCode = RESULT_OK;
            // If the insert failed or never ran, the file URI of this recording is used instead.
            if (audioUri == null && audioFile != null) {
                // Without a file either, the result data is null.
                audioUri = Uri.fromFile(audioFile);
            }
            intent.setData(audioUri);
        } else {
            // A cancel removes both the file and any MediaStore row that was inserted for it.
            deleteAudioFile();
            resultCode = RESULT_CANCELED;
        }
        setResult(resultCode, intent);
        finish();
    }

    
    private void updateTimer() {
        if (recording) {
            // For example, 2500 ms after start the elapsed time is 2500 and 597500 ms remain; at
            // or beyond 600000 the value is clamped and 0 remains. The update then repeats every
            // 1000 ms for as long as recording is true.
            elapsedTime = (int) (SystemClock.uptimeMillis() - startTime);
            if (elapsedTime > maxDuration) {
                elapsedTime = maxDuration;
            }
            remainingTimeView.setText(
                    CameraUtils.formatDuration(getRemainingTime()));
            timerHandler.sendEmptyMessageDelayed(UPDATE_TIMER_MSG, 1000);
        }
    } 
    
    private int getRemainingTime() {
        // The countdown shown in remainingTimeView, in milliseconds.
        return maxDuration - elapsedTime;
    }

    private void resetRecorder() {
        stopAndReset();
        
        updateUi();
    }
    
    private void updateUi() {
        // Update the captureButton icon
        if (recording) {
            captureButton.setImageResource(R.drawable.btn_video_rec_started);
            recIndicatorView.setVisibility(ImageView.VISIBLE);
            sendButton.setVisibility(ImageButton.GONE);
        } else {
            captureButton.setImageResource(R.drawable.btn_video_rec_stopped);
            recIndicatorView.setVisibility(ImageView.INVISIBLE);
            // Send is offered only when not recording and a take exists; with no take the elapsed
            // time is zeroed, so the full ten minutes are shown.
            if (audioFile != null) {
                sendButton.setVisibility(ImageButton.VISIBLE);
            } else {
                sendButton.setVisibility(ImageButton.GONE);
                elapsedTime = 0;
            }
        }

        // Runs on every call, so onStart sets the limit before any recording starts.
        maxDuration = MAX_DURATION_IN_MILLIS;

        remainingTimeView.setText(
                CameraUtils.formatDuration(getRemainingTime()));
    }

    private void keepScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void allowScreenOff() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Refreshes the buttons and the countdown and sets maxDuration each time the activity
        // becomes visible.
        updateUi();
    }

    @Override
    protected void onStop() {
        // Leaving the screen stops a running take, which releaseRecorder saves to MediaStore, and
        // lets the screen turn off again.
        stopAndReset();

        super.onStop();
    }

    @Override
    public void onBackPressed() {
        finishWithResult(false);
    }
    
    @Override
    protected void onDestroy() {

        // The file survives only if the user sent it or a state save marked it as kept.
        if (!saved) {
            deleteAudioFile();
        }

        super.onDestroy();
    }
    
    private void stopAndReset() {
        allowScreenOff();
        releaseRecorder();
    }

    private boolean prepareRecorder() {
        boolean isReady = false;
        // A new recorder is built for each take. The audio source and output format are set before
        // the encoder, and the output file before prepare, in the order MediaRecorder expects.
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setOnInfoListener(this);
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(outputFormat);
        mediaRecorder.setAudioEncoder(audioEncoder);
        mediaRecorder.setMaxDuration(MAX_DURATION_IN_MILLIS);

        // The previous take and its MediaStore row are deleted first, so at most one take exists
        // at a time.
        deleteAudioFile();
        createOutputFile(outputFormat);

        // When no file could be created, prepare is skipped and false is returned.
        if (audioFile != null) {
            mediaRecorder.setOutputFile(audioFile.getAbsolutePath());

            try {
                mediaRecorder.prepare();
                isReady = true;
            } catch (final IllegalStateException e) {
                Log.e(TAG, "IllegalStateException preparing MediaRecorder: " + e.getMessage());
                // recording is still false here, so releaseRecorder only resets and frees the
                // recorder.
                releaseRecorder();
            } catch (final IOException e) {
                Log.e(TAG, "IOException preparing MediaRecorder: " + e.getMessage());
                releaseRecorder();
            }
        }

        return isReady;
    }

    private void releaseRecorder() {
    	if (mediaRecorder != null) {
            // Only a running take is stopped and inserted. recording is cleared first, so if stop
            // throws and removeMessages is skipped, the pending timer message finds recording
            // false and does not reschedule.
            if (recording) {
                recording = false;
                try {
                    mediaRecorder.stop();
                    timerHandler.removeMessages(UPDATE_TIMER_MSG);
                    insertIntoMediaStore();
                } catch (final Exception ex) {
                    Log.e(TAG, "Error when stop media recorder.", ex);
                }
                // Called with recording already false, so the send button appears and the
                // recording indicator is hidden.
                updateUi();
            }
            mediaRecorder.reset();
    		mediaRecorder.release();
    		// Nulled so that later stop, reset and destroy calls do nothing.
    		mediaRecorder = null;
    	}
    }
    
    @Override
    public void onInfo(final MediaRecorder recorder, final int what, final int extra) {
        switch (what) {
            case MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN:
                Log.e(TAG, "Unspecified media recorder error");
                break;
            case MediaRecorder.MEDIA_ERROR_SERVER_DIED:
                Log.e(TAG, "Media server died");
                releaseRecorder();
                break;
            case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
                // When the limit is reached, the take is stopped and saved through
                // releaseRecorder, and a toast explains why.
                releaseRecorder();
                Toast.makeText(this, R.string.video_reach_duration_limit, Toast.LENGTH_LONG).show();
                break;
            case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED:
                releaseRecorder();
                Toast.makeText(this, R.string.video_reach_size_limit, Toast.LENGTH_LONG).show();
                break;
        }
    }
    
    private void createOutputFile(final int outputFor) {
        // Receives the recorder's output format; the current time is passed along with it when the
        // file is created.
        final File file = CameraUtils.createAudioFile(outputFor,
                System.currentTimeMillis());
        if (file != null) {
            audioFile = file;
            final String filename = audioFile.getName();
            final String filePath = audioFile.getAbsolutePath();
            final String mimeType = CameraUtils.getAudioMimeType(outputFor);
            // Title, display name, MIME type, path and the not-music flag are set here; size and
            // duration are added at insert time.
            contentValues = new ContentValues(6);
            contentValues.put(MediaStore.Audio.Media.TITLE, filename);
            contentValues.put(MediaStore.Audio.AudioColumns.DISPLAY_NAME,
                    filename);
            contentValues.put(MediaStore.Audio.AudioColumns.MIME_TYPE,
                    mimeType);
            contentValues.put(MediaStore.Audio.AudioColumns.DATA, filePath);
            contentValues.put(MediaStore.Audio.AudioColumns.IS_MUSIC, "0");
        }
    }
    
    /**
     * Insert the recorded audio into Media Store
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void insertIntoMediaStore() {
        if (audioFile != null) {
            // The row is inserted into the external volume's audio table.
            final Uri uri = MediaStore.Audio.Media.getContentUri("external");
            contentValues.put(MediaStore.Audio.AudioColumns.SIZE,
                    audioFile.length());


            // The duration is measured in milliseconds from startTime to now and is stored only
            // when positive.
            final long duration = SystemClock.uptimeMillis() - startTime;
            if (duration > 0) {
                contentValues.put(MediaStore.Audio.AudioColumns.DURATION, duration);
            }
            try {
                audioUri = contentResolver.insert(uri, contentValues);
                if (DeviceUtils.isMediaScanRequired()) {
                    final Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, audioUri);
                    sendBroadcast(mediaScanIntent);
                }
            } catch (final Exception e) {
                Log.e(TAG, "Failed to insert into the database " + audioFile);
                // A failed insert leaves audioUri null, so finishWithResult falls back to the file
                // URI.
                audioUri = null;
            }
            // Cleared so these values are used for one insert only; the next take builds new ones
            // in createOutputFile.
            contentValues = null;
        }
    }
    
    private void deleteAudioFile() {
        if (audioFile != null) {
            if (!audioFile.delete()) {
                Log.e(TAG, "Could not delete " + audioFile);
            }
            audioFile = null;

            // The MediaStore row is deleted only together with an existing file, and both fields
            // end up null.
            if (audioUri != null) {
                contentResolver.delete(audioUri, null, null);
                audioUri = null;
            }
        }
    }
    
    /**
     * A static class with a weak reference, so the repeating timer message does not keep a
     * finished activity in memory.
     */
    private static final class AudioRecorderHandler extends Handler {

        private final WeakReference<AudioRecorderActivity> activityRef;

        public AudioRecorderHandler(AudioRecorderActivity activity) {
            activityRef = new WeakReference<AudioRecorderActivity>(activity);
        }

        @Override
        public final void handleMessage(Message msg) {
            final AudioRecorderActivity activity = activityRef.get();

            // Messages are skipped once the activity is gone or finishing, which ends the timer
            // loop.
            if (activity != null && !activity.isFinishing()) {
                switch (msg.what) {
                    case UPDATE_TIMER_MSG:
                        activity.updateTimer();
                    break;
                    default:
                    break;
                }
            }
        }
    }
}
