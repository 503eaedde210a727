/*
 * Connects a client to the engine's Binder service and tracks that connection. connect binds once
 * with BIND_AUTO_CREATE. The ServiceConnection then turns the binder into T by reflection, stores
 * it in service and tells the listener, and disconnect unbinds and clears it. bound and service
 * mean different things: bound says a bind is in place, while a non-null service says the binder
 * has arrived.
 */
package st.jibe.sdk.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.util.Log;

/**
 * Base of the client services. It binds to the engine service (st.jibe.sdk.service.JibeService)
 * with the Binder interface's class name as the intent action, which is how the engine's onBind
 * chooses the binder, and turns the binder into the interface through the interface's Stub.
 * Connection changes reach the listener under the client service's class name.
 *
 * @param <T> the Binder interface the engine serves for this client
 */
public abstract class JibeService<T extends IInterface> {

    private static final String TAG = JibeService.class.getCanonicalName();

    protected final Context context;
    /**
     * volatile because the ServiceConnection callbacks run on the main thread, while subclasses
     * may read the field from other threads.
     */
    protected volatile T service;

    private final Class<T> serviceInterface;
    private final JibeServiceListener listener;
    private boolean bound;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The engine answers a bind it cannot serve (not started, unknown action) with null.
            T iface = binder == null ? null : asInterface(binder);
            // A binder that cannot be converted is treated like a null one: the listener hears of
            // a failed connect and service stays null.
            if (iface == null) {
                listener.handleServiceConnectFailed(getServiceName(),
                        JibeServiceListener.ConnectFailedReason.INTERNAL_ERROR);
                return;
            }
            // Set before the listener is told, so the handler can already call the service.
            service = iface;
            JibeService.this.onServiceConnected(getServiceName());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this when the engine's process dies. The bind stays in place, so bound
            // remains true and onServiceConnected can follow again later.
            service = null;
            onDisconnected(getServiceName());
        }
    };

    protected JibeService(Class<T> serviceInterface, Context context, JibeServiceListener listener) {
        this.serviceInterface = serviceInterface;
        this.context = context;
        this.listener = listener;
    }

    /**
     * Binds to the engine service; the listener hears the outcome.
     *
     * @return true if the bind was started, false if the engine service could not be bound
     */
    public boolean connect() {
        // A second connect while bound does not bind again and returns true. A failed bindService
        // leaves bound false, so the next call tries again.
        if (!bound) {
            Intent intent = new Intent(serviceInterface.getName());
            // setPackage limits the intent to this app's own package, so only a service in the
            // same app can answer.
            intent.setPackage(context.getPackageName());
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        }
        return bound;
    }

    /**
     * Unbinds from the engine service. The listener is not told, as Android does not call
     * onServiceDisconnected for an unbind.
     */
    public void disconnect() {
        if (bound) {
            // bound is cleared before unbinding, so a repeated disconnect does nothing.
            bound = false;
            context.unbindService(connection);
        }
        // service is cleared even when no bind was in place.
        service = null;
    }

    public boolean isConnected() {
        return service != null;
    }

    protected T getService() {
        return service;
    }

    protected T getServiceInterface() {
        return service;
    }

    /**
     * @throws JibeServiceException if the service is not connected
     */
    protected void checkConnected() throws JibeServiceException {
        if (service == null) {
            throw new JibeServiceException(getServiceName() + " is not connected");
        }
    }

    protected void ensureConnected() throws JibeServiceException {
        checkConnected();
    }

    protected void checkServiceAvailable() throws JibeServiceException {
        checkConnected();
    }

    protected void onServiceConnected(String serviceName) {
        onConnected(serviceName);
    }

    protected void onConnected(String serviceName) {
        listener.handleServiceConnected(serviceName);
    }

    protected void onDisconnected(String serviceName) {
        listener.handleServiceDisconnected(serviceName);
    }

    private String getServiceName() {
        // The class name of the concrete subclass, not of JibeService.
        return getClass().getName();
    }

    @SuppressWarnings("unchecked")
    private T asInterface(IBinder binder) {
        try {
            // Loads the nested Stub with the interface's own class loader and calls its static
            // asInterface. For example, an interface a.b.IFoo gives the class a.b.IFoo$Stub.
            Class<?> stub = Class.forName(serviceInterface.getName() + "$Stub", true,
                    serviceInterface.getClassLoader());
            return (T) stub.getMethod("asInterface", IBinder.class).invoke(null, binder);
        } catch (Exception e) {
            Log.e(TAG, "No Stub for " + serviceInterface.getName(), e);
            return null;
        }
    }
}
