/*
 * Runnable that scrolls the chat history list of a ChatConversationActivity; the constructor fixes
 * position at -2, so run selects the last entry.
 */
package st.jibe.sca.activity;

final class ChatConversationActivityClosure10 implements Runnable {
    final ChatConversationActivity activity;
    final int position;

    ChatConversationActivityClosure10(ChatConversationActivity activity) {
        this.activity = activity;
        position = -2;
    }

    @Override
    public final void run() {
        // -2 selects the last item
        if (position == -2) {
            activity.chatHistory.setSelection(activity.chatHistory.getCount() - 1);
        } else {
            activity.chatHistory.setSelection(position);
        }
    }
}
