/*
 * Sent to the engine by name(), so the constant names must stay as they are.
 */
package st.jibe.sdk.client.filetransfer;

/**
 * File transfer options, set and read by name: the directories received files are stored in, by
 * kind of file.
 */
public enum FileTransferOption {
    TARGET_DIRECTORY,
    TARGET_IMAGE_DIRECTORY,
    TARGET_AUDIO_DIRECTORY,
    TARGET_VIDEO_DIRECTORY
}
