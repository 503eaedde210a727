/*
 * Builds explicit intents that open StartNewConversationActivity with one kind of shared payload
 * attached: a file transfer id, a location, an MMS id with a slide position, or chat text. Each
 * public factory starts from createBaseIntent and then adds extras, so the activity can tell the
 * payload apart by which extra keys are present.
 */
package st.jibe.sca.activity.share;

import android.content.Context;
import android.content.Intent;

import st.jibe.sca.activity.StartNewConversationActivity;
import st.jibe.sca.jsc.dataprovider.history.model.ChatMessageItem;
import st.jibe.sca.jsc.dataprovider.history.model.CommunicationItem;
import st.jibe.sca.jsc.dataprovider.history.model.FileTransferItem;
import st.jibe.sca.jsc.dataprovider.history.model.LocationSharingItem;
import st.jibe.sca.jsc.dataprovider.history.model.MmsMessageItem;
import st.jibe.sdk.client.locationsharing.LocationInformation;

public final class ConversationIntents {

    /**
     * Also reached through createIntentForItem, so both paths put the id under the same
     * file-transfer key.
     */
    public static Intent createIntentForId(Context context, long id) {
        Intent intent = createBaseIntent(context);
        intent.putExtra(StartNewConversationActivity.EXTRA_FILE_TRANSFER_ID, id);
        return intent;
    }

    public static Intent createIntentForItem(Context context, FileTransferItem item) {
        return createIntentForId(context, item.getId());
    }

    public static Intent createIntentForCoordinates(Context context, LocationSharingItem item) {
        return createIntentForLocation(context, item.getLatitude(), item.getLongitude());
    }

    /**
     * Wraps the coordinates in a LocationInformation, so the intent carries one parcelable extra
     * rather than two separate doubles.
     */
    public static Intent createIntentForLocation(Context context, double lat, double lng) {
        LocationInformation locationInfo = new LocationInformation();
        locationInfo.setLatitude(lat);
        locationInfo.setLongitude(lng);
        return createIntentWithLocation(context, locationInfo);
    }

    private static Intent createIntentWithLocation(Context context, LocationInformation locationInfo) {
        Intent intent = createBaseIntent(context);
        intent.putExtra(StartNewConversationActivity.EXTRA_LOCATION_INFORMATION, locationInfo);
        return intent;
    }

    /**
     * The attachmentTotal argument is stored under the slide-position key, next to the MMS id.
     */
    public static Intent createIntentForMessage(Context context, long id, int attachmentTotal) {
        Intent intent = createBaseIntent(context);
        intent.putExtra(StartNewConversationActivity.EXTRA_MMS_ID, id);
        intent.putExtra(StartNewConversationActivity.EXTRA_MMS_SLIDE_POSITION, attachmentTotal);
        return intent;
    }

    /**
     * The text is always added, and an MMS item also adds its id, so the activity gets both. The
     * cast relies on items of type MMS_MESSAGE being MmsMessageItem instances.
     */
    public static Intent createIntentForChatMessage(Context context, ChatMessageItem item) {
        Intent intent = createBaseIntent(context);
        intent.putExtra("jibe.intent.extra.text", item.getText());

        if (item.getType() == CommunicationItem.Type.MMS_MESSAGE) {
            long messageId = ((MmsMessageItem) item).getId();
            intent.putExtra(StartNewConversationActivity.EXTRA_MMS_ID, messageId);
        }

        return intent;
    }

    /**
     * An explicit component intent with no action and no extras; each caller adds its own payload.
     */
    private static Intent createBaseIntent(Context context) {
        return new Intent(context, StartNewConversationActivity.class);
    }

}
