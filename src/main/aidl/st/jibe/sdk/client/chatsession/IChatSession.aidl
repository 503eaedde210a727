package st.jibe.sdk.client.chatsession;

import st.jibe.sdk.client.chatsession.ChatSessionServiceResult;
import st.jibe.sdk.client.chatsession.message.ChatMessage;
import st.jibe.sdk.client.group.GroupInfo;

/**
 * The engine's chat sessions, one-to-one and group, as the client ChatSessionService reaches
 * them. Results carry the session id and, for messages, the message id.
 */
interface IChatSession {
    ChatSessionServiceResult startChatSession(String userId, in ChatMessage message);

    ChatSessionServiceResult startGroupChatSession(in String[] userIds, in ChatMessage message, String subject);

    ChatSessionServiceResult joinChatSession(long sessionId);

    ChatSessionServiceResult leaveChatSession(long sessionId);

    ChatSessionServiceResult endChatSession(long sessionId);

    ChatSessionServiceResult addUserToChatSession(long sessionId, String userId);

    ChatSessionServiceResult sendMessage(long sessionId, in ChatMessage message);

    ChatSessionServiceResult sendIndicator(long sessionId, int type);

    ChatSessionServiceResult sendReport(String messageId, String mimeType, String userId, long sessionId, int type);

    ChatSessionServiceResult sendGroupReport(long sessionId, String text, String mimeType, String messageId, long timestamp, int type);

    ChatSessionServiceResult getSessionState(long sessionId);

    ChatSessionServiceResult getPreferredChatSessionByUser(String userId);

    long[] getChatSessionsByUser(String userId);

    long[] getActiveChatSessions();

    GroupInfo getGroupChatSessionInfo(long sessionId);
}
