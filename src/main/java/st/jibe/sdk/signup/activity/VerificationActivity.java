/*
 * Runs the phone-number verification step of sign-up. The user picks a country and enters a
 * number, confirms it, and the code then requests a one-time code by SMS through the provisioning
 * manager. The code arrives through the SMS listener or is typed by hand, and is then used to
 * provision. A ViewSlider with children 0 to 3 carries the flow: number input, SMS countdown,
 * error or manual code entry, and code check. The fields phoneNumber, task and timer are shared
 * across these steps. The slide, number and countdown start are written to default
 * SharedPreferences on stop and read back on create, so an interrupted countdown resumes.
 */
package st.jibe.sdk.signup.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.NumberParseException.ErrorType;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.brivavex.rcs.core.utils.Country;
import com.brasavik.rcs.core.RcsConfiguration;
import com.brasavik.rcs.core.ims.network.ConnectivityMonitor;
import com.brasavik.rcs.util.PhoneUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import st.jibe.sca.R;
import st.jibe.sdk.rcs.provisioning.RcsDataSmsReceiver;
import st.jibe.sdk.rcs.provisioning.RcsException;
import st.jibe.sdk.rcs.provisioning.RcsProvisioner;
import st.jibe.sdk.service.RemoteAuthenticationCallbackRegistry;
import st.jibe.sdk.service.ServiceEngines;
import st.jibe.sdk.signup.activity.model.ViewSlider;
import st.jibe.sdk.signup.phone.PhoneNumberTextWatcher;
import st.jibe.sdk.state.SdkState;
import st.jibe.sdk.sync.service.JibeApplication;
import st.jibe.sdk.util.Analytics;

/**
 * Also acts as the click listener for the number OK, country, code OK, resend and cancel views,
 * dispatching on view id in onClick.
 */
public class VerificationActivity extends Activity implements OnClickListener {
	private static final String LOG_TAG = VerificationActivity.class.getCanonicalName();
	/**
	 * Bundle keys for dialog arguments; prefixing them with the canonical class name keeps them
	 * distinct from other extras.
	 */
	private static final String EXTRA_MESSAGE_RESOURCE_ID = VerificationActivity.class.getCanonicalName() + ".extra.messageResourceId";
	private static final String EXTRA_PHONE_NUMBER = VerificationActivity.class.getCanonicalName() + ".extra.phoneNumber";
	
	/**
	 * Children by index: 0 number input, 1 waiting for the SMS with a countdown, 2 error or manual
	 * code entry, 3 checking the access code.
	 */
	private ViewSlider slider;
	private String countryIsoCode;
	
	private EditText numberEdit;
	private EditText countryEdit;
	private EditText callingCodeEdit;
	private PhoneNumberTextWatcher phoneNumberWatcher;
	
	/**
	 * The single running OTP request or code check; each new task cancels the previous one first,
	 * so at most one result is handled.
	 */
	private AsyncTask<?, ?, ?> task;
	private PhoneNumber phoneNumber;
	
	/**
	 * Countdown for the SMS wait; interruptionTime is the wall-clock millisecond the wait began,
	 * which is saved so a restart can compute how much time has elapsed.
	 */
	private CountDownTimer timer;
	private long interruptionTime;
	
	/**
	 * MSISDN read from the device at start; used to prefill the number and to skip the confirm
	 * dialog when the entered number matches it.
	 */
	private String savedPhoneNumber;
	/**
	 * Set once verification succeeds, so saveState in onStop no longer writes progress back to
	 * preferences.
	 */
	private boolean verified;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	// Without the permissions the activity finishes at once and never builds views or
    	// registers the SMS listener; onDestroy repeats this check for that reason.
    	if (JibeApplication.getInstance().arePermissionsGranted()) {
    		setContentView(R.layout.st_signup_verification);
    		initViews();
    		// Runs after initViews on purpose: initCountry and restoreState read the saved number,
    		// slide and start time first, and only then are those keys removed.
    		clearPrefs();
    	} else {
    		finish();
    	}
	}
	
	private void initViews() {
		slider = (ViewSlider) findViewById(R.id.slider);
		setupCodeInput();
		initPhoneViews();
		restoreState();
		setupHiddenLogoClick();
	}
	
	private void setupCodeInput() {
		EditText codeEdit = (EditText) slider.findViewById(R.id.code_edit);
		Button okButton = (Button) slider.findViewById(R.id.input_code_ok_btn);
		// Starts disabled because the code field is empty; the watcher enables it only from four
		// characters up.
		okButton.setEnabled(false);
		codeEdit.addTextChangedListener(new ButtonEnablingWatcher(okButton));
	}
	
	private void initPhoneViews() {
		numberEdit = (EditText) slider.findViewById(R.id.number_edit);
		countryEdit = (EditText) slider.findViewById(R.id.country_edit);
		callingCodeEdit = (EditText) slider.findViewById(R.id.calling_code_edit);
		initCountry();
	}
	
	/**
	 * Toggles a button on each text change: enabled when the text has at least minLength (4)
	 * characters, disabled when empty or shorter; for example "123" disables and "1234" enables.
	 */
	private final class ButtonEnablingWatcher implements TextWatcher {
		private Button button;
		private int minLength;

		public ButtonEnablingWatcher(Button button) {
			if (button == null) {
				throw new IllegalArgumentException("Button must not be null");
			}
			this.button = button;
			minLength = 4;
		}
		
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (TextUtils.isEmpty(s)) {
				button.setEnabled(false);
			} else if (s.length() >= minLength) {
				button.setEnabled(true);
			} else {
				button.setEnabled(false);
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void afterTextChanged(Editable s) {
		}
	}
	
	/**
	 * Reworks slide 2 for a device without a subscriber: hides the title and swaps the description
	 * and prompt for the no-SIM texts; showErrorMessage makes the title visible again.
	 */
	private void showNoSimState() {
		View slide = slider.getCurrentView();
        slide.findViewById(R.id.title).setVisibility(View.GONE);
        TextView info = (TextView) slide.findViewById(R.id.description);
        info.setText(R.string.st_signup_verification_input_code_description_no_sim);
        TextView title = (TextView) slide.findViewById(R.id.input_code_text);
        title.setText(R.string.st_signup_verification_input_code_no_sim);
	}
	
	private void initCountry() {
		// Derives the country from the IMSI's mobile prefix; when that yields nothing, the ISO
		// code in the default-country string resource is used instead.
		Country country = Country.fromMobilePrefix(SdkState.getInstance().getImsi());
		if (country != null) {
			countryIsoCode = country.getIsoCode();
		} else {
			countryIsoCode = getString(R.string.st_default_country_iso_code);
			country = Country.fromIsoCode(countryIsoCode);
		}
		// A Locale with an empty language and only the region gives the country's display name in
		// the device's default language.
		Locale countryInfo = new Locale("", countryIsoCode);
		String countryCaption = countryInfo.getDisplayCountry();
		String callingCode = country.getDialPrefix();
		
		countryEdit.setText(countryCaption);
		callingCodeEdit.setText(callingCode);
		phoneNumberWatcher = new PhoneNumberTextWatcher(numberEdit, country.getIsoCode(), callingCode);
		numberEdit.addTextChangedListener(phoneNumberWatcher);
		
		// Prefill order: the device MSISDN if present, otherwise the number saved by saveState,
		// otherwise "" from the preference default.
		savedPhoneNumber = PhoneUtils.getMsisdn(this);
		fillPhoneNumber(getCorrectPhoneNumber());
	}
	
	private String getCorrectPhoneNumber() {
		String ret = savedPhoneNumber;
		if (TextUtils.isEmpty(ret)) {
			ret = getStringPref(KEY_CORRECT_PHONE_NUMBER, "");
		}
		return ret;
	}
	
	/**
	 * Moves the caret to the end so further typing appends; a null number leaves the field
	 * untouched.
	 */
	private void fillPhoneNumber(String phoneNumber) {
		if (phoneNumber != null) {
			numberEdit.setText(phoneNumber);
			numberEdit.setSelection(phoneNumber.length());
		}
	}
	
	private void restoreState() {
		// getIntPref returns -1 when no slide was saved, which leaves the slider on its initial
		// child.
		int view = getIntPref(KEY_CURRENT_VERIFICATION_VIEW);
		if (view != -1) {
			slider.setDisplayedChild(view);
		}
		// Only the countdown slide needs extra work. Example: the wait began 60000 ms ago, so
		// timeout is 240000 - 60000 = 180000 ms; the listener is re-registered and the countdown
		// resumes with the bar at 25%. Once 240000 ms or more have passed, slide 2 is shown
		// instead.
		if (view == 1) {
			interruptionTime = getLongPref(KEY_INTERRUPTION_TIME);
			long progress = System.currentTimeMillis() - interruptionTime;
			long timeout = Math.max(0, TIMEOUT - progress);
			if (timeout > 0) {
				RcsDataSmsReceiver.getInstance().registerListener(smsListener);
				startCountdown(progress);
			} else {
				slider.setDisplayedChild(2);
			}
			// Runs in both branches, so a code stored in SdkState is still checked even when the
			// countdown has expired.
			resumePersistedAccessCode();
		}
	}
	
	private void startCountdown(long progress) {
		// Fills phoneNumber from the input when it is still null, so the current slide's
		// number_text can show it in international form.
		parseEnteredNumber();
		((TextView) slider.getCurrentView().findViewById(R.id.number_text)).setText(PhoneUtils.formatInternational(phoneNumber));
		showCountdownProgress(progress);
	}
	
	/**
	 * Consumes a code held in SdkState exactly once: it is cleared before the check starts, so a
	 * later restore does not submit it again.
	 */
	private void resumePersistedAccessCode() {
		SdkState state = SdkState.getInstance();
		String code = state.getAccessCode();
		if (!TextUtils.isEmpty(code)) {
			Analytics.logCrittercismMessage("Using persisted access code");
			state.setAccessCode(null);
			verifyAccessCode(code);
		}
	}
	
	// Three clicks on the logo while waiting for the SMS switch to manual code entry
	private void setupHiddenLogoClick() {
		findViewById(R.id.jbj_logo).setOnClickListener(new OnClickListener() {
			// The counter lives in the anonymous listener and survives across clicks; it resets
			// whenever slide 1 is not showing and after each switch.
			private int clickCount;
			
			public void onClick(View v) {
				if (slider.getDisplayedChild() != 1) {
					clickCount = 0;
				} else if (++clickCount == 3) {
					cancelTasks();
					slider.setDisplayedChild(2);
					clickCount = 0;
				}
			}
		});
	}
	
	private void saveIntPref(String key, int value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.edit().putInt(key, value).apply();
	}
	
	/**
	 * Returns -1 for a missing key; restoreState and clearSavedState use -1 to mean that no slide
	 * is stored.
	 */
	private int getIntPref(String key) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		return prefs.getInt(key, -1);
	}
	
	private void saveLongPref(String key, long value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.edit().putLong(key, value).apply();
	}
	
	/**
	 * Returns 0 for a missing key, which restoreState would treat as a wait that began at the
	 * epoch and has long expired.
	 */
	private long getLongPref(String key) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		return prefs.getLong(key, 0);
	}
	
	private void saveStringPref(String key, String value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.edit().putString(key, value).apply();
	}
	
	private String getStringPref(String key, String defValue) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		return prefs.getString(key, defValue);
	}
	
	/**
	 * Removes all three progress keys in one apply, so the next start begins at the number input
	 * with a fresh prefill.
	 */
	private void clearPrefs() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.edit().remove(KEY_CURRENT_VERIFICATION_VIEW).remove(KEY_CORRECT_PHONE_NUMBER).remove(KEY_INTERRUPTION_TIME).apply();
	}
	
	private void saveCountry() {
		Country country = Country.fromIsoCode(countryIsoCode);
		SdkState.getInstance().setCountry(country);
		PhoneUtils.setCountry(country);
	}
	
	/**
	 * Stores the entered number in E.164 form in SdkState; it relies on parseEnteredNumber having
	 * filled phoneNumber.
	 */
	private void persistPhoneNumber() {
		parseEnteredNumber();
		String msisdn = PhoneUtils.formatE164(phoneNumber);
		SdkState.getInstance().setMsisdn(msisdn);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Analytics.startSession(this);
	}
	
	@Override
	protected void onResume() {
		Analytics.logCrittercismMessage("onResume() (" + getClass().getCanonicalName() + ")");
		super.onResume();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Analytics.endSession(this);
		// Saving in onStop records progress whenever the activity leaves the screen, not only when
		// it is destroyed.
		saveState();
	}
	
	private void saveState() {
		if (slider != null && !verified) {
			saveStringPref(KEY_CORRECT_PHONE_NUMBER, numberEdit.getText().toString().trim());
			// Slides 0 and 3 are not recorded here, so after clearPrefs in onCreate a restart
			// returns to the number input; only slide 1 also stores when the countdown began.
			switch (slider.getDisplayedChild()) {
				case 1:
					saveIntPref(KEY_CURRENT_VERIFICATION_VIEW, 1);
					saveLongPref(KEY_INTERRUPTION_TIME, interruptionTime);
					break;
				case 2:
					saveIntPref(KEY_CURRENT_VERIFICATION_VIEW, 2);
					break;
			}		
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the SMS listener and stops the task and timer so that no callback reaches
		// the views after destruction.
		if (JibeApplication.getInstance().arePermissionsGranted()) {
			RcsDataSmsReceiver.getInstance().unregisterListener(smsListener);
			cancelTasks();
		}
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		switch (id) {
			case DIALOG_INVALID_PHONE_NUMBER: {
				// The message resource takes the country name as a format argument, so errors name
				// the selected country.
				int messageId = args.getInt(EXTRA_MESSAGE_RESOURCE_ID, R.string.st_signup_verification_input_number_invalid);
				String message = getString(messageId, countryEdit.getText().toString());
				((AlertDialog) dialog).setMessage(message);
				break;
			}
			case DIALOG_CONFIRM_NUMBER: {
				String phoneNumber = args.getString(EXTRA_PHONE_NUMBER);
				TextView numberTxt = (TextView) dialog.findViewById(R.id.number_text);
				numberTxt.setText(phoneNumber);
				int messageId = args.getInt(EXTRA_MESSAGE_RESOURCE_ID, R.string.st_signup_verification_input_number_confirm);
				TextView messageTxt = (TextView) dialog.findViewById(R.id.message_text);
				messageTxt.setText(messageId);
				break;
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_NETWORK_ISSUES:
				dialog = createMessageDialog(R.string.st_signup_no_network);
				break;
			case DIALOG_GENERAL_ERROR:
				dialog = createMessageDialog(R.string.st_signup_verification_checking_code_error);
				break;
			case DIALOG_MSISDN_BLOCKED:
				dialog = createMessageDialog(R.string.st_signup_verification_msisdn_blocked);
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
	
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_INVALID_PHONE_NUMBER:
				int messageId = args.getInt(EXTRA_MESSAGE_RESOURCE_ID, R.string.st_signup_verification_input_number_invalid);
				String message = getString(messageId, countryEdit.getText().toString());
				
				Analytics.logEvent("signup_error_invalid_number");
				
				// Created only on first display; later displays get their text from
				// onPrepareDialog.
				dialog = createDialogWithMessage(message);
				break;
			case DIALOG_CONFIRM_NUMBER:
				dialog = createConfirmNumberDialog();
				break;
			default:
				dialog = super.onCreateDialog(id, args);
				break;
		}
		return dialog;
	}
	
	/**
	 * Builds the confirm layout without text; onPrepareDialog fills in the number and the plain or
	 * warning message. OK sends the OTP request and Edit just closes the dialog so the number can
	 * be changed.
	 */
	private Dialog createConfirmNumberDialog() {
		ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.AlertDialogTheme);
		View root = View.inflate(ctw, R.layout.st_signup_dialog_confirm_number, null);
		
		Builder builder = new Builder(ctw);
		builder.setView(root);
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.st_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				requestAccessCode();
				removeDialog(id);
			}
		});
		builder.setNegativeButton(R.string.st_edit, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				removeDialog(id);
			}
		});
		return builder.create();
	}
	
	private Dialog createMessageDialog(int messageId) {
		return createDialogWithMessage(getString(messageId));
	}
	
	private Dialog createDialogWithMessage(String message) {
		Builder builder = new Builder(this);
		builder.setMessage(message);
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.st_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				removeDialog(id);
			}
		});
		return builder.create();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_PICK_COUNTRY) {
			handleCountryPickerResult(resultCode, data);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	private void handleCountryPickerResult(int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			String iso = data.getStringExtra(CountryPickerActivity.EXTRA_COUNTRY_ISO);
			// The calling code and watcher are updated only when the chosen ISO differs, compared
			// without case, from the current one.
			if (!countryIsoCode.equalsIgnoreCase(iso)) {
				countryIsoCode = iso;
				Locale country = new Locale("", countryIsoCode);
				String countryCaption = country.getDisplayCountry();
				countryEdit.setText(countryCaption);
				String callingCode = data.getStringExtra(CountryPickerActivity.EXTRA_CALLING_CODE);
				callingCodeEdit.setText(callingCode);
				updateCountry();
			}
		} else {
			super.onActivityResult(REQUEST_PICK_COUNTRY, resultCode, data);
		}
	}
	
	/**
	 * Reconfigures the number watcher with the new country's dial prefix and region, then
	 * reformats the text already typed.
	 */
	private void updateCountry() {
		Country country = Country.fromIsoCode(countryIsoCode);
		String callingCode = country.getDialPrefix();
		phoneNumberWatcher.setNationalPrefix(callingCode);
		phoneNumberWatcher.setRegion(countryIsoCode);
		phoneNumberWatcher.reformatText();
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.input_number_ok_btn:
				submitPhoneNumber();
				break;
			case R.id.country_edit:
				openCountryPicker();
				break;
			case R.id.input_code_ok_btn:
				verifyManualCode();
				break;
			case R.id.resend_btn:
				Analytics.logEvent("signup_request_resending_sms");
				
				requestAccessCode();
				break;
			// Stops the SMS wait and steps back one slide, from the countdown to the number input.
			case R.id.cancel_btn:
				cancelVerification();
				slider.showPrevious();
				break;
		}
	}
	
	private void openCountryPicker() {
		CountryPickerLauncher.launch(this, countryIsoCode);
	}
	
	private void submitPhoneNumber() {
		// Clearing the cached number forces parseEnteredNumber and validation to use the field's
		// current text.
		phoneNumber = null;
		String number = numberEdit.getText().toString();
		validatePhoneNumber(number);
	}
	
	private void validatePhoneNumber(String number) {
		try {
			PhoneNumber phoneNumber = parsePhoneNumber(number);
			// A number that parses but cannot be a possible number is reported with the
			// NOT_A_NUMBER error, which maps to the generic invalid message.
			if (!PhoneUtils.isPossibleNumber(phoneNumber)) {
				showPhoneNumberError(ErrorType.NOT_A_NUMBER);
			} else {
				confirmPhoneNumber(phoneNumber);
			}
		} catch (NumberParseException e) {
			showPhoneNumberError(e.getErrorType());
		}
	}
	
	private void confirmPhoneNumber(PhoneNumber phoneNumber) {
		this.phoneNumber = phoneNumber;
		Bundle args = new Bundle();
		String formattedNumber = PhoneUtils.formatInternational(this.phoneNumber);
		args.putString(EXTRA_PHONE_NUMBER, formattedNumber);
		// When the entered number equals the device MSISDN, the OTP is requested at once with no
		// confirm dialog.
		if (isSamePhoneNumber(phoneNumber)) {
			requestAccessCode();
		} else {
			int messageId;
			// A number that is not a valid mobile number for the chosen country is still accepted,
			// but the confirm dialog shows the warning text instead.
			if (PhoneUtils.isValidMobileNumber(phoneNumber, countryIsoCode)) {
				messageId = R.string.st_signup_verification_input_number_confirm;
			} else {
				messageId = R.string.st_signup_verification_input_number_confirm_with_warning;
			}
			args.putInt(EXTRA_MESSAGE_RESOURCE_ID, messageId);
			showDialog(DIALOG_CONFIRM_NUMBER, args);
		}
	}
	
	/**
	 * Compares the device MSISDN, formatted only if valid, with the entered number in E.164 form;
	 * with no device MSISDN the numbers never count as the same.
	 */
	private boolean isSamePhoneNumber(PhoneNumber userPhoneNumber) {
		if (TextUtils.isEmpty(savedPhoneNumber)) {
			return false;
		} else {
			String simPhoneNumber = PhoneUtils.formatIfValid(savedPhoneNumber);
			String enteredPhoneNumber = PhoneUtils.formatE164(userPhoneNumber);
			return TextUtils.equals(simPhoneNumber, enteredPhoneNumber);
		}
	}
	
	private PhoneNumber parsePhoneNumber(String number) throws NumberParseException {
		return PhoneUtils.parseNumber(number, countryIsoCode);
	}
	
	private void showPhoneNumberError(ErrorType errorType) {
		Bundle args = new Bundle();
		int messageId = R.string.st_signup_verification_input_number_invalid;
		// Maps the library parse error to a message: TOO_SHORT_AFTER_IDD and TOO_SHORT_NSN give
		// the too-short text, TOO_LONG gives the too-long text, and all others keep the generic
		// invalid text.
		switch (errorType) {
			case TOO_SHORT_AFTER_IDD:
			case TOO_SHORT_NSN:
				messageId = R.string.st_signup_verification_input_number_too_short;
				break;
			case TOO_LONG:
				messageId = R.string.st_signup_verification_input_number_too_long;
				break;
		}
		args.putInt(EXTRA_MESSAGE_RESOURCE_ID, messageId);
		showDialog(DIALOG_INVALID_PHONE_NUMBER, args);
	}
	
	/**
	 * Uses the cached phoneNumber if one is set, which is how the resend button reuses the
	 * confirmed number. Nothing is sent when the field cannot be parsed.
	 */
	private void requestAccessCode() {
		parseEnteredNumber();
		if (phoneNumber != null) {
			String number = PhoneUtils.formatInternational(phoneNumber);
			Analytics.setUserPhoneNumber(number);
			
			Analytics.logCrittercismMessage("requestAccessCode()");
			cancelCurrentTask();
			OtpRequestTask otpTask = new OtpRequestTask();
			task = otpTask;
			otpTask.execute();
		}
	}
	
	/**
	 * Parses only while phoneNumber is null and the field is not empty; a parse failure is logged
	 * and leaves phoneNumber null.
	 */
	private void parseEnteredNumber() {
		if (phoneNumber == null) {
			String number = numberEdit.getText().toString();
			if (!TextUtils.isEmpty(number)) {
				try {
					phoneNumber = parsePhoneNumber(number);
				} catch (NumberParseException e) {
					Log.e(LOG_TAG, "Cannot parse phone number: " + number, e);
				}
			}
		}
	}
	
	private void cancelVerification() {
		RcsDataSmsReceiver.getInstance().unregisterListener(smsListener);
		cancelTasks();
	}
	
	private void cancelTasks() {
		cancelCurrentTask();
		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * Asks the provisioning manager to send the OTP SMS off the UI thread, then moves to the
	 * countdown, completes right away, or returns to the input depending on the result.
	 */
	private final class OtpRequestTask extends AsyncTask<Void, Void, Result> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The countdown slide and SMS listener are set up before the request only when the
			// device has a subscriber; without one, onOtpRequested later goes to manual entry.
			if (PhoneUtils.hasSubscriber(VerificationActivity.this)) {
				RcsDataSmsReceiver.getInstance().registerListener(smsListener);
				slider.setDisplayedChild(1);
				// Records the start of the wait; saveState persists it and restoreState uses it to
				// compute the remaining time.
				interruptionTime = System.currentTimeMillis();
				startCountdown(0);
			}
		}
		
		protected Result doInBackground(Void... params) {
			return requestOtp();
		}
		
		/**
		 * requestOtpSms returning true maps to SUCCESS and false to SKIPPED; any exception, or a
		 * cancel before the call, maps to UNSPECIFIED_ERROR.
		 */
		private Result requestOtp() {
			if (isCancelled()) {
				return Result.UNSPECIFIED_ERROR;
			}
			try {
				String msisdn = PhoneUtils.formatE164(phoneNumber);
				RcsProvisioner provisioner = ServiceEngines.getInstance().getRcsEngine().getProvisioningManager();
				return provisioner.requestOtpSms(msisdn) ? Result.SUCCESS : Result.SKIPPED;
			} catch (Exception e) {
				Log.e(LOG_TAG, "Error requesting the OTP SMS: " + e.getMessage(), e);
				return Result.UNSPECIFIED_ERROR;
			}
		}
		
		@Override
		protected void onPostExecute(Result result) {
			handleResult(result);
		}
		
		/**
		 * Drops the result when the task was cancelled, so a superseded request cannot change the
		 * slides.
		 */
		private void handleResult(Result result) {
			if (isCancelled()) {
				return;
			}
			switch (result) {
				case SUCCESS: {
					onOtpRequested();
					break;
				}
				case SKIPPED: {
					onOtpSkipped();
					break;
				}
				case NETWORK_DISCONNECTED: {
					showFailure(DIALOG_NETWORK_ISSUES);
					break;
				}
				default: {
					showFailure(DIALOG_GENERAL_ERROR);
					break;
				}
			}
		}
		
		private void onOtpRequested() {
			if (PhoneUtils.hasSubscriber(VerificationActivity.this)) {
				RcsDataSmsReceiver.getInstance().registerListener(smsListener);
				
				Analytics.logTimedEvent("signup_request_sms");
			} else {
				slider.setDisplayedChild(2);
				showNoSimState();
				underlineHelpButton();
				
				Analytics.logEvent("signup_device_with_no_sim");
			}
		}
		
		/**
		 * When the request was skipped, an existing configuration that has not expired lets
		 * sign-up finish without a code: the country and number are saved and verification
		 * completes.
		 */
		private void onOtpSkipped() {
			Analytics.logEvent("signup_request_sms_skipped");
			
			// Check is the conf is still fresh
			RcsProvisioner provisioner = ServiceEngines.getInstance().getRcsEngine().getProvisioningManager();
			RcsConfiguration conf = provisioner.getConfig();
			if (conf != null && !conf.isExpired()) {
				saveCountry();
				persistPhoneNumber();
				completeVerification();
			} else {
				cancelVerification();
				if (slider.getDisplayedChild() != 0) {
					slider.showPrevious();
				}
			}
		}
		
		/**
		 * Clears the MSISDN in SdkState, stops the task and timer, steps back one slide if not on
		 * the input, and shows the dialog for the given id.
		 */
		private void showFailure(int failure) {
			SdkState.getInstance().setMsisdn("");
			cancelTasks();
			if (slider.getDisplayedChild() != 0) {
				slider.showPrevious();
			}
			showDialog(failure);
		}
	}

	/**
	 * Logs the manual entry, adding the SIM operator as an event parameter when one is known, then
	 * checks the typed code the same way as an SMS code.
	 */
	private void verifyManualCode() {
		Analytics.logCrittercismMessage("verifyManuallyEnteredAccessCode()");
		
		String simOperator = PhoneUtils.getSimOperator(this);
		if (!TextUtils.isEmpty(simOperator)) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("network_operator", simOperator);
			Analytics.logEventWithParams("signup_access_code_manual_entry", params);
		} else {
			Analytics.logEvent("signup_access_code_manual_entry");
		}
		
		EditText editText = (EditText) findViewById(R.id.code_edit);
		String access_code = editText.getText().toString();
		verifyAccessCode(access_code);
	}
	
	/**
	 * Treats the whole SMS body as the access code; failed SMS callbacks are ignored.
	 */
	private final RcsDataSmsReceiver.SmsListener smsListener = new RcsDataSmsReceiver.SmsListener() {
		public void onSmsReceived(String smsBody) {
			Analytics.logEvent("signup_sms_received");
			Analytics.endTimedEvent("signup_request_sms");
			
			Analytics.logCrittercismMessage("onOtpSmsReceived()");
			verifyAccessCode(smsBody);
		}
		
		public void onSmsFailed(String error) {
		}
	};
	
	/**
	 * Unregistering first keeps a second SMS from starting another check; any running task is
	 * cancelled before the new one starts.
	 */
	private void verifyAccessCode(String accessCode) {
		RcsDataSmsReceiver.getInstance().unregisterListener(smsListener);
		Analytics.logCrittercismMessage("verifyAccessCode()");
		cancelCurrentTask();
		AccessCodeCheckTask checkTask = new AccessCodeCheckTask(accessCode);
		task = checkTask;
		checkTask.execute();
	}
	
	/**
	 * Provisions with the given code off the UI thread, after a delay of about one second, and
	 * maps the outcome to a Result that decides the next slide.
	 */
	private final class AccessCodeCheckTask extends AsyncTask<String, Void, Result> {
		private final long delayMillis = 1000;
		private final String accessCode;

		public AccessCodeCheckTask(String accessCode) {
			this.accessCode = accessCode;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			saveCountry();
			// On the countdown slide the timer is stopped so that onFinish cannot switch to slide
			// 2 during the check; the slide itself stays on screen.
			if (slider.getDisplayedChild() == 1 && timer != null) {
				timer.cancel();
			}
			// From manual entry or anywhere else, the check shows slide 3.
			if (slider.getDisplayedChild() != 1) {
				slider.setDisplayedChild(3);
			}
		}
		
		protected Result doInBackground(String... params) {
			return checkAccessCode();
		}
		
		private Result checkAccessCode() {
			if (isCancelled()) {
				return Result.UNSPECIFIED_ERROR;
			}
			long t = System.currentTimeMillis();
			// Wait out the rest of the minimum delay before checking the code
			long delta = System.currentTimeMillis() - t;
			if (delta < delayMillis) {
				try {
					Thread.sleep(delayMillis - delta);
				} catch (InterruptedException e) {
				}
			}
			try {
				RcsProvisioner provisioner = ServiceEngines.getInstance().getRcsEngine().getProvisioningManager();
				provisioner.provisionWithOtp(accessCode);
				// Provisioning can succeed yet leave no configuration; that case is reported
				// separately and the number is not persisted.
				if (!provisioner.isConfigAvailable()) {
					return Result.CONFIGURATION_IS_NOT_AVAILABLE;
				}
				persistPhoneNumber();
			} catch (RcsException sce) {
				Analytics.logCrittercismMessage("SMS verification failed");
				// A provisioning failure counts as a network problem only if connectivity reads
				// DISCONNECTED at that moment; otherwise it is taken as a wrong code.
				ConnectivityMonitor.getInstance();
				if (ConnectivityMonitor.getConnectivityState() == ConnectivityMonitor.ConnectivityState.DISCONNECTED) {
					Analytics.logCrittercismMessage("Network disconnected");
					return Result.NETWORK_DISCONNECTED;
				}
				Analytics.logThrowable(sce);
				return Result.INVALID_ACCESS_CODE;
			} catch (Exception e) {
				Analytics.logThrowable(e);
				return Result.UNSPECIFIED_ERROR;
			}
			return Result.SUCCESS;
		}
		
		@Override
		protected void onPostExecute(Result result) {
			handleResult(result);
		}
		
		private void handleResult(Result result) {
			if (isCancelled()) {
				return;
			}
			switch (result) {
			case SUCCESS:
				completeVerification();
				break;
			case NETWORK_DISCONNECTED:
				Analytics.logEvent("signup_error_network_problem");
				
				showErrorMessage(R.string.st_signup_verification_input_code_check_connection_title,
						R.string.st_signup_verification_input_code_check_connection);
				break;
			case INVALID_ACCESS_CODE:
				Analytics.logEvent("signup_error_invalid_code");
				
				showErrorMessage(R.string.st_signup_error_title,
						R.string.st_signup_verification_input_code_incorrect);
				break;
			case CONFIGURATION_IS_NOT_AVAILABLE:
				Analytics.logEvent("signup_error_configuration_update_problem");
				
				// With no configuration the saved slide and number are reset and the activity
				// closes, without calling the success or failure callbacks.
				clearSavedState();
				finish();
				break;
			default:
				Analytics.logEvent("signup_error_unknown");
				
				showErrorMessage(R.string.st_signup_error_title,
						R.string.st_signup_verification_input_code_error);
				break;
			}
		}
	}
	
	/**
	 * Every code-check error leads to slide 2, where the user can type the code by hand; the title
	 * is made visible again because showNoSimState may have hidden it.
	 */
	private void showErrorMessage(int titleId, int descriptionId) {
		slider.setDisplayedChild(2);
		View slide = slider.getCurrentView();
		
		TextView title = (TextView) slide.findViewById(R.id.title);
		title.setVisibility(View.VISIBLE);
		title.setText(titleId);
		
		TextView description = (TextView) slide.findViewById(R.id.description);
		description.setText(descriptionId);
		
		TextView inputTitle = (TextView) slide.findViewById(R.id.input_code_text);
		inputTitle.setText(R.string.st_signup_verification_input_code_enter);
		underlineHelpButton();
	}
	
	/**
	 * Unlike clearPrefs, this writes empty or -1 values instead of removing keys;
	 * KEY_INTERRUPTION_TIME is left as it is.
	 */
	private void clearSavedState() {
		saveStringPref(KEY_CORRECT_PHONE_NUMBER, "");
		saveIntPref(KEY_CURRENT_VERIFICATION_VIEW, -1);
	}
	
	/**
	 * The parameter is the time already elapsed, not a timestamp. Example: 60000 elapsed gives a
	 * 180000 ms timer that ticks every second, with the bar starting at 25%.
	 */
	private void showCountdownProgress(long interruptionTime) {
		final ProgressBar progress = ((ProgressBar) findViewById(R.id.progress));
		long countdownProgress = interruptionTime;
		long millis = TIMEOUT - countdownProgress;
		progress.setProgress(calculateProgressPercent(millis));
		timer = new CountDownTimer(millis, 1000L) {
			public void onTick(long millisUntilFinished) {
				int progressPercent = calculateProgressPercent(millisUntilFinished);
				progress.setProgress(progressPercent);
			}
			
			// When time runs out with no SMS, the listener is removed and slide 2 is shown for
			// manual entry.
			public void onFinish() {
				RcsDataSmsReceiver.getInstance().unregisterListener(smsListener);
				slider.setDisplayedChild(2);
				underlineHelpButton();
				
				Analytics.logEvent("signup_error_sms_not_received");
			}
		}.start();
	}
	
	// Elapsed share of the timeout, in percent, for the remaining time given
	private static int calculateProgressPercent(long remainingMillis) {
		// Example: 180000 ms remaining gives 240000 - 180000 = 60000 elapsed, and 60000 / 240000 *
		// 100 = 25. At 0 remaining the result is 100.
		int progressPercent = (int) (TIMEOUT - remainingMillis);
		progressPercent = Math.round(progressPercent / (float) TIMEOUT * 100);
		return progressPercent;
	}
	
	/**
	 * Setting verified before finish stops onStop from saving progress again after clearPrefs has
	 * removed it.
	 */
	private void completeVerification() {
		verified = true;
		clearPrefs();
		RemoteAuthenticationCallbackRegistry.getInstance().invokeSuccessCallbacks();
		finish();
	}
	
	/**
	 * Leaving from the number input reports failure to the registered callbacks with code 101 and
	 * closes.
	 */
	private void abortVerification() {
		RemoteAuthenticationCallbackRegistry.getInstance().invokeFailureCallbacks(101);
		finish();
	}
	
	/**
	 * cancel(true) also interrupts the background thread, which ends the sleep in the code check.
	 */
	private void cancelCurrentTask() {
		if (task != null && !task.isCancelled()) {
			task.cancel(true);
		}
	}
	
	/**
	 * Back from the input aborts sign-up, from the countdown cancels and steps back, from an error
	 * returns to the input, and is ignored during the code check.
	 */
	@Override
	public void onBackPressed() {
		switch (slider.getDisplayedChild()) {
			case 0: // Input phone number
				abortVerification();
				break;
			case 1: // Processing verification
				cancelVerification();
				slider.showPrevious();
				break;
			case 2: // Error screen
				slider.setDisplayedChild(0);
				break;
			case 3: // Processing access code check
			default:
				break;
		}
	}
	
	/**
	 * Adds the underline flag to the existing paint flags, so other flags already set are kept.
	 */
	private void underlineHelpButton() {
		TextView button = (TextView) findViewById(R.id.need_help_btn);
		button.setPaintFlags(button.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
	}
	
	public void needSignupHelp(View view) {
		Analytics.logEvent("signup_help_requested");
		
		sendHelpEmail(this);
	}

	/**
	 * Opens a chooser for sending a plain-text message to the support address from resources, with
	 * the diagnostics text as the body; NEW_TASK is added because the supplied Context may not be
	 * an Activity.
	 */
	private void sendHelpEmail(Context context) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("plain/text");
		intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.st_signup_trouble_subject));
		String trouble_address = context.getString(R.string.st_signup_trouble_address);
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { trouble_address });
		String logsStr = buildDiagnosticsText(context);
		intent.putExtra(Intent.EXTRA_TEXT, logsStr);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		String trouble_chooser = context.getString(R.string.st_signup_trouble_chooser);
		context.startActivity(Intent.createChooser(intent, trouble_chooser));
	}
	
	/**
	 * Builds the package name and version, the IMSI or "NO SIM", and the E.164 number only if one
	 * has been parsed.
	 */
	private String buildDiagnosticsText(Context context) {
		StringBuilder sb = new StringBuilder();
		
		// Package name and version name.
		String packageName = JibeApplication.getInstance().getPackageName();
		String versionName = JibeApplication.getInstance().getVersionName();
		sb.append("Version (" + packageName + "): " + versionName + "\n");
		
		// IMSI, or NO SIM when there is none.
		String imsi = PhoneUtils.getImsi(context);
		if (TextUtils.isEmpty(imsi)) {
			imsi = "NO SIM";
		}
		sb.append("IMSI: " + imsi + "\n");
		
		// Phone number, if one was parsed.
		if (phoneNumber != null) {
			String e164 = PhoneUtils.formatE164(phoneNumber);
			sb.append("Phone #: " + e164);
		}
		
		return sb.toString();
	}
	
	/**
	 * Preference keys for the restorable progress: the slide, the number typed, and the start of
	 * the SMS wait.
	 */
	private static final String KEY_CURRENT_VERIFICATION_VIEW = "key_current_verification_view";
	private static final String KEY_CORRECT_PHONE_NUMBER = "key_correct_phone_number";
	private static final String KEY_INTERRUPTION_TIME = "key_interruption_time";
	
	/**
	 * Managed dialog ids; 1 and 2 take a Bundle of arguments, 3 to 5 show a fixed message.
	 */
	private static final int DIALOG_INVALID_PHONE_NUMBER = 1;
	private static final int DIALOG_CONFIRM_NUMBER = 2;
	private static final int DIALOG_NETWORK_ISSUES = 3;
	private static final int DIALOG_GENERAL_ERROR = 4;
	private static final int DIALOG_MSISDN_BLOCKED = 5;
	
	private static final int REQUEST_PICK_COUNTRY = 0; 
	
	/**
	 * SMS wait in milliseconds (four minutes); it drives both the countdown length and the
	 * progress percentage.
	 */
	private static final int TIMEOUT = 240000;
	
	/**
	 * Outcome of a background task; each task's handleResult turns it into a slide change, a
	 * dialog, or the end of the activity.
	 */
	private static enum Result {
		SUCCESS,
		SKIPPED,
		NETWORK_DISCONNECTED,
		INVALID_ACCESS_CODE,
		UNSPECIFIED_ERROR,
		CONFIGURATION_IS_NOT_AVAILABLE
	}
}
