/*
 * Java side of a native audio stream: each instance owns a native counterpart that is created in
 * the constructor and released by dispose. Construction first refuses devices rated INSUFFICIENT,
 * then loads the native libraries once per process, then creates the native instance for the given
 * audio mode. The static methods push per-route settings from an AudioProfile into native code,
 * for all instances at once. Stream control and statistics are instance natives, and getStats
 * wraps one of them.
 */
package de.norraren.dreamstream;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

/**
 * DreamStream JNI wrapper
 */
public class DreamAudio extends StreamBase {

   	/* Libraries loading */
	private static boolean initialized = false;
	private long mNativeStruct;
	private StreamListener mCallback;
	/**
	 * Stays false until dispose runs; finalize reads it to decide whether native resources still
	 * need releasing.
	 */
	private boolean disposed;
    private AudioManager mAudioManager;
    /**
     * Like every native method here, these need the library loaded by the constructor, otherwise
     * the call fails with UnsatisfiedLinkError.
     */
    public static native void setMicrophoneMute(boolean mute);
    public static native boolean isMicrophoneMute();

    /**
	 * DreamAudio constructor
	 *
	 * @throws Exception 
	 */
	public DreamAudio(Context context, AudioManager audioManager, int audioMode) throws Exception {
		// Must come first: it throws on INSUFFICIENT devices before any native method is reached,
		// and those methods exist only once their library is loaded.
		loadNativeLibraries(context);
		disposed = false;
		// Instantiate native instance
        mAudioManager = audioManager;
		nativeInit(audioMode);
		mCallback = new DefaultStreamListener();
		storeThis();
		mAudioManager.isSpeakerphoneOn();
	}

    public DreamAudio(Context context, AudioManager audioManager) throws Exception {
        // Uses audio mode 2 when the caller gives none.
        this(context, audioManager, 2);
    }

	/**
	 * The flag is set after the native release so that finalize does not release the instance a
	 * second time.
	 */
	public final void dispose() {
		disposeNative();
		disposed = true;
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			if (!disposed) {
				Log.e("DreamAudio", "finalize catches non-disposed instance");
				dispose();
			}
		} finally {
			super.finalize();
		}
	}

	/**
	 * Static, so it configures native state shared by every instance instead of one stream. It
	 * sends the four per-route tables, then the default delay, then the echo-canceller and
	 * comfort-noise values, all copied unchanged from the enum.
	 */
	public static void applyAudioProfile(AudioProfile conf) {
		// 1: speakerphone, 2: earpiece, 4: wired, 8: bluetooth
		applyNativeConfig(1, conf.mConfSpk);
		applyNativeConfig(2, conf.mConfEar);
		applyNativeConfig(4, conf.mConfWired);
		applyNativeConfig(8, conf.mConfBlue);
		setDefaultDelay(conf.mDefaultDelay16khz);
        setSoliCallParams(conf.mAecMinTailType, conf.mAecTailType, conf.mAecMinOutputPercentageDuringEcho, conf.mAecStartupAggressiveLevel, conf.mSoliComfortNoisePercent);
	}

	private static void applyNativeConfig(int filter, QualityProfile conf) {
        // Passes every field of the QualityProfile through as-is, tagged with the route's bit
        // value.
        setNativeAudioConfig(filter, conf.enabled, conf.profile, conf.lowLatency, conf.level, conf.width, conf.height, conf.groupSize, conf.scale);
	}

	public final DreamStats getStats() {
    	return getStatsNative();
	}

    /* Libraries loading */
	private synchronized static void loadNativeLibraries(Context ctx) throws Exception {
		// Runs on every construction, but the profile is cached, so detection itself happens only
		// once.
		if (DeviceHardwareConfiguration.getPerformanceProfile() == DevicePerformanceProfile.INSUFFICIENT) {
			throw new Exception("DreamAudio not supported. Not enough memory or ARMv7 architecture not supported.");
		}

		if (!initialized) {
            com.brasavik.rcs.util.LibraryLoader.loadLibrary(ctx, "liveRTP");
            com.brasavik.rcs.util.LibraryLoader.loadLibrary(ctx, "srtp");
            com.brasavik.rcs.util.LibraryLoader.loadLibrary(ctx, "ortp");
            com.brasavik.rcs.util.LibraryLoader.loadLibrary(ctx, "dreamstream_audio");
			// Set only after all four loads return. If any load throws, the flag stays false and
			// the next construction retries the whole sequence.
			initialized = true;
		}
	}

    public native void setAudioCallRecording(boolean enable);
	public native void setAudioBitrate(int bitrate);
	public native void setInitialAudioBitrate(int bitrate);
	public native int setAudioCodec(int payload_type, int rate);
	public native int prepare();
	public native int start(boolean send_enable, boolean receive_enable);
	public native int updateDirection(boolean sendEnabled, boolean receiveEnabled);
	public native int setLocalPort(int port);
	public native int setRemoteIpAddr(String ipaddr);
	public native int setRemotePort(int port);
	public native int setRtpPacketSize(int size);
	public native int bindLocalPorts();
	public native int setUseAndroidEchoCanceller(boolean bcSupport);
	public native int setAndroidAgc(boolean enable);
	public native int setAndroidNoiseSupressor(boolean enable);
	public native void stop();
	public native int getTxQualityLevel();
	public native int getRxQualityLevel();
	public native int configureLiveRTP(int fecLevel, int maxFecPacketSize, boolean outputEqualizerOn);
	public native boolean isLiveRtpActive();
	public native int setLiveRTPSupport(boolean isEnabled);

	public native int setAmrRFC4867ModeTx(int mode_set);
	public native int setAmrRFC4867ModeRx(int mode_set);

	public native int getRxPacketTimeElapsed();
	public native int getRxKeepAliveCnt();
	public native int setJitterParameters(int minDelay, int maxDelay, int targetDelay);
	public native int setEncryption(int position, byte[] key, byte[] salt, boolean isUsage32);

	/** Sets the local config table */
    private static native void setNativeAudioConfig(int filter, boolean enabled, int profile, boolean lowLatency, int level, int width, int height, int groupSize, float scale);
    
    /** Sets the default Audio latency */
    private static native void setDefaultDelay(int defaultDelayMs);

    /**
     * Configures the SoliCall echo canceller and comfort noise
     * @param minTailType minimal tail type
     * @param tailType tail type
     * @param minOutputPercentageDuringEcho minimal output percentage during echo
     * @param startupAggressiveLevel aggressiveness level at call startup
     * @param comfortNoisePercent percentage of transmitted comfort noise
     */
	private static native void setSoliCallParams(int minTailType, int tailType, int minOutputPercentageDuringEcho, int startupAggressiveLevel, int comfortNoisePercent);

    /** Native method to release library resources */
	private native void disposeNative();

    /** Store the native struct */
    private native void storeThis();

    /** Native method to initialize the native instance */
	private native void nativeInit(int audioMode);

    /** Native method to retrieve stats */
	private native DreamStats getStatsNative();

}
