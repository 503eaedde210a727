/*
 * Models one file transfer entry in the chat history: it is built from a history cursor row, kept
 * current as transfer events arrive through onStateEvent, and turned into text, intents and viewer
 * data for the UI. An integer state drives nearly every method. onStateEvent moves it; isFinished,
 * isTerminal and isPaused group its values; getDescription and getStatusLabel pick strings from
 * it; sendReport folds it into a smaller result code. The media type is derived on first use from
 * the mime type and cached in mediaType, which the preview, label and icon methods share. copyFrom
 * carries live transfer state over from another instance of the same transfer.
 */
package st.jibe.sca.jsc.dataprovider.history.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

import st.jibe.sca.R;
import st.jibe.sca.activity.ChatConversationActivity;
import st.jibe.sca.activity.viewer.ViewerFileSlideData;
import st.jibe.sca.activity.viewer.ViewerSlideData;
import st.jibe.sca.app.AppServices;
import st.jibe.sca.share.MediaType;
import st.jibe.sca.util.AvatarUtils;
import st.jibe.sca.util.Analytics;
import st.jibe.sca.util.contact.ContactInfo;
import st.jibe.sca.util.helpers.AppUtils;
import st.jibe.sdk.client.JibeServiceException;
import st.jibe.sdk.client.filetransfer.FileTransferEvent;
import st.jibe.sdk.client.filetransfer.FileTransferService;

public class FileTransferItem extends ReportableItem implements CommunicationItem.IdProvider {
	private static final String TAG = FileTransferItem.class.getCanonicalName();
	private long fileSize = 0;
	private long ackProgress = 0;
	private long progress = 0;
	private long transferredBytes = 0;
	private String fileName;
	private String mimeType;
	private String filePath;
	private Uri contentUri;
	private Uri localUri;
	private boolean hasRemoteFile;
	private long groupSessionId = 0;
	private String caption;
	private MediaType mediaType;

	public FileTransferItem(Cursor cursor) {
		super(cursor);

		// Columns are read by fixed index, so the query behind the cursor must place each field at
		// exactly these positions.
		fileSize = cursor.getLong(11);
		fileName = cursor.getString(18);
		mimeType = cursor.getString(19);
		filePath = cursor.getString(20);

		// A null column leaves the Uri field null; getSlideData then builds a file Uri instead of
		// using contentUri.
		String contentUriString = cursor.getString(23);
		if (contentUriString != null) {
			contentUri = Uri.parse(contentUriString);
		}

		String localUriString = cursor.getString(21);
		if (localUriString != null) {
			localUri = Uri.parse(localUriString);
		}

		// Only whether column 27 is null matters here, not its value; a true hasRemoteFile makes
		// isPreviewable return false.
		hasRemoteFile = !cursor.isNull(27);

		groupSessionId = cursor.getLong(13);

		caption = cursor.getString(24);

		setState2(cursor.getInt(14));

		setRecipientsFromString(cursor.getString(25));

		setRead(readBoolean(cursor, 12));
		setFlagged(readBoolean(cursor, 15));
	}

	@Override
	public final ContentValues toContentValues() {
		ContentValues values = super.toContentValues();
		// Only these fields are added to the superclass values; the path, URIs, caption and
		// flagged state are not written here.
		values.put("number2", fileSize);
		values.put("text1", fileName);
		values.put("text2", mimeType);
		values.put("number4", groupSessionId);
		values.put("number3", isRead() ? 1 : 0);
		return values;
	}

	@Override
	public final CommunicationItem.Type getType() {
		return CommunicationItem.Type.FILE_TRANSFER;
	}

	@Override
	public final String getMessageId() {
		return caption;
	}

	@Override
	public final long getGroupSessionId() {
		return groupSessionId;
	}

	public final String getFileName() {
		return fileName;
	}

	public final long getFileSize() {
		return fileSize;
	}

	public final void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public final long getProgress() {
		// Once an acknowledged progress is known, the two are averaged: ackProgress 80 with
		// progress 40 gives (80 + 40) / 2 = 60, while ackProgress 0 returns progress unchanged.
		return ackProgress > 0 ? (ackProgress + progress) / 2 : progress;
	}

	public final String getMimeType() {
		return mimeType;
	}

	public final String getFilePath() {
		return filePath;
	}

	public final Uri getContentUri() {
		return contentUri;
	}

	public final Uri getLocalUri() {
		return localUri;
	}

	public final void setLocalUri(Uri localUri) {
		this.localUri = localUri;
	}

	@Override
	public final boolean hasPreview() {
		if (mediaType == null) {
			// mimeType is only assigned in the constructor, so the cached type cannot go stale.
			mediaType = MediaType.fromMimeType(mimeType);
		}
		return mediaType.isPreviewable();
	}

	/**
	 * Returns true if the file is ready for preview.
	 *
	 * @return true if the ready for preview, false otherwise.
	 */
	public final boolean isPreviewable() {
		// Item can be previewed when it has no remote file and the transfer is finished
		return hasRemoteFile || !isFinished() ? false : hasPreview();
	}

	/**
	 * Applies one transfer event to the state. Each case only moves out of specific states, so a
	 * late or repeated event usually leaves the state as it is. Progress events change only the
	 * progress counters, never the state.
	 */
	public final void onStateEvent(int eventType, long info) {
		int state = getState();
		String message = "Updating state from: " + state + " new event code: " + eventType + " info: " + info;
		// Store the event info before the state is updated.
		setInfo(info);
		switch (eventType) {
			// Any pending state (-1, 1, 4 or paused 8) moves to 1.
			case 20001:
				if (isPendingState(state)) {
					setState(1);
				}
				break;
			case 20002:
			case 20010:
				// Both codes move the state from 1 to 2 only.
				if (state == 1) {
					setState(2);
				}
				break;
			case 20003:
				// This event acts only while the state is -1 or 1; in any other state it is
				// ignored.
				if (state != -1 && state != 1) {
					break;
				}
				// Info 5 and info 20001/20002 pick mirrored results by direction: incoming with
				// info 5 gives 6, outgoing with info 5 gives 5, and the reverse holds for
				// 20001/20002.
				if (info == 5) {
					setState(isIncoming() ? 6 : 5);
				} else if (info == 20001 || info == 20002) {
					setState(isIncoming() ? 5 : 6);
				} else if (info == 2 || info == 4 || info == 3) {
					// For info 2, 3 or 4, outgoing transfers always end in 6. An incoming transfer
					// that was in state 1 and can resume pauses at 8. Otherwise info 3 or 4 gives
					// 5 and info 2 gives 6. Example: incoming, state -1, info 3 skips the resume
					// check and ends in 5.
					if (!isIncoming()) {
						setState(6);
					} else if (state != -1 && canResume()) {
						setState(8);
					} else if (info == 3 || info == 4) {
						setState(5);
					} else {
						setState(6);
					}
				} else if (info == 6) {
					setState(6);
				} else if (state == 1 && canResume()) {
					setState(8);
				} else {
					setState(4);
				}
				break;
			case 20005:
				// From state 7, a resumable transfer pauses at 8, otherwise info 0 gives 9 and
				// info 8 gives 10. Any other info keeps state 7. From any non-terminal state other
				// than 7, the result is 4.
				if (state == 7) {
					if (canResume()) {
						setState(8);
					} else if (info == 0) {
						setState(9);
					} else if (info == 8) {
						setState(10);
					}
				} else if (!isTerminal()) {
					setState(4);
				}
				break;
			case 20011:
				// Only state 2 reacts: info 0 completes to 3, and any other info fails to 4.
				if (state == 2) {
					if (info == 0) {
						setState(3);
					} else {
						setState(4);
					}
				}
				break;
			case 20012:
				// The info of a progress event holds the packed byte counts that updateProgress
				// unpacks.
				updateProgress(info);
				break;
			case 20013:
				// Unlike the other events, this one sets state 7 whatever the current state is.
				setState(7);
				break;
			default:
				break;
		}
	}

	/**
	 * State 8 is counted through isPaused, so the pending set is -1, 1, 4 and 8.
	 */
	private boolean isPendingState(int state) {
		return (state == -1
				|| state == 1
				|| state == 4
				|| isPaused()
		);
	}

	/**
	 * Copies the live counters, state, info, flags, local Uri, size and session id. File name,
	 * mime type, path, caption and group session id stay as they are, so the cached mediaType
	 * remains consistent.
	 */
	public final void copyFrom(FileTransferItem item) {
		progress = item.progress;
		ackProgress = item.ackProgress;
		transferredBytes = item.transferredBytes;
		setState(item.getState());
		setInfo(item.getInfo());
		setRead(item.isRead());
		setFlagged(item.isFlagged());
		setLocalUri(item.getLocalUri());
		setFileSize(item.getFileSize());
		setSessionId(item.getSessionId());
	}

	/**
	 * Asks the transfer service about this item's session. A service exception is logged and
	 * counts as not resumable, so onStateEvent takes its non-resume branches.
	 */
	private boolean canResume() {
		// Check if resuming is possible based on session info
		FileTransferService fileTransferService = AppServices.getInstance().getFileTransferService();
		long sessionId = getSessionId();
		try {
			return fileTransferService.isResumeable(sessionId);
		} catch (JibeServiceException jibeServiceException) {
			Analytics.logException(jibeServiceException);
			return false;
		}
	}

	private void updateProgress(long msgId) {
		// The event info is split into a total and a current byte count, computed in float.
		// Example: total 2000 and current 500 give 100 * 500 / 2000 = 25. With a total of 0, the
		// float result is NaN or Infinity, and the cast gives 0 or Long.MAX_VALUE. Counts above
		// 2^24 lose float precision, so transferredBytes can be approximate.
		float total = FileTransferEvent.getTotal(msgId);
		float current = FileTransferEvent.getCurrent(msgId);
		progress = (long) (100.0f * current / total);
		transferredBytes = (long) current;
	}

	public final void setAckProgress(long ackProgress) {
		this.ackProgress = ackProgress;
	}

	public final MediaType getMediaType() {
		if (mediaType == null) {
			mediaType = MediaType.fromMimeType(mimeType);
		}
		return mediaType;
	}

	public final boolean isImage() {
		return getMediaType() == MediaType.IMAGE;
	}

	public final boolean isAccepted() {
		return getState() == 15;
	}

	public final boolean isRejected() {
		return getState() == 14;
	}

	/**
	 * Returns if the corresponding sending file service session is in a terminal state.
	 *
	 * @return true if session is terminated; false otherwise.
	 */
	public final boolean isTerminal() {
		int state = getState();
		// The terminal set is 3 to 6 and 8 to 13. State 7 is excluded, as are -1, 1, 2 and 14 to
		// 16. Paused 8 is both terminal here and pending in isPendingState.
		return (state == 5
				|| state == 6
				|| state == 4
				|| state == 3
				|| state == 8
				|| state == 9
				|| state == 10
				|| state == 11
				|| state == 12
				|| state == 13
		);
	}

	public final boolean isPaused() {
		return getState() == 8;
	}

	@Override
	public final boolean isGroupChatItem() {
		// A positive groupSessionId marks a conference transfer; the chat intent and session id both
		// rely on this.
		return groupSessionId > 0;
	}

	public final boolean isMediaContent() {
		// Only rejected items can report media content; for them, any type except FILE and UNKNOWN
		// counts.
		if (isRejected()) {
			MediaType mediaType = getMediaType();
			return mediaType != MediaType.FILE && mediaType != MediaType.UNKNOWN;
		} else {
			// state not applicable
			return false;
		}
	}

	public final Intent createChatIntent(Context context) {
		Intent intent = new Intent(context, ChatConversationActivity.class);
		// FLAG_ACTIVITY_NEW_TASK lets a non-activity context start the screen, and
		// FLAG_ACTIVITY_CLEAR_TOP reuses an existing conversation instance by clearing the
		// activities above it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (isGroupChatItem()) {
			long threadId = getGroupSessionId();
			intent.putExtra("jibe.intent.extra.isConference", true);
			intent.putExtra("jibe.intent.extra.sessionid", threadId);
			// Group transfers pass the group's user names as both the user id and the phone number
			// extras.
			intent.putExtra("jibe.intent.extra.userId", AppUtils.getGroupUserNames(threadId));
			intent.putExtra("jibe.intent.extra.phoneNumber", AppUtils.getGroupUserNames(threadId));
		} else {
			String userId = getUserId();
			ContactInfo contactInfo = getContact();
			intent.putExtra("jibe.intent.extra.userId", userId);
			intent.putExtra("jibe.intent.extra.contactId", contactInfo.getContactId());
			intent.putExtra("jibe.intent.extra.phoneNumber", contactInfo.getPhoneNumber());
		}
		return intent;
	}

	public final String getDescription(Context context) {
		String description;
		int state = getState();
		// States -1, 2, 14 to 16 and any unknown value fall to the default in-progress text. The
		// interrupted and aborted texts also depend on the stored info.
		switch (state) {
			case 1:
				description = getInProgressText(context);
				break;
			case 3:
			case 11:
			case 12:
			case 13:
				description = context.getString(getFinishedTextResId());
				break;
			case 7:
			case 8:
				description = getInterruptedText(context);
				break;
			case 6:
			case 10:
				description = getAbortedText(context);
				break;
			case 4:
			case 5:
			case 9:
				description = context.getString(R.string.file_transfer_failed);
				break;
			default:
				description = context.getString(R.string.file_transfer_in_progress);
				break;
		}
		return description;
	}

	public final String getStatusLabel(Context context) {
		String label;
		int state = getState();
		// This mirrors getDescription's grouping, except that 7/8 and 6/10 both give the aborted
		// label.
		switch (state) {
			case 1:
				label = context.getString(R.string.cd_chat_status_starting);
				break;
			case 3:
			case 11:
			case 12:
			case 13:
				label = context.getString(R.string.cd_chat_status_finished);
				break;
			case 7:
			case 8:
				label = context.getString(R.string.cd_chat_status_aborted);
				break;
			case 6:
			case 10:
				label = context.getString(R.string.cd_chat_status_aborted);
				break;
			case 4:
			case 5:
			case 9:
				label = context.getString(R.string.cd_chat_status_failed);
				break;
			default:
				label = context.getString(R.string.file_transfer_in_progress);
				break;
		}
		return label;
	}

	@Override
	protected final int getTypeLabelResId() {
		int result;
		// Image, video, audio and contact types get their own labels; every other type gets the
		// generic transfer label.
		switch (getMediaType()) {
			case IMAGE:
				result = R.string.cd_communication_item_type_file_transfer_image;
				break;
			case VIDEO:
				result = R.string.cd_communication_item_type_file_transfer_video;
				break;
			case AUDIO:
				result = R.string.cd_communication_item_type_file_transfer_audio;
				break;
			case CONTACT:
				result = R.string.cd_communication_item_type_file_transfer_contact;
				break;
			default:
				result = R.string.cd_communication_item_type_file_transfer;
				break;
		}
		return result;
	}

	private String getInProgressText(Context context) {
		if (isIncoming()) {
			return context.getString(R.string.file_transfer_in_progress);
		} else {
			return context.getString(R.string.file_transfer_preparing);
		}
	}

	/**
	 * Incoming transfers always read as aborted by the contact. For outgoing ones, the info stored
	 * by the last event picks the text: 2 gives failed, 3 gives missed by sender, and anything
	 * else gives aborted by.
	 */
	private String getAbortedText(Context context) {
		String name = getContact().getDisplayName();
		String description = null;
		if (isIncoming()) {
			description = context.getString(R.string.file_transfer_aborted_by, name);
		} else {
			switch ((int) getInfo()) {
				case 2:
					description = context.getString(R.string.file_transfer_failed);
					break;
				case 3:
					description = context.getString(R.string.file_transfer_missed_sender, name);
					break;
				default:
					description = context.getString(R.string.file_transfer_aborted_by, name);
					break;
			}
		}
		return description;
	}

	private String getInterruptedText(Context context) {
		if (isIncoming()) {
			return context.getString(R.string.file_transfer_interrupted);
		}

		String result;
		// Only outgoing transfers with info 2 name the contact as offline.
		if (getInfo() == 2) {
			String contactName = getContact().getDisplayName();
			result = context.getString(R.string.contact_offline_msg, contactName);
		} else {
			result = context.getString(R.string.file_transfer_interrupted);
		}
		return result;
	}

	@Override
	public final int getSentState() {
		// States 11, 3 and 13 are all in the isFinished set, and sendReport maps them to 3, 2 and
		// 4.
		return 11;
	}

	@Override
	public final int getDeliveredState() {
		return 3;
	}

	@Override
	public final int getReadState() {
		return 13;
	}

	/**
	 * Returns if transfer has completed.
	 *
	 * @return true if transfer has completed; false otherwise
	 */
	public final boolean isFinished() {
		int state = getState();
		// This finished set is a subset of the terminal set, and the same states select the
		// finished text in getDescription.
		return state == 3
				|| state == 11
				|| state == 12
				|| state == 13
		;
	}

	private int getFinishedTextResId() {
		int result;
		switch (getMediaType()) {
			case IMAGE:
				result = R.string.file_transfer_finished_image;
				break;
			case VIDEO:
				result = R.string.file_transfer_finished_video;
				break;
			case AUDIO:
				result = R.string.file_transfer_finished_audio;
				break;
			case CONTACT:
				result = R.string.file_transfer_finished_vcard;
				break;
			default:
				result = R.string.file_transfer_finished_unknown;
				break;
		}
		return result;
	}

	@Override
	public final int getPreviewCount() {
		// Returns a drawable resource id chosen by media type, with the generic file icon as the
		// fallback.
		int drawableId;
		switch (getMediaType()) {
			case IMAGE:
				drawableId = R.drawable.ic_image_share_default;
				break;
			case VIDEO:
				drawableId = R.drawable.ic_video_share_default;
				break;
			case AUDIO:
				drawableId = R.drawable.ic_audio_share_default;
				break;
			case CONTACT:
				drawableId = R.drawable.ic_contact_share_default;
				break;
			default:
				drawableId = R.drawable.ic_file_share_default;
				break;
		}
		return drawableId;
	}

	public final boolean hasCaption() {
		// TextUtils.isEmpty treats null and "" alike.
		return !TextUtils.isEmpty(caption);
	}

	public final boolean isOngoingConference() {
		return isFailed() && !isIncoming();
	}

	public final boolean isNotFinishedConference() {
		// This is the negation of failed-and-incoming, so it is false only for failed incoming
		// items.
		return !isFailed() || !isIncoming();
	}

	@Override
	public final int getDirection2() {
		return sendReport(getState());
	}

	public static int sendReport(int state) {
		int result;
		// Folds the state into codes 0 to 4. Example: 12 gives 2, 11 gives 3 and 13 gives 4. An
		// unknown state is logged and returns -1.
		switch (state) {
			case -1:
			case 1:
			case 2:
			case 8:
			case 14:
			case 15:
			case 16:
				result = 0;
				break;
			case 4:
			case 5:
			case 6:
			case 7:
			case 9:
			case 10:
				result = 1;
				break;
			case 3:
			case 12:
				result = 2;
				break;
			case 11:
				result = 3;
				break;
			case 13:
				result = 4;
				break;
			default: {
				Log.e(TAG, "Can't convert state to history item state. Unknown item state " + state);
				result = -1;
				break;
			}
		}
		return result;
	}

	@Override
	public final long getSessionIdValue() {
		// Group transfers report the group session id, which is the value
		// GroupChatItem.matchesItem compares with its conferenceId.
		return isGroupChatItem() ? getGroupSessionId() : super.getSessionIdValue();
	}

	@Override
	public final boolean isSelectable() {
		return true;
	}

	@Override
	public final ViewerSlideData getSlideData() {
		String contentPath;
		if (TextUtils.isEmpty(filePath)) {
			contentPath = mimeType;
		} else {
			contentPath = filePath;
		}
		// The local variable shadows the field; a stored content Uri wins, otherwise a file Uri is
		// built from contentPath.
		Uri contentUri = getContentUri();
		if (contentUri == null) {
			contentUri = Uri.fromFile(new File(contentPath));
		}
		ViewerFileSlideData data = new ViewerFileSlideData(getId(), contentUri, getMediaType());
		if (isIncoming()) {
			// The sender name is set only for incoming items.
			data.setSenderName(getContactGroup().getFirstName());
		}
		data.setDirection(getDirection());
		data.setTimestamp(getCreationTime());
		return data;
	}

	@Override
	public final Uri getUri() {
		// The Uri depends only on the item id.
		return AvatarUtils.getItemUri(getId());
	}
}
