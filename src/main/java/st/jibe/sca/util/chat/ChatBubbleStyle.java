/*
 * Resolves the drawables and text colors used to draw chat bubbles for a named style. forStyle
 * uses the built-in default resources when the style is empty or equals the default-style string.
 * Otherwise it looks each resource up by a name with the style appended. It then turns the three
 * color ids into color values and returns everything in an immutable instance.
 */
package st.jibe.sca.util.chat;

import android.content.Context;
import android.text.TextUtils;

import st.jibe.sca.R;

public final class ChatBubbleStyle {
    /**
     * Resolved color values, not resource ids.
     */
    public final int receivedTextColor;
    public final int sentChatTextColor;
    public final int sentSmsTextColor;

    /**
     * Drawable resource ids for the four bubble kinds: received and sent, each in a chat and an
     * SMS variant.
     */
    public final int contactBubble;
    public final int smsContactBubble;
    public final int myBubble;
    public final int smsMyBubble;

    private ChatBubbleStyle(int receivedTextColor, int sentChatTextColor, int sentSmsTextColor,
                            int contactBubble, int smsContactBubble, int myBubble, int smsMyBubble) {
        this.receivedTextColor = receivedTextColor;
        this.sentChatTextColor = sentChatTextColor;
        this.sentSmsTextColor = sentSmsTextColor;
        this.contactBubble = contactBubble;
        this.smsContactBubble = smsContactBubble;
        this.myBubble = myBubble;
        this.smsMyBubble = smsMyBubble;
    }

    public static ChatBubbleStyle forStyle(Context context, String style) {
        int contactBubble;
        int smsContactBubble;
        int myBubble;
        int smsMyBubble;

        int receivedTextColorResId;
        int sentChatTextColorResId;
        int sentSmsTextColorResId;

        String defaultStyle = context.getString(R.string.chatBubblesDefault);
        // A null or empty style is handled the same way as the default style name.
        if (TextUtils.isEmpty(style) || TextUtils.equals(defaultStyle, style)) {
            contactBubble = R.drawable.bg_chatbubble_contact;
            smsContactBubble = R.drawable.bg_chatbubble_sms_contact;
            myBubble = R.drawable.bg_chatbubble_me;
            smsMyBubble = R.drawable.bg_chatbubble_sms_me;

            // The default style uses one color for received, sent chat and sent SMS text.
            receivedTextColorResId = R.color.list_item_text_normal;
            sentChatTextColorResId = R.color.list_item_text_normal;
            sentSmsTextColorResId = R.color.list_item_text_normal;
        } else {
            String packageName = context.getPackageName();

            // Names are built at runtime: style "blue" looks up drawable
            // bg_chatbubble_contact_blue. A name with no matching resource yields id 0.
            contactBubble = context.getResources().getIdentifier("bg_chatbubble_contact_" + style, "drawable", packageName);
            smsContactBubble = context.getResources().getIdentifier("bg_chatbubble_sms_contact_" + style, "drawable", packageName);
            myBubble = context.getResources().getIdentifier("bg_chatbubble_me_" + style, "drawable", packageName);
            smsMyBubble = context.getResources().getIdentifier("bg_chatbubble_sms_me_" + style, "drawable", packageName);

            receivedTextColorResId = context.getResources().getIdentifier("message_text_received_" + style, "color", packageName);
            sentChatTextColorResId = context.getResources().getIdentifier("message_text_sent_chat_" + style, "color", packageName);
            sentSmsTextColorResId = context.getResources().getIdentifier("message_text_sent_sms_" + style, "color", packageName);
        }

        // getColor throws Resources.NotFoundException for an id of 0, so a named style needs all
        // three message_text_* colors. Missing drawables are not checked here and stay 0.
        int receivedTextColor = context.getResources().getColor(receivedTextColorResId);
        int sentChatTextColor = context.getResources().getColor(sentChatTextColorResId);
        int sentSmsTextColor = context.getResources().getColor(sentSmsTextColorResId);

        return new ChatBubbleStyle(receivedTextColor, sentChatTextColor, sentSmsTextColor, contactBubble, smsContactBubble, myBubble, smsMyBubble);
    }
}
