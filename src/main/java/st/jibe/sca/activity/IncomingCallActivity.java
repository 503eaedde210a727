/*
 * Shows a ringing incoming-call screen over the lock screen for one call session. The user can
 * accept, which opens CallActivity, or decline, which rejects the session through the call
 * service. The screen also closes itself when the session reaches event code 50003. onCreate sets
 * things up only when the application reports ready: it reads the session id, user id and media
 * type from the launching intent, starts ringing, and adds an event listener. When that listener
 * connects, it subscribes to event type 5 and runs a one-off history-store check on the network
 * executor. Both that check and live events post message 11, and dispatchMessage handles it by
 * re-enabling the keyguard and finishing. If the user leaves the screen, ringing stops and an
 * ongoing notification is posted that reopens this activity with the same extras.
 */
package st.jibe.sca.activity;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import st.jibe.sca.R;
import st.jibe.sca.app.AppServices;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.common.data.listeners.JibeEventListener;
import st.jibe.sca.jsc.dataprovider.ContactPhotoLoader;
import st.jibe.sca.jsc.dataprovider.history.model.CommunicationItem;
import st.jibe.sca.manager.CallAudioManager;
import st.jibe.sca.manager.JibeEventManager;
import st.jibe.sca.util.Analytics;
import st.jibe.sca.util.contact.ContactInfo;
import st.jibe.sca.util.notification.OngoingCallNotifier;
import st.jibe.sdk.client.JibeServiceException;
import st.jibe.sdk.client.call.CallService;
import st.jibe.sdk.client.events.Event;
import st.jibe.sdk.client.events.EventService;

public class IncomingCallActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Used both as the log tag and as the name of the keyguard lock.
     */
    private static final String LOG_TAG = IncomingCallActivity.class.getCanonicalName();

    private TextView callerNameView;
    private TextView callerNumberView;
    private ImageView callerImageView;
    private ImageView videoIcon;

    private String userId;
    /**
     * Defaults to 0 when the launching intent lacks the extra. Events are matched against this
     * value.
     */
    private long sessionId;
    /**
     * Created in disableKeyguard whether or not the keyguard was actually disabled, so the later
     * reenableKeyguard calls always have an object to act on.
     */
    private KeyguardManager.KeyguardLock keyguardLock;
    private CallActivity.CallType callType;
    private CallService callService;
    
    /**
     * Fetched at construction, before onCreate checks whether the application is ready.
     */
    private JibeEventManager eventManager = JibeApplication.getInstance().getEventManager();

    final IntentFilter screenOffFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
    /**
     * Registered in onCreate and unregistered in onDestroy, both only under the same readiness
     * check, so the two calls stay paired.
     */
    final BroadcastReceiver screenOffReceiver = new ScreenOffReceiver();

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        JibeApplication application = JibeApplication.getInstance();

        // When the application is not ready, nothing is set up and the screen stays empty.
        if(application.isReady()) {
            disableKeyguard();

            // These flags let the window appear over the lock screen, wake the display, and keep
            // it on while ringing.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            registerReceiver(screenOffReceiver, screenOffFilter);
            setContentView(R.layout.incoming_call);
            callService = AppServices.getInstance().getCallService();
            // Must run before the contact lookup and initViews, because both depend on userId and
            // callType.
            readIntentExtras();
            // Routes the hardware volume keys to the ring stream while this screen has focus.
            setVolumeControlStream(AudioManager.STREAM_RING);
            long contactId = ContactInfo.lookup(userId).getId();
            CallAudioManager.getInstance().startRinging(contactId);
            // Only registers locally here; the call-event subscription happens once the event
            // manager reports it is connected.
            eventManager.addListener(eventListener);
            initViews();
        }
    }
    
    private void checkCallStatus()
    {
        // The history-store query runs on the network executor. Closing the screen is handed back
        // through message 11 instead of calling finish here.
        JibeApplication.getInstance().getNetworkExecutor().execute(new Runnable() {
            @Override
            public final void run() {
                CommunicationItem callItem = JibeApplication.getInstance().getHistoryStore().getFirstVCardForSession(sessionId);
                // Same handling as notifyEvent for code 50003, applied to the stored state of the
                // session's first history item.
                if (callItem != null && callItem.getState() == 50003) {
                    JibeApplication.setJoynChecked(false);
                    CallAudioManager.getInstance().stopRinging();
                    postEmptyMessage(11);
                }
            }           
        });
    } 
    
    private void rejectCall()
    {
        // A failed rejection is only logged and reported; onClick finishes the activity without
        // waiting for this task.
        JibeApplication.getInstance().getNetworkExecutor().execute(new Runnable() {
            @Override
            public final void run() {

                try {
                    callService.rejectCall(sessionId);
                } catch (JibeServiceException e) {
                    Log.w(LOG_TAG, " Exception while rejecting call", e);
                    Analytics.logException(e);
                }
            }
        });  
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-inflates the layout for the new configuration and rebinds every view. callType and
        // userId survive because they are fields.
        setContentView(R.layout.incoming_call);
        initViews();
    }

    private void disableKeyguard() {
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        keyguardLock = keyguardManager.newKeyguardLock(LOG_TAG);

        // Disables the keyguard only when input is currently restricted by it.
        if(keyguardManager.inKeyguardRestrictedInputMode()) {
            keyguardLock.disableKeyguard();
        }
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        sessionId = intent.getLongExtra("jibe.intent.extra.sessionid", 0L);
        userId = intent.getStringExtra("jibe.intent.extra.userId");
        // A missing media extra reads as 0, which setCallType treats as a voice call.
        setCallType(intent.getIntExtra("jibe.intent.extra.mediaInfo", 0));
    }

    private void setCallType(int mediaType) {
        // 15 maps to VIDEO and 3 to VOIP. Any other value, for example 7, logs a warning and also
        // becomes VOIP.
        if (mediaType == 15) {
            callType = CallActivity.CallType.VIDEO;
        } else if (mediaType == 3) {
            callType = CallActivity.CallType.VOIP;
        } else {
            Log.w(LOG_TAG, "Media info " + mediaType + " not currently handled, defaulting to voip call");
            callType = CallActivity.CallType.VOIP;
        }
    }

    private void initViews() {
        callerNameView = (TextView) findViewById(R.id.incoming_caller_name);
        callerNumberView = (TextView) findViewById(R.id.incoming_caller_number);
        videoIcon = (ImageView) findViewById(R.id.incoming_video_call_icon);
        callerImageView = (ImageView) findViewById(R.id.incoming_caller_image);

        View acceptView = findViewById(R.id.incoming_voip_call_accept);

        // Video calls replace the heading text and show the video icon. Voice calls keep the
        // layout defaults.
        if (callType == CallActivity.CallType.VIDEO) {
            Analytics.logEvent("calling_incoming_video_call");
            TextView callText = (TextView) findViewById(R.id.incoming_call_text);
            callText.setText(R.string.incoming_video_call);
            videoIcon.setVisibility(View.VISIBLE);
        } else {
            // incoming VoIP call
            Analytics.logEvent("calling_incoming_voip_call");
        }

        acceptView.setOnClickListener(this);
        findViewById(R.id.incoming_call_decline).setOnClickListener(this);

        ContactInfo ci = ContactInfo.lookup(userId);

        callerNameView.setText(ci.getName());
        callerNumberView.setText(ci.getNumber());

        loadCallerImage(ci);
    }

    private void loadCallerImage(ContactInfo ci) {
        ContactPhotoLoader.getInstance().loadIncomingCall(this, ci, callerImageView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is set by onUserLeaveHint when the notification is posted, so returning here
        // cancels that notification once and clears the flag.
        if (JibeApplication.isJoynChecked()) {
            OngoingCallNotifier.getInstance().cancel();
            JibeApplication.setJoynChecked(false);
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (JibeApplication.getInstance().isReady()) {
            unsubscribeEvents();
            unregisterReceiver(screenOffReceiver);
        }

    }
    private void unsubscribeEvents() {
        // The local listener is removed first. The remote unsubscribe is attempted only while the
        // event manager is connected, because it needs the event service.
        eventManager.removeListener(eventListener);
        if (eventManager.isConnected()) {
            EventService eventService = eventManager.getEventService();
            try {
                eventService.unsubscribe(5, eventListener);
            } catch (JibeServiceException e) {
                Log.w(LOG_TAG, "Failed to unsubscribe from call events:", e);
                Analytics.logException(e);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Skipped while finishing, so a call already accepted or declined does not produce a
        // notification.
        if (!isFinishing()) {
            JibeApplication.setJoynChecked(true);
            CallAudioManager.getInstance().stopRinging();
            showIncomingNotification();
        }
    }
    
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
       
        // Any volume key silences the ringer and consumes the event, so the ring volume itself is
        // not changed.
        if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP
                || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN
                || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_MUTE) {
            CallAudioManager.getInstance().stopRinging();
            return true;
        } else {
            // Back returns false without reaching super, so it does not dismiss the incoming call.
            // Other keys get the default handling.
            return keyCode != KeyEvent.KEYCODE_BACK && super.onKeyDown(keyCode, event);
        }
    }

    private void showIncomingNotification() {
        // Reuses the launching intent so the notification carries the same extras.
        // FLAG_ACTIVITY_SINGLE_TOP delivers it to an instance already on top instead of creating a
        // new one.
        Intent intent = getIntent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("jibe.intent.extra.userId", userId);
        intent.putExtra("jibe.isIncomingCall", true);
        intent.putExtra("jibe.intent.extra.sessionid", sessionId);
        intent.putExtra(CallActivity.EXTRA_CALL_TYPE, callType);

        ContactInfo ci = ContactInfo.lookup(userId);
        String title = ci.getName();
        String text = (callType == CallActivity.CallType.VIDEO)
                ? getString(R.string.incoming_video_call)
                : getString(R.string.incoming_call);

        OngoingCallNotifier.getInstance().show(title, text, intent);
    }

    /**
     * Static, so it holds no reference to the activity; it only silences the ringer when the
     * screen turns off.
     */
    private static final class ScreenOffReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(TextUtils.equals(action, Intent.ACTION_SCREEN_OFF)) {
                CallAudioManager.getInstance().stopRinging();
            }
        }
    }

    private void startCallActivity() {
        Intent intent = new Intent(this, CallActivity.class);
        intent.putExtra("jibe.isIncomingCall", true);
        intent.putExtra("jibe.intent.extra.userId", userId);
        intent.putExtra("jibe.intent.extra.sessionid", sessionId);
        intent.putExtra(CallActivity.EXTRA_CALL_TYPE, callType);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
     
        // Both buttons stop ringing before acting. The activity finishes after the switch in
        // either case.
        switch(v.getId()) {
            case R.id.incoming_voip_call_accept:
                CallAudioManager.getInstance().stopRinging();
                if (callType == CallActivity.CallType.VIDEO) {
                    Analytics.logEvent("calling_accept_incoming_video_call");
                    Analytics.leaveBreadcrumb("IncomingCallActivity - accept video call");
                } else {
                    // incoming VoIP call
                    Analytics.logEvent("calling_accept_incoming_voip_call");
                    Analytics.leaveBreadcrumb("IncomingCallActivity - accept VoIP call");
                }
                startCallActivity();
                break;

            case R.id.incoming_call_decline:
                CallAudioManager.getInstance().stopRinging();
                rejectCall();
                // Only the decline path restores the keyguard here; accepting hands the session
                // over to CallActivity.
                keyguardLock.reenableKeyguard();
                break;
        }

        finish();
    }

    @Override
    public final void dispatchMessage(Message msg) {
        // Only message 11 is acted on; any other message is ignored.
        switch (msg.what) {
            case 11:
                keyguardLock.reenableKeyguard();
                finish();
                break;
        }
    }
    
    private JibeEventListener eventListener = new JibeEventListener() {
        @Override
        public final void onJibeEventManagerConnected() {
           
            try {
                // The history check starts only after a successful subscription. If subscribing
                // throws, the check is skipped.
                eventManager.getEventService().subscribe(5, this);
                checkCallStatus();
            } catch (JibeServiceException e) {
                Log.w(LOG_TAG, "Could not subscribe to call events", e);
                Analytics.logException(e);
            }
        }

        @Override
        public final void notifyEvent(Event event) throws RemoteException {
            // Events from other sessions are ignored. Every event for this session is written to
            // the history store before its code is examined.
            if (event.getSource() == sessionId) {
                JibeApplication.getInstance().getHistoryStore().updateCallState(event.getSource(), event.getEventCode(), event.getInfo());
   
                if (event.getEventCode() == 50003) {
                    JibeApplication.setJoynChecked(false);
                    CallAudioManager.getInstance().stopRinging();
                    postEmptyMessage(11);
                }
            }
        }
    };
}
