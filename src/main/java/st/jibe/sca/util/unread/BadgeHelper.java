package st.jibe.sca.util.unread;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Shows the number of unread messages on the app's launcher icon, on launchers that take the
 * badge count broadcast.
 */
public final class BadgeHelper {

    private static final String TAG = BadgeHelper.class.getCanonicalName();

    private static final String ACTION_BADGE_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";

    private BadgeHelper() {
    }

    /**
     * Counts the unread messages and sets the badge to the count; off the main thread where
     * possible, as it reads the stores.
     */
    public static void updateBadge(Context context) {
        UnreadCounts counts = new UnreadCounts();
        for (CursorCounter counter : UnreadCountTask.createCounters(context)) {
            counter.countInto(counts);
        }
        setBadge(context, counts.totalUnread());
    }

    private static void setBadge(Context context, int count) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ComponentName launcher = launch == null ? null : launch.getComponent();
        if (launcher == null) {
            Log.w(TAG, "No launcher activity to badge");
            return;
        }
        Intent intent = new Intent(ACTION_BADGE_COUNT_UPDATE);
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", launcher.getPackageName());
        intent.putExtra("badge_count_class_name", launcher.getClassName());
        context.sendBroadcast(intent);
    }
}
