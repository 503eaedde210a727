package st.jibe.sca.fragments.dialer;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.util.List;

import st.jibe.sca.R;
import st.jibe.sca.fragments.ViewCacheFragment;
import st.jibe.sca.fragments.dialer.MatchesView.MatchAdapter;
import st.jibe.sca.fragments.dialer.SmartDialTask.SmartDialListener;
import st.jibe.sca.util.Analytics;
import st.jibe.sca.util.DialogHelper;
import st.jibe.sca.util.IntentUtils;
import st.jibe.sca.util.notification.MessagingNotification;
import st.jibe.sca.util.PhoneNumberFormattingWatcher;
import st.jibe.sca.views.DialerPadKeyView;
import st.jibe.sca.views.DialogBuilder;

/**
 * Dialer Fragment.
 *
 */
public class DialerFragment extends ViewCacheFragment implements SmartDialListener {

	/**
	 * Tag used for log output from this fragment; taken from the canonical class name.
	 */
	public static final String LOG_TAG = DialerFragment.class.getCanonicalName();

	/**
	 * a phone number for dialing. If available, it is picked up from the intent
	 */
	public static final String EXTRA_PHONE_NUMBER = DialerFragment.class.getCanonicalName() + ".EXTRA_PHONE_NUMBER";

	// List of dialer keys with the tone each one plays
	private static final DialerKey[] DIALER_KEYS = {
			new DialerKey(R.id.dialer_pad_key_1, 1),
			new DialerKey(R.id.dialer_pad_key_2, 2),
			new DialerKey(R.id.dialer_pad_key_3, 3),
			new DialerKey(R.id.dialer_pad_key_4, 4),
			new DialerKey(R.id.dialer_pad_key_5, 5),
			new DialerKey(R.id.dialer_pad_key_6, 6),
			new DialerKey(R.id.dialer_pad_key_7, 7),
			new DialerKey(R.id.dialer_pad_key_8, 8),
			new DialerKey(R.id.dialer_pad_key_9, 9),
			new DialerKey(R.id.dialer_pad_key_star, 10),
			new DialerKey(R.id.dialer_pad_key_0, 0),
			new DialerKey(R.id.dialer_pad_key_pound, 11)
	};

	/**
	 * View to show digits bar with a place to enter a phone number
	 */
	private View digitsContainer;
	/**
	 * Area for entering phone numbers by hand
	 */
	private EditText digitsEditor;

	/**
	 * Country code used to format the entered phone number
	 */
	private String countryCode;

	/**
	 * Utility class for formatting phone numbers on-the-fly (as a user types)
	 */
	private PhoneNumberFormattingWatcher digitsFormatter;


	/**
	 * View to show the standard phone call button
	 */
	private View callButton;

	/**
	 * View to show the smart dialing options View
	 */
	private FrameLayout smartDialContainer;
	private ToneGenerator toneGenerator;
	private final Object toneLock = new Object();
	/**
	 * Stores the string passed to the loader, so that we don't pass the same query twice
	 */
	private String lastSmartDialQuery;	
	/**
	 * Reference to a {@link SmartDialManager} object, used for querying and storing the cache of the
	 * contacts to smart dial against
	 */
	private SmartDialManager smartDialCache;
	/**
	 * Whether the view has just been inflated.
	 */
	private boolean viewJustCreated = false;
	private MatchesView matchesView;
	private android.view.View.OnClickListener keyClickListener;
	private android.view.View.OnLongClickListener keyLongClickListener;
	/**
	 * The delete button of the digits bar.
	 */
	private View deleteButton;
	/**
	 * The instance of the current dialog created by the dialer.
	 */
	private Dialog matchDialog;
	/**
	 *  An adapter for the dialog.
	 */
	private MatchAdapter matchAdapter;

	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		// The view is inflated only once and reused afterwards; when a cached view exists, every
		// listener and field set below is already in place, so nothing is set up a second time.
		View cachedView;		
		cachedView = getCachedView();

		if (cachedView != null) {
			return cachedView;
		}

		// Marks a fresh inflation so the first visible-hint call loads the smart dial cache
		// without forcing a reload.
		viewJustCreated = true;
		View inflateView = inflater.inflate(R.layout.tab_dialer, container, false);
		//setup dialer keys
		setupDialerKeys(inflateView);
		//setup digit text field and delete button
		setupDigitsBar(inflateView);

		setupCallButton(inflateView);
		cacheView(inflateView);

		// Cache containers for the different smart dial UI components
		smartDialContainer = (FrameLayout) inflateView.findViewById(R.id.dialer_smart_dial);

		if (smartDialContainer != null) {
			// MatchesView is created only when the layout holds the smart dial container; code
			// that later calls matchesView assumes that container exists.
			matchesView = new MatchesView(getActivity(), smartDialContainer, new ResultClickListener(), new CallClickListener(), new MatchesClickListener());
		}

		return inflateView;
	}

	private void populateFromIntent() {
		// The extra is removed once it has been read, so a later resume of the same intent does
		// not overwrite the digits the user typed.
		Intent intent = getActivity().getIntent();
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				if (extras.containsKey(EXTRA_PHONE_NUMBER)) {
					// Clears the messaging notification because the number arrived from an intent
					// carrying this extra.
					MessagingNotification.clearNotification(getActivity());					
					final String number = extras.getString(EXTRA_PHONE_NUMBER);
					intent.removeExtra(EXTRA_PHONE_NUMBER);

					setDigits(number);
				}
			}
		}
	}

	@Override
	public final void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		createToneGenerator();
	}

	@SuppressWarnings("boxing")
	private void createToneGenerator() {
		// The generator is shared between the UI callbacks and playTone; the lock keeps creation,
		// use and release from overlapping.
		synchronized (toneLock) {
			if (toneGenerator != null) {
				return;
			}

			try {
				// Tones play on the ring stream, and the activity's volume keys are pointed at
				// that same stream so the user can change the tone volume.
				toneGenerator = new ToneGenerator(AudioManager.STREAM_RING, ToneGenerator.MAX_VOLUME);
				getActivity().setVolumeControlStream(AudioManager.STREAM_RING);
			} catch (RuntimeException e) {
				// ToneGenerator throws a RuntimeException when it cannot be created; the dialer
				// keeps working without tones, and playTone returns early on null.
				Log.w(LOG_TAG, "Exception caught while creating local tone generator: " + e);
				toneGenerator = null;
			}
		}
	}

	@Override
	public final void onResume() {
		super.onResume();
		// Created again on every resume because onPause releases the generator.
		createToneGenerator();
		// Order matters: digits are restored first, then visibility is updated, and then a number
		// from the intent may replace them.
		restoreDigits();
		updateDigitsVisibility();
		populateFromIntent();
	}

	@Override
	public final void onPause() {
		// Released on pause so the audio resource is not held while the fragment is hidden.
		releaseToneGenerator();
		super.onPause();
	}

	private void restoreDigits() {
		Editable phoneNumber = digitsEditor.getText();
		if (!TextUtils.isEmpty(phoneNumber)) {
			// Clearing the text first makes setDigits treat the same text as new input. The
			// formatter runs again, and lastSmartDialQuery goes through an empty query, so a fresh
			// smart dial search starts.
			setDigits("");
			setDigits(phoneNumber);
		}
	}

	/**
	 * Safe to call more than once; the field is set to null after release so later calls do
	 * nothing.
	 */
	private void releaseToneGenerator() {
		synchronized (toneLock) {
			if (toneGenerator != null) {
				toneGenerator.release();
				toneGenerator = null;
			}
		}
	}

	private void loadSmartDialCache() {
		// When the fragment becomes visible again without a new view, refresh(true) reloads the
		// contacts, so edits made elsewhere show up.
		smartDialCache = SmartDialManager.getInstance(getActivity());
		// when the view was not just created, force a reload of the smart dial cache
		if (!viewJustCreated) {
			smartDialCache.refresh(true);
		}
	}

	@Override
	public final void onDestroyView() {
		super.onDestroyView();
		DialogHelper.dismissSafely(matchDialog);
	}

	/**
	 * @param inflateView Inflated view.
	 */
	private void setupDialerKeys(View inflateView) {
		createKeyListeners();

		for (DialerKey dialerKey : DIALER_KEYS) {
			final int digitKeyId = dialerKey.getKeyId();
			View dialerKeyView = inflateView.findViewById(digitKeyId);
			// The key's click sound is turned off because a DTMF tone is played in its place when
			// the settings allow it.
			dialerKeyView.setSoundEffectsEnabled(false);
			dialerKeyView.setOnClickListener(keyClickListener);
			// Only the 0 key reacts to a long press; it appends the key's letters (for example
			// "+") in place of its digit.
			if (digitKeyId == R.id.dialer_pad_key_0) {
				dialerKeyView.setOnLongClickListener(keyLongClickListener);
			}
		}
	}

	private void createKeyListeners() {
		keyClickListener =  new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onDialerKeyClick(v);
			}
		};
		keyLongClickListener =  new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return onDialerKeyLongClick(v);
			}
		};
	}

	private void onDialerKeyClick(View view) {
		DialerPadKeyView key = (DialerPadKeyView) view;

		appendDigits(key.getDigit());

		if (shouldPlayTone()) {
			playTone(findKeyById(key.getId()));
		}
	}

	private boolean shouldPlayTone() {
		// A missing DTMF setting counts as enabled (default 1).
		boolean dtmfTone = Settings.System.getInt(getActivity().getContentResolver(), Settings.System.DTMF_TONE_WHEN_DIALING, 1) == 1;
		final int ringerMode = ((AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE))
				.getRingerMode();
		// Silent and vibrate ringer modes both mute the tones, whatever the DTMF setting says.
		boolean silentMode = ringerMode == AudioManager.RINGER_MODE_SILENT
				|| ringerMode == AudioManager.RINGER_MODE_VIBRATE;

		return !silentMode && dtmfTone;
	}

	/**
	 * Returns null for an id that is not in DIALER_KEYS; playTone would then throw, so every key
	 * view must have an entry.
	 */
	private static DialerKey findKeyById(int keyId) {
		for (DialerKey value : DIALER_KEYS) {
			if (value.getKeyId() == keyId) {
				return value;
			}
		}
		return null;
	}

	private void playTone(DialerKey key) {
		// The key's digit is passed to startTone as a ToneGenerator tone constant; star and pound
		// map to 10 and 11 in DIALER_KEYS for this reason.
		final int tone = key.getDigit();
		synchronized (toneLock) {
			if (toneGenerator == null) {
				return;
			}
			// A layer of synchronization in case release() and keyDown is called close in time.

			toneGenerator.startTone(tone, 150);
		}
	}

	private boolean onDialerKeyLongClick(View view) {
		DialerPadKeyView key = (DialerPadKeyView) view;

		appendDigits(key.getLetters());
		return true;
	}

	/**
	 * @param inflateView Inflate view.
	 */
	private void setupDigitsBar(View inflateView) {
		digitsContainer = inflateView.findViewById(R.id.dialer_digits_container);
		digitsContainer.setVisibility(View.GONE);

		digitsEditor = (EditText) inflateView.findViewById(R.id.dialer_digits);

		// The region is read once, when the view is set up; a change of region later is not picked
		// up until the view is inflated again.
		countryCode = com.brasavik.rcs.a.h.b().a();
		digitsFormatter = new PhoneNumberFormattingWatcher(digitsEditor, countryCode);

		deleteButton = inflateView.findViewById(R.id.dialer_digits_delete);
		deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				deleteLastDigit();
			}
		});
		deleteButton.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View view) {
				// A long press on delete clears the whole number.
				setDigits("");
				return true;
			}
		});
	}

	private void setupCallButton(View inflateView) {
		callButton = inflateView.findViewById(R.id.dialer_call);
		callButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				placeCallFromDigits();
			}
		});
	}

	private void placeCallFromDigits() {
		// An empty field does nothing, so no call intent is ever sent for a blank number.
		if (digitsEditor.length() != 0) {
			placeCall(digitsEditor.getText().toString());
		}
	}

	private void placeCall(String phoneNumber) {
		Analytics.logEvent("calling_place_cs_call_from_dialer");
		Intent intent = new Intent(Intent.ACTION_CALL);
		intent.setData(buildTelUri(phoneNumber));
		IntentUtils.startIntentIfResolvable(getActivity(), intent);
	}

	private static Uri buildTelUri(String phoneNumber) {
		// The number is URI-encoded so characters such as '#' and '+' survive inside the tel: URI.
		return Uri.parse("tel:" + Uri.encode(phoneNumber));
	}

	private void appendDigits(String digits) {
		setDigits(digitsEditor.getText().toString() + digits);
	}

	private void deleteLastDigit() {
		String digits = digitsEditor.getText().toString();
		if (!TextUtils.isEmpty(digits)) {
			int lastIndex = digits.length() - 1;
			// Skips one trailing space left by the formatter, so a single press removes a real
			// digit. For example "555 1" becomes "555" rather than "555 ".
			if (digits.charAt(lastIndex) == ' ') {
				lastIndex--;
			}
			String newDigits = digits.substring(0, lastIndex);
			setDigits(newDigits);
		}
	}

	private void setDigits(CharSequence digits) {
		digitsEditor.setText(digits);
		// Applying the region again after setText makes the formatter reformat the new text.
		digitsFormatter.changeRegion(countryCode);
		updateDigitsVisibility();

		updateSmartDial();
	}

	private void updateSmartDial() {
		// The cache is set only once the fragment has been made visible; until then input updates
		// the digits but does not search.
		if (smartDialCache == null) {
			Log.e(LOG_TAG, "Trying to load smart dialing entries from a null cache");
			return;
		}

		String fullQuery = digitsEditor.getText().toString();
		String search = NameNormalizer.normalize(fullQuery);

		// The same normalized query is never sent twice, so a change that only moves formatting
		// characters starts no new task.
		if (!TextUtils.equals(search, lastSmartDialQuery)) {
			lastSmartDialQuery = search;

			if (search.length() > 0) {
				new SmartDialTask(this, fullQuery, search, smartDialCache).execute();
			} else {
				matchesView.clear();
				if (matchAdapter != null) {
					matchAdapter.notifyDataSetInvalidated();
				}
			}
		}
	}

	@Override
	public final void onSmartDialResults(List<MatchResult> results, final String query) {
		// Results from a task whose query is no longer the latest are dropped, so a slow old
		// search cannot overwrite newer matches.
		if (results != null && query != null && query.equals(lastSmartDialQuery)) {
			matchesView.setMatches(results);
			smartDialContainer.setVisibility(View.VISIBLE);
		}
	}

	private void updateDigitsVisibility() {
		if (digitsEditor.length() > 0) {
			digitsContainer.setVisibility(View.VISIBLE);
		} else {
			// Clears a pressed state that can stick when a long press on delete hides the button.
			deleteButton.setPressed(false);
			digitsContainer.setVisibility(View.GONE);
			// hide the smart dialing options as well
			if (smartDialContainer != null) {
				// INVISIBLE rather than GONE keeps the smart dial area's space in the layout.
				smartDialContainer.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public final void setUserVisibleHint(final boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			loadSmartDialCache();
			viewJustCreated = false;
			if (smartDialCache != null) {
				smartDialCache.refresh(false);
			}
		}
	}

	private void insertContact(String number) {
		Intent intent = new Intent(Intent.ACTION_INSERT);
		intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
		intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
		IntentUtils.startIntentIfResolvable(getActivity(), intent);
	}

	/**
	 * A listener to the click events on the best match View
	 */
	private final class ResultClickListener implements View.OnClickListener {
		private ResultClickListener() {
			super();
		}

		@Override
		public void onClick(View view) {
			Object tag = view.getTag();
			// The match view carries no tag until a match has been bound to it.
			if (tag == null) {
				return;
			}
			MatchResult match = (MatchResult) tag;
			setDigitsFromLetters(match.contact.phoneNumber);
		}
	}

	/**
	 * A listener to the click events on the 'add to contacts' View
	 */
	private final class CallClickListener implements View.OnClickListener {
		private CallClickListener() {
			super();
		}

		@Override
		public void onClick(View unusedView) {
			// Despite the class name, this opens the add-contact screen filled with the typed
			// digits.
			insertContact(digitsEditor.getText().toString());
		}
	}

	/**
	 * A listener to the click events on the matches counter View
	 */
	private final class MatchesClickListener implements View.OnClickListener {
		private MatchesClickListener() {
			super();
		}

		@Override
		public void onClick(View unusedView) {
			@SuppressWarnings("unchecked")
			List<MatchResult> matches = (List<MatchResult>) unusedView.getTag();
			// Kept in a field so onDestroyView can dismiss it and the window does not leak.
			matchDialog = createMatchDialog(matches);
			matchDialog.show();
		}
	}

	/**
	 * Creates and returns a dialog with a list of the matches currently indexed.
	 * 
	 * @param matches the matches to display in the list.
	 * @return The dialog.
	 */
	private Dialog createMatchDialog(final List<MatchResult> matches) {
		DialogBuilder dialogBuilder = new DialogBuilder(getActivity(), R.layout.dialog);
		dialogBuilder.setSearchResultsTitle();

		// Stored in a field so that clearing the query can invalidate an open dialog's list.
		matchAdapter = new MatchAdapter(getActivity(), matches, matchesView.getHighlightColor());

		dialogBuilder.setAdapter(matchAdapter, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				DialogHelper.dismissSafely(dialog);
				//get the phone number of the selected contact.
				MatchResult match = matchAdapter.getItem(which);
				setDigitsFromLetters(match.contact.phoneNumber);
			}
		});

		return dialogBuilder.create();
	}

	private void setDigitsFromLetters(String letters) {
		// Stored numbers may contain keypad letters; they are turned into digits before being
		// placed in the editor.
		setDigits(PhoneNumberUtils.convertKeypadLettersToDigits(letters));
	}

	private static final class DialerKey {
		// component id of view
		private final int keyId;
		// digit of a key
		private final int digit;

		public DialerKey(int keyId, int digit) {
			super();
			this.keyId = keyId;
			this.digit = digit;
		}

		public int getKeyId() {
			return keyId;
		}

		public int getDigit() {
			return digit;
		}

}
}
