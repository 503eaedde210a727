/*
 * Holds a ProviderRegistry of ChatProvider instances that is only filled and emptied through the
 * register and unregister methods. Nothing in this class reads it.
 */
package st.jibe.sdk.chat;

import st.jibe.sdk.chat.ims.ChatProvider;
import st.jibe.sdk.client.chat.IChat;
import st.jibe.sdk.service.ProviderRegistry;

/**
 * The engine's chat binder. It has no calls of its own (clients chat through IChatSession); it
 * keeps the providers of standalone messages.
 */
public class ChatEngine extends IChat.Stub {

    private final ProviderRegistry<ChatProvider> providers = new ProviderRegistry<ChatProvider>();

    public void registerProvider(ChatProvider provider) {
        providers.addProvider(provider);
    }

    public void unregisterProvider(ChatProvider provider) {
        providers.removeProvider(provider);
    }
}
