package st.jibe.sdk.call;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;

import st.jibe.sdk.client.call.CallServiceResult;
import st.jibe.sdk.state.SdkState;

@RunWith(RobolectricTestRunner.class)
public class CallEngineTest {

    @Before
    public void setUp() {
        SdkState.init(RuntimeEnvironment.getApplication());
    }

    /** A provider whose calls all answer with the given result code. */
    private static CallServiceProvider provider(final int code) {
        return (CallServiceProvider) Proxy.newProxyInstance(CallServiceProvider.class.getClassLoader(),
                new Class<?>[] { CallServiceProvider.class },
                (proxy, method, args) -> method.getReturnType() == CallServiceResult.class
                        ? new CallServiceResult((Long) args[0], code) : null);
    }

    @Test
    public void callsAreBoundToTheProviderThatStartedThemAndUnknownCallsAnswer9() {
        CallEngine engine = new CallEngine(RuntimeEnvironment.getApplication());
        assertEquals(2, engine.initiateCall("+15550001", null).getCode());

        engine.registerProvider(provider(0));
        CallServiceResult started = engine.initiateCall("+15550001", null);
        assertEquals(0, started.getCode());
        assertArrayEquals(new long[] { started.getSessionId() }, engine.getActiveCalls());
        assertEquals(0, engine.terminateCall(started.getSessionId()).getCode());

        engine.unregisterSession(started.getSessionId());
        assertEquals(9, engine.terminateCall(started.getSessionId()).getCode());
    }

    @Test
    public void aCallTheProviderRefusesIsNotKept() {
        CallEngine engine = new CallEngine(RuntimeEnvironment.getApplication());
        engine.registerProvider(provider(104));
        assertEquals(104, engine.initiateCall("+15550001", null).getCode());
        assertEquals(0, engine.getActiveCalls().length);
    }
}
