/*
 * Provisions the RCS configuration on a background worker. runProvisioning loads the stored
 * configuration and checks for a SIM change. It then either re-applies the stored configuration or
 * fetches a new one over HTTP, using network authentication, a token, or an SMS one-time-password
 * exchange. A fetched document goes through applyConfiguration, which stores it, may show an
 * update alert, and ends in success, failure or waiting for confirmation; the result goes to the
 * listener, the event bus and the remote authentication callbacks. The mutable config field is
 * shared by most methods and reset at the start of each run, while the cookie and OTP counters
 * carry state from the SMS request to the later OTP request.
 */
package st.jibe.sdk.rcs.provisioning;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.brivavex.rcs.core.ims.JibeConfiguration;
import com.brivavex.rcs.core.utils.Country;
import com.brivavex.rcs.core.validation.CharacteristicValidationException;
import com.brasavik.rcs.core.RcsConfiguration;
import com.brasavik.rcs.core.RcsConfiguration.ConfigState;
import com.brasavik.rcs.core.RcsConfiguration.ConfigType;
import com.brasavik.rcs.core.RcsConfiguration.ServerMessage;
import com.brasavik.rcs.core.ims.ImsConfiguration;
import com.brasavik.rcs.core.ims.ImsConfiguration.UriFormat;
import com.brasavik.rcs.core.ims.ImsDomainProfile;
import com.brasavik.rcs.core.ims.network.keepalive.KeepAliveUtils;
import com.brasavik.rcs.util.PhoneUtils;

import jibe.api.JibeApi;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.HttpResponseException;
import org.apache.http.impl.cookie.BasicClientCookie;

import st.jibe.sdk.SdkConfig;
import st.jibe.sdk.state.SdkState;
import st.jibe.sdk.client.ims.ImsEvent;
import st.jibe.sdk.client.utils.NetworkUtil;
import st.jibe.sdk.events.EventBus;
import st.jibe.sdk.service.RemoteAuthenticationCallbackRegistry;
import st.jibe.sdk.signup.activity.SignupLauncher;
import st.jibe.sdk.util.Analytics;
import st.jibe.sca.mms.MobileNetworkOperator;
import st.jibe.sdk.util.SafeThread;
import st.jibe.sdk.util.TaskScheduler;

public class RcsProvisioner {

    private static final String logTag = RcsProvisioner.class.getCanonicalName();

    /**
     * Minimum gap between two OTP SMS requests, checked in canRequestSms: 300 seconds, that is
     * 300,000,000,000 nanoseconds.
     */
    private static final long smsRetryIntervalNanos = TimeUnit.SECONDS.toNanos(300);

    /**
     * Receives each outcome as an event code; the constructor rejects null, so no call on it needs
     * a null check.
     */
    private ProvisioningListener stateListener;
    /**
     * Pending retry of a failed task, set by BaseTask.scheduleRetry; isRunning counts an
     * unfinished one as running and stop cancels it.
     */
    private ScheduledFuture<?> scheduledTimeout;

    protected Context context;
    protected ConfigStore configStore = null;
    private SafeThread worker = null;
    /**
     * Working configuration read by most methods. runProvisioning sets it to null and then to the
     * loaded configuration, and storeConfig replaces or updates it, so isUpdateRequired and
     * needsUserConfirmation check this field rather than their arguments.
     */
    private RcsConfiguration config = null;
    /**
     * Session cookie from the server, stored in SdkState by persistCookie so that provisionWithOtp
     * can restore it through ensureCookie after the first SMS request.
     */
    private BasicClientCookie cookie = null;
    /**
     * Volatile because it is set in fetchConfigFromUrl on the worker thread and read and cleared
     * by the SMS callback.
     */
    private volatile boolean otpPending = false;
    /**
     * Number of OTP SMS requests whose response held no configuration; at 10, needsSmsVerification
     * forces signup, and a completed provisionWithOtp resets it to 0.
     */
    private volatile int otpAttempts = 0;
    /**
     * System.nanoTime value taken at the last OTP SMS request, compared against
     * smsRetryIntervalNanos by canRequestSms.
     */
    private volatile long lastSmsRequestNanos = 0L;

    private static ImsEvent createEvent(int eventCode, int detail) {
        return new ImsEvent(eventCode, detail);
    }

    private static ImsEvent createEventByCode(int eventCode) {
        return createEvent(eventCode, 0);
    }

    /**
     * Shared events with detail 0 for the fixed outcomes; callers pass their code to the listener
     * and post the event object to the bus.
     */
    private static final ImsEvent configSuccessEvent = createEventByCode(40050);
    private static final ImsEvent simSwapEvent = createEventByCode(40055);
    private static final ImsEvent updateNotAllowedEvent = createEventByCode(40053); 
    private static final ImsEvent invalidConfigEvent = createEventByCode(40102);
    private static final ImsEvent configUpdateEvent = createEventByCode(40052);
    private static final ImsEvent disableEvent = createEventByCode(40054);
    private static final ImsEvent enableEvent = createEventByCode(40056);
    
    /**
     * Turns an incoming data SMS into an OTP provisioning run, but only while an OTP request is
     * pending; otherwise the SMS is dropped silently.
     */
    private RcsDataSmsReceiver.SmsListener smsListener = new RcsDataSmsReceiver.SmsListener() {

        @Override
        public void onSmsReceived(String smsContent) {
            if (!otpPending) {
                // No OTP request pending, the SMS is ignored
            } else {
                // Cleared before the run starts so that a second SMS for the same request is
                // ignored and this request launches at most one OTP run.
                otpPending = false;
                startOtpProvisioning(smsContent);
            }
        }

        @Override
        public void onSmsDropped(String smsContents) {
        }
    };

    /**
     * A null listener is rejected before any state is set. The SMS listener registered here stays
     * active until stop unregisters it.
     */
    public RcsProvisioner(Context context, ProvisioningListener callback) {
        if (callback == null) {
            throw new IllegalArgumentException("RCS Provisioning state listener cannot be null");
        }

        this.context = context;
        this.configStore = new ConfigStore(context);
        this.stateListener = callback;

        RcsDataSmsReceiver.getInstance().register(smsListener);
    }

    /**
     * The steps run in this order: start the analytics session, clear config, check the SIM, load,
     * then take the update-not-allowed exit, reuse the stored configuration, check the network, or
     * fetch and apply. Checked exceptions are mapped to failure reports here, while RcsException
     * propagates to BaseTask.run; the finally block ends the analytics session on every path.
     */
    private void runProvisioning() throws RcsException {
        final EventBus eventBus = EventBus.getInstance();
        Analytics.startSession(context);
        try {
            // Cleared so that a failure before the stored configuration is loaded is reported by
            // reportFailure with its raw event code, not as a reuse of the old configuration.
            config = null;
            // Runs before the URLs are built, so after a detected swap buildBaseUri already sends
            // the new IMSI and the cleared MSISDN leads to signup.
            checkSimChange();

            RcsConfiguration newConfig = null;
            RcsConfiguration currentConfig = configStore.load();

            // If the stored configuration forbids updates, the run ends here with
            // updateNotAllowedEvent and makes no network request.
            if (!currentConfig.isUpdateAllowed()) {
                Log.w(logTag, "Configuration update is not allowed");
                Analytics.logEvent("provisioning_config_update_not_allowed");
                stateListener.onImsEvent(updateNotAllowedEvent.getEventCode());
                eventBus.post(updateNotAllowedEvent);
                return;
            }

            config = currentConfig;

            // When isCurrent returns false, the stored configuration is applied with no network
            // request; both arguments are the same object, so an alert appears only if
            // isUpdateRequired holds for that configuration alone.
            if (!config.isCurrent()) {
                // Provision with the existing configuration
                applyImsSettings(config);
                notifyUserUpdate(config, config);
                // Success is held back when the server message is mandatory or notify;
                // acceptConfig completes it later.
                if (!needsUserConfirmation(config, config)) {
                    notifySuccess();
                }

                return;
            }

            // Reported through reportFailure, so with a valid config already loaded the listener
            // still sees the success code, with this code as detail.
            if (!NetworkUtil.isNetworkAvailable(context)) {
                Log.e(logTag, "No network available, aborting provisioning");
                reportFailure(40051, 104);
                return;    
            }

            // fetchConfiguration returns null while an OTP SMS or signup is awaited;
            // applyConfiguration then does nothing and the run ends without any report.
            newConfig = fetchConfiguration(currentConfig);
            applyConfiguration(newConfig, currentConfig);
        } catch (HttpResponseException e) {
            Log.e(logTag, "Http Error [" + e + "]");
            Analytics.logException(context, "provisioning_exception", e);
            reportFailure(40103, e.getStatusCode());
        } catch (IOException e) {
            Log.e(logTag, "IO Error [" + e + "]");
            Analytics.logException(context, "provisioning_exception", e);
            reportGenericFailure();
        } catch (CharacteristicValidationException e) {
            Log.e(logTag, "Unable to parse configuration: " + e.getMessage(), e);
            Analytics.logException(context, "provisioning_exception", e);
            reportGenericFailure();
        } catch (GeneralSecurityException e) {
            Log.e(logTag, "General security exception: " + e.getMessage(), e);
            Analytics.logException(context, "provisioning_exception", e);
            reportGenericFailure();
        } finally {
            Analytics.endSession(context);
        }
    }

    /**
     * Four outcomes: update not allowed, invalid configuration, waiting for user confirmation, or
     * success. After storeConfig, the branches test the field config, which holds newConfig for a
     * FULL document and the updated stored configuration for a version-only one. A null newConfig
     * stores and reports nothing.
     */
    private void applyConfiguration(RcsConfiguration newConfig, RcsConfiguration currentConfig)
            throws IOException, GeneralSecurityException {
        if (newConfig == null) {
            return;
        }

        EventBus eventBus = EventBus.getInstance();
        storeConfig(newConfig);
        notifyUserUpdate(newConfig, currentConfig);

        // A configuration that is neither valid nor has a fallback is reported as update not
        // allowed, and the failure callbacks receive that same code.
        if (!config.isValid() && !config.hasFallback()) {
            stateListener.onImsEvent(updateNotAllowedEvent.getEventCode());
            Analytics.logJibeEvent("provisioning_finished_error", updateNotAllowedEvent);
            eventBus.post(updateNotAllowedEvent);
            RemoteAuthenticationCallbackRegistry.getInstance().invokeFailureCallbacks(updateNotAllowedEvent.getEventCode());
        } else if (!config.isUpdateAllowed()) {
            Analytics.logJibeEvent("provisioning_finished_error", invalidConfigEvent);
            eventBus.post(invalidConfigEvent);
        } else if (needsUserConfirmation(newConfig, currentConfig)) {
            Analytics.logEvent("provisioning_waiting_for_user_confirmation");
        } else {
            // Marked applied and saved again, so the stored copy records the applied state before
            // success is announced.
            config.markApplied();
            configStore.save(config);
            RemoteAuthenticationCallbackRegistry.getInstance().invokeSuccessCallbacks();
    
            notifySuccess();
        }
    }

    /**
     * True only when isUpdateRequired holds and the server message is mandatory or notify. An
     * update with any other message still succeeds at once.
     */
    private boolean needsUserConfirmation(RcsConfiguration newConfig, RcsConfiguration currentConfig) {
        boolean updateRequired = isUpdateRequired(newConfig, currentConfig);
        if(updateRequired) {
            ServerMessage serverMessage = config.getServerMessage();
            if(serverMessage != null && (serverMessage.isMandatory() || serverMessage.isNotify())){
                return true;
            }
        }

        return false;
    }

    /**
     * Shows the alert and posts configUpdateEvent whenever isUpdateRequired holds; it does not
     * decide whether provisioning succeeds.
     */
    private void notifyUserUpdate(RcsConfiguration newConfig, RcsConfiguration currentConfig) {
        boolean updateRequired = isUpdateRequired(newConfig, currentConfig);
        if (updateRequired) {
            showUpdateAlert();
            EventBus eventBus = EventBus.getInstance();
            eventBus.post(configUpdateEvent);
        }
    }

    private void showUpdateAlert() {
        ServerMessage sm = config.getServerMessage();
        Intent updateAlert = new Intent(context, ProvisioningAlertActivity.class);
        // Starting an activity from a Context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        updateAlert.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        updateAlert.putExtra(ProvisioningAlertActivity.EXTRA_SERVER_MESSAGE, sm);
        context.startActivity(updateAlert);
    }

    /**
     * Needs a server message on the field config, and is then true if the config is invalid,
     * forbids updates, or the current state is PENDING and the new type is FULL. Example: a valid,
     * updatable config with a message, PENDING current and FULL new gives true; the same with no
     * message gives false.
     */
    private boolean isUpdateRequired(RcsConfiguration newConfig, RcsConfiguration currentConfig) {
        boolean updateRequired = false;
        if (config.getServerMessage() != null) {
            if (!config.isValid()) {
                updateRequired = true;
            } else if (!config.isUpdateAllowed()) {
                updateRequired = true;
            } else if (currentConfig.getState() == ConfigState.PENDING && newConfig.getType() == ConfigType.FULL) {
                updateRequired = true;
            }
        }
        return updateRequired;
    }

    /**
     * A FULL document replaces config, is saved, and is applied to IMS only when enabled. VERS and
     * VERSMSG copy version state, version and server message into the existing config and save it,
     * and any other type changes nothing.
     */
    private void storeConfig(RcsConfiguration newConfig) throws IOException, GeneralSecurityException {
        ConfigType type = newConfig.getType();

        if (type == ConfigType.FULL) {
            config = newConfig;
            configStore.save(config); 
            if (config.isEnabled()) {
                applyImsSettings(config);
            }
        } else if (type == ConfigType.VERS || type == ConfigType.VERSMSG) {
            // Relies on config already holding the loaded configuration, which runProvisioning
            // sets before fetching.
            config.setVersionState(newConfig.getVersionState());
            config.setVersion(newConfig.getVersion());
            config.setServerMessage(newConfig.getServerMessage());
            configStore.save(config);
        }
    }

    /**
     * Compares the SIM's IMSI with the one stored in SdkState; each early return below leaves the
     * stored identity as it is, apart from the first-run case.
     */
    private void checkSimChange() {
        String currentImsi = PhoneUtils.getImsiWithRetry(context);
        String currentMsisdn = PhoneUtils.getNormalizedLine1Number(context);

        SdkState sdkState = SdkState.getInstance();
        String lastImsi = sdkState.getImsi();
        String lastMsisdn = sdkState.getMsisdn();

        if (TextUtils.isEmpty(currentImsi)) {
            // Without a current IMSI no SIM swap can be detected
            return;
        }

        if (TextUtils.isEmpty(lastImsi)) {
            // No previously known IMSI: store the current one and assume no change
            sdkState.setImsi(currentImsi);
            return;
        }

        // A matching non-empty MSISDN ends the check before the IMSIs are compared, so an IMSI
        // change with the same number is not treated as a swap.
        if (!TextUtils.isEmpty(currentMsisdn) && TextUtils.equals(lastMsisdn, currentMsisdn)) {
            // Same MSISDN as before, no SIM swap
            return;
        }

        if (isVerizon(lastImsi) && isVodafone(currentImsi)) {
            // A change from Verizon to Vodafone NL is not treated as a SIM swap
            return;
        }

        // On a swap the new IMSI is stored, and MSISDN and country are cleared so that a later
        // non-token fetch launches signup.
        if (!lastImsi.equals(currentImsi)) {
            Analytics.logEvent("provisioning_sim_swap_detected");
            sdkState.setImsi(currentImsi);

            sdkState.setMsisdn("");
            Country defaultCountry = null;
            sdkState.resetCountry(defaultCountry);
            stateListener.onImsEvent(simSwapEvent.getEventCode());
            EventBus.getInstance().post(simSwapEvent);
        }
    }

    /**
     * Both operator helpers map an IMSI through MobileNetworkOperator.fromImsi and compare the
     * result with one constant.
     */
    private static boolean isVodafone(String imsi) {
        return MobileNetworkOperator.fromImsi(imsi) == MobileNetworkOperator.VODAFONE_NL;
    }

    private static boolean isVerizon(String imsi) {
        return MobileNetworkOperator.fromImsi(imsi) == MobileNetworkOperator.VERIZON;
    }

    /**
     * Failure with code 40051 and detail 0, used for I/O, parse and security errors.
     */
    private void reportGenericFailure() {
        reportFailure(40051, 0);
    }

    /**
     * With a valid config, the old one is kept and the event carries 40050 with the failure code
     * as detail; otherwise it carries the code and info given. Example: reportFailure(40103, 503)
     * with a valid config sends 40050 to the listener. The failure callbacks always receive
     * eventCode, here 40103.
     */
    private void reportFailure(int eventCode, int eventInfo) {
        ImsEvent event = null;
        if (config != null && config.isValid()) {
            Log.w(logTag, "RCS configuration update failed, re-using old config");
            event = createEvent(40050, eventCode);
        } else {
            event = createEvent(eventCode, eventInfo);
        }

        stateListener.onImsEvent(event.getEventCode());
        Analytics.logJibeEvent("provisioning_finished_error", event);
        EventBus.getInstance().post(event);
        RemoteAuthenticationCallbackRegistry.getInstance().invokeFailureCallbacks(eventCode);
    }

    /**
     * The override file wins over the network. Off Wi-Fi, network authentication is tried first,
     * via the enrichment URL when one is set or else the config URL. Wi-Fi, a 511 response or a
     * failed enrichment authentication leads to the token or OTP flow in fetchConfigFromUrl.
     */
    private RcsConfiguration fetchConfiguration(RcsConfiguration currentConfig) throws IOException, RcsException, CharacteristicValidationException {
        if (hasOverrideFile()) {
            return loadOverrideConfig();
        }

        String configUrl = ProvisioningHttp.getConfigUrl(context);

        if (!NetworkUtil.isWifiConnected(context)) {
            Analytics.logEventWithNetworkInfo(context, "provisioning_initial_http_request");
            String enrichmentUrl = ProvisioningHttp.getEnrichmentUrl(context);
            boolean enrichUrl = !TextUtils.isEmpty(enrichmentUrl);
            HttpURLConnection conn;
            if (enrichUrl) {
                conn = ProvisioningHttp.openConnection(enrichmentUrl);
            } else {
                conn = ProvisioningHttp.openConnection(configUrl);
            }
            // The cookie from the first response is kept and persisted even when the flow falls
            // back, so later OTP requests reuse that session.
            cookie = ProvisioningHttp.extractCookie(conn);
            persistCookie();
            // HTTP 511, Network Authentication Required, means the network did not identify the
            // subscriber, so the token or OTP flow takes over.
            if (isNetworkAuthRequired(conn)) {
                return fetchConfigFromUrl(configUrl, currentConfig);
            }

            if (enrichUrl) {
                // authenticate with enrichment url, falling back to the token/otp/signup flow
                try {
                    ProvisioningHttp.authenticate(conn);
                } catch (Exception e) {
                    Log.w(logTag, "Unable to authenticate user via the network using enrichment url", e);
                    return fetchConfigFromUrl(configUrl, currentConfig);
                }
            } else {
                // authenticate with config url which we already have connection open for.
                ProvisioningHttp.authenticate(conn);
            }
            Analytics.logEvent("provisioning_network_authenticated_request");
            // The second request sends the signed query URL with the cookie; its body is parsed as
            // the new configuration.
            String queryUrl = buildQueryUrl(configUrl, currentConfig);
            conn = ProvisioningHttp.openConnection(queryUrl, cookie);
            if (isNetworkAuthRequired(conn)) {
                return fetchConfigFromUrl(configUrl, currentConfig);
            }
            ProvisioningHttp.authenticate(conn);

            return ConfigStore.parse(conn.getInputStream());
        } else {
            return fetchConfigFromUrl(configUrl, currentConfig);
        }
    }

    private RcsConfiguration loadOverrideConfig() throws IOException, CharacteristicValidationException {
        // Same path that hasOverrideFile checks, inside the app's private files directory.
        File fileSD = new File(context.getFilesDir(), "override_rcs_config_doc.txt");
        return ConfigStore.parse(new FileInputStream(fileSD));
    }

    private boolean hasOverrideFile() {
        File fileSD = new File(context.getFilesDir(), "override_rcs_config_doc.txt");
        return fileSD.exists();
    }

    /**
     * getResponseCode sends the request if it has not been sent yet, so this call can throw
     * IOException.
     */
    private static boolean isNetworkAuthRequired(HttpURLConnection conn) throws IOException {
        return conn.getResponseCode() == 511;
    }

    /**
     * Returns null whenever this call gets no configuration: signup launched, SMS not allowed yet,
     * or OTP SMS sent with no configuration in the response.
     */
    private RcsConfiguration fetchConfigFromUrl(String configUrl, RcsConfiguration currentConfig) throws IOException, RcsException, CharacteristicValidationException {
        RcsConfiguration newConfig = null;

        if (config.usesToken()) {
            // Directly use provisioning config url to fetch using token
            newConfig =  fetchWithToken(configUrl, currentConfig);
        } else {
            boolean canRequestOtpSms = true;

            // Clearing MSISDN here makes hasMsisdn false, so the branch below launches signup
            // instead of requesting an SMS.
            if (needsSmsVerification()) {
                // Clearing local MSISDN and country triggers signup
                SdkState sdkState = SdkState.getInstance();
                sdkState.setMsisdn("");
                sdkState.resetCountry(null);
            }

            if (!hasMsisdn()) {
                launchSignup();
                canRequestOtpSms = false;
            } else if (!canRequestSms()) {
                canRequestOtpSms = false;
            }

            if (canRequestOtpSms) {
                // Set before the request so that an SMS arriving while it is in progress is
                // accepted by smsListener.
                otpPending = true;
                newConfig = sendOtpSms(configUrl, currentConfig, SdkState.getInstance().getMsisdn());
            }
        }

        return newConfig;
    }

    /**
     * Requires SIM state 5 and at least smsRetryIntervalNanos since the last request. Example: a
     * request 120 s ago gives elapsed 120e9 < 300e9, so false; after 301 s it is true.
     */
    private boolean canRequestSms() {
        TelephonyManager tMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tMgr.getSimState() != 5) { // TelephonyManager.SIM_STATE_READY
            return false;
        }
        long now = System.nanoTime();
        long elapsed = now - lastSmsRequestNanos;
        if (elapsed < smsRetryIntervalNanos) {
            return false;
        }
        return true;
    }

    /**
     * Forces signup when the phone type is neither GSM (1) nor CDMA (2), when there is no ICC
     * card, or after too many OTP attempts.
     */
    private boolean needsSmsVerification() {
        TelephonyManager tMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int phoneType = tMgr.getPhoneType();

        // neither a CDMA nor a GSM phone
        if (phoneType != 2 && phoneType != 1) {
            return true;
        }
        if (!tMgr.hasIccCard()) {
            return true;
        }
        // Example: after ten OTP SMS requests that each returned no configuration, otpAttempts is
        // 10, so the next fetch clears MSISDN and launches signup.
        final int maxAttempts = 10;
        if (otpAttempts >= maxAttempts) {
            return true;
        }

        return false;
    }

    /**
     * Requests an OTP SMS for the given MSISDN.
     *
     * @return true if no configuration was returned and the OTP SMS is awaited
     */
    public boolean requestOtpSms(String msisdn) throws IOException, RcsException, GeneralSecurityException {
        // Uses the stored configuration as the baseline for the URL parameters; a configuration in
        // the direct response goes through applyConfiguration like a normal fetch.
        String configUrl = ProvisioningHttp.getConfigUrl(context);

        RcsConfiguration currentConfig = configStore.load();
        RcsConfiguration newConfig = sendOtpSms(configUrl, currentConfig, msisdn);

        if (newConfig == null) {
            return true;
        }

        applyConfiguration(newConfig, currentConfig);

        return false;
    }

    /**
     * Sends the signed OTP request with the current cookie. If the response parses to a
     * configuration, it is returned at once, and the attempt counter and timestamp stay unchanged.
     */
    private RcsConfiguration sendOtpSms(String configUrl, RcsConfiguration currentConfig, String msisdn) throws IOException, RcsException {
        Analytics.logEventWithNetworkInfo(context, "provisioning_send_otp_sms_request");
        String otpUrl = buildOtpUrl(configUrl, currentConfig, msisdn);
        HttpURLConnection conn = ProvisioningHttp.openConnection(otpUrl, cookie);
        ProvisioningHttp.authenticate(conn);
        Analytics.logEvent("otp_sms_requested");
        // Any parse failure counts as no configuration, so the flow continues to cookie handling
        // and records the attempt.
        try {
            RcsConfiguration newConfig = ConfigStore.parse(conn.getInputStream());

            if (newConfig != null) {
                return newConfig;
            }
        } catch (Exception e) {
            // Ignore, the response need not contain a configuration
        }

        // Only a non-null cookie replaces the kept one, so a response without a cookie keeps the
        // session from the first request.
        BasicClientCookie tmpCookie = ProvisioningHttp.extractCookie(conn);
        if (tmpCookie != null) {
            cookie = tmpCookie;
            persistCookie();
        }

        otpAttempts++;
        lastSmsRequestNanos = System.nanoTime();
        return null;
    }

    /**
     * Token flow: the token and MSISDN go in the OTP-style URL. A 511 response drops the token and
     * falls back to the OTP or signup flow.
     */
    private RcsConfiguration fetchWithToken(String configUrl, RcsConfiguration currentConfig) throws IOException, RcsException, CharacteristicValidationException {
        RcsConfiguration newConfig = null;
        String msisdn = SdkState.getInstance().getMsisdn();
        Analytics.logEventWithNetworkInfo(context, "provisioning_token_authenticated_request");

        String otpUrl = buildOtpUrl(configUrl, currentConfig, msisdn);
        HttpURLConnection conn = ProvisioningHttp.openConnection(otpUrl); // open withOUT cookie
        if (isNetworkAuthRequired(conn)) {
            // Network authentication is required, use the default flow to fetch the configuration
            clearToken(currentConfig);
            newConfig = fetchConfigFromUrl(configUrl, currentConfig);
        } else {
            ProvisioningHttp.authenticate(conn);
            newConfig = ConfigStore.parse(conn.getInputStream());
        }

        return newConfig;
    }

    private static void clearToken(RcsConfiguration currentConfig) {
        currentConfig.setToken("", 0);
    }

    /**
     * A null cookie is skipped, so it never overwrites a cookie already stored in SdkState.
     */
    private void persistCookie() {
        if (cookie == null) {
            return;
        }

        SdkState.getInstance().setCookie(cookie);
    }

    /**
     * Restore cookie from persistent storage 
     */
    private void ensureCookie() {
        // Fills the cookie only when empty, so a cookie obtained in this process takes precedence
        // over the stored one.
        if (cookie == null) {
            cookie = SdkState.getInstance().getCookie();
        }
    }

    private void launchSignup() {
        Analytics.logEvent("provisioning_launch_signup_flow");
        SignupLauncher.launch(context);
    }

    private static boolean hasMsisdn() {
        // Reads SdkState, where checkSimChange and needsSmsVerification clear the MSISDN and
        // applyImsSettings sets it.
        return !TextUtils.isEmpty(SdkState.getInstance().getMsisdn());
    }

    /**
     * Requires a loaded config; a save failure is only logged, and the in-memory config stays
     * invalidated.
     */
    public void invalidateConfig() {
        config.invalidate();
        try {
            configStore.save(config);
        } catch (Exception e) {
            Log.e(logTag, "Failed to invalidate configuration: [" + e.getMessage() + "]");
        }
    }

    /**
     * Sets version and version state to -1 and saves; save errors are logged and not propagated.
     */
    private void disableConfig() {
        config.setVersion(-1);
        config.setVersionState(-1);
        try {
            configStore.save(config);
        } catch (IOException e) {
            Log.e(logTag, "Failed to disable configuration: [" + e.getMessage() + "]");
        } catch (GeneralSecurityException e) {
            Log.e(logTag, "Failed to disable configuration: [" + e.getMessage() + "]");
        }
    }

    /**
     * Saves config unchanged, logging and swallowing I/O and security errors.
     */
    private void persistConfig() {
        try {
            configStore.save(config);
        } catch (IOException e) {
            Log.e(logTag, "Failed to persist configuration: [" + e.getMessage() + "]");
        } catch (GeneralSecurityException e) {
            Log.e(logTag, "Failed to persist configuration: [" + e.getMessage() + "]");
        }
    }

    /**
     * Completes the waiting-for-confirmation outcome of applyConfiguration. Success callbacks and
     * notifySuccess run even when saving fails.
     */
    public void acceptConfig() {
        config.markApplied();
        try {
            configStore.save(config);
        } catch (Exception e) {
            Log.w(logTag, "Unable to persist config after user accept!");
        }
        RemoteAuthenticationCallbackRegistry.getInstance().invokeSuccessCallbacks();

        notifySuccess();
    }

    private void notifySuccess() {
        Analytics.logEvent("provisioning_finished_success");
        stateListener.onImsEvent(configSuccessEvent.getEventCode());
        EventBus.getInstance().post(configSuccessEvent);
    }

    /**
     * Enabling persists as is, while disabling also resets version and version state through
     * disableConfig. Both directions are reported through notifyFailure.
     */
    public void toggleConfigState() {
        if (!config.isEnabled()) {
            config.enable();
            persistConfig();
            notifyFailure(enableEvent);
        } else {
            config.disable();
            disableConfig();
            notifyFailure(disableEvent);
        }
    }

    /**
     * The failure callbacks always get the fixed code 101, whatever event is passed; the listener
     * and the bus get the event's own code.
     */
    private void notifyFailure(ImsEvent event) {
        RemoteAuthenticationCallbackRegistry.getInstance().invokeFailureCallbacks(101);
        stateListener.onImsEvent(event.getEventCode());
        Analytics.logJibeEvent("provisioning_finished_error", event);
        EventBus.getInstance().post(event);
    }

    /**
     * Cancels a pending retry, then interrupts the worker and waits for it to end. If the wait is
     * interrupted it returns at once, leaving worker set and the SMS listener registered.
     */
    public void stop() {
        if (scheduledTimeout != null) {
            scheduledTimeout.cancel(true);
        }

        if (worker != null) {
            worker.interrupt();

            try {
                worker.join();
            } catch (InterruptedException e) {
                return;
            }

            worker = null;
        }

        RcsDataSmsReceiver.getInstance().unregister(smsListener);
    }

    /**
     * Synchronized on this provisioner, like start and scheduleRetry, so checking and setting
     * worker or scheduledTimeout do not interleave there.
     */
    private synchronized boolean isRunning() {
        if (worker != null && worker.isAlive()) {
            return true;
        }
        // Provisioning may be scheduled to run at a later time
        if (scheduledTimeout != null && !scheduledTimeout.isDone()) {
            return true;
        }

        return false;
    }

    /**
     * Starts a provisioning run only when no worker is alive and no retry is pending; otherwise
     * the call is ignored.
     */
    public synchronized void start() {
        if (isRunning()) {
            return;
        }

        worker = new SafeThread(new ProvisionTask());
        worker.start();
    }

    /**
     * Same running check as start; the SMS contents are passed to provisionWithOtp as the OTP.
     */
    public void startOtpProvisioning(String contents) {
        if (isRunning()) {
            return;
        }

        worker = new SafeThread(new OtpTask(contents));
        worker.start();
    }

    /**
     * Only the base device and client parameters, signed by ProvisioningHttp.
     */
    private String buildQueryUrl(String configUrl, RcsConfiguration currentConfig) throws IOException {
        Uri.Builder builder = buildBaseUri(configUrl, currentConfig);
        String signedUrl = ProvisioningHttp.signUrl(builder.build().toString());
        return signedUrl;
    }

    /**
     * Adds msisdn only when non-empty and always adds Token, empty when there is no config.
     * SMS_port gets a fixed port when a subscriber is present and OTP via text is off, otherwise
     * 0.
     */
    private String buildOtpUrl(String configUrl, RcsConfiguration currentConfig, String msisdn) throws IOException {
        Uri.Builder builder = buildBaseUri(configUrl, currentConfig);
        if (!TextUtils.isEmpty(msisdn)) {
            builder.appendQueryParameter("msisdn", msisdn);
        }
        builder.appendQueryParameter("Token", getToken(currentConfig));
        if (PhoneUtils.hasSubscriber(context) && !SdkConfig.getOtpSmsViaText()) {
            builder.appendQueryParameter("SMS_port", "37273");
        } else {
            builder.appendQueryParameter("SMS_port", "0");
        }

        String signedUrl = ProvisioningHttp.signUrl(builder.build().toString());

        return signedUrl;
    }

    /**
     * vers is added only with a current config, and IMSI and IMEI only when non-empty. Terminal,
     * client and profile parameters are always added, in this fixed order.
     */
    private Uri.Builder buildBaseUri(String configUrl, RcsConfiguration currentConfig) {
        Uri uri = Uri.parse(configUrl);
        Uri.Builder builder = uri.buildUpon();
        if (currentConfig != null) {
            builder.appendQueryParameter("vers", Integer.toString(currentConfig.getVersion()));
        }
        SdkState sdkState = SdkState.getInstance();
        String imsi =  sdkState.getImsi();
        if(!TextUtils.isEmpty(imsi)) {
            builder.appendQueryParameter("IMSI", imsi);
        }

        String imei = PhoneUtils.getDeviceId(context);
        if(!TextUtils.isEmpty(imei)) {
            builder.appendQueryParameter("IMEI", imei);
        }
        builder.appendQueryParameter("terminal_model", Build.MODEL);
        builder.appendQueryParameter("terminal_vendor", Build.MANUFACTURER);
        builder.appendQueryParameter("terminal_sw_version", Build.VERSION.RELEASE);
        builder.appendQueryParameter("client_vendor", "ExampleVendor");
        builder.appendQueryParameter("client_version", SdkConfig.getClientVersion());
        builder.appendQueryParameter("rcs_profile", "joyn_blackbird");
        builder.appendQueryParameter("rcs_version", "5.1B");
        return builder;
    }

    /**
     * The OTP request carries only the config URL plus the SMS contents as OTP, with no device or
     * version parameters, and is then signed.
     */
    private static String buildOtpRequestUrl(String configUrl, String contents) throws IOException {
        Uri uri = Uri.parse(configUrl);
        Uri.Builder builder = uri.buildUpon();
        builder.appendQueryParameter("OTP", contents);
        String signedUrl = ProvisioningHttp.signUrl(builder.build().toString());
        return signedUrl;
    }

    /**
     * No config gives an empty token value.
     */
    private static String getToken(RcsConfiguration currentConfig) {
        return currentConfig == null ? "" : currentConfig.getTokenHolder().getValue();
    }

    /**
     * Returns null unless config is loaded and valid, so callers never see an invalid
     * configuration.
     */
    public RcsConfiguration getConfig() {
        if (isConfigAvailable()) {
            return config;
        }
        return null;
    }

    public boolean isConfigAvailable() {
        return config != null && config.isValid();
    }

    /**
     * Null config always needs provisioning and a config that forbids updates never does;
     * otherwise the result is isCurrent.
     */
    public boolean needsReprovisioning() {
        if (config == null) {
            return true;
        }
        if (!config.isUpdateAllowed()) {
            return false;
        }

        return config.isCurrent();
    }

    /**
     * Applies the configuration to global state: operator and defaults first, then URI format,
     * domain, client API state, country and MSISDN. needSignup is read before the MSISDN is
     * overwritten, so signup launches only if it was incomplete before this call.
     */
    private void applyImsSettings(RcsConfiguration config) {
        config.getImsConfig();
        ImsConfiguration.initOperator();
        config.getImsConfig();
        ImsConfiguration.initDefaults();
        // PhoneUtils is enabled only when the configured URI format is TelURI.
        boolean isTelUriEnabled = config.getImsConfig().getUriFormat() == UriFormat.TelURI;
        PhoneUtils.setEnabled(isTelUriEnabled);
        ImsDomainProfile.initialize(config.getImsConfig().getDomain());
        config.getDomainProfile().setDomain(ImsDomainProfile.getInstance().getDomain());
        updateRpgState(config.getJibeConfiguration());

        // The same normalized value feeds the country lookup and is stored in SdkState as the
        // MSISDN.
        String normalizedPhoneNumber = KeepAliveUtils.normalizeCountry(config.getImsConfig().getCountryCode());
        Country countryInfo = PhoneUtils.getCountryForNumber(normalizedPhoneNumber);
        PhoneUtils.setCountry(countryInfo);
        SdkState.getInstance().setCountry(countryInfo);
        boolean needSignup = !SdkState.getInstance().isSignupComplete();
        SdkState.getInstance().setMsisdn(normalizedPhoneNumber);
        if (needSignup) {
            SignupLauncher.launchAfterSetup(context);
        }
    }

    /**
     * Updates the client API only when both id and token are non-empty. Example: id "42" and
     * 123456 ms give the timestamp "1234" and a URL ending "/rpg/mcomet/1234/42".
     */
    private static void updateRpgState(JibeConfiguration jibeConfig) {
        JibeApi api = JibeApi.getInstance();
        String clientId = jibeConfig.getId();
        String clientToken = jibeConfig.getToken();

        if (TextUtils.isEmpty(clientId) || TextUtils.isEmpty(clientToken)) {
            // Nothing to update without client id and token
            return;
        }
        try {
            long cId = Long.valueOf(clientId);
            String clientTimestamp = String.valueOf(System.currentTimeMillis() / 100);
            String rpgUrl = api.getBaseUrl() + "/rpg/mcomet/" + clientTimestamp + "/" + cId;

            api.setClientId(cId);
            api.setClientToken(clientToken);
            api.setRpgUrl(rpgUrl);
        } catch (Exception e) {
            Log.w(logTag, "Unable to update RPG client state: " + e.getMessage(), e);
        }
    }

    /**
     * Shared error handling for worker tasks: RcsException is reported and may be retried, and any
     * other exception is reported as a generic failure.
     */
    private abstract class BaseTask implements Runnable {

        @Override 
        public void run(){
            try{
                execute();
            } catch (RcsException e) {
                // Reported through reportFailure with the exception's code and info; for 40104 the
                // info is also the retry delay in seconds.
                Log.e(logTag, "Error [" + e + "] - Event [" + e.getEventCode() + "] - Info [" + e.getInfo() + "]");
                reportFailure(e.getEventCode(), e.getInfo());
                // For this event code the task is run again after the given delay
                if (isRetryCode(e)) {
                    scheduleRetry(e.getInfo());
                }
            } catch (Exception e) {
                // Only the listener and the bus hear 40051 here; the remote authentication
                // callbacks are not invoked.
                Log.e(logTag, "Exception [" + e.getMessage() + "] occured", e);
                stateListener.onImsEvent(40051);
                EventBus.getInstance().post(createEventByCode(40051));
            }
        }

        private boolean isRetryCode(RcsException e) {
            return e.getEventCode() == 40104;
        }

        protected abstract void execute() throws RcsException ;

        /**
         * Schedules a rerun of this same task only when it is executing on the thread stored in
         * worker, checked under the provisioner lock.
         */
        private void scheduleRetry(long delay) {
            synchronized (RcsProvisioner.this) {
                // Only the worker thread itself may schedule a retry
                if (worker != Thread.currentThread()) {
                    return;
                }
                scheduledTimeout = TaskScheduler.schedule(this, delay, TimeUnit.SECONDS);
            }
        }
    }

    /**
     * Runs the full provisioning flow on the worker thread.
     */
    private final class ProvisionTask extends BaseTask {

        @Override
        protected void execute() throws RcsException {
            runProvisioning();
        }
    };

    /**
     * Holds the received SMS contents for provisionWithOtp.
     */
    private final class OtpTask extends BaseTask {

        private String otpCode;

        public OtpTask(String contents) {
            otpCode = contents;
        }

        @Override
        protected void execute() throws RcsException {
            provisionWithOtp(otpCode);
        }
    };

    /**
     * Checks the network, then sends the OTP with the restored cookie, parses the response and
     * applies it against the stored configuration. Checked errors are reported as in
     * runProvisioning, and otpAttempts is reset only after applyConfiguration returns normally.
     */
    public void provisionWithOtp(String contents) throws RcsException {
        Analytics.startSession(context);
        if (!NetworkUtil.isNetworkAvailable(context)) {
            Log.e(logTag, "No network available, aborting provisioning");
            reportFailure(40051, 104);
            return;    
        }
        try {
            String url = ProvisioningHttp.getConfigUrl(context);
            String otpUrl = buildOtpRequestUrl(url, contents);
            Analytics.logEvent("provisioning_otp_authenticated_request");
            // Restored before the request so that the OTP is sent in the session that the SMS
            // request opened, even after a process restart.
            ensureCookie();
            HttpURLConnection conn = ProvisioningHttp.openConnection(otpUrl, cookie);
            ProvisioningHttp.authenticate(conn);
            RcsConfiguration newConfig = ConfigStore.parse(conn.getInputStream());
            // Loaded after parsing and used as the baseline for isUpdateRequired and version-only
            // updates.
            RcsConfiguration currentConfig = configStore.load();
            applyConfiguration(newConfig, currentConfig);
            otpAttempts = 0; 
        } catch (HttpResponseException e) {
            Log.e(logTag, "Http Error [" + e + "]");
            Analytics.logException(context, "provisioning_exception", e);
            reportFailure(40103, e.getStatusCode());
        } catch (IOException e) {
            Log.e(logTag, "IO Error [" + e + "]");
            Analytics.logException(context, "provisioning_exception", e);
            reportGenericFailure();
        } catch (CharacteristicValidationException e) {
            Log.e(logTag, "Unable to parse configuration: " + e.getMessage(), e);
            Analytics.logException(context, "provisioning_exception", e);
            reportGenericFailure();
        } catch (GeneralSecurityException e) {
            Log.e(logTag, "General security exception: " + e.getMessage(), e);
            Analytics.logException(context, "provisioning_exception", e);
            reportGenericFailure();
        } finally {
            Analytics.endSession(context);
        }
    }
}
