/*
 * Summarises one conversation for a list, drawing on either a native message store or the latest
 * communication item, whichever hasHistory finds newer. Timestamps, summary text, sender name and
 * the sticker check all branch on that choice. setHistory attaches a store and registers this
 * object as a MessageStore listener; later store and message changes reload the sticker taken from
 * the store's latest message text. Equality and hashing use the store's thread id and the chosen
 * timestamp, and compareTo orders summaries by that timestamp.
 */
package st.jibe.sca.jsc.dataprovider.history.model;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.Locale;

import st.jibe.sca.R;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.jsc.dataprovider.history.model.CommunicationItem.Type;
import st.jibe.sca.mms.MessageItem;
import st.jibe.sca.mms.MessageStore;
import st.jibe.sca.util.LongUtils;
import st.jibe.sca.util.contact.ContactSearchText;
import st.jibe.sca.util.helpers.AppUtils;
import st.jibe.sca.util.helpers.MapsIntents;
import st.jibe.sdk.client.chatsession.message.Sticker;

public abstract class ConversationSummary implements Comparable<ConversationSummary>, MessageStore.Listener
{
    private MessageStore history;
    /**
     * Taken from the store's latest message text or set directly; isStickerSummary reads it only
     * while the store is the chosen source.
     */
    private Sticker sticker;
    private CommunicationItem latestItem;
    
    @Override
    public int compareTo(ConversationSummary another)
    {
        // compareLongs receives (another, this), the reverse of this-versus-another, so summaries
        // sort opposite to compareLongs' order on timestamps.
        return compareByTimestamp(another);
    }
    
    public final boolean isStickerSummary()
    {
        if (hasHistory())
        {
            return sticker != null;
        }
        
        return latestItem != null && latestItem.getType() == Type.STICKER;
    }
    
    protected String getLastMessageText(boolean mustUseDatabase)
    {
        return "";
    }

    public final CommunicationItem getLatestItem()
    {
        return latestItem;
    }
    
    public final CommunicationItem getLatestItem(boolean mustUseDatabase)
    {
        // Returns the store's latest message when the store is newer, otherwise latestItem;
        // mustUseDatabase is passed through to the store.
        return hasHistory() ? getHistory().getLatestMessage(mustUseDatabase) : latestItem;
    }
    
    public void setLatestItem(CommunicationItem latestItem)
    {
        this.latestItem = latestItem;
    }

    public final long getTimestamp()
    {
        // Both timestamp getters prefer the store. With only a latest item, this one uses its
        // creation time while getSortTimestamp uses its getTimestamp; with neither source both
        // return 0.
        if (hasHistory())
            return history.getTimestamp();
        if (latestItem != null)
            return latestItem.getCreationTime();
        
        return 0;
    }
    
    public final long getSortTimestamp()
    {
        if (hasHistory())
            return history.getTimestamp();
        if (latestItem != null)
            return latestItem.getTimestamp();
        
        return 0;
    }
    
    public final boolean hasHistory()
    {
        // The store wins only when it is set and either there is no latest item or the store's
        // timestamp is strictly later than the item's creation time. Example: a store at 1000 and
        // an item created at 1000 gives false, so the item wins a tie.
        boolean hasHistory = false;
        if (history != null)
        {
            if (latestItem == null)
            {
                hasHistory = true;
            }
            else if (history.getTimestamp() > latestItem.getCreationTime())
            {
                hasHistory = true;
            }
        }
        return hasHistory;
    }
    
    public final String getSummaryText(Context context, boolean useDatabase)
    {
        if (hasHistory())
        {
            return loadSubject(useDatabase);
        }
        
        if (latestItem != null)
        {
            return getDescriptionText(context);
        }
        
        return "";
    }
    
    public final boolean hasNoSubject()
    {
        // Only store-backed summaries can lack a subject. An empty store or a missing latest
        // message counts as none; otherwise only an MMS with a null subject does.
        if (!hasHistory())
            return false;

        if (history.isEmpty())
            return true;

        NativeMessagingItem lastMessage = history.getLatestMessage(false);
        if (lastMessage == null)
            return true;

        return lastMessage.getType() == Type.MMS_MESSAGE && ((MmsMessageItem) lastMessage).getSubject() == null; 
    }
    
    private String loadSubject(boolean useDatabase)
    {
        // A sticker gives an empty subject. An MMS whose text is null or empty gets the localized
        // no_subject string, other types return their text as is, and a missing latest message
        // gives "".
        String subject = "";
        
        if (sticker == null)
        {
            NativeMessagingItem lastMessage = history.getLatestMessage(useDatabase);
            if (lastMessage != null)
            {
                subject = lastMessage.getText();
                if (hasEmptySubject(lastMessage))
                {
                    subject = JibeApplication.getInstance().getString(R.string.no_subject);
                }
            }
        }
        return subject;
    }

    private static boolean hasEmptySubject(NativeMessagingItem lastMessage)
    {
        if (lastMessage.getType() != Type.MMS_MESSAGE)
            return false;
        return TextUtils.isEmpty(lastMessage.getText());
    }
    
    public boolean matchesItem(CommunicationItem item)
    {
        // Matches when the item's group flag equals this summary's; with the default isGroupChat
        // every non-group item matches.
        return isGroupChat() == item.isGroupChatItem();
    }
    
    public boolean isGroupChat()
    {
        return false;
    }

    protected String getDescriptionText(Context context)
    {
        if (latestItem == null)
            return "";
        
        String text = "";
        
        // Only chat, file-transfer and location items produce text; any other type, stickers
        // included, gives "".
        switch (latestItem.getType())
        {
            case CHAT_MESSAGE:
                text = ((ChatMessageItem) latestItem).getText();
                break;

            case FILE_TRANSFER:
                text = ((FileTransferItem) latestItem).getDescription(context);
                break;

            case LOCATION_SHARING:
                LocationSharingItem item = (LocationSharingItem) latestItem;
                text = MapsIntents.getLocationPushText(context, item);
                break;
        }
        
        return text;
    }
    
    public abstract void populateIntent(Intent intent);

    public final String getSenderName(Context context, boolean mustUseDatabase)
    {
        // Empty with no latest item, the localized "you" string for outgoing items, and otherwise
        // getLastMessageText, which returns "" unless overridden.
        CommunicationItem item = getLatestItem(mustUseDatabase);
        if (item == null)
            return "";
        
        if (item.isOutgoing())
            return context.getString(R.string.you);
        
        return getLastMessageText(mustUseDatabase);
    }
    
    public final void setHistory(MessageStore history)
    {
        // Registration comes before the field is set, and the sticker is reloaded from the new
        // store straight away.
        MessageStore.registerListener(this);
        this.history = history;
        loadSticker(history);
    }

    private void loadSticker(MessageStore history)
    {
        // Leaves sticker unchanged when the store has no latest message; otherwise sticker becomes
        // whatever findStickerFromUrl returns for that text.
        NativeMessagingItem lastMessage = history.getLatestMessage(false);
        if (lastMessage != null)
        {
            sticker = AppUtils.findStickerFromUrl(lastMessage.getText());
        }
    }

    public abstract boolean matchesSearch(String query);

    public final MessageStore getHistory()
    {
        return history;
    }

    public final void setSticker(Sticker sticker)
    {
        this.sticker = sticker;
    }

    public final Sticker getSticker()
    {
        return sticker;
    }

    public final boolean hasLatestItem()
    {
        return latestItem != null;
    }

    @Override
    public int hashCode()
    {
       // Folds only getTimestamp, as high word XOR low word; equals requires equal timestamps, so
       // summaries it accepts hash alike.
       final int prime = 31;
       int result = 1;
       long time = getTimestamp();
       result = prime * result + (int) (time ^ (time >>> 32));
       return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        
        ConversationSummary other = (ConversationSummary) obj;
        boolean equal = false;
     
        // Equal when both summaries have no store, or have stores with the same thread id, and
        // getTimestamp matches. Example: stores for thread 7 with timestamps 500 and 600 are not
        // equal.
        if ((history == null && other.history != null)
                || (history != null && other.history == null))
        {
            equal = false;
        }
        else
        {
            if (history == null)
            {
                equal = true;
            }
            else
            if (history.getThreadId() != other.history.getThreadId())
                equal = false;
            else 
                equal = true;
            
            if (equal && getTimestamp() != other.getTimestamp())
                equal = false;
        }
        return equal;
    }
    
    private int compareByTimestamp(ConversationSummary another)
    {
        return LongUtils.compareLongs(another.getTimestamp(), getTimestamp());
    }
    
    protected static boolean matchesText(String text1, String text2)
    {
        // First tries a plain contains on the raw text, then on text1 normalized by
        // ContactSearchText and lower-cased with Locale.US. text2 is never changed, so the second
        // pass helps only a query already in that form.
        if (text1.contains(text2))
            return true;

        text1 = ContactSearchText
                .from(text1).getNormalized()
                .toLowerCase(Locale.US);

        return text1.contains(text2);
    }

    @Override
    public String toString()
    {
        // Describes the sticker first, then the store's latest message cut by AppUtils.truncate to
        // 20, then the latest item.
        if (sticker != null)
            return "Sticker summary: " + sticker;
        
        if (history != null && history.getLatestMessage(false) != null)
        {
            NativeMessagingItem lastMessage = history.getLatestMessage(false);
            return "SMS/MMS conversation summary. Latest message: "
                    + (lastMessage != null ? AppUtils.truncate(lastMessage.getText(), 20) : "");
        }
        else
        {
            if (latestItem != null)
                return "Summary latest communication item: " + latestItem;
        }
        
        return super.toString();
    }
    
    @Override
    public final void onStoreChanged(MessageStore store)
    {
        // Ignored until a non-empty store is attached; only a change to this summary's own store,
        // compared by equals, reloads the sticker.
        if (history == null || history.isEmpty())
            return;
        
        if (store.equals(history))
            loadSticker(store);
    }

    @Override
    public final void onMessageChanged(MessageItem item)
    {
        if (history == null || history.isEmpty())
            return;
        
        NativeMessagingItem msg = history.getLatestMessage(false);
        // Reloads only when the changed message has the same id as the store's current latest
        // message.
        if (msg != null && msg.getId() == item.getId())
            loadSticker(history);
    }
}
