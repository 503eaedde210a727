package st.jibe.sdk.client.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.brasavik.rcs.core.ims.ImsModule;
import com.brivavex.rcs.core.ims.service.mmtel.MmtelEventListener;
import com.brivavex.rcs.core.ims.service.mmtel.MmtelService;
import com.brivavex.rcs.core.ims.service.mmtel.MmtelSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import st.jibe.sca.Host;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sdk.call.mmtel.CallProvider;
import st.jibe.sdk.filetransfer.TwoUsers;
import st.jibe.sdk.service.ServiceEngines;

/**
 * Job 11: a voice call from the app's call service to another user of the stand-in network, whose
 * engine takes the call; both sides connected, then the caller hangs up and both end.
 */
@RunWith(RobolectricTestRunner.class)
public class CallJobTest {

    private TwoUsers users;

    @After
    public void tearDown() {
        users.close();
    }

    @Test
    public void aCallToAnotherUserIsConnectedAndEndedOnBothSides() throws Exception {
        JibeApplication app = Host.start();
        // The device is on Wi-Fi, the network the operator authorises calls on (rcsIPVoiceCallAuth=1)
        Host.connectWifi(app);
        users = new TwoUsers();
        ImsModule alice = users.register("+15550001");
        ImsModule bob = users.register("+15550002");
        // Alice's engine, its call provider joined as RcsEngine joins it when her module has started
        ServiceEngines engines = ServiceEngines.getInstance();
        ReflectionHelpers.setField(engines.getRcsEngine(), "imsModule", alice);
        CallProvider provider = new CallProvider(app, alice.getService(MmtelService.class), engines.getCallEngine(),
                engines.getRcsEngine().getCapabilityCache());
        alice.getService(MmtelService.class).addListener(provider);
        engines.getCallEngine().registerProvider(provider);

        // Bob's engine takes the call as it rings, and tells what its session hears
        final BlockingQueue<String> bobHears = new LinkedBlockingQueue<String>();
        bob.getService(MmtelService.class).addListener((service, session) -> {
            ((MmtelSession) session).setListener((MmtelEventListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {MmtelEventListener.class}, (proxy, method, args) -> bobHears.add(method.getName()) ? null : null));
            session.start();
            session.accept();
        });

        users.listen(5);
        CallService calls = TwoUsers.connect(new CallService(app, TwoUsers.quiet()));
        // As the call screen dials: a voice call, no video source nor preview
        CallServiceResult result = calls.initiateCall("+15550002", null, null);
        assertEquals(0, result.getCode());
        assertNotNull(users.next(CallEvent.CALL_STARTED));
        assertEquals("onSessionAccepted", bobHears.poll(10, TimeUnit.SECONDS));
        assertEquals("onSessionStarted", bobHears.poll(10, TimeUnit.SECONDS));
        // A second call while in this one is refused
        assertEquals(101, calls.initiateCall("+15550003", null, null).getCode());

        assertEquals(0, calls.terminateCall(result.getSessionId()).getCode());
        assertNotNull(users.next(CallEvent.CALL_TERMINATED));
        assertEquals("onSessionTerminatedByRemote", bobHears.poll(10, TimeUnit.SECONDS));
        assertEquals(0, calls.getActiveCalls().length);
    }
}
