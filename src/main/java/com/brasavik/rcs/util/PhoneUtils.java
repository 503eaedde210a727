package com.brasavik.rcs.util;

import static com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL;
import static com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat.NATIONAL;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberType;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.brivavex.rcs.core.utils.Country;
import com.brasavik.rcs.logging.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Random static utility methods related to phone numbers and telephony infrastructure.
 *
 */
public class PhoneUtils {

	/**
	 * Logger
	 */
	private static final Logger LOG = Logger.forClass(PhoneUtils.class.getCanonicalName());

	/**
	 * PhoneUtils enabled or not
	 */
	private static boolean enabled = false;

	/**
	 * Default country (US)
	 */
	private static Country country = Country.UNITED_STATES;

	/**
	 * Indicates whether the country has been already set or not.
	 */
	private static boolean countrySet = false;

	/**
	 * Checks if PhoneUtils are enabled or not
	 * 
	 * @return If PhoneUtils are enabled or not
	 */
	public static boolean isEnabled() {
		return enabled;
	}

	/**
	 * Sets if PhoneUtils are enabled or not
	 * 
	 * @param enabled If PhoneUtils are enabled or not
	 */
	public static void setEnabled(boolean enabled) {
		PhoneUtils.enabled = enabled;
	}

	/**
	 * Returns the currently configured dialing country.
	 * default is the US
	 * @return the country
	 */
	public static Country getCountry() {
		return country;
	}

	/**
	 * Indicates if the dialing country has been set prior to use of this
	 * PhoneUtils instance.
	 * @return true if the country has been set, false otherwise.
	 */
	public static boolean isCountrySet() {
		return countrySet;
	}

	/**
	 * Sets the country to be used for phone number intl prefix detection.
	 * Null values are ignored.
	 * 
	 * @param country the country to use.
	 */
	public static void setCountry(Country country) {
		// A null country leaves both the country and countrySet unchanged, so an earlier setting
		// is kept.
		if (country != null) {
			LOG.debug();
			PhoneUtils.countrySet = true;
			PhoneUtils.country = country;
		} else {
			LOG.debug();
		}
	}

	/**
	 * Formats a phone number in national format for display when viewing a remote contact.<br>
	 * 
	 * @param number the phone number to be formatted
	 * @return If the number is a valid one, returns the formatted number. Otherwise returns
	 *         the original number.
	 */
	private static String formatNationalSafe(String number) {
		try {
			number = formatNational(parseNumber(number));
		} catch (NumberParseException ex) {
			LOG.warn("Not a valid phone number, returning original value");
		}
		return number;
	}

	/**
	 * Parses a phone number using the configured country as default region.
	 * 
	 * @param number the unformatted phone number.
	 * @return the parsed phone number.
	 * @throws NumberParseException throws a NumberParseException in case it could
	 *             not parse the phone number.
	 */
	public static PhoneNumber parseNumber(String number) throws NumberParseException {
		// This only warns. Parsing still goes ahead with the default country, which is the US.
		checkCountrySet();
		return parseNumber(number, country.getIsoCode());
	}

	private static void checkCountrySet() {
		if (!countrySet) {
			LOG.warn("Attempting to normalize a number without initializing the country!");
		}
	}

	/**
	 * Parses the number keeping its raw input.
	 * 
	 * @param number the unformatted phone number.
	 * @param defaultRegion the region used when the number has no international prefix.
	 * @return the parsed phone number.
	 * @throws NumberParseException throws a NumberParseException in case it could
	 *             not parse the phone number.
	 */
	public static PhoneNumber parseNumber(String number, String defaultRegion) throws NumberParseException {
		// The raw input is kept on the parsed number so the text the user typed can still be read
		// from it.
		return PhoneNumberUtil.getInstance().parseAndKeepRawInput(number, defaultRegion);
	}

	/**
	 * Validates a phone number.
	 * In practice, the number must be a valid number, it must be a number of mobile type,
	 * and must be valid for the default region
	 * 
	 * @param number the phone number.
	 * @return If the number is a valid, mobile and valid-for-region then true otherwise returns false.
	 */
	public static boolean isValidMobileNumber(PhoneNumber number, String defaultRegion) {
		// The checks run in order and stop at the first failure, so the type and region checks
		// only run on numbers that are already valid.
		return isValidNumber(number) && isMobileType(number) && isValidForRegion(number, defaultRegion);
	}

	private static boolean isValidNumber(PhoneNumber number) {
		return PhoneNumberUtil.getInstance().isValidNumber(number);
	}

	/**
	 * <p>Checks if the number is of type acceptable for a msisdn:<p>
	 *   • Is either MOBILE or FIXED_LINE_OR_MOBILE
	 *   • Is not of any other type.
	 * @param number the number to be checked.
	 * @return true if it is acceptable type or not
	 */
	private static boolean isMobileType(PhoneNumber number) {
		final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		final PhoneNumberType numberType = phoneUtil.getNumberType(number);
		// FIXED_LINE_OR_MOBILE is accepted too, for regions where the numbering plan cannot tell
		// mobile numbers apart from fixed ones.
		return numberType == PhoneNumberType.MOBILE ||
			   numberType == PhoneNumberType.FIXED_LINE_OR_MOBILE;
	}

	private static boolean isValidForRegion(PhoneNumber number, String defaultRegion) {
		return PhoneNumberUtil.getInstance().isValidNumberForRegion(number, defaultRegion);
	}

	/**
	 * Checks if the given number is possibly a valid number, allowing decisions regarding certain
	 * judgments about the number of digits present.
	 *
	 * @param number a parsed phone number
	 * @return true if the number is a potential number otherwise false
	 */
	public static boolean isPossibleNumber(PhoneNumber number) {
		return PhoneNumberUtil.getInstance().isPossibleNumber(number);
	}

	/**
	 * Formats a phone number in international e164 format.
	 * 
	 * @param number the unformatted phone number.
	 * @return a String with the formatted number.
	 */
	public static String formatE164(PhoneNumber number) {
		return PhoneNumberUtil.getInstance().format(number, PhoneNumberUtil.PhoneNumberFormat.E164);
	}

	/**
	 * Formats a phone number in national format for display when viewing a remote contact.<br>
	 * 
	 * @param number the unformatted phone number.
	 * @return a String with the formatted number.
	 */
	private static String formatNational(PhoneNumber number) {
		return PhoneNumberUtil.getInstance().format(number, NATIONAL);
	}

	/**
	 * Formats a phone number for display in international format when viewing a remote contact.<br>
	 * 
	 * @param number the unformatted phone number.
	 * @return a String with the formatted number.
	 */
	public static String formatInternational(PhoneNumber number) {
		return PhoneNumberUtil.getInstance().format(number, INTERNATIONAL);
	}

	/**
	 * Normalizes a phone number to create its international equivalent.
	 * 
	 * This is typically used in cases when the user is attempting to call someone
	 * in their native region without entering the international prefix. It can also
	 * convert -- where possible -- numbers entered by users in MSISDN format rather than
	 * native number format.
	 *
	 * @param number an unformatted phone number.
	 * @return the normalized number, or null if the number is null or too short.
	 */
	public static String normalizeNumber(String number) {
		if (number == null) return null;
		checkCountrySet();

		// This keeps only digits and a '+' at index 0. A '+' anywhere else is dropped. For
		// example, "+1 (555) 123-4567" becomes "+15551234567".
		number = number.trim();
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < number.length(); i++) {
			char c = number.charAt(i);
			if (i == 0 && c == '+') {
				builder.append(c);
			} else if(Character.isDigit(c)){
				builder.append(c);
			}
		}
		// Too short, couldn't be a valid number
		if(builder.length() < 7) return null;

		// The order of the branches below matters. "00" has to be checked before the single
		// leading-'0' case, and the longer length was already guaranteed by the check above, so
		// charAt(2) is always in range. For example, with prefix "+44", "0044207..." becomes
		// "+44207..." and "07700900123" becomes "+447700900123".
		String prefix = country.getDialPrefix();
		
		if(builder.charAt(0) == '+'){
			return builder.toString();
		}
		else if (builder.length() > 1 && builder.charAt(0) == '0' && builder.charAt(1) == '0') {
			return builder.replace(0, 2, "+").toString();
		} else if ("+1".equals(prefix) &&
				(builder.charAt(0) == '0' && 
				builder.charAt(1) == '1' &&
				builder.charAt(2) == '1')) {
			// Under the "+1" prefix, a leading "011" is the international access code:
			// "01144207..." becomes "+44207...".
			return builder.replace(0, 3, "+").toString();
		}
		// Hungary: a leading "06" is replaced by the dial prefix
		else if(country == Country.HUNGARY && builder.charAt(0) == '0' && builder.charAt(1) == '6'){
			// This branch must come before the generic leading-'0' branch below, or that branch
			// would replace only the '0' and keep the '6'.
			return builder.replace(0, 2, prefix).toString();
		}
		else if (builder.charAt(0) == '0') {
			return builder.replace(0, 1, prefix).toString();
		} else if (prefix.equals("+1") && builder.length() == 11 && 
                   builder.charAt(0) == '1'){
			// Eleven digits starting with '1' already carry the country code: "15551234567"
			// becomes "+15551234567".
			return builder.insert(0, '+').toString();
		} else {
			// Anything else is treated as a national number, and the dial prefix is prepended.
			return builder.insert(0, prefix).toString();
		}
	}

	/**
	 * Normalizes a phone number to create its international equivalent or returns
	 * the original value if the normalized value is null or empty
	 *
	 * This is typically used in cases when the user is attempting to call someone
	 * in their native region without entering the international prefix. It can also
	 * convert -- where possible -- numbers entered by users in MSISDN format rather than
	 * native number format.
	 *
	 * @param number an unformatted phone number.
	 * @return the normalized number (if available) or the original value.
	 */
	public static String normalizeNumberOrSelf(String number) {
		String normalized = normalizeNumber(number);
		// This falls back to the input itself, so it can return an unnormalized value, or null
		// when the input was null.
		return !TextUtils.isEmpty(normalized) ? normalized : number;
	}

	/**
	 * Returns a canonical phone number for the given numeric phone number string.
	 * Mainly for including the global calling code in the number prefix if needed.
	 *
	 * @param number an unformatted phone number.
	 * @return the canonicalized number.
	 */
	public static String canonicalizeNumber(String number) {
		if (TextUtils.isEmpty(number)) {
			return number;
		}
		String result = normalizeNumberOrSelf(number);
		String plusNumber;
		// plusNumber is only assigned when the third operand runs, which happens only when the
		// input has no '+' and the plain result is not valid. It is returned only if adding '+'
		// produces a valid number.
		if (number.charAt(0) == '+' || isValidNumberString(result) || !isValidNumberString(plusNumber = normalizeNumberOrSelf("+" + number))) {
			return result;
		}
		return plusNumber;
	}

	private static boolean isValidNumberString(String num) {
		PhoneNumber phoneNumber = parseQuietly(num);
		if (phoneNumber == null || !PhoneNumberUtil.getInstance().isValidNumber(phoneNumber)) {
			LOG.warn("'" + num + "' " + (phoneNumber != null ? "is not valid" : "cannot be parsed"));
			return false;
		}
		return true;
	}

	private static PhoneNumber parseQuietly(String number) {
		PhoneNumber phoneNumber = null;
		try {
			// With a null region, only numbers that carry their own '+' country code can be
			// parsed.
			phoneNumber = PhoneNumberUtil.getInstance().parse(number, null);
		} catch (NumberParseException ex) {
			LOG.warn("Unable to parse: "+number);
		}
		return phoneNumber;
	}

	/**
	 * Formats and return the phone number only if the phone number is valid.
	 * Otherwise returns the original value.
	 * 
	 * @param unformatted the phone number
	 * @return formatted phone number in case validation went ok otherwise original value
	 */
	public static String formatIfValid(String unformatted){
		PhoneNumber phoneNumber = null;
		try {
			phoneNumber = PhoneUtils.parseNumber(unformatted);
		} catch (NumberParseException ex) {
			LOG.debug();
		}
		// Parsing uses the configured country, so a national number is returned in E.164 form with
		// that country's code.
		if (phoneNumber != null && PhoneUtils.isValidNumber(phoneNumber)) {
			unformatted = PhoneUtils.formatE164(phoneNumber);
		} else {
			LOG.debug();
		}

		return unformatted;
	}

	/**
	 * Checks whether the string only contains characters that may appear in a phone number.
	 *
	 * @param number the ussdNumber
	 * @return if it looks like a phone number
	 */
	public static  boolean isPhoneNumberLike(String number) {
		// Trimmed input must be at least 3 characters. Space characters are skipped, and dial
		// symbols such as '*', '#', ';', ',' and 'N' are accepted.
		if(number == null || number.trim().length() < 3){
			return false;
		}
		for(int i = 0; i < number.length(); i++){
			char c = number.charAt(i);
			if (Character.isSpaceChar(c))
				continue;
			if ("+-()0123456789/*#;.,N". indexOf(c) >= 0)
				continue;
			return false;
		}
		return true;
	}

	/**
	 * Compare if number1 equals number2
	 *
	 * @param number1 the number 1
	 * @param number2 the number 2
	 * @return True if both numbers are equals
	 */
	public static boolean isSameNumber(String number1, String number2) {
		// Numbers are compared after normalization, so "+15551234567" and "15551234567" match
		// under a "+1" prefix.
		return TextUtils.equals(normalizeNumberOrSelf(number1), normalizeNumberOrSelf(number2));
	}

	/**
	 * Checks if there's a subscriber available.
	 *
	 * 
	 * On rooted handsets, phones without radio may have an imsi.txt file in root folder
	 * containing the imsi number to be used by their no-radio phones.
	 *
	 * @param context application context to obtain the SIM data
	 *
	 * @return true if a subscriber is available otherwise false
	 */
	public static boolean hasSubscriber(Context context) {
		// The file check only applies in debuggable builds; see isImsiFileAvailable.
		return !TextUtils.isEmpty(getImsi(context)) ||
				isImsiFileAvailable(context); // check to support absent radio scenario
	}

	/**
	 * Returns the MSISDN for the current device number.
	 *
	 * @param context application context to obtain the SIM data
	 */
	public static String getMsisdn(Context context) {
		String rawNumber = getLine1Number(context);
		// This returns an empty string, not null, when the device reports no line 1 number.
		return !TextUtils.isEmpty(rawNumber) ? formatNationalSafe(rawNumber) : "";
	}

	/**
	 * Returns the Device ID.
	 *
	 * @param context application context to obtain the SIM data
	 * @return Device ID, or null if the phone is not a GSM phone
	 */
	public static String getDeviceId(Context context) {
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		// For phone types other than GSM, the device ID is never queried.
		if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_GSM) {
			LOG.debug();
			return null;
		} else {
			return tm.getDeviceId();
		}
	}

	/**
	 * Returns the current line 1 number of the device.
	 *
	 * @param context application context to obtain the SIM data
	 * @return MSISDN of the current device
	 */
	private static String getLine1Number(Context context) {
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getLine1Number();
	}

	/**
	 * Returns the normalized line 1 number of the device.
	 *
	 * @param context application context to obtain the SIM data
	 * @return normalized MSISDN, or null if it is not possible to normalize.
	 */
	public static String getNormalizedLine1Number(Context context) {
		return normalizeNumber(getLine1Number(context));
	}

	/**
	 * Returns the MCC+MNC (mobile country code + mobile network code) of the provider of the SIM. 5 or 6 decimal
	 * digits.
	 *
	 * @param context application context to obtain the SIM data
	 * @return the MCC+MNC (mobile country code + mobile network code) of the provider of the SIM. 5 or 6 decimal
	 */
	public static String getSimOperator(Context context) {
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getSimOperator();
	}


	/**
	 * Returns the unique subscriber ID, for example, the IMSI for a GSM phone.
	 * Return null if it is unavailable.
	 *
	 * @param context application context to obtain the SIM data
	 * @return String the unique subscriber ID.
	 */
	public static String getImsi(Context context) {
		// In debuggable builds, the imsi.txt file takes precedence over the SIM's subscriber ID
		// whenever it holds a non-empty first line.
		String imsi = isDebuggable(context) ? readImsiFromFile() : null;
		return TextUtils.isEmpty(imsi) ? 
				((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId()
				: imsi;
	}

	/**
	 * Checks if an imsi.txt file is available in device ext-storage root directory.
	 * When available, this file contains the IMSI of the subscriber expected to be held
	 * in the device (for absent radio scenarios).
	 *
	 * @param context the application context
	 * @return true if such file is available onto the device
	 */
	private static boolean isImsiFileAvailable(Context context) {
		// Release builds never honour the imsi.txt file.
		if (!isDebuggable(context)) return false;

		File f = getImsiFile();
		return f.exists();
	}

	/**
	 * Checks if the application is debuggable
	 * @param context application context to check debuggable
	 * @return true if the application is debuggable otherwise false
	 */
	public static boolean isDebuggable(Context context) {
		PackageManager packageManager = context.getPackageManager();
		boolean debuggable;

		try {
			ApplicationInfo appinfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
			// Only the FLAG_DEBUGGABLE bit is tested.
			debuggable = (0 != (appinfo.flags &= ApplicationInfo.FLAG_DEBUGGABLE));
		}
		catch(NameNotFoundException e){
			debuggable = false;
		}
		return debuggable;
	}

	/**
	 * Returns the imsi.txt file object
	 *
	 * @return file object pointing to the imsi.txt file
	 */
	private static File getImsiFile() {
		return new File(Environment.getExternalStorageDirectory(), "imsi.txt");
	}

	/**
	 * Reads the first line of the imsi.txt file.
	 * @return file contents, or null if the file is missing or cannot be read
	 */
	private static String readImsiFromFile() {
		File imsifile = getImsiFile();
		if (imsifile.exists()) {
			BufferedReader br = null;
			try {
				br = new BufferedReader(new FileReader(imsifile));
				// Only the first line is read. An empty file gives null.
				return br.readLine();
			} catch (Exception ex) {
				LOG.logError("Error while reading imsi.txt: " + ex.getMessage(), ex);
			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (IOException ignored) {}
				}
			}
		}
		return null;
	}

	/**
	 * Retrieve the country for a number.
	 *
	 * @param phoneNumberUnparsed the unparsed phone number
	 * @return the country.
	 */
	public static Country getCountryForNumber(String phoneNumberUnparsed) {
		PhoneNumber phoneNumber = parseQuietly(phoneNumberUnparsed);
		if (phoneNumber == null) return null;
		int countryCode = phoneNumber.getCountryCode();
		// The country is derived from the calling code only. parseQuietly needs a leading '+',
		// because no default region is given.
		return Country.fromIsoCode(PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(countryCode));
	}

	/**
	 * Returns the unique subscriber ID, for example, the IMSI for a GSM phone,
	 * retrying while the SIM is not ready.
	 * Return null if it is unavailable.
	 *
	 * @return String the unique subscriber ID.
	 */
	public static String getImsiWithRetry(Context context) {
		String imsi = getImsi(context);
		// This loops until an IMSI appears. It gives up on airplane mode, on a phone type other
		// than GSM or CDMA, or on a SIM that is absent or network-locked. Later passes read the
		// subscriber ID from telephony directly and skip the imsi.txt file.
		while (imsi == null) {
			if (isAirplaneModeOn(context)){
				return null;
			} else if (!isGsmOrCdmaPhone(context)) {
				return null;
			}
			
			int simState = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimState();
			switch (simState) {
			case TelephonyManager.SIM_STATE_ABSENT:
			case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
				return null;
			}
			LOG.debug();

			synchronized (context) {
				try {
					// Each pass waits up to 2 seconds on the context's monitor. A notify on the
					// same context wakes it early.
					context.wait(2000);
				} catch (InterruptedException ignored) {
					// No need to check the state of the wait() result
				}
			}
			imsi = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
		}
		return imsi;
	}

	/**
	 * Verifies if is a GSM or CDMA phone.
	 * 
	 * @param context the application context
	 * 
	 * @return true if it is a GSM or CDMA phone
	 */
	private static boolean isGsmOrCdmaPhone(Context context) {
		int phoneType = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType();
		return phoneType == TelephonyManager.PHONE_TYPE_CDMA || phoneType == TelephonyManager.PHONE_TYPE_GSM;
	}

	/**
	 * Returns whether airplane/flight mode is on.
	 * 
	 * @param	context	Application context
	 * 
	 * @return	boolean	mode true if is in airplane mode
	 */
	private static boolean isAirplaneModeOn(Context context) {
		// A missing setting reads as 0, which is treated as airplane mode off.
		return Settings.System.getInt(context.getContentResolver(), "airplane_mode_on", 0) != 0;
		
	}	
}
