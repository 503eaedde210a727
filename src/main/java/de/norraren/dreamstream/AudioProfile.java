package de.norraren.dreamstream;

/**
 * Each constant holds one audio config per output route, in the order speakerphone, earpiece,
 * wired, bluetooth; DreamAudio.applyAudioProfile sends them to native filters 1, 2, 4 and 8 in
 * that order.
 */
public enum AudioProfile {

	FULL_HW_EC(
			QualityProfile.highFallbackProfile, // speakerphone
			QualityProfile.highFallbackProfile, // earpiece
			QualityProfile.highFallbackProfile, // wired
			QualityProfile.emptyFallbackProfile), // bluetooth

	/**
	 * Default for models not listed in DeviceHardwareConfiguration; detectPerformanceProfile
	 * compares against this constant to mark single-core devices LOW.
	 */
	FULL_SW_EC_SOLICALL(
			new QualityProfile(QualityProfile.wideProfile).setScale(0.5f), // speakerphone
			QualityProfile.wideProfile, // earpiece
			QualityProfile.wideProfile, // wired
			QualityProfile.emptyFallbackProfile), // bluetooth

	// same as FULL_SW_EC_SOLICALL but with 0.3 scale factor, for Sony Xperia Z1c
	FULL_SW_EC_SOLICALL_Z1C(
			new QualityProfile(QualityProfile.wideProfile).setScale(0.3f), // speakerphone
			QualityProfile.wideProfile, // earpiece
			QualityProfile.wideProfile, // wired
			QualityProfile.emptyFallbackProfile), // bluetooth

	MIXED_EC(
			new QualityProfile(QualityProfile.wideProfile).setScale(0.5f), // speakerphone
			QualityProfile.highFallbackProfile, // earpiece
			QualityProfile.highFallbackProfile, // wired
			QualityProfile.emptyFallbackProfile), // Bluetooth

	/**
	 * Only speakerphone and earpiece are scaled to 0.1; wired keeps the shared highFallbackProfile
	 * unchanged.
	 */
	FULL_HW_EC_S4(
			new QualityProfile(QualityProfile.highFallbackProfile).setScale(0.1f), // speakerphone
			new QualityProfile(QualityProfile.highFallbackProfile).setScale(0.1f), // earpiece
			QualityProfile.highFallbackProfile, // wired
			QualityProfile.emptyFallbackProfile), // bluetooth

	// Samsung Galaxy S4 Mini
	FULL_HW_EC_BROKEN_VOIP_MODE(
			new QualityProfile(QualityProfile.emptyProfile).setMinimalGroupSize(), // speakerphone
			QualityProfile.emptyProfile, // earpiece
			QualityProfile.emptyProfile, // wired
			QualityProfile.emptyFallbackProfile), // bluetooth

	// HTC desire 601, Samsung Galaxy S4 (AT&T)
	FULL_HW_EC_LPF(
			new QualityProfile(QualityProfile.highFallbackProfile).setMinimalGroupSize(), // speakerphone
			new QualityProfile(QualityProfile.highFallbackProfile).setMinimalGroupSize(), // earpiece
			new QualityProfile(QualityProfile.highFallbackProfile), // wired
			QualityProfile.emptyFallbackProfile); // bluetooth


	/**
	 * Constants that pass the same static builder share one instance, so mutating a shared builder
	 * changes every profile and route that uses it.
	 */
	AudioProfile(
			QualityProfile confSpk,
			QualityProfile confEar,
			QualityProfile confWired,
			QualityProfile confBlue)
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

	public QualityProfile mConfSpk;
	public QualityProfile mConfEar;
	public QualityProfile mConfWired;
	public QualityProfile mConfBlue;
	public int mDefaultDelay16khz;

	// SoliAEC tail usage parameters
	public int mAecMinTailType;
	public int mAecTailType;
	public int mAecMinOutputPercentageDuringEcho;
	public int mAecStartupAggressiveLevel;
	// SoliComfortNoise
	public int mSoliComfortNoisePercent;
};
