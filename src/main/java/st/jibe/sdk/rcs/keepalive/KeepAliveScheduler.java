/*
 * Decides when to measure the keep-alive lifetime and feeds the results into the IMS keep-alive
 * manager. start waits out what remains of the persisted measurement. Then a MeasurementTask
 * builds a KeepAliveProbe from the manager's current and requested periods, with this class as its
 * listener. Found lifetimes update the manager's period and mark the measurement partial. A
 * completed one clears that flag and schedules the next run about three days later, while an abort
 * retries after about five minutes, or three days once SdkState counts five failures.
 */
package st.jibe.sdk.rcs.keepalive;

import android.os.Build;
import android.util.Log;

import com.brivavex.rcs.core.utils.ScheduledTask;
import com.brivavex.rcs.core.utils.TaskScheduler;
import com.brasavik.rcs.core.ims.ImsModule;
import com.brasavik.rcs.core.ims.network.ImsNetworkInterface;
import com.brasavik.rcs.core.ims.network.keepalive.KeepAliveManager;
import com.brasavik.rcs.core.ims.protocol.sip.SipInterface;

import java.util.concurrent.TimeUnit;

import st.jibe.sdk.state.SdkState;

public class KeepAliveScheduler implements KeepAliveListener {
    private static final String logTag = KeepAliveScheduler.class.getCanonicalName();
    private static final String[] probeDomains = {"carrier.example"};
    /**
     * 259200 s and 300 s respectively, both jittered before use.
     */
    private static final int maxPeriodSeconds = (int) TimeUnit.SECONDS.convert(3L, TimeUnit.DAYS);
    private static final int retryPeriodSeconds = (int) TimeUnit.SECONDS.convert(5L, TimeUnit.MINUTES);
    private TaskScheduler alarm = new TaskScheduler();
    private ImsModule imsModule;
    private KeepAliveProbe probe;

    private final class MeasurementTask implements Runnable {
        private MeasurementTask() {
        }

        @Override
        public final void run() {
            KeepAliveScheduler.this.startProbe();
        }
    }

    public KeepAliveScheduler(ImsModule imsModule) {
        if (imsModule == null) {
            throw new IllegalArgumentException("ImsModule cannot be null!");
        }
        this.imsModule = imsModule;
    }

    /**
     * Probing runs only below API level 23 and only when the home domain contains an entry of
     * probeDomains; otherwise start does nothing.
     */
    private boolean isSupportedNetwork() {
        if (Build.VERSION.SDK_INT < 23) {
            String networkType = imsModule.getUserProfile().getHomeDomain();
            for (String s : probeDomains) {
                if (networkType.contains(s)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    public final void start() {
        String tag = logTag;
        if (!isSupportedNetwork()) {
            String str = logTag;
        } else if (isProbing()) {
            String str2 = logTag;
        } else {
            SdkState.getInstance().resetFailures();
            scheduleUpdate(getRemainingPeriod());
        }
    }

    public final boolean isProbing() {
        // Counts both a running probe and a pending alarm, so start never stacks a second
        // measurement.
        return (this.probe != null && this.probe.isRunning()) || this.alarm.isScheduled();
    }

    private int getRemainingPeriod() {
        KeepAliveManager.KeepAliveMeasurement measurement = getPersistedPeriod();
        String str = logTag;
        String.valueOf("Persisted period: " + measurement);
        // A missing or partial measurement means measure at once; otherwise wait the jittered
        // period less the time since it was taken, so 310 − 100 = 210 s, never below 0.
        if (measurement.period <= 0 || measurement.timestamp <= 0 || measurement.partial) {
            return 0;
        }
        return Math.max(0, withJitter(measurement.period) - elapsedSeconds(measurement.timestamp));
    }

    private static int elapsedSeconds(long timestamp) {
        // Milliseconds since the timestamp, truncated to whole seconds.
        return (int) TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - timestamp);
    }

    private KeepAliveManager.KeepAliveMeasurement getPersistedPeriod() {
        return this.imsModule.getNetworkInterface().getKeepAliveManager().getMeasurement();
    }

    private void startProbe() {
        ImsNetworkInterface ini = this.imsModule.getNetworkInterface();
        if (ini != null) {
            SipInterface sip = ini.getSipInterface();
            KeepAliveManager manager = ini.getKeepAliveManager();
            // The manager's current period seeds the probe and its requested period becomes the
            // floor, which the probe raises to at least 120 s.
            int initialPeriod = manager.getPeriod();
            int minPeriod = manager.getRequestedPeriod();
            try {
                this.probe = new KeepAliveProbe(sip.getTransportProtocol(), this, initialPeriod, minPeriod);
                this.probe.start();
            } catch (Exception e) {
                Log.e(logTag, "Couldnt start keep-alive lifetime measurement due to exception.", e);
            }
        }
    }

    public final void stop() {
        String tag = logTag;
        if (!(this.probe == null || !this.probe.isRunning())) {
            this.probe.cancel();
        }
        SdkState.getInstance().resetFailures();
        this.probe = null;
        if (this.alarm.isScheduled()) {
            this.alarm.cancel();
        }
    }

    @Override
    public final void onLifetimeFound(int lifetime) {
        SdkState.getInstance().resetFailures();
        applyLifetime(lifetime);
        setKeepAliveEnabled(true);
    }

    private void applyLifetime(int lifetime) {
        ImsNetworkInterface ini = this.imsModule.getNetworkInterface();
        if (ini != null) {
            KeepAliveManager manager = ini.getKeepAliveManager();
            int period = manager.getPeriod();
            if (period != lifetime) {
                // The manager's period is replaced only when it differs and currently exceeds 180
                // s, so at 120 s a found 300 s is ignored.
                if (period > 180) {
                    manager.updatePeriod(lifetime);
                }
            }
        }
    }

    private void setKeepAliveEnabled(boolean keepAliveEnabled) {
        ImsNetworkInterface ini = this.imsModule.getNetworkInterface();
        if (ini != null) {
            // Saving true after each intermediate lifetime and false on completion lets
            // getRemainingPeriod restart an unfinished measurement at once.
            ini.getKeepAliveManager().savePartialFlag(keepAliveEnabled);
        }
    }

    @Override
    public final void onLifetimeFailure(int lifetime) {
        SdkState.getInstance().resetFailures();
        applyLifetime(lifetime);
        setKeepAliveEnabled(false);
        scheduleNextMeasure();
    }

    @Override
    public final void onProbeAborted() {
        Log.w(logTag, "Measurement cycle aborted. Scheduling retry!");
        int failureCount = SdkState.getInstance().getFailureCount();
        // Five or more counted failures clear the count and fall back to the three-day schedule.
        if (failureCount >= 5) {
            Log.w(logTag, new StringBuilder("Measurement failed ").append(failureCount).append("/5 times. Rescheduling using extended retry period.").toString());
            SdkState.getInstance().resetFailures();
            scheduleNextMeasure();
            return;
        }
        scheduleUpdate(withJitter(retryPeriodSeconds));
    }

    private void scheduleUpdate(int seconds) {
        String tag = logTag;
        new StringBuilder("Scheduling measurement update in ").append(seconds).append("s").toString();
        this.alarm.schedule(ScheduledTask.wrap(new MeasurementTask()), (long) seconds);
    }

    private void scheduleNextMeasure() {
        scheduleUpdate(withJitter(maxPeriodSeconds));
    }

    // Spreads the value randomly by up to 10% in either direction.
    private static int withJitter(int value) {
        // The integer arithmetic runs first: 300 gives jitter 30 and a result from 270 to 329,
        // while any value under 10 gets jitter 0 and comes back unchanged.
        double jitter = value * 10 / 100;
        return (int) (2.0 * Math.random() * jitter - jitter) + value;
    }
}
