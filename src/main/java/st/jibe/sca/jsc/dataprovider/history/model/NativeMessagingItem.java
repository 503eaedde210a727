/*
 * Base for history items backed by a native MessageItem: id, timestamps, address, thread, lock and
 * delivery state are read from the wrapped message on each call. The inherited setters for id,
 * state, info, read, message id, message type, resend and user id do nothing, so those values
 * change only through the message, and toContentValues returns null. A sticker is parsed from the
 * text once and cached. mergeFrom swaps in a newer message while keeping this item's listeners and
 * sticker.
 */
package st.jibe.sca.jsc.dataprovider.history.model;

import android.content.ContentValues;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.mms.MessageItem;
import st.jibe.sca.mms.MessageStore;
import st.jibe.sca.util.PhoneNumbers;
import st.jibe.sca.util.helpers.AppUtils;
import st.jibe.sca.util.helpers.MapsIntents;
import st.jibe.sdk.client.chatsession.message.Sticker;

public abstract class NativeMessagingItem extends ChatMessageItem {
    private static final String TAG = NativeMessagingItem.class.getCanonicalName();

    private boolean pinned;
    private Sticker sticker;
    /**
     * Replaced in mergeFrom, so a reference taken earlier may point to the previous message.
     */
    protected MessageItem messageItem;

    public NativeMessagingItem(MessageItem item) {
        this.messageItem = item;
        // Runs after messageItem is set because it parses getText, which subclasses answer from
        // the message. A subclass override called here runs before that subclass's own field
        // initialisers.
        getOrCreateSticker();
    }

    @Override
    public final ContentValues toContentValues() {
        // Returns null rather than values, so these items are not written through content values.
        return null;
    }

    @Override
    public final long getId() {
        return messageItem.getId();
    }

    @Override
    public final void setId(long id) { }
    @Override
    public final long getTimestamp() {
        return messageItem.getTimestamp();
    }
    @Override
    public final int getDirection() {
        // Returns 1 for incoming and 2 otherwise; the subclass decides what counts as incoming.
        return isIncoming() ? 1 : 2;
    }

    @Override
    public final boolean isOutgoing() {
        return !isIncoming();
    }

    public final boolean isSeen() {
        return messageItem.isSeen();
    }

    @Override
    public final boolean isLocked() {
        return messageItem.isLocked();
    }

    @Override
    public final void setLocked(boolean isLocked) {
        // Items whose id is -1 only log a warning and stay unchanged.
        if (!hasMessageId()) {
            Log.w(TAG, "Attempting to lock dummy item. Do nothing.");
        } else {
            messageItem.setLocked(isLocked);
        }
    }

    @Override
    public int getState() {
        // FAILED always gives 2, and PENDING gives 2 with an error and 1 without. Any other status
        // gives 5 for incoming items; outgoing items get 2 with an error and 1 without.
        switch(messageItem.getDeliveryStatus()){
            case FAILED:
                return 2;
            case PENDING:
                return messageItem.hasError() ? 2 : 1;
            default:
                return isIncoming() ? 5 : messageItem.hasError() ? 2 : 1;
        }
    }

    @Override
    public final boolean isFailed(){
        return messageItem.hasError() || messageItem.getDeliveryStatus() == MessageItem.DeliveryStatus.FAILED;
    }

    @Override
    public final void setState(int state) { }
    @Override
    public final void setInfo(long info) { }

    @Override
    public final String getUserId() {
        // The normalized address is cached in the superclass field through super.setUserId,
        // because this class's setUserId ignores its argument. While that field stays empty, the
        // address is normalized again on each call.
        if (TextUtils.isEmpty(super.getUserId())) {
            super.setUserId(PhoneNumbers.normalize(messageItem.getAddress()));
        }

        return super.getUserId();
    }

    @Override
    protected final void setUserId(String userId) { }
    public final String getAddress() {
        return messageItem.getAddress();
    }

    public final long getThreadId() {
        return messageItem.getThreadId();
    }

    @Override
    public final void setRead(boolean isRead) { }
    @Override
    public final void setMessageId(String messageId) { }

    @Override
    public final String getMessageId() {
        // Decimal form of the message id, so an item without an id gives "-1".
        return Long.toString(messageItem.getId());
    }

    public final Uri getMessageUri() {
        return messageItem.getMessageUri();
    }

    /** The key the item is tracked under while pending: its message id. */
    public final String getKey() {
        return getMessageId();
    }

    public final void setMessageUri(Uri messageUri) {
        messageItem.setMessageUri(messageUri);
    }

    public final void refresh() {
        messageItem.refresh();
    }

    @Override
    public final long getCreationTime() {
        return messageItem.getTimestamp();
    }

    @Override
    public final int getMessageType() {
        return 2;
    }

    @Override
    public final void setMessageType(int state) { }
    @Override
    public final boolean getResend() {
        return false;
    }
    @Override
    public final void setResend(boolean resendState) { }

    public void mergeFrom(NativeMessagingItem item) {
        // Listeners and sticker are saved before the swap so they survive it. Afterwards both
        // items share the same MessageItem instance.
        Sticker s = sticker;
        MessageItem.MessageLoadListener l = messageItem.getLoadListener();
        MessageItem.MessageErrorListener e = messageItem.getErrorListener();
        this.messageItem = item.messageItem;
        this.messageItem.setLoadListener(l);
        this.messageItem.setErrorListener(e);

        // This item's sticker is kept; the other item's sticker is taken only when this one has
        // none.
        if (s == null) {
            s = item.getSticker();
        }

        this.sticker = s;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        NativeMessagingItem item = (NativeMessagingItem) obj;
        // Class, type, direction and id must all match. Equal items therefore share type and
        // direction, which keeps hashCode consistent with equals.
        if (getType() != item.getType()) {
            return false;
        }
        if (getDirection() != item.getDirection()) {
            return false;
        }
        if (getId() != item.getId()) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // The id is left out: a pending item takes its id once stored, while the history already
        // holds it as a key.
        int hash = 31 + getType().hashCode();
        return hash * 31 + getDirection();
    }

    public final int getBoxId() {
        return messageItem.getBoxId();
    }

    public final boolean hasMessageId() {
        // -1 marks an item without a stored message id.
        return messageItem.getId() != -1;
    }

    @Override
    public final boolean isGroupChatItem() {
        // Queries the conversation on each call; a message counts as a group-chat item only while its thread
        // holds more than one message.
        return MessageStore.getConversation(JibeApplication.getInstance(), getThreadId())
                .getMessages().size() > 1;
    }
    @Override
    public final boolean isResendable() {
        return false;
    }

    @Override
    public String toString() {
        // The text is cut to 20 characters by AppUtils.truncate. getState and isRead are also
        // evaluated here, so subclass logic runs when the item is printed.
        return new StringBuilder()
                .append("NativeMessagingItem[")
                .append("message: ").append(AppUtils.truncate(getText(), 20))
                .append(", messageId: ").append(getMessageId())
                .append(", type: ").append(getMessageType())
                .append(", direction: ").append(getDirection())
                .append(", state: ").append(getState())
                .append(", read: ").append(isRead())
                .append(", timestamp: ").append(getTimestamp())
                .append(", boxId: ").append(getBoxId())
                .append(", sticker: ").append(sticker)
                .append("]")
                .toString();
    }

    public final Sticker getSticker() {
        return sticker;
    }

    public final void setSticker(Sticker sticker) {
        this.sticker = sticker;
    }

    public final boolean isPinned() {
        return pinned;
    }

    public final void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public final boolean hasLocation() {
        // These three methods parse getText on each call, unlike the sticker, which is cached.
        return MapsIntents.isMapsUrl(getText());
    }

    public final Pair<Double, Double> getCoordinates() {
        return MapsIntents.parseLocation(getText());
    }

    public final String getLocationText() {
        return MapsIntents.extractMapsQuery(getText());
    }

    /**
     * @return The sticker of this item, parsed from its text on first use,
     *         or null if the text holds none.
     */
    public final Sticker getOrCreateSticker() {
        if (sticker == null) {
            sticker = AppUtils.findStickerFromUrl(getText());
        }
        return sticker;
    }

    @Override
    public final Uri getUri() {
        return getMessageUri();
    }

    /**
     * Subclasses decide media content and read state from their own message data.
     */
    public abstract boolean hasMediaContent();

    @Override
    public abstract boolean isRead();
}
