/*
 * Stored by name in the database, so renaming a constant breaks rows already stored.
 */
package st.jibe.sdk.filetransfer.ims;

/**
 * The side of an IMS file transfer this device is on.
 */
public enum ImsFileTransferRole {
    SENDER,
    RECEIVER
}
