/*
 * A list screen that shows every country having both an ISO code and a calling code, sorted by its
 * name in the device language, and returns the tapped one to the caller. The countries list and
 * the displayed rows are built in the same order, so a row's position indexes the country it
 * shows.
 */
package st.jibe.sdk.signup.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.brivavex.rcs.core.utils.Country;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Lists the countries by name with their calling codes; the one picked is returned with its ISO
 * code and calling code.
 */
public class CountryPickerActivity extends ListActivity {

	public static final String EXTRA_COUNTRY_ISO = "st.jibe.sdk.extra.countryIso";

	public static final String EXTRA_CALLING_CODE = "st.jibe.sdk.extra.callingCode";

	private final List<Country> countries = new ArrayList<Country>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		for (Country country : Country.values()) {
			if (country.getIsoCode() != null && country.getDialPrefix() != null) {
				countries.add(country);
			}
		}
		// A collator sorts by the default locale's rules, so accented names fall into place
		// instead of after Z.
		final Collator collator = Collator.getInstance();
		Collections.sort(countries, new Comparator<Country>() {
			@Override
			public int compare(Country a, Country b) {
				return collator.compare(displayName(a), displayName(b));
			}
		});
		List<String> rows = new ArrayList<String>(countries.size());
		int selected = -1;
		String current = getIntent().getStringExtra(EXTRA_COUNTRY_ISO);
		for (Country country : countries) {
			// equalsIgnoreCase on a missing extra is false, so with no current country nothing is
			// preselected.
			if (country.getIsoCode().equalsIgnoreCase(current)) {
				selected = rows.size();
			}
			rows.add(displayName(country) + " (" + country.getDialPrefix() + ")");
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
		if (selected >= 0) {
			getListView().setSelection(selected);
		}
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		Country country = countries.get(position);
		Intent result = new Intent();
		result.putExtra(EXTRA_COUNTRY_ISO, country.getIsoCode());
		result.putExtra(EXTRA_CALLING_CODE, country.getDialPrefix());
		setResult(RESULT_OK, result);
		finish();
	}

	private static String displayName(Country country) {
		// An empty language with the ISO code as country makes Locale name the country in the
		// default locale.
		return new Locale("", country.getIsoCode()).getDisplayCountry();
	}
}
