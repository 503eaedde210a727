/*
 * Binds to the store's billing service and reports the outcome to one listener per connect call.
 * When the bind succeeds, the system later calls onServiceConnected, which keeps the service for
 * getService and tells the listener. When the bind is refused, the listener is told null at once.
 * The listener is cleared before it is called, so it hears at most once. disconnect clears it too,
 * so a connection arriving after disconnect is not reported.
 */
package st.jibe.sca.util.billing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

/**
 * Binds to the app store's billing service and hands it over once connected.
 */
public class ServiceConnector {

    private static final String TAG = ServiceConnector.class.getCanonicalName();

    /**
     * Told the outcome of connect: the service, or null when the store cannot be reached.
     */
    public interface ConnectionListener {
        void onConnected(IInAppBillingService service);
    }

    private final Context context;
    private ConnectionListener listener;
    private IInAppBillingService service;
    private boolean bound;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = IInAppBillingService.asInterface(binder);
            notifyListener(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    private ServiceConnector(Context context) {
        // The application context outlives any activity, so the binding does not hold on to the
        // caller's activity. The passed context is used only when it has no application context.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static ServiceConnector createServiceConnector(Context context) {
        return new ServiceConnector(context);
    }

    /**
     * Binds to the store. The listener is told once, on the main thread, or at once with null
     * when the store is not installed.
     */
    public final void connect(ConnectionListener connectionListener) {
        listener = connectionListener;
        Intent intent = new Intent(IInAppBillingService.BIND_ACTION);
        // Naming the store package makes the intent explicit, so only the store's service can
        // answer the bind.
        intent.setPackage(IInAppBillingService.STORE_PACKAGE);
        try {
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            Log.e(TAG, "Not allowed to bind to the billing service", e);
            bound = false;
        }
        // Both a false return from bindService and a SecurityException end here. The listener gets
        // null at once rather than waiting for a callback that will not come.
        if (!bound) {
            notifyListener(null);
        }
    }

    /**
     * @return the connected service, or null if there is none
     */
    public final IInAppBillingService getService() {
        return service;
    }

    public final String getPackageName() {
        return context.getPackageName();
    }

    public final void disconnect() {
        listener = null;
        // unbindService throws IllegalArgumentException for a connection that is not bound. It
        // therefore runs only after a successful bind, and only once, since bound is cleared
        // first.
        if (bound) {
            bound = false;
            context.unbindService(connection);
        }
        service = null;
    }

    private void notifyListener(IInAppBillingService connected) {
        // The field is cleared before the call, so a listener that calls connect again from
        // onConnected keeps its new listener instead of having it wiped.
        ConnectionListener l = listener;
        listener = null;
        if (l != null) {
            l.onConnected(connected);
        }
    }
}
