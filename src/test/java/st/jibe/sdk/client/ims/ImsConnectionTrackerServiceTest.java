/*
 * Exercises ImsConnectionTrackerService's bind and its failure path against a binder the test
 * hands to Robolectric's shadow application. registerEngineBinder ties the bind intent to a
 * component and binder. connect then starts the bind and runs the main looper, so the listener's
 * callbacks have fired before any assertion. The listener records each callback as a string in
 * heard.
 */
package st.jibe.sdk.client.ims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import st.jibe.sdk.client.JibeServiceException;
import st.jibe.sdk.client.JibeServiceListener;

/**
 * A client service binds by its Binder interface's name and calls through the binder it gets.
 * The engine service does not compile yet, so the binder is a Stub this test registers for the
 * intent the client binds with, as Android would deliver the engine's.
 */
@RunWith(RobolectricTestRunner.class)
public class ImsConnectionTrackerServiceTest {

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Filled from the main looper's callbacks, in order; each test reads only its first entry.
     */
    private final List<String> heard = new ArrayList<String>();

    private final JibeServiceListener listener = new JibeServiceListener() {
        @Override
        public void handleServiceConnected(String serviceName) {
            heard.add("connected " + serviceName);
        }

        @Override
        public void handleServiceDisconnected(String serviceName) {
            heard.add("disconnected " + serviceName);
        }

        @Override
        public void handleServiceConnectFailed(String serviceName, ConnectFailedReason reason) {
            heard.add("failed " + serviceName + " " + reason);
        }
    };

    private void registerEngineBinder(IBinder binder) {
        // The intent's action is the Binder interface's name and its package is the app's own.
        // Only a bind with an equal intent gets the registered binder.
        Intent intent = new Intent(IImsConnectionTracker.class.getName()).setPackage(application.getPackageName());
        Shadows.shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(application, "st.jibe.sdk.service.JibeService"), binder);
    }

    private ImsConnectionTrackerService connect() {
        ImsConnectionTrackerService service = new ImsConnectionTrackerService(application, listener);
        // True means the bind was accepted; whether it actually connected is only known once the
        // looper has run.
        assertTrue(service.connect());
        // The connect or failure callback is posted to the main looper. Without idling it, heard
        // stays empty and heard.get(0) throws.
        ShadowLooper.idleMainLooper();
        return service;
    }

    @Test
    public void boundServiceAnswersThroughTheEngineBinder() throws Exception {
        registerEngineBinder(new IImsConnectionTracker.Stub() {
            @Override
            public boolean isRegistered() {
                return true;
            }

            @Override
            public ImsRegistrationState getRegistrationState() {
                return new ImsRegistrationState(40100);
            }
        });

        ImsConnectionTrackerService service = connect();

        assertEquals("connected " + ImsConnectionTrackerService.class.getName(), heard.get(0));
        assertEquals(40100, service.getRegistrationState().getState());

        service.disconnect();
        assertFalse(service.isConnected());
        try {
            // After disconnect the service has no binder, so it throws JibeServiceException
            // instead of making the call.
            service.getRegistrationState();
            fail("a disconnected service must refuse calls");
        } catch (JibeServiceException expected) {
            // expected
        }
    }

    @Test
    public void refusedBindIsReportedAsConnectFailure() {
        // A null binder makes the bind fail, which the listener hears as INTERNAL_ERROR, and the
        // service stays disconnected.
        registerEngineBinder(null);

        ImsConnectionTrackerService service = connect();

        assertEquals("failed " + ImsConnectionTrackerService.class.getName() + " INTERNAL_ERROR", heard.get(0));
        assertFalse(service.isConnected());
    }
}
