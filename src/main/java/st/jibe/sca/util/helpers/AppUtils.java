/*
 * Static helpers for the chat app's screens, covering text styling, soft-keyboard control,
 * connectivity checks, opening files and links through view intents, CSV and name joining, and
 * group-chat naming. Group names come from getGroupInfo, which asks the chat service first and
 * rebuilds the group from the history store when the service returns nothing or an empty group.
 * Only formatDate and formatTime share mutable state, a single cached Date that each call
 * overwrites before formatting. The file-opening helpers chain from openFile down to
 * startViewIntent, and every intent goes through IntentUtils.startIntentIfResolvable.
 */
package st.jibe.sca.util.helpers;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.brasavik.rcs.util.PhoneUtils;
import st.jibe.sca.R;
import st.jibe.sca.activity.StickersActivity;
import st.jibe.sca.app.AppServices;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.app.StatePreferences;
import st.jibe.sca.app.UserPreferences;
import st.jibe.sca.icons.stickers.StickerCatalogManager;
import st.jibe.sca.icons.stickers.catalog.LocalStickerCatalog;
import st.jibe.sca.jsc.dataprovider.history.HistoryStore;
import st.jibe.sca.jsc.dataprovider.model.Contact;
import st.jibe.sca.jsc.dataprovider.model.EmailContactDetail;
import st.jibe.sca.jsc.dataprovider.model.OrganizationContactDetail;
import st.jibe.sca.jsc.dataprovider.model.PhoneNumberContactDetail;
import st.jibe.sca.mms.ContactList;
import st.jibe.sca.util.Analytics;
import st.jibe.sca.util.DeviceUtils;
import st.jibe.sca.util.DialogHelper;
import st.jibe.sca.util.IntentUtils;
import st.jibe.sca.util.MimeUtils;
import st.jibe.sca.util.SqlUtils;
import st.jibe.sca.util.contact.ContactInfo;
import st.jibe.sdk.client.JibeServiceException;
import st.jibe.sdk.client.chatsession.message.Sticker;
import st.jibe.sdk.client.group.GroupInfo;
import st.jibe.sdk.client.group.UserInfo;
import st.jibe.sdk.client.ims.ImsConnectionTrackerService;

/**
 * General utility methods for views, files, networking and group chats.
 */
public class AppUtils {

	/**
	 * Log tag for every message written from these helpers.
	 */
	private static final String TAG = AppUtils.class.getCanonicalName();

	/** for formatting dates */
	private static Date cachedDate = new Date();


	/**
	 * Lets callers concatenate or compare without null checks; any non-null string, including an
	 * empty one, is returned unchanged.
	 */
	public static String nullToEmpty(String str) {
		return str == null ? "" : str;
	}

	/**
	 * Flag 0 asks the input method to show without forcing, so the view should normally already
	 * have focus.
	 */
	public static void showSoftInput2(Context context, View view) {
		InputMethodManager appIMM = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		appIMM.showSoftInput(view, 0);
	}

	/**
	 * The token is a window token, usually from View.getWindowToken(); flag 0 hides without extra
	 * conditions.
	 */
	public static void hideSoftInput(Context context, IBinder token) {
		InputMethodManager appIMM = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		appIMM.hideSoftInputFromWindow(token, 0);
	}

	/**
	 * Underlines the whole display text, puts it on the view with the link colour selector, and
	 * returns the same spannable so the caller can add link spans to it.
	 */
	private static SpannableString underlineText(TextView tv, String url) {
		SpannableString linkContent = new SpannableString(url);
		linkContent.setSpan(new UnderlineSpan(), 0, linkContent.length(), 0);
		tv.setText(linkContent);
		tv.setTextColor(tv.getResources().getColorStateList(R.color.link_text_selector));
		return linkContent;
	}

	/**
	 * The displayed text (url) and the click target (urlString) can differ; nothing is done when
	 * the target is empty or the view is null.
	 */
	public static void setLinkText(TextView linkTV, String url, final String urlString) {
		if (TextUtils.isEmpty(urlString) || linkTV == null){
			return;
		}
		SpannableString link = underlineText(linkTV, url);
		// When Linkify finds a web URL in the displayed text, the link spans handle taps and no
		// click listener is added.
		boolean hasLinkMovement =  Linkify.addLinks(link, Linkify.WEB_URLS);
		if (!hasLinkMovement) {
			linkTV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = urlString.startsWith("http") || urlString.startsWith("rtsp") ||
							urlString.startsWith("mailto") || urlString.startsWith("tel")
							? new Intent(Intent.ACTION_VIEW, Uri.parse(urlString))
							: new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + urlString));
					IntentUtils.startIntentIfResolvable(v.getContext(), intent);
				}
			});
		}
	}

	/**
	 * Highlights text given the start and end index.
	 *
	 * @param textView
	 * @param text The text to be highlighted.
	 * @param start The start index
	 * @param end The end of the index
	 */
	public static void highlightText(TextView textView, String text, int start, int end) {
		SpannableString spannable = new SpannableString(text);
		int highlightColor = textView.getContext().getResources().getColor(R.color.matched_text_highlight);
		// start and end must lie within text, otherwise setSpan throws IndexOutOfBoundsException;
		// for "hello" with 1 and 3, "el" takes the highlight colour.
		spannable.setSpan(new ForegroundColorSpan(highlightColor), start, end, 0);
		textView.setText(spannable);
	}

	/**
	 * Capitalizes the input.
	 *
	 * @param input The input to be capitalized
	 * @return The capitalized string
	 */
	@SuppressLint("DefaultLocale")
	public static String capitalize(String input) {
		// Only strings longer than one character change, so "hELLO" becomes "Hello" while "a", ""
		// and null are returned as given.
		if (input != null && input.length() > 1) {
			String first = input.substring(0, 1);
			String rest = input.substring(1);
			return first.toUpperCase() + rest.toLowerCase();
		}
		return input;
	}

	public static String formatDate(long date){
		// Reuses the shared cachedDate; the time is set right before formatting so the value from
		// an earlier call is never read.
		cachedDate.setTime(date);
		// A new medium-style formatter for the default locale is built on each call rather than
		// cached.
		DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
		return df.format(cachedDate);
	}

	public static String formatTime(long time) {
		// Shares cachedDate with formatDate and sets it the same way before formatting with a
		// short time style.
		cachedDate.setTime(time);
		DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT);
		return df.format(cachedDate);
	}

	public static void sendEmail(Context context, String email) {
		// The address goes into a mailto URI and ACTION_SENDTO, so only email apps should match.
		Uri uri = Uri.parse("mailto:" + email);
		Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
		IntentUtils.startIntentIfResolvable(context, intent);
	}

	/**
	 * Removes duplicates using EmailContactDetail.equals and keeps first occurrences in their
	 * original order; each contains check scans the whole result, so the cost grows with the
	 * square of the email count.
	 */
	public static List<EmailContactDetail> uniqueItems(Contact contact) {
		List<EmailContactDetail> uniqueEmails = new ArrayList<>();
		for (EmailContactDetail ed : contact.getEmails()) {
			if (!uniqueEmails.contains(ed)) {
				uniqueEmails.add(ed);
			}
		}
		return uniqueEmails;
	}

	/**
	 * Sets the SDK enabled flag and broadcasts the enable-SDK action.
	 */
	public static void enableSdk(Context context) {
		UserPreferences.setSdkEnabled(true);
		// The broadcast reaches only receivers holding the SDK_STATE permission, and the
		// preference is saved first so receivers read the enabled flag.
		context.sendBroadcast(new Intent("st.jibe.intent.action.enableSdk"), "st.jibe.sca.permission.SDK_STATE");
	}

	/**
	 * Looks only at the active network; no active network counts as disconnected.
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager connettivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connettivityManager.getActiveNetworkInfo();
		return activeNetwork != null && activeNetwork.isConnected();
	}

	/**
	 * Checks the mobile network type chosen by getNetworkType, not the active network.
	 */
	public static boolean isDataConnected(Context context) {
		return isNetworkTypeConnected(context, getNetworkType());
	}

	/**
	 * Tablets are checked on the general mobile type and other devices on the MMS mobile type.
	 */
	public static int getNetworkType() {
		return DeviceUtils.isTablet()
			? ConnectivityManager.TYPE_MOBILE
			: ConnectivityManager.TYPE_MOBILE_MMS;
	}

	private static boolean isNetworkTypeConnected(Context context, int networkType) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getNetworkInfo(networkType);
		// getNetworkInfo returns null when the device has no network of that type, which counts as
		// not connected.
		return networkInfo == null ? false : networkInfo.isConnected();
	}

	public static boolean isImsRegistered() {
		try {
			ImsConnectionTrackerService imsConnectionTrackerService = AppServices.getInstance().getImsService();
			// Returns true only when the service is connected and the registration state is one of
			// the two listed codes; any other state, or a service exception, gives false.
			if (imsConnectionTrackerService.isConnected()) {
				switch (imsConnectionTrackerService.getRegistrationState().getState()) {
					case 40050:
					case 40100:
						return true;
					default:
						break;
				}
			}
		}
		catch (JibeServiceException e) {
			Log.e(TAG, "Community service exception:" + e);
			Analytics.logException(e);
		}
		return false;
	}

	/**
	 * Shows the oops alert dialog with the given listener on its button.
	 *
	 * @param listener listener for the dialog's button
	 */
	public static void showAlertDialog(Context context, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// Not cancelable, so the neutral button is the only way to close it and the listener
		// always gets the click.
		builder.setCancelable(false);
		builder.setTitle(R.string.dialog_oops_title);
		builder.setMessage(R.string.dialog_oops_message);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setNeutralButton(R.string.ok, listener);
		builder.create().show();
	}

	/**
	 * Shows the oops dialog with a button that only dismisses it.
	 */
	public static void showOopsDialog(Context context) {
		showAlertDialog(context, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				DialogHelper.dismissSafely(arg0);
			}
		});
	}

	public static String getDisplayName(Contact contact) {
		String name;
		// Fallback order is display name, first organization's company, first phone, first email,
		// then an empty string, so a contact with only a phone shows that number.
		if (!TextUtils.isEmpty(contact.getDisplayName())) {
			return contact.getDisplayName();
		}
		else {
			List<OrganizationContactDetail> organizations = contact.getOrganizations();
			if (!organizations.isEmpty()) {
				name = organizations.get(0).getCompany();
			}
			else{
				List<PhoneNumberContactDetail> phones = contact.getPhones();
				if (!phones.isEmpty()) {
					name = phones.get(0).getPhone();
				}
				else {
					List<EmailContactDetail> emails = contact.getEmails();
					if (!emails.isEmpty()) {
						name = emails.get(0).getEmail();
					}
					else {
						name = "";
					}
				}
			}
		}
		return name;
	}

	/**
	 * Checks whether the value is one of the sim account types.
	 *
	 * @param value
	 * @return if filtered or not
	 */
	public static boolean getSqlTypeExcluded(String value) {
		// Linear scan of SqlUtils.simAccountTypes; a null value never matches because
		// filter.equals(null) is false.
		boolean excludeSimAccount = false;
		for (String filter : SqlUtils.simAccountTypes) {
			if (filter.equals(value)) {
				excludeSimAccount = true;
				break;
			}
		}
		return excludeSimAccount;
	}

	public static SpannableString boldLabel(String label, CharSequence value) {
		// A space separates label and value, and only the label characters are bold, so ("Name:",
		// "Ann") gives "Name: Ann" with "Name:" bold.
		CharSequence text = label + " " + value;
		SpannableString boldedString = new SpannableString(text);
		StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
		boldedString.setSpan(boldSpan, 0, label.length(), 0);
		return boldedString;
	}

	@SuppressLint("DefaultLocale")
	public static boolean isVcardFile(String file) {
		// The check ignores case, so "card.VCF" counts as a vCard.
		return (file != null && file.toLowerCase().endsWith(".vcf"));
	}

	/**
	 * For "/sdcard/Download/card.vcf" this gives "card", while "/sdcard/photo.jpg" keeps its
	 * extension as "photo.jpg".
	 */
	public static String getFileDisplayName(String path) {
		String file = getFileName(path);
		if (isVcardFile(file)) {
			file = getFileBaseName(file);
		}
		return file;
	}

	private static String getFileName(String path) {
		// Empty or null paths are returned as given instead of being passed to File.
		return !TextUtils.isEmpty(path) ? new File(path).getName() : path;
	}

	public static boolean openFilePath(Context context, String filePath) {
		// The MIME type is worked out from the path before the view intent is built.
		return openFileAtPath(context, filePath, MimeUtils.getMimeTypeForPath(filePath));
	}

	/**
	 * Takes text after the last dot, so "a.tar.gz" gives "gz" and "README" gives "".
	 */
	public static String getFileExtension(String path) {
		if (path == null) {
			return "";
		}
		int idx = path.lastIndexOf('.');
		return idx == -1 ? "" : path.substring(idx + 1);
	}

	public static void openFile(Context context, Uri contentUri, String filePath, String originalFilePath) {
		// The original path wins over filePath when present, and decides both the audio check and
		// the extension offered to the user.
		String path = originalFilePath == null ? filePath : originalFilePath;
		// Audio files skip the content URI and take the file-path branch even when a URI is given.
		boolean openable = contentUri != null && !MimeUtils.isAudioPath(path);
		if (openable) {
			// A content URI that no app can open falls straight to the error toast; the file path
			// is not tried as well.
			if (openUri(context, contentUri)) {
				return;
			}
		} else if (path != null) {
			// vCard paths always fail here, because openFileAtPath refuses them, so they end in
			// the app suggestion for "vcf".
			if (openFilePath(context, path)) {
				return;
			}
			String extension = getFileExtension(path);
			// Only paths with an extension get the store suggestion dialog; others fall through to
			// the error log and toast.
			if (!TextUtils.isEmpty(extension)) {
				showAppSuggestion(context, extension);
				return;
			}
		}
		Log.e(TAG, "Could not open file, contentUri = " + contentUri + " filePath = " + filePath + " originalFilePath = " + originalFilePath);
		Toast.makeText(context, R.string.file_open_error, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Opens the given file using its mime type.
	 *
	 * @param filePath The path of the file to be opened.
	 */
	private static boolean openFileAtPath(Context context, String filePath, String mimeType) {
		// Returning false sends openFile on to its fallback instead of starting a view intent.
		if (isVcardFile(filePath)) {
			return false; // vCard files are not opened here
		}
		return startViewIntent(context, Uri.fromFile(new File(filePath)), mimeType);
	}

	/**
	 * Starts a view intent for the given URI, deriving the MIME type from the URI.
	 *
	 * @param context The context.
	 * @param uri The URI of the file to open.
	 * @return true if the URI was successfully passed off to another application.
	 */
	public static boolean openUri(Context context, Uri uri) {
		// The MIME type comes from the URI itself, so content URIs can be typed by their provider.
		return startViewIntent(context, uri, MimeUtils.getMimeTypeForUri(uri));
	}

	/**
	 * Starts a view intent for the given URI and its MIME type.
	 *
	 * @param context The context.
	 * @param uri The URI of the file to open.
	 * @param type The MIME type of the file.
	 * @return true if the URI was successfully passed off to another application.
	 */
	private static boolean startViewIntent(Context context, Uri uri, String type) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// With no known type only the data is set, leaving the system to match on the URI alone.
		if (!TextUtils.isEmpty(type)) {
			intent.setDataAndType(uri, type);
		} else {
			intent.setData(uri);
		}
		// Read permission is granted so the receiving app can open content URIs this app owns.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			return IntentUtils.startIntentIfResolvable(context, intent);
		} catch (SecurityException e) {
			Log.w(TAG, "Security exception when open " + uri);
			// The flag was set just above, so XOR clears it and the launch is retried without the
			// read grant after the SecurityException.
			intent.setFlags(intent.getFlags() ^ Intent.FLAG_GRANT_READ_URI_PERMISSION);
			return IntentUtils.startIntentIfResolvable(context, intent);
		}
	}

	/**
	 * Fetches the duration of the given media file.
	 *
	 * @return The duration of the media file in milliseconds, or 0 if duration is not known.
	 */
	public static int getMediaDuration(String mediaFilePath) {
		// The path is parsed as a URI, so a plain file path works only if the retriever accepts
		// the resulting URI.
		Uri media = Uri.parse(mediaFilePath);
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(JibeApplication.getInstance(), media);
			String durationString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			// The duration metadata is a string of milliseconds, such as "61500" for 61.5 seconds;
			// a missing value gives 0.
			if (durationString != null) {
				return Integer.parseInt(durationString);
			} else {
				return 0;
			}
		} catch (Exception e) {
			Log.e(TAG, "MediaMetadataRetriever failed to get duration for " + mediaFilePath, e);
			return 0;
		} finally {
			try {
				// release runs in finally on every path to free the native retriever; its
				// IOException is logged instead of thrown.
				retriever.release();
			} catch (java.io.IOException e) {
				Log.e(TAG, "MediaMetadataRetriever failed to release for " + mediaFilePath, e);
			}
		}
	}

	/**
	 * Joins with a bare comma and no spaces, so {"a","b"} gives "a,b"; null gives "".
	 */
	public static String joinArray(final Object[] object) {
		if (object == null) {
			return "";
		}
		return TextUtils.join(",", object);
	}

	public static <T> String joinItems(Iterable<T> object) {
		if (object == null) {
			return "";
		}
		return TextUtils.join(",", object);
	}

	/**
	 * The list stays empty when the input is empty or does not look like a phone number.
	 */
	public static List<String> splitToList(String csv) {
		ArrayList<String> list = new ArrayList<>();
		addSplitItems(list, csv);
		return list;
	}

	public static ContactList toContactList(String csv) {
		// A HashSet drops duplicate user IDs, so "1,1,2" gives two contacts, and the set does not
		// keep input order.
		Set<String> set = new HashSet<>();
		addSplitItems(set, csv);
		ContactList list = new ContactList();
		for (String userId : set) {
			list.add(ContactInfo.forUserId(userId));
		}
		return list;
	}

	private static void addSplitItems(Collection<String> userIdsList, String userIds){
		// Input that is not phone-number-like is ignored entirely rather than split.
		if (!TextUtils.isEmpty(userIds) && PhoneUtils.isPhoneNumberLike(userIds)) {
			Collections.addAll(userIdsList, splitCsv(userIds));
		}
	}

	/**
	 * Splits on every comma without trimming, so "a, b" gives "a" and " b"; null gives an empty
	 * array.
	 */
	public static String[] splitCsv(String csv) {
		if (csv == null) {
			return new String[0];
		}
		return TextUtils.split(csv, ",");
	}

	/**
	 * Shortens to at most 35 characters plus an ellipsis.
	 */
	public static String abbreviate(String text) {
		return truncate(text, 35);
	}

	/**
	 * Truncate the text to maxLength characters. If truncation occurs, "..." is appended.
	 *
	 * @param text string to truncate
	 * @param maxLength max length of the resulting string
	 * @return Full string, truncated with ellipsis
	 */
	public static String truncate(String text, int maxLength) {
		if (text == null) {
			return null;
		}
		// Only text shorter than maxLength is kept whole; with maxLength 5, "abcdefgh" becomes
		// "abcde...".
		return text.length() < maxLength
			? text
			: text.substring(0, maxLength) + "...";
	}

	public static String getFileBaseName(String fileName) {
		if (fileName != null) {
			// Both the last dot and the last slash are found, so "dir/photo.jpg" gives "photo".
			int dotPos = fileName.lastIndexOf('.');
			int slashPos = fileName.lastIndexOf('/');
			// A dot at index 0 or no dot at all gives "", so ".vcf" and "notes" both return "".
			if (dotPos > 0) {
				return fileName.substring(slashPos + 1, dotPos);
			}
		}
		return "";
	}

	/**
	 * Looks up the group, then names it by subject or by its other members.
	 */
	public static String getGroupDisplayName(long chatSessionId) {
		GroupInfo groupInfo = getGroupInfo(chatSessionId);
		return getGroupSubject(JibeApplication.getInstance(), groupInfo);
	}

	/**
	 * Returns the subject of a group (or concatenates the names of the other participants if
	 * there's no subject).
	 * @param groupInfo The object with info about the participants and subject.
	 * @return The subject.
	 */
	public static String getGroupSubject(Context context, GroupInfo groupInfo) {
		// Without a subject the name becomes the other members' names sorted and joined with ", ",
		// or the zero-member text when no other members remain.
		String groupSubject = groupInfo.getSubject();
		return TextUtils.isEmpty(groupSubject)
			? joinNames(context, getOtherUserNames(groupInfo.getUsers()))
			: groupSubject;
	}

	private static List<String> getOtherUserNames(List<UserInfo> users) {
		List<String> displayNames = new ArrayList<>();
		if (users != null) {
			for (UserInfo user : users) {
				// Null entries and the local user are left out so the fallback name lists only the
				// other participants.
				if (user != null && !user.isOwnUser()) {
					ContactInfo contact = ContactInfo.forUserId(user.getUserId());
					displayNames.add(contact.getDisplayName());
				}
			}
			// Sorting by natural string order keeps the fallback name the same whatever the user
			// list order.
			Collections.sort(displayNames);
		}
		return displayNames;
	}

	public static String getMembersCountText(Context context, int memberCount) {
		// The count is passed twice, once to pick the plural form and once as the format argument.
		return context.getResources().getQuantityString(R.plurals.group_members, memberCount, memberCount);
	}

	public static String getMemberCountText(Context context, GroupInfo groupInfo) {
		// Counts every user in the group info, with no exclusion of the local user.
		int userCount = groupInfo.getUsers().size();
		return context.getResources().getQuantityString(R.plurals.group_members, userCount, userCount);
	}

	public static String joinContactNames(Context context, ContactList contactList) {
		// An empty list shows the zero-member text rather than an empty string.
		if (contactList.isEmpty()) {
			return getMembersCountText(context, 0);
		}
		StringBuilder sb = new StringBuilder();
		int i = 0;
		// Appends all but the last name with ", " after each, then the last name alone, so three
		// contacts give "A, B, C".
		for (i = 0; i < (contactList.size() -1); i++) {
			sb.append(contactList.get(i).getDisplayName());
			sb.append(',').append(' ');
		}
		sb.append(contactList.get(i).getDisplayName());

		return sb.toString();
	}

	public static String joinNames(Context context, Collection<String> names) {
		if (names.size() == 0) {
			return getMembersCountText(context, 0);
		}
		// Any non-empty collection is joined in its own iteration order with ", ".
		return TextUtils.join(", ", names);
	}

	public static String getFirstName(String fullName) {
		String firstName = fullName;
		// Splits on single spaces; with the last-name-first preference and two or more words, the
		// second word is used, so "Smith John" gives "John".
		String[] names = fullName.split("[ ]");
		if (names.length > 0) {
			if (names.length > 1 && UserPreferences.isContactNameLastNameFirst()) {
				firstName = names[1];
			}
			else {
				firstName = names[0];
			}

		}
		return firstName;
	}

	public static String getUsersDisplayString(List<String> userIds) {
		Context context = JibeApplication.getInstance().getBaseContext();
		List<String> displayNames = toDisplayNames(userIds);

		int size = displayNames.size();
		// A single user is shown by name alone without the users format string.
		if (size == 1) {
			return displayNames.get(0);
		}

		// For names A, B and C this gives firstNames "A, B" and lastName "C", which fill the two
		// arguments of R.string.users.
		String firstNames = joinAllButLast(displayNames);
		String lastName = size == 0 ? "" : displayNames.get(displayNames.size() - 1);

		// With no names both arguments are empty; a warning is logged and the formatted string is
		// still returned.
		if (size == 0) {
			Log.w(TAG, "displayNames size is 0. userIds: " + userIds);
		}

		return context.getString(R.string.users, firstNames, lastName);
	}

	private static String joinAllButLast(List<String> data) {
		StringBuilder sb = new StringBuilder();
		// The last element is skipped and the separator is added only between the kept items, so
		// no trailing comma appears.
		int size = data.size() - 1;
		for (int i = 0; i < size; ++i) {
			sb.append(data.get(i));
			if (i < size - 1) {
				sb.append(", ");
			}
		}
		return sb.toString();
	}

	private static List<String> toDisplayNames(List<String> userIds) {
		List<String> result = new ArrayList<>(userIds.size());
		for (String userId : userIds) {
			// Uses each contact's short name, not the full display name.
			result.add(ContactInfo.forUserId(userId).getShortName());
		}
		return result;
	}

	private static String[] getGroupUserIds(long chatSessionId) {
		GroupInfo groupInfo = getGroupInfo(chatSessionId);
		// The local user is removed before collecting IDs, so both the user names and the member
		// count leave out the current user.
		removeSelfFromGroup(groupInfo);

		List<UserInfo> users = groupInfo.getUsers();
		String[] userIds = new String[users.size()];
		// The IDs keep the order of the group's user list.
		for (int i = 0, numUsers = userIds.length; i < numUsers; i++) {
			userIds[i] = users.get(i).getUserId();
		}
		return userIds;
	}

	public static void removeSelfFromGroup(GroupInfo groupInfo) {
		// Matches the local user by the stored user ID; nothing changes when that user is not in
		// the group.
		UserInfo userInfo = groupInfo.getUserById(StatePreferences.getMyUserId());
		if (userInfo != null) {
			groupInfo.removeUser(userInfo);
		}
	}

	public static String getGroupUserNames(long chatSessionId) {
		String[] userIds = getGroupUserIds(chatSessionId);
		// The IDs are joined with bare commas by joinArray.
		return joinArray(userIds);
	}

	public static String getGroupMemberCountText(long chatSessionId) {
		String[] userIds = getGroupUserIds(chatSessionId);
		return getMembersCountText(JibeApplication.getInstance(), userIds.length);
	}

	public static GroupInfo getGroupInfo(long chatSessionId) {
		GroupInfo groupInfo = fetchGroupInfo(chatSessionId);
		// Service data is used only when present and not empty; otherwise the group is rebuilt
		// from stored history.
		if (groupInfo != null && !groupInfo.isEmpty()) {
			return groupInfo;
		}
		else {
			return buildGroupInfo(chatSessionId);
		}
	}

	public static String getGroupSubjectById(long chatSessionId) {
		// The subject may be null or empty when neither source has a title.
		return getGroupInfo(chatSessionId).getSubject();
	}

	/**
	 * Service exceptions are logged and reported, and null is returned so getGroupInfo falls back
	 * to history.
	 */
	private static GroupInfo fetchGroupInfo(long chatSessionId) {
		GroupInfo groupInfo = null;
		try {
			groupInfo = AppServices.getInstance().getChatService().getGroupChatSessionInfo(chatSessionId);
		}
		catch (JibeServiceException e) {
			Log.e(TAG, "Exception getting group info: " + e);
			Analytics.logException(e);
		}
		return groupInfo;
	}

	private static GroupInfo buildGroupInfo(long chatSessionId) {
		// The rebuilt group holds only user IDs and the stored session title.
		GroupInfo groupInfo = new GroupInfo();
		groupInfo.setUsers(loadGroupUsers(chatSessionId));
		groupInfo.setSubject(loadGroupSubject(chatSessionId));
		return groupInfo;
	}

	private static List<UserInfo> loadGroupUsers(long chatSessionId) {
		HistoryStore historyStore = JibeApplication.getInstance().getHistoryStore();
		List<UserInfo> userInfo = new ArrayList<>();
		for (String user : historyStore.getParticipantsForSession(chatSessionId)) {
			// Null participant IDs are skipped with a warning so every UserInfo gets a real ID.
			if (user == null) {
				Log.w(TAG, "getGroupInfoForSession: Skipping null user ID, session ID = " + chatSessionId);
				continue;
			}

			UserInfo info = new UserInfo();
			// Every rebuilt user gets the same fixed connection state, since history does not
			// record a live one.
			info.setConnectionState(9);
			info.setUserId(user);
			userInfo.add(info);
		}
		return userInfo;
	}

	private static String loadGroupSubject(long chatSessionId) {
		HistoryStore historyStore = JibeApplication.getInstance().getHistoryStore();
		return historyStore.getSessionTitle(chatSessionId);
	}

	private static boolean isRoaming(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// No active network counts as not roaming.
		return activeNetwork != null && activeNetwork.isRoaming();
	}

	public static boolean canUseMobileData(Context context) {
		// Mobile data is allowed only when the user enabled auto-accepting file transfers and the
		// active network is not roaming.
		return UserPreferences.isAutoAcceptFileTransfers() && !isRoaming(context);
	}

	public static void sendFeedback(Context context) {
		String feedbackAddress = context.getString(R.string.feedback_address);
		Uri feedbackUri = Uri.parse(feedbackAddress);
		Intent intent;
		// The feedback address resource decides the route: an http address opens in a viewer, a
		// mailto address opens a chooser with a prefilled email, and anything else is logged and
		// dropped.
		if (feedbackUri != null && feedbackUri.getScheme().startsWith("http")) {
			intent = new Intent(Intent.ACTION_VIEW, feedbackUri);
		}
		else if (feedbackUri != null && feedbackUri.getScheme().startsWith("mailto")) {
			Intent emailIntent = new Intent(Intent.ACTION_SENDTO, feedbackUri);
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.feedback_email_subject));
			emailIntent.putExtra(Intent.EXTRA_TEXT, buildFeedbackBody(context));
			intent = Intent.createChooser(emailIntent, context.getString(R.string.feedback_email_chooser));
		}
		else {
			Log.e(TAG, "Unsupported URI format for feedback address: " + feedbackAddress);
			return;
		}
		IntentUtils.startIntentIfResolvable(context, intent);
	}

	private static void showAppSuggestion(final Context context, final String extension) {
		// The extension fills the message format and later the store search term.
		String message = context.getString(R.string.dialog_app_suggestion_message, extension);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				IntentUtils.startIntentIfResolvable(context,
					new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=" + extension)));
			}
		});
		builder.setNegativeButton(R.string.not_now, null);
		builder.create().show();
	}

	private static String buildFeedbackBody(Context context) {
		// Leading blank lines leave room for the user's text above the app version, user ID, IMSI
		// and device build details.
		return new StringBuilder()
			.append("\n\n\n\n")
			.append("Version (").append(JibeApplication.getInstance().getPackageName()).append("): ").append(JibeApplication.getInstance().getVersionName()).append("\n")
			.append("Phone #: ").append(StatePreferences.getMyUserId()).append("\n")
			.append("IMSI: ").append(PhoneUtils.getImsi(context)).append("\n")
			.append("Device Information\n")
			.append("OS Version: ").append(Build.VERSION.RELEASE).append("\n")
			.append("Manufacturer: ").append(Build.MANUFACTURER).append("\n")
			.append("Model: ").append(Build.MODEL).append("\n")
			.append("Board: ").append(Build.BOARD)
			.toString();
	}

	public static String getAppLabel(Context context, String packageName) {
		PackageManager pm = context.getPackageManager();
		ApplicationInfo ai;
		try {
			// Flag 0 requests basic application info with no extra data.
			ai = pm.getApplicationInfo(packageName, 0);
		}
		catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Failed to retrieve ApplicationInfo for " + packageName, e);
			ai = null;
		}
		// Returns null when the package is not installed, after logging the lookup failure.
		return ai != null
			? pm.getApplicationLabel(ai).toString()
			: null;
	}

	/**
	 * Sets the IME options depending on the platform version.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void configureImeOptions(EditText editTextControl) {
		// The chosen flag replaces any IME options already set on the field rather than being
		// added to them.
		if (DeviceUtils.isHoneycombOrLater()) {
			editTextControl.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
		}
		else {
			editTextControl.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		}
	}

	public static void setPasswordInputType(EditText editText) {
		// Both password variations are ORed onto the existing input type, keeping its class and
		// other flags.
		editText.setInputType(editText.getInputType() 
			| InputType.TYPE_TEXT_VARIATION_PASSWORD 
			| InputType.TYPE_NUMBER_VARIATION_PASSWORD);
	}

	public static void openStickers(Context context) {
		// Opens the stickers screen only if an activity can resolve the explicit intent.
		IntentUtils.startIntentIfResolvable(context, new Intent(context, StickersActivity.class));
	}

	public static Sticker findStickerFromUrl(String imageUrl) {
		Sticker sticker = null;
		StickerCatalogManager catalogManager = StickerCatalogManager.getInstance();
		if (catalogManager != null && !TextUtils.isEmpty(imageUrl)) {
			imageUrl = imageUrl.substring(imageUrl.lastIndexOf(' ') + 1);
			try {
				URL url = new URL(imageUrl);
				LocalStickerCatalog stickerCatalog = catalogManager.getCatalog();
				sticker = findSticker(url, stickerCatalog);
			}
			catch (Exception ignored) {
			}
		}
		return sticker;
	}

	private static Sticker findSticker(URL stickerUrl, LocalStickerCatalog catalog) {
		Sticker sticker = null;
		if (stickerUrl != null && catalog != null) {
			// Lookup is by exact URL in the local catalog; null URL or catalog gives null.
			sticker = catalog.getStickerByUrl(stickerUrl);
		}
		return sticker;
	}

	public static String joinWithCommas(List<String> list) {
		// A limit of -1 means no length limit.
		return joinWithLimit(list, -1);
	}

	public static String joinWithLimit(List<String> list, int limit) {
		if (list == null || list.isEmpty()) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (String member : list) {
			sb.append(member).append(", ");
			// Stops adding names once the built text passes the limit, so later members are
			// dropped.
			if (limit != -1 && sb.length() > limit) {
				break;
			}
		}
		int length = sb.length();
		if (length > 2) {
			// Removes the trailing ", " left after the last appended member.
			sb.delete(length - 2, length);
		}
		// With a limit, ["Ann","Bob","Carol"] and 8 stop after "Ann, Bob", which truncate then
		// turns into "Ann, Bob...".
		return limit == -1
			? sb.toString()
			: truncate(sb.toString(), limit);
	}

	public static Point getScreenSize(Activity activity) {
		return getDisplaySize(activity.getWindowManager());
	}

	public static Point getScreenSizeFromContext(Context context) {
		return getDisplaySize((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private static Point getDisplaySize(WindowManager wm) {
		Point size = new Point();
		Display display = wm.getDefaultDisplay();
		// Newer platforms fill the point with getSize; older ones read width and height directly.
		if (DeviceUtils.isHoneycombMr2OrLater()) {
			display.getSize(size);
		} else {
			size.set(display.getWidth(), display.getHeight());
		}
		return size;
	}

	public static boolean isLowDensity() {
		// Low and medium densities return false, and every other density returns true.
		switch (JibeApplication.getInstance().getResources().getDisplayMetrics().densityDpi) {
			case DisplayMetrics.DENSITY_LOW:
			case DisplayMetrics.DENSITY_MEDIUM:
				return false;
			default:
				return true;
		}
	}


}
