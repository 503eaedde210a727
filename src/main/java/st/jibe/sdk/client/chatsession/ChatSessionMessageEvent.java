/*
 * Extends the chat session event with a message's id, group and system flags, time stamp, content
 * type, content and sender instance. The parcel holds the ChatSessionEvent fields first and these
 * after them. writeToParcel and readFromParcel must keep this one fixed order alike.
 */
package st.jibe.sdk.client.chatsession;

import android.os.Parcel;

/**
 * A chat session event about a message: sent, failed, delivered, displayed or received. A
 * received message carries its content, content type, time stamp and the sender's instance.
 */
public class ChatSessionMessageEvent extends ChatSessionEvent {

    private String messageId;
    private boolean groupMessage;
    private boolean systemMessage;
    private long timestamp;
    private String contentType;
    private byte[] content;
    private String remoteInstance;

    /**
     * An event about a message sent by this user.
     */
    public ChatSessionMessageEvent(int type, long sessionId, String userId, String messageId,
            boolean groupMessage) {
        // A sent message carries no content, so the system flag is false, the time stamp is 0, and
        // the content type, content and remote instance are null.
        this(type, sessionId, userId, messageId, groupMessage, false, 0L, null, null, null);
    }

    public ChatSessionMessageEvent(int type, long sessionId, String userId, String messageId,
            boolean groupMessage, boolean systemMessage, long timestamp, String contentType,
            byte[] content, String remoteInstance) {
        // The info value is always 0 for message events; the message data lives in this class's
        // own fields.
        super(type, sessionId, 0L, userId);
        this.messageId = messageId;
        this.groupMessage = groupMessage;
        this.systemMessage = systemMessage;
        this.timestamp = timestamp;
        this.contentType = contentType;
        this.content = content;
        this.remoteInstance = remoteInstance;
    }

    public ChatSessionMessageEvent(Parcel in) {
        super(in);
    }

    public String getMessageId() {
        return messageId;
    }

    public boolean isGroupMessage() {
        return groupMessage;
    }

    public boolean isSystemMessage() {
        return systemMessage;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getContentType() {
        return contentType;
    }

    /**
     * Decodes with the platform default charset, as ChatMessage does.
     */
    public String getContentAsString() {
        // Returns null when no content was set, as for a message sent by this user.
        return content == null ? null : new String(content);
    }

    public String getRemoteInstance() {
        return remoteInstance;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(messageId);
        // Each flag is written as 1 or 0 and read back as true for any non-zero int.
        out.writeInt(groupMessage ? 1 : 0);
        out.writeInt(systemMessage ? 1 : 0);
        out.writeLong(timestamp);
        out.writeString(contentType);
        // writeByteArray and createByteArray pair up, so a null array comes back as null rather
        // than as an empty one.
        out.writeByteArray(content);
        out.writeString(remoteInstance);
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        messageId = in.readString();
        groupMessage = in.readInt() != 0;
        systemMessage = in.readInt() != 0;
        timestamp = in.readLong();
        contentType = in.readString();
        content = in.createByteArray();
        remoteInstance = in.readString();
    }
}
