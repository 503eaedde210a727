package st.jibe.sdk.client.chatsession;

import android.os.Parcel;
import android.os.Parcelable;

import st.jibe.sdk.client.JibeServiceResult;

/**
 * Result of chat session service operation.
 */
public class ChatSessionServiceResult extends JibeServiceResult {

	/**
	 * Undetermined state.
	 */
	public static final int CHATSESSION_STATE_UNKNOWN = 100;

	/**
	 * Conversation session is being established.
	 */
	public static final int CHATSESSION_STATE_ESTABLISHING = 101;

	/**
	 * Conversation session is established.
	 */
	public static final int CHATSESSION_STATE_ESTABLISHED = 102;

	/**
	 * Conversation session is being terminated.
	 */
	public static final int CHATSESSION_STATE_TERMINATING = 103;

	/**
	 * Conversation session is terminated.
	 */
	public static final int CHATSESSION_STATE_TERMINATED = 104;

	/**
	 * Error code, when a user is added to a session that is not a conference.
	 */
	public static final int ERROR_NOT_A_CONFERENCE = 105;
	
	/**
	 * Error code, when service is sent to add a user who has already 
	 * participated in the conference.
	 */
	public static final int ERROR_USER_ALREADY_IN_CONFERENCE = 106;
	
	/**
	 * Error code, when function is called without participants
	 */
	public static final int ERROR_NO_PARTICIPANTS = 107;	

	private long sessionId; // session identifier
	private String messageId;

	/**
	 * A result with no session uses session id 0.
	 */
	public ChatSessionServiceResult(int result) {
		this(0, result);
	}

	public ChatSessionServiceResult(long sessionId, int result) {
		this(sessionId, result, null);
	}

	public ChatSessionServiceResult(long sessionId, int result,
			String description) {
		this(sessionId, null, result, description);
	}

	public ChatSessionServiceResult(long sessionId, String messageId, int result) {
		this(sessionId, messageId, result, null);
	}

	/**
	 * All other constructors delegate here. Omitted messageId and description stay null.
	 */
	public ChatSessionServiceResult(long sessionId, String messageId,
			int result, String description) {
		this.sessionId = sessionId;
		this.code = result;
		this.message = description;
		this.messageId = messageId;
	}

	public ChatSessionServiceResult(Parcel parcel) {
		readFields(parcel);
	}

	public long getSessionId() {
		return sessionId;
	}

	public String getMessageId() {
		return messageId;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(code);
		dest.writeString(message);
		dest.writeLong(sessionId);
		dest.writeString(messageId);
	}

	/**
	 * Mirrors writeToParcel field for field. Any field added to one method must be added to the
	 * other at the same position.
	 */
	private void readFields(Parcel parcel) {
		code = parcel.readInt();
		message = parcel.readString();
		sessionId = parcel.readLong();
		messageId = parcel.readString();
	}

	@Override
	public String toString() {
		return "Session ID: " + sessionId + ", message ID: " + messageId
				+ ", result: " + super.toString();
	}
	/**
	 * Rebuilds an instance through the Parcel constructor, which reads fields in writeToParcel
	 * order.
	 */
	public static final Parcelable.Creator<ChatSessionServiceResult> CREATOR = new Parcelable.Creator<ChatSessionServiceResult>()
	{
		@Override
		public ChatSessionServiceResult createFromParcel(Parcel in)
		{
			return new ChatSessionServiceResult(in);
		}
		
		@Override
		public ChatSessionServiceResult[] newArray(int size)
		{
			return new ChatSessionServiceResult[size];
		}
	};
}
