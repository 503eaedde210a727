/*
 * Turns the sdkEnabled preference and the battery state into enable, disable, start and stop calls
 * on the IMS module. Preference changes and termination requests are delayed by one second on a
 * single-thread scheduler. Each new request cancels the one still waiting, so only the last
 * request of a quick burst runs.
 */
package st.jibe.sdk.rcs;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.text.TextUtils;

import com.brivavex.rcs.core.TerminationReason;
import com.brasavik.rcs.core.ims.ImsModule;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import st.jibe.sdk.preferences.JoynPreferences;
import st.jibe.sdk.receiver.BatteryMonitor;

/**
 * The controller to exchange with the RCS Engine and Battery Monitor
 * to react according to Settings changes and battery state.
 */
public final class RcsSdkController implements OnSharedPreferenceChangeListener {

    private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    private Future<?> pendingTask;

    private ImsModule imsModule;

    public RcsSdkController(ImsModule imsModule) {
        if (imsModule == null) {
            throw new IllegalArgumentException("IMS module cannot be null!");
        }
        this.imsModule = imsModule;
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (TextUtils.equals("sdkEnabled", key)) {
            scheduleUpdate();
        }
    }

    public final void register() {
        JoynPreferences.getInstance().registerPreferenceListener(this);
    }

    public final void unregister() {
        JoynPreferences.getInstance().unregisterPreferenceListener(this);
    }

    /**
     * cancel(false) lets a task that is already running finish and drops only a task that hasn't
     * started. scheduleTermination uses the same pendingTask, so an update can replace a waiting
     * termination and the other way round.
     */
    public final synchronized void scheduleUpdate() {
        if (pendingTask != null && !pendingTask.isDone()) {
            pendingTask.cancel(false);
        }

        pendingTask = scheduler.schedule(new Runnable() {
            @Override
            public final void run() {
                applyEnabledState();
            }
        }, 1, TimeUnit.SECONDS);
    }

    public final synchronized void scheduleTermination(final TerminationReason reason) {
        if (pendingTask != null && !pendingTask.isDone()) {
            pendingTask.cancel(false);
        }

        pendingTask = scheduler.schedule(new Runnable() {
            @Override
            public final void run() {
                terminate(reason);

            }
        }, 1, TimeUnit.SECONDS);
    }

    /**
     * When enabled, the module is enabled and then started only if power is sufficient; otherwise
     * it is stopped for low battery. When disabled, the module is disabled and stopped.
     */
    public final void applyEnabledState() {
        if (JoynPreferences.getInstance().isSdkEnabled()) {
            imsModule.enable();
            applyBatteryState();
        } else {
            imsModule.disable();
            terminate(TerminationReason.DISABLED);
        }
    }

    private void applyBatteryState() {
        if (BatteryMonitor.isPowerSufficient()) {
            imsModule.start();
        } else {
            terminate(TerminationReason.LOW_BATTERY);
        }
    }

    /**
     * Does nothing when the module isn't started, so calling it repeatedly stops the module at
     * most once.
     */
    public final void terminate(TerminationReason reason) {
        if (imsModule.isStarted()) {
            imsModule.stop(reason);
        }
    }
}
