/*
 * Singleton that posts an incoming file-transfer request naming the sender and the kind of file,
 * with accept and reject actions. Posting goes through BaseNotifier.postNotification. The ID is
 * therefore indexed under the item's session ID value and user ID, so NotificationCanceller can
 * cancel it as part of a group.
 */
package st.jibe.sca.util.notification;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import st.jibe.sca.R;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.jsc.dataprovider.history.model.FileTransferItem;
import st.jibe.sca.share.MediaType;
import st.jibe.sca.util.contact.ContactInfo;
import st.jibe.sca.util.helpers.AppUtils;

@TargetApi(23)
public final class ReceiveTransferNotifier extends BaseNotifier {

    private static ReceiveTransferNotifier instance;

    private ReceiveTransferNotifier() {
        super();
    }

    public static ReceiveTransferNotifier getInstance() {
        if (instance == null) {
            instance = new ReceiveTransferNotifier();
        }
        return instance;
    }

    public final void showTransferRequest(final FileTransferItem item) {
        final Context context = JibeApplication.getInstance().getApplicationContext();
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        final ContactInfo contact = ContactInfo.forUserId(item.getUserId());
        final String contactName = contact.getName();
        final String title = context.getString(R.string.select_transfer_action);
        final String description;
        // For a shared contact, the text names the vCard, taken from AppUtils.getFileBaseName
        // applied to item.getMimeType(). For any other media type, the text uses the fileTypeLabel
        // result, such as photo or video.
        if (item.getMediaType() == MediaType.CONTACT) {
            final String vcardName = AppUtils.getFileBaseName(item.getMimeType());
            description = context.getString(R.string.receive_vcard_message, contactName, vcardName);
        } else {
            description = context.getString(R.string.wants_to_share, contactName, fileTypeLabel(context, item.getMimeType()));
        }
        // Tapping the body fires the content intent that NotificationUtils builds for the item,
        // and auto-cancel removes the notification on that tap.
        final PendingIntent pendingIntent = NotificationUtils.getContentIntent(item);

        builder.setSmallIcon(R.drawable.notification_filetransfer);
        builder.setContentTitle(title);
        builder.setTicker(description);
        builder.setContentText(description);
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);
        builder.setWhen(System.currentTimeMillis());
        new NotificationCompat.BigTextStyle(builder).bigText(description);

        // Actions are added in this order, so accept comes before reject.
        NotificationCompat.Action accept = NotificationUtils.acceptFileTransferAction(item);
        NotificationCompat.Action reject = NotificationUtils.rejectFileTransferAction(item);
        builder.addAction(accept);
        builder.addAction(reject);
        postNotification(item, builder.build());
    }

}
