/*
 * Tracks image shares with one contact and shows them as rows in a single non-cancelable dialog.
 * Incoming transfers come from file-transfer events, and outgoing sends are reported through
 * ShareCallback. Each share is an ImageShareEntry kept in a map keyed by session id; every access
 * to that map synchronizes on it. Each change is posted to a Handler that dispatches on the
 * transfer state to the row methods, so row and dialog work runs on the handler's looper. Events
 * are filtered by the id set through setUserId, which also sets the name shown in rows.
 */
package st.jibe.sca.sharing.imageshare;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import st.jibe.sca.R;
import st.jibe.sca.listener.CommunicationListener;
import st.jibe.sca.activity.ChatConversationActivity;
import st.jibe.sca.activity.share.ShareHelperResult;
import st.jibe.sca.jsc.dataprovider.history.model.CommunicationItem;
import st.jibe.sca.jsc.dataprovider.history.model.FileTransferItem;
import st.jibe.sca.manager.CommunicationManager;
import st.jibe.sca.power.PermissionChecks;
import st.jibe.sca.sharing.FileTransferStarter;
import st.jibe.sca.sharing.FileTransferTask;
import st.jibe.sca.sharing.ShareCallback;
import st.jibe.sca.sharing.ShareTask;
import st.jibe.sca.util.DialogHelper;
import st.jibe.sca.util.contact.ContactInfo;
import st.jibe.sca.util.helpers.AppUtils;
import st.jibe.sca.util.notification.MessageNotification;
import st.jibe.sdk.client.JibeServiceListener;
import st.jibe.sdk.client.imagesharing.ImageSharingService;

public class ImageShareManager implements View.OnClickListener, CommunicationListener, ShareCallback {

	public interface ImageShareListener {
		
		void onComplete();
	}
	
	private static final String TAG = ImageShareManager.class.getCanonicalName();

	private String userId;

	/**
	 * Contact display name shortened to 20 characters by setUserId; it is the user name in each
	 * row and in the missed-transfer texts.
	 */
	private String shortName;
	private Context context;
	/**
	 * Gates whether the dialog may be shown, and is also pushed to each starter as its dialog
	 * visibility.
	 */
	private boolean enabled;
	private ImageShareDialog dialog;
	private ImageShareListener listener;
	private ImageSharingService service;
	/**
	 * Only passed on to each outgoing SendImageShareTask.
	 */
	private boolean allowReceive;

	/**
	 * Built with no Looper argument, so it binds to the looper of the thread that constructs the
	 * manager; all row and dialog updates run there.
	 */
	private Handler handler = new ImageShareHandler(this);
	@SuppressLint("UseSparseArrays")
	private HashMap<Long, ImageShareEntry> shares = new HashMap<Long, ImageShareEntry>();
	/**
	 * Rows in the order they were added to the dialog; read and changed without a lock, unlike
	 * shares.
	 */
	private List<ImageShareItem> shareList = new ArrayList<ImageShareItem>();

	/**
	 * @param context
	 * @param listener 
	 */
	public ImageShareManager(Context context, ImageShareListener listener) {
		// A null context or listener throws before the service is created.
		if (context == null)
			throw new IllegalArgumentException("Context cannot be null");

		if (listener == null)
		    throw new IllegalArgumentException("Listener cannot be null");

		// The service listener only logs connect failures; connect and disconnect callbacks are
		// ignored.
		service = new ImageSharingService(context, new JibeServiceListener() {

		    @Override
		    public void handleServiceDisconnected(String s) {
		    }

		    @Override
		    public void handleServiceConnectFailed(String s, ConnectFailedReason cfr) {
			Log.e(TAG, "Failed to connect to " + s + " due to " + cfr);
			
		    }

		    @Override
		    public void handleServiceConnected(String s) {
		    }
		});
		// A false result is only logged, so the manager is still built and used without a
		// connection.
		boolean connected = service.connect();

		if (!connected) {
		    Log.e(TAG, "Connect call to image sharing service failed");
		}

		this.context = context;
		this.listener = listener;
		this.enabled = true;

		this.dialog = new ImageShareDialog(context);

		// The dialog is prepared once here and reused for every share.
		DialogHelper.prepare(dialog);
	}

	public final void destroy() {
		// Order matters: open shares are canceled while the service is still connected, events are
		// unregistered so no new ones arrive, and disabling dismisses the dialog before the
		// service disconnects.
		cancelAll();
		unregisterListener();
		setEnabled(false);
		service.disconnect();
	}

	public final void registerListener() {

	    // Without the overlay permission the manager never registers, so it sees no incoming
	    // shares; canShowDialog makes the same check.
	    if (PermissionChecks.needsOverlayPermission(context)) {
		return;
	    }

		CommunicationManager.registerListener(
				CommunicationManager.EventCategory.FILE_TRANSFER, this);
	}

	private void unregisterListener() {
		CommunicationManager.unregisterListener(
				CommunicationManager.EventCategory.FILE_TRANSFER, this);
	}

	/**
	 * Create the image sharing request.
	 *
	 * @param context
	 * @param fti
	 */
	private FileTransferTask createReceiveSession(Context context, FileTransferItem fti) {

	    // The request is initialized at once, before isReceiveAllowed decides whether it is
	    // accepted or rejected.
	    FileTransferTask imageShareRequest = new ImageShareRequest(context, fti, service);
	    imageShareRequest.initialize();
		return imageShareRequest;
	}

	private void beginTransfer(ImageShareEntry data) {
		// When mobile data may be used, the transfer starts directly; otherwise the starter's
		// onTransferStart takes over.
		if (AppUtils.canUseMobileData(context)) {
			startTransfer(data);
		} else {
			data.starter.onTransferStart();
		}
	}
	
	private void startSending(ImageShareEntry data) {
		// The outgoing row uses the file's short name and the session id from onSessionStarted.
		addSendingItem(data.shortName, data.sessionId);
		showDialog();
	}

	private void onStarted(ImageShareEntry data) {
		// Only incoming shares get a row here, already in progress mode; outgoing rows are added
		// by startSending.
		if (data.incoming) {
			ImageShareItem item = addReceivingItem(data.shortName, data.sessionId);
			
			item.showProgress();
			
			showDialog();
		}
	}

	private void onProgress(ImageShareEntry data) {
		
		ImageShareItem item = findItem(data.sessionId);
		if (item != null) {
			item.setProgress(data.progress);
		} else {
			Log.w(TAG, "Could not set share progress. Session id "
					+ data.sessionId + " not found");
		}
	}

	private void onFinished(ImageShareEntry data) {
		// An incoming row is removed once done, and the handler then opens the file. An outgoing
		// row stays, marked sent, until the user closes it.
		if(data.incoming) {
			removeItem(data.sessionId);
		} else {
			SendImageShareItem item = (SendImageShareItem) findItem(data.sessionId);
			if (item != null) {
				item.markSent();
			} else {
				Log.w(TAG, "Could not set share as finished. Session id "
						+ data.sessionId + " not found");
			}
		}
	}

	private void onFailed(ImageShareEntry data) {

		ImageShareItem item = findItem(data.sessionId);
		if (item != null) {
			item.showFinished(getFailedText(data.shortName));
		}
	}
	
	private void onCanceled(ImageShareEntry data) {
		ImageShareItem item = findItem(data.sessionId);
		if (item != null) {
			item.showFinished(getFailedText(data.shortName));
		} else {
			Log.w(TAG, "Could not set share as canceled by remote. Session id "
					+ data.sessionId + " not found");
		}
	}
	
	private void onInterrupted(ImageShareEntry data) {
		ImageShareItem item = findItem(data.sessionId);
		if (item != null) {
			item.showFinished(getInterruptedText(data.shortName));
		} else {
			Log.w(TAG, "Could not set share as canceled by remote. Session id "
					+ data.sessionId + " not found");
		}
	}
	
	private void onImageShareFailed(ImageShareEntry data) {
		ImageShareItem item = findItem(data.sessionId);
		if(item != null) {
			item.showFinished(getErrorText(data));
		} else {
			Log.w(TAG, "Could not set image share as failed. Session id " + data.sessionId + " not found");
		}
	}
	
	private ImageShareItem addReceivingItem(
			String fileName, long sessionId) {
		ReceiveImageShareItem item = new ReceiveImageShareItem(
				context, fileName, getDisplayName(), sessionId, this, dialog.getContainer());
		
		addItem(item);
		return item;
	}

	private ImageShareItem addSendingItem(String fileName,
			long sessionId) {
		SendImageShareItem item = new SendImageShareItem(context, fileName,
			getDisplayName(), sessionId, this, dialog.getContainer());
		
		addItem(item);
		return item;
	}

	/**
	 * @param item
	 */
	private void addItem(ImageShareItem item) {
		
		// Remove any finished item
		removeFinishedItem();
		
		// At most one finished row, the first in list order, is dropped per add, so closed rows do
		// not pile up. The row is set as its view's tag so that onClick can find it from the
		// button.
		View view = item.getView();
		view.setTag(item);
		dialog.addView(view);
		shareList.add(item);
	}

	private void removeFinishedItem() {
		ImageShareItem finishedItem = findFinishedItem();
		if(finishedItem!= null) {
			discardItem(finishedItem);
		}
	}

	/**
	 * @return the first finished item, or null if there is none
	 */
	private ImageShareItem findFinishedItem() {
		ImageShareItem item = null;
		for(ImageShareItem i : shareList) {
			if(i.isFinished()) {
				item = i;
				break;
			}
		}
		return item;
	}

	/**
	 * @param sessionId
	 */
	private void removeItem(long sessionId) {
		ImageShareItem item = findItem(sessionId);
		if (item != null) {
			discardItem(item);
		} else {
			Log.w(TAG, "Couldn't remove share. Session id " + sessionId
					+ " not found");
		}
	}

	/**
	 * @param item
	 */
	private void discardItem(ImageShareItem item) {
		// Dismissing when the last row goes keeps an empty dialog off screen; showDialog shows it
		// again when a new row is added.
		shareList.remove(item);
		dialog.removeView(item.getView());
		
		if (shareList.isEmpty()) {
			dialog.dismiss();
		}
	}
	
	/**
	 * 
	 * @param sessionId
	 * @return the item of the session, or null if not found
	 */
	private ImageShareItem findItem(long sessionId) {
		ImageShareItem result = null;
		// Linear search by session id; if ids repeat, the first match wins.
		for (ImageShareItem item : shareList) {
			if (item.getSessionId() == sessionId) {
				result = item;
				break;
			}
		}
		return result;
	}

	/**
	 * Show the the dialog if not showing yet.
	 */
	private void showDialog() {
		// show() runs only when the manager is enabled, the overlay permission is held and the
		// dialog is not already up.
		if (canShowDialog() && !dialog.isShowing()) {
			try {
				dialog.show();
			}
			catch (RuntimeException e) {
				// Just log the error in case Android throws an exception for showing dialog
				Log.e(TAG, "Failed to show dialog", e);
			}
		}
	}

	private void cancelImageShare(long sessionId) {
		CommunicationManager.getInstance().cancelImageShare(service, sessionId);
	}

	public final void cancelAll() {
	    // Only entries that have not ended are canceled, each through CommunicationManager with
	    // this manager's service.
	    synchronized (shares) {
		for (ImageShareEntry session : shares.values()) {
		    if (!session.ended) {
			cancelImageShare(session.sessionId);
		    }
		}
	    }
	}

	private boolean canShowDialog() {
		
	    if (PermissionChecks.needsOverlayPermission(context)) {
		return false;
	    }

		return enabled;
	}


	/**
	 * @return whether the feature is enabled, as last set by setEnabled.
	 */
	public final boolean isEnabled() {
		return enabled;
	}

	/**
	 * Enable/disable the feature. Will hide the dialog if its visible.
	 * 
	 * @param enabled
	 */
	public final void setEnabled(boolean enabled) {
		// Visibility is first pushed to every starter. The dialog is then dismissed when disabled,
		// or shown again when enabled with rows left; enabling with no rows shows nothing.
		this.enabled = enabled;

		
		synchronized (shares) {
		    for (ImageShareEntry data : shares.values()) {
				if (data.starter != null) {
					data.starter.setDialogVisible(enabled);
				}
		    }
		}
		
		if (!enabled && dialog.isShowing()) {
			dialog.dismiss();
			
		} else if (enabled && !shareList.isEmpty()) {
			showDialog();
		}
	}
	
	public final void setAllowReceive(boolean allowReceive) {
		this.allowReceive = allowReceive;
	}	
	
	public final String getUserId() {
		return userId;
	}
	
	public final void setUserId(String userId) {
		// Null or empty ids throw. The display name is then passed to AppUtils.truncate with a
		// limit of 20.
		if(TextUtils.isEmpty(userId)) {
			throw new IllegalArgumentException("User id cannot be empty");
		}
		
		this.userId = userId;
		this.shortName = AppUtils.truncate(ContactInfo.forUserId(this.userId).getDisplayName(), 20);
	}
	
	/**
	 * Returns the shorter display name of the user.
	 * 
	 * @return String the shorter display name of the user.
	 */
	private String getDisplayName() {
		return shortName;
	}	

	/**
	 * Handle the send/receive button action. An unfinished transfer is
	 * canceled, and the item is removed from the dialog.
	 */
	@Override
	public void onClick(View v) {
		// The tag is read from the clicked view's parent, so the action button must sit directly
		// in the row root that addItem tagged; otherwise the lookup fails.
		ImageShareItem item = (ImageShareItem) ((View) v.getParent()).getTag();
		
		if(item == null) {
			throw new IllegalStateException(
					"View that was clicked does not have a ImageShare tag!");
		}
		
		// A row that is still running is canceled first. Either way the row is removed, which may
		// dismiss the dialog.
		if (!item.isFinished()) {
			cancelImageShare(item.getSessionId());
		}
		discardItem(item);
	}

	public final void handleShareIntent(final Intent data) {
		// A null result from the intent is logged and ignored. Otherwise an outgoing task is built
		// for the current user with this manager as its callback, given the current visibility and
		// started.
		ShareHelperResult result = ShareHelperResult.fromIntent(data);
		if (result == null) {
			Log.e(TAG, "Ignoring file shareData request, file result is null!");
			return;
		}

            SendImageShareTask session = SendImageShareTask.create(context, service,
                                                         userId,
						 allowReceive, result, this);
		session.initialize();
		session.setDialogVisible(enabled);
		session.onTransferStart();
	}
	
	/**
	 * Starts the transfer of the share.
	 * 
	 * @param data
	 */
	private static void startTransfer(ImageShareEntry data) {
		((FileTransferTask) data.starter).startTransfer();
	}	
	
	@Override
	public final boolean onItemAdded(CommunicationItem item) {
		boolean consumed = false;

		// Only file-transfer items for the current user are taken, and such an item is reported as
		// consumed whether it is accepted or rejected.
		if (item.getType() == CommunicationItem.Type.FILE_TRANSFER
				&& TextUtils.equals(userId, item.getUserId())) {
			FileTransferItem fti = (FileTransferItem) item;
			FileTransferTask starter = createReceiveSession(context, fti);

			// Only one incoming share may run at a time: any incoming entry that has not ended
			// causes a reject.
			boolean receiveAllowed = isReceiveAllowed();
			if (receiveAllowed) {
			    startReceive(starter, fti);
			} else {
				Log.w(TAG, "Rejecting image share. isImageShareReceivingAllowed() is false");
				starter.reject();
			}

			consumed = true;
		}

		return consumed;
	}
	
	private void startReceive(FileTransferTask starter, FileTransferItem fti) {
		starter.setDialogVisible(enabled);
		// The entry is keyed by the item's session id, and the item's current state goes to the
		// handler the same way as any later update.
		ImageShareEntry session = new ImageShareEntry(starter, fti);
		addEntry(session);
		postMessage(session, fti.getState());          
	}

	private void addEntry(ImageShareEntry session) {
		synchronized (shares) {
			shares.put(session.sessionId, session);
		}
	}
	
	private boolean isReceiveAllowed() {
		synchronized (shares) {
			for(ImageShareEntry s : shares.values()) {
				if(s.incoming && !s.ended) {
					return false;
				}
			}

			return true;
		}
	}	
	
	public final boolean isSendAllowed() {
		synchronized (shares) {
			for(ImageShareEntry s : shares.values()) {
				// The counterpart check for outgoing shares: false while any outgoing entry is
				// still running.
				if(!s.incoming && !s.ended) {
					return false;
				}
			}

			return true;
		}	    
	}

	@Override
	public final boolean onItemUpdated(CommunicationItem item) {
		boolean consumed = false;

		if (item.getType() == CommunicationItem.Type.FILE_TRANSFER) {
			FileTransferItem fti = (FileTransferItem) item;

			if (isTracked(fti)) {
				updateItem(fti);
				consumed = true;
			}
		}

		return consumed;
	}	
	
	private boolean isTracked(FileTransferItem fti) {
		boolean tracked;
		
		// Updates count only for the current user and for session ids already in the map; others
		// are left unconsumed.
		if(!TextUtils.equals(userId, fti.getUserId())) {
			tracked = false;
		} else {
			synchronized (shares) {
				tracked = shares.containsKey(fti.getSessionId());
			}
		}
		
		return tracked;
	}
	
	private void updateItem(FileTransferItem fti) {
		
		// Update the session
		
		ImageShareEntry session = findEntry(fti.getSessionId());
		
		if(session == null) {
			Log.w(TAG, "Could not find session " + fti.getSessionId() + " in image share map");
		} else if(!session.ended) {
			session.readState(fti);
			if (session.ended) {
				
				// Status 3 is a finished transfer, which needs no notification
				if (fti.getState() != 3) {
					showNotification(session, fti.getState());
				}
				listener.onComplete();
			}
			
			postMessage(session, fti.getState());
		}
	}

	private ImageShareEntry findEntry(long sessionId) {
		synchronized (shares) {
			return shares.get(sessionId);
		}
	}	
	
	/**
	 * Creates and sends the message for updating UI after something has changed.
	 * 
	 * @param session
	 * @param status
	 */
	private void postMessage(ImageShareEntry session, int status) {
		// The entry object itself travels in the message, and the handler reads its fields when it
		// runs, so the progress shown may be newer than the posted state. what is always 0 and
		// arg1 carries the state.
		Message message = Message.obtain(handler, 0, session);
		message.arg1 = status;
		message.sendToTarget();
	}	
	
	/**
	 * Shows a notification to the user.
	 * 
	 * @param session
	 * @param status
	 */
	private void showNotification(ImageShareEntry session,
			int status) {
		String title = getNotificationText(session, status);

		if (!TextUtils.isEmpty(title)) {
			postNotification(session.sessionId, title);
		} else {
			Log.w(TAG,
					"Did not show file shareData notification since title was empty!");
		}
	}

	private void postNotification(long sessionId, String title) {
		Intent intent = new Intent(context, ChatConversationActivity.class);
		intent.putExtra("jibe.intent.extra.contactId", ContactInfo.forUserId(userId).getContactId());
		intent.putExtra("jibe.intent.extra.userId", userId);
		intent.putExtra("jibe.intent.extra.sessionid", sessionId);
		// NEW_TASK lets the intent start an activity from any context, and CLEAR_TOP brings an
		// existing conversation screen to the front. The extras name the contact, user and
		// session.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);

		MessageNotification notification = new MessageNotification(
				userId, sessionId, title, context, title);
		notification.show(intent);
	}

	private String getNotificationText(ImageShareEntry session,
			int status) {
	    // State 4 uses getErrorText on the entry's info status. States 5 and 6 give the failed
	    // text, and any other state yields null, which showNotification only logs; for example,
	    // state 7 produces no notification.
	    String errorText = status == 4 ? getErrorText(session)
				   : getFailureText(session, status);
		return errorText;
	}
	
	private String getFailureText(ImageShareEntry session, int status) {
		String text;

		switch (status) {
		case 5:
		case 6:
			text = getFailedText(session.shortName);
			break;
		default:
			text = null;
			break;
		}

		return text;
	}
	
	private String getFailedText(String fileName) {
		return context.getString(R.string.file_transfer_failed) + " (" + fileName + ")";
	}

	private String getInterruptedText(String fileName) {
		return context.getString(R.string.file_transfer_interrupted) + " (" + fileName + ")";
	}	
	
	private String getErrorText(ImageShareEntry session) {
		String errorText;
		
		// This switches on the entry's info status, not the transfer state. Case 3 picks the
		// receiver or sender text by direction and fills in the contact's short name; the default
		// appends the file's short name when there is one.
		switch (session.status) {
		case 1:
			errorText = context.getString(R.string.file_transfer_failed);
			break;
		case 2:
			errorText = context.getString(R.string.contact_offline_msg);
			break;
		case 3:
			if(session.incoming) {
				errorText = context.getString(R.string.file_transfer_missed_receiver, shortName);
			} else {
				errorText = context.getString(R.string.file_transfer_missed_sender, shortName);
			}
			break;
		default:
			if(!TextUtils.isEmpty(session.shortName)) {
				errorText = context.getString(R.string.file_transfer_failed) + " (" + session.shortName + ")";
			} else {
				errorText = context.getString(R.string.file_transfer_failed);
			}
			break;
		}
		return errorText;
	}

	@Override
	public final void onSessionStarted(ShareTask task, long requestId, long groupSessionId) {
		// State -1 makes the handler treat this as a new outgoing session and add its row.
		enqueueEvent(task, groupSessionId, -1);
	}

	@Override
	public final void onSessionFailed(ShareTask task, long requestId) {
		// A failed send has no session id, so it is stored under 0 with state 4 and marked ended
		// at once; a second failure replaces the first entry under the same key. The handler then
		// shows the error on a row with id 0, or logs that none was found.
		enqueueEvent(task, 0, 4);
	}	

	private void enqueueEvent(ShareTask task, long sessionId, int status) {
		ImageShareEntry entry = new ImageShareEntry(task, sessionId);
		entry.ended = status == 4;
		addEntry(entry);
		postMessage(entry, status);		
	}

	/**
	 * Mutable state of one share, shared between the event path and the handler. incoming is set
	 * only by the FileTransferItem constructor, and outgoing entries keep status and progress at 0
	 * unless a later update reads state into them.
	 */
	private static final class ImageShareEntry {
		public FileTransferStarter starter;
		public boolean incoming;
		public long sessionId;
		public boolean ended;
		public int progress;
		public int status;
		public String fileName;
		public String shortName;

		ImageShareEntry(FileTransferTask fts, FileTransferItem fti) {
			this(fts);			
			this.sessionId = fti.getSessionId();
			this.incoming = true;
			
			readState(fti);
		}

		private void readState(FileTransferItem fti) {
			// ended follows the item's terminal flag, status holds its info value that
			// getErrorText switches on, and progress feeds the row bar.
			this.ended = fti.isTerminal();
			this.status = (int) fti.getInfo();
			this.progress = (int) fti.getProgress();
		}

		private ImageShareEntry(FileTransferStarter starter) {
			this.starter = starter;
			// fileName is the starter's file path, which is used to open received files; shortName
			// is its display name shortened to 20 characters for rows and texts.
			this.fileName = starter.getFilePath();
			
			updateShortName();
		}

		private void updateShortName() {
			this.shortName = AppUtils.truncate(AppUtils.getFileDisplayName(fileName), 20);
		}

		ImageShareEntry(ShareTask starter, long sessionId) {
			this(starter);
			this.sessionId = sessionId;
		}
	}

	/**
	 * Handler for handling messages posted.
	 */
	static final class ImageShareHandler extends Handler {

		private final WeakReference<ImageShareManager> managerRef;

		ImageShareHandler(ImageShareManager manager) {
			managerRef = new WeakReference<ImageShareManager>(manager);			
		}

		@Override
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);

			ImageShareManager manager = managerRef.get();

			// The handler holds the manager weakly, so a pending message does not keep a discarded
			// manager alive; such messages are simply dropped.
			if (manager == null)
				return;

			// States without a case here, such as 0, are ignored.
			ImageShareEntry session = (ImageShareEntry) msg.obj;

			// arg1 holds the file transfer status, -1 for a newly started session
			switch (msg.arg1) {
			case -1:
				// An incoming entry starts its transfer, while an outgoing one gets its row and
				// the dialog.
				if (session.incoming) {					
					manager.beginTransfer(session);
				} else {
					manager.startSending(session);
				}
				
				break;

			case 1:
				manager.onStarted(session);
				break;

			case 2:
				manager.onProgress(session);
				break;

			case 3:
				manager.onFinished(session);

				if (session.incoming) {
					// Only received files are opened, using the path taken from the starter.
					AppUtils.openFilePath(manager.context, session.fileName);
				}

				break;
				
			case 4:
				manager.onImageShareFailed(session);
				break;

			case 5:
			case 9:
				manager.onFailed(session);
				break;

			case 6:
			case 10:
				manager.onCanceled(session);
				break;

			case 7:
			case 8:
				manager.onInterrupted(session);
				break;
			}
		}
	}
}
