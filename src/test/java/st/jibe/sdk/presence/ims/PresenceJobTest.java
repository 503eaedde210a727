/*
 * Follows one presence exchange between Alice's app and Bob's IMS module. Alice's app is started
 * registered, and events of category 9 are subscribed to. Her engine's IPresence binder is then
 * bound directly, with no client service in between. Bob adds Alice's URI to a list and
 * subscribes; the test waits until the app broadcasts an incoming presence request naming Bob.
 * Alice then shares with Bob and publishes a note, which must reach Bob by notification. Finally
 * Bob publishes his own presence, which must reach Alice's app as a presence event naming him.
 */
package st.jibe.sdk.presence.ims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.brasavik.rcs.core.ims.ImsModule;
import com.brivavex.rcs.core.ims.service.presence.PresenceService;
import com.brivavex.rcs.core.ims.service.presence.PresenceServiceListener;
import com.brivavex.rcs.core.ims.service.presence.PresenceUserService;
import com.brivavex.rcs.core.ims.xml.presence.elements.Status;
import com.brivavex.rcs.core.ims.xml.presence.ext.PresenceElements;
import com.brivavex.rcs.core.ims.xml.presence.pidf.Basic;
import com.brivavex.rcs.core.ims.xml.presence.pidf.PidfCodec;
import com.brivavex.rcs.core.ims.xml.presence.tuple.Tuple;
import com.brivavex.rcs.core.ims.xml.rlmi.State;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import st.jibe.sca.Host;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sdk.client.presence.IPresence;
import st.jibe.sdk.client.presence.PresenceData;
import st.jibe.sdk.client.presence.PresenceEvent;
import st.jibe.sdk.filetransfer.TwoUsers;

/**
 * Job 14: Bob (a phone of the stand-in network) asks to watch Alice, whose app, registered there
 * with the presence provider its engine made, hears the pending watcher and tells the app; she
 * shares with him through the engine's presence binder and publishes a note, which Bob gets by
 * NOTIFY from the presence server; his own presence, shared with her, reaches her app as an event.
 */
@RunWith(RobolectricTestRunner.class)
public class PresenceJobTest {

    private static final String ALICE = "+15550001";
    private static final String BOB = "+15550002";

    private TwoUsers users;

    @After
    public void tearDown() {
        // Stops Bob's module and the server.
        users.close();
    }

    @Test
    public void watcherRequestReachesAliceAndTheirPresenceIsShared() throws Exception {
        users = new TwoUsers();
        JibeApplication app = Host.startRegistered(users.server, ALICE);
        // The subscription is made at the start, so the presence event at the end of the test is
        // not posted before anyone listens.
        users.listen(9);
        // The engine's presence binder, bound as a client binds it
        final IBinder[] binder = new IBinder[1];
        // The binder is kept in an array so the anonymous connection can set it. It is only set
        // once the looper is idled below, which is when onServiceConnected runs.
        app.bindService(new Intent(IPresence.class.getName()).setPackage(app.getPackageName()),
                new ServiceConnection() {
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        binder[0] = service;
                    }

                    public void onServiceDisconnected(ComponentName name) {
                    }
                }, Context.BIND_AUTO_CREATE);
        ShadowLooper.idleMainLooper();
        // With the binder used directly, each IPresence call returns its result to this thread.
        IPresence alice = IPresence.Stub.asInterface(binder[0]);

        // Bob puts Alice in his list and watches it, hearing her presence from the server
        ImsModule bob = users.register(BOB);
        // Alice is registered on the same network, so her URI is built with Bob's home domain.
        String aliceUri = "sip:" + ALICE + "@" + bob.getUserProfile().getHomeDomain();
        final BlockingQueue<String> notes = new LinkedBlockingQueue<String>();
        bob.getService(PresenceService.class).addListener(new PresenceServiceListener() {
            // Only notifications whose tuple has a note are queued, as "<entity> <first note>",
            // which is the exact form the later await compares against.
            public void onPresenceUpdate(NotificationType type, PidfCodec pidf) {
                Tuple tuple = PresenceElements.findTuple(pidf);
                if (tuple != null && !tuple.getNotes().isEmpty()) {
                    notes.add(pidf.getEntity() + " " + tuple.getNotes().get(0).getText());
                }
            }

            public void onServiceReady() {
            }

            public void onResourceStateUpdate(String uri, State state) {
            }
        });
        PresenceUserService bobLists = bob.getService(PresenceUserService.class);
        // Bob's list documents are fetched before Alice is added to the list named
        // "rcs_basic_spi_only", and the subscription follows.
        bobLists.getDocuments();
        bobLists.addUserToList(aliceUri, "rcs_basic_spi_only");
        bob.getService(PresenceService.class).subscribe();

        // Alice's app is told of the pending watcher
        assertTrue(TwoUsers.await(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(intent ->
                "st.jibe.intent.action.presence.incomingPresenceRequest".equals(intent.getAction())
                        && intent.getStringExtra("jibe.intent.extra.userId").contains(BOB))));

        // She shares with him; a presence without presentity is refused, her note is published
        assertTrue(alice.share(BOB, new ArrayList<String>(Arrays.asList("jibe.presence.feature.VIP"))).succeeded());
        // A PresenceData with a null presentity is expected to return code 6 and publish nothing.
        assertEquals(6, alice.publish(new PresenceData((String) null)).getCode());
        PresenceData note = new PresenceData(aliceUri);
        note.setAvailability("open");
        note.setFreeText("At lunch");
        assertTrue(alice.publish(note).succeeded());
        // Passes only once Bob has received the note with Alice's URI as the entity.
        assertTrue(TwoUsers.await(() -> notes.contains(aliceUri + " At lunch")));

        // Bob's presence reaches her app, whose engine watches her list, as a presence event
        PidfCodec bobPresence = new PidfCodec();
        bobPresence.setEntity(bob.getUserProfile().getPublicUri());
        Tuple tuple = new Tuple();
        tuple.getElements().add(new Status(Basic.OPEN));
        bobPresence.getElements().add(tuple);
        // Bob publishes a PIDF with one tuple whose status is OPEN; the call is expected to return
        // status 201.
        assertEquals(201, bob.getXcapServiceManager().getPidfClient().publishPresence(bobPresence).getStatusCode());
        PresenceEvent event;
        // next drops events of other codes and returns null after 10 s. The loop also skips
        // presence events for other users, ending either at Bob's event or at null, which then
        // fails the assertNotNull.
        do {
            event = (PresenceEvent) users.next(90050);
        } while (event != null && !event.getUserId().contains(BOB));
        assertNotNull(event);
    }
}
