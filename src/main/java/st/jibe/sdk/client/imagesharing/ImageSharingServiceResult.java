/*
 * Turns an engine file transfer result into an image sharing result carrying the same session,
 * contact, message id, code and description.
 */
package st.jibe.sdk.client.imagesharing;

import st.jibe.sdk.client.filetransfer.FileTransferServiceResult;

/**
 * Result of an image sharing call. Image shares are transfers of the engine's file transfer
 * service, so this is the same result under the image sharing name.
 */
public class ImageSharingServiceResult extends FileTransferServiceResult {

    /**
     * result must not be null; all five fields are copied through its getters.
     */
    public ImageSharingServiceResult(FileTransferServiceResult result) {
        super(result.getSessionId(), result.getContact(), result.getMessageId(), result.getCode(),
                result.getDescription());
    }
}
