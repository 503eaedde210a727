package st.jibe.sdk.client.chat;

/**
 * The engine's chat binder. No client calls it: the client reaches chats through IChatSession.
 */
interface IChat {
}
