package st.jibe.sca.util.scale;

/**
 * Parameters for a video scaling request.
 */
public final class TranscodeRequest {

    public int width;
    public int height;

    public int bitrate;

    public String input;
    public String output;

    /**
     * Creates a transcode request with default params.
     * @param inputPath the input file path.
     * @return a new {@link TranscodeRequest} object.
     */
    public static TranscodeRequest create(final String inputPath) {
        // Defaults: 720x480 at 1.2 Mbit/s.
        TranscodeRequest request = new TranscodeRequest(inputPath);
        request.width = 720;
        request.height = 480;
        request.bitrate = 1200000;
        return request;
    }

    private TranscodeRequest(final String inputPath) {
        this.input = inputPath;
        // The output path is derived from the input, e.g. /a/v.mp4 becomes /a/v_scaled.mp4.
        this.output = deriveOutputPath(inputPath);
    }

    /**
     * Estimates the output size based on {@link #bitrate} and video duration.
     * @param durationMillis the original video duration, in milliseconds.
     * @return the estimated output size, in bytes.
     */
    public long estimateSize(final int durationMillis) {
        // Integer division drops part-seconds: 90500 ms gives 90 s.
        int durationSecs = durationMillis / 1000;
        // Bits per second times seconds over 8 gives bytes, e.g. 1200000 * 90 / 8 = 13500000.
        double estimate = ((double) bitrate * durationSecs) / 8d;
        return (long) estimate;
    }

    private static String deriveOutputPath(final String input) {
        final String suffix = "_scaled";
        int periodIndex = input.lastIndexOf('.');
        // With no extension, the suffix is simply appended.
        if (periodIndex == -1) {
            periodIndex = input.length();
        }
        StringBuilder builder = new StringBuilder();
        builder.append(input.substring(0, periodIndex));
        builder.append(suffix).append(input.substring(periodIndex));
        return builder.toString();
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("in: ").append(input).append("; out: ").append(output);
        builder.append("; width: ").append(width).append("; height: ").append(height);
        builder.append("; bitrate: ").append(bitrate);
        return builder.toString();
    }
}
