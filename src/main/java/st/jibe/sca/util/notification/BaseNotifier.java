/*
 * Posts file-transfer notifications through the system NotificationManager. Each posted
 * notification ID is recorded under two indexes, the item's session ID value and its user ID, so
 * groups of notifications can be cancelled together later. Subclasses build a Notification and
 * pass it to postNotification, which records the ID before notifying. cancelByKey and
 * cancelByContact each walk one index and cancel every ID recorded there. IDs come from the item's
 * long ID folded to an int by Long.hashCode.
 */
package st.jibe.sca.util.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import st.jibe.sca.R;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.jsc.dataprovider.history.model.FileTransferItem;
import st.jibe.sca.util.MimeUtils;

public abstract class BaseNotifier {

    /**
     * Notification IDs posted per session ID value, held as sets so reposting the same item adds
     * no duplicate.
     */
    private android.support.v4.util.LongSparseArray<Set<Integer>> notificationIdsByKey;
    /**
     * Notification IDs posted per user ID; entries are added by postNotification and removed only
     * by cancelByContact.
     */
    private Map<String, Set<Integer>> notificationIdsByContact;
    private NotificationManager notificationManager;

    protected BaseNotifier() {
        super();
        notificationIdsByKey = new android.support.v4.util.LongSparseArray<>();
        notificationIdsByContact = new HashMap<>();
        notificationManager = (NotificationManager) JibeApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Synchronized with the two group-cancel methods so an index set is not changed while one of
     * them iterates it.
     */
    protected final synchronized void postNotification(final FileTransferItem item, final Notification details) {
        final int notificationId = notificationIdOf(item);
        idsForKey(item.getSessionIdValue()).add(Integer.valueOf(notificationId));
        idsForContact(item.getUserId()).add(Integer.valueOf(notificationId));
        notificationManager.notify(notificationId, details);
    }

    private Set<Integer> idsForKey(final long key) {
        Set<Integer> ids = notificationIdsByKey.get(key);
        if (ids == null) {
            ids = new HashSet<>();
            notificationIdsByKey.put(key, ids);
        }
        return ids;
    }

    private Set<Integer> idsForContact(final String userId) {
        Set<Integer> ids = notificationIdsByContact.get(userId);
        if (ids == null) {
            ids = new HashSet<>();
            notificationIdsByContact.put(userId, ids);
        }
        return ids;
    }

    public final synchronized void cancelByKey(final long key) {
        final Set<Integer> ids = notificationIdsByKey.get(key);
        if (ids != null && !ids.isEmpty()) {
            for (Integer index : ids) {
                // run actual cancellation for all notifications
                cancelNotification(toNotificationId(index.intValue()));
            }
            // Only this key's entry is dropped; the same IDs stay recorded in the contact index.
            notificationIdsByKey.delete(key);
        }
    }

    public final synchronized void cancelByContact(final String userId) {
        final Set<Integer> ids = notificationIdsByContact.get(userId);
        if (ids != null && !ids.isEmpty()) {
            for (Integer index : ids) {
                // run actual cancellation for all notifications
                cancelNotification(toNotificationId(index.intValue()));
            }
            // Only this contact's entry is dropped; the same IDs stay recorded in the key index.
            notificationIdsByContact.remove(userId);
        }
    }

    /**
     * Cancels directly without touching either index, so the ID stays recorded and a later group
     * cancel just cancels it again.
     */
    public final void cancelItem(final FileTransferItem item) {
        cancelNotification(notificationIdOf(item));
    }

    // do the actual notification Cancel()
    private void cancelNotification(final int notificationId) {
        notificationManager.cancel(notificationId);
    }

    private static int notificationIdOf(final FileTransferItem item) {
        return toNotificationId(item.getId());
    }

    /**
     * Long.hashCode XORs the high and low 32 bits: 5 gives 5, while 4294967297 (high word 1, low
     * word 1) gives 0, so distinct item IDs can share a notification ID.
     */
    private static int toNotificationId(final long itemId) {
        return Long.valueOf(itemId).hashCode();
    }

    /**
     * Checks run in order and the first match wins; anything not audio, image, video or vCard gets
     * the unknown label.
     */
    protected static String fileTypeLabel(final Context context, final String mimeType) {
        if (MimeUtils.isAudioPath(mimeType)) {
            return context.getString(R.string.file_type_audio);
        } else if (MimeUtils.isImagePath(mimeType)) {
            return context.getString(R.string.file_type_photo);
        } else if (MimeUtils.isVideoPath(mimeType)) {
            return context.getString(R.string.file_type_video);
        } else if (MimeUtils.isVcardPath(mimeType)) {
            return context.getString(R.string.file_type_vcard);
        } else {
            return context.getString(R.string.file_type_unknown);
        }
    }

}
