/*
 * Keeps one ongoing call notification under a fixed ID. The first show after creation or after
 * cancel captures the title and the content intent. Later show and update calls only rebuild the
 * notification with new content text and keep the captured title. cancel removes the notification
 * and clears the title, which re-arms show and turns update into a no-op. All public methods are
 * synchronized on the singleton.
 */
package st.jibe.sca.util.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import st.jibe.sca.R;
import st.jibe.sca.app.JibeApplication;

public class OngoingCallNotifier {

    private static OngoingCallNotifier instance;

    private CharSequence contentTitle;
    private PendingIntent contentIntent;
    private NotificationManager notificationManager;

    /**
     * Derived from the canonical name string, so the value is the same in every run of the
     * process.
     */
    private static final int NOTIFICATION_ID = OngoingCallNotifier.class.getCanonicalName().hashCode();

    public static synchronized OngoingCallNotifier getInstance() {
        if (instance == null) {
            instance = new OngoingCallNotifier();
        }

        return instance;
    }

    private OngoingCallNotifier() {
        super();
        notificationManager = (NotificationManager) JibeApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public synchronized void show(final CharSequence contentTitle, final String contentText, final Intent localIntent) {
        // Title and intent are captured only while none is stored, so a second show with a
        // different title keeps the first title.
        if (TextUtils.isEmpty(this.contentTitle)) {
            this.contentTitle = contentTitle;
            this.contentIntent = NotificationUtils.activityPendingIntent(JibeApplication.getInstance(), localIntent);
        }

        notifyWithText(contentText);
    }

    public synchronized void update(final String text) {
        // With no stored title there is no live call notification, so the text update is dropped.
        if (!TextUtils.isEmpty(contentTitle)) {
            notifyWithText(text);
        }
    }

    private void notifyWithText(final String text) {
        final Notification notification = buildNotification(text);
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    private Notification buildNotification(final CharSequence text) {
        final Context context = JibeApplication.getInstance();
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        // setOngoing keeps the notification from being swiped away, so it stays until cancel is
        // called.
        builder.setSmallIcon(R.drawable.ic_call_notify).setContentIntent(contentIntent).setContentTitle(this.contentTitle)
                        .setContentText(text).setOngoing(true).setWhen(System.currentTimeMillis());
        return builder.build();
    }

    public synchronized void cancel() {
        notificationManager.cancel(NOTIFICATION_ID);
        this.contentTitle = null;
        this.contentIntent = null;
    }

}
