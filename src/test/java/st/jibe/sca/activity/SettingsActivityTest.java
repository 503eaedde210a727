package st.jibe.sca.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.CheckBoxPreference;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import st.jibe.sca.R;
import st.jibe.sca.app.UserPreferences;
import st.jibe.sca.fragments.ContactsTabFragmentTest;

/**
 * Job 19: the settings screen opens and a setting changed there is the one the app reads; the
 * about screen shows the app's name.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    @SuppressWarnings("deprecation")
    public void settingsChangeWhatTheAppReadsAndAboutShowsTheApp() throws Exception {
        ContactsTabFragmentTest.startApp();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        CheckBoxPreference autoAccept = (CheckBoxPreference) settings.findPreference("autoAcceptFileTransfers");
        boolean before = UserPreferences.isAutoAcceptFileTransfers();
        assertEquals(before, autoAccept.isChecked());
        autoAccept.setChecked(!before);
        assertEquals(!before, UserPreferences.isAutoAcceptFileTransfers());

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertTrue(((TextView) ((android.view.ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0))
                .getText().toString().startsWith(about.getString(R.string.app_name)));
    }
}
