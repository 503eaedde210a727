/*
 * Singleton that posts a share-request notification with no actions. The title states who wants to
 * share what kind of file, and the body is the caller's message. Posting goes through
 * BaseNotifier, so the ID is indexed by session and contact for group cancellation.
 */
package st.jibe.sca.util.notification;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import st.jibe.sca.R;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.jsc.dataprovider.history.model.FileTransferItem;
import st.jibe.sca.util.contact.ContactInfo;

@TargetApi(23)
public final class ShareNotifier extends BaseNotifier {

    private static ShareNotifier instance;

    private ShareNotifier() {
        super();
    }

    public static ShareNotifier getInstance() {
        if (instance == null) {
            instance = new ShareNotifier();
        }
        return instance;
    }

    public final void showShareRequest(final FileTransferItem item, final String message) {
        final Context context = JibeApplication.getInstance().getApplicationContext();
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        // The title reuses the same "wants to share" string as ReceiveTransferNotifier, filled
        // with the sender's name and the fileTypeLabel for the MIME type.
        final String title = context.getString(R.string.wants_to_share, ContactInfo.forUserId(item.getUserId()).getName(),
                fileTypeLabel(context, item.getMimeType()));
        final PendingIntent pendingIntent = NotificationUtils.getContentIntent(item);

        builder.setSmallIcon(R.drawable.notification_filetransfer);
        builder.setContentTitle(title);
        // The caller's message is the ticker, the collapsed text and the expanded big text.
        builder.setTicker(message);
        builder.setContentText(message);
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);
        builder.setWhen(System.currentTimeMillis());
        new NotificationCompat.BigTextStyle(builder).bigText(message);

        postNotification(item, builder.build());
    }

}
