/*
 * Adds to a chat session event the id of the message a report is about and the report kind as an
 * int. Both are parcelled after the ChatSessionEvent fields, in the same order they are read back.
 */
package st.jibe.sdk.client.chatsession;

import android.os.Parcel;

/**
 * A report a user sent about a message of the session; the report says of which kind.
 */
public class ChatSessionReportEvent extends ChatSessionEvent {

    private String messageId;
    private int report;

    public ChatSessionReportEvent(int type, long sessionId, String userId, String messageId, int report) {
        // The info value is 0; the report kind is kept in its own field instead.
        super(type, sessionId, 0L, userId);
        this.messageId = messageId;
        this.report = report;
    }

    public ChatSessionReportEvent(Parcel in) {
        super(in);
    }

    public String getMessageId() {
        return messageId;
    }

    public int getReport() {
        return report;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(messageId);
        out.writeInt(report);
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        messageId = in.readString();
        report = in.readInt();
    }
}
