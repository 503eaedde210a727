/*
 * Holds a part's file name and the target directory option, chosen from its content type, for a
 * saved copy.
 */
package st.jibe.sca.mms.model;

import st.jibe.sdk.client.filetransfer.FileTransferOption;

/**
 * What is known of a part's content when it is saved: the name it came with and the folder that
 * files of its kind are saved in.
 */
public final class MmsMessagePart {

    public final String fileName;
    public final FileTransferOption targetOption;

    public MmsMessagePart(String fileName, String contentType) {
        this.fileName = fileName;
        this.targetOption = optionFor(contentType);
    }

    /**
     * Chooses by type prefix: "image/png" gives the image directory, while null, text or any other
     * type gives the general directory.
     */
    private static FileTransferOption optionFor(String contentType) {
        if (contentType == null) {
            return FileTransferOption.TARGET_DIRECTORY;
        }
        if (contentType.startsWith("image/")) {
            return FileTransferOption.TARGET_IMAGE_DIRECTORY;
        }
        if (contentType.startsWith("audio/")) {
            return FileTransferOption.TARGET_AUDIO_DIRECTORY;
        }
        if (contentType.startsWith("video/")) {
            return FileTransferOption.TARGET_VIDEO_DIRECTORY;
        }
        return FileTransferOption.TARGET_DIRECTORY;
    }

    public String getName() {
        return fileName;
    }
}
