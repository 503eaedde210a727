package st.jibe.sca.util.scale;

/**
 * Transcoder provides scale operations.
 */
public interface Transcoder {
    /**
     * Runs the transcoding process.
     * @param request the transcoding parameters.
     * @return true for success, false for failure.
     */
    boolean transcode(TranscodeRequest request);

    /**
     * Queries the current transcoding progress.
     * @return a value in [0..100], or -1 when the transcoding failed.
     */
    int getProgress();

    /**
     * Stops the transcoding process and releases its resources.
     */
    void stop();

    /**
     * Sends a stop signal to the transcoding process.
     */
    void forceStop();
}
