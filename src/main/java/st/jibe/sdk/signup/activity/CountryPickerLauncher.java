/*
 * Starts the country picker for a result, passing the current ISO code so the picker can preselect
 * it.
 */
package st.jibe.sdk.signup.activity;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens the country picker for a result (request code 0, which VerificationActivity reads back).
 */
public final class CountryPickerLauncher {

	/**
	 * The caller's onActivityResult must check for this code before it reads the picker's extras.
	 */
	static final int REQUEST_PICK_COUNTRY = 0;

	private CountryPickerLauncher() {
	}

	/**
	 * @param currentIso the ISO code of the country selected now, marked in the list
	 */
	public static void launch(Activity activity, String currentIso) {
		Intent intent = new Intent(activity, CountryPickerActivity.class);
		intent.putExtra(CountryPickerActivity.EXTRA_COUNTRY_ISO, currentIso);
		activity.startActivityForResult(intent, REQUEST_PICK_COUNTRY);
	}
}
