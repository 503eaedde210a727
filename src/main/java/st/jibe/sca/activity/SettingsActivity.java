package st.jibe.sca.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import st.jibe.sca.R;

/**
 * The user's settings (res/xml/user_settings.xml), kept in the default shared preferences that
 * UserPreferences reads.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.user_settings);
    }
}
