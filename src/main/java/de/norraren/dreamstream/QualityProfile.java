/*
 * Describes an encoder quality setting as public mutable fields, with shared static presets built
 * by a private constructor. The private constructor puts its flags argument into width and its
 * level argument into height, leaving the level field at 0. The copy constructor copies each field
 * to itself, which gives a separate instance. setScale and setMinimalGroupSize change the object
 * in place and return it for chaining, so calling them on a static preset changes it for every
 * user.
 */
package de.norraren.dreamstream;

import android.annotation.SuppressLint;
import android.os.Build;

@SuppressLint("InlinedApi")
public final class QualityProfile {

	/**
	 * 7 on API level 11 and above, otherwise 0; evaluated once, when the class loads.
	 */
	static int defaultFlags = Build.VERSION.SDK_INT >= 11 ? 7 : 0;

	private QualityProfile(int profile, int flags, int level, int groupSize) {
		assignAll(true, profile, false, 0, flags, level, groupSize, 1.0f);
	}
	
	QualityProfile(QualityProfile other) {
		this.assignAll(other.enabled, other.profile, other.lowLatency, other.level, other.width, other.height, other.groupSize, other.scale);
	}
	
	final static QualityProfile highProfile = new QualityProfile(28960, 6, 0, 0);
	final static QualityProfile wideProfile = new QualityProfile(0x8120, 6, 0, 0);
	/**
	 * Traced through assignAll, this gives profile 19, width 6, height 1, groupSize 1, level 0 and
	 * scale 1.0.
	 */
	final static QualityProfile lowProfile  = new QualityProfile(19, 6, 1, 1);
	final static QualityProfile highFallbackProfile  = new QualityProfile(0, defaultFlags, 0, 0);
	final static QualityProfile emptyProfile  = new QualityProfile(0, 0, 0, 0);
	final static QualityProfile fallbackProfile  = new QualityProfile(0, defaultFlags, 0, 0);
	final static QualityProfile emptyFallbackProfile  = new QualityProfile(0, 0, 0, 0);

	public boolean enabled;
	public int profile;
	public int width;
	public int height;
	public int groupSize;
	public float scale;
	public boolean lowLatency;
	public int level;
	
	public final QualityProfile setScale(float scale) {
		this.scale = scale;
		return this;
	}
	
	public final QualityProfile setMinimalGroupSize() {
		// Sets 2 whatever the current value, so it can raise a preset's 0 or 1.
		this.groupSize = 2;
		return this;
	}
	
	private void assignAll(boolean enabled, int profile, boolean lowLatency, int level, int flags, int rateIndex, int groupSize, float scale) {
		this.enabled = enabled;
		this.profile = profile; 
		this.lowLatency = lowLatency;
		this.level = level;
		this.width = flags; 
		this.height = rateIndex;
		this.groupSize = groupSize;
		this.scale = scale;
	}
}
