/*
 * Wraps a native SMS MessageItem, taking text, direction and delivery state from it, with equality
 * by id, type, session, direction and text.
 */
package st.jibe.sca.jsc.dataprovider.history.model;

import android.text.TextUtils;

import st.jibe.sca.R;
import st.jibe.sca.mms.MessageItem;

public final class SmsMessageItem extends NativeMessagingItem {

    public SmsMessageItem(MessageItem messsageItem) {
        super(messsageItem);
    }

    public static SmsMessageItem fromMessageId(String messageId) {
        return new SmsMessageItem(MessageItem.fromId(messageId));
    }

    /**
     * Media content is reported only when the delivery status is RECEIVED.
     */
    public boolean hasMediaContent() {
        return this.messageItem.getDeliveryStatus() == MessageItem.DeliveryStatus.RECEIVED;
    }

    /**
     * Message box values 1 and 0 both count as incoming; every other box counts as outgoing.
     */
    public boolean isIncoming() {
        int msgBox = this.messageItem.getMessageBox();
        return msgBox == 1 || msgBox == 0;
    }

    public Type getType() {
        return Type.SMS_MESSAGE;
    }

    protected int getTypeLabelResId() {
        return getSticker() != null ? R.string.cd_communication_item_type_sms_message_with_sticker
                : hasLocation() ? R.string.cd_communication_item_type_sms_message_location
                : R.string.cd_communication_item_type_sms_message;
    }

    /**
     * A RECEIVED delivery status always maps to state 3; every other status uses the base state.
     */
    public int getState() {
        switch (this.messageItem.getDeliveryStatus()) {
            case RECEIVED:
                return 3;
            default:
                return super.getState();
        }
    }

    public boolean isRead() {
        return true;
    }

    public String getText() {
        return this.messageItem.getBody();
    }

    /**
     * The getClass check means only another SmsMessageItem can be equal. mergePendingItems in
     * ChatHistoryLoader relies on this equality when it matches pending items with indexOf.
     */
    public boolean equals(Object o) {
        boolean z = true;
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ChatMessageItem other = (ChatMessageItem) o;
        if (!(getId() == other.getId() && getType() == other.getType() && getSessionId() == other.getSessionId()
                && getDirection() == other.getDirection() && TextUtils.equals(getText(), other.getText()))) {
            z = false;
        }
        return z;
    }

    /**
     * Built from the same fields as equals, so equal items get equal hashes; a null text leaves
     * the text term out.
     */
    public int hashCode() {
        int result = (((((getType().hashCode() + 31) * 31) + ((int) getId())) * 31) + ((int) getSessionId())) * 31
                + getDirection();
        String text = getText();
        return text != null ? result * 31 + text.hashCode() : result;
    }
}
