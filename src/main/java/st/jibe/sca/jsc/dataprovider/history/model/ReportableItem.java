/*
 * Adds message text, a recipient set, and delivery and display reports to a communication item. A
 * report is sent through CommunicationManager: the group path when isGroupChatItem is true, and
 * the one-to-one path otherwise. After a report, the item's state moves to the delivered or read
 * state supplied by the subclass. setState keeps an item in the read state from moving back.
 * Subclasses supply the message id, the direction value and the three state codes.
 */
package st.jibe.sca.jsc.dataprovider.history.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

import st.jibe.sca.app.UserPreferences;
import st.jibe.sca.manager.CommunicationManager;
import st.jibe.sca.util.helpers.AppUtils;

public abstract class ReportableItem extends CommunicationItem {

    private static final String TAG = ReportableItem.class.getCanonicalName();
    private String messageText;
    /**
     * A HashSet, so the same recipient id is stored only once; every constructor creates it.
     */
    private Collection<String> recipients;
    /**
     * Kept apart from getState; only the constructor and setState2 change it.
     */
    private int state2;

    public ReportableItem() {
        this.recipients = new HashSet();
    }

    public ReportableItem(long itemId, long timestamp, int messageType, int messageDirection, String userId,
            String messageText, long sessionId, int stateInitial) {
        super(itemId, timestamp, messageType, messageDirection, userId, sessionId);
        this.recipients = new HashSet();
        this.state2 = stateInitial;
        this.messageText = messageText;
    }

    public ReportableItem(Cursor cursor) {
        super(cursor);
        this.recipients = new HashSet();
        // The cursor constructor reads the text from column 26; toContentValues writes it back
        // under "text9".
        this.messageText = cursor.getString(26);
    }

    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        values.put("text9", this.messageText);
        return values;
    }

    /**
     * Only items that have a message id and are incoming can be reported.
     */
    public final boolean isReportable() {
        return isResendable() && isIncoming();
    }

    public boolean isResendable() {
        return getMessageId() != null;
    }

    /**
     * Requires read receipts to be enabled in the user preferences and the item to be in its
     * delivered or sent state, so an item already in another state, such as read, is not reported
     * again.
     */
    public final boolean shouldSendDisplayReport() {
        boolean shouldSend = false;
        if (isReportable() && UserPreferences.isReadReceiptsEnabled()) {
            int state = getState();
            if (state == getDeliveredState() || state == getSentState()) {
                shouldSend = true;
            }
        }
        return shouldSend;
    }

    /**
     * Sends report type 1 and moves to the delivered state whether or not the send succeeded.
     */
    public final void sendDeliveryReport() {
        if (isReportable()) {
            String str = TAG;
            new StringBuilder("Sending delivery report for messageId: ").append(getMessageId()).append(" to ").append(
                    getUserId());
            sendReport(1);
            setState(getDeliveredState());
        }
    }

    /**
     * Sends report type 10 and moves to the read state only when the send succeeded, so a failed
     * report can be retried later.
     */
    public final void sendDisplayReport() {
        if (shouldSendDisplayReport()) {
            String str = TAG;
            new StringBuilder("Sending display report for messageId: ").append(getMessageId()).append(" to ").append(
                    getUserId());
            if (sendReport(10)) {
                setState(getReadState());
            }
        }
    }

    /**
     * Returns the send result and logs a warning on failure; the message text and timestamp go
     * with the report.
     */
    private boolean sendReport(int reportType) {
        String messageId = getMessageId();
        String destination = getUserId();
        long dateTime = getTimestamp();
        boolean isSent = false;
        CommunicationManager manager = CommunicationManager.getInstance();
        // Group-chat items go through the group chat path with their session id; all others use the
        // one-to-one chat report.
        if (isGroupChatItem()) {
            isSent = CommunicationManager.sendGroupReport(getSessionIdValue(), destination, this.messageText,
                    messageId, dateTime, reportType);
        } else {
            isSent =  CommunicationManager.sendReport(messageId, this.messageText, destination,
                    getSessionIdValue(), reportType);
        }
        if (!isSent) {
            Log.w(TAG, new StringBuilder("Send report(").append(reportType).append(") for ").append(this).append(" failed").toString());
        }
        return isSent;
    }

    /**
     * A null string only clears the set; duplicate ids from the split are dropped by the set.
     */
    public final void setRecipientsFromString(String recipientsCsv) {
        this.recipients.clear();
        if (recipientsCsv != null) {
            this.recipients.addAll(Arrays.asList(AppUtils.splitCsv(recipientsCsv)));
        }
    }

    public final void setRecipients(Collection<String> recipients) {
        this.recipients.clear();
        if (recipients != null) {
            this.recipients.addAll(recipients);
        }
    }

    public Collection<String> getRecipients() {
        return this.recipients;
    }

    public final int getRecipientCount() {
        return this.recipients.size();
    }

    public final String getRecipientsString() {
        Collection<String> recipientsList = getRecipients();
        return AppUtils.joinArray((String[]) recipientsList.toArray(new String[recipientsList.size()]));
    }

    /**
     * Equal state adds the recipient, a higher state replaces the whole set with this recipient
     * and raises the state, and a lower state is ignored. For example, from state 2,
     * addRecipient(3, "a") gives {a} and state 3; a later addRecipient(2, "b") changes nothing.
     */
    public final void addRecipient(int stateChange, String recipientId) {
        int currentState = getState();
        if (currentState == stateChange) {
            this.recipients.add(recipientId);
        } else if (stateChange > currentState) {
            this.recipients.clear();
            this.recipients.add(recipientId);
            setState(stateChange);
        }
    }

    public int getState2() {
        return this.state2;
    }

    public final void setState2(int state2) {
        this.state2 = state2;
    }

    /**
     * Failure is read from getDirection2 equal to 1, not from the state.
     */
    public boolean isFailed() {
        return getDirection2() == 1;
    }

    /**
     * The update is rejected only when the current state is the read state and the new state is
     * lower; the rejection is logged and the state stays unchanged.
     */
    public void setState(int newState) {
        int oldState = getState();
        // A displayed item never moves back to an earlier state
        if (newState >= oldState || oldState != getReadState()) {
            super.setState(newState);
            return;
        }
        Log.w(TAG, new StringBuilder("State ").append(newState).append(
                " was not set for item with id ").append(getId()).append(". Current state is displayed.").toString());
    }

    public abstract String getMessageId();

    public abstract int getDirection2();

    public abstract int getSentState();

    public abstract int getDeliveredState();

    public abstract int getReadState();
}
