/*
 * Adapts one MMS from the native message store to the history model. Direction comes from the box
 * id, and read state, item state and recipients come from the message's typed parts. Text,
 * previews and type labels depend on the slideshow, which may not be loaded yet. loadSlideshow
 * blocks the calling thread until a PDU load finishes, and hasPreview refuses to answer before
 * that. mergeFrom carries the existing body over when a fresher message replaces the wrapped one.
 */
package st.jibe.sca.jsc.dataprovider.history.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import st.jibe.sca.R;
import st.jibe.sca.activity.viewer.ViewerMmsSlideData;
import st.jibe.sca.activity.viewer.ViewerSlideData;
import st.jibe.sca.app.FeatureSupport;
import st.jibe.sca.mms.MessageItem;
import st.jibe.sca.mms.model.MmsMessage;
import st.jibe.sca.mms.model.MmsSlide;
import st.jibe.sca.mms.util.MmsCallback;
import st.jibe.sca.mms.util.MmsPart;
import st.jibe.sca.mms.util.PduLoader;

public final class MmsMessageItem extends NativeMessagingItem {
    /**
     * Latch of the slideshow load in progress. It is read and replaced only inside
     * synchronized(this) in loadSlideshow, and a count of zero means that load is over.
     */
    CountDownLatch loadLatch;

    public MmsMessageItem(MessageItem item) {
        super(item);
    }

    public static MmsMessageItem getResendState() {
        // Same as create(null): a new item wrapping a MessageItem made with no prefill text.
        return create(null);
    }

    public static MmsMessageItem create(String prefillText) {
        MessageItem item = MessageItem.create(prefillText);
        return new MmsMessageItem(item);
    }

    @Override
    public boolean isIncoming() {
        int boxId = messageItem.getBoxId();
        // Box ids 0 and 1 count as incoming and every other box id is outgoing. This also decides
        // getDirection and isOutgoing in the superclass.
        return boxId == 1 || boxId == 0;
    }

    @Override
    public CommunicationItem.Type getType() {
        return CommunicationItem.Type.MMS_MESSAGE;
    }

    private boolean hasContact() {
        return getContactSlide() != null;
    }

    private boolean hasImage() {
        return getImageSlide() != null;
    }

    private boolean hasVideo() {
        return getVideoSlide() != null;
    }

    private boolean hasAudio() {
        return getAudioSlide() != null;
    }

    private MmsSlide getImageSlide() {
        MmsMessage slideshow = getSlideshow();
        return slideshow == null ? null : slideshow.getImageSlide();
    }

    private MmsSlide getVideoSlide() {
        MmsMessage slideshow = getSlideshow();
        return slideshow == null ? null : slideshow.getVideoSlide();
    }

    private MmsSlide getAudioSlide() {
        MmsMessage slideshow = getSlideshow();
        return slideshow == null ? null : slideshow.getAudioSlide();
    }

    private MmsSlide getContactSlide() {
        MmsMessage slideshow = getSlideshow();
        return slideshow == null ? null : slideshow.getContactSlide();
    }

    public MmsMessage getSlideshow() {
        return messageItem.getSlideshow();
    }

    @Override
    public int getPreviewCount() {
        // Returns a drawable resource chosen from the first slide, or 0 when none fits. Trace: a
        // single text-only slide with non-null getText gives 0. The same slide with getText null,
        // or a slideshow with a second slide, gives the image drawable. A missing or empty
        // slideshow also gives the image drawable.
        int count = 0;

        MmsMessage slideshow = getSlideshow();
        if ((slideshow != null) && (slideshow.size() > 0)) {
            MmsSlide slide = slideshow.getSlide(0);
            if (slide.isImage()) {
                count = R.drawable.ic_image_share_default;
            } else if (slide.isVideo()) {
                count = R.drawable.ic_video_share_default;
            } else if (slide.isAudio()) {
                count = R.drawable.ic_audio_share_default;
            } else if (slide.isContact()) {
                count = R.drawable.ic_contact_share_default;
            } else if (slideshow.size() > 1 || getText() == null) {
                count = R.drawable.ic_image_share_default;
            }
        } else {
            count = R.drawable.ic_image_share_default;
        }

        return count;
    }

    public boolean isPreviewReady() {
        return messageItem.isPreviewReady();
    }

    public boolean hasMediaPreview() {
        // Needs both a ready preview and at least one image, video, audio or contact slide. Each
        // slide getter yields null while the slideshow is null, so this is false then.
        return isPreviewReady()
                && (hasImage() || hasVideo() || hasAudio() || hasContact());
    }

    public int getErrorType() {
        return messageItem.getErrorType();
    }

    public boolean isPduLoaded() {
        return messageItem.hasPdu();
    }

    public boolean isPartial() throws IllegalStateException {
        return messageItem.isPartial();
    }

    /** True once the body of the MMS is stored, and not only announced. */
    public boolean isDownloaded() {
        // Same test as isPduLoaded.
        return messageItem.hasPdu();
    }

    /** Waits until the slideshow is loaded; see loadSlideshow. */
    public void waitForPdu() throws InterruptedException {
        // Returns once the slideshow load ends, which can be without a slideshow, so check
        // isPduMissing afterwards. Throws InterruptedException if the thread is interrupted while
        // waiting.
        loadSlideshow();
    }

    /** True when loading ended without a slideshow. */
    public boolean isPduMissing() {
        return getSlideshow() == null;
    }

    public String getSubject() {
        return messageItem.getSubject();
    }

    /**
     * True for a stored MMS with something to show: a body still to download, or slides (a
     * slideshow not loaded yet counts as having them).
     */
    public boolean hasContent() {
        MmsMessage slideshow = getSlideshow();
        // Examples: an item with id -1 gives false, and a downloaded item whose loaded slideshow
        // is empty gives false. A downloaded item with a null slideshow gives true.
        return hasMessageId() && (!isDownloaded() || slideshow == null || !slideshow.isEmpty());
    }

    public void loadSlideshow() throws InterruptedException {
        // Returns at once when a slideshow is present. This check runs outside the lock, so two
        // threads may both reach the synchronized block, and the second then joins the first's
        // latch.
        if (getSlideshow() == null) {
            final CountDownLatch latch;
            synchronized (this) {
                // A latch already at zero belongs to a finished load that left no slideshow, so a
                // new load is started instead of waiting on it.
                if (loadLatch != null && loadLatch.getCount() > 0) {
                    // Another caller already started waiting on this item, so share its latch.
                    latch = loadLatch;
                } else {
                    latch = new CountDownLatch(1);
                    loadLatch = latch;
                    // If the message is already loading, no second PDU load is started; the latch
                    // is released from the message's load listener instead.
                    if (messageItem.isLoading()) {
                        setLoadListener(new MessageItem.MessageLoadListener() {
                            @Override
                            public void onLoaded(MessageItem item) {
                                latch.countDown();
                            }
                        });
                    } else {
                        // onComplete releases the latch whether or not error is set, so waiters
                        // are not left blocked after a failed load. The error itself is not passed
                        // on.
                        PduLoader.getInstance().load(messageItem.getMessageUri() , messageItem.hasPdu(), new MmsCallback() {

                            @Override
                            public void onComplete(Object id, Throwable error) {
                                notifyLoaded();
                            }

                            private void notifyLoaded() {
                                latch.countDown();
                            }
                        });
                    }
                }
            }
            // Waits outside the lock so other callers can enter and share this latch. There is no
            // timeout.
            latch.await();
        }
    }

    public void setLoadListener(MessageItem.MessageLoadListener loadListener) {
        messageItem.setLoadListener(loadListener);
    }

    public void setErrorListener(MessageItem.MessageErrorListener errorListener) {
        messageItem.setErrorListener(errorListener);
    }

    @Override
    public String getText() {
        String text;
        // Three outcomes. Without a PDU the text is the empty string. With a PDU but a missing or
        // empty slideshow it is null. Otherwise it is the first slide's text part or, lacking one,
        // the message's own text. getPreviewCount treats the null case separately.
        if (!isPduLoaded()){
            text = "";
        } else {
            MmsMessage slideshow = getSlideshow();
            if (slideshow != null && !slideshow.isEmpty()) {
                MmsSlide slide = slideshow.getSlide(0);
                text = slide.hasText() ? slide.getTextPart().getText()
                        : messageItem.getText();
            }
            else{
                text = null;
            }
        }

        return text;
    }

    @Override
    public void mergeFrom(NativeMessagingItem item) {
        // Must run before super.mergeFrom, which replaces messageItem with item.messageItem.
        // Otherwise this body would be lost whenever the incoming message has empty text.
        if (TextUtils.isEmpty(item.messageItem.getText())
                && !TextUtils.isEmpty(messageItem.getText())) {
            item.messageItem.setText(messageItem.getText());
        }
        super.mergeFrom(item);
    }

    public void setBody(String body) {
        messageItem.setText(body);
    }

    @Override
    public int getState() {
        // Precedence: read gives 5, then media content gives 3, then the delivery-status state
        // from NativeMessagingItem. isRead is true for every incoming item, so incoming items
        // always report 5.
        return isRead() ? 5 : hasMediaContent() ? 3 : super.getState();
    }

    @Override
    public Collection<String> getRecipients() {
        // Incoming items keep the superclass recipients. Outgoing items report the contents of
        // their type 1 parts, falling back to the contents of type 1, 2 and 3 parts. Both lists
        // are empty when isMmsEnabled is false or the message has no parts.
        if (isIncoming()) {
            return super.getRecipients();
        }
        List<String> recipients = getImageParts();
        if (recipients.isEmpty()) {
            recipients = getMediaParts();
        }
        return recipients;
    }

    @Override
    public int getState2() {
        // Outgoing items report the number of parts, or 0 when hasParts is false; incoming items
        // use the superclass value.
        return isIncoming() ? super.getState2() :
                messageItem.hasParts() ? messageItem.getParts().size() : 0;
    }

    @Override
    public boolean hasPreview() {
        MmsMessage slideshow = getSlideshow();
        // Precondition: the slideshow must already be loaded, for example with loadSlideshow, or
        // this throws IllegalStateException.
        if (slideshow == null) {
            throw new IllegalStateException("Cannot determine if MMS with id "
                    + getId() + " is previewable - slideshow is null at this time");
        }
        return slideshow.getPreviewSlide() != null;
    }

    private static boolean isMmsEnabled() {
        // Gates every part lookup below. When this returns false no parts are collected, so
        // hasMediaContent is false and outgoing isRead is false.
        return FeatureSupport.isMmsReadReportsSupported();
    }

    @Override
    public boolean hasMediaContent() {
        return !getMediaParts().isEmpty();
    }

    @Override
    public boolean isRead() {
        // Every incoming item counts as read; an outgoing one counts only when it has at least one
        // type 1 part.
        return isIncoming() || !getImageParts().isEmpty();
    }

    private List<String> getImageParts() {
        // Builds a new list on each call. Parts of other types, and a null part list, contribute
        // nothing.
        List<String> partDestinations = new ArrayList<String>();

        if (isMmsEnabled()) {
            List<MmsPart> parts = messageItem.getParts();
            if (parts != null) {
                for (MmsPart part : parts) {
                    if (part.getPartType() == 1) {
                        partDestinations.add(part.getContent());
                    }
                }
            }
        }

        return partDestinations;
    }

    private List<String> getMediaParts() {
        List<String> partDestinations = new ArrayList<String>();

        if (isMmsEnabled()) {
            List<MmsPart> parts = messageItem.getParts();
            if (parts != null) {
                for (MmsPart part : parts) {
                    int type = part.getPartType();
                    // Types 1, 2 and 3 are collected, so every part counted by getImageParts is
                    // counted here too.
                    if ((type == 3)
                            || (type == 2)
                            || (type == 1)) {
                        partDestinations.add(part.getContent());
                    }
                }
            }
        }

        return partDestinations;
    }

    @Override
    protected int getTypeLabelResId() {
        int resource;
        // Checks run in this order and the first match wins. A null slideshow gives the loading
        // label, a sticker comes before slide contents, and more than one slide gives the
        // slideshow label even when the slides hold images. Example: two image slides without a
        // sticker give the slideshow label.
        if (getSlideshow() == null) {
            resource = R.string.cd_communication_item_type_mms_message_loading;
        } else if (getSticker() != null) {
            resource = R.string.cd_communication_item_type_mms_message_with_sticker;
        } else if (getSlideshow() != null
                && getSlideshow().size() > 1) {
            resource = R.string.cd_communication_item_type_mms_message_slideshow;
        } else if (hasLocation()) {
            resource = R.string.cd_communication_item_type_mms_message_location;
        } else if (hasImage()) {
            resource = R.string.cd_communication_item_type_mms_message_image;
        } else if (hasVideo()) {
            resource = R.string.cd_communication_item_type_mms_message_video;
        } else if (hasAudio()) {
            resource = R.string.cd_communication_item_type_mms_message_audio;
        } else if (hasContact()) {
            resource = R.string.cd_communication_item_type_mms_message_contact;
        } else {
            resource = R.string.cd_communication_item_type_mms_message;
        }
        return resource;
    }

    @Override
    public boolean isSelectable() {
        // Only items whose PDU is stored can be selected.
        return isPduLoaded();
    }

    @Override
    public ViewerSlideData getSlideData() {
        // The viewer slide carries only the item id; the sender name is set only for incoming
        // items.
        ViewerMmsSlideData slide = new ViewerMmsSlideData(getId());
        if (isIncoming()) {
            slide.setSenderName(getContactGroup().getDisplayName());
        }
        slide.setDirection(getDirection());
        slide.setTimestamp(getCreationTime());

        return slide;
    }
}
