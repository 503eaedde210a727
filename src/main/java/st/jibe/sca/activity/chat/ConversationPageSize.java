/*
 * Lists the page sizes a conversation can load; each constant stores a fixed message count, except
 * DEFAULT, whose count comes from an application integer resource.
 */
package st.jibe.sca.activity.chat;

import st.jibe.sca.R;
import st.jibe.sca.app.JibeApplication;

/**
 * Conversation page size
 */
public enum ConversationPageSize {
    DEFAULT(0),
    FIVE(5),
    TEN(10),
    TWENTY(20),
    FIFTY(50);

    private final int mSize;

    private ConversationPageSize(int size) {
        // Zero marks the resource-backed size; the lookup runs once, when the enum class is
        // initialised, so DEFAULT keeps the value the resource had then.
        if (size == 0) {
            // Use conversation_page_size from resources if the size is not defined
            mSize = JibeApplication
                    .getInstance()
                    .getApplicationContext()
                    .getResources()
                    .getInteger(R.integer.conversation_page_size);
        } else {
            mSize = size;
        }
    }

    public final int getSize() {
        return mSize;
    }
}
