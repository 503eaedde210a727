/*
 * Exposes the file-transfer remote interface by routing each call to one of several registered
 * provider implementations. Outgoing requests pick a provider through selectProvider, which ranks
 * providers by the Priority they report. The chosen provider is bound to the new session id only
 * when its result succeeded. Later per-session calls look up that binding in the shared
 * ProviderRegistry and answer with an error result, null or false when no provider is bound.
 * Option and resumable-session queries skip the binding and go to the first provider the registry
 * returns.
 */
package st.jibe.sdk.filetransfer;

import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import st.jibe.sdk.client.filetransfer.FileTransferInfo;
import st.jibe.sdk.client.filetransfer.FileTransferOption;
import st.jibe.sdk.client.filetransfer.FileTransferServiceResult;
import st.jibe.sdk.client.filetransfer.FileTransferServiceType;
import st.jibe.sdk.client.filetransfer.FileTransferState;
import st.jibe.sdk.client.filetransfer.IFileTransfer;
import st.jibe.sdk.filetransfer.FileTransferEngineProvider.Priority;
import st.jibe.sdk.service.ProviderRegistry;
import st.jibe.sdk.service.SessionRegistry;
import st.jibe.sdk.util.ArrayUtils;
import st.jibe.sdk.util.FileTransferUtils;

public class FileTransferEngine extends IFileTransfer.Stub
	implements SessionRegistry<FileTransferEngineProvider>
{
	private ProviderRegistry<FileTransferEngineProvider> providers =
		new ProviderRegistry<FileTransferEngineProvider>();

	@Override
	public FileTransferServiceResult acceptFileTransferRequest(long sessionId)
	{
		// A null lookup means no provider is bound to this id, so the caller gets a result with
		// code 9 and the same id instead of an exception.
		final FileTransferEngineProvider provider = providers.getProvider(sessionId);
		
		return (provider == null) ?
			new FileTransferServiceResult(
				sessionId,
				null,
				9,
				"Session ID unknown.") :
			provider.acceptRequest(sessionId);
	}

	@Override
	public FileTransferServiceResult cancelFileTransfer(long sessionId)
	{
		final FileTransferEngineProvider provider = providers.getProvider(sessionId);
		
		return (provider == null) ?
			new FileTransferServiceResult(
				sessionId,
				null,
				9,
				"Session ID unknown.") :
			provider.cancelTransfer(sessionId);
	}
	
	@Override
	public FileTransferServiceResult rejectFileTransferRequest(long sessionId)
	{
		final FileTransferEngineProvider provider = providers.getProvider(sessionId);
		
		return (provider == null) ?
			new FileTransferServiceResult(
				sessionId,
				null,
				9,
				"Session ID unknown.") :
			provider.rejectRequest(sessionId);
	}

	@Override
	public String getFileTransferOption(String option)
	{
		// only the first provider is queried for the option
		final FileTransferEngineProvider provider = providers.getFirstProvider();
		
		// valueOf is only reached when a provider exists; an option name matching no
		// FileTransferOption constant then throws IllegalArgumentException.
		return (provider == null) ?
			null :
			provider.getOption(FileTransferOption.valueOf(option));
	}

	@Override
	public FileTransferServiceResult setFileTransferOption(String option, String value) 
	{
		// only the first provider receives the option
		final FileTransferEngineProvider provider = providers.getFirstProvider();
		
		return (provider == null) ?
			null :
			provider.setOption(FileTransferOption.valueOf(option), value);
	}

	@Override
	public long[] getActiveImageSharingSessions()
		throws RemoteException
	{
		long[] sessionIds = providers.getSessionIds();
		List<Long> result = new ArrayList<Long>();
		
		// Every bound session is asked individually, and ids whose provider reports
		// isImageSharing2 true are kept in the order getSessionIds gave them.
		for (int i = 0; i < sessionIds.length; i++)
			if (providers.getProvider(sessionIds[i]).isImageSharing2(sessionIds[i]))
				result.add(sessionIds[i]);
		
		return ArrayUtils.toLongArray(result);
	}

	@Override
	public FileTransferServiceResult sendFileTransferRequest(String contact, FileTransferInfo fileTransferInfo) 
	{
		// select fitting provider
		FileTransferEngineProvider provider =
			selectProvider(contact, fileTransferInfo.getService());
		
		if (provider == null)
			return new FileTransferServiceResult(
				0,
				contact,
				2,
				"Provider must not be null!");
		
		// perform request
		final long sessionId = ProviderRegistry.generateSessionId();
		// The id is generated before the provider sends, so the provider works with it from the
		// start. It becomes routable only through the bindSession below when the result succeeded,
		// so a failed request leaves no binding behind.
		FileTransferServiceResult returnResult =
			provider.sendRequest(contact, sessionId, fileTransferInfo);
		
		if (returnResult.succeeded())
			providers.bindSession(sessionId, provider);
			
		return returnResult;
	}

	private FileTransferEngineProvider selectProvider(
		String contact,
		FileTransferServiceType serviceType)
	{
		List<FileTransferEngineProvider> providerList = providers.getProviders();
		FileTransferEngineProvider selectedProvider = null;
		// Starting at the lowest level means a provider must report at least NORMAL to be chosen.
		Priority bestPriority = Priority.DISABLED;
		
		for (FileTransferEngineProvider currProvider : providerList)
		{
			Priority currPriority = currProvider.getPriority(serviceType, contact);
			
			// compareTo follows declaration order DISABLED < NORMAL < HIGH, and only a strictly
			// higher priority replaces the current choice, so among equals the earliest in the
			// list wins. Example: A NORMAL, B HIGH, C HIGH selects B; if all are DISABLED, null is
			// returned.
			if (bestPriority.compareTo(currPriority) < 0)
			{
				bestPriority = currPriority;
				selectedProvider = currProvider;
			}
		}
		
		return selectedProvider;
	}

	@Override
	public FileTransferServiceResult sendImageSharingRequest(
		String contact,
		FileTransferInfo imageSharingInfo) 
	{
		// select fitting provider
		FileTransferEngineProvider provider =
			selectProvider(contact, imageSharingInfo.getService());
		
		// Same steps as sendFileTransferRequest; the service type in the info, together with the
		// contact, alone decides which provider handles the image.
		if (provider == null)
			return new FileTransferServiceResult(
				0,
				contact,
				2,
				"Provider must not be null!");
		
		// perform request
		final long sessionId = ProviderRegistry.generateSessionId();
		FileTransferServiceResult returnResult =
			provider.sendRequest(contact, sessionId, imageSharingInfo);

		if (returnResult.succeeded())
			providers.bindSession(sessionId, provider);
			
		return returnResult;
	}
	
	@Override
	public FileTransferState getFileTransferState(long sessionId)
		throws RemoteException
	{
		final FileTransferEngineProvider provider = providers.getProvider(sessionId);
		
		// An unknown id yields null here rather than an error result.
		return (provider == null) ? null : provider.getState(sessionId);
	}

	@Override
	public FileTransferServiceResult deleteFileTransfer(long sessionId) 
	{
		final FileTransferEngineProvider provider = providers.getProvider(sessionId);
		
		// Unlike accept, cancel, reject and resume, an unknown id here, and in pauseFileTransfer,
		// answers with code 2 and the provider message.
		return (provider == null) ?
			new FileTransferServiceResult(
				sessionId,
				null,
				2,
				"Provider must not be null!") :
			provider.deleteTransfer(sessionId);
	}

	@Override
	public FileTransferServiceResult pauseFileTransfer(long sessionId) 
	{
		final FileTransferEngineProvider provider = providers.getProvider(sessionId);
		
		return (provider == null) ?
			new FileTransferServiceResult(
				sessionId,
				null,
				2,
				"Provider must not be null!") :
			provider.pauseTransfer(sessionId);
	}

	@Override
	public FileTransferServiceResult resumeFileTransfer(long sessionId) 
	{
		final FileTransferEngineProvider provider = providers.getProvider(sessionId);
		
		return (provider == null) ?
			new FileTransferServiceResult(
				sessionId,
				null,
				9,
				"Session ID unknown.") :
			provider.resumeTransfer(sessionId);
	}

	/**
	 * Binds an id supplied by the caller rather than generated here, using the same bindSession
	 * path as successful outgoing requests, so later per-session calls for that id reach this
	 * provider.
	 */
	public void registerSession(long sessionId, FileTransferEngineProvider provider)
	{
		providers.bindSession(sessionId, provider);
	}
	
	@Override
	public long[] getResumeableSessions()
	{
		// only the first provider's sessions are returned
		final FileTransferEngineProvider provider = providers.getFirstProvider();
		
		// With no provider registered, an empty array is returned rather than null.
		return (provider == null) ? new long[0] : provider.getSessions();
	}

	@Override
	public boolean isResumeable(long sessionId) 
	{
		final FileTransferEngineProvider provider = providers.getProvider(sessionId);
		
		return (provider == null) ? false : provider.isResumeable(sessionId);
	}

	@Override
	public FileTransferServiceResult[] sendGroupFileTransferRequest(
		long sessionId,
		FileTransferInfo fileTransferInfo) 
	{
		// select fitting provider
		FileTransferEngineProvider provider =
			selectProvider(fileTransferInfo.getService());
		
		// With no provider, FileTransferUtils builds the error array from code 2 and the message
		// only.
		if (provider == null)
			return FileTransferUtils.createFileTransferResults(
				2,
				"Provider must not be null!");
			
		// perform request
		FileTransferServiceResult[] returnResults =
			provider.sendGroupRequest(sessionId, fileTransferInfo);
		
		// Each result carries its own session id, so one group request can bind several sessions
		// to the same provider while failed members stay unbound.
		for (FileTransferServiceResult result : returnResults)
			if (result.succeeded())
				providers.bindSession(result.getSessionId(), provider);
		
		return returnResults;
	}

	/**
	 * Same ranking as the contact-aware overload, but providers report priority by service type
	 * alone, since group requests pass no contact.
	 */
	private FileTransferEngineProvider selectProvider(FileTransferServiceType serviceType)
	{
		List<FileTransferEngineProvider> providerList = providers.getProviders();
		FileTransferEngineProvider selectedProvider = null;
		Priority bestPriority = Priority.DISABLED;
		
		for (FileTransferEngineProvider currProvider : providerList)
		{
			Priority currPriority = currProvider.getPriority(serviceType);
			
			if (bestPriority.compareTo(currPriority) < 0)
			{
				bestPriority = currPriority;
				selectedProvider = currProvider;
			}
		}
		
		return selectedProvider;
	}

	@Override
	public long[] getActiveFileTransferSessions()
		throws RemoteException
	{
		return getActiveSessions();
	}

	public long registerSession(FileTransferEngineProvider engine)
	{
		// Returns whatever id the registry issues for this provider.
		return providers.registerSession(engine);
	}

	@Override
	public void unregisterSession(long sessionId)
	{
		// After this, lookups for the id no longer find this binding and per-session calls take
		// their unknown-session branches.
		providers.unregisterSession(sessionId);
	}

	public long[] getActiveSessions()
	{
		return providers.getSessionIds();
	}

	public void registerProvider(FileTransferEngineProvider provider)
	{
		// Providers added here take part in selectProvider ranking and may become the first
		// provider used for option and resumable queries.
		providers.addProvider(provider);
	}

	public void unregisterProvider(FileTransferEngineProvider provider)
	{
		providers.removeProvider(provider);
	}
}
