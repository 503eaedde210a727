/*
 * Shows a progress notification while smart contacts are discovered, driven by category-4 events
 * from the event bus. Each event packs the current and total counts into its info value, which
 * ImsEvent unpacks. Start and progress codes repaint through the nested ProgressNotification,
 * which reuses one builder, and the finish code removes the notification. When a finish event
 * reports current equal to total, the notifier unsubscribes and records that discovery is done, so
 * later start() calls register nothing. Discovery also counts as done from construction when
 * SdkState reports that notifications are suppressed.
 */
package st.jibe.sdk.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import st.jibe.sca.R;
import st.jibe.sdk.client.events.Event;
import st.jibe.sdk.client.events.EventObserver;
import st.jibe.sdk.client.ims.ImsEvent;
import st.jibe.sdk.events.EventBus;
import st.jibe.sdk.state.SdkState;
import st.jibe.sdk.sync.service.JibeApplication;

public class RCSDiscoveryProgressNotifier extends EventObserver {

	private static final String TAG = RCSDiscoveryProgressNotifier.class.getName();


	private static final class ProgressNotification {

		/**
		 * On these versions the notification gets a custom RemoteViews layout as its contentView
		 * instead of the builder's text and progress bar.
		 */
		private static final boolean isLegacyApi = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;

		/**
		 * One builder is kept for the whole discovery, so the title, icon, time and intent set
		 * once carry into every rebuilt notification.
		 */
		private NotificationCompat.Builder notificationBuilder;

		public ProgressNotification(Context context) {
			notificationBuilder = new NotificationCompat.Builder(context);
			notificationBuilder.setContentTitle(context.getString(R.string.st_discovering_smart_contacts));
			notificationBuilder.setSmallIcon(R.drawable.st_ic_stat_smart_contact_discovery);
			notificationBuilder.setOngoing(true);
			notificationBuilder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, JibeApplication.class), 0));
		}

		/**
		 * Called only on the start code, so the time shown stays at the start of discovery while
		 * progress updates follow.
		 */
		public final void updateTimestamp() {
			long now = System.currentTimeMillis();
			notificationBuilder.setWhen(now);
		}

		public final Notification buildNotification(Context context, int total, int current) {
			if (isLegacyApi) {
				Notification notification = notificationBuilder.build();
				notification.contentView = buildLegacyNotificationView(context, total, current);
				return notification;
			}
			else {
				// E.g. current 3 and total 10 give the text 3/10 and a determinate bar at 3 of 10.
				notificationBuilder.setContentText(current + "/" + total);
				notificationBuilder.setProgress(total, current, false);
				return notificationBuilder.build();
			}
		}

		private static RemoteViews buildLegacyNotificationView(Context context, int total, int current) {
			RemoteViews notificationView = new RemoteViews(context.getPackageName(), R.layout.st_sync_progress);
			notificationView.setImageViewResource(R.id.community_icon, R.drawable.st_ic_stat_smart_contact_discovery);
			notificationView.setTextViewText(R.id.status_text, context.getString(R.string.st_discovering_smart_contacts));
			notificationView.setTextViewText(R.id.progress, current + "/" + total);
			notificationView.setProgressBar(R.id.status_progress, total, current, false);
			return notificationView;
		}
	}


	private NotificationManager notificationManager;

	private ProgressNotification progressNotification;

	private Context context;

	private int listenerId;

	private boolean discoveryDone;

	public RCSDiscoveryProgressNotifier(Context context) {
		this.context = context;
		notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
		progressNotification = new ProgressNotification(context);
		discoveryDone = SdkState.getInstance().isNotificationSuppressed();
	}

	@Override
	public void notifyEvent(Event event) throws RemoteException {
		try {
			// Both counts come from the same info value; for the finish code they decide whether
			// discovery is complete.
			int progress = ImsEvent.getCurrent(event.getInfo());
			int total    = ImsEvent.getTotal(event.getInfo());
			switch (event.getEventCode()) {
				case 40010:
					progressNotification.updateTimestamp();
					// falls through to show the progress
				case 40011:
					// A zero total is skipped, so no bar with a maximum of 0 is drawn.
					if (total > 0) {
						updateProgress(progress, total);
					}
					break;
				case 40012:
					// The notification is removed on every finish event; only a complete one (e.g.
					// 10 of 10, not 7 of 10) also unsubscribes, so an incomplete run keeps
					// listening.
					cancelNotification();
					if (progress == total) {
						finishDiscovery();
					}
					break;
			}
		}
		catch (NullPointerException e) {
			// These two exceptions are wrapped in RuntimeException and reach the caller of
			// notifyEvent; other exceptions pass through unwrapped.
			throw new RuntimeException(e);
		}
		catch (IllegalArgumentException e) {
			throw new RuntimeException(e);
		}
	}

	private void finishDiscovery() {
		// Unsubscribes first, then sets the flag that turns later start() calls into no-ops.
		stop();
		markDiscoveryComplete();
	}

	private void markDiscoveryComplete() {
		discoveryDone = true;
	}

	private void updateProgress(int progress, int total) {
		Notification notification = progressNotification.buildNotification(context, total, progress);
		notificationManager.notify(40000, notification);
	}

	private void cancelNotification() {
		notificationManager.cancel(40000);
	}

	public void start() {
		// Registers nothing when discovery already finished or notifications were suppressed at
		// construction.
		if (!discoveryDone) {
			listenerId = EventBus.getInstance().addObserver(4, this);
		}
	}

	public void stop() {
		// listenerId stays 0 until start() registers, so calling stop() first leaves the bus
		// untouched.
		boolean isRegistered = listenerId != 0;
		if (isRegistered) {
			EventBus.getInstance().removeObserver(4, listenerId);
		}
	}

}
