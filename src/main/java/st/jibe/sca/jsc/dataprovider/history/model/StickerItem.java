/*
 * Chat message that carries a sticker: an image URL, a second URL, a fallback URL and two integer
 * values, filled from a parsed Sticker or from cursor columns and written back by toContentValues.
 * When no sticker is available, the URLs are null and both integers are -1.
 */
package st.jibe.sca.jsc.dataprovider.history.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;

import st.jibe.sca.R;
import st.jibe.sdk.client.chatsession.message.Sticker;
import st.jibe.sdk.client.chatsession.message.StickerXml;

public class StickerItem extends ChatMessageItem {

    private static final String TAG = StickerItem.class.getCanonicalName();
    private boolean fallbackShown;
    private URL imageUrl;
    private URL fallbackUrl;
    private int sizeCode;
    private int stickerId;
    private URL thumbnailUrl;

    /**
     * Always passes content type 2 and null text to the full constructor, which parses the sticker
     * from imdnId.
     */
    public static StickerItem create(long id, long timestamp, int messageType, String senderId, long sessionId,
            String imdnId, String conversationId, int state) {
        return new StickerItem(id, timestamp, 2, messageType, senderId, null, sessionId, imdnId, conversationId, state);
    }

    public static StickerItem createPendingSticker(long timestamp, int messageType, String senderId, long sessionId,
            String imdnId, String conversationId, int state, Sticker sticker) {
        return new StickerItem(timestamp, messageType, senderId, sessionId, imdnId, conversationId, state, sticker);
    }

    public StickerItem(long id, long timestamp, int contentType, int messageDirection, String senderId,
            String messageText,
            long sessionId, String imdnId, String conversationId, int state) {
        super(id, timestamp, contentType, messageDirection, senderId, messageText, sessionId, imdnId,
                conversationId, state);
        Sticker sticker = null;
        try {
            // The imdnId argument is parsed as sticker XML; a null imdnId or a parse error is
            // logged, and the fields then take their empty values.
            sticker = StickerXml.parseSticker(imdnId.getBytes());
        } catch (Exception e) {
            Log.e(TAG, "Exception parsing sticker!", e);
        }
        applySticker(sticker);
    }

    private StickerItem(long timestamp, int messageDirection, String senderId, long sessionId, String imdnId,
            String conversationId, int messageState, Sticker sticker) {
        // Uses id -1, content type 2 and null text, and takes an already parsed sticker instead of
        // parsing one.
        super(-1, timestamp, 2, messageDirection, senderId, null, sessionId, imdnId, conversationId, messageState);
        applySticker(sticker);
    }

    /**
     * A null sticker leaves the three URLs null and sets both integers to -1, so an item built
     * from a missing or unparsable sticker still has every field set. The second URL is taken from
     * the sticker's getSound value.
     */
    private void applySticker(Sticker sticker) {
        if (sticker != null) {
            this.imageUrl = sticker.getImage();
            this.thumbnailUrl = sticker.getSound();
            this.fallbackUrl = sticker.getFallback();
            this.sizeCode = sticker.getId();
            this.stickerId = sticker.getCategory().id;
            return;
        }
        this.imageUrl = null;
        this.thumbnailUrl = null;
        this.fallbackUrl = null;
        this.sizeCode = -1;
        this.stickerId = -1;
    }

    /**
     * The URLs come from columns 21 to 23; column 25 goes to sizeCode and column 24 to stickerId.
     */
    public StickerItem(Cursor cursor) {
        super(cursor);
        this.imageUrl = readUrl(cursor, 21);
        this.thumbnailUrl = readUrl(cursor, 22);
        this.fallbackUrl = readUrl(cursor, 23);
        this.sizeCode = cursor.getInt(25);
        this.stickerId = cursor.getInt(24);
    }

    /**
     * A null or empty string gives null without logging; a malformed URL is logged and also gives
     * null.
     */
    private static URL readUrl(Cursor cursor, int column) {
        String str = cursor.getString(column);
        URL url = null;
        if (!android.text.TextUtils.isEmpty(str)) {
            try {
                url = new URL(str);
            } catch (MalformedURLException e) {
                Log.e(TAG, "Failed to set URL for column = " + column + " using value = " + str);
            }
        }
        return url;
    }

    public final URL getImageUrl() {
        return this.imageUrl;
    }

    public final URL getThumbnailUrl() {
        return this.thumbnailUrl;
    }

    private URL getFallbackUrl() {
        return this.fallbackUrl;
    }

    public final Type getType() {
        return Type.STICKER;
    }

    /**
     * Null URLs are left out of the values instead of being written as null, while both integers
     * are always written.
     */
    public final ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        if (this.imageUrl != null) {
            values.put("text4", this.imageUrl.toString());
        }
        if (this.thumbnailUrl != null) {
            values.put("text5", this.thumbnailUrl.toString());
        }
        if (this.fallbackUrl != null) {
            values.put("text6", this.fallbackUrl.toString());
        }
        values.put("number6", Integer.valueOf(this.sizeCode));
        values.put("number7", Integer.valueOf(this.stickerId));
        return values;
    }

    public final boolean isFallbackShown() {
        return this.fallbackShown;
    }

    public final void setFallbackShown(boolean fallbackShown) {
        this.fallbackShown = fallbackShown;
    }

    /**
     * Only message type 12 counts as group chat.
     */
    public final boolean isGroupChatItem() {
        return getMessageType() == 12;
    }

    /**
     * The fallback URL is passed as the format argument and may be null when no sticker was
     * parsed.
     */
    public final String getFallbackText(Context context) {
        return context.getString(R.string.sticker_fallback_text, new Object[] {
            getFallbackUrl()
        });
    }

    protected final int getTypeLabelResId() {
        return R.string.cd_communication_item_type_sticker;
    }
}
