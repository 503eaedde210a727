package de.norraren.dreamstream;

/**
 * The DevicePerformanceProfiles classifies device performance.
 * <p>
 * INSUFFICIENT - The device has No/not supported ARMv7 architecture
 * or has less than 512MB memory - required for video calling.
 * <p>
 * LOW - The device has only 1 CPU core and uses the fallback
 * audio profile FULL_SW_EC_SOLICALL.
 * <p>
 * MEDIUM - The device has less than 4 CPU cores and is not LOW.
 * <p>
 * HIGH - The device has 4 or more CPU cores.
 *
 */
public enum DevicePerformanceProfile { INSUFFICIENT, LOW, MEDIUM, HIGH}
