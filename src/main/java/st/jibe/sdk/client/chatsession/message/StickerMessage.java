package st.jibe.sdk.client.chatsession.message;

import android.util.Log;

/**
 * Sticker message wrapper.
 *
 */
public class StickerMessage extends ChatMessage {
	private static final String TAG = StickerMessage.class.getCanonicalName();

	/**
	 * The XML is encoded with the platform default charset and sent as message/sticker+xml.
	 */
	public StickerMessage(String applicationXml) {
		super(ChatMessage.Type.STICKER, applicationXml.getBytes());
	}
	
	public StickerMessage(String applicationXml, String messageId) {
		super(ChatMessage.Type.STICKER, applicationXml.getBytes(), messageId);
	}
	
	/**
	 *  Get sticker data from XML content.
	 * @return {@link Sticker} object associated with this message
	 */
	public Sticker getSticker() {
		Sticker sticker = null;
		try {
			sticker = StickerXml.parseSticker(getContent());
		} catch (Exception e) {
			Log.e(TAG, "Sticker parsing failed.", e);
		}
		return sticker;
	}
}
