/*
 * Fills the screen with one plain TextView that holds the app name and its version. The installed
 * package's versionName replaces the built-in client version string whenever the package manager
 * finds this package.
 */
package st.jibe.sca.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import st.jibe.sca.R;

/**
 * Shows the app's name and version, opened from the main screen's menu.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String version = getString(R.string.st_client_version);
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // the built-in client version stands
        }
        TextView text = new TextView(this);
        text.setText(getString(R.string.app_name) + " " + version);
        setContentView(text);
    }
}
