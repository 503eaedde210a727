/*
 * Bundles the quality monitor settings that DreamVideo.setQualityMonitorParameters passes field by
 * field; window size and period default to 4 and 20000 ms, and the no-argument constructor sets
 * the other four to -1.
 */
package de.norraren.dreamstream;

public final class QualityMonitorParams {
	public QualityMonitorParams(int warnLevel, int warnDelayMs,	int criticalLevel, int criticalDelayMs) {
		this.warnLevel = warnLevel;
		this.warnDelayMs = warnDelayMs;
		this.criticalLevel = criticalLevel;
		this.criticalDelayMs = criticalDelayMs;
	}
	
	public QualityMonitorParams() {
		this(-1, -1, -1, -1);
	}
	
	public int windowSize = 4;
	public int periodMs = 20000;
	public int warnLevel;
	public int warnDelayMs;
	public int criticalLevel;
	public int criticalDelayMs;
}
