/*
 * Holds a chat message body as raw bytes, together with its type and a message ID, and parcels
 * them. Subclasses pick the type; the type's content type string is what callers read back.
 */
package st.jibe.sdk.client.chatsession.message;

import android.os.Parcel;
import android.os.Parcelable;

import st.jibe.sdk.client.utils.IdGenerator;

/**
 * IM message parameters.
 */
public class ChatMessage implements Parcelable {

	public enum Type {
		UNKNOWN(""), TEXT("text/plain"), STICKER("message/sticker+xml");

		private String mContentType;

		private Type(String contentType) {
			mContentType = contentType;
		}

		public final String getContentType2() {
			return mContentType;
		}

		/**
		 * Content types are matched ignoring case, so "Text/Plain" gives TEXT; null or an
		 * unmatched value gives UNKNOWN.
		 */
		public static Type fromContentType(String contentType) {
			for (Type t : values()) {
				if (t.getContentType2().equalsIgnoreCase(contentType)) {
					return t;
				}
			}
			return UNKNOWN;
		}
	}

	private Type type; // message type
	private byte[] content; // message body
	private String messageId;

	/**
	 * Without an explicit ID, a new one is taken from IdGenerator.
	 */
	protected ChatMessage(Type type, byte[] message) {
		this(type, message, IdGenerator.generate());
	}
	
	protected ChatMessage(Type type, byte[] message, String messageId) {
		this.type = type;
		content = message;
		this.messageId = messageId;
	}
	
	/**
	 * Reads the fields in the order writeToParcel wrote them; a type name that no enum constant
	 * has makes valueOf throw IllegalArgumentException.
	 */
	private ChatMessage(Parcel parcel) {
		type = Type.valueOf(parcel.readString());
		messageId = parcel.readString();
		int len = parcel.readInt();
		// The array is sized from the stored length before readByteArray fills it.
		content = new byte[len];
		parcel.readByteArray(content);
	}

	public String getMessageId() {
		return messageId;
	}

	public Type getType() {
		return type;
	}

	public String getContentType() {
		return type.getContentType2();
	}

	public byte[] getContent() {
		return content;
	}

	public String getContentAsString() {
		// Decodes with the platform default charset.
		return new String(content);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(type.name());
		dest.writeString(messageId);
		dest.writeInt(content.length);
		dest.writeByteArray(content);
	}

	@Override
	public String toString() {
		return "Type: " + type + ", message ID: " + messageId
				+ ", content length: " + content.length;
	}
	public static final Parcelable.Creator<ChatMessage> CREATOR = new Parcelable.Creator<ChatMessage>()
	{
		@Override
		public ChatMessage createFromParcel(Parcel in)
		{
			return new ChatMessage(in);
		}
		
		@Override
		public ChatMessage[] newArray(int size)
		{
			return new ChatMessage[size];
		}
	};
}
