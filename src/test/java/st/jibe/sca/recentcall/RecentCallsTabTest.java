/*
 * Feeds the recent calls tab from two sources: a missed call written into the device call log, and
 * two auto-rejected RCS calls delivered to IncomingRcsEventService as intents. It then hosts
 * RecentCallsFragment in an activity, waits for its list to fill, lays the list out so its rows
 * exist and reads their numbers. MissedCallCountTask is run for the missed count, and the
 * notification manager shadow is polled until the missed call notification names both RCS callers.
 */
package st.jibe.sca.recentcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.provider.CallLog;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.providers.HostProviders;
import st.jibe.sca.R;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.fragments.RecentCallsFragment;
import st.jibe.sca.service.IncomingRcsEventService;
import st.jibe.sdk.client.permissions.Permissions;
import st.jibe.sdk.filetransfer.TwoUsers;

/**
 * Job 15: a missed call of the device's call log and two RCS calls the engine rejected are listed
 * in the recent calls tab, counted as three missed calls, and the RCS ones are notified.
 */
@RunWith(RobolectricTestRunner.class)
public class RecentCallsTabTest {

    @Test
    public void callsListedCountedAndNotified() throws Exception {
        HostProviders.install();
        Application app = RuntimeEnvironment.getApplication();
        // Permissions are granted before initialize, so the app starts with them already in place.
        shadowOf(app).grantPermissions(Permissions.extendedPermissions);
        JibeApplication.getInstance().initialize();

        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.NUMBER, "+15555550122");
        call.put(CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE);
        // Dated a minute back and flagged new, so it is one of the three missed calls counted
        // below.
        call.put(CallLog.Calls.DATE, System.currentTimeMillis() - 60000);
        call.put(CallLog.Calls.NEW, 1);
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
        // The engine hands on two incoming RCS calls it rejected, as it sends them: without a session id
        for (String caller : new String[] {"+15555550133", "+15555550144"}) {
            Intent rejected = new Intent("st.jibe.intent.action.incomingCallAutoRejected")
                    .putExtra("jibe.intent.extra.userId", caller)
                    .putExtra("jibe.intent.extra.mediaInfo", 3);
            // handleIntent runs the service's handling on the test thread, so each rejection is
            // processed before the next intent is sent.
            Robolectric.buildIntentService(IncomingRcsEventService.class, rejected).handleIntent();
        }

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        RecentCallsFragment fragment = new RecentCallsFragment();
        // commitNow attaches the fragment at once, so getView is not null on the next line.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ListView list = (ListView) fragment.getView().findViewById(R.id.recent_calls_list);
        // The adapter may fill off the test thread, so TwoUsers.await waits for three entries
        // before the count is asserted.
        TwoUsers.await(() -> list.getAdapter().getCount() >= 3);
        assertEquals(3, list.getAdapter().getCount());
        List<String> numbers = new ArrayList<String>();
        // A ListView creates no child views until it is measured and laid out, so getChildCount
        // would be 0 without this; 2000 pixels is tall enough for all three rows.
        list.measure(480, 2000);
        list.layout(0, 0, 480, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Stripping non-digits makes a displayed form such as +1 555-555-0133 compare as
            // 15555550133, whatever formatting the row applies.
            numbers.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString()
                    .replaceAll("[^0-9]", ""));
        }
        assertTrue(numbers.toString(), numbers.containsAll(Arrays.asList("15555550133", "15555550144", "15555550122")));

        final int[] missed = {-1};
        // onPostExecute is overridden to capture the count; -1 means not yet delivered, which the
        // await below waits past.
        new MissedCallCountTask(activity) {
            @Override
            protected void onPostExecute(Object result) {
                missed[0] = (Integer) result;
            }
        }.execute();
        TwoUsers.await(() -> missed[0] >= 0);
        // Three missed calls: the call log entry plus both rejected RCS calls.
        assertEquals(3, missed[0]);

        // The notification, once it tells of the second call, names both callers
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification may first show only the first caller, so this waits until its text
        // holds the second number, meaning the update for the second call has been posted.
        assertTrue(TwoUsers.await(() -> !shadowOf(manager).getAllNotifications().isEmpty() && shadowOf(manager)
                .getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString()
                .replaceAll("[^0-9]", "").contains("15555550144")));
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().replaceAll("[^0-9]", "")
                .contains("15555550133"));
        // The title must be the notification_call_missed_free string.
        assertEquals(app.getString(R.string.notification_call_missed_free),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }
}
