/*
 * Builds Intents that open ViewerActivity for a file transfer, a communication item, a contact, a
 * map location, a gallery state or a whole chat history. A file transfer goes through openMedia,
 * which sends FILE and UNKNOWN media to AppUtils.openFile and gives the rest to createMediaIntent.
 * Single-media, location and gallery intents set EXTRA_DISABLE_ACTIONS, but the communication-item
 * and chat-history intents do not. The three chat-history entry points all funnel into
 * startChatViewer, which turns the full item list into slides and marks where the clicked item
 * sits.
 */
package st.jibe.sca.util.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

import st.jibe.sca.activity.GalleryActivity;
import st.jibe.sca.activity.ViewerActivity;
import st.jibe.sca.activity.viewer.ChatViewerHistoryType;
import st.jibe.sca.activity.viewer.ViewerFileSlideData;
import st.jibe.sca.activity.viewer.ViewerLocationSlideData;
import st.jibe.sca.activity.viewer.ViewerSlideData;
import st.jibe.sca.jsc.dataprovider.history.model.CommunicationItem;
import st.jibe.sca.jsc.dataprovider.history.model.FileTransferItem;
import st.jibe.sca.mms.ContactList;
import st.jibe.sca.share.MediaType;

/**
 * static message items helper methods launcher class
 */
public class ViewerLauncher {

    private static final String className = ViewerLauncher.class.getCanonicalName();

    public static void openHistoryRecord(Context ctx, FileTransferItem ftItem) {
	openMedia(ctx, ftItem.getId(), ftItem.getContentUri(), ftItem.getMimeType(), ftItem.getFilePath(), ftItem.getMediaType());
    }

    public static void openCommunicationItem(Context ctx, CommunicationItem messageItem) {
	ViewerSlideData slideData = messageItem.getSlideData();
	// An item with no slide data opens nothing, and no error is raised.
	if (slideData == null) {
	    return;
	}
	Intent intent = new Intent(ctx, ViewerActivity.class);
	ViewerActivity.putSlideExtra(intent, slideData);
	ctx.startActivity(intent);
    }

    public static void openContactUri(Context ctx, Uri contactUri) {
	// An id of -1 tells createMediaIntent to leave the slide id unset.
	Intent intent = createMediaIntent(ctx, -1, contactUri, null, null, MediaType.CONTACT);
	ctx.startActivity(intent);
    }

    public static void openMedia(Context ctx, long id, Uri contentUri, String mimeType, String filePath, MediaType mediaType) {
	// FILE and UNKNOWN skip the viewer and open through AppUtils.openFile; every other media type
	// gets a ViewerActivity intent.
	switch (mediaType) {
	case FILE:
	case UNKNOWN:
	    AppUtils.openFile(ctx, contentUri, mimeType, filePath);
	    break;
	default:
	    Intent intent = createMediaIntent(ctx, id, contentUri, mimeType, filePath, mediaType);
	    ctx.startActivity(intent);
	}
    }

    private static Intent createMediaIntent(Context ctx, long id, Uri contentUri, String mimeType, String filePath, MediaType mediaType) {
	ViewerFileSlideData slideData = new ViewerFileSlideData();

	String initUriPath = !TextUtils.isEmpty(filePath) ? filePath : mimeType;
	// A non-null contentUri always wins, and a file Uri is built only when it is null.
	slideData.setUri(contentUri == null ? Uri.fromFile(new File(initUriPath)) : contentUri);
	// -1 marks a missing id, so setId is skipped for it.
	if (id != -1) {
	    slideData.setId(id);
	}
	slideData.setMediaType(mediaType);

	Intent intent = new Intent(ctx, ViewerActivity.class);
	ViewerActivity.putSlideExtra(intent, slideData);
	intent.putExtra(ViewerActivity.EXTRA_DISABLE_ACTIONS, true);
	return intent;
    }

    public static void openLocation(Context ctx, double lat, double lon) {
	ViewerLocationSlideData data = new ViewerLocationSlideData();
	data.setLatitude(lat);
	data.setLongitude(lon);

	Intent intent = new Intent(ctx, ViewerActivity.class);
	ViewerActivity.putSlideExtra(intent, data);
	intent.putExtra(ViewerActivity.EXTRA_DISABLE_ACTIONS, true);
	ctx.startActivity(intent);
    }

    /**
     * The Intent is only returned, not started; it opens the viewer in gallery mode with selection
     * shown.
     */
    public static Intent createGalleryIntent(Context ctx, GalleryActivity.State state, Uri currentSlideUri) {
	Intent intent = new Intent(ctx, ViewerActivity.class);
	intent.putExtra(ViewerActivity.EXTRA_SHOW_GALLERY, true);
	intent.putExtra(ViewerActivity.EXTRA_GALLERY_STATE, state);
	intent.putExtra(ViewerActivity.EXTRA_CURRENT_SLIDE_URI, currentSlideUri);
	intent.putExtra(ViewerActivity.EXTRA_DISABLE_ACTIONS, true);
	intent.putExtra(ViewerActivity.EXTRA_SHOW_SELECTION, true);
	return intent;
    }

    public static void openChatHistory(Context ctx, ChatViewerHistoryType historyType, long sessionId, CommunicationItem clickedItem, LinkedList<CommunicationItem> fullList) {
	// The session variant passes no contacts and threadId 0, and sends the real session id.
	startChatViewer(ctx, historyType, null, 0, sessionId, clickedItem, fullList);
    }

    public static void openChatHistoryWithContacts(Context ctx, ChatViewerHistoryType historyType, ContactList contactList, long threadId, CommunicationItem clickedItem, LinkedList<CommunicationItem> fullList) {
	// The contact variants pass sessionId -1, so startChatViewer adds no session extra for them.
	startChatViewer(ctx, historyType, contactList, threadId, -1, clickedItem, fullList);
    }

    public static void showChatHistoryWithContacts(Context ctx, ChatViewerHistoryType historyType, ContactList contactList, long threadId, CommunicationItem clickedItem, LinkedList<CommunicationItem> fullList) {
	startChatViewer(ctx, historyType, contactList, threadId, -1, clickedItem, fullList);
    }

    private static void startChatViewer(Context ctx, ChatViewerHistoryType historyType, ContactList contactList, long threadId, long sessionId,
            CommunicationItem clickedItem, LinkedList<CommunicationItem> fullList) {
	ArrayList<ViewerSlideData> slideList = new ArrayList<>();

	boolean found = false;
	int startPos = 0;
	// Example: for fullList [A, B, C] with B clicked, A raises startPos to 1, B sets found, and C
	// leaves it at 1. If no item equals clickedItem, startPos ends at the list size and is never
	// sent.
	for (CommunicationItem item : fullList) {
	    // The OR keeps found true once set, so only the first equal item counts.
	    found |= item.equals(clickedItem);
	    // position of the clicked item = number of items before it
	    if (!found) {
		startPos++;
	    }
	    slideList.add(item.getSlideData());
	}

	Intent intent = new Intent(ctx, ViewerActivity.class);
	if (contactList != null) {
	    ViewerActivity.putContactsExtra(intent, contactList.getContacts());
	}
	// -1 means no session, so the extra is left out; threadId below is always put, as 0 for the
	// session variant.
	if (sessionId != -1) {
	    intent.putExtra("jibe.intent.extra.sessionid", sessionId);
	}
	intent.putExtra("jibe.threadId", threadId);
	// Only the enum ordinal is sent, so the receiver maps it back by constant order, and
	// reordering ChatViewerHistoryType would change what it means.
	intent.putExtra(ViewerActivity.EXTRA_HISTORY_TYPE, historyType.ordinal());
	ViewerActivity.putSlideListExtra(intent, slideList);

	// Without a match no start position is put.
	if (found) {
	    intent.putExtra(ViewerActivity.EXTRA_SLIDE_POS, startPos);
	}

	ctx.startActivity(intent);
    }

}
