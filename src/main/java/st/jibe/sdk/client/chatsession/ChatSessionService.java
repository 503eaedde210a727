/*
 * Forwards each chat session request to the engine's IChatSession binder and returns its result
 * unchanged. Every method first calls checkConnected, then calls through getServiceInterface.
 * failure logs a RemoteException and turns it into a JibeServiceException. A result with a
 * non-zero code is not turned into an exception, so callers must check succeeded themselves.
 * Sessions are addressed by long ids, the same ids ChatSessionEvent carries as its source.
 */
package st.jibe.sdk.client.chatsession;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import st.jibe.sdk.client.JibeService;
import st.jibe.sdk.client.JibeServiceException;
import st.jibe.sdk.client.JibeServiceListener;
import st.jibe.sdk.client.chatsession.message.ChatMessage;
import st.jibe.sdk.client.group.GroupInfo;

/**
 * Client wrapper around IChatSession for one-to-one and group chat sessions. Every call fails
 * with JibeServiceException when the service is not connected or the binder call fails.
 */
public class ChatSessionService extends JibeService<IChatSession> {

    private static final String TAG = ChatSessionService.class.getCanonicalName();

    public ChatSessionService(Context context, JibeServiceListener listener) {
        super(IChatSession.class, context, listener);
    }

    /**
     * Starts a one-to-one chat session with a first message.
     */
    public ChatSessionServiceResult startChatSession(String userId, ChatMessage message) throws JibeServiceException {
        // Runs before getServiceInterface, so a disconnected service fails with
        // JibeServiceException before any binder call is tried.
        checkConnected();
        try {
            return getServiceInterface().startChatSession(userId, message);
        } catch (RemoteException e) {
            // failure returns the exception instead of throwing it, so the throw here tells the
            // compiler the method ends on this path.
            throw failure("Error while starting chat session: ", e);
        }
    }

    /**
     * Starts a group chat session with the users, an optional first message and a subject.
     */
    public ChatSessionServiceResult startGroupChatSession(String[] userIds, ChatMessage message, String subject)
            throws JibeServiceException {
        checkConnected();
        try {
            // The users, message and subject go to the engine as given; this wrapper does not
            // check for an empty user list or a null message.
            return getServiceInterface().startGroupChatSession(userIds, message, subject);
        } catch (RemoteException e) {
            throw failure("Error while starting group chat session: ", e);
        }
    }

    public ChatSessionServiceResult joinChatSession(long sessionId) throws JibeServiceException {
        checkConnected();
        try {
            // This wrapper checks nothing about the session's state; any refusal to join, leave or
            // end arrives only as the result code.
            return getServiceInterface().joinChatSession(sessionId);
        } catch (RemoteException e) {
            throw failure("Error while joining chat session: ", e);
        }
    }

    public ChatSessionServiceResult leaveChatSession(long sessionId) throws JibeServiceException {
        checkConnected();
        try {
            return getServiceInterface().leaveChatSession(sessionId);
        } catch (RemoteException e) {
            throw failure("Error while leaving chat session: ", e);
        }
    }

    public ChatSessionServiceResult endChatSession(long sessionId) throws JibeServiceException {
        checkConnected();
        try {
            return getServiceInterface().endChatSession(sessionId);
        } catch (RemoteException e) {
            throw failure("Error while ending chat session: ", e);
        }
    }

    public ChatSessionServiceResult addUserToChatSession(long sessionId, String userId) throws JibeServiceException {
        checkConnected();
        try {
            return getServiceInterface().addUserToChatSession(sessionId, userId);
        } catch (RemoteException e) {
            throw failure("Error while adding user to chat session: ", e);
        }
    }

    public ChatSessionServiceResult sendMessage(long sessionId, ChatMessage message) throws JibeServiceException {
        checkConnected();
        try {
            return getServiceInterface().sendMessage(sessionId, message);
        } catch (RemoteException e) {
            throw failure("Error while sending message: ", e);
        }
    }

    /**
     * Sends an indicator of the given type, such as typing, to the session.
     */
    public ChatSessionServiceResult sendIndicator(long sessionId, int type) throws JibeServiceException {
        checkConnected();
        try {
            // The type is passed through unchecked, so an unknown indicator type surfaces only as
            // the engine's result code.
            return getServiceInterface().sendIndicator(sessionId, type);
        } catch (RemoteException e) {
            throw failure("Error while sending indicator: ", e);
        }
    }

    /**
     * Sends a report of the given type (delivered, displayed) about a one-to-one message.
     */
    public ChatSessionServiceResult sendReport(String messageId, String mimeType, String userId, long sessionId,
            int type) throws JibeServiceException {
        checkConnected();
        try {
            // The argument order here differs from sendGroupReport, where the session id comes
            // first, so callers must match each signature.
            return getServiceInterface().sendReport(messageId, mimeType, userId, sessionId, type);
        } catch (RemoteException e) {
            throw failure("Error while sending report: ", e);
        }
    }

    /**
     * Sends a report of the given type about a group message.
     */
    public ChatSessionServiceResult sendGroupReport(long sessionId, String text, String mimeType, String messageId,
            long timestamp, int type) throws JibeServiceException {
        checkConnected();
        try {
            // A group report also carries the message text and time stamp along with the message
            // id.
            return getServiceInterface().sendGroupReport(sessionId, text, mimeType, messageId, timestamp, type);
        } catch (RemoteException e) {
            throw failure("Error while sending group report: ", e);
        }
    }

    /**
     * @return a result whose code is the session state, one of the CHATSESSION_STATE_* values
     */
    public ChatSessionServiceResult getSessionState(long sessionId) throws JibeServiceException {
        checkConnected();
        try {
            // The state comes back as the result code, so succeeded() is true only when the state
            // value is 0; read getCode for the actual state.
            return getServiceInterface().getSessionState(sessionId);
        } catch (RemoteException e) {
            throw failure("Error while getting session state: ", e);
        }
    }

    /**
     * @return a result carrying the id of the session to use with the user
     */
    public ChatSessionServiceResult getPreferredChatSessionByUser(String userId) throws JibeServiceException {
        checkConnected();
        try {
            return getServiceInterface().getPreferredChatSessionByUser(userId);
        } catch (RemoteException e) {
            throw failure("Error while getting chat session by user: ", e);
        }
    }

    public long[] getChatSessionsByUser(String userId) throws JibeServiceException {
        checkConnected();
        try {
            // The id array is returned exactly as the binder call gives it, with no null check
            // here.
            return getServiceInterface().getChatSessionsByUser(userId);
        } catch (RemoteException e) {
            throw failure("Error while getting chat sessions by user: ", e);
        }
    }

    public long[] getActiveChatSessions() throws JibeServiceException {
        checkConnected();
        try {
            return getServiceInterface().getActiveChatSessions();
        } catch (RemoteException e) {
            throw failure("Error while getting active chat sessions: ", e);
        }
    }

    public GroupInfo getGroupChatSessionInfo(long sessionId) throws JibeServiceException {
        checkConnected();
        try {
            return getServiceInterface().getGroupChatSessionInfo(sessionId);
        } catch (RemoteException e) {
            throw failure("Error while getting group chat session info: ", e);
        }
    }

    /**
     * Logs once at error level and builds the exception from the same text, keeping the
     * RemoteException as its cause. A RemoteException with no message yields text ending in null,
     * e.g. "Error while sending message: null".
     */
    private static JibeServiceException failure(String message, RemoteException e) {
        Log.e(TAG, message + e.getMessage());
        return new JibeServiceException(message + e.getMessage(), e);
    }
}
