/*
 * Wraps a native video streaming engine in a Java API. The constructor loads the native libraries
 * and initializes one native stream. After that, each public setter, query and control method
 * passes its arguments to a matching native method and returns the native result, where the docs
 * treat 0 as success. Every public forwarding method holds the per-instance lock, either directly
 * or through the method it delegates to, so calls from different threads reach the native side one
 * at a time. The camera preview and surface-change callbacks are native and take no lock. The
 * static reset reaches the native side without needing an instance.
 */
package de.norraren.dreamstream;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;

public class DreamVideo extends StreamBase implements Camera.PreviewCallback, SurfaceHolder.Callback {
	/**
	 * Static, and read and written only inside the class-synchronized loadNativeLibraries, so the
	 * libraries load at most once even when constructors and reset race.
	 */
	private static boolean librariesLoaded = false;
	
	/**
	 * Mirrors the last format the native side accepted through setVideoFormat; it starts at 0 and
	 * is left unchanged when the native call fails.
	 */
	private int videoFormat;
	
	/**
	 * These arrays are final references, but any caller can still write their elements, and such a
	 * write changes them for every user; extensionIds and extensionTypes behave the same way.
	 */
	public static final String[] extensionUris = new String[] {
		"urn:3gpp:video-orientation", "urn:jibe:video-quality-level"
	};
	public static final int[] extensionIds = new int[] {
		1, 2
	};
	public static final int[] extensionTypes = new int[] {
		1, 14
	};
	
	/**
	 * Per-instance monitor that serializes calls into this native stream; it is created before
	 * initialize runs, so it exists before any other method can be called.
	 */
	private Object lock;
	
	/**
	 * Throws before any native call when the device profile is INSUFFICIENT, and throws with the
	 * native code when initialize returns nonzero, so a constructed instance has always passed
	 * initialization.
	 */
	public DreamVideo(Context context) throws Exception {
		DreamVideo.loadNativeLibraries(context);
		this.lock = new Object();
		
		this.videoFormat = 0;
		
		// Passes a fixed stream ID of 3; any nonzero return aborts construction.
		int retCode = initialize(3);
		if (retCode != 0)
			throw new Exception("DreamVideo.initialize returned " + retCode);
	}
	
	/**
	 * Loads the libraries before calling disposeAll because a static native method cannot be
	 * linked until its library is loaded; this also rejects INSUFFICIENT devices and takes no
	 * instance lock.
	 */
	public static void reset(Context context) throws Exception {
		DreamVideo.loadNativeLibraries(context);
		disposeAll();
	}
	
	public final int setRemoteVideoSurface(SurfaceHolder surface) {
		synchronized(lock) {
			// Passes fixed values 2 and 1 as the native format and orientation arguments.
			return setRemoteVideoSurfaceNative(surface, 2, 1);
		}
	}
		
	public final int setSurface(SurfaceHolder surface) {
		return setRemoteVideoSurface(surface);
	}
	
	/**
	 * Sets the camera as video input source with frame dimension, orientation and fps. Frames are passed in NV21 format (android.graphics.ImageFormat.NV21).
	 * 
	 * @param camera Camera instance to be used
	 * @param frameWidth
	 * @param frameHeight
	 * @param orientation
	 * @param fps
	 * @return 0 if successful.
	 */
	public final int setCamera(Camera camera, int frameWidth, int frameHeight, int orientation, int fps) {
		synchronized(lock) {
			// The pixel format is fixed to NV21; callers cannot choose another.
			return setCameraNative(camera, frameWidth, frameHeight, orientation, fps, android.graphics.ImageFormat.NV21);
		}
	}
	
	public final int setExtensionId(int ID, int type) {
		synchronized(lock) {
			return setExtensionIdNative(ID, type);
		}
	}
	
	/**
	 * Sets RTP Receiver.
	 * 
	 * @param address
	 * @return 0 if successful.
	 */
	public final int setRemoteIpAddress(String address) {
		synchronized(lock) {
			return setRemoteIpAddrNative(address);
		}
	}

	/**
	 * Sets RTP Receiver port.
	 * 
	 * @param port
	 * @return 0 if successful.
	 */
	public final int setRemotePort(int port) {
		synchronized(lock) {
			return setRemotePortNative(port);
		}
	}
	
	/**
	 * Sets local port.
	 * 
	 * @return 0 if successful.
	 */
	public final int setLocalPort() {
		synchronized(lock) {
			// Takes no port from the caller and passes a fixed -1 to the native setter;
			// setLocalRtcpPort follows the same pattern.
			return setLocalPortNative(-1);
		}
	}

	/**
	 * Sets RTCP Receiver port.
	 * 
	 * @param port
	 * @return 0 if successful.
	 */
	public final int setRemoteRtcpPort(int port) {
		synchronized(lock) {
			return setRemoteRTCPPortNative(port);
		}
	}
	
	/**
	 * Sets local RTCP port.
	 * 
	 * @return 0 if successful.
	 */
	public final int setLocalRtcpPort() {
		synchronized(lock) {
			return setLocalRTCPPortNative(-1);
		}
	}
	
	/**
	 * Gets the bound local RTP-port for current live video session.
	 */
	public final int getBoundLocalRtpPort() {
		synchronized(lock) {
			return getBoundLocalRTPPortNative();
		}
	}
	
	/**
	 * Enables and sets encryption key and salt.
	 * 
	 * @param key
	 * @param salt
	 * @return 0 if successful.
	 */
	public final int setEncryption(byte[] key, byte[] salt) {
		synchronized(lock) {
			// Fixes the cipher argument at 1 and the payload flag at true; key and salt are handed
			// to native code as given, with no length checks on this side.
			return setEncryptionNative(1, key, salt, true);
		}
	}
	
	@Deprecated
	public final int setEncryptionKeys(byte[] key, byte[] salt) {
		return setEncryption(key, salt);
	}
	
	public final int setLiveRtpSupport(boolean enabled) {
		synchronized(lock) {
			return setLiveRTPSupportNative(enabled);
		}
	}
	
	/**
	 * Requests a LiveRTP session for the next stream using the given local rtp/rtcp ports.
	 * 
	 * @param portRtp local rtp port
	 * @param portRtcp local rtcp port
	 * @return 0 if successful.
	 */
	public final int configureLiveRtp(int portRtp, int portRtcp) {
		synchronized(lock) {
			// localhostRemote is fixed to false, so the caller chooses only the two local ports.
			return configureLiveRTPNative(portRtp, portRtcp, false);
		}
	}
	
	public final boolean isLiveRtpActive() {
		synchronized(lock) {
			return isLiveRtpActiveNative();
		}
	}
	
	public final int setRtpPayloadType(int payloadType) {
		synchronized(lock) {
			return setRtpPayloadTypeNative(payloadType);
		}
	}
	
	public final int setDefaultRtpPayloadSize() {
		synchronized(lock) {
			// No size comes from the caller; from Java this path can set only 950.
			return setRtpPayloadSizeNative(950);
		}
	}

	public final int setVideoFormat(int videoFormat) {
		synchronized(lock) {
			// The field below is updated only after the native side returns 0, so it never records
			// a format the native stream rejected.
			int result = setVideoFormatNative(videoFormat);
			if (result == 0) {
				this.videoFormat = videoFormat;
			}
			return result;
		}
	}

	/**
	 * Sets video encoder parameters.
	 * 
	 * @param bitrate
	 * @param framerate
	 * @param png
	 * @return 0 if successful.
	 */
	public final int setEncoderParameters(int bitrate, int framerate, boolean png) {
		synchronized(lock) {
			// png becomes the native enablePngr flag, and the fourth native argument is fixed at
			// 1.0f.
			return setEncoderParametersNative(bitrate, framerate, png, 1.f);
		}
	}
	
	/**
	 * Sets references for the packed resolution values to encoder settings.
	 * 
	 * Use <code>DreamVideo.packResolution</code> to pack each resolution parameter.
	 */
	public final int setQualityMapping(int count, int[] packedResolutions, float[] bitrates, int[] groupSizes) {
		synchronized(lock) {
			// The arrays are passed through unchecked and count is supplied separately, so the
			// caller must keep count within every array's length.
			return setQualityMappingNative(count, packedResolutions, bitrates, groupSizes);
		}
	}
	
	public static int packResolution(int width, int height) {
		// Puts width in the high 16 bits and height in the low 16 bits; for example, 320x240 gives
		// 320*65536+240 = 20971760, the form used in EncoderTables. Height must lie in 0..65535 or
		// its bits spill into the width, and widths of 32768 or more give a negative result.
		return (width << 16) | height;
	}
	
	/**
	 * Defaults: 
	 * minDelay 150ms, 
	 * targetDelay 1000ms, 
	 * maxDelay 5000ms
	 */
	public final int setDefaultJitterParameters() {
		synchronized(lock) {
			return setJitterParametersNative(150, 1000, 5000);
		}
	}
	
	public final int setDefaultRenderParameters() {
		synchronized(lock) {
			// Sends lowLatency off, then 50, 150 and 250 as the native low, mid and critical
			// thresholds.
			return setRenderParametersNative(false, 50, 150, 250);
		}
	}
	
	/**
	 * Configures the integrated quality monitor service using fixed default
	 * parameters.
	 */
	@Deprecated
	public final int setLegacyQualityMonitor() {
		synchronized(lock) {
			// In the native argument order: window size 4, period 20000 ms, warn level 1 after 500
			// ms, critical level 3 after 15000 ms; the first two equal the field defaults in
			// QualityMonitorParams.
			return setQualityMonitorParametersNative(4, 20000, 1, 500, 3, 15000);
		}
	}
	
	/**
	 * Configures the integrated quality monitor service with the given parameters.
	 * 
	 * @param params quality monitor parameters
	 */
	public final int setQualityMonitorParameters(QualityMonitorParams params) {
		synchronized(lock) {
			// A null params throws NullPointerException before any native call; a
			// default-constructed params sends -1 for all four level and delay values.
			return setQualityMonitorParametersNative(params.windowSize, params.periodMs, params.warnLevel, params.warnDelayMs, params.criticalLevel, params.criticalDelayMs);
		}
	}
	
	public final int setDefaultPerformanceTuning() {
		synchronized(lock) {
			// By the native parameter names: pixelConnectOptimization off, nativeOmxRenderer on,
			// bzipThresholdLevel 1, allowTransmodeling off.
			return setPerformanceTuningParametersNative(false, true, /* bzipThresholdLevel = */1, false);
		}
	}
	
	/**
	 * Sets the send buffer size.
	 * @param size
	 */
	public final int setSendBufferSize(int size) {
		synchronized(lock) {
			return setSendBufferSizeNative(size);
		}
	}
	
	public final int setProcessOwnSsrcPackets() {
		synchronized (lock) {
			// Always passes false, so this method cannot turn the native setting on.
			return setProcessOwnSsrcPacketsNative(false);
		}
	}
	
	public final int setH264Sprops(String sprops) {
		synchronized (lock) {
			// Set before the sprops, inside the same lock so no other call can come between them;
			// its return value is dropped, so only the sprops result reaches the caller.
			setDecodeCachedParameterSetsNative(true);
			return setH264SpropsNative(sprops);
		}
	}
	public final int setRotationMode(boolean enabled) {
		synchronized (lock) {
			return setRotationModeNative(enabled);
		}
	}
	
	public final int getTxQualityLevel() {
		// Queries also take the lock, so a read waits while a configuration call is still running.
		synchronized(lock) {
			return getTxQualityLevelNative();
		}
	}
	
	/**
	 * Gets the rx quality level.
	 */
	public final int getRxQualityLevel() {
		synchronized(lock) {
			return getRxQualityLevelNative();
		}
	}
	
	/**
	 * Retrieves transmission statistics.
	 */
	public final DreamStats getStats() {
		synchronized(lock) {
			return getStatsNative();
		}
	}
	
	
	public final int bindLocalPorts() {
		synchronized(lock) {
			return bindLocalPortsNative();
		}
	}
	
	public final int prepare() {
		synchronized(lock) {
			return prepareNative();
		}
	}
	
	/**
	 * Starts video stream.
	 */
	public final int start(boolean listenOnly, boolean outgoingOnly) {
		synchronized(lock) {
			// Both flags pass through unchanged; updateDirection later sends the same pair of
			// flags through its own native call.
			return startNative(listenOnly, outgoingOnly);
		}
	}

	/**
	 * Stops video streaming.
	 */
	public final void stop() {
		synchronized(lock) {
			// Because it holds the lock, stop waits for any configuration call already in progress
			// before it runs.
			stopNative();
		}
	}
	
	public final int updateDirection(boolean listenOnly, boolean outgoingOnly) {
		synchronized(lock) {
			return updateDirectionNative(listenOnly, outgoingOnly);
		}
	}
	
	/**
	 * Frees native (allocated) resources.
	 */
	public final void dispose() {
		synchronized(lock) {
			// Frees only this instance's native resources; the static reset calls disposeAll
			// instead and needs no instance.
			disposeNative();
		}
	}
	
	@Override
	public native void onPreviewFrame(byte[] data, Camera camera);
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {}
	@Override
	public native void surfaceChanged(SurfaceHolder holder, int format, int width, int height);
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {}

	private static synchronized void loadNativeLibraries(Context context) throws Exception {
		// The profile check runs on every call, even after the libraries are loaded, so an
		// INSUFFICIENT device is rejected each time.
		if (DeviceHardwareConfiguration.getPerformanceProfile() == DevicePerformanceProfile.INSUFFICIENT)
			throw new Exception("DreamVideo not supported. Not enough memory or ARMv7 architecture not supported.");

		if (!librariesLoaded) {
			// Loads liveRTP, srtp, ortp and then dreamstream_video; if any load throws, the flag
			// stays false and the next call starts again from the first library.
			com.brasavik.rcs.util.LibraryLoader.loadLibrary(context, "liveRTP");
			com.brasavik.rcs.util.LibraryLoader.loadLibrary(context, "srtp");
			com.brasavik.rcs.util.LibraryLoader.loadLibrary(context, "ortp");
			com.brasavik.rcs.util.LibraryLoader.loadLibrary(context, "dreamstream_video");
			librariesLoaded = true;
		}
	}
	
	/**
	 * Unlike the private natives below, this method is protected, so a subclass can call it
	 * directly without taking lock.
	 */
	protected final native int setQualityMonitorParametersNative(int windowSize, int windowPeriodMs, int warnLevel, int warnDelayMs, int criticalLevel, int criticalDelayMs);
	
	// ================ Wrapped native methods ========================
	private native int setCameraNative(Camera camera, int frameWidth, int frameHeight, int orientation, int fps, int pixelFormat);
	
	private native int setRemoteVideoSurfaceNative(SurfaceHolder surface, int videoFormat, int orientation);
	
	private native int setExtensionIdNative(int id, int extType);
	
	private native int setRemoteIpAddrNative(String ipAddr);
	
	private native int setRemotePortNative(int port);
	
	private native int setRemoteRTCPPortNative(int port);
	
	private native int setLocalPortNative(int port);
	
	private native int setLocalRTCPPortNative(int port);
	
	private native int getBoundLocalRTPPortNative();
	
	private native int setEncryptionNative(int cipher, byte[] key, byte[] salt, boolean payloadsEnabled);
	
	private native int setLiveRTPSupportNative(boolean enabled);
	
	private native int configureLiveRTPNative(int portRtp, int portRtcp, boolean localhostRemote);
	
	private native boolean isLiveRtpActiveNative();
	
	private native int setRtpPayloadTypeNative(int payloadType);
	
	private native int setRtpPayloadSizeNative(int size);
	
	private native int setVideoFormatNative(int videoFormat);
	
	private native int setEncoderParametersNative(int bitrate, int framerate, boolean enablePngr, float swiftPic);
	
	private native int setQualityMappingNative(int count, int[] packedResolutions, float[] bitrates, int[] groupSizes);
	
	private native int setJitterParametersNative(int minDelayMs, int targetDelayMs, int maxDelayMs);	

	private native int setRenderParametersNative(boolean lowLatency, int lowThreshold, int midThreshold, int critThreshold);
	
	private native int setPerformanceTuningParametersNative(boolean pixelConnectOptimization, boolean nativeOmxRenderer, int bzipThresholdLevel, boolean allowTransmodeling);
	
	private native int setSendBufferSizeNative(int bytes);
	
	private native int setProcessOwnSsrcPacketsNative(boolean enable);
	
	private native int setH264SpropsNative(String sprops);
	
	private native int setDecodeCachedParameterSetsNative(boolean enable);
	
	private native int setRotationModeNative(boolean rotationModeEnabled);
	
	private native int getTxQualityLevelNative();
	
	private native int getRxQualityLevelNative();
	
	private native DreamStats getStatsNative();
	
	private native int bindLocalPortsNative();
	
	private native int prepareNative();
	
	private native int startNative(boolean videoListenOnly, boolean videoOutgoingOnly);
	
	private native void stopNative();

	private native int updateDirectionNative(boolean listenOnly, boolean outgoingOnly);
	
	private native void disposeNative();
	
	/**
	 * Called only from the constructor; a nonzero return makes the constructor throw.
	 */
	private native int initialize(int streamID);
	
	/**
	 * Static, so it needs no instance; in this class only reset calls it.
	 */
	private static native void disposeAll();
}
