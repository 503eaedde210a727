/*
 * Wraps a string as a TEXT chat message, encoding it with the platform default charset.
 */
package st.jibe.sdk.client.chatsession.message;

/**
 * Text message wrapper.
 *
 */
public class TextMessage extends ChatMessage {

	public TextMessage(String text) {
		super(ChatMessage.Type.TEXT, text.getBytes());
	}

	public TextMessage(String text, String messageId) {
		super(ChatMessage.Type.TEXT, text.getBytes(), messageId);
	}
}
