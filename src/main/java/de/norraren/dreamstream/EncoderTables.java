/*
 * Holds static encoder lookup tables: per-profile rate tables, bitrate lists, and resolution lists
 * packed as width<<16|height, the same form DreamVideo.packResolution produces. getRatesForProfile
 * picks one of the three 13-entry rate tables according to the device performance profile. It
 * returns the shared public array itself, so a write by any caller changes the table for every
 * user.
 */
package de.norraren.dreamstream;

public final class EncoderTables {

	/**
	 * These three tables, bitrates13 and the four size tables all have 13 entries. The low table
	 * holds 4.0 from index 2 on, while high and default first differ at index 6, where high climbs
	 * to 15.0 and default stays at 10.0.
	 */
	public final static float[] highProfileRates = {2.5f, 2.5f, 4.0f, 5.6f, 7.5f, 9.4f, 11.3f, 13.1f, 15.0f, 15.0f, 15.0f, 15.0f, 15.0f};
	public final static float[] defaultRates = {2.5f, 2.5f, 4.0f, 5.6f, 7.5f, 9.4f, 10.f, 10.f, 10.f, 10.f, 10.f, 10.f, 10.0f};
	public final static float[] lowProfileRates = {2.5f, 2.5f, 4.0f, 4.0f, 4.0f, 4.0f, 4.0f, 4.0f, 4.0f, 4.0f, 4.0f, 4.0f, 4.0f};
	
	public final static float[] zeroRates = {0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f};
	public final static float[] fiveRates = {2.5f, 5.6f, 7.5f, 10.f, 10.f};
	public final static float[] singleRate = {15.f};
	public final static int[] bitrates13 = {24000, 32000, 64000, 96000, 128000, 160000, 192000, 224000, 256000, 320000, 384000, 448000, 512000};
	public final static int[] bitrates5 = {24000, 32000, 64000, 96000, 128000};
	public final static int[] singleBitrate = {128000};
	
	/**
	 * For example, (320 << 16) | 240 = 20971760 packs 320x240.
	 */
	public final static int[] highSizes = {
		(192 << 16) | 144,
		(256 << 16) | 192, (256 << 16) | 192, 
		(320 << 16) | 240, (320 << 16) | 240, (320 << 16) | 240, (320 << 16) | 240, (320 << 16) | 240, (320 << 16) | 240, 
		(320 << 16) | 240, (320 << 16) | 240, (320 << 16) | 240, (320 << 16) | 240
	};
	public final static int[] mediumSizes = {
		(176 << 16) | 144,
		(176 << 16) | 144, 
		(352 << 16) | 288, (352 << 16) | 288, (352 << 16) | 288, (352 << 16) | 288, (352 << 16) | 288, (352 << 16) | 288, 
		(352 << 16) | 288, (352 << 16) | 288, (352 << 16) | 288, (352 << 16) | 288, (352 << 16) | 288
	};
	public final static int[] lowSizes = {
		(176 << 16) | 144,
		(176 << 16) | 144, (176 << 16) | 144, 
		(176 << 16) | 144, (176 << 16) | 144, (176 << 16) | 144, (176 << 16) | 144, (176 << 16) | 144, (176 << 16) | 144, 
		(176 << 16) | 144, (176 << 16) | 144, (176 << 16) | 144, (176 << 16) | 144
	};
	/**
	 * Matches highSizes for indices 0 to 8, then rises through 384x288 and 512x384 to 640x480 at
	 * index 12.
	 */
	public final static int[] wideSizes = {
		(192 << 16) | 144,
		(256 << 16) | 192, (256 << 16) | 192, 
		(320 << 16) | 240, (320 << 16) | 240, (320 << 16) | 240, (320 << 16) | 240, (320 << 16) | 240, (320 << 16) | 240, 
		(384 << 16) | 288, (384 << 16) | 288, (512 << 16) | 384, (640 << 16) | 480
	};
	
	public final static float[] getRatesForProfile() {
		DevicePerformanceProfile profile = DeviceHardwareConfiguration.getPerformanceProfile();
		// Any profile other than HIGH or LOW, INSUFFICIENT included, falls through to
		// defaultRates.
		if (profile == DevicePerformanceProfile.HIGH) {
			return highProfileRates;
		}
		else if (profile == DevicePerformanceProfile.LOW) {
			return lowProfileRates;
		}
		else
			return defaultRates;
	}
}
