/*
 * Checks that a client-side tracker service can connect to the engine service and read its
 * registration state through it. The test first grants the engine's permissions and makes the
 * ActivityManager report the current process under the engine's process name. It then creates the
 * engine service with Robolectric and registers the binder from onBind as the answer to
 * bindService for the tracker's intent. Finally the client connects, the main looper is run so the
 * connection callback arrives, and the state the client reads is compared with the engine's own.
 */
package st.jibe.sdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import st.jibe.sdk.client.JibeServiceListener;
import st.jibe.sdk.client.permissions.Permissions;
import st.jibe.sdk.client.ims.IImsConnectionTracker;
import st.jibe.sdk.client.ims.ImsConnectionTrackerService;
import st.jibe.sdk.sync.service.JibeApplication;

/**
 * The engine service starts, and a client service bound to the binder its own onBind hands out
 * answers through the engine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = JibeApplication.class)
public class JibeServiceTest {

    @Test
    public void clientServiceCallsThroughTheStartedEngine() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // As the user would on the device, every permission the engine asks for is granted
        Shadows.shadowOf(application).grantPermissions(Permissions.extendedPermissions);
        // The engine runs in its own process, named as the device names it
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                application.getPackageName() + ":jibe.sdk", android.os.Process.myPid(), null);
        // The process list holds only this entry, with this test's own pid, so any lookup of
        // running processes sees the engine's process name for the current process.
        Shadows.shadowOf((ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
        // create() runs the service's onCreate, so the engine is started before any client binds.
        JibeService engine = Robolectric.buildService(JibeService.class).create().get();
        // The same intent object goes to onBind and to the shadow, so the client's bindService for
        // a matching intent receives this binder.
        Intent intent = new Intent(IImsConnectionTracker.class.getName()).setPackage(application.getPackageName());
        IBinder binder = engine.onBind(intent);
        // onBind must hand out a binder for the tracker's interface name.
        assertNotNull(binder);
        Shadows.shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(application, JibeService.class), binder);

        // Records callbacks in order, so the check on its string form below also proves there was
        // exactly one callback.
        final List<String> heard = new ArrayList<String>();
        ImsConnectionTrackerService client = new ImsConnectionTrackerService(application, new JibeServiceListener() {
            @Override
            public void handleServiceConnected(String serviceName) {
                heard.add("connected");
            }

            @Override
            public void handleServiceDisconnected(String serviceName) {
                heard.add("disconnected");
            }

            @Override
            public void handleServiceConnectFailed(String serviceName, ConnectFailedReason reason) {
                heard.add("failed " + reason);
            }
        });
        // connect returns true once the bind is requested; the connected callback arrives only
        // when the main looper is run.
        assertTrue(client.connect());
        ShadowLooper.idleMainLooper();

        // Exactly one callback arrived, connected, with no failure or disconnect.
        assertEquals("[connected]", heard.toString());
        // The answer is the started engine's own registration state
        assertEquals(ServiceEngines.getInstance().getRcsEngine().getRegistrationState().getState(),
                client.getRegistrationState().getState());
    }
}
