/*
 * Crosses parcels by name(), so the constant names must stay unchanged.
 */
package st.jibe.sdk.client.filetransfer;

/**
 * The service a transfer belongs to: a file transfer in a conversation or an image shared during
 * a call.
 */
public enum FileTransferServiceType {
    FILE_TRANSFER,
    IMAGE_SHARE
}
