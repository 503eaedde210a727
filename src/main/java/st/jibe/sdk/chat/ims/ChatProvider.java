/*
 * Sorts an incoming standalone message by its content type and posts one event for it on the
 * EventBus. Each event carries the normalized sender and session id 0. Notifications carry the
 * first field of the parsed report, and is-composing notices carry 1 or 0 as their state. Any
 * other content is posted whole as a received message. After that, a delivery report is sent if
 * the sender asked for one.
 */
package st.jibe.sdk.chat.ims;

import android.content.Context;

import com.brasavik.rcs.core.ims.network.keepalive.AddressNormalizer;
import com.brasavik.rcs.core.ims.service.im.CpimMessage;
import com.brasavik.rcs.core.ims.service.im.InstantMessage;
import com.brasavik.rcs.core.ims.service.im.InstantMessagingService;

import st.jibe.sdk.client.chatsession.ChatSessionEvent;
import st.jibe.sdk.client.chatsession.ChatSessionMessageEvent;
import st.jibe.sdk.events.EventBus;

/**
 * Standalone (pager mode) messages that no chat session carries: a delivery or display
 * notification becomes the event 70035 or 70032, an is-composing notice the event 70070, and a
 * text the event 70050 (received), each with session id 0.
 */
public class ChatProvider {

    private final Context context;

    private final InstantMessagingService messagingManager;

    public ChatProvider(Context context, InstantMessagingService messagingManager) {
        this.context = context;
        this.messagingManager = messagingManager;
    }

    public void handleMessage(InstantMessage message) {
        String contact = AddressNormalizer.normalize(message.getSender());
        // Lower-cased so the prefix tests ignore case. A null content type becomes empty instead
        // of failing.
        String contentType = message.getContentType() == null ? "" : message.getContentType().toLowerCase();
        EventBus bus = EventBus.getInstance();
        if (contentType.startsWith(CpimMessage.IMDN_TYPE)) {
            String[] report = CpimMessage.parseImdn(message.getContent());
            // A report that can't be parsed, or has fewer than two fields, is dropped without
            // posting an event.
            if (report != null && report.length > 1) {
                // report[1] holds the status: displayed gives 70032, delivered gives 70035, and
                // anything else gives 70031.
                int code = CpimMessage.STATUS_DISPLAYED.equals(report[1]) ? 70032
                        : CpimMessage.STATUS_DELIVERED.equals(report[1]) ? 70035 : 70031;
                bus.post(new ChatSessionMessageEvent(code, 0L, contact, report[0], false));
            }
        } else if (contentType.startsWith(CpimMessage.IS_COMPOSING_TYPE)) {
            boolean active = CpimMessage.parseIsComposing(message.getContent());
            // The active flag travels as 1 or 0 in the event's long argument.
            bus.post(new ChatSessionEvent(70070, 0L, active ? 1L : 0L, contact));
        } else {
            // Falls back to the time of handling when the message carries no date.
            long timestamp = message.getDate() == null ? System.currentTimeMillis() : message.getDate().getTime();
            // The event gets the original content type, not the lower-cased copy used for the
            // tests above.
            bus.post(new ChatSessionMessageEvent(70050, 0L, contact, message.getMessageId(), false, false,
                    timestamp, message.getContentType(), message.getContent(), null));
            // The event is already posted, so a failed report never holds back the received
            // message.
            if (message.isDeliveryReportRequested()) {
                try {
                    messagingManager.sendDeliveryReport(contact, message.getMessageId(), CpimMessage.STATUS_DELIVERED);
                } catch (Exception e) {
                    // the report is lost; the message is received all the same
                }
            }
        }
    }
}
