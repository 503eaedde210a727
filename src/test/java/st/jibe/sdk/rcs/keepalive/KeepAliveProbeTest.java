/*
 * Starts the local network server from the host's network settings and runs a keep-alive probe
 * against it, first over TCP and then over UDP. Each probe is expected to report, through the
 * listener, the lifetime it was given, and to keep running until cancelled. The test then checks
 * two refusals. A probe refuses a null listener, and once the server is down, start fails with
 * IOException and leaves the probe stopped. The listener only queues found lifetimes and ignores
 * failures and aborts.
 */
package st.jibe.sdk.rcs.keepalive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brasavik.rcs.core.ims.protocol.sip.TransportProtocol;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.network.NetworkServer;
import st.jibe.sca.Host;

/**
 * Job 20: the engine's keep-alive probe pings the jibe API's heartbeat server over TCP and its
 * STUN server over UDP (the pingers' own ports, 8007 and 5671) on the server the settings name.
 */
@RunWith(RobolectricTestRunner.class)
public class KeepAliveProbeTest {

    /**
     * Holds the lifetimes reported through onLifetimeFound; the test takes them one at a time with
     * a timeout, so a missing report fails instead of hanging.
     */
    private final BlockingQueue<Integer> found = new LinkedBlockingQueue<Integer>();

    private final KeepAliveListener listener = new KeepAliveListener() {
        public void onLifetimeFound(int lifetime) {
            found.add(lifetime);
        }

        public void onLifetimeFailure(int lifetime) {
        }

        public void onProbeAborted() {
        }
    };

    @Test
    public void probesPingTheNetworksHeartbeatAndStunServers() throws Exception {
        Host.start();
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(Host.NETWORK_SETTINGS)) {
            p.load(in);
        }
        // Port 0 lets the system pick free ports for SIP and HTTP so they cannot clash with
        // anything running; every other setting stays as loaded from the file.
        p.setProperty("sip.port", "0");
        p.setProperty("http.port", "0");
        NetworkServer server = NetworkServer.start(NetworkServer.Settings.from(p, Host.NETWORK_SETTINGS.getParentFile()));
        try {
            for (TransportProtocol protocol : new TransportProtocol[] {TransportProtocol.TCP, TransportProtocol.UDP}) {
                // The listener must receive 120, the third argument, within 10 seconds, or poll
                // returns null and the assertion fails naming the protocol.
                KeepAliveProbe probe = new KeepAliveProbe(protocol, listener, 120, 60);
                probe.start();
                assertEquals(protocol.toString(), Integer.valueOf(120), found.poll(10, TimeUnit.SECONDS));
                // Reporting a lifetime does not stop the probe; only cancel does.
                assertTrue(probe.isRunning());
                probe.cancel();
                assertFalse(probe.isRunning());
            }
        } finally {
            server.stop();
        }
        try {
            // The constructor itself rejects a null listener with IllegalArgumentException.
            new KeepAliveProbe(TransportProtocol.TCP, null, 120, 120);
            fail("a probe without listener");
        } catch (IllegalArgumentException expected) {
            // refused
        }
        // Built after server.stop(), so nothing answers; start throws IOException itself rather
        // than reporting through the listener.
        KeepAliveProbe offline = new KeepAliveProbe(TransportProtocol.TCP, listener, 120, 120);
        try {
            offline.start();
            fail("nothing listens for heartbeats");
        } catch (IOException expected) {
            assertFalse(offline.isRunning());
        }
    }
}
