/*
 * Keeps a SIP connection alive by sending keep-alive pings on one IMS network interface at a fixed
 * period, and restarts the IMS connection when a ping goes unanswered. enable picks the period,
 * and each send or response schedules the next ping through the shared TaskScheduler. A sent ping
 * registers this object as the SIP keep-alive listener and arms a timeout. The response cancels
 * that timeout, while the timeout halves the stored period and restarts the connection. Measured
 * periods, their timestamps and a partial flag are kept in the registry under keys prefixed by the
 * interface name.
 */
package com.brasavik.rcs.core.ims.network.keepalive;

import android.text.TextUtils;

import com.brivavex.rcs.core.TerminationReason;
import com.brivavex.rcs.core.utils.TaskScheduler;
import com.brivavex.rcs.core.utils.ThreadUtils;
import com.brasavik.rcs.core.ims.network.ImsNetworkInterface;
import com.brasavik.rcs.core.ims.protocol.sip.KeepAliveListener;
import com.brasavik.rcs.core.ims.protocol.sip.SipInterface;
import com.brasavik.rcs.platform.registry.AndroidRegistryFactory;
import com.brasavik.rcs.logging.Logger;

import java.util.concurrent.TimeUnit;

public class KeepAliveManager implements KeepAliveListener {
    private static final Logger LOG = Logger.forClass(KeepAliveManager.class.getCanonicalName());

    private ImsNetworkInterface networkInterface;

    /**
     * Seconds. Used as the floor for the period when enable is called.
     */
    private int requestedPeriod = 180;

    private int period;

    private TaskScheduler scheduler = new TaskScheduler();

    private AndroidRegistryFactory registry = new AndroidRegistryFactory();

    private KeepAliveTimeoutTask timeoutTask = new KeepAliveTimeoutTask();

    private KeepAliveSendTask sendTask = new KeepAliveSendTask();

    /**
     * Wall-clock millis of the last sent ping or timer reset. It stays 0 until one of these
     * happens.
     */
    private long lastPingTime;

    private static final KeepAliveMeasurement EMPTY_MEASUREMENT = new KeepAliveMeasurement(0, 0, false);

    public KeepAliveManager(ImsNetworkInterface networkInterface) {
        this.networkInterface = networkInterface;
    }

    public final synchronized void stop() {
        cancelTimer();
    }

    private void cancelTimer() {
        scheduler.cancel();
    }

    /**
     * Persists the new period, then reschedules so that the next ping falls one new period after
     * the last ping rather than one period from now.
     */
    public final synchronized void updatePeriod(int period) {
        if (!isEnabled()) {
            return;
        }

        ImsNetworkInterface.checkState();
        this.period = period;
        savePeriod(networkInterface, this.period);
        int remaining = getRemainingPeriod();
        cancelTimer();
        schedule(remaining);
    }

    public final synchronized void savePartialFlag(boolean partial) {
        if (!isEnabled()) {
            return;
        }

        ImsNetworkInterface.checkState();
        String key = periodPartialKey(networkInterface);
        registry.writeBoolean(key, partial);
    }

    private int getRemainingPeriod() {
        // For example, with period 300 and the last ping 100s ago, remaining is 200. If no ping
        // has been recorded, lastPingTime is 0, so remaining goes negative and schedule sends at
        // once.
        int lastPingAgo = (int) TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - lastPingTime);
        int remaining = period - lastPingAgo;
        String message = "Updating keep-alive period to " + period + "s. Already " + lastPingAgo + "s into current cycle. "
                + "Next ping in = " + (int) (remaining * 0.9) + "s on i/f = "
                + networkInterface.getName();
        LOG.isActivated();
        return remaining;
    }

    /**
     * Starts a fresh full period from now and records now as the last ping time.
     */
    public final synchronized void resetTimer() {
        if (!isEnabled()) {
            return;
        }

        String message = "Resetting keep-alive timer. Next ping in " + (int) (period * 0.9) + "s on i/f = "
                        + networkInterface.getName();
        LOG.isActivated();

        lastPingTime = System.currentTimeMillis();
        cancelTimer();
        scheduleNext();
    }

    /**
     * A call while already enabled is ignored, so the first requested period sticks until
     * keep-alives stop.
     */
    public final synchronized void enable(int requestedPeriod) {
        if (isEnabled())
            return;

        this.requestedPeriod = requestedPeriod;
        int measured = readMeasuredPeriod(networkInterface);
        // The period never falls below what the proxy requested. For example, measured 120 and
        // requested 180 gives 180, while measured 240 gives 240.
        this.period = Math.max(measured, this.requestedPeriod);
        String message = "Enabling keep-alives. Period = " + period + "s, dynamically measured was "
                + measured + "s, SIP proxy requested " + this.requestedPeriod + "s";
        LOG.isActivated();
        scheduleNext();
    }

    public final boolean isEnabled() {
        return scheduler.isScheduled();
    }

    public final int getPeriod() {
        return period;
    }

    public final int getRequestedPeriod() {
        return requestedPeriod;
    }

    private void scheduleNext() {
        schedule(period);
    }

    /**
     * A delay of zero or less skips the scheduler and sends on a new thread right away. Such an
     * immediate send does not go through the scheduler.
     */
    private void schedule(int delay) {
        if (delay <= 0) {
            LOG.warn("Unable to schedule keep-alive in " + delay + ", starting immediately.");
            ThreadUtils.newThread(sendTask).start();
            return;
        }

        scheduler.schedule(ThreadUtils.newThread(sendTask), delay);
    }

    /**
     * Returns quietly if the interface has no SIP stack, so no timeout is armed and no further
     * ping is scheduled.
     */
    private synchronized void sendKeepAlive() {
        SipInterface sip = networkInterface.getSipInterface();
        if (sip == null) {
            return;
        }

        try {
            String message = "Sending keep-alive on i/f = " + networkInterface.getName();
            LOG.isActivated();
            // The listener and the 20-unit timeout are set up before sending so that a quick
            // response finds them in place. Failures are only logged here.
            sip.addKeepAliveListener(this);
            scheduler.scheduleTimeout(ThreadUtils.newThread(timeoutTask), 20);

            sip.sendKeepAlive();
            lastPingTime = System.currentTimeMillis();
        } catch (Exception ex) {
            LOG.logError("Sending keep-alive has failed. Restarting IMS connection.", ex);
        }
    }

    @Override
    public final synchronized void onKeepAliveResponse() {
        String message = "Received keep-alive response on i/f = " + networkInterface.getName();
        LOG.isActivated();

        cancelTimer();
        networkInterface.getSipInterface().removeKeepAliveListener(this);
        scheduleNext();
    }

    /**
     * Writes the value and its timestamp as a pair. Values of zero or below are not stored, so
     * halving a period of 1 writes nothing.
     */
    private synchronized void savePeriod(ImsNetworkInterface ini, int value) {
        if (value <= 0) {
            return;
        }

        String valueKey = periodValueKey(ini);
        String timestampKey = periodTimestampKey(ini);
        if (TextUtils.isEmpty(valueKey) || TextUtils.isEmpty(timestampKey)) {
            return;
        }

        registry.writeInteger(valueKey, Integer.valueOf(value));
        registry.writeLong(timestampKey, Long.valueOf(System.currentTimeMillis()));
    }

    public final synchronized KeepAliveMeasurement getMeasurement() {
        ImsNetworkInterface.checkState();

        int measured = readMeasuredPeriod(networkInterface);
        long timestamp = readTimestamp(networkInterface);
        boolean partial = readPartialFlag(networkInterface);

        return new KeepAliveMeasurement(measured, timestamp, partial);
    }

    private int readMeasuredPeriod(ImsNetworkInterface ini) {
        String key = periodValueKey(ini);
        // With no key, the stored period is read as 0, so enable falls back to the requested
        // period.
        return TextUtils.isEmpty(key) ? 0 : registry.readInteger(key);
    }

    private long readTimestamp(ImsNetworkInterface ini) {
        String key = periodTimestampKey(ini);
        return TextUtils.isEmpty(key) ? 0 : registry.readLong(key);
    }

    private boolean readPartialFlag(ImsNetworkInterface ini) {
        String key = periodPartialKey(ini);
        // With no key, the measurement is reported as partial.
        return TextUtils.isEmpty(key) ? true : registry.readBoolean(key);
    }

    private static String periodValueKey(ImsNetworkInterface ini) {
        return buildKey(ini, "period.Value");
    }

    private static String periodTimestampKey(ImsNetworkInterface ini) {
        return buildKey(ini, "period.Timestamp");
    }

    private static String periodPartialKey(ImsNetworkInterface ini) {
        return buildKey(ini, "period.Partial");
    }

    private static String buildKey(ImsNetworkInterface ini, String suffix) {
        return getInterfaceName(ini) + "." + suffix;
    }

    /**
     * Mobile interfaces key by network id, so each mobile network keeps its own measurement. Other
     * interfaces key by name, as in "wlan0.period.Value".
     */
    private static String getInterfaceName(ImsNetworkInterface ini) {
        return (ini instanceof com.brasavik.rcs.core.ims.network.MobileNetworkInterface) ? ini.getNetworkId() : ini.getName();
    }

    private final class KeepAliveTimeoutTask implements Runnable {
        @Override
        public final void run() {
            // For example, a period of 180 stores 90. A later enable still uses at least the
            // requested period.
            LOG.error("Server didn't respond to keep-alive, restarting IMS connection");
            // Store half the current period so the next measurement starts shorter
            savePeriod(networkInterface, period / 2);
            networkInterface.getImsModule().getCore().restartConnection(TerminationReason.NETWORK_ERROR);
        }
    }

    private final class KeepAliveSendTask implements Runnable {
        @Override
        public final void run() {
            sendKeepAlive();
        }
    }

    /**
     * Snapshot of the stored period, the time it was written, and the partial flag.
     */
    public static final class KeepAliveMeasurement {
        public int period;
        public long timestamp;
        public boolean partial;

        KeepAliveMeasurement(int period, long timestamp, boolean partial) {
            this.period = period;
            this.timestamp = timestamp;
            this.partial = partial;
        }

        @Override
        public final String toString() {
            return "Measured " + period + "s at " + timestamp + ", partial = " + partial;
        }
    }
}
