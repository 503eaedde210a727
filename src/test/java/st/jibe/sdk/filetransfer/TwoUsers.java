/*
 * Builds a small RCS world for engine tests: it starts the network server from the settings file,
 * lets tests register phones on it, and wires the engine service's binders to the app's client
 * services. A test builds a TwoUsers, which starts the server and the platform layer, then calls
 * register for each phone, startEngine and connect for the app side, and listen before the step
 * whose event it expects. Every event delivered through listen goes into the shared events queue,
 * which next drains. Helpers that run asynchronous steps turn the Robolectric main looper
 * themselves, because callbacks posted there only run when it is idled. close stops each
 * registered module and then the server.
 */
package st.jibe.sdk.filetransfer;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.brasavik.rcs.core.RcsConfiguration;
import com.brasavik.rcs.core.ims.ImsModule;
import com.brasavik.rcs.core.ims.service.ImsServiceSessionException;
import com.brasavik.rcs.core.ims.service.capability.Capabilities;
import com.brasavik.rcs.core.ims.service.capability.d;
import com.brasavik.rcs.core.ims.service.im.InstantMessage;
import com.brasavik.rcs.core.ims.service.im.InstantMessageListener;
import com.brasavik.rcs.core.ims.service.im.InstantMessageSession;
import com.brasavik.rcs.core.ims.service.sharing.transfer.ContentSharingTransferSession;
import com.brasavik.rcs.platform.AndroidPlatform;
import com.brivavex.rcs.core.TerminationReason;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import host.network.NetworkServer;
import st.jibe.sdk.client.JibeServiceListener;
import st.jibe.sdk.client.events.Event;
import st.jibe.sdk.client.events.EventObserver;
import st.jibe.sdk.client.events.EventService;
import st.jibe.sdk.client.events.IEvent;
import st.jibe.sdk.client.chatsession.IChatSession;
import st.jibe.sdk.client.filetransfer.IFileTransfer;
import st.jibe.sdk.client.locationsharing.ILocationSharing;
import st.jibe.sdk.client.permissions.Permissions;
import st.jibe.sdk.client.presence.IPresence;
import st.jibe.sdk.service.JibeService;
import st.jibe.sdk.rcs.provisioning.ConfigStore;

/**
 * Users of the stand-in network (host.network.NetworkServer on 127.0.0.1, free ports), each an
 * IMS module registered with the configuration document the network's auto-configuration server
 * gives for its number, read by the engine's own ConfigStore; engine binders handed to the app's
 * client services the way Android would bind them.
 */
public final class TwoUsers implements AutoCloseable {

    /**
     * Started in the constructor and stopped in close; tests read its HTTP base and hand it to the
     * app's startup.
     */
    public final NetworkServer server;

    /**
     * Only modules made by register are kept here, so close stops exactly those and no others.
     */
    private final List<ImsModule> modules = new ArrayList<ImsModule>();

    /** Events the engine posted, as a client of the event service hears them */
    public final BlockingQueue<Event> events = new LinkedBlockingQueue<Event>();

    /**
     * extraSettings are read as key, value pairs that override the settings file, for example
     * ("acs.otp", "true"); an odd count throws ArrayIndexOutOfBoundsException at the last key.
     */
    public TwoUsers(String... extraSettings) throws Exception {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream("stubs/network/network.properties")) {
            p.load(in);
        }
        // Each listening port is set to 0, so the ports in the file are never used; callers find
        // the real address through server.getHttpBase().
        for (String port : new String[] {"sip.port", "http.port", "ping.tcp.port", "stun.port"}) {
            p.setProperty(port, "0");
        }
        // These overrides are applied after the ports are zeroed, so a test can still choose a
        // fixed port.
        for (int i = 0; i < extraSettings.length; i += 2) {
            p.setProperty(extraSettings[i], extraSettings[i + 1]);
        }
        server = NetworkServer.start(NetworkServer.Settings.from(p, new File("stubs/network")));
        // Done in the constructor, so it comes before any module that register builds.
        AndroidPlatform.init(RuntimeEnvironment.getApplication());
    }

    /** @return the configuration the network provisions for a number */
    public RcsConfiguration configuration(String msisdn) throws Exception {
        // A literal "+" in a query string decodes as a space, so it is percent-encoded:
        // "+15550002" is sent as "msisdn=%2B15550002".
        try (InputStream in = new URL(server.getHttpBase() + "/?msisdn=" + msisdn.replace("+", "%2B")).openStream()) {
            return ConfigStore.parse(in);
        }
    }

    /** @return a module of that number, registered */
    public ImsModule register(String msisdn) throws Exception {
        // Filled by the listener callbacks on the engine's threads and read here, so this thread
        // can wait on the outcome with a timeout.
        final BlockingQueue<String> started = new LinkedBlockingQueue<String>();
        ImsModule module = new ImsModule(new ImsModule.ImsModuleListener() {
            public void onStarted() {
                started.add("started");
            }

            public void onStartFailed(TerminationReason reason) {
                started.add("failed " + reason);
            }

            public void onStopped(TerminationReason reason) {
            }

            public void onSuspended() {
            }
        }, null, configuration(msisdn));
        // The module is recorded before start, so close still stops it if registration fails and
        // the assertion below throws.
        modules.add(module);
        module.start();
        // Waits at most 10 s; on a timeout the poll returns null and the error reads "not
        // registered: null". A failed start reads "failed " followed by the reason.
        String event = started.poll(10, TimeUnit.SECONDS);
        if (!"started".equals(event)) {
            throw new AssertionError(msisdn + " not registered: " + event);
        }
        return module;
    }

    /** The user accepts every chat and keeps each message that comes in it, the invitation's first. */
    public static void acceptChats(ImsModule user, final BlockingQueue<InstantMessage> received) {
        // The listener is added before any invitation arrives, so the first session offered to
        // this user is already handled.
        user.getMessagingManager().addListener(new InstantMessageListener() {
            // A message that arrives outside a chat session is ignored; only messages inside
            // accepted sessions reach the queue.
            public void onMessageReceived(InstantMessage message) {
            }

            public void onSessionInvitation(InstantMessageSession session) {
                // The chat listener is attached before accept, so no message sent once the session
                // is up can arrive without a listener.
                session.addChatListener(new InstantMessageSession.ChatSessionListener() {
                    public void onSessionStarted() {
                    }

                    public void onMessageReceived(InstantMessage message) {
                        received.add(message);
                    }

                    public void onDeliveryReport(String messageId, String status) {
                    }

                    public void onMessageFailed(String messageId, int status) {
                    }

                    public void onIsComposing(String contact, boolean active) {
                    }

                    public void onSessionTerminatedByRemote() {
                    }

                    public void onSessionError(ImsServiceSessionException error) {
                    }

                    public void onSessionEnded() {
                    }
                });
                // The invitation's first message is queued before any later one, so the queue
                // keeps the order in which messages were sent.
                if (session.getFirstMessage() != null) {
                    received.add(session.getFirstMessage());
                }
                session.accept();
            }

            public void onFileTransferInvitation(ContentSharingTransferSession session) {
            }

            public void onImageSharingInvitation(ContentSharingTransferSession session) {
            }

            public void onGroupSessionInvitation(InstantMessageSession session) {
            }
        });
    }

    /**
     * Starts the engine service in the engine's process, every permission granted, as the device
     * would (see JibeServiceTest), and hands each client bind the binder its onBind gives.
     */
    public static JibeService startEngine() {
        Application app = RuntimeEnvironment.getApplication();
        // Every permission in the extended set is granted, so permission checks in the engine
        // pass.
        Shadows.shadowOf(app).grantPermissions(Permissions.extendedPermissions);
        // The single running process is this one, named with the ":jibe.sdk" suffix, so the engine
        // finds itself in its own process.
        Shadows.shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(
                new ActivityManager.RunningAppProcessInfo(app.getPackageName() + ":jibe.sdk", android.os.Process.myPid(), null)));
        // Only create runs, so the service exists but no bind has happened yet; the loop below
        // supplies the binders.
        JibeService engine = Robolectric.buildService(JibeService.class).create().get();
        for (Class<?> binderInterface : new Class<?>[] {IEvent.class, IFileTransfer.class, ILocationSharing.class,
                IChatSession.class, IPresence.class}) {
            // The action is the interface's class name and the package is the app's, so a client's
            // bind for that interface matches this intent and receives the binder that
            // engine.onBind returned for it.
            Intent intent = new Intent(binderInterface.getName()).setPackage(app.getPackageName());
            Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, JibeService.class), engine.onBind(intent));
        }
        return engine;
    }

    /** Connects a client service and waits until it is bound */
    public static <T extends st.jibe.sdk.client.JibeService<?>> T connect(T client) {
        // connect only starts the bind; onServiceConnected is posted to the main looper, so the
        // looper is idled before isConnected is checked.
        client.connect();
        ShadowLooper.idleMainLooper();
        if (!client.isConnected()) {
            throw new AssertionError("client not connected");
        }
        return client;
    }

    /**
     * A listener that ignores every callback, for tests that check the connection through connect
     * instead.
     */
    public static JibeServiceListener quiet() {
        return new JibeServiceListener() {
            public void handleServiceConnected(String serviceName) {
            }

            public void handleServiceDisconnected(String serviceName) {
            }

            public void handleServiceConnectFailed(String serviceName, ConnectFailedReason reason) {
            }
        };
    }

    /** Subscribes to the engine's events of a category through the app's event service */
    public void listen(int category) throws Exception {
        // The EventService is not kept; its observer keeps adding events to the shared queue for
        // the rest of the test.
        EventService service = connect(new EventService(RuntimeEnvironment.getApplication(), quiet()));
        service.subscribe(category, new EventObserver() {
            @Override
            public void notifyEvent(Event event) {
                events.add(event);
            }
        });
    }

    /** @return the next event of that code, skipping others; null after 10 s */
    public Event next(int code) throws Exception {
        // The 10 s deadline is measured on the wall clock, and each pass waits at most 50 ms for
        // an event.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Event deliveries are posted to the main looper, so it is idled on each pass, or
            // nothing would reach the queue.
            ShadowLooper.idleMainLooper();
            Event event = events.poll(50, TimeUnit.MILLISECONDS);
            // Events with other codes are taken off the queue and dropped, so a later call to next
            // can no longer find them.
            if (event != null && event.getEventCode() == code) {
                return event;
            }
        }
        return null;
    }

    /** The user's client answers capability queries with these, whoever asks */
    public static void announce(ImsModule user, Capabilities offered) {
        // Both overloads return the same offered object, whatever contact is asked about.
        user.getCapabilityService().setProvider(new d() {
            public Capabilities a(String contact) {
                return offered;
            }

            public Capabilities a() {
                return offered;
            }
        });
    }

    public static boolean await(BooleanSupplier condition) throws Exception {
        // Up to 200 checks 50 ms apart, idling the looper each time, which gives roughly 10 s. It
        // returns the last check's result instead of throwing, so callers assert on it.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    @Override
    public void close() {
        // Modules are stopped before the server, while it can still answer their shutdown.
        for (ImsModule module : modules) {
            module.stop(TerminationReason.SHUTDOWN);
        }
        server.stop();
    }
}
