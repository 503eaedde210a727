/*
 * Cancels file-transfer notifications for a contact or a session key across the receive-request,
 * size-warning and share-request singletons in one call.
 */
package st.jibe.sca.util.notification;

public final class NotificationCanceller {

    public static void cancelAllForContact(final String userId) {
        ReceiveTransferNotifier.getInstance().cancelByContact(userId);
        FileSizeWarningNotifier.getInstance().cancelByContact(userId);
        ShareNotifier.getInstance().cancelByContact(userId);
    }

    public static void cancelAllForKey(final long key) {
        ReceiveTransferNotifier.getInstance().cancelByKey(key);
        FileSizeWarningNotifier.getInstance().cancelByKey(key);
        ShareNotifier.getInstance().cancelByKey(key);
    }

}
