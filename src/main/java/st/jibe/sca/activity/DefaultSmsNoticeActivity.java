/*
 * Shows a default-SMS notice and, in the background, connects to RcsProfileService. Once
 * connected, it copies the user's MSISDN and country into StatePreferences and PhoneUtils and
 * marks the user as signed up. A failed connection finishes the screen. The OK button opens the
 * splash screen as a first launch, but only while the service is connected; onDestroy disconnects
 * it.
 */
package st.jibe.sca.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.brivavex.rcs.core.utils.Country;
import com.brasavik.rcs.util.PhoneUtils;

import st.jibe.sca.R;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.app.StatePreferences;
import st.jibe.sca.fragments.dialogs.FragmentDialogHelper;
import st.jibe.sca.mms.MessageStore;
import st.jibe.sca.util.Analytics;
import st.jibe.sca.util.DeviceUtils;
import st.jibe.sca.util.contact.ContactInfo;
import st.jibe.sdk.client.JibeServiceException;
import st.jibe.sdk.client.JibeServiceListener;
import st.jibe.sdk.client.profile.RcsProfileService;

public class DefaultSmsNoticeActivity extends BaseActivity
        implements View.OnClickListener, JibeServiceListener {

    private static final String TAG = DefaultSmsNoticeActivity.class.getCanonicalName();
    /**
     * Created in getSelectedIds only when the application was ready, so it can be null; onClick
     * and disconnectService check it before use.
     */
    private RcsProfileService profileService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (JibeApplication.getInstance().isReady()) {
            setContentView(R.layout.default_sms_notice);
            getSelectedIds();
            setupDescription();
        }
    }

    private void getSelectedIds() {
        // This activity is the listener, so the outcome arrives through handleServiceConnected or
        // handleServiceConnectFailed.
        profileService = new RcsProfileService(this, this);
        profileService.connect();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Mirrors onCreate, which connected only under the same condition.
        if (JibeApplication.getInstance().isReady()) {
            disconnectService();
        }
    }

    private void disconnectService() {
        if (profileService != null && profileService.isConnected()) {
            profileService.disconnect();
        }
    }

    @Override
    public void handleServiceConnected(String serviceName) {
        String message = "Service [" + serviceName + "] connected";
        
        // Only the RcsProfileService connection triggers profile setup; other service names are
        // ignored.
        if (serviceName.equals(RcsProfileService.class.getName())) {
            initializeFromProfile();
        }
    }

    @Override
    public void handleServiceDisconnected(String serviceName) {
        String message = "handleServiceDisconnected: " + serviceName;
    }

    @Override
    public void handleServiceConnectFailed(String serviceName, ConnectFailedReason reason) {
        String message = "handleServiceConnectFailed: " + serviceName + ", reason is " + reason;

        // Without the profile service the screen cannot continue, so it closes.
        if (serviceName.equals(RcsProfileService.class.getName())) {
            Log.e(TAG,"Unexpected connection failure, bailing out, reason was " + reason);
            finish();
        }
    }

    private void setupDescription() {
        TextView desc = (TextView) findViewById(R.id.description);
        // Only KitKat devices replace the layout's description text.
        if (DeviceUtils.isKitKat()) {
            desc.setText(R.string.default_sms_notice_description_kitkat);
        }
    }

    /**
     * With no MSISDN nothing is stored; with no country code the user id is stored but sign-up is
     * not marked. Sign-up is still marked when initCountry cannot resolve the code.
     */
    private void initializeFromProfile() {
        String myAccount = fetchMsisdn();
        if (myAccount != null) {
            StatePreferences.setMyUserId(myAccount);
            String countryCode = fetchCountryCode();
            if (countryCode != null) {
                initCountry(countryCode);
                StatePreferences.setSignedUp(true);
                ContactInfo.clearCache();
                MessageStore.initialize(getApplicationContext());
            }
        }
    }

    /**
     * Returns null when the service throws, after logging and reporting to Analytics.
     */
    private String fetchCountryCode() {
        String countryCode = null;
        try {
            countryCode = profileService.getCountryCode();
        } catch (JibeServiceException e) {
            Log.e(TAG, "Error fetching country code from RcsProfileService, returning default country", e);
            Analytics.logException(e);
        }
        return countryCode;
    }

    private String fetchMsisdn() {
        String myAccount = null;
        try {
            myAccount = profileService.getMsisdn();
        } catch (JibeServiceException e){
            Log.e(TAG, "Could not access RcsProfileService: " + e);
            Analytics.logException(e);
        }
        return myAccount;
    }

    /**
     * An unrecognized ISO code only logs a warning, leaving StatePreferences and PhoneUtils
     * unchanged.
     */
    private static void initCountry(String countryIsoCode) {
        Country country = Country.fromIsoCode(countryIsoCode);
        if (country == null) {
            Log.w(TAG, "Unable to initialize country, country ISO code is " + countryIsoCode);
        } else {
            StatePreferences.setMyCountry(country);
            PhoneUtils.setCountry(country);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.ok_btn) {
            // Launching requires a live connection; otherwise a not-connected dialog is shown.
            if (profileService != null && profileService.isConnected()) {
                launchSplashScreen();
            } else {
                Log.e(TAG, "Attempted to launch ON without having connected to the service");
                FragmentDialogHelper.showNotConnectedDialog((ActivityCallbacks) this);
            }
        }
    }

    private void launchSplashScreen() {
        Intent intent = new Intent(this, SplashScreenActivity.class);
        // Starts the splash screen in a new task with the first-launch extra, and finish removes
        // this notice from the back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("jibe.isFirstTimeLaunch", true);
        startActivity(intent);
        finish();
    }

    /**
     * These three hooks answer false to BaseActivity for swipe-back, back navigation and full
     * screen.
     */
    @Override
    public final boolean usesSwipeBack() {
        return false;
    }

    @Override
    public final boolean allowsBackNavigation() {
        return false;
    }

    @Override
    public final boolean isFullScreen() {
        return false;
    }

}
