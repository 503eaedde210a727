package st.jibe.sca.manager;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.util.Log;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Routes the audio of a call: to the earpiece (receiver), the speaker, a wired headset or a
 * Bluetooth headset, and mutes the microphone. While started it follows headsets being plugged
 * and Bluetooth headsets connecting, and tells the call screen.
 */
public class InCallAudioManager {

    private static final String TAG = InCallAudioManager.class.getCanonicalName();

    public enum AudioOutput {
        RECEIVER, SPEAKERPHONE, HEADSET, BLUETOOTH_DEVICE
    }

    /**
     * Told when an output is chosen, and when the one in use goes away (a headset unplugged).
     */
    public interface AudioOutputListener {
        void onOutputSelected();

        void onOutputReleased();
    }

    /**
     * Told when a Bluetooth headset takes or gives up the call audio.
     */
    public interface BluetoothListener {
        void onBluetoothConnected();

        void onBluetoothDisconnected();
    }

    private static InCallAudioManager instance;

    private final Context context;
    private final AudioManager audioManager;
    private final CopyOnWriteArraySet<AudioOutputListener> outputListeners =
            new CopyOnWriteArraySet<AudioOutputListener>();
    private BluetoothListener bluetoothListener;

    private AudioOutput output = AudioOutput.RECEIVER;
    /** The output chosen before a Bluetooth headset took over, restored when it goes. */
    private AudioOutput outputBeforeBluetooth = AudioOutput.RECEIVER;
    private boolean headsetPlugged;
    private boolean callActive;
    private boolean started;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                onHeadsetPlug(intent.getIntExtra("state", 0) == 1);
            } else if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
                int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE,
                        AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
                onBluetoothAudio(state == AudioManager.SCO_AUDIO_STATE_CONNECTED);
            } else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
                onBluetoothHeadset(state == BluetoothProfile.STATE_CONNECTED);
            }
        }
    };

    private InCallAudioManager(Context context) {
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Creates the single instance; AppManager does it when the application starts.
     */
    static synchronized void initialize(Context context) {
        if (instance == null) {
            instance = new InCallAudioManager(context.getApplicationContext());
        }
    }

    /**
     * @throws IllegalStateException before the application created the instance
     */
    public static synchronized InCallAudioManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("InCallAudioManager not yet initialized");
        }
        return instance;
    }

    /**
     * Starts following headsets; the call screen does it while it is shown.
     */
    public final synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        context.registerReceiver(receiver, filter);
        headsetPlugged = audioManager.isWiredHeadsetOn();
        if (callActive) {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }
    }

    /**
     * Stops following headsets. The routing stays as it is.
     */
    public final synchronized void stop() {
        if (started) {
            started = false;
            context.unregisterReceiver(receiver);
        }
    }

    /**
     * Gives the audio back after a call: normal mode, speaker off, microphone on, Bluetooth
     * released.
     */
    public final synchronized void resetState() {
        if (audioManager.isBluetoothScoOn()) {
            audioManager.stopBluetoothSco();
            audioManager.setBluetoothScoOn(false);
        }
        audioManager.setSpeakerphoneOn(false);
        audioManager.setMicrophoneMute(false);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        callActive = false;
        output = AudioOutput.RECEIVER;
        outputBeforeBluetooth = AudioOutput.RECEIVER;
    }

    /**
     * Forgets the listeners.
     */
    public final void clear() {
        outputListeners.clear();
        bluetoothListener = null;
    }

    public final void addOutputListener(AudioOutputListener listener) {
        outputListeners.add(listener);
    }

    public final void removeOutputListener(AudioOutputListener listener) {
        outputListeners.remove(listener);
    }

    public final void setBluetoothListener(BluetoothListener listener) {
        bluetoothListener = listener;
    }

    /**
     * Tells whether a call has audio going; while it has, the audio is in communication mode.
     */
    public final synchronized void setCallActive(boolean active) {
        callActive = active;
        if (active && started) {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }
    }

    /**
     * The call is connected: its audio goes into communication mode on the chosen output, and a
     * connected Bluetooth headset takes it.
     */
    public final synchronized void onCallConnected() {
        callActive = true;
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        if (audioManager.isBluetoothScoAvailableOffCall() && isBluetoothHeadsetConnected()) {
            audioManager.startBluetoothSco();
        } else {
            applyOutput(output);
        }
    }

    public final synchronized AudioOutput getAudioOutput() {
        return output;
    }

    public final boolean isMuted() {
        return audioManager.isMicrophoneMute();
    }

    public final void setMuted(boolean muted) {
        audioManager.setMicrophoneMute(muted);
    }

    public final synchronized void routeToSpeaker() {
        select(AudioOutput.SPEAKERPHONE);
    }

    /**
     * Routes to the earpiece, or to the wired headset when one is plugged.
     */
    public final synchronized void routeToReceiver() {
        select(headsetPlugged ? AudioOutput.HEADSET : AudioOutput.RECEIVER);
    }

    /**
     * Goes from the earpiece or headset to the speaker, and from the speaker back. A Bluetooth
     * headset is not cycled.
     */
    public final synchronized void selectNextOutput() {
        switch (output) {
            case RECEIVER:
            case HEADSET:
                routeToSpeaker();
                break;
            case SPEAKERPHONE:
                routeToReceiver();
                break;
            default:
                break;
        }
    }

    private void select(AudioOutput newOutput) {
        if (output == AudioOutput.BLUETOOTH_DEVICE) {
            // The headset keeps the audio; the choice applies once it goes.
            outputBeforeBluetooth = newOutput;
            return;
        }
        applyOutput(newOutput);
        for (AudioOutputListener listener : outputListeners) {
            listener.onOutputSelected();
        }
    }

    private void applyOutput(AudioOutput newOutput) {
        output = newOutput;
        audioManager.setSpeakerphoneOn(newOutput == AudioOutput.SPEAKERPHONE);
    }

    private synchronized void onHeadsetPlug(boolean plugged) {
        headsetPlugged = plugged;
        if (plugged && output == AudioOutput.RECEIVER) {
            select(AudioOutput.HEADSET);
        } else if (!plugged && output == AudioOutput.HEADSET) {
            applyOutput(AudioOutput.RECEIVER);
            for (AudioOutputListener listener : outputListeners) {
                listener.onOutputReleased();
            }
        }
    }

    private void onBluetoothHeadset(boolean connected) {
        if (connected && callActive && audioManager.isBluetoothScoAvailableOffCall()) {
            audioManager.startBluetoothSco();
        } else if (!connected) {
            onBluetoothAudio(false);
        }
    }

    private void onBluetoothAudio(boolean connected) {
        BluetoothListener listener;
        synchronized (this) {
            if (connected == (output == AudioOutput.BLUETOOTH_DEVICE)) {
                return;
            }
            if (connected) {
                outputBeforeBluetooth = output;
                audioManager.setBluetoothScoOn(true);
                audioManager.setSpeakerphoneOn(false);
                output = AudioOutput.BLUETOOTH_DEVICE;
            } else {
                audioManager.setBluetoothScoOn(false);
                applyOutput(outputBeforeBluetooth);
            }
            listener = bluetoothListener;
        }
        Log.d(TAG, "Bluetooth audio " + (connected ? "connected" : "disconnected"));
        if (listener != null) {
            if (connected) {
                listener.onBluetoothConnected();
            } else {
                listener.onBluetoothDisconnected();
            }
        }
    }

    @SuppressWarnings("deprecation")
    private boolean isBluetoothHeadsetConnected() {
        try {
            android.bluetooth.BluetoothAdapter adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
            return adapter != null && adapter.isEnabled()
                    && adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
        } catch (SecurityException e) {
            Log.w(TAG, "Not allowed to read the Bluetooth state", e);
            return false;
        }
    }
}
