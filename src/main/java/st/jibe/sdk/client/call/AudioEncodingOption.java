/*
 * Lists three audio encoding choices, each holding a human-readable codec, sample size and rate
 * description.
 */
package st.jibe.sdk.client.call;

public enum AudioEncodingOption {
    MIN_CPU_USAGE("G711/PCM/uLaw, 16bit, 8kHz"),
    MAX_COMPRESSION("AMR, 13bit, 8kHz, dynamic bitrate up to 12.2kbps"),
    MAX_QUALITY("AMR, 14bit, 16kHz, dynamic bitrate up to 23.85kbps");

    private String mDescription;

    AudioEncodingOption(String description) {
        mDescription = description;
    }
}
