/*
 * Finds how long a connection to the SDK server host can stay idle by pinging it at growing
 * intervals. start queues an immediate ping. Each run pings once, then onPingSuccess or
 * onPingFailure moves the period and decides whether scheduleNext queues another run after that
 * many seconds. The period doubles until a ping fails, then bisects between the last good and the
 * failed period until the two are within a few percent. Good periods go to onLifetimeFound, the
 * settled value to onLifetimeFailure, and a repeat failure or an escaping exception ends in
 * onProbeAborted.
 */
package st.jibe.sdk.rcs.keepalive;

import android.util.Log;

import com.brivavex.rcs.core.utils.ScheduledTask;
import com.brivavex.rcs.core.utils.TaskScheduler;
import com.brasavik.rcs.core.ims.protocol.sip.TransportProtocol;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import jibe.api.ping.PingConnection;
import jibe.api.ping.StunPinger;
import jibe.api.ping.TcpPinger;
import st.jibe.sdk.state.SdkState;

public class KeepAliveProbe implements Runnable {
    private static final String logTag = KeepAliveProbe.class.getCanonicalName();
    private KeepAliveListener listener;
    private PingConnection pinger;
    private int failedPeriod;
    private int currentPeriod;
    private final int initialPeriod;
    private int lastPeriod;
    private int minPeriod;
    private volatile boolean running;
    private TaskScheduler timer;

    private int maxPeriod;

    /**
     * Throws MalformedURLException if the server URL doesn't parse. TCP gets a 300 s ceiling,
     * while TLS, also on a TCP pinger, and UDP, on a STUN pinger, allow 1140 s. The floor is the
     * larger of minimumPeriod and 120 s.
     */
    public KeepAliveProbe(TransportProtocol protocol, KeepAliveListener listener, int initialPeriod, int minimumPeriod) throws MalformedURLException {
        this.timer = new TaskScheduler();
        this.running = false;
        this.lastPeriod = 0;
        this.failedPeriod = 0;
        this.currentPeriod = 0;
        this.minPeriod = 120;
        this.maxPeriod = 300;
        if (listener == null) {
            throw new IllegalArgumentException("listener cannot be null");
        }
        URL url = new URL(SdkState.getInstance().getServerUrl());
        String host = url.getHost();
        switch (protocol) {
            case TLS:
                this.pinger = new TcpPinger(host);
                this.maxPeriod = 1140;
                break;
            case TCP:
                this.pinger = new TcpPinger(host);
                this.maxPeriod = 300;
                break;
            case UDP:
                this.pinger = new StunPinger(host);
                this.maxPeriod = 1140;
                break;
        }
        this.listener = listener;
        this.initialPeriod = initialPeriod;
        this.currentPeriod = this.initialPeriod;
        this.minPeriod = Math.max(minimumPeriod, 120);
        String str = logTag;
        new StringBuilder("Created keep alive probe, protocol ").append(protocol).append(", initial value ").append(this.initialPeriod).append("s, min value ").append(this.minPeriod).append("s, max value ").append(this.maxPeriod).append("s").toString();
    }

    @Override
    public void run() {
        try {
            runProbe();
        } catch (Exception e) {
            Log.e(logTag, "Unhandled Exception. task stopped.", e);
            reset();
            this.listener.onProbeAborted();
        }
    }

    private void runProbe() throws IOException {
        boolean success;
        try {
            success = this.pinger.ping();
        } catch (IOException e) {
            Log.w(logTag, "IO exception when trying to send ping!", e);
            success = false;
        }
        boolean ok = success ? onPingSuccess() : onPingFailure();
        if (ok) {
            scheduleNext();
        }
    }

    private boolean onPingSuccess() {
        boolean retry;
        // lastPeriod now holds the period just proven, and computeNextPeriod still sees it in
        // currentPeriod.
        this.lastPeriod = this.currentPeriod;
        this.currentPeriod = computeNextPeriod();
        if (isConverged()) {
            finishMeasurement();
            retry = false;
        } else {
            if (this.lastPeriod == this.initialPeriod) {
                String str = logTag;
                new StringBuilder("Sent initial ping. Testing keep-alive lifetime = ").append(this.currentPeriod).append("s").toString();
            } else {
                String str2 = logTag;
                new StringBuilder("Successful ping with keep-alive lifetime = ").append(this.lastPeriod).append("s, trying next ping in ").append(this.currentPeriod).append("s").toString();
            }
            this.listener.onLifetimeFound(this.lastPeriod);
            retry = true;
        }
        return retry;
    }

    // Doubles the period until the first failure, then bisects towards the failed period.
    private int computeNextPeriod() {
        // With initial 100, min 120 and max 300, successes go 100, 200, 300, and another success
        // at 300 yields 300 again and converges. After a failure at 300 and a success at 250, the
        // next try is 250 + 50/2 = 275, then 275 + 25/2 = 287.
        return this.failedPeriod <= 0 ? Math.min(Math.max(this.lastPeriod * 2, this.minPeriod), this.maxPeriod) : this.currentPeriod + (Math.abs(this.failedPeriod - this.lastPeriod) / 2);
    }

    // Converged once the relative difference between the two periods is within 5% (25% for short periods).
    private boolean isConverged() {
        // With 275 and 287, 12/287 ≈ 0.042 is within 0.05, so the measurement ends at 275.
        return (this.lastPeriod > 60 ? 0.05d : 0.25d) >= ((double) Math.abs(this.lastPeriod - this.currentPeriod)) / ((double) Math.max(this.lastPeriod, this.currentPeriod));
    }

    private void finishMeasurement() {
        if (this.running) {
            String str = logTag;
            new StringBuilder("Completed keep-alive lifetime measurement. Final value = ").append(this.lastPeriod).append("s.").toString();
            // The settled period is reported through onLifetimeFailure, after which the probe
            // resets and stops.
            this.listener.onLifetimeFailure(this.lastPeriod);
            reset();
        }
    }

    private void scheduleNext() throws IOException {
        schedulePing((long) this.currentPeriod);
    }

    private void schedulePing(long seconds) throws IOException {
        // Failures close the pinger, so it is reconnected before the next run is queued; a failed
        // connect throws out of run.
        if (this.pinger.isClosed()) {
            this.pinger.connect();
        }
        this.timer.schedule(ScheduledTask.wrap(this), seconds);
    }

    private boolean isRepeatFailure() {
        // With last 0 and floor 120, a failure at 120 retries at max(0 + 60, 120) = 120, so a
        // second failure there matches.
        return this.failedPeriod == this.currentPeriod;
    }

    private boolean onPingFailure() {
        boolean z = false;
        this.pinger.close();
        if (isRepeatFailure()) {
            Log.w(logTag, "Two failures in a row at " + this.currentPeriod + "s, aborting!");
            this.listener.onProbeAborted();
        } else {
            this.failedPeriod = this.currentPeriod;
            if (isConverged()) {
                finishMeasurement();
            } else {
                this.currentPeriod = computeRetryPeriod();
                String str = logTag;
                new StringBuilder("Failed ping, now testing keep-alive lifetime = ").append(this.currentPeriod).append("s").toString();
                z = true;
            }
        }
        return z;
    }

    private int computeRetryPeriod() {
        // Halfway between the last good and the failed period, never below the floor: last 200 and
        // failed 300 give 250.
        return Math.max(this.lastPeriod + ((this.failedPeriod - this.lastPeriod) / 2), this.minPeriod);
    }

    public final synchronized boolean isRunning() {
        return this.running;
    }

    /**
     * Returns to the initial period with no history, so a later start measures from scratch.
     */
    private void reset() {
        if (!this.pinger.isClosed()) {
            this.pinger.close();
        }
        this.running = false;
        this.lastPeriod = 0;
        this.failedPeriod = 0;
        this.currentPeriod = this.initialPeriod;
    }

    public final synchronized void cancel() {
        String str = logTag;
        if (this.timer != null) {
            try {
                this.timer.cancel();
            } catch (IllegalStateException ex) {
                Log.e(logTag, "cancel failed", ex);
            }
        }
        reset();
    }

    public final synchronized void start() throws IOException {
        if (isRunning()) {
            Log.w(logTag, "Keep alive lifetime probe has already been started!");
        } else {
            // The first ping goes out at once at initialPeriod, which becomes the first reported
            // lifetime when it succeeds.
            schedulePing(0);
            this.running = true;
        }
    }
}
