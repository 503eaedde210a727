/*
 * Chat message entry of the history, built from values (create and the value constructors) or from
 * a cursor row, and written back by toContentValues into the generic number and text columns.
 * Message type 7 marks a group-chat item, which in turn steers getKind. The item state is mapped
 * to a history state by toHistoryState and exposed through getDirection2. copyFrom takes the
 * delivery fields from another item for the same message, and ResendAsSmsState is stored as its
 * ordinal in number2.
 */
package st.jibe.sca.jsc.dataprovider.history.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import st.jibe.sca.R;
import st.jibe.sca.util.chat.MessageSender;
import st.jibe.sca.util.helpers.AppUtils;

public class ChatMessageItem extends ReportableItem {
	private static final String TAG = ChatMessageItem.class.getCanonicalName();
	
	private String text;
	private String messageId;
	private int messageType;
	private boolean resend;
	private ResendAsSmsState resendState = ResendAsSmsState.RESENDABLE;
	
	public static int getDefaultKind() {
		// Gives kind 6 when SMS fallback is enabled and 2 otherwise; the setting is read on each
		// call, so a change takes effect at once.
		return MessageSender.isSmsFallbackEnabled() ? 6 : 2;
	}
	
	public final int getKind() {
		// A rich group-chat item (message type 7) always takes kind 6, whatever the
		// fallback setting.
		return isRichItem() && isGroupChatItem() ? 6 : getDefaultKind();
	}
	
	/**
	 * Unknown states are logged and give -1, so callers must treat -1 as no mapping. Example: the
	 * sent state 3 and the delivered state 4 both give 3, while the read state 5 gives 4.
	 */
	public static int toHistoryState(int itemState) {
		int historyState;
		switch (itemState) {
		
        case 0:
        case 6:
        case 7:
        case 8:
        	historyState = 0;
        	break;
        case 1:
        	historyState = 2;
        	break;
        case 2:
        	historyState = 1;
        	break;
        case 3:
        case 4:
        	historyState = 3;
        	break;
        case 5:
        	historyState = 4;
        	break;
  
        default:
            Log.e(TAG, "Can't convert state to history item state. Unknown item state " + itemState);
            historyState = -1;
            break;
    	}
		
		return historyState;
	}
	
	
	public static ChatMessageItem create(long id, long timestamp, int state, String userId, long sessionId, String text, String messageId, int reportState) {
		// Builds an outgoing item (direction 2) with no recipients string; read and flagged start
		// out false.
		return new ChatMessageItem(id, timestamp, 2, state, userId, null, sessionId, text, messageId, reportState);
	}
	
	public ChatMessageItem() {
	}
	
	public ChatMessageItem(long id, long timestamp, int direction, int state, String userId, String recipients, long sessionId, String text, String messageId, int reportState) {
		super(id, timestamp, direction, state, userId, recipients, sessionId, reportState);
		
		this.text = text;
		this.messageId = messageId;
		// These two calls replace the true defaults that the base constructor sets.
		setRead(false);
		setFlagged(false);
	}
	
	public ChatMessageItem(long id, long timestamp, int messageType, String fromAddress, String fromDisplayName, long sessionId, String text, String messageId) {
		// Incoming item (direction 1) with state 3 and report state 0; the display name goes into
		// the recipients argument. messageType is set after this() because the delegated
		// constructor does not take it.
		this(id, timestamp, 1, 3, fromAddress, fromDisplayName, sessionId, text, messageId, 0);
		this.messageType = messageType;
	}
	
	public ChatMessageItem(Cursor cursor) {
		super(cursor);

		text = cursor.getString(18);
		messageId = cursor.getString(19);
		// Column 1 is the row type that fromCursor uses to choose this class (2 or 7), so
		// messageType equals that type.
		messageType = cursor.getInt(1);
		setState2(cursor.getInt(14));
		String recipients = cursor.getString(20);
		setRecipientsFromString(recipients);
		setRead(readBoolean(cursor, 12));
		setFlagged(readBoolean(cursor, 13));
		// Column 11 is number2, where toContentValues stores the resend ordinal; a null cell falls
		// back to ordinal 0, RESENDABLE.
		int colIndex = 11;
		int resendStateIndex = cursor.isNull(colIndex) ? 0 : cursor.getInt(colIndex);
		setResendState(ResendAsSmsState.values()[resendStateIndex]);
	}
	
	@Override
	public ContentValues toContentValues() {
		ContentValues cv = super.toContentValues();
		// Each column put here is one the cursor constructor reads back: text1 at 18, text2 at 19,
		// number2 at 11, number3 at 12, number4 at 13 and number5 at 14.
		cv.put("text1", text);
		cv.put("text2", messageId);
		cv.put("type", messageType);
		cv.put("number3", isRead() ? 1 : 0);
		cv.put("number4", isFlagged() ? 1 : 0);
		cv.put("number2", getResendState().ordinal());
		cv.put("number5", getState2());
		return cv;
	}

	public String getText() {
		return text;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}
	
	@Override
	public String getMessageId() {
		return messageId;
	}

	@Override
	public Type getType() {
		return Type.CHAT_MESSAGE;
	}

	@Override
	protected int getTypeLabelResId() {
		return R.string.cd_communication_item_type_chat_message;
	}

	@Override
	public boolean isGroupChatItem() {
		// Only message type 7 counts as a group-chat item, which also decides getKind.
		return messageType == 7;
	}
	
	public int getMessageType() {
		return messageType;
	}

	@Override
	public final int getSentState() {
		return 3;
	}

	@Override
	public final int getDeliveredState() {
		return 4;
	}

	@Override
	public final int getReadState() {
		return 5;
	}
	
	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}
	
	public boolean getResend() {
		return resend;
	}
	
	public void setResend(boolean resend) {
		this.resend = resend;
	}
	
	
	private ResendAsSmsState getResendState() {
		return resendState;
	}
	
	/**
	 * @param resendState should be {@link ResendAsSmsState#RESENDABLE}
	 * 		if this message should/can be sent as SMS
	 */
	public final void setResendState(ResendAsSmsState resendState) {
		this.resendState = resendState;
	}

	public final void copyFrom(ChatMessageItem ci) {
		// Copies only the delivery-related fields; text, message type, id, timestamps and the read
		// and flagged flags of this item stay as they are.
		setState(ci.getState());
		setSessionId(ci.getSessionId());
		setResend(ci.getResend());
		setMessageId(ci.getMessageId());
		setState2(ci.getState2());
		setRecipients(ci.getRecipients());
	}
	
	/** The conversation the message belongs to: its chat session. */
	public final long getConversationId() {
		return getSessionId();
	}

	public static enum ResendAsSmsState {
		RESENDABLE, 
		RESENT, 
		DONT_RESEND
	}

	@Override
	public String toString() {
		return "ChatMessageItem[mMessage: " + AppUtils.truncate(text, 20) +
				", mMessageId: " + messageId + ", mType: " + messageType +
				", mDirection: " + getDirection() + ", mState: " + getState() +
				", mRead: " + isRead() +
				", mResend: " + getResend() + "]";
	}

	@Override
	public int getDirection2() {
		// Reports the history state derived from the current item state, not the stored direction.
		return toHistoryState(getState());
	}


}
