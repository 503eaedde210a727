package de.norraren.dreamstream;

/**
 * Each constant holds one audio config per output route, in the order speakerphone, earpiece,
 * wired, bluetooth; DreamAudio.applyAudioProfile sends them to native filters 1, 2, 4 and 8 in
 * that order.
 */
public enum AudioProfile {

	FULL_HW_EC(
			AudioConfigBuilder.highFallbackProfile, // speakerphone
			AudioConfigBuilder.highFallbackProfile, // earpiece
			AudioConfigBuilder.highFallbackProfile, // wired
			AudioConfigBuilder.emptyFallbackProfile), // bluetooth

	/**
	 * Default for models not listed in DeviceHardwareConfiguration; detectPerformanceProfile
	 * compares against this constant to mark single-core devices LOW.
	 */
	FULL_SW_EC_SOLICALL(
			new AudioConfigBuilder(AudioConfigBuilder.wideProfile).setScale(0.5f), // speakerphone
			AudioConfigBuilder.wideProfile, // earpiece
			AudioConfigBuilder.wideProfile, // wired
			AudioConfigBuilder.emptyFallbackProfile), // bluetooth

	// same as FULL_SW_EC_SOLICALL but with 0.3 scale factor, for Sony Xperia Z1c
	FULL_SW_EC_SOLICALL_Z1C(
			new AudioConfigBuilder(AudioConfigBuilder.wideProfile).setScale(0.3f), // speakerphone
			AudioConfigBuilder.wideProfile, // earpiece
			AudioConfigBuilder.wideProfile, // wired
			AudioConfigBuilder.emptyFallbackProfile), // bluetooth

	MIXED_EC(
			new AudioConfigBuilder(AudioConfigBuilder.wideProfile).setScale(0.5f), // speakerphone
			AudioConfigBuilder.highFallbackProfile, // earpiece
			AudioConfigBuilder.highFallbackProfile, // wired
			AudioConfigBuilder.emptyFallbackProfile), // Bluetooth

	/**
	 * Only speakerphone and earpiece are scaled to 0.1; wired keeps the shared highFallbackProfile
	 * unchanged.
	 */
	FULL_HW_EC_S4(
			new AudioConfigBuilder(AudioConfigBuilder.highFallbackProfile).setScale(0.1f), // speakerphone
			new AudioConfigBuilder(AudioConfigBuilder.highFallbackProfile).setScale(0.1f), // earpiece
			AudioConfigBuilder.highFallbackProfile, // wired
			AudioConfigBuilder.emptyFallbackProfile), // bluetooth

	// Samsung Galaxy S4 Mini
	FULL_HW_EC_BROKEN_VOIP_MODE(
			new AudioConfigBuilder(AudioConfigBuilder.emptyProfile).setMinimalGroupSize(), // speakerphone
			AudioConfigBuilder.emptyProfile, // earpiece
			AudioConfigBuilder.emptyProfile, // wired
			AudioConfigBuilder.emptyFallbackProfile), // bluetooth

	// HTC desire 601, Samsung Galaxy S4 (AT&T)
	FULL_HW_EC_LPF(
			new AudioConfigBuilder(AudioConfigBuilder.highFallbackProfile).setMinimalGroupSize(), // speakerphone
			new AudioConfigBuilder(AudioConfigBuilder.highFallbackProfile).setMinimalGroupSize(), // earpiece
			new AudioConfigBuilder(AudioConfigBuilder.highFallbackProfile), // wired
			AudioConfigBuilder.emptyFallbackProfile); // bluetooth


	/**
	 * Constants that pass the same static builder share one instance, so mutating a shared builder
	 * changes every profile and route that uses it.
	 */
	AudioProfile(
			AudioConfigBuilder confSpk,
			AudioConfigBuilder confEar,
			AudioConfigBuilder confWired,
			AudioConfigBuilder confBlue)
	{
		mConfSpk  = confSpk;
		mConfEar  = confEar;
		mConfWired = confWired;
		mConfBlue  = confBlue;
		// same aec parameters for all profiles
		mDefaultDelay16khz = 5;
		// All AEC and comfort-noise values are fixed here and are the same for every constant;
		// only the four route configs differ.
		mAecMinTailType = 0;
		mAecTailType = 1;
		mAecMinOutputPercentageDuringEcho = 3;
		mAecStartupAggressiveLevel = 15;
		mSoliComfortNoisePercent = 0;
	}

	public AudioConfigBuilder mConfSpk;
	public AudioConfigBuilder mConfEar;
	public AudioConfigBuilder mConfWired;
	public AudioConfigBuilder mConfBlue;
	public int mDefaultDelay16khz;

	// SoliAEC tail usage parameters
	public int mAecMinTailType;
	public int mAecTailType;
	public int mAecMinOutputPercentageDuringEcho;
	public int mAecStartupAggressiveLevel;
	// SoliComfortNoise
	public int mSoliComfortNoisePercent;
};
