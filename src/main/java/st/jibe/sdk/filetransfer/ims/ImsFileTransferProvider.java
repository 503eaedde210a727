/*
 * Runs IMS file transfers for the SDK, both outgoing and incoming. sendRequest and
 * sendGroupRequest both go through sendFile, which checks registration, file and size, then builds
 * a session, an ImsFileTransferState and a FileTransferSessionListener before starting.
 * handleIncomingSession rejects blocked contacts, hands a known file transfer id to
 * resumeIncomingTransfer, or creates a new receiving transfer. The transfers map is the in-memory
 * index that accept, reject, cancel, pause, resume and delete all look up by id.
 * ImsFileTransferDatabase persists the states, and restore() reloads uncompleted ones and
 * registers them with the engine. Whenever a session is replaced, a fresh listener sharing the
 * same state object is attached to the new session.
 */
package st.jibe.sdk.filetransfer.ims;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.brivavex.rcs.core.ims.events.conference.ConferenceEventSubscriber;
import com.brivavex.rcs.core.ims.events.conference.ConferenceParticipant;
import com.brasavik.rcs.core.ims.service.SessionState;
import com.brasavik.rcs.core.ims.service.im.InstantMessageConfiguration;
import com.brasavik.rcs.core.ims.service.sharing.transfer.ContentSharingTransferSession;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import st.jibe.sdk.client.filetransfer.FileTransferInfo;
import st.jibe.sdk.client.filetransfer.FileTransferOption;
import st.jibe.sdk.client.filetransfer.FileTransferServiceResult;
import st.jibe.sdk.client.filetransfer.FileTransferServiceType;
import st.jibe.sdk.client.filetransfer.FileTransferState;
import st.jibe.sdk.state.SdkState;
import st.jibe.sdk.filetransfer.FileTransferEngine;
import st.jibe.sdk.filetransfer.FileTransferEngineProvider;
import st.jibe.sdk.rcs.cache.CapabilityService;
import st.jibe.sdk.rcs.database.ContactDatabase;
import st.jibe.sdk.service.ServiceEngines;
import st.jibe.sdk.util.Broadcasts;
import st.jibe.sdk.util.ContactUtils;
import st.jibe.sdk.util.FileTransferUtils;

public class ImsFileTransferProvider implements FileTransferEngineProvider {

    private static final String TAG = ImsFileTransferProvider.class.getCanonicalName();
    private com.brasavik.rcs.core.ims.service.im.InstantMessagingService imService;
    private Context context;
    private com.brasavik.rcs.core.ims.service.MessagingService groupChatService;
    private CapabilityService chatMessageSender;
    /**
     * Plain HashMap cache of directory paths, filled lazily by getOption and overwritten by
     * setOption.
     */
    private Map<FileTransferOption, String> directoryPaths = new HashMap<>();
    /**
     * Keyed by the caller's transferId for outgoing transfers and by the engine-registered session
     * id for incoming ones. Entries are removed by reject, cancel and delete.
     */
    private ConcurrentHashMap<Long, ImsFileTransferState> transfers = new ConcurrentHashMap<>();
    private ImsFileTransferDatabase database;
    private FileTransferEngine engine;

    public ImsFileTransferProvider(Context context, com.brasavik.rcs.core.ims.service.im.InstantMessagingService imService,
                                   FileTransferEngine engine, CapabilityService chatMessageSender,
                                   com.brasavik.rcs.core.ims.service.MessagingService groupChatService) {
        this.imService = imService;
        this.context = context;
        this.engine = engine;
        this.chatMessageSender = chatMessageSender;
        this.groupChatService = groupChatService;
        this.database = ImsFileTransferDatabase.getInstance(context);
    }

    /**
     * Must run before ids from an earlier run are used; until then getState returns null and other
     * lookups fail for them.
     */
    public final void restore() {
        loadPendingTransfers();
    }

    @Override
    public final FileTransferState getState(long transferId) {
        return transfers.get(transferId);
    }

    @Override
    public final boolean isImageSharing2(long transferId) {
        // There is no null check, so an unknown id throws NullPointerException here.
        return transfers.get(transferId).isImageSharing();
    }

    @Override
    public final FileTransferServiceResult sendRequest(String remote, long transferId,
                                                       FileTransferInfo fileTransferInfo) {
        String rfc = com.brasavik.rcs.core.ims.protocol.sip.a_2.a();
        // Passes 0 as sessionId; sendGroupRequest passes the group id in that position instead.
        return sendFile(remote, transferId, 0L, rfc, fileTransferInfo);
    }

    private FileTransferServiceResult sendFile(String remote, long transferId, long sessionId,
                                               String rfc, FileTransferInfo fileInfo) {

        // Shared by sendRequest and sendGroupRequest
        ContactUtils.markContactAsContactedAsync(context, remote);

        // Returns code 4 before any session or state is created, so a refused send leaves nothing
        // in transfers.
        if (!ServiceEngines.getInstance().getRcsEngine().isImsRegistered()) {
            return new FileTransferServiceResult(0L, remote, 4,
                    "IMS is currently offline");
        }

        com.brasavik.rcs.platform.file.FileDescription file;
        com.brasavik.rcs.core.b.d content;
        try {
            file = com.brasavik.rcs.platform.file.FileStorage.getInstance().getFileDescription(fileInfo.getFilePath());
            content = com.brasavik.rcs.core.b.a_2.a(file.getPath(), file.getSize());
        } catch (IOException e) {
            Log.w(TAG, "Send file - File not found : " + e.getMessage());
            // A missing or unreadable file yields code 8, again with no state stored.
            return new FileTransferServiceResult(0L, remote, 8, e.getMessage());
        }

        if (fileInfo.getContentType() != null) {
            // Use the content type provided by the client
            content.b(fileInfo.getContentType());
        }

        InstantMessageConfiguration config = imService.f().r();

        int maxFileSize = config.g();
        // A limit of 0 disables the check; with limit 1000 a 1500-byte file returns code 3.
        if (maxFileSize != 0) {
            long sizeToTransfer = file.getSize();
            if (sizeToTransfer > maxFileSize) {
                return new FileTransferServiceResult(0L, remote,
                        3, "File too large");
            }
        }

        // Create a new session

        com.brasavik.rcs.core.ims.service.im.filetransfer.FileTransferSession session =
                new com.brasavik.rcs.core.ims.service.im.filetransfer.FileTransferSession(imService, content, remote);

        session.b(session.S());

        // Image share feature tags
        if (fileInfo.getService() == FileTransferServiceType.IMAGE_SHARE) {
            String[] tags = {
                    "+g.3gpp.cs-voice",
                    "+g.3gpp.iari-ref=\"urn%3Aurn-7%3A3gpp-application.ims.iari.gsma-is\""};
            // The same tag pair is added again in resumeTransfer, so a resumed image share keeps
            // them.
            session.a(tags);
        }

        // Add the thumbnail if any
        if ((fileInfo.getPreviewData() != null) && config.q()) {
            session.a(fileInfo.getPreviewContentType(), null, fileInfo.getPreviewData());
        }

        if (!TextUtils.isEmpty(rfc)) {
            // Skipped for null or empty values; group sends pass the chat id here.
            session.a(rfc);
        }

        ImsFileTransferState state = new ImsFileTransferState(transferId, sessionId,
                session, file.getPath(), file.getName(), file.getSize(), content.c(), fileInfo.getService(),
                ImsFileTransferRole.SENDER);

        // Stored before the session starts, so accept, cancel and pause lookups by transferId can
        // find it right away.
        transfers.put(transferId, state);

        // The engine is passed as the SessionRegistry, so the listener unregisters through the
        // engine.
        FileTransferSessionListener listener = new FileTransferSessionListener(context, engine,
                chatMessageSender, transferId, session, state);

        session.a(listener);

        state.setListener(listener);
        // The listener is attached to both session and state before session.C() is called.
        session.C();

        // Success here means the session was set up, not that the file was delivered.
        FileTransferServiceResult result = FileTransferServiceResult.createSuccess(transferId, remote);
        return result;
    }

    @Override
    public final FileTransferServiceResult acceptRequest(long transferId) {
        Log.i(TAG, "acceptFileTransferRequest transferId=(" + transferId + ")");
        FileTransferServiceResult result;
        ImsFileTransferState state = transfers.get(transferId);

        if (state == null) {
            result = new FileTransferServiceResult(transferId, null,
                    9, "Session not found");

        } else {
            ContentSharingTransferSession session = (ContentSharingTransferSession) state.getSession();
            // The size limit is checked before free space. Each rejection reports a reason to the
            // session and returns code 3 or 4, while the state stays in transfers.
            if (exceedsSizeLimit(session)) {
                session.a(ContentSharingTransferSession.RejectionReason.NETWORK_RESTRICTION);

                result = new FileTransferServiceResult(transferId, state.getRemoteUserId(),
                        3, "File too large");
            } else if (hasInsufficientSpace(session)) {
                session.a(ContentSharingTransferSession.RejectionReason.NOT_ENOUGH_SPACE);
                result = new FileTransferServiceResult(transferId, state.getRemoteUserId(),
                        4, "Not enough space on device");
            } else {
                session.ai();
                result = FileTransferServiceResult.createSuccess(transferId, session.U());
            }
        }
        return result;
    }

    private static boolean hasInsufficientSpace(ContentSharingTransferSession session) {
        // The file storage's free space is compared against the announced content size.
        return session.c().b() > com.brasavik.rcs.platform.file.FileStorage.getInstance().getFreeSpace();
    }

    private boolean exceedsSizeLimit(ContentSharingTransferSession session) {
        int recvLimit = imService.f().r().g();
        // Uses the same configured limit as sendFile; 0 disables it.
        return  recvLimit != 0 && session.c().b() > recvLimit;
    }

    @Override
    public final FileTransferServiceResult rejectRequest(long transferId) {

        Log.i(TAG, "rejectFileTransferRequest transferId=(" + transferId + ")");
        ImsFileTransferState state = transfers.get(transferId);
        FileTransferServiceResult result;

        if (state == null) {
            result = new FileTransferServiceResult(transferId, null,
                    9, "Session not found");
            return result;
        }

        ContentSharingTransferSession session = (ContentSharingTransferSession) state.getSession();

        // The session can be null after pauseTransfer cleared it.
        if (session == null) {
            result = new FileTransferServiceResult(transferId, state.getRemoteUserId(),
                    9, "Session not found");
        } else {
            // The listener holds its own reference to this state, so it still sees isCanceled
            // after the map entry and stored row are gone.
            state.setCanceled(true);
            database.delete(state);
            transfers.remove(transferId);
            session.ah();
            result = FileTransferServiceResult.createSuccess(transferId, session.U());
        }

        return result;
    }

    @Override
    public final FileTransferServiceResult cancelTransfer(long transferId) {
        Log.i(TAG, "terminateFileTransferRequest transferId=(" + transferId + ")");
        ImsFileTransferState state = transfers.get(transferId);
        FileTransferServiceResult result;

        if (state == null) {
            result = new FileTransferServiceResult(transferId, null,
                    9, "Session not found");

        } else {
            ContentSharingTransferSession session = (ContentSharingTransferSession) state.getSession();
            if (session == null) {
                result = new FileTransferServiceResult(transferId, state.getRemoteUserId(),
                        9, "Session not found");
            } else if (!session.N() && session.B() == SessionState.STARTING) {
                // Still starting: reject the request instead
                result = rejectRequest(transferId);
            } else {
                // Same cleanup as rejectRequest, but ending with session.t() instead of
                // session.ah().
                state.setCanceled(true);
                database.delete(state);
                transfers.remove(transferId);
                session.t();
                result = FileTransferServiceResult.createSuccess(transferId, session.U());
            }
        }
        return result;
    }

    // ================================= Incoming transfers
    public final void handleIncomingSession(ContentSharingTransferSession session, String intentAction,
                                            FileTransferServiceType serviceType) {
        // Checks run in order: blocked contact, then a match with an existing transfer, then
        // session.n() for a new transfer, with NOT_FOUND as the fallback.
        String remoteUserId = session.U();

        // Is the contact blocked?
        if (ContactDatabase.getInstance().isBlocked(remoteUserId)) {
            Log.i(TAG, "Incoming File Sharing session will be declined because contact is blocked. UserId: " + remoteUserId);
            session.a(ContentSharingTransferSession.RejectionReason.USER_BLOCKED);
            return;
        }

        // Is it a resume?
        long sessionId = findSessionIdByTransferId(session.c().h());
        // The lookup returns -1 when nothing matches, and any id of 0 or less is handled as a new
        // transfer.
        boolean resume = sessionId > 0;

        if (resume) {
            // The map is indexed with the id returned by the lookup, so resuming relies on the
            // entry being keyed by its session id.
            ImsFileTransferState state = transfers.get(sessionId);
            boolean isCanceled = state.isCanceled();
            if (isCanceled) {
                session.a(ContentSharingTransferSession.RejectionReason.CANCELLED);
            } else {
                // The old listener is passed to b and the old session to D before both references
                // are cleared, so the state ends up holding only the new session.
                if (state.getSession() != null) {
                    // Be sure the previous session is stopped
                    Log.i(TAG, "Stopping previous session for file tranfer: " + state.getFileTransferId());
                    Log.i(TAG, "Removing listener: " + state.getListener());
                    ((ContentSharingTransferSession) state.getSession()).b(state.getListener());
                    state.getSession().D();
                    state.setListener(null);
                    state.setSession(null);
                }

                // Continue the transfer on the new session
                resumeIncomingTransfer(sessionId, session);
            }
        } else if (session.n()) { // New file transfer
            createIncomingTransfer(session, intentAction, serviceType);
        } else {
            // Reached when nothing matches an existing transfer and session.n() is false.
            session.a(ContentSharingTransferSession.RejectionReason.NOT_FOUND);
        }
    }

    private long findSessionIdByTransferId(String fileTransferId) {
        // Linear scan over all known transfers; the first match wins.
        for (ImsFileTransferState state : transfers.values()) {
            if (state.getFileTransferId().equals(fileTransferId)) {
                return state.getSessionId();
            }
        }
        return -1;
    }

    private void createIncomingTransfer(ContentSharingTransferSession session, String intentAction,
                                        FileTransferServiceType serviceType) {

        // The id issued by the engine becomes both the map key and the id on every event from this
        // transfer.
        long sessionId = engine.registerSession(this);
        com.brasavik.rcs.core.b.d content = session.c();
        String remoteUserId = session.U();
        String filename = content.d();
        long fileSize = content.b();
        // The target directory is chosen from the MIME type, and getOption supplies and caches the
        // default when none was set.
        FileTransferOption directory = FileTransferUtils.getOptionForMimeType(content.c());
        String target = getDirectory(directory);
        File directoryFile = new File(target);
        String targetURI = null;

        if (FileTransferUtils.ensureDirectoryExists(target)) {
            // getName drops any path from the offered name, so "../../x.jpg" becomes "x.jpg"
            // before the containment check.
            File targetFile = new File(directoryFile, new File(content.d()).getName());
            if (isInsideDirectory(directoryFile, targetFile)) {
                targetURI = targetFile.toURI().toString();
                content.a(targetURI);
            } else { // Use default target ...
                // targetURI stays null and the content keeps its default target.
                Log.e(TAG, "Invalid file name for directory: " + directoryFile.getAbsolutePath() + " using default target for file transfer instead: " + content.a());
            }
        } else { // Use default target ...
            Log.e(TAG, "Error while creating directory: " + directoryFile.getAbsolutePath() + " using default target for file transfer instead: " + content.a());
        }

        long sessionGroupId = groupChatService.a(session);
        ImsFileTransferState state = new ImsFileTransferState(sessionId, sessionGroupId, session,
                targetURI, filename, fileSize, content.c(), serviceType, ImsFileTransferRole.RECEIVER);

        transfers.put(sessionId, state);
        Bundle bundle = FileTransferUtils.createSharingTransferBundle(session, sessionId, sessionGroupId);
        FileTransferSessionListener listener = new FileTransferSessionListener(context, engine, chatMessageSender,
                sessionId, session, state);

        session.a(listener);
        state.setListener(listener);

        ContactUtils.markContactAsContactedAsync(context, remoteUserId);

        // The broadcast is sent in every case. A rejection only adds state 20003 with info 20002
        // for the size limit or 20001 for free space.
        if (exceedsSizeLimit(session)) {
            session.a(ContentSharingTransferSession.RejectionReason.NETWORK_RESTRICTION);
            bundle.putInt("jibe.intent.extra.state", 20003);
            bundle.putInt("jibe.intent.extra.info", 20002);
        } else if (hasInsufficientSpace(session)) {
            session.a(ContentSharingTransferSession.RejectionReason.NOT_ENOUGH_SPACE);
            bundle.putInt("jibe.intent.extra.state", 20003);
            bundle.putInt("jibe.intent.extra.info", 20001);

        }

        Broadcasts.sendBroadcast(context, intentAction, bundle);
    }

    private static boolean isInsideDirectory(File directory, File file) {
        try {
            String base = directory.getCanonicalPath();
            // The separator is appended so that a base of "/a/dir" does not accept "/a/dir2/x".
            return file.getCanonicalPath().startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            // A path that cannot be resolved is treated as outside the directory.
            return false;
        }
    }

    private void resumeIncomingTransfer(long transferId, ContentSharingTransferSession session) {
        Log.i(TAG, "Resuming filetransfer with id: " + transferId);
        ImsFileTransferState state = transfers.get(transferId);
        // The stored url becomes the target of the new session's content.
        String filename = state.getUrl();

        if (state.getRole() == ImsFileTransferRole.SENDER) {
            Log.i(TAG, "Continue sending file: " + filename);
        } else {
            Log.i(TAG, "Continue receiving file: " + filename);
        }

        com.brasavik.rcs.core.b.d fileContent = session.c();
        fileContent.a(filename);
        state.setSession(session);
        // The offset comes from the new content, and the listener adds each received size to it.
        state.setOffset(fileContent.f());
        // The resume flag makes the listener keep the stored row and registry entry on failure and
        // skip the 20010 event.
        state.setResume(true);

        groupChatService.a(session);

        FileTransferSessionListener listener = new FileTransferSessionListener(context, engine, chatMessageSender,
                transferId, session, state);

        state.setListener(listener);
        session.a(listener);
        // Calls ai(), the same call acceptRequest uses to accept a new transfer.
        session.ai();
    }

    @Override
    public final String getOption(FileTransferOption option) {
        String directoryPath = directoryPaths.get(option);
        // Defaults are computed and cached only for the four directory options; any other option
        // returns null unless setOption stored it.
        if (directoryPath == null) {
            switch (option) {
                case TARGET_DIRECTORY:
                case TARGET_VIDEO_DIRECTORY:
                case TARGET_IMAGE_DIRECTORY:
                case TARGET_AUDIO_DIRECTORY:
                    directoryPath = FileTransferUtils.getTargetDirectory(option);
                    directoryPaths.put(option, directoryPath);
                    break;
                default:
                    break;
            }
        }
        return directoryPath;
    }

    @Override
    public final FileTransferServiceResult setOption(FileTransferOption option, String value) {
        // Any option and value is stored without checks and replaces a cached default. The result
        // carries id 0 and a null remote.
        directoryPaths.put(option, value);

        FileTransferServiceResult result = FileTransferServiceResult.createSuccess(0L, null);
        return result;
    }

    @Override
    public final FileTransferServiceResult pauseTransfer(long transferId) {
        Log.i(TAG, "pauseFileTransferRequest transferId=(" + transferId + ")");
        ImsFileTransferState state = transfers.get(transferId);
        FileTransferServiceResult result;

        if (state == null) {
            result = new FileTransferServiceResult(transferId, null,
                    9, "Session not found");
        } else {
            if (state.getSession() != null) {
                ((ContentSharingTransferSession) state.getSession()).s();
                // Clearing the session makes later reject and cancel calls return code 9 until
                // resumeTransfer builds a new session.
                state.setSession(null);
            }
            result = FileTransferServiceResult.createSuccess(transferId, state.getRemoteUserId());
        }
        return result;
    }

    @Override
    public final FileTransferServiceResult resumeTransfer(long transferId) {

        Log.i(TAG, "resumeFileTransferRequest transferId=(" + transferId + ")");
        ImsFileTransferState state = transfers.get(transferId);
        FileTransferServiceResult result = null;

        if (state == null) {
            result = new FileTransferServiceResult(transferId, null,
                    9, null);
        } else {
            boolean isSender = (state.getRole() == ImsFileTransferRole.SENDER);

            // Recreate a session

            // Create file content document
            long dataOffset = state.getProgress() + 1; // Move 1 byte further
            long dataSize = state.getFileSize();
            com.brasavik.rcs.core.b.b fileContent = new com.brasavik.rcs.core.b.b(state.getUrl(),
                    state.getContentType(), state.getFileSize());

            fileContent.a(dataOffset, dataSize);

            // Create session

            com.brasavik.rcs.core.ims.service.im.filetransfer.FileTransferSession session =
                    new com.brasavik.rcs.core.ims.service.im.filetransfer.FileTransferSession(imService, fileContent,
                            state.getRemoteUserId());

            // The role also decides whether q() or r() is called at the end.
            session.a(isSender);
            state.setSession(session);
            state.setOffset(state.getProgress());
            state.setResume(true);

            // Reuses the stored file transfer id instead of generating a new one.
            session.b(state.getFileTransferId());

            // Group chat file transfers
            long groupSessionId = state.getAssociatedGroupSessionId();
            if (groupSessionId > 0) {
                // Yields null when the group session no longer exists.
                String chatId = getGroupChatId(groupSessionId);
                session.a(chatId);
            }

            if (state.isImageSharing()) {
                // Image share feature tags
                String[] tags = {"+g.3gpp.cs-voice",
                        "+g.3gpp.iari-ref=\"urn%3Aurn-7%3A3gpp-application.ims.iari.gsma-is\""};
                session.a(tags);
            }

            FileTransferSessionListener listener = new FileTransferSessionListener(context, engine,
                    chatMessageSender, transferId, session, state);

            state.setListener(listener);
            session.a(listener);

            if (isSender) {
                session.q();
            } else {
                session.r();
            }
            result = FileTransferServiceResult.createSuccess(transferId, session.U());

        }
        return result;
    }

    private String getGroupChatId(long id) {
        String groupChatId = null;
        // Returns null when no session with that id exists.
        com.brasavik.rcs.core.ims.service.im.chat.GroupChatSession chat = groupChatService.e(id);
        if (chat != null) {
            groupChatId = chat.d();
        }
        return groupChatId;
    }

    @Override
    public final FileTransferServiceResult deleteTransfer(long transferId) {
        Log.i(TAG, "deleteFileTransferRequest transferId=(" + transferId + ")");
        ImsFileTransferState state = transfers.get(transferId);
        FileTransferServiceResult result;

        if (state == null) {
            result = new FileTransferServiceResult(transferId, null,
                    9, null);
        } else {
            // Also delete from persistent storage
            database.delete(state);

            // Only a receiver's file is removed; a sender's source file is left in place.
            if (state.getRole() == ImsFileTransferRole.RECEIVER) {
                File file = new File(state.getFilename());
                if (file.exists()) {
                    file.delete();
                }
            }
            // No session is stopped here; only the map entry and stored row are removed.
            transfers.remove(transferId);
            result = FileTransferServiceResult.createSuccess(transferId, state.getRemoteUserId());
        }

        return result;
    }

    private String getDirectory(FileTransferOption option) {
        return getOption(option);
    }

    private void loadPendingTransfers() {
        List<ImsFileTransferState> states = database.getUncompletedTransfers();
        Log.i(TAG, "Loading uncompleted file transfers... found: " + states.size());
        for (ImsFileTransferState state : states) {
            // Each state is registered with the engine under its stored session id and indexed by
            // that same id.
            engine.registerSession(state.getSessionId(), this);
            transfers.put(state.getSessionId(), state);
        }
    }


    @Override
    public final long[] getSessions() {

        // Reads from the database, not the transfers map, so states added since the last save are
        // not included.
        List<ImsFileTransferState> states = database.getUncompletedTransfers();
        long[] ids = new long[states.size()];
        for (int i = 0; i < states.size(); i++) {
            ids[i] = states.get(i).getSessionId();
        }
        return ids;
    }

    @Override
    public final boolean isResumeable(long transferId) {
        ImsFileTransferState state = transfers.get(transferId);
        // True only for a known transfer that is neither completed nor cancelled by either side.
        return state != null &&
                !state.isCompleted() &&
                !state.isCanceled() &&
                !state.isCanceledByRemote();
    }

    @Override
    public final FileTransferServiceResult[] sendGroupRequest(long groupId, FileTransferInfo fileTransferInfo) {
        FileTransferServiceResult[] results;

        if (groupChatService == null) {
            // Without a group service the call returns error results with code 5 and sends
            // nothing.
            results = FileTransferUtils.createFileTransferResults(5,
                    "Sending files to a group is not supported");
        } else {
            com.brasavik.rcs.core.ims.service.im.chat.GroupChatSession session = groupChatService.e(groupId);
            if (session == null) {
                results = FileTransferUtils.createFileTransferResults(9,
                        "Session does not exist or is not a group chat session");
            } else {
                String chatId = session.d();
                ConferenceEventSubscriber conferenceEventSubscriber = session.c();
                if (!conferenceEventSubscriber.hasActiveMembers()) {
                    results = FileTransferUtils.createFileTransferResults(10,
                            "Group chat has no active members");
                } else {
                    List<ConferenceParticipant> conferenceParticipants = conferenceEventSubscriber.getParticipants();
                    List<FileTransferServiceResult> serviceResultsList = new ArrayList<FileTransferServiceResult>();
                    // Each active participant other than the local user gets a fresh transferId
                    // and its own sendFile call. Failures are kept as entries in participant
                    // order, and the array is empty when no participant qualifies.
                    for (ConferenceParticipant p : conferenceParticipants) {
                        if (p.isActive() && (!p.isSelf())) {
                            // Send file to each active participant other than the local user
                            long transferId = SdkState.getInstance().nextId();
                            FileTransferServiceResult result = sendFile(
                                    com.brasavik.rcs.core.ims.network.a.c.c(p.getUri()), transferId, groupId,
                                    chatId, fileTransferInfo);
                            serviceResultsList.add(result);
                        }
                    }
                    results = serviceResultsList.toArray(new FileTransferServiceResult[serviceResultsList.size()]);
                }
            }
        }
        return results;
    }

    @Override
    public final Priority getPriority(FileTransferServiceType type, String peerId) {
        // The type and peer are ignored; priority depends only on configuration.
        return getConfiguredPriority();
    }

    @Override
    public final Priority getPriority(FileTransferServiceType type) {
        return getConfiguredPriority();
    }

    private Priority getConfiguredPriority() {
        // HIGH when the configured transfer mechanism is MSRP, NORMAL for anything else.
        return imService.f().r().w() ==
                InstantMessageConfiguration.FileTransferMechanism.MSRP ? Priority.HIGH : Priority.NORMAL;
    }
}
