/*
 * Singleton that posts a notification warning that an incoming file transfer is over a size limit,
 * with accept and reject actions. The warning names the file and gives its formatted size. Because
 * it extends BaseNotifier, the posted ID is indexed by session and contact and can be cancelled
 * through NotificationCanceller.
 */
package st.jibe.sca.util.notification;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import st.jibe.sca.R;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.jsc.dataprovider.history.model.FileTransferItem;
import st.jibe.sca.util.helpers.AppUtils;
import st.jibe.sdk.client.utils.DataVolume;

@TargetApi(23)
public final class FileSizeWarningNotifier extends BaseNotifier {

    private static FileSizeWarningNotifier instance;

    private FileSizeWarningNotifier() {
        super();
    }

    /**
     * Lazy creation without synchronization; the first call creates the instance that every later
     * call shares.
     */
    public static FileSizeWarningNotifier getInstance() {
        if (instance == null) {
            instance = new FileSizeWarningNotifier();
        }
        return instance;
    }

    public final void showSizeWarning(final FileTransferItem item) {
        final Context context = JibeApplication.getInstance().getApplicationContext();
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        final String title = context.getString(R.string.select_transfer_action);
        final String name = AppUtils.getFileDisplayName(item.getFileName());
        // The display name is passed to AppUtils.truncate with a limit of 25, which keeps the
        // warning line short.
        final String fileName = AppUtils.truncate(name, 25);
        // The size is formatted from the file's byte size.
        final String size = DataVolume.format(item.getFileSize());
        final String description = context.getString(R.string.file_exceed_warn, fileName, size);
        final PendingIntent pendingIntent = NotificationUtils.getContentIntent(item);

        builder.setSmallIcon(R.drawable.notification_filetransfer);
        builder.setContentTitle(title);
        builder.setTicker(description);
        builder.setContentText(description);
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);
        builder.setWhen(System.currentTimeMillis());
        // Wrapping the builder in BigTextStyle lets the full description show when the
        // notification is expanded.
        new NotificationCompat.BigTextStyle(builder).bigText(description);

        // Accept uses the warnings variant of the action, not the plain accept used by
        // ReceiveTransferNotifier; reject is the same shared action.
        NotificationCompat.Action accept = NotificationUtils.acceptFileTransferWarningsAction(item);
        NotificationCompat.Action reject = NotificationUtils.rejectFileTransferAction(item);
        builder.addAction(accept);
        builder.addAction(reject);
        postNotification(item, builder.build());
    }

}
