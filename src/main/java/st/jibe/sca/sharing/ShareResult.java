/*
 * Filled by the send calls and read by ShareTask, which treats a null serviceResult as a failed
 * start and logs a negative recordId.
 */
package st.jibe.sca.sharing;

import st.jibe.sdk.client.filetransfer.FileTransferServiceResult;

/**
 * What a share request gave: the service's answer and the id of the history record stored for
 * it (-1 if the record could not be stored).
 */
public final class ShareResult {

    public FileTransferServiceResult serviceResult;

    public long recordId = -1L;
}
