package st.jibe.sdk.presence.ims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.brasavik.rcs.core.ims.ImsModule;
import com.brivavex.rcs.core.ims.service.presence.PresenceService;
import com.brivavex.rcs.core.ims.service.presence.PresenceServiceListener;
import com.brivavex.rcs.core.ims.service.presence.PresenceUserService;
import com.brivavex.rcs.core.ims.service.presence.WatcherInfoService;
import com.brivavex.rcs.core.ims.xml.presence.ext.PresenceElements;
import com.brivavex.rcs.core.ims.xml.presence.pidf.PidfCodec;
import com.brivavex.rcs.core.ims.xml.presence.tuple.Tuple;
import com.brivavex.rcs.core.ims.xml.rlmi.State;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import st.jibe.sdk.client.presence.IPresence;
import st.jibe.sdk.client.presence.PresenceData;
import st.jibe.sdk.client.presence.PresenceEvent;
import st.jibe.sdk.filetransfer.TwoUsers;
import st.jibe.sdk.rcs.database.ContactDatabase;
import st.jibe.sdk.service.JibeService;
import st.jibe.sdk.service.ServiceEngines;
import st.jibe.sdk.sync.service.JibeApplication;

/**
 * Alice publishes a note through the engine's presence binder; she and Bob share their presence
 * (XCAP lists and rules on the stand-in network), and Bob, watching her presence list, gets the
 * note by NOTIFY from the presence server, stored and reported to his client as an event.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = JibeApplication.class)
public class PresenceJobTest {

    private static final List<String> VIP = Arrays.asList("jibe.presence.feature.VIP");

    private TwoUsers users;

    @After
    public void tearDown() {
        users.close();
    }

    /** @return the presence manager of a user, built and started as RcsEngine does it */
    private static ImsPresenceManager presence(ImsModule module) throws Exception {
        final CountDownLatch ready = new CountDownLatch(1);
        ImsPresenceManager manager = new ImsPresenceManager(RuntimeEnvironment.getApplication(), new PresenceListener() {
            public void onPresenceReady() {
                ready.countDown();
            }

            public void onPresenceFailed() {
            }
        }, ContactStore.getInstance(), module.getService(PresenceService.class), module.getService(PresenceUserService.class),
                module.getService(WatcherInfoService.class), module.getPresenceManager());
        manager.restartInitThread();
        assertTrue(ready.await(10, TimeUnit.SECONDS));
        return manager;
    }

    @Test
    public void noteAlicePublishesReachesBobWatchingHer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JibeService service = TwoUsers.startEngine();
        ContactDatabase.init(app);
        users = new TwoUsers();
        ImsModule alice = users.register("+15550001");
        ImsModule bob = users.register("+15550002");
        ServiceEngines.getInstance().getPresenceEngine().registerProvider(presence(alice));
        ImsPresenceManager bobPresence = presence(bob);
        IPresence client = IPresence.Stub.asInterface(service.onBind(new Intent(IPresence.class.getName()).setPackage(app.getPackageName())));
        users.listen(9);
        final BlockingQueue<String> notes = new LinkedBlockingQueue<String>();
        bob.getService(PresenceService.class).addListener(new PresenceServiceListener() {
            public void onPresenceUpdate(NotificationType type, PidfCodec pidf) {
                Tuple tuple = PresenceElements.findTuple(pidf);
                notes.add(pidf.getEntity() + " " + (tuple == null || tuple.getNotes().isEmpty() ? "" : tuple.getNotes().get(0).getText()));
            }

            public void onServiceReady() {
            }

            public void onResourceStateUpdate(String uri, State state) {
            }
        });

        // Each shares with the other: Bob is in Alice's granted contacts, Alice in Bob's buddies
        assertTrue(client.share("+15550002", new ArrayList<String>(VIP)).succeeded());
        assertTrue(bobPresence.share("+15550001", new ArrayList<String>(VIP)).succeeded());

        // A presence without presentity is refused; Alice's note is published
        assertEquals(6, client.publish(new PresenceData((String) null)).getCode());
        PresenceData note = new PresenceData(alice.getUserProfile().getPublicUri());
        note.setAvailability("open");
        note.setFreeText("At lunch");
        assertTrue(client.publish(note).succeeded());

        // Bob's module hears it from the presence server; the engine stores it and tells the client
        // (both users' engines share one process here, its store and its event bus)
        String aliceUri = alice.getUserProfile().getPublicUri();
        assertTrue(TwoUsers.await(() -> notes.contains(aliceUri + " At lunch")));
        PresenceEvent event;
        do {
            event = (PresenceEvent) users.next(90050);
        } while (event != null && !aliceUri.equals(event.getUserId()));
        assertNotNull(event);
    }
}
