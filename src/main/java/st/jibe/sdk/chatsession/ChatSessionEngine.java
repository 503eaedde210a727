/*
 * Serves IChatSession by routing each call to an ImsChatSessionProvider through a ProviderRegistry
 * keyed by session id. Calls that open a session go to the first registered provider. Calls on an
 * existing session find their provider by id, and queries by user ask every provider. bindSession
 * and unregisterSession maintain the id bindings the per-session calls depend on. A missing
 * provider gives code 2 with id -1; an unbound session gives code 9 with the id as passed.
 */
package st.jibe.sdk.chatsession;

import java.util.ArrayList;
import java.util.List;

import st.jibe.sdk.chatsession.ims.ImsChatSessionProvider;
import st.jibe.sdk.client.chatsession.ChatSessionServiceResult;
import st.jibe.sdk.client.chatsession.IChatSession;
import st.jibe.sdk.client.chatsession.message.ChatMessage;
import st.jibe.sdk.client.group.GroupInfo;
import st.jibe.sdk.service.ProviderRegistry;
import st.jibe.sdk.service.SessionRegistry;
import st.jibe.sdk.util.CollectionUtils;

/**
 * Routes each chat session call to the provider bound to its session id; calls that open a
 * session go to the first provider. An unknown session gets code 9, no provider code 2.
 */
public class ChatSessionEngine extends IChatSession.Stub implements SessionRegistry<ImsChatSessionProvider> {

    private final ProviderRegistry<ImsChatSessionProvider> providers = new ProviderRegistry<ImsChatSessionProvider>();

    public void registerProvider(ImsChatSessionProvider provider) {
        providers.addProvider(provider);
    }

    public void unregisterProvider(ImsChatSessionProvider provider) {
        providers.removeProvider(provider);
    }

    /**
     * Must run before any per-session call on the id, or that call gets code 9.
     */
    public void bindSession(long sessionId, ImsChatSessionProvider provider) {
        providers.bindSession(sessionId, provider);
    }

    @Override
    public void unregisterSession(long sessionId) {
        providers.unregisterSession(sessionId);
    }

    @Override
    public ChatSessionServiceResult startChatSession(String userId, ChatMessage message) {
        ImsChatSessionProvider provider = providers.getFirstProvider();
        // The provider picks the session id; the engine binds nothing here.
        return provider == null ? noProvider() : provider.startChatSession(userId, message);
    }

    @Override
    public ChatSessionServiceResult startGroupChatSession(String[] userIds, ChatMessage message, String subject) {
        ImsChatSessionProvider provider = providers.getFirstProvider();
        return provider == null ? noProvider() : provider.startGroupChatSession(userIds, message, subject);
    }

    @Override
    public ChatSessionServiceResult joinChatSession(long sessionId) {
        ImsChatSessionProvider provider = providers.getProvider(sessionId);
        return provider == null ? unknown(sessionId) : provider.joinChatSession(sessionId);
    }

    @Override
    public ChatSessionServiceResult leaveChatSession(long sessionId) {
        ImsChatSessionProvider provider = providers.getProvider(sessionId);
        // Goes through the same provider call as endChatSession, so both give the same result for
        // a session.
        return provider == null ? unknown(sessionId) : provider.endChatSession(sessionId);
    }

    @Override
    public ChatSessionServiceResult endChatSession(long sessionId) {
        ImsChatSessionProvider provider = providers.getProvider(sessionId);
        return provider == null ? unknown(sessionId) : provider.endChatSession(sessionId);
    }

    @Override
    public ChatSessionServiceResult addUserToChatSession(long sessionId, String userId) {
        ImsChatSessionProvider provider = providers.getProvider(sessionId);
        return provider == null ? unknown(sessionId) : provider.addUserToChatSession(sessionId, userId);
    }

    @Override
    public ChatSessionServiceResult sendMessage(long sessionId, ChatMessage message) {
        ImsChatSessionProvider provider = providers.getProvider(sessionId);
        return provider == null ? unknown(sessionId) : provider.sendMessage(sessionId, message);
    }

    @Override
    public ChatSessionServiceResult sendIndicator(long sessionId, int type) {
        ImsChatSessionProvider provider = providers.getProvider(sessionId);
        return provider == null ? unknown(sessionId) : provider.sendIndicator(sessionId, type);
    }

    @Override
    public ChatSessionServiceResult sendReport(String messageId, String mimeType, String userId, long sessionId, int type) {
        // A session id of 0 or less means a report outside any session, so it goes to the first
        // provider. Either way, a missing provider gives code 9 with the id as passed, not code 2.
        ImsChatSessionProvider provider = sessionId > 0 ? providers.getProvider(sessionId) : providers.getFirstProvider();
        return provider == null ? unknown(sessionId) : provider.sendReport(messageId, userId, sessionId, type);
    }

    @Override
    public ChatSessionServiceResult sendGroupReport(long sessionId, String text, String mimeType, String messageId, long timestamp, int type) {
        ImsChatSessionProvider provider = providers.getProvider(sessionId);
        // Uses the provider's sendReport with a null user id.
        return provider == null ? unknown(sessionId) : provider.sendReport(messageId, null, sessionId, type);
    }

    @Override
    public ChatSessionServiceResult getSessionState(long sessionId) {
        ImsChatSessionProvider provider = providers.getProvider(sessionId);
        return provider == null ? unknown(sessionId) : provider.getSessionState(sessionId);
    }

    @Override
    public ChatSessionServiceResult getPreferredChatSessionByUser(String userId) {
        long[] sessions = getChatSessionsByUser(userId);
        // The last id in the combined list is taken as preferred, so its order follows the
        // providers' order and each provider's own list. Sessions [4, 7] give id 7 with code 0. No
        // session gives code 9.
        return sessions.length == 0 ? new ChatSessionServiceResult(9) : new ChatSessionServiceResult(sessions[sessions.length - 1], 0);
    }

    @Override
    public long[] getChatSessionsByUser(String userId) {
        List<Long> sessions = new ArrayList<Long>();
        // Each provider is asked for its own sessions with the user, so the result does not depend
        // on the registry's id bindings.
        for (ImsChatSessionProvider provider : providers.getProviders()) {
            sessions.addAll(provider.getSessionsByUser(userId));
        }
        return CollectionUtils.toLongArray(sessions);
    }

    @Override
    public long[] getActiveChatSessions() {
        // Read from the registry's bindings rather than from the providers.
        return providers.getSessionIds();
    }

    @Override
    public GroupInfo getGroupChatSessionInfo(long sessionId) {
        ImsChatSessionProvider provider = providers.getProvider(sessionId);
        return provider == null ? null : provider.getGroupInfo(sessionId);
    }

    private static ChatSessionServiceResult unknown(long sessionId) {
        // Keeps the id the caller passed, so the caller can match the failure to its request.
        return new ChatSessionServiceResult(sessionId, 9, "Session ID unknown.");
    }

    private static ChatSessionServiceResult noProvider() {
        // Uses -1 as the id, since no session can exist without a provider.
        return new ChatSessionServiceResult(-1L, 2, "provider not registered!");
    }
}
