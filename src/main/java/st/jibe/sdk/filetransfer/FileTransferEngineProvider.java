/*
 * Declares the contract each transfer backend implements, so the engine can rank it per request
 * and then forward session operations to it by session id. The two getPriority overloads rank a
 * backend for a service type, with or without a contact; the other methods act on sessions bound
 * to the backend.
 */
package st.jibe.sdk.filetransfer;

import st.jibe.sdk.client.filetransfer.FileTransferInfo;
import st.jibe.sdk.client.filetransfer.FileTransferOption;
import st.jibe.sdk.client.filetransfer.FileTransferServiceResult;
import st.jibe.sdk.client.filetransfer.FileTransferServiceType;
import st.jibe.sdk.client.filetransfer.FileTransferState;

public interface FileTransferEngineProvider
{
	/**
	 * Declaration order is the ranking used by the engine: later constants compare greater, and
	 * DISABLED, the lowest, never wins a selection.
	 */
	public static enum Priority
	{
		DISABLED,
		NORMAL,
		HIGH,
	}
	
	public Priority getPriority(FileTransferServiceType serviceType);

	public Priority getPriority(FileTransferServiceType serviceType, String contact);
	
	public FileTransferState getState(long sessionId);
	
	/**
	 * The engine generates sessionId beforehand and binds it to this provider only if the returned
	 * result succeeded.
	 */
	public FileTransferServiceResult sendRequest(
		String contact,
		long sessionId,
		FileTransferInfo fileTransferInfo);
	
	public FileTransferServiceResult acceptRequest(long sessionId);
	
	public FileTransferServiceResult rejectRequest(long sessionId);
	
	public FileTransferServiceResult cancelTransfer(long sessionId);
	
	public FileTransferServiceResult pauseTransfer(long sessionId);
	
	public FileTransferServiceResult resumeTransfer(long sessionId);

	public FileTransferServiceResult deleteTransfer(long sessionId);
	
	public boolean isResumeable(long sessionId);
	
	/**
	 * Only the first registered provider's list is exposed through getResumeableSessions.
	 */
	public long[ ] getSessions();
	
	public String getOption(FileTransferOption option);
	
	public FileTransferServiceResult setOption(FileTransferOption option, String value);
	
	/**
	 * The engine binds the id of each successful returned result to this provider, so those ids
	 * route later calls here.
	 */
	public FileTransferServiceResult[ ] sendGroupRequest(
		long sessionId,
		FileTransferInfo fileTransferInfo);
	
	/**
	 * Queried for each bound session when the engine lists active image sharing sessions.
	 */
	public boolean isImageSharing2(long sessionId);
}
