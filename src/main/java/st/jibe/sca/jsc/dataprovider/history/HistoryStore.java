package st.jibe.sca.jsc.dataprovider.history;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import st.jibe.sca.R;
import st.jibe.sca.app.AppServices;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.jsc.dataprovider.contacts.CursorUtils;
import st.jibe.sca.jsc.dataprovider.history.model.CallItem;
import st.jibe.sca.jsc.dataprovider.history.model.ChatMessageItem;
import st.jibe.sca.jsc.dataprovider.history.model.CommunicationItem;
import st.jibe.sca.jsc.dataprovider.history.model.ContactHistoryItem;
import st.jibe.sca.jsc.dataprovider.history.model.ConversationSummary;
import st.jibe.sca.jsc.dataprovider.history.model.FileTransferItem;
import st.jibe.sca.jsc.dataprovider.history.model.GroupChatItem;
import st.jibe.sca.jsc.dataprovider.history.model.GroupInfoItem;
import st.jibe.sca.jsc.dataprovider.history.model.GroupStateChangeItem2;
import st.jibe.sca.jsc.dataprovider.history.model.LocationSharingItem;
import st.jibe.sca.jsc.dataprovider.history.model.ReportableItem;
import st.jibe.sca.jsc.dataprovider.history.model.StickerItem;
import st.jibe.sca.mms.ContactList;
import st.jibe.sca.util.DeviceUtils;
import st.jibe.sca.util.FileUtils;
import st.jibe.sca.util.SqlUtils;
import st.jibe.sca.util.contact.BlockedContactsManager;
import st.jibe.sca.util.contact.ContactInfo;
import st.jibe.sca.util.helpers.AppUtils;
import st.jibe.sdk.client.chatsession.message.ChatMessage;
import st.jibe.sdk.client.chatsession.message.Sticker;
import st.jibe.sdk.client.filetransfer.FileTransferInfo;
import st.jibe.sdk.client.filetransfer.FileTransferServiceResult;
import st.jibe.sdk.client.history.BaseHistoryStore;
import st.jibe.sdk.client.locationsharing.LocationInformation;
import st.jibe.sdk.client.locationsharing.LocationSharingResult;
import st.jibe.sdk.client.utils.Content;

/**
 * Stores and queries communication items in the history table and per-recipient delivery states in
 * the history_item_state table. Integer type and state codes are written straight into SQL.
 */
public class HistoryStore extends BaseHistoryStore implements CommunicationItem.ColumnNames {

	private static final String TAG = HistoryStore.class.getCanonicalName();
	/**
	 * The %s slots take a WHERE condition and a GROUP BY column. The subquery keeps the highest id
	 * of each group, so one row per group is returned.
	 */
	private static final String LATEST_QUERY_FORMAT = "SELECT " + columnList
			+ " FROM history WHERE id IN (SELECT MAX(id) FROM history WHERE %s  GROUP BY %s) ORDER BY id DESC";
	/**
	 * Each group chat session (types 7, 12, and type 1 with number1 7) yields its newest row. The
	 * subject comes from text1 of the session's type 1 / number1 7 row through the left join. The
	 * join is left so sessions without that row still appear with a null subject.
	 */
	private static final String LATEST_WITH_SUBJECT_QUERY = "SELECT " + columnList
			+ ",subject FROM history LEFT OUTER JOIN (SELECT sessionid AS a, text1 AS subject FROM history WHERE (type = 1 AND number1 = 7)) ON history.sessionid = a  WHERE id IN (SELECT MAX(id) FROM history WHERE (type = 7 OR type = 12 OR (type = 1 AND number1 = 7)) GROUP BY sessionid) ORDER BY id DESC";
	private static final String[] ID_PROJECTION = {"id"};

	public HistoryStore(Context context) {
		super(context);
	}

	public HistoryStore(Context context, String databasePath) {
		super(context, databasePath);
	}

	private List<CommunicationItem> listAscending(String filter) {
		return loadItems(filter, "id ASC");
	}

	private List<CommunicationItem> loadFiltered(String filter, String orderBy) {
		return loadItems(filter, orderBy);
	}

	private List<CommunicationItem> loadItems(String filter, String orderBy) {
		Cursor cursor = null;
		List<CommunicationItem> out = new ArrayList<CommunicationItem>();
		// Zero means no LIMIT clause, so every matching row is loaded.
		int limit = 0;
		try {
			cursor = queryWithLimit(filter, orderBy, limit);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					CommunicationItem item = CommunicationItem.fromCursor(cursor);
					// Rows that fromCursor cannot turn into an item are skipped.
					if (item != null) {
						out.add(item);
					}
				}
			}
		} catch (SQLiteException ex) {
			// A query error is logged and the items collected so far (possibly none) are returned
			// instead of throwing.
			Log.e(TAG, "Error getting all communication items. Filter: " + filter + "; orderBy: " + orderBy, ex);
		} finally {
			CursorUtils.close(cursor);
		}
		return out;
	}

	private Cursor queryWithLimit(String filter, String orderBy, int limit) throws SQLiteException {
		// A limit of 0 or less means no limit. LIMIT is appended to the order clause because this
		// query overload takes no separate limit argument. Example: "id DESC" with limit 20
		// becomes "id DESC LIMIT 20".
		if (limit > 0) {
			orderBy += " LIMIT " + limit;
		}
		SQLiteDatabase db = getReadableDatabase();
		return db.query("history", COLUMNS, filter, null, null, null, orderBy);
	}

	/**
	 * Get all inbox items.
	 *
	 * @return List of inbox items.
	 */
	public final List<CommunicationItem> getInboxItems() {
		StringBuilder filter = new StringBuilder();
		filter.append("((");
		//incoming single chat messages
		filter.append("type=").append(2).append(" and ");
		filter.append("number4=0) or (");
		//incoming sticker single chat messages
		filter.append("type=").append(11).append(" and ");
		filter.append("number4=0) or (");
		//incoming file transfers
		filter.append("type=").append(4).append(" and ");
		// A null number4 marks a file transfer that is not tied to a group session;
		// getGroupInboxItems uses the opposite test.
		filter.append("number4 is null and ");
		filter.append("number6=0) or ");
		//incoming shared location messages
		filter.append("(").append("type=").append(9).append(" and ");
		filter.append("number4 is null and ");
		filter.append("number2=0))");
		// The incoming-direction and blocked-user rules apply to the whole OR group, which is why
		// the group is parenthesised before they are appended.
		appendIncomingDirection(filter);  //General rules that apply to all cases.
		appendContactExclusion(filter);
		return loadFiltered(filter.toString(),
				"creationTimestamp DESC");
	}

	/**
	 * Returns the list of all group messages.
	 *
	 * @return List of group inbox items.
	 */
	public final List<CommunicationItem> getGroupInboxItems() {
		StringBuilder filter = new StringBuilder();
		filter.append("((((");
		//incoming group chat messages
		filter.append("type=").append(7).append(" and ");
		filter.append("number4=0) or (");
		//incoming sticker group chat messages
		filter.append("type=").append(12).append(" and ");
		filter.append("number4=0) or (");
		//incoming group file transfers
		filter.append("type=").append(4).append(" and ");
		filter.append("number4 is not null and ");
		filter.append("number6=0) or ");
		//incoming group location shares
		filter.append("(").append("type=").append(9).append(" and ");
		filter.append("number4 is not null and ");
		filter.append("number2=0))");
		//General rules that apply to all cases.
		appendIncomingDirection(filter);
		// Closes the message group before the invitation alternative is ORed in, so the direction
		// rule does not apply to invitations. The blocked-user rule appended next does apply to
		// both alternatives.
		filter.append(")");
		//incoming group chat invitations
		appendInvitationFilter(filter);
		filter.append(")");
		appendContactExclusion(filter);
		return loadFiltered(filter.toString(),
				"creationTimestamp DESC");
	}

	/**
	 * Appends an OR alternative. The caller must have closed its preceding group so the
	 * alternative stands on its own.
	 */
	private static void appendInvitationFilter(StringBuilder filter) {
		// incoming group chat invitations, without a direction restriction
		filter.append(" or (");
		filter.append("type=").append(8).append(" and ");
		filter.append("state=").append(7).append(" and ");
		filter.append("number3=0)");
	}

	public final Cursor queryOutgoingItems(String[] projection) {
		int[] types = {2, 7, 11, 12, 4, 9};
		String[] readStatusColumns = {"number3", "number3", "number3", "number3", "number3", "number1"};
		return queryByTypes(projection, types, readStatusColumns);
	}

	private Cursor queryByTypes(String[] projection, int[] types, String[] readStatusColumns) {
		// types and readStatusColumns are parallel arrays: entry i pairs a type with the column
		// that must be 0 for that type.
		if (types.length != readStatusColumns.length) {
			throw new IllegalArgumentException("types and readColumns must be the same length");
		}
		StringBuilder buf = new StringBuilder();
		buf.append('(');
		// Builds "((type=2 and number3=0) or ... or (type=9 and number1=0))". " or " is placed
		// only between terms, so there is no trailing operator.
		for (int i = 0; i < types.length; i++) {
			int type = types[i];
			String column = readStatusColumns[i];
			buf.append('(');
			buf.append("type=").append(type);
			buf.append(" and ");
			buf.append(column).append('=').append(0);
			buf.append(')');
			if (i < types.length - 1) {
				buf.append(" or ");
			}
		}
		buf.append(')');
		appendIncomingDirection(buf);  //General rules that apply to all cases.
		appendContactExclusion(buf);
		return getReadableDatabase().query("history", projection, buf.toString(), null, null, null, "creationTimestamp desc");
	}

	/**
	 * Restricts to direction 1. The caller must have closed any OR group first, because AND binds
	 * tighter than OR.
	 */
	private static StringBuilder appendIncomingDirection(StringBuilder filter) {
		return filter.append(" and direction=1");
	}

	private static StringBuilder appendContactExclusion(StringBuilder filter) {
		Collection<String> blockedUsers = BlockedContactsManager.getInstance().getBlockedAddresses();
		// With no blocked addresses nothing is appended, so an empty "not in ()" clause is never
		// produced.
		if (!blockedUsers.isEmpty()) {
			String addresses = SqlUtils.toSqlStringList(blockedUsers);
			filter.append(" and (userid not in ").append(addresses).append(")");
		}
		return filter;
	}

	private List<ChatMessageItem> getChatMessageItems(String selection) {
		List<ChatMessageItem> out = new ArrayList<ChatMessageItem>();
		SQLiteDatabase db = getReadableDatabase();
		// A caller selection is combined with the type restriction using AND. The type pair is
		// parenthesised so the OR does not absorb the extra condition.
		if (selection != null) {
			selection = "(type=2 OR type=11) AND " + selection;
		} else {
			selection = "type=2 OR type=11";
		}
		Cursor cursor = db.query("history", COLUMNS, selection, null, null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				// The cast assumes fromCursor returns a ChatMessageItem for types 2 and 11.
				out.add((ChatMessageItem) CommunicationItem.fromCursor(cursor));
			}
		}
		CursorUtils.close(cursor);
		return out;
	}

	private List<CommunicationItem> getItems(String selection) {
		return queryWithFilter(selection, null, null);
	}

	private List<CommunicationItem> queryAllItems(String selection) {
		List<CommunicationItem> out = new ArrayList<CommunicationItem>();
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query("history", COLUMNS, selection, null, null, null, null, null);
		try {
			addAllFromCursor(cursor, out);
		} finally {
			CursorUtils.close(cursor);
		}
		return out;
	}

	/**
	 * Get the latest item for a session ID from the database.
	 *
	 * @param sessionId The ID of the session.
	 * @return The item if found, null otherwise.
	 */
	@SuppressWarnings("unused")
	public final CommunicationItem getLatestItemForSession(long sessionId) {
		List<CommunicationItem> items = queryWithFilter(buildSessionSelection(sessionId), "id DESC", "1");
		return items.isEmpty()
				? null
				: items.get(0);
	}

	/**
	 * Drops the open connection, so the next read opens the database afresh and sees what the
	 * engine wrote in the meantime.
	 */
	public final void refresh() {
		close();
	}

	/**
	 * Get the latest item of any type for a session ID from the database, group state changes
	 * included.
	 *
	 * @param sessionId The ID of the session.
	 * @return The item if found, null otherwise.
	 */
	public final CommunicationItem getLastItem(long sessionId) {
		Cursor cursor = getReadableDatabase().query("history", COLUMNS, "sessionid=?",
				new String[]{String.valueOf(sessionId)}, null, null, "id DESC", "1");
		try {
			return cursor.moveToFirst() ? CommunicationItem.fromCursor(cursor) : null;
		} finally {
			CursorUtils.close(cursor);
		}
	}

	private void updateLatestItems(List<GroupChatItem> summaries) {
		// The joined id list must not be empty, so the query is skipped when there are no
		// summaries.
		if (!summaries.isEmpty()) {
			List<CommunicationItem> conferenceItems = queryLatestForSessions(summaries);
			for (GroupChatItem summary : summaries) {
				// Each latest item is removed once it matches a summary, so it is applied to at
				// most one summary and later summaries scan fewer items.
				for (Iterator<CommunicationItem> iterator = conferenceItems.iterator(); iterator.hasNext(); ) {
					CommunicationItem item = iterator.next();
					if (summary.matchesItem(item)) {
						// Only an item newer (higher id) than the summary's current latest item
						// replaces it.
						if (item.getId() > summary.getLatestItem().getId()) {
							summary.setLatestItem(item);
						}
						iterator.remove();
					}
				}
			}
		}
	}

	private List<CommunicationItem> queryLatestForSessions(List<GroupChatItem> summaries) {
		Cursor c = null;
		String ids = joinSessionIds(summaries);
		String query = "SELECT " + columnList +
				" FROM history AS h " +
				"WHERE (number4 IN (" + ids + ") OR number4 IN (" + ids + "))" +
				" AND (creationTimestamp=(SELECT MAX(creationTimestamp) FROM history" +
				" WHERE (h.sessionid=sessionid AND (type=4 OR type=9))))" +
				" ORDER BY id DESC";
		List<CommunicationItem> result = new ArrayList<CommunicationItem>();
		SQLiteDatabase db = getReadableDatabase();
		try {
			c = db.rawQuery(query, null);
			addAllFromCursor(c, result);
		} finally {
			CursorUtils.close(c);
		}
		return result;
	}

	private static String joinSessionIds(List<GroupChatItem> summaries) {
		StringBuilder b = new StringBuilder();
		for (GroupChatItem s : summaries) {
			b.append('\'').append(s.getConferenceId()).append('\'').append(',');
		}
		// Drops the trailing comma. Example: conferences 3 and 8 give "'3','8'". An empty list
		// would make the index -1 and throw, which is why updateLatestItems only calls this with a
		// non-empty list.
		b.deleteCharAt(b.length() - 1);
		return b.toString();
	}

	private List<CommunicationItem> queryWithFilter(String filter, String sortOrder, String limit) {
		return queryCombined(buildMessageSelection(), filter, sortOrder, limit);
	}

	private List<CommunicationItem> queryCombined(String filter1, String filter2, String sortOrder, String limit) {
		Cursor cursor = null;
		List<CommunicationItem> out = new ArrayList<CommunicationItem>();
		try {
			cursor = queryJoined(filter1, filter2, sortOrder, null, limit);
			addAllFromCursor(cursor, out);
		} finally {
			CursorUtils.close(cursor);
		}
		return out;
	}

	private List<CommunicationItem> queryCombinedReversed(String filter1, String filter2, String sortOrder, String limit) {
		Cursor cursor = null;
		List<CommunicationItem> out = new ArrayList<CommunicationItem>();
		try {
			cursor = queryJoined(filter1, filter2, sortOrder, null, limit);
			addAllReversed(cursor, out);
		} finally {
			CursorUtils.close(cursor);
		}
		return out;
	}

	private int countMatching(String selection) {
		Cursor cursor = null;
		int count = 0;
		String query = "SELECT COUNT(id) FROM history WHERE " + selection;
		SQLiteDatabase db = getReadableDatabase();
		try {
			cursor = db.rawQuery(query, null);
			if (cursor.moveToFirst()) {
				count = cursor.getInt(0);
			}
		} finally {
			CursorUtils.close(cursor);
		}
		return count;
	}

	private Cursor queryJoined(String filter1, String filter2, String sortOrder, String groupBy, String limit) {
		String selection;
		// Each non-empty filter is parenthesised before AND so OR terms inside it stay grouped. If
		// both filters are empty the selection is null and every row matches.
		if (!TextUtils.isEmpty(filter1) && !TextUtils.isEmpty(filter2)) {
			selection = "(" + filter1 + ") AND (" + filter2 + ")";
		} else if (!TextUtils.isEmpty(filter1)) {
			selection = filter1;
		} else if (!TextUtils.isEmpty(filter2)) {
			selection = filter2;
		} else {
			selection = null;
		}
		SQLiteDatabase db = getReadableDatabase();
		return db.query("history", COLUMNS, selection, null, null, null, sortOrder, limit);
	}

	private static String buildPendingSelection() {
		return "(" + buildMessageSelection() + " or " + buildIncomingInvitationSelection() + ")";
	}

	/**
	 * Group chat and sticker rows (7, 12) count only when text1 holds non-empty text. File
	 * transfers (4) and location shares (9) always count.
	 */
	private static String buildMessageSelection() {
		return "((type=7 or type=12) and text1 IS NOT NULL and text1 <> '') or type=4 or type=9";
	}

	private static String buildInvitationSelection() {
		return "type=8";
	}

	private static String buildIncomingInvitationSelection() {
		return buildInvitationSelection() + " and direction=1";
	}

	private static void addAllFromCursor(Cursor cursor, List<CommunicationItem> out) {
		if (cursor != null) {
			while (cursor.moveToNext()) {
				out.add(CommunicationItem.fromCursor(cursor));
			}
		}
	}

	/**
	 * Reads the cursor from its last row back to the first. Paged queries sort by id DESC so that
	 * LIMIT keeps the newest rows, and reading them backwards returns those rows in ascending
	 * order. Example: limit 3 over ids 1..10 fetches 10,9,8 and returns 8,9,10.
	 */
	private static void addAllReversed(Cursor cursor, List<CommunicationItem> out) {
		// A null or empty cursor leaves the list unchanged.
		if (cursor != null && cursor.moveToLast()) {
			do {
				out.add(CommunicationItem.fromCursor(cursor));
			} while (cursor.moveToPrevious());
		}
	}

	/**
	 * Queries the database for session IDs associated with the conference ID.
	 *
	 * @param conferenceId Conference ID for which to find associated sessions.
	 * @return An array of session IDs. Array length equals to the cursor length. If none are found, the array will be empty.
	 */
	public final long[] getSessionIdsByNumber(long conferenceId) {
		long[] res;
		Cursor cursor;
		SQLiteDatabase db = getReadableDatabase();
		String selection = "number4=" + conferenceId + " AND type=4 AND state IN (-1,1,2)";

		cursor = db.query("history", new String[]{"sessionid"}, selection, null, null, null, null, null);
		if (cursor != null) {
			try {
				// The array is sized from the row count and filled by cursor position, so element
				// i holds row i.
				res = new long[cursor.getCount()];
				while (cursor.moveToNext()) {
					res[cursor.getPosition()] = cursor.getLong(0);
				}
			} finally {
				CursorUtils.close(cursor);
			}
		} else {
			CursorUtils.close(cursor);
			res = new long[0];
		}

		return res;
	}

	private List<GroupStateChangeItem2> getInvitations(String selection) {
		List<GroupStateChangeItem2> out = new ArrayList<GroupStateChangeItem2>();
		SQLiteDatabase db = getReadableDatabase();
		if (selection != null) {
			selection = "type=8 AND " + selection;
		} else {
			selection = "type=8";
		}
		Cursor cursor = db.query("history", COLUMNS, selection, null, null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				GroupStateChangeItem2 invite = new GroupStateChangeItem2(cursor);
				// Duplicate invitations are dropped using GroupStateChangeItem2 equality, keeping
				// the first seen.
				if (!out.contains(invite)) {
					out.add(invite);
				}
			}
		}
		CursorUtils.close(cursor);
		return out;
	}

	private List<FileTransferItem> getFileTransfers(String optSelection) {
		List<FileTransferItem> out = new ArrayList<FileTransferItem>();
		SQLiteDatabase db = getReadableDatabase();
		String selection;
		if (optSelection != null) {
			selection = "type=4 AND " + optSelection;
		} else {
			selection = "type=4";
		}
		Cursor cursor = db.query("history", COLUMNS, selection, null, null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				out.add(new FileTransferItem(cursor));
			}
		}
		CursorUtils.close(cursor);
		return out;
	}

	private List<GroupInfoItem> getLocationShares(String optSelection) {
		List<GroupInfoItem> out = new ArrayList<GroupInfoItem>();
		SQLiteDatabase db = getReadableDatabase();
		String selection;
		if (optSelection != null) {
			selection = "type=5 AND " + optSelection;
		} else {
			selection = "type=5";
		}

		Cursor c = db.query("history", COLUMNS, selection, null, null, null, null);
		if (c != null) {
			while (c.moveToNext()) {
				out.add(new GroupInfoItem(c));
			}
		}
		CursorUtils.close(c);
		return out;
	}

	private List<CallItem> getVCards(String optSelection) {
		List<CallItem> out = new ArrayList<CallItem>();
		SQLiteDatabase db = getReadableDatabase();
		String selection;
		if (optSelection != null) {
			selection = "type=3 AND " + optSelection;
		} else {
			selection = "type=3";
		}

		Cursor c = db.query("history", COLUMNS, selection, null, null, null, null);
		if (c != null) {
			while (c.moveToNext()) {
				out.add(new CallItem(c));
			}
		}
		CursorUtils.close(c);
		return out;
	}

	private List<LocationSharingItem> getLocationItems(String optSelection) {
		List<LocationSharingItem> out = new ArrayList<LocationSharingItem>();
		SQLiteDatabase db = getReadableDatabase();
		String selection;
		if (optSelection != null) {
			selection = "type=9 AND " + optSelection;
		} else {
			selection = "type=9";
		}

		Cursor c = db.query("history", COLUMNS, selection, null, null, null, null);
		if (c != null) {
			while (c.moveToNext()) {
				out.add(new LocationSharingItem(c));
			}
		}
		CursorUtils.close(c);
		return out;
	}

	/**
	 * Gets the first GroupInfoItem for the specified session ID.
	 *
	 * @param groupId Session ID of the group chat.
	 * @return GroupInfoItem for group chat, or null if none is found.
	 */
	public final GroupInfoItem getFirstGroupInfo(long groupId) {
		GroupInfoItem out = null;
		String filter = "sessionid=" + groupId;
		List<GroupInfoItem> items = getLocationShares(filter);
		if (items.size() > 0) {
			out = items.get(0);
		}
		return out;
	}

	public final CallItem getFirstVCardForSession(long sessionId) {
		CallItem out = null;
		String filter = "sessionid=" + sessionId;
		List<CallItem> items = getVCards(filter);
		if (items.size() > 0) {
			out = items.get(0);
		}
		return out;
	}

	public final LocationSharingItem getFirstLocationById(long id) {
		LocationSharingItem out = null;
		String filter = "id=" + id;
		List<LocationSharingItem> items = getLocationItems(filter);
		if (items.size() > 0) {
			out = items.get(0);
		}
		return out;
	}

	public final LocationSharingItem getFirstLocationForSession(long sessionId) {
		LocationSharingItem out = null;
		String filter = "sessionid=" + sessionId;
		List<LocationSharingItem> items = getLocationItems(filter);
		if (items.size() > 0) {
			out = items.get(0);
		}
		return out;
	}

	/**
	 * Get the first shared location item for the given message ID.
	 *
	 * @param messageId Message ID of searched shared location item.
	 * @return Null if a shared location item with the given message ID was not found, otherwise LocationSharingItem.
	 */
	public final LocationSharingItem getLocationByMessageId(String messageId) {
		LocationSharingItem out = null;
		String filter = "text6=" + DatabaseUtils.sqlEscapeString(messageId);
		List<LocationSharingItem> items = getLocationItems(filter);
		if (items.size() > 0) {
			out = items.get(0);
		}
		return out;
	}

	private static ReportableItem createItemFromCursor(Cursor cursor) {
		ReportableItem item = null;
		// Column 1 is read as the type, so projections passed here must keep type in that
		// position.
		int type = cursor.getInt(1);
		switch (type) {
			case 2: //fall through
			case 7:
				item = new ChatMessageItem(cursor);
				break;
			case 4:
				item = new FileTransferItem(cursor);
				break;
			case 9:
				item = new LocationSharingItem(cursor);
				break;
			case 11: //fall through
			case 12:
				item = new StickerItem(cursor);
				break;
			default:
				Log.e(TAG, "Unsupported type: " + type);
		}
		return item;

	}

	/**
	 * Get item from the HistoryStore with given message ID field and of one of supported
	 * types: ChatMessageItem, FileTransferItem, LocationSharingItem or StickerItem
	 * aggregated with its state.
	 *
	 * @param msgId The message ID.
	 * @param userId The ID of the user.
	 *
	 * @return Pair of Item with additional state parameter (which is parameter obtained not from
	 * 		   History table, but from the history item state table),
	 * 		   or null if no single matching entry is found.
	 */
	@SuppressLint("NewApi")
	public final Pair<ReportableItem, Integer> getItemWithState(String msgId, String userId) {
		String query;
		SQLiteDatabase db = getReadableDatabase();
		// One extra slot at the end holds the item state from the joined table. It is read back
		// below at index projection.length - 1.
		String[] projection = new String[COLUMNS.length + 1]; // +1 for history_state column
		for (int i = 0; i < COLUMNS.length; i++) {
			// Column names are prefixed with "history." because both tables are joined and their
			// names could clash.
			projection[i] = "history." + COLUMNS[i];
		}
		projection[projection.length - 1] = "history_item_state.history_item_state";
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		// The message id is compared against the column each type uses for it: text2 for chats and
		// stickers, text6 for locations, text7 for file transfers. One argument is bound per
		// placeholder.
		String selection = "((type=2 AND text2= ? ) OR (type=7 AND text2= ? ) OR (type=11 AND text2= ? )"
				+ " OR (type=12 AND text2= ? ) OR (type=9 AND text6= ? ) OR (type=4 AND text7= ? ))";

		// A LEFT JOIN keeps the history row even when no state row exists for this user. The state
		// column is then null and getInt typically yields 0. The user id is escaped because it is
		// concatenated into the join condition.
		queryBuilder.setTables("history LEFT JOIN history_item_state ON "
				+ "(history.id = history_item_state.history_id"
				+ " AND history_item_state.user_id=" + DatabaseUtils.sqlEscapeString(userId) + ")");

		Cursor queryCursor = null;
		// Older API levels offer only the buildQuery overload without the limit parameter. The
		// call passes no limit either way.
		if( DeviceUtils.isLegacyApi() ) {
			query = queryBuilder.buildQuery(projection, selection, null, null, null, null);
		} else {
			query = queryBuilder.buildQuery(projection, selection, null, null, null, null, null);
		}
		String[] args = { msgId, msgId, msgId, msgId, msgId, msgId };
		queryCursor = db.rawQuery(query, args);
		Pair<ReportableItem, Integer> out = null;
		if (queryCursor != null && queryCursor.getCount() != 0) {
			// An ambiguous match (more than one row) returns null rather than picking one.
			if (queryCursor.getCount() > 1) {
				Log.e(TAG, "getReportableItemWithHistoryItemState will return null as there is "
						+ "more than one entry (" + queryCursor.getCount() + ") for message id "
						+ msgId + ", remote user id " + userId);
				CursorUtils.close(queryCursor);
			} else {
				try {
					queryCursor.moveToFirst();
					int index = projection.length - 1;
					Integer state = queryCursor.getInt(index);
					ReportableItem item = createItemFromCursor(queryCursor);
					if (item == null) {
						Log.e(TAG, "getReportableItemWithHistoryItemState found unsupported entry"
								+ " for messageId = " + msgId + ". Will return null.");
					}
					// A pair is returned even when the row's type is unsupported. In that case the
					// item part is null.
					out = new Pair<ReportableItem, Integer>(item, state);
				} finally {
					CursorUtils.close(queryCursor);
				}
			}
		} else {
			CursorUtils.close(queryCursor);
		}
		return out;
	}

	/**
	 * Get item of HistoryStore with given Id, if none found then null is returned.
	 *
	 * @param itemId id of item to find in HistoryStore table.
	 */
	public final CommunicationItem getCommunicationItemById(long itemId) {
		CommunicationItem out = null;
		Cursor cursor = null;
		try {
			cursor = queryColumnsById(itemId, COLUMNS);

			// Returns an item only when exactly one row matches the id. Otherwise it logs and
			// returns null.
			if (cursor != null && cursor.moveToNext() && cursor.getCount() == 1) {
				out = CommunicationItem.fromCursor(cursor);
			} else {
				Log.e(TAG, "getCommunicationItem wil return null. "
						+ "Can not find communication item for id " + itemId);
			}
		} finally {
			CursorUtils.close(cursor);
		}
		return out;
	}

	/**
	 * Get preview content of history item with given CommunicationItem ID.
	 *
	 * @param itemId The item's id.
	 * @return  The Content built from the "text5", "blob1" columns of the
	 * 			first match or null if nothing is found.
	 */
	public final Content getPreviewContent(long itemId) {
		Content item = null;
		Cursor cursor = null;
		try {
			String[] columns = {"text5", "blob1"};
			cursor = queryColumnsById(itemId, columns);
			if (cursor != null && cursor.moveToFirst()) {
				String contentType = cursor.getString(0);
				byte[] content = cursor.getBlob(1);
				item = new Content(contentType, content);
			}
		} finally {
			CursorUtils.close(cursor);
		}
		return item;
	}

	public final Cursor queryColumnsById(long itemId, String[] columns) {
		SQLiteDatabase db = getReadableDatabase();
		return db.query("history", columns, "id= ?", new String[]{String.valueOf(itemId)}, null, null, null);
	}

	public final Cursor queryItemStates(long itemId) {
		SQLiteDatabase db = getReadableDatabase();
		return db.query("history_item_state", null, "history_id= ?", new String[]{String.valueOf(itemId)}, null, null,
				"timestamp ASC");
	}

	/**
	 * Retrieve the outgoing chat message with a given text2 value in the database.
	 *
	 * @param text The text2 value of the chat message.
	 * @return null if no message is found, the message otherwise.
	 * @throws IllegalStateException if more than one message is found.
	 */
	public final ChatMessageItem getChatItemByText(String text) {
		ChatMessageItem res = null;
		List<ChatMessageItem> items = getChatMessageItems("text2=" + DatabaseUtils.sqlEscapeString(text) + " AND direction=2");
		int count = items.size();
		if (count > 1) {
			throw new IllegalStateException("only one item is expected in result");
		}
		if (count > 0) {
			res = items.get(0);
		}
		return res;
	}

	/**
	 * Retrieve the first outgoing item with a given text2 value in the database.
	 *
	 * @param text The text2 value of the item.
	 * @return null if no message is found, the message otherwise.
	 */
	public final CommunicationItem getItemByText(String text) {
		CommunicationItem out = null;
		List<CommunicationItem> items = getItems("text2=" + DatabaseUtils.sqlEscapeString(text) + " AND direction=2");
		if (items.size() > 0) {
			out = items.get(0);
		}
		return out;
	}

	/**
	 * Retrieve the FileTransferItem identified by the database ID.
	 *
	 * @param id The database ID.
	 * @return Null if no item was found, FileTransferItem otherwise.
	 */
	@SuppressWarnings("unused")
	public final FileTransferItem getFileTransferById(long id) {
		FileTransferItem item = null;
		List<FileTransferItem> items = getFileTransfers("id=" + id);
		if (items.size() > 0) {
			item = items.get(0);
		}
		return item;
	}

	/**
	 * Retrieve the first FileTransferItem defined by its session ID in the database.
	 *
	 * @param sessionId The session ID.
	 * @return Null if no item was found, FileTransferItem otherwise.
	 */
	public final FileTransferItem getFileTransferBySession(long sessionId) {
		FileTransferItem item = null;
		List<FileTransferItem> items = getFileTransfers("sessionid=" + sessionId);
		if (items.size() > 0) {
			item = items.get(0);
		}
		return item;
	}

	private static String buildUserSelection(String userId) {
		return buildUserBeforeSelection(userId, Long.MAX_VALUE);
	}

	private static String buildUserBeforeSelection(String userId, long beforeTimestamp) {
		// Matches the user's chats (2, 11), type 10 rows, and file transfers and location shares
		// with a null number4. A null number4 keeps items tied to a group out of the one-to-one
		// history.
		String format = "(%s=%s) AND ((%s=%s) OR (%s=%s)" +
				" OR ((%s=%s) AND (%s is null)) OR ((%s=%s) AND " +
				"(%s is null)) OR (%s=%s)) AND (%s<%d)";
		return String.format(Locale.US, format,
				"userid", DatabaseUtils.sqlEscapeString(userId),
				"type", Integer.valueOf(2),
				"type", Integer.valueOf(11),
				"type", Integer.valueOf(4),
				"number4",
				"type", Integer.valueOf(9),
				"number4",
				"type", Integer.valueOf(10),
				"creationTimestamp", Long.valueOf(beforeTimestamp));
	}

	private static String buildUserIncomingSelection(String userId, long beforeTimestamp) {
		// Like buildUserBeforeSelection but without the chat types 2 and 11.
		String format = "(%s=%s) AND " +
				"(((%s=%s) AND (%s is null)) OR " +
				"((%s=%s) AND (%s is null)) OR (%s=%s)) " +
				"AND (%s<%d)";
		return String.format(Locale.US, format,
				"userid", DatabaseUtils.sqlEscapeString(userId),
				"type", Integer.valueOf(4),
				"number4",
				"type", Integer.valueOf(9),
				"number4",
				"type", Integer.valueOf(10),
				"creationTimestamp", Long.valueOf(beforeTimestamp));
	}

	/**
	 * Count all user's history items where message content is defined.
	 *
	 * @param userId User ID to retrieve items for.
	 * @return Number of found items.
	 */
	public final int countUserItems(String userId) {
		return countMatching(buildUserSelection(userId));
	}

	/**
	 * Query the user's file transfer, location sharing and type 10 items that are not tied to a group.
	 *
	 * @param userId User ID to retrieve items for.
	 * @param beforeTimestamp The timestamp.
	 * @param limit The limitation. paging is supported.
	 * @return Sorted descending Cursor.
	 */
	public final Cursor queryUserItems(String userId, long beforeTimestamp, int limit) throws SQLException {
		String selection = buildUserIncomingSelection(userId, beforeTimestamp);
		return queryWithLimit(selection, "id DESC", limit);
	}

	/**
	 * Query all user's history items where message content is defined.
	 *
	 * @param userId User ID to retrieve items for.
	 * @param beforeTimestamp The timestamp.
	 * @param limit The limitation. paging is supported.
	 * @return Sorted descending Cursor.
	 */
	public final Cursor queryUserBeforeItems(String userId, long beforeTimestamp, int limit) throws SQLException {
		String selection = buildUserBeforeSelection(userId, beforeTimestamp);
		return queryWithLimit(selection, "id DESC", limit);
	}

	/**
	 * Checks whether related contact has history in message content item that has been locked (deleting is impossible).
	 *
	 * @param userId User ID.
	 * @return True if related contact has any locked item, false otherwise.
	 */
	public final boolean hasLockedForUser(String userId) {
		String filter = buildUserMessageSelection(userId);
		return hasLockedMatching(filter);
	}

	/**
	 * Checks group chat session with given id has history in message content item that has been locked (deleting is impossible).
	 *
	 * @param sessionId The id of group chat session.
	 * @return True if group chat session has any locked item, false otherwise.
	 */
	public final boolean hasLockedSession(long sessionId) {
		String filter = buildSessionSelection(sessionId);
		return hasLockedMatching(filter);
	}

	private boolean hasLockedMatching(String selection) {
		boolean hasLocked = false;
		SQLiteDatabase db = getReadableDatabase();

		Cursor cursor = null;
		int result = 0;
		// Counts only locked rows within the given selection. Any count above 0 means true.
		String query = String.format(Locale.US, "SELECT COUNT(*) FROM history WHERE locked = 1  AND %s", selection);
		try {
			cursor = db.rawQuery(query, null);
			if (cursor != null) {
				cursor.moveToFirst();
				result = cursor.getInt(0);
			}
		} finally {
			CursorUtils.close(cursor);
		}
		if (result > 0) {
			hasLocked = true;
		}
		return hasLocked;
	}

	/**
	 * Returns true if there is a pending session with a provided session ID.
	 * Pending session is defined as a session with an invitation in state 6.
	 */
	public final boolean hasPendingSession(long sessionId) {
		return hasInvitationInState(sessionId);
	}

	/**
	 * Returns true if the session with a provided session ID has an invitation in state 6.
	 */
	private boolean hasInvitationInState(long sessionId) {
		boolean hasPending = false;
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;
		try {
			String query = "SELECT state FROM history WHERE state=? and type=8 AND sessionid=?";
			cursor = db.rawQuery(query, new String[]{Integer.toString(6), Long.toString(sessionId)});

			// The state is bound as an argument, so only invitations in state 6 count.
			int counter = cursor.getCount();
			if (counter > 0) {
				hasPending = true;
			}
		} finally {
			CursorUtils.close(cursor);
		}
		return hasPending;
	}

	/**
	 * Returns true if an invitation response for provided session ID exists.
	 */
	public final boolean hasInvitationResponse(long sessionId) {
		boolean responseExists = false;
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;
		try {
			String query = "SELECT sessionid FROM history WHERE sessionid=? and type=8 and (state=7 or state=9)";
			cursor = db.rawQuery(query, new String[]{Long.toString(sessionId)});

			int counter = cursor.getCount();
			if (counter > 0) {
				responseExists = true;
			}
		} finally {
			CursorUtils.close(cursor);
		}
		return responseExists;
	}

	/**
	 * Returns up to {@code limit} latest file transfers and location shares of the group chat session
	 * {@code sessionId} before {@code beforeTimestamp} in ascending chronological order.
	 */
	public final List<CommunicationItem> getGroupItemsBefore(long sessionId, long beforeTimestamp, int limit) {
		String selection = buildGroupSelection(sessionId, beforeTimestamp);
		String sortOrder = "id DESC"; // DESC to enable limit
		String limitString = String.format(Locale.US, "%d", Integer.valueOf(limit));
		return queryCombinedReversed(null, selection, sortOrder, limitString);
	}

	/**
	 * Returns up to {@code limit} latest messages in the session before
	 * {@code beforeTimestamp} in ascending chronological order.
	 */
	public final List<CommunicationItem> getSessionItemsBefore(long sessionId, long beforeTimestamp, int limit) {
		String payload = buildPendingSelection();
		String filter = buildSessionBeforeSelection(sessionId, beforeTimestamp);
		String sortOrder = "id DESC"; // DESC to enable limit
		String limitString = String.format(Locale.US, "%d", Integer.valueOf(limit));
		return queryCombinedReversed(payload, filter, sortOrder, limitString);
	}

	/**
	 * Counts how many messages are in the specified session.
	 */
	public final int countSessionMessages(long sessionId) {
		String sessionSelection = buildSessionSelection(sessionId);
		String filter = " (" + buildPendingSelection() + ") AND " +
				"(" + sessionSelection + ")";
		return countMatching(filter);
	}

	/**
	 * Retrieve the list of participants invited to a group chat
	 *
	 * @param sessionId The session id of the group chat
	 * @return a list of participants
	 */
	public final List<String> getParticipantsForSession(long sessionId) {
		List<GroupStateChangeItem2> invitations = getPendingInvitations(sessionId);
		Set<String> userPool = new LinkedHashSet<String>();
		for (GroupStateChangeItem2 invitation : invitations) {
			List<String> invitees = AppUtils.splitToList(invitation.getUserId());
			// Invitations in state 1 add their users and invitations in state 2 remove them,
			// applied in cursor order. The LinkedHashSet keeps users in first-added order without
			// duplicates.
			if (invitation.getState() == 1) {
				userPool.addAll(invitees);
			} else {
				userPool.removeAll(invitees);
			}
		}
		return new ArrayList<String>(userPool);
	}

	/**
	 * Get group change items (invitations) in state 1 or 2 from HistoryStore table for the given session.
	 *
	 * @param sessionId Session ID to retrieve invitations for.
	 * @return List of GroupStateChangeItem.
	 */
	private List<GroupStateChangeItem2> getPendingInvitations(long sessionId) {
		String filter = "sessionid=" + sessionId + " AND (state=1 OR state=2)";
		return getInvitations(filter);
	}

	/**
	 * Retrieves all "open" group chat invitations that wait to be processed
	 * by the user (accept/decline).
	 *
	 * @return A list of group chat invitations.
	 */
	public final List<GroupStateChangeItem2> getOpenInvitations() {
		String filter = "state=9 and number3=0";
		return getInvitations(filter);
	}

	public final List<GroupStateChangeItem2> getOpenInvitationsForSession(long sessionId) {
		String filter = String.format(Locale.US,
				"state=9 and number3=0 and sessionid=%d",
				Long.valueOf(sessionId));
		return getInvitations(filter);
	}

	/**
	 * Retrieve for given group chat the subject/name.
	 *
	 * @param sessionId The sessionId of the group chat.
	 * @return null if there is nothing for given group chat. else the subject
	 */
	public final String getSessionTitle(long sessionId) {
		String result = null;
		Cursor c = null;

		SQLiteDatabase db = getReadableDatabase();
		String selection = "sessionid=?AND type=1";
		String[] args = {String.valueOf(sessionId)};
		String[] columns = {"text1"};

		try {
			c = db.query("history", columns, selection, args, null, null, null);

			// No matching type 1 row gives null.
			if (c == null)
				return null;

			if (!c.moveToNext())
				return null;

			result = c.getString(c.getColumnIndex("text1"));
		} finally {
			CursorUtils.close(c);
		}
		return result;
	}

	/**
	 * Store in table the incoming chat message item and item state
	 *
	 * @param chatItem Item to be inserted in the HistoryStore table.
	 * @return Long The rowId of the item inserted in HistoryStore, and -1 if any error.
	 */
	public final long insertIncomingChat(ChatMessageItem chatItem) {
		SQLiteDatabase db = getWritableDatabase();

		long lastRow;
		db.beginTransaction();
		try {
			ContentValues chatValues = chatItem.toContentValues();
			// replace returns -1 on failure. insertItemStates then logs and stores no state rows,
			// and -1 is returned to the caller.
			lastRow = db.replace("history", null, chatValues);
			int state = ChatMessageItem.toHistoryState(chatItem.getState());
			insertItemStates(lastRow, chatItem.getUserId(), state);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		return lastRow;
	}

	@Override
	public final long insertLocationReceived(Intent locationReceivedIntent) throws InvalidParameterException {
		if (locationReceivedIntent == null) {
			throw new InvalidParameterException("Intent must not be null");
		}
		// This check tests for a substring of the action, while the file transfer check below
		// requires an exact match.
		if (!locationReceivedIntent.getAction().contains("st.jibe.intent.action.locationReceived")) {
			throw new InvalidParameterException("Not a received location sharing intent");
		}
		long lastRow;
		SQLiteDatabase db = getWritableDatabase();
		try {
			// The history row and its per-user state rows commit together or not at all.
			db.beginTransaction();
			ContentValues contentValues = buildLocationValues(locationReceivedIntent);
			lastRow = db.replace("history", null, contentValues);
			String userId = locationReceivedIntent.getStringExtra("jibe.intent.extra.userId");
			insertItemStates(lastRow, userId, LocationSharingItem.toItemState(3));
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return lastRow;
	}

	private ContentValues buildLocationValues(Intent locationReceivedIntent) {
		ContentValues contentValues = buildIncomingValues(locationReceivedIntent);
		// A missing session id extra is stored as -1.
		contentValues.put("sessionid",
				Long.valueOf(locationReceivedIntent.getLongExtra("jibe.intent.extra.sessionid", -1L)));
		String messageId = locationReceivedIntent.getStringExtra("jibe.intent.extra.messageid");
		if (messageId != null) {
			contentValues.put("text6", messageId);
		}
		String remoteInstanceId = locationReceivedIntent.getStringExtra("jibe.intent.extra.remoteInstance");
		if (remoteInstanceId != null) {
			contentValues.put("text9", remoteInstanceId);
		}
		contentValues.put("type", Integer.valueOf(9));
		contentValues.put("state", Integer.valueOf(3));
		// Reading the location extra assumes it is present. A missing extra would make the calls
		// below throw.
		LocationInformation locationInformation = (LocationInformation) locationReceivedIntent.getParcelableExtra("jibe.intent.extra.location");
		contentValues.put("text1", locationInformation.getLocation());
		contentValues.put("text8", locationInformation.getLabel());
		contentValues.put("text2", String.valueOf(locationInformation.getLatitude()));
		contentValues.put("text3", String.valueOf(locationInformation.getLongitude()));
		contentValues.put("text4", String.valueOf(locationInformation.getRadius()));
		Content preview = locationInformation.getPreview();
		if (preview != null) {
			contentValues.put("text5", preview.getContentType());
			contentValues.put("blob1", preview.getContent());
		}
		// number4 is set only for a positive associated session. Otherwise it stays null, which is
		// how one-to-one items are distinguished from group items in the selections above.
		long associatedSessionId = locationReceivedIntent.getLongExtra("jibe.intent.extra.associatedSessionId", 0L);
		if (associatedSessionId > 0L) {
			contentValues.put("number4", Long.valueOf(associatedSessionId));
		}
		// number1 and number2 start at 0, the value the incoming location filters look for in
		// number1 and number2.
		contentValues.put("number1", Integer.valueOf(0));
		contentValues.put("number2", Integer.valueOf(0));
		return contentValues;
	}

	/**
	 * Checks if an incoming chat message is contained in the Database.
	 *
	 * @param message Content to be checked.
	 * @return true in case of success check. false otherwise.
	 */
	public final boolean hasIncomingChat(ChatMessageItem message) {
		return hasIncomingEntry(message.getMessageType(), "text2", message.getMessageId());
	}

	/**
	 * Checks whether a file transfer message is contained in the Database.
	 *
	 * @param msgId Id of the message to be checked.
	 * @return true if the message is contained in the Database.
	 */
	public final boolean hasFileTransferMessage(String msgId) {
		return hasIncomingEntry(4, "text7", msgId);
	}

	/**
	 * Checks whether a location message is contained in the Database.
	 *
	 * @param msgId Id of the message to be checked.
	 * @return true if the message is contained in the Database.
	 */
	public final boolean hasLocationMessage(String msgId) {
		return hasIncomingEntry(9, "text6", msgId);
	}

	private boolean hasIncomingEntry(int type, String columnName, String entryId) {
		SQLiteDatabase db = getReadableDatabase();
		String selection = "direction=1 AND type=" + type + " AND " +
				columnName + "=" + DatabaseUtils.sqlEscapeString(entryId);
		Cursor cursor = db.query("history", ID_PROJECTION, selection, null, null, null, null);
		try {
			// Only the existence of a row matters, so just the id column is fetched.
			return cursor.getCount() > 0;
		} finally {
			CursorUtils.close(cursor);
		}
	}

	/**
	 * Store in table the incoming group chat message item and item state
	 *
	 * @param chatItem Item to be inserted in the HistoryStore table.
	 * @return Long The rowId of the item inserted in HistoryStore, and -1 if any error.
	 */
	public final long insertIncomingGroupChat(ChatMessageItem chatItem) {
		SQLiteDatabase db = getWritableDatabase();

		long lastRow;
		db.beginTransaction();
		try {
			ContentValues chatValues = chatItem.toContentValues();
			lastRow = db.replace("history", null, chatValues);
			int state = ChatMessageItem.toHistoryState(chatItem.getState());
			insertItemStates(lastRow, chatItem.getUserId(), state);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		return lastRow;
	}

	@Override
	public final long insertIncomingFileTransfer(Intent incomingFileTransferIntent) throws InvalidParameterException {
		if (incomingFileTransferIntent == null) {
			throw new InvalidParameterException("Intent must not be null");
		}
		if( !"st.jibe.intent.action.incomingFileTransfer".equals(incomingFileTransferIntent.getAction()) &&
				!"st.jibe.intent.action.incomingImageShare".equals(incomingFileTransferIntent.getAction()) ) {
			throw new InvalidParameterException("Not an incoming file transfer intent, action is "
					+ incomingFileTransferIntent.getAction());
		}
		long lastRow;
		SQLiteDatabase db = getWritableDatabase();

		db.beginTransaction();
		try {
			ContentValues contentValues = buildFileTransferValues(incomingFileTransferIntent);
			lastRow = db.replace("history", null, contentValues);
			String userId = incomingFileTransferIntent.getStringExtra("jibe.intent.extra.userId");
			insertItemStates(lastRow, userId, FileTransferItem.sendReport(1));
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		return lastRow;
	}

	private ContentValues buildFileTransferValues(Intent incomingFileTransferIntent) {
		long associatedSessionId = incomingFileTransferIntent.getLongExtra("jibe.intent.extra.associatedSessionId", 0L);
		long size = incomingFileTransferIntent.getLongExtra("jibe.intent.extra.size", -1L);
		String name = incomingFileTransferIntent.getStringExtra("jibe.intent.extra.filename");
		byte[] data = incomingFileTransferIntent.getByteArrayExtra("jibe.intent.extra.previewData");
		String type = incomingFileTransferIntent.getStringExtra("jibe.intent.extra.previewContentType");
		String contentType = incomingFileTransferIntent.getStringExtra("jibe.intent.extra.contentType");
		String msgId = incomingFileTransferIntent.getStringExtra("jibe.intent.extra.messageid");
		String remoteInstanceId = incomingFileTransferIntent.getStringExtra("jibe.intent.extra.remoteInstance");
		String extraUrl = incomingFileTransferIntent.getStringExtra("jibe.intent.extra.url");
		String path = null;
		if (extraUrl != null) {
			// Only the path part of the URL is stored, in text3 where FileTransferItem reads it.
			path = Uri.parse(extraUrl).getPath();
		}

		ContentValues contentValues = buildIncomingValues(incomingFileTransferIntent);
		contentValues.put("type", Integer.valueOf(4));
		contentValues.put("state", Integer.valueOf(1));
		// Size is stored only when positive, so an unknown size (-1 default) leaves number2 null.
		if (size > 0L) {
			contentValues.put("number2", Long.valueOf(size));
		}
		if (name != null) {
			contentValues.put("text1", name);
		}
		if (contentType != null) {
			contentValues.put("text2", contentType);
		}
		if (path != null) {
			contentValues.put("text3", path);
		}
		if (data != null) {
			contentValues.put("blob1", data);
		}
		if (type != null) {
			contentValues.put("text5", type);
		}
		if (associatedSessionId > 0L) {
			contentValues.put("number4", Long.valueOf(associatedSessionId));
		}
		if (msgId != null) {
			contentValues.put("text7", msgId);
		}
		if (remoteInstanceId != null) {
			contentValues.put("text9", remoteInstanceId);
		}
		// number3 and number6 start at 0, matching the inbox and unread filters that test these
		// columns against 0.
		contentValues.put("number3", Integer.valueOf(0));
		contentValues.put("number6", Integer.valueOf(0));
		return contentValues;
	}

	/**
	 * Creates a 1-to-1 chat message item (plain or sticker) from the message, stores it
	 * and inserts its item state.
	 *
	 * @param userId user ID
	 * @param message	The chat message.
	 * @param aggregateSessionId Session to be stored in HistoryStore table.
	 * @param direction Direction of the message.
	 * @param state Not used.
	 * @return The stored item.
	 */
	public final ChatMessageItem createChatItem(String userId, ChatMessage message,
													long aggregateSessionId, int direction,
													int state) {
		final String contentAsString = message.getContentAsString();
		final ChatMessageItem chatItem;

		// Explicit stickers and plain text whose URL matches a known sticker are both stored as
		// sticker items. All other text becomes a plain chat item.
		if (message.getType() == ChatMessage.Type.STICKER) {
			chatItem = StickerItem.create(-1L, System.currentTimeMillis(),
					direction, userId, aggregateSessionId, contentAsString, message.getMessageId(),
					1);
			chatItem.setMessageType(11);
		} else {
			Sticker sticker = AppUtils.findStickerFromUrl(contentAsString);
			if (sticker != null) {
				chatItem = StickerItem.createPendingSticker(System.currentTimeMillis(),
						direction, userId, aggregateSessionId, contentAsString,
						message.getMessageId(), 1, sticker);
				chatItem.setMessageType(11);
			} else {
				chatItem = ChatMessageItem.create(-1L, System.currentTimeMillis(),
						direction, userId, aggregateSessionId, contentAsString,
						message.getMessageId(), 1);
				chatItem.setMessageType(2);
			}
		}

		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();

		// saveItem sets the item's id from the insert before insertItemStates needs it. If the
		// insert failed the id is -1 and no state rows are written.
		try {
			saveItem(chatItem);
			int status = ChatMessageItem.toHistoryState(chatItem.getState());
			insertItemStates(chatItem.getId(), chatItem.getUserId(), status);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		return chatItem;
	}

	private void saveItem(CommunicationItem item) {
		ContentValues contentValues = item.toContentValues();
		SQLiteDatabase db = getWritableDatabase();

		long result = db.replace("history", null, contentValues);
		// The item receives -1 when the replace fails.
		item.setId(result);
	}

	/**
	 * Store in table the outgoing group chat message and its item state.
	 *
	 * @param userId user ID
	 * @param message The chat message content.
	 * @param aggregateSessionId The session ID.
	 * @param state Value stored in the number5 column.
	 * @return The row ID of the inserted item.
	 */
	public final long insertOutgoingChat(String userId, ChatMessage message,
													long aggregateSessionId, int state) {

		long lastId;
		SQLiteDatabase db = getWritableDatabase();

		db.beginTransaction();
		try {
			ContentValues contentValues = buildOutgoingValues(userId, message, aggregateSessionId);
			if (message.getType() == ChatMessage.Type.STICKER) {
				// Outgoing group messages are stored as type 12 for stickers and 7 otherwise.
				contentValues.put("type", Integer.valueOf(12));
			} else {
				contentValues.put("type", Integer.valueOf(7));
			}
			contentValues.put("number5", Integer.valueOf(state));
			lastId = db.replace("history", null, contentValues);
			// Outgoing group messages always start with item state 0 for the recipient list.
			insertItemStates(lastId, userId, 0);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		return lastId;
	}

	private ContentValues buildOutgoingValues(String userId, ChatMessage message, long aggregateSessionId) {
		ContentValues contentValues = buildChatValues(userId, message, aggregateSessionId);
		contentValues.put("direction", Integer.valueOf(2));
		contentValues.put("state", Integer.valueOf(7));
		return contentValues;
	}

	/**
	 * Inserts a file transfer result into HistoryStore table.
	 *
	 * @param userId Message recipient ID
	 * @param fileTransferServiceResult File transfer result.
	 * @param aggregateSessionId The session ID with which file transfer is tied.
	 * @param info The file transfer information that includes the contentType.
	 * @param filename The name of the file as it appears to the recipient.
	 * @param filePath The local filesystem path to the file.
	 * @param previewData The origin of the preview.
	 * @param direction The direction.
	 * @return The row ID of the inserted item.
	 */
	public final long insertFileTransferResult(String userId,
													FileTransferServiceResult fileTransferServiceResult,
													long aggregateSessionId, FileTransferInfo info,
													String filename, Uri filePath, Uri previewData, int direction) {
		// A successful result maps to state 1, any failure to 4. updateFileTransferResult uses the
		// same mapping.
		int state = fileTransferServiceResult.succeeded()? 1 : 4;

		return insertFileTransfer(userId,
				fileTransferServiceResult.getSessionId(),
				aggregateSessionId, info, filename,
				filePath, previewData,
				fileTransferServiceResult.getMessageId(),
				state, direction);
	}

	/**
	 * Inserts a file transfer into HistoryStore table together with its item state.
	 *
	 * @param userId Message recipient ID
	 * @param sessionId Session ID for the file transfer conversation on FT service.
	 * @param aggregateSessionId The session ID with which file transfer is tied.
	 * @param info The file transfer information that includes the contentType.
	 * @param filename The name of the file as it appears to the recipient.
	 * @param filePath The local filesystem path to the file.
	 * @param previewData The origin of the preview.
	 * @param messageId Orig. message id associated with this file transfer.
	 * @return The row ID of the inserted item.
	 */
	@Override
	public final long insertFileTransfer(String userId, long sessionId, long aggregateSessionId,
													FileTransferInfo info, String filename,
													Uri filePath, Uri previewData, String messageId,
													int state, int direction) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		long lastId;
		try {
			// The base class inserts the history row. Both that insert and the state rows run
			// inside this transaction.
			lastId = super.insertFileTransfer(userId, sessionId, aggregateSessionId,
					info, filename, filePath, previewData, messageId, state, direction);
			insertItemStates(lastId, userId, FileTransferItem.sendReport(state));
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return lastId;
	}

	/**
	 * Update row ID with the result information of ft upload.
	 *
	 * @param rowId Row ID.
	 * @param fileTransferServiceResult The file transfer result.
	 * @return true if a row was updated, false otherwise.
	 */
	public final boolean updateFileTransferResult(long rowId, FileTransferServiceResult fileTransferServiceResult) {
		String[] selectionArgs = new String[]{Long.toString(rowId)};
		int state = fileTransferServiceResult.succeeded()? 1 : 4;
		ContentValues values = new ContentValues();
		values.put("text7", fileTransferServiceResult.getMessageId());
		values.put("sessionid", Long.valueOf(fileTransferServiceResult.getSessionId()));
		values.put("state", Integer.valueOf(state));
		SQLiteDatabase db = getWritableDatabase();
		return db.update("history", values, "id=?", selectionArgs) > 0;
	}

	/**
	 * Insert a locationShare item in the HistoryStore table and in the HistoryItemStateStore table.
	 *
	 * @param userId The user Id
	 * @param messageSessionId	The message sessionId.
	 * @param aggregateSessionId The session Id with which the location sharing message is tied.
	 * @param locationInformation Location data
	 * @param messageId The message id
	 * @param state The location sharing state.
	 * @param msgDirection The direction.
	 *
	 * @return The row ID of the inserted item.
	 */
	@Override
	public final long insertLocationSharing(String userId, long messageSessionId,
											long aggregateSessionId,
											LocationInformation locationInformation,
											String messageId, int state, int msgDirection) {
		SQLiteDatabase db = getWritableDatabase();

		db.beginTransaction();
		long lastId;

		try {
			lastId = super.insertLocationSharing(userId, messageSessionId,
					aggregateSessionId, locationInformation, messageId, state, msgDirection);
			insertItemStates(lastId, userId, LocationSharingItem.toItemState(state));
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		return lastId;
	}

	/**
	 * Insert an outgoing one-to-one location share in the HistoryStore table and its item state.
	 *
	 * @return The row ID of the inserted item.
	 */
	public final long insertSingleLocationSharing(String userId, long sessionId,
												  LocationInformation locationInformation,
												  String messageId, int state) {
		return insertLocationSharing(userId, sessionId, 0L, locationInformation, messageId, state, 2);
	}

	@Override
	public final void fillLocationValues(ContentValues values, LocationInformation locationInformation) {
		values.put("type", Integer.valueOf(9));
		values.put("text1", locationInformation.getLocation());
		values.put("text2", String.valueOf(locationInformation.getLatitude()));
		values.put("text3", String.valueOf(locationInformation.getLongitude()));
		values.put("text4", String.valueOf(locationInformation.getRadius()));
		Content preview = locationInformation.getPreview();
		if (preview != null) {
			values.put("text5", preview.getContentType());
			values.put("blob1", preview.getContent());
		}
	}

	/**
	 * Update the location sharing item with the given result and store its new state.
	 *
	 * @param item The item to be updated.
	 * @return true if the result is successful, false otherwise
	 */
	public final boolean updateLocationSharingResult(LocationSharingItem item, LocationSharingResult locationSharingResult) {
		String[] selectionArgs = new String[]{Long.toString(item.getId())};

		int state;
		// The stored state is derived from the message id of the result. Success and failure use
		// different mappings, and the item is updated in memory before the row is written.
		if (locationSharingResult.succeeded()) {
			state = LocationSharingItem.textEmptyCode(locationSharingResult.getMessageId());
		} else {
			state = LocationSharingItem.getStyleCode(locationSharingResult.getMessageId());
		}
		item.setState(state);

		ContentValues values = new ContentValues();
		values.put("text6", locationSharingResult.getMessageId());
		values.put("sessionid", Long.valueOf(locationSharingResult.getSessionId()));
		values.put("state", Integer.valueOf(state));
		SQLiteDatabase db = getWritableDatabase();
		return db.update("history", values, "id=?", selectionArgs) > 0;
	}

	private static String buildDeliveredSelection() {
		final String format =
				"((%s=%d OR %s=%d OR %s=%d OR %s=%d) AND (%s=%d OR %s=%d))" +
						" OR (%s=%d AND %s=%d)" +
						" OR (%s=%d AND (%s=%d OR %s=%d))";
		return String.format(Locale.US, format,
				"type", Integer.valueOf(2),
				"type", Integer.valueOf(7),
				"type", Integer.valueOf(11),
				"type", Integer.valueOf(12),
				"state", Integer.valueOf(7),
				"state", Integer.valueOf(8),
				"type", Integer.valueOf(4),
				"state", Integer.valueOf(14),
				"type", Integer.valueOf(9),
				"state", Integer.valueOf(7),
				"state", Integer.valueOf(8));
	}

	/**
	 * Get all delivered items that are to be printed in the Conversation screen.
	 *
	 * @return The delivered items that are to be printed in the Conversation screen.
	 */
	public final List<CommunicationItem> getDeliveredItems() {
		String filter = buildDeliveredSelection();
		return listAscending(filter);
	}

	public final int countDelivered() {
		// Counts rows without loading items, fetching only the id column.
		int count = 0;
		String filter = buildDeliveredSelection();
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query("history", ID_PROJECTION, filter, null, null, null, null);
		if (cursor != null) {
			count = cursor.getCount();
		}
		CursorUtils.close(cursor);
		return count;
	}

	public final List<CommunicationItem> getUnsentItems() {
		final String format =
				"((%s=%d OR %s=%d OR %s=%d OR %s=%d) AND %s=%d)" +
						" OR (%s=%d AND %s=%d)";
		String filter = String.format(Locale.US, format,
				"type", Integer.valueOf(2),
				"type", Integer.valueOf(7),
				"type", Integer.valueOf(11),
				"type", Integer.valueOf(12),
				"state", Integer.valueOf(6),
				"type", Integer.valueOf(9),
				"state", Integer.valueOf(6)
		);
		return listAscending(filter);
	}

	/**
	 * Retrieves all group chat messages and location shares failed to be sent for a session ID.
	 * For these messages a resend should be done.
	 *
	 * @param sessionId The session ID.
	 * @return Items to be resent.
	 */
	public final List<CommunicationItem> getFailedItemsForSession(long sessionId) {
		// The type and state pairs are ORed, and the session id then applies to the whole group.
		String format = "((%s=%d OR %s=%d) AND %s=%d" +
				" OR (%s=%d AND %s=%d)) AND %s=%d";
		String filter = String.format(Locale.US, format,
				"type", Integer.valueOf(7),
				"type", Integer.valueOf(12),
				"state", Integer.valueOf(6),
				"type", Integer.valueOf(9),
				"state", Integer.valueOf(6),
				"sessionid", Long.valueOf(sessionId));
		return listAscending(filter);
	}

	/**
	 * Retrieve for given userId any <b>ChatMessageItem</b> and <b>LocationSharingItem</b> objects from HistoryStore
	 * table with state <b>failed</b> for which a resend should be done.
	 *
	 * @param userId The ID of the user.
	 * @return List of items to be resent.
	 */
	public final List<CommunicationItem> getFailedItemsForUser(String userId) {
		String format = "(((%s=%d OR %s=%d) AND %s=%d)" +
				" OR (%s=%d AND %s=%d)) AND %s=%s";
		String filter = String.format(Locale.US, format,
				"type", Integer.valueOf(2),
				"type", Integer.valueOf(11),
				"state", Integer.valueOf(6),
				"type", Integer.valueOf(9),
				"state", Integer.valueOf(6),
				"userid", DatabaseUtils.sqlEscapeString(userId));
		return listAscending(filter);
	}

	/**
	 * Update any outgoing object from HistoryStore table identified by its messageId with a new state,
	 * all lower states to update will be ignored.
	 *
	 * @param messageId The message ID.
	 * @param state The new state.
	 * @return true if any row was updated, false otherwise.
	 */
	public final boolean updateStateForText(String messageId, int state) {
		boolean success = false;
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			// State only moves forward: rows already at or above the new state are left alone.
			// Example: with a new state of 3, a row in state 5 is not changed, while a row in
			// state 2 becomes 3.
			String selection = "direction=2 AND text2=? AND state<" + state;
			String[] selectionArgs = {messageId};
			ContentValues updateValues = new ContentValues();
			updateValues.put("state", Integer.valueOf(state));
			if (db.update("history", updateValues, selection, selectionArgs) > 0) {
				// Item state rows are touched only when at least one history row changed.
				updateTextItemStates(messageId, ChatMessageItem.toHistoryState(state));
				success = true;
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return success;
	}

	/**
	 * Set state 8 on the provided objects in HistoryStore table.
	 *
	 * @param items List of items to be updated within HistoryStore table.
	 * @return true in case of success set state, false otherwise.
	 */
	public final boolean updateStates(List<CommunicationItem> items) {
		boolean success = false;

		// A null or empty list returns false without touching the database.
		if (items == null || items.isEmpty()) {
			Log.w(TAG, "Skipped update state for null or empty item collection");
		} else {
			SQLiteDatabase db = getWritableDatabase();
			db.beginTransaction();
			try {
				ContentValues values = new ContentValues(1);
				values.put("state", Integer.valueOf(8));
				StringBuilder selection = new StringBuilder();
				for( CommunicationItem item : items ) {
					selection.append("id=").append(item.getId()).append(" OR ");
				}
				// Removes the trailing " OR " (4 characters) left by the loop. Example: ids 5 and
				// 9 give "id=5 OR id=9". The empty-list check above guarantees at least one term,
				// so the delete never runs on a too-short string.
				selection.delete(selection.length()-4,selection.length());


				if (db.update("history", values, selection.toString(), null) > 0) {
					List<Long> historyIds = new ArrayList<Long>();
					for( CommunicationItem item : items ) {
						historyIds.add(Long.valueOf(item.getId()));
					}
					updateItemStatesForIds(historyIds, ChatMessageItem.toHistoryState(8));
					success = true;
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}

		return success;
	}

	/**
	 * Set state 8 (queued for resend) on the item with the given id.
	 *
	 * @return true if the item was updated, false otherwise.
	 */
	public final boolean markForResend(long id) {
		boolean success = false;
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues(1);
			values.put("state", Integer.valueOf(8));
			if (db.update("history", values, "id=?", new String[]{String.valueOf(id)}) > 0) {
				updateItemStates(id, ChatMessageItem.toHistoryState(8));
				success = true;
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return success;
	}

	public final boolean updateSessionState(long sessionId) {
		boolean result = false;

		String selection = "sessionid=? AND type=1";

		String[] selectionArgs = new String[]{String.valueOf(sessionId)};
		SQLiteDatabase db = getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put("state", Integer.valueOf(5));
		if (db.update("history", contentValues, selection, selectionArgs) > 0) {
			result = true;
		}

		return result;
	}

	/**
	 * Return all items of type FileTransferItem with state 15 for the user from HistoryStore.
	 *
	 * @param userId The ID of the user.
	 * @return A list of items.
	 */
	public final List<FileTransferItem> getPendingFilesForUser(String userId) {
		String selection = "userid=" + DatabaseUtils.sqlEscapeString(userId) + " AND state=15";
		return getFileTransfers(selection);
	}

	/**
	 * Return all items of type FileTransferItem with state 15 from HistoryStore.
	 *
	 * @return A list of items.
	 */
	public final List<FileTransferItem> getPendingFiles() {
		String selection = "state=15";
		return getFileTransfers(selection);
	}

	public final List<FileTransferItem> getPendingFilesForSession(long sessionId) {
		String selection = "number4=" + sessionId + " AND state=15";
		return getFileTransfers(selection);
	}

	public final List<CallItem> getVCardItems() {
		return queryVCards(null);
	}

	public final List<CallItem> getVCardItemsForUser(String userId) {
		return queryVCards("userid=" + DatabaseUtils.sqlEscapeString(userId));
	}

	private List<CallItem> queryVCards(String optSelection) {
		StringBuilder selection = new StringBuilder();
		if (optSelection != null) {
			selection.append(optSelection).append(" AND ");
		}
		// vCards must be incoming, have number5 0 and info 3 or 5. A caller condition is prefixed
		// with AND.
		selection.append("type=3 AND ")
				.append("direction=1 AND ")
				.append("number5=0 AND ")
				.append('(').append("info=3 OR ")
				.append("info=5").append(')');
		return getVCards(selection.toString());
	}

	/**
	 * Retrieve a set of GroupChatItems built from the most recent CommunicationItem for each group chat,
	 * with the subject from the associated session item.
	 *
	 * @return A list of chat summaries.
	 */
	public final List<GroupChatItem> getSessionSummaries() {
		List<GroupChatItem> sessionChatItems = new ArrayList<GroupChatItem>();
		SQLiteDatabase db = getReadableDatabase();

		Cursor c = db.rawQuery(LATEST_WITH_SUBJECT_QUERY, null);

		if (c != null) {
			// Sessions whose subject is empty fall back to the constructor without a title.
			int titleIndex = c.getColumnIndex("subject");
			try {
				while (c.moveToNext()) {
					String title = c.getString(titleIndex);
					CommunicationItem item = CommunicationItem.fromCursor(c);
					ContactList contactInfo = AppUtils.toContactList(item.getUserId());
					long sessionId = item.getSessionIdValue();
					GroupChatItem groupChatItem;
					if (TextUtils.isEmpty(title)) {
						groupChatItem = new GroupChatItem(contactInfo, sessionId);
					} else {
						groupChatItem = new GroupChatItem(contactInfo, sessionId, title);
					}
					groupChatItem.setLatestItem(item);

					// Relies on GroupChatItem equality to keep one summary per session. The
					// read-only flag is computed only for the summary that is kept.
					if (!sessionChatItems.contains(groupChatItem)) {
						groupChatItem.setReadOnly(hasPendingSession(groupChatItem.getConferenceId()));
						sessionChatItems.add(groupChatItem);
					}
				}
			} finally {
				CursorUtils.close(c);
			}
			//update conference items
			updateLatestItems(sessionChatItems);
		}
		return sessionChatItems;
	}

	public final ConversationIndex getConversationIndex() {
		Map<String, ConversationSummary> out = new HashMap<String, ConversationSummary>();
		SQLiteDatabase db = getReadableDatabase();
		String filter = String.format(Locale.US,
				"%s=%s or %s=%s or " +
						"(%s=%s and %s is null) or " +
						"(%s=%s and %s is null) or " +
						"(%s=%s and %s is null)",
				"type", Integer.valueOf(2), "type", Integer.valueOf(11),
				"type", Integer.valueOf(4), "number4",
				"type", Integer.valueOf(9), "number4",
				"type", Integer.valueOf(10), "number4"
		);
		// The inner MAX(id) per userid picks each user's newest matching row. The outer query
		// returns those rows newest first.
		final String query = String.format(Locale.US, LATEST_QUERY_FORMAT, filter, "userid");
		Cursor c = db.rawQuery(query, null);
		int unreadCount = 0;
		if (c == null) {
			return new ConversationIndex(out, unreadCount);
		}
		try {
			while (c.moveToNext()) {
				CommunicationItem it = CommunicationItem.fromCursor(c);
				ContactInfo contact = it.getContact();
				final ContactHistoryItem chItem = new ContactHistoryItem(contact);
				{
					// Each user's count of outgoing undelivered chats marks that conversation
					// read-only when non-zero, and is added to the overall total.
					int count = countUnreadForUser(contact.getAddress());
					unreadCount += count;
					final boolean readOnly = count > 0;
					chItem.setReadOnly(readOnly);
				}
				chItem.setLatestItem(it);
				String userId = it.getUserId();
				out.put(userId, chItem);
			}
		} finally {
			CursorUtils.close(c);
		}
		return new ConversationIndex(out, unreadCount);
	}

	/**
	 * Update number3 column in HistoryStore table.
	 *
	 * @param sessionId The session ID.
	 * @param number Number to be updated in HistoryStore table.
	 * @return true if the transaction is successful, false otherwise.
	 */
	public final boolean updateSessionNumber3(long sessionId, long number) {
		boolean success = false;
		String[] selectionArgs = new String[]{String.valueOf(sessionId)};
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("number3", Long.valueOf(number));
		if (db.update("history", values, "sessionid=?", selectionArgs) > 0) {
			success = true;
		}
		return success;
	}

	/**
	 * Update corresponding history item to have a preview.
	 *
	 * @param sessionId The ID of the session.
	 * @param previewData The preview data.
	 * @param type The type of the data.
	 * @return Whether the result is successful or not.
	 */
	public final boolean updateSessionPreview(long sessionId, byte[] previewData, String type) {
		boolean success;
		String selection = "sessionid=?";
		String[] selectionArgs = new String[]{String.valueOf(sessionId)};
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues(2);
		values.put("blob1", previewData);
		values.put("text5", type);
		success = db.update("history", values, selection, selectionArgs) > 0;
		return success;
	}

	public final boolean updateSessionUri(long sessionId, Uri uri) {
		String[] selectionArgs = new String[]{String.valueOf(sessionId)};
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("text4", uri.toString());
		return db.update("history", values, "sessionid=?", selectionArgs) > 0;
	}

	public final void updateContent(long id, Content content) {
		String[] selectionArgs = new String[]{Long.toString(id)};
		ContentValues values = new ContentValues();
		values.put("text5", content == null? null : content.getContentType());
		values.put("blob1", content == null? null : content.getContent());
		SQLiteDatabase db = getWritableDatabase();
		db.update("history", values, "id=?", selectionArgs);
	}

	public final boolean updateSessionTimestamp(long sessionId, long newTimeStamp) {
		String[] selectionArgs = new String[]{String.valueOf(sessionId)};
		ContentValues values = new ContentValues();
		values.put("timestamp", Long.valueOf(newTimeStamp));
		SQLiteDatabase db = getWritableDatabase();
		return db.update("history", values, "sessionid=?", selectionArgs) > 0;
	}

	public final boolean updateItemState(ReportableItem item, String historyUserId, int lastReportSent) {
		String where = "id=?";
		String[] selectionArgs = new String[]{String.valueOf(item.getId())};

		ContentValues values = new ContentValues();
		int lastState = item.getState();
		values.put("state", Integer.valueOf(lastState));
		// Types other than chat, sticker, file transfer and location keep -1.
		// updateItemStatesForUser then skips the state table and only the history row changes.
		int lastHistoryState = -1;
		switch (item.getType()) {
			case CHAT_MESSAGE:
			case STICKER:
				values.put("text3", item.getRecipientsString());
				lastHistoryState = ChatMessageItem.toHistoryState(lastReportSent);
				break;
			case FILE_TRANSFER:
				values.put("text8", item.getRecipientsString());
				lastHistoryState = FileTransferItem.sendReport(lastReportSent);
				break;
			case LOCATION_SHARING:
				values.put("text7", item.getRecipientsString());
				lastHistoryState = LocationSharingItem.toItemState(lastReportSent);
				break;
			default:
				break;
		}
		int lastRows;
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			lastRows = db.update("history", values, where, selectionArgs);
			updateItemStatesForUser(item.getId(), historyUserId, lastHistoryState);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return (lastRows > 0);
	}

	/**
	 * Sets the state of the message to "RESENT" in the database
	 *
	 * @param item the message to be resent
	 * @return true if the item is successfully updated
	 */
	public final boolean markResent(ChatMessageItem item) {
		return setResendState(item.getId(), ChatMessageItem.ResendAsSmsState.RESENT);
	}

	/**
	 * Sets the resend state for the given message ID.
	 *
	 * @param messageId The message ID.
	 * @param state The state.
	 * @return True if a message was successfully updated, false otherwise.
	 */
	private boolean setResendState(long messageId, ChatMessageItem.ResendAsSmsState state) {
		boolean result;
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			String where = "id=?";
			String[] selectionArgs = new String[]{Long.toString(messageId)};
			ContentValues contentValues = new ContentValues(1);
			// The enum ordinal is stored, so getResendState depends on the enum keeping its order.
			contentValues.put("number2", Integer.valueOf(state.ordinal()));
			int num = db.update("history", contentValues, where, selectionArgs);
			db.setTransactionSuccessful();
			result = (num > 0);
		} finally {
			db.endTransaction();
		}
		return result;
	}

	/**
	 * Retrieve the ResendAsSmsState from HistoryStore table for given messageId.
	 *
	 * @param messageId The message ID.
	 * @return null if nothing or an unknown value is found, ResendAsSmsState otherwise.
	 */
	public final ChatMessageItem.ResendAsSmsState getResendState(long messageId) {
		SQLiteDatabase db = getReadableDatabase();

		String whereClause = "id=?";
		String[] whereArgs = new String[]{Long.toString(messageId)};
		String[] columns = {"number2"};

		ChatMessageItem.ResendAsSmsState resendState = null;
		Cursor c = null;
		try {
			c = db.query("history", columns, whereClause, whereArgs, null, null, null);
			if (c.moveToFirst()) {
				int index = c.getColumnIndexOrThrow("number2");
				if (!c.isNull(index)) {
					int value = c.getInt(index);
					// Ordinals beyond the enum's range give null instead of throwing.
					if (value < ChatMessageItem.ResendAsSmsState.values().length) {
						resendState = ChatMessageItem.ResendAsSmsState.values()[value];
					}
				}
			}
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "'number2' doesn't exist in the cursor");
			resendState = null;
		} finally {
			CursorUtils.close(c);
		}
		return resendState;
	}

	/**
	 * Update corresponding history item message ID, session ID and state and stores it in table.
	 *
	 * @param message The item.
	 * @return True if the update was successful, false otherwise.
	 */
	public final boolean updateItemSession(ChatMessageItem message) {
		boolean success = false;
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			final long id = message.getId();
			final int state = message.getState();
			String where = "id=?";
			String[] whereArgs = {Long.toString(id)};

			ContentValues values = new ContentValues(4);
			String messageId = message.getMessageId();
			// An empty message id is stored as NULL, not as an empty string.
			if (TextUtils.isEmpty(messageId)) {
				values.putNull("text2");
			} else {
				values.put("text2", messageId);
			}
			values.put("sessionid", Long.valueOf(message.getSessionId()));
			values.put("state", Integer.valueOf(state));

			if (db.update("history", values, where, whereArgs) > 0) {
				updateItemStates(id, ChatMessageItem.toHistoryState(state));
				success = true;
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return success;
	}

	public final boolean updateLocationState(LocationSharingItem item) {
		boolean success = false;
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			final long id = item.getId();
			final int state = item.getState();
			// The history row is matched by message id, but the item state rows are matched by the
			// item's database id.
			String filter = "type=9 AND text6=?";
			String[] whereArgs = {item.getMessageId()};

			final ContentValues values = new ContentValues();
			values.put("state", Integer.valueOf(state));

			if (db.update("history", values, filter, whereArgs) > 0) {
				int historyItemState = LocationSharingItem.toItemState(state);
				updateItemStates(id, historyItemState);
				success = true;
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return success;
	}

	/**
	 * Sets the state of the location share of the session and of its item states.
	 *
	 * @return true if a row was updated, false otherwise.
	 */
	public final boolean updateLocationStateById(long sessionId, int state) {
		boolean success = false;
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			String[] whereArgs = {String.valueOf(sessionId)};
			ContentValues values = new ContentValues();
			values.put("state", Integer.valueOf(state));
			if (db.update("history", values, "type=9 AND sessionid=?", whereArgs) > 0) {
				int historyItemState = LocationSharingItem.toItemState(state);
				if (historyItemState != -1) {
					ContentValues stateValues = new ContentValues();
					stateValues.put("history_item_state", Integer.valueOf(historyItemState));
					stateValues.put("timestamp", Long.valueOf(System.currentTimeMillis()));
					db.update("history_item_state", stateValues,
							"history_id IN (SELECT id FROM history WHERE type=9 AND sessionid=?)", whereArgs);
				}
				success = true;
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return success;
	}

	/**
	 * Update userId field in database for given item.
	 *
	 * @param id The id of the item.
	 * @param updatedUsers List of user Ids to be stored in HistoryStore table.
	 * @return true if the transaction is successful, false otherwise.
	 */
	public final boolean updateUserIds(long id, List<String> updatedUsers) {
		String where = "id=?";
		String[] selectionArgs = new String[]{String.valueOf(id)};
		ContentValues values = new ContentValues();
		// Users are stored comma-joined, the form that insertItemStates splits back into
		// individual users.
		values.put("userid", TextUtils.join(",", updatedUsers));
		SQLiteDatabase db = getWritableDatabase();
		return db.update("history", values, where, selectionArgs) > 0;
	}

	/**
	 * Updates the title (text1) of the type 1 item of the session.
	 *
	 * @param sessionId The session ID
	 * @param updatedTitle The new title.
	 * @return true if transaction is successful
	 */
	public final boolean updateSessionText1(long sessionId, String updatedTitle) {
		String where = "sessionid=? AND type=1";
		String[] selectionArgs = new String[]{String.valueOf(sessionId)};
		ContentValues values = new ContentValues();
		values.put("text1", updatedTitle);
		SQLiteDatabase db = getWritableDatabase();
		return db.update("history", values, where, selectionArgs) > 0;
	}

	/**
	 * Update text2 in database for a session ID and item state.
	 *
	 * @param sessionId The session ID
	 * @param state The state of the items to update.
	 * @param title Title to be stored in HistoryStore table.
	 * @return true if transaction is successful, false otherwise.
	 */
	public final boolean updateInvitationText(long sessionId, int state, String title) {
		String where = "sessionid=? and type=8 and state=?";
		String[] selectionArgs = new String[]{String.valueOf(sessionId), String.valueOf(state)};
		ContentValues values = new ContentValues();
		values.put("text2", title);
		SQLiteDatabase db = getWritableDatabase();
		return db.update("history", values, where, selectionArgs) > 0;
	}

	/**
	 * Retrieves the subject which is stored in text2 of the group chat invitation in the database.
	 *
	 * @param sessionId The id of the session of the GroupChat.
	 * @return The subject, if there is any.
	 */
	public final String getInvitationSubject(long sessionId) {
		String subject = null;
		String[] columns = {"text2"};
		String selection = "sessionid=? and type=8 and state=8";
		String[] selectionArgs = {String.valueOf(sessionId)};
		String orderBy = null;

		SQLiteDatabase db = getReadableDatabase();
		Cursor invitationCursor = null;
		try {
			invitationCursor = db.query("history", columns, selection, selectionArgs, null, null, orderBy);
			if (invitationCursor.moveToFirst()) {
				subject = invitationCursor.getString(0);
			}
		} catch (SQLiteException e) {
			Log.e(TAG, "Error getting subject of group chat from invitation; sessionId: " + sessionId, e);
		} finally {
			CursorUtils.close(invitationCursor);
		}
		return subject;
	}

	/**
	 * Delete all items from HistoryStore table corresponding to messages with
	 * remote user with ID equal to userId.
	 *
	 * @param userId User ID.
	 * @return true if any row was deleted, false otherwise
	 */
	public final boolean deleteUserHistory(String userId) {
		return deleteWhere(buildUserMessageSelection(userId));
	}

	/**
	 * Delete all unlocked items from HistoryStore table corresponding to messages with
	 * remote user with ID equal to userId.
	 *
	 * @param userId User ID.
	 * @return true if any row was deleted, false otherwise
	 */
	public final boolean deleteUnlockedUserHistory(String userId) {
		// Session record rows (type 1) and locked rows survive.
		String filter = buildUserMessageSelection(userId)
				+ " AND (locked=0 AND type<>1)";
		return deleteWhere(filter);
	}

	private static String buildUserMessageSelection(String userId) {
		// File transfers in the listed states are left out of both the deletion and the locked
		// check. Type 1 rows count only when number1 is 2.
		String selection = "(type=2 OR type=11 OR (type=4 AND state NOT IN ( 20010, 1, 20012 ) )  OR (type=5 )  OR (type=9 )  OR (type=10 )  OR (type=3 ) OR (type=1 AND number1=2)) AND userid=";
		return selection + DatabaseUtils.sqlEscapeString(userId);
	}

	/**
	 * Delete all items from HistoryStore table corresponding to messages associated with the
	 * conversation with session ID {@code sessionId}.
	 *
	 * @param sessionId Session ID.
	 * @return true if any row was deleted, false otherwise.
	 */
	public final boolean deleteSession(long sessionId) {
		return deleteWhere(buildSessionSelection(sessionId));
	}

	/**
	 * Delete all unlocked items from HistoryStore table corresponding to messages associated with the
	 * conversation with session ID {@code sessionId}.
	 *
	 * @param sessionId Session ID.
	 * @return true if any row was deleted, false otherwise.
	 */
	public final boolean deleteUnlockedSession(long sessionId) {
		// Keeps locked rows, the session record (type 1) and invitations (type 8).
		String selection = new StringBuilder(buildSessionSelection(sessionId))
				.append(" AND (locked=0 AND type<>1) AND type<>8")
				.toString();
		return deleteWhere(selection);
	}

	private static String buildSessionSelection(long sessionId) {
		return buildSessionBeforeSelection(sessionId, Long.MAX_VALUE);
	}

	private static String buildGroupSelection(long sessionId, long beforeTimestamp) {
		// Only file transfers and location shares linked to the session through number4 are
		// selected. Rows carrying just the sessionid are not.
		final String format = "((%s=%s AND %s=%d) OR (%s=%s AND %s=%d)) AND (%s<%d)";

		return String.format(Locale.US, format,
				"type", Integer.valueOf(4),
				"number4", Long.valueOf(sessionId),
				"type", Integer.valueOf(9),
				"number4", Long.valueOf(sessionId),
				"creationTimestamp", Long.valueOf(beforeTimestamp));
	}

	private static String buildSessionBeforeSelection(long sessionId, long beforeTimestamp) {
		// A session covers rows with its sessionid, plus file transfers and location shares linked
		// to it through number4. Passing Long.MAX_VALUE as the timestamp removes the time bound.
		final String format = "(%s=%s OR ((%s=%s AND %s=%d) OR (%s=%s AND %s=%d))) AND (%s<%d)";

		return String.format(Locale.US, format,
				"sessionid", Long.valueOf(sessionId),
				"type", Integer.valueOf(4),
				"number4", Long.valueOf(sessionId),
				"type", Integer.valueOf(9),
				"number4", Long.valueOf(sessionId),
				"creationTimestamp", Long.valueOf(beforeTimestamp));
	}

	private boolean deleteWhere(String selection) {
		SQLiteDatabase db = getWritableDatabase();
		int rowsDeleted = db.delete("history", selection, null);
		return rowsDeleted > 0;
	}

	/**
	 * Deletes the item with the given id, of any type.
	 *
	 * @return true if the row was deleted
	 */
	public final boolean deleteById(long id) {
		return getWritableDatabase().delete("history", "id=?", new String[] {String.valueOf(id)}) > 0;
	}

	public final boolean deleteCommunicationItem(long id) {
		return deleteById(id);
	}

	/**
	 * Takes a shown chat message or sticker of the given conversation (chat session) out of the
	 * unread ones (CommunicationHistory's updateStoredItems); it stays in the history.
	 */
	public final boolean deleteChatMessage(long sessionId, long id) {
		return markRead("number3", "id=? AND sessionid=? AND type IN (2, 7, 11, 12)", id, sessionId);
	}

	/** Takes a shown file transfer out of the unread ones; it stays in the history. */
	public final boolean deleteFileTransfer(long id) {
		return markRead("number3", "id=? AND type=4", id);
	}

	/** Takes a shown location out of the unread ones; it stays in the history. */
	public final boolean deleteLocation(long id) {
		return markRead("number1", "id=? AND type=9", id);
	}

	/** Takes a shown group state change out of the unread ones; it stays in the history. */
	public final boolean deleteGroupStateChange(long id) {
		return markRead("number2", "id=? AND type=8", id);
	}

	/**
	 * Marks an item read: sets to 1 its read flag, the column the unread queries test for 0.
	 */
	private boolean markRead(String flag, String selection, long... args) {
		ContentValues values = new ContentValues();
		values.put(flag, Integer.valueOf(1));
		String[] selectionArgs = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			selectionArgs[i] = String.valueOf(args[i]);
		}
		return getWritableDatabase().update("history", values, selection, selectionArgs) > 0;
	}

	private static String buildDefaultSelection() {
		return buildUserFilter(null);
	}

	private static String buildUserFilter(String userId) {
		return buildFilteredSelection(userId, 0);
	}

	/**
	 * Selects outgoing chat messages in an undelivered state that may still be resent,
	 * sent to {@code userId}, or to all users if {@code userId} is empty.
	 * If {@code maxItemAgeSec} is positive, only items older than that many seconds are selected.
	 */
	private static String buildFilteredSelection(String userId, final int maxItemAgeSec) {
		// Matches outgoing (direction 2) rows in any of the listed states whose number2 is null or
		// RESENDABLE, of type 2 or 11, created before the cutoff. The arguments below fill the %s
		// slots strictly in order, so adding a condition means adding arguments at the same
		// position.
		final String format =
				"(%s=%s) AND " +
						"((%s=%s) OR (%s=%s) OR (%s=%s) OR (%s=%s) OR (%s=%s) OR (%s=%s)) AND " +
						"(%s IS NULL OR %s=%s) AND " +
						"((%s=%s) OR (%s=%s)) AND " +
						"(%s<%d)";
		// The age limit is converted to a cutoff timestamp in milliseconds. The 1000L keeps the
		// multiplication in long, because seconds times 1000 in int overflows above about
		// 2,147,483 seconds. Example: a window of 3600 s with the current time at 1,000,000,000 ms
		// gives a cutoff of 996,400,000, so only items created before that are selected. Zero or a
		// negative value gives Long.MAX_VALUE, which places no age bound.
		long maxAge = maxItemAgeSec > 0? System.currentTimeMillis() - maxItemAgeSec * 1000L : Long.MAX_VALUE;
		// An empty or null userId adds no user condition, so all users are matched.
		final String userFilter =
				!TextUtils.isEmpty(userId)?
						String.format(Locale.US, "(%s=%s) AND ",
								"userid", DatabaseUtils.sqlEscapeString(userId)) :
						"";
		return userFilter +
				String.format(Locale.US, format,
						"direction", Integer.valueOf(2),
						"state", Integer.valueOf(2),
						"state", Integer.valueOf(0),
						"state", Integer.valueOf(7),
						"state", Integer.valueOf(8),
						"state", Integer.valueOf(6),
						"state", Integer.valueOf(1),
						"number2", "number2", Integer.valueOf(ChatMessageItem.ResendAsSmsState.RESENDABLE.ordinal()),
						"type", Integer.valueOf(2),
						"type", Integer.valueOf(11),
						"creationTimestamp", Long.valueOf(maxAge));
	}

	private int countWithSelection(String userId, final int maxItemAgeSec) {
		String filter = buildFilteredSelection(userId, maxItemAgeSec);
		int unreadCount;
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query("history", ID_PROJECTION, filter, null, null, null, null);
		if (cursor == null) {
			unreadCount = 0;
		} else {
			unreadCount = cursor.getCount();
			// A null cursor counts as 0.
			cursor.close();
		}
		return unreadCount;
	}

	/**
	 * Same as {@link #countUnreadForUser(String)} for all users.
	 */
	public final int countAll() {
		return countUnreadForUser(null);
	}

	/**
	 * Counts outgoing undelivered chat messages older than the history window,
	 * for the given user or all users if {@code userId} is null.
	 * It matches the list provided by {@link #getUnreadItems()}.
	 */
	public final int countUnreadForUser(String userId) {
		// The history window sets the age cutoff, so only messages older than the window are
		// counted. This is the same filter getUnreadItems uses.
		return countWithSelection(userId, AppServices.getInstance().getHistoryWindowSeconds());
	}

	/**
	 * Counts outgoing undelivered chat messages without an age limit.
	 */
	public final int countPendingForUser(String userId) {
		// An age of 0 places no time limit.
		return countWithSelection(userId, 0);
	}

	/**
	 * Get the list of all useful history items, as defined by the filter.
	 *
	 * @return List of history items
	 */
	public final List<CommunicationItem> getUnreadItems() {
		String filter = buildFilteredSelection(null, AppServices.getInstance().getHistoryWindowSeconds());
		return listAscending(filter);
	}

	/**
	 * Get the list of all useful history items, as defined by the filter.
	 *
	 * @return List of history items
	 */
	public final List<CommunicationItem> getRecentItems() {
		String filter = buildDefaultSelection();
		return listAscending(filter);
	}

	public final List<CommunicationItem> getItemsForUser(String userId) {
		String filter = buildUserFilter(userId);
		return listAscending(filter);
	}

	/**
	 * Mark items older than given interval as ignored.
	 *
	 * @return amount of items marked as ignored.
	 */
	public final int markUndeliveredIgnored(String userId) {
		// Marks the same rows countUnreadForUser counts as DONT_RESEND. That status removes them
		// from every later resendable selection.
		String filter = buildFilteredSelection(userId, AppServices.getInstance().getHistoryWindowSeconds());
		ContentValues values = new ContentValues();
		values.put("number2", Integer.valueOf(ChatMessageItem.ResendAsSmsState.DONT_RESEND.ordinal()));
		SQLiteDatabase db = getWritableDatabase();
		int count = db.update("history", values, filter, null);
		return count;
	}

	/**
	 * Ignores undelivered messages of all users that are older than the history window.
	 */
	public final void ignoreUndelivered() {
		markUndeliveredIgnored(null);

	}

	public final List<CommunicationItem> getUserUnreadItems(String userId) {
		final String format =
				"%s=%s AND " +
						"(((%s=%s OR %s=%s OR (%s=%s AND %s is null)) AND %s=0) " +
						"OR (%s=%s AND %s is null AND %s=0))";
		String filter = String.format(format,
				"userid", DatabaseUtils.sqlEscapeString(userId),
				"type", Integer.valueOf(2), "type", Integer.valueOf(11), "type", Integer.valueOf(4), "number4", "number3",
				"type", Integer.valueOf(9), "number4", "number1");
		return listAscending(filter);
	}

	/**
	 * Returns the items of the specified session, including file transfers and location shares
	 * tied to it and its group chat invitation.
	 */
	public final List<CommunicationItem> getSessionMessages(long sessionId) {
		final String format =
				"((%s=%d OR (%s=%s AND %s=%d)) AND %s=0)" +
						" OR (%s=%s AND %s=%d AND %s=0)" +
						" OR (%s=%s AND %s=%s AND %s=%s AND %s=0)";
		String filter = String.format(Locale.US, format,
				"sessionid", Long.valueOf(sessionId),
				"type", Integer.valueOf(4), "number4", Long.valueOf(sessionId), "number3",
				"type", Integer.valueOf(9), "number4", Long.valueOf(sessionId), "number1",
				"type", Integer.valueOf(8), "state", Integer.valueOf(7), "sessionid", Long.valueOf(sessionId), "number2"
		);
		return queryAllItems(filter);
	}

	@SuppressLint("NewApi")
	public final void exportDatabase() {
		final JibeApplication application = JibeApplication.getInstance();
		final String packageName = application.getPackageName();
		final PackageManager packageManager = JibeApplication.getInstance().getPackageManager();
		String databaseName = "imshistory.db";
		// The file name comes from the helper only on devices that support named databases.
		// Otherwise the fixed name is used.
		if (DeviceUtils.isNamedDatabaseSupported()) {
			databaseName = getDatabaseName();
		}
		try {
			final PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
			// Copies the database file from the app's databases directory to the app's external
			// files directory under the same name. A failure to resolve the package or copy the
			// file is ignored silently.
			FileUtils.copyFile(new File(packageInfo.applicationInfo.dataDir + "/databases", databaseName),
					new File(application.getExternalFilesDir(null), databaseName));
			Toast.makeText(application, R.string.history_copy_success, Toast.LENGTH_SHORT).show();
		} catch (PackageManager.NameNotFoundException | IOException e) {
		}
	}

	/**
	 * Creates a group chat message item (plain or sticker) from the message, stores it
	 * and inserts its item state.
	 *
	 * @param userId The ID of the user.
	 * @param message The chat message content.
	 * @param aggregateSessionId Session to be stored in HistoryStore table.
	 * @param state State to be stored in HistoryStore table.
	 * @param direction Direction to be stored in HistoryStore table.
	 *
	 * @return The stored item.
	 */
	public final ChatMessageItem createGroupChatItem(String userId, ChatMessage message,
															 long aggregateSessionId, int state,
															 int direction) {
		final String content = message.getContentAsString();
		final ChatMessageItem chatItem;

		if (message.getType() == ChatMessage.Type.STICKER) {
			chatItem = StickerItem.create(-1L, System.currentTimeMillis(),
					state, userId, aggregateSessionId, content, message.getMessageId(), direction);
			chatItem.setMessageType(12);
		} else {
			Sticker sticker = AppUtils.findStickerFromUrl(content);
			if (sticker != null) {
				chatItem = StickerItem.createPendingSticker(System.currentTimeMillis(),
						state, userId, aggregateSessionId, content, message.getMessageId(),
						direction, sticker);
				chatItem.setMessageType(12);
			} else {
				chatItem = ChatMessageItem.create(-1L, System.currentTimeMillis(),
						state, userId, aggregateSessionId, content, message.getMessageId(), direction);
				chatItem.setMessageType(7);
			}
		}

		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			saveItem(chatItem);
			// The state row uses the state argument, not the state held by the item.
			int status = ChatMessageItem.toHistoryState(state);
			insertItemStates(chatItem.getId(), userId, status);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		return chatItem;
	}

	/**
	 * Update the state and number2 columns of the given row.
	 *
	 * @param lastRow Row ID.
	 * @param newState State to be stored in HistoryStore table.
	 * @param msgState Value to be stored in the number2 column.
	 * @return true if the update was successful, false otherwise.
	 */
	public final boolean updateItemNumber2(long lastRow, int newState, long msgState) {
		String whereClause = "id=?";
		String[] whereArgs = new String[]{String.valueOf(lastRow)};
		ContentValues contentValues = new ContentValues(2);
		contentValues.put("state", Integer.valueOf(newState));
		contentValues.put("number2", Long.valueOf(msgState));
		SQLiteDatabase db = getWritableDatabase();
		return db.update("history", contentValues, whereClause, whereArgs) > 0;
	}

	private void insertItemStates(long historyId, String usersId, int historyItemState) {
		// Nothing is written for a failed insert (-1), an unmapped state (-1) or a null user list.
		if (historyId == -1L || historyItemState == -1 || usersId == null) {

			Log.e(TAG, "Can not insert delivery state. history id " + historyId + ", userId: " + usersId +
					", history item state: " + historyItemState);
			return;
		}

		// Writes one state row per recipient in the comma-separated user list. Each row gets the
		// same state and a current timestamp.
		String[] userIds = AppUtils.splitCsv(usersId);
		SQLiteDatabase db = getWritableDatabase();
		// When the caller already has a transaction open, this one joins it. The state rows then
		// commit or roll back with the history row.
		db.beginTransaction();
		try {
			for (int i = 0; i < userIds.length; ++i) {
				ContentValues values = new ContentValues();
				values.put("history_item_state", Integer.valueOf(historyItemState));
				values.put("timestamp", Long.valueOf(System.currentTimeMillis()));
				values.put("user_id", userIds[i]);
				values.put("history_id", Long.valueOf(historyId));

				long result = db.insert("history_item_state", null, values);
				if (result == -1L) {
					Log.e(TAG, "Can not insert delivery state for " + userIds[i] + ", history id " + historyId);
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private int updateItemStatesForUser(long historyId, String userId, int historyItemState) {
		if (historyId == -1L || historyItemState == -1) {
			Log.e(TAG, "Can not update delivery state. history id " + historyId + ", userId: " + userId +
					", history item state: " + historyItemState);
			return -1;
		}

		// A null user updates the state of every recipient of the item.
		if (userId == null) {
			return updateItemStates(historyId, historyItemState);
		}

		SQLiteDatabase db = getWritableDatabase();
		String[] selectionArgs = new String[]{String.valueOf(historyId), userId};
		ContentValues values = new ContentValues();
		values.put("history_item_state", Integer.valueOf(historyItemState));
		values.put("timestamp", Long.valueOf(System.currentTimeMillis()));
		return db.update("history_item_state", values,
				"(history_id= ? AND user_id IN (?) )", selectionArgs);
	}

	private int updateItemStates(long historyId, int historyItemState) {
		if (historyId == -1L || historyItemState == -1) {
			return -1;
		}
		return updateItemStateByHistory(String.valueOf(historyId), historyItemState);
	}

	/**
	 * Updates delivery state for all entries in item state table that correspond to given history
	 * table entry ids.
	 *
	 * @param historyIds History IDs.
	 * @param newState New state to be set.
	 *
	 * @return Amount of affected rows.
	 */
	private int updateItemStatesForIds(Collection<Long> historyIds, int newState) {
		if (historyIds == null || newState == -1) {
			return -1;
		}
		return updateItemStateByHistory(AppUtils.joinArray(historyIds.toArray(new Long[historyIds.size()])), newState);
	}

	private int updateItemStateByHistory(String historyIds, int historyItemState) {
		if (TextUtils.isEmpty(historyIds) || historyItemState == -1) {
			return -1;
		}

		SQLiteDatabase db = getWritableDatabase();
		int result;
		String where;
		// Each id is bound to its own parameter of the IN list.
		String[] selectionArgs = historyIds.split(",");
		String ids = TextUtils.join(",", Collections.nCopies(selectionArgs.length, "?"));
		// A new state of 4 never overwrites existing 4s. Any other state also leaves 3s in place.
		if (historyItemState == 4) {
			//Update only those that are not in state 4.
			where = "(history_id IN (" + ids + ") AND history_item_state!=4)";
		} else { //Update only those that are not in state 4 or 3.
			where = "(history_id IN (" + ids + ") AND (history_item_state!=4 AND history_item_state!=3))";
		}
		ContentValues values = new ContentValues();
		values.put("history_item_state", Integer.valueOf(historyItemState));
		values.put("timestamp", Long.valueOf(System.currentTimeMillis()));
		result = db.update("history_item_state", values, where, selectionArgs);
		return result;
	}

	/**
	 * Update delivery state in item state store for all entries that correspond to given
	 * messageId and set new state.
	 *
	 * @param messageId Text2 column value that identifies entries from HistoryStore table that
	 *                  happen to have item state to be updated.
	 * @param newState New state to be set.
	 *
	 * @return Amount of affected rows.
	 */
	private int updateTextItemStates(String messageId, int newState) {
		if (messageId == null) {
			return -1;
		}
		SQLiteDatabase db = getWritableDatabase();

		int result;
		String where;
		String[] selectionArgs;
		// A new state of 4 skips history rows in state 5. Other states also skip rows in states 3
		// and 4, so a later lower report does not overwrite them.
		if (newState == 4) {
			//Update only those whose history item is not in state 5.
			where = "(history_id IN (SELECT id FROM history WHERE text2=? AND (state!=5)))";
		} else {
			//Update only those whose history item is not in state 5, 3 or 4.
			where = "(history_id IN (SELECT id FROM history WHERE text2=? AND (state!=5 AND state!=3 AND state!=4)))";
		}

		selectionArgs = new String[]{messageId};
		ContentValues values = new ContentValues();
		values.put("history_item_state", Integer.valueOf(newState));
		values.put("timestamp", Long.valueOf(System.currentTimeMillis()));
		result = db.update("history_item_state", values, where, selectionArgs);
		return result;
	}

	/**
	 * Update delivery state for all file transfer objects within a session ID.
	 *
	 * @param currentSession The session IDs
	 * @param newState The state to be updated.
	 * @param msgState The set state.
	 *
	 * @return true if the transaction is successful, false otherwise.
	 */
	public final boolean updateSessionStates(long currentSession, int newState, long msgState) {
		boolean success;

		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			// The state rows of the session are updated only after the base class reports success,
			// inside the same transaction.
			success = super.updateFileTransferSessionState(currentSession, newState, msgState);
			if (success) {
				String where = "(history_id IN (SELECT id FROM history WHERE sessionid=?))";
				String[] selectionArgs = new String[]{String.valueOf(currentSession)};
				int fileTransferState = FileTransferItem.sendReport(newState);
				ContentValues values = new ContentValues();
				values.put("history_item_state", Integer.valueOf(fileTransferState));
				values.put("timestamp", Long.valueOf(System.currentTimeMillis()));
				db.update("history_item_state", values, where, selectionArgs);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return success;
	}

	public final int deleteVCards() {
		int lastRows;
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			String filter = "type=3";
			lastRows = db.delete("history", filter, null);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return lastRows;
	}

	/**
	 * Conversation summaries keyed by user id, together with the total count of undelivered
	 * outgoing messages across those users.
	 */
	public static final class ConversationIndex {
		private final Map<String, ConversationSummary> conversations;
		private final int unreadCount;

		private ConversationIndex(Map<String, ConversationSummary> conversations, int unreadCount) {
			this.conversations = conversations;
			this.unreadCount = unreadCount;
		}

		public final Map<String, ConversationSummary> getConversations() {
			return conversations;
		}

		public final int getUnreadCount() {
			return unreadCount;
		}
	}

}
