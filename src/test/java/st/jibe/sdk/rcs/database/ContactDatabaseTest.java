/*
 * Checks the contact store against Robolectric's application context. A contact's state and
 * capability flags are written with updateContact and read back through getContactRecord, isKnown
 * and getContactId. A second store class, which walks the device phonebook, is checked to pick up
 * a contact added while its previous pass is still busy. Blocked-number lookups are checked
 * against a row put straight into the UnknownBlockedUsers table. Each test builds its own store
 * through database(), so no store object is shared between tests.
 */
package st.jibe.sdk.rcs.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import com.brasavik.rcs.core.ims.service.capability.Capabilities;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import host.providers.HostProviders;
import st.jibe.sca.fragments.ContactsTabFragmentTest;
import st.jibe.sdk.filetransfer.TwoUsers;

@RunWith(RobolectricTestRunner.class)
public class ContactDatabaseTest {

    /**
     * Each call opens a new store on the Robolectric application, so each test takes one instance
     * and does all its writes and reads through it.
     */
    private ContactDatabase database() {
        return new ContactDatabase(RuntimeEnvironment.getApplication());
    }

    @Test
    public void storesAContactWithItsCapabilitiesAndReadsThemBack() {
        ContactDatabase db = database();
        Capabilities capabilities = new Capabilities();
        capabilities.setChatSupported(true);
        capabilities.setHttpFileTransferSupported(true);
        capabilities.setLastActivityTimestamp(1234L);

        // isKnown turns true after the update with state 2 and false again after the update with
        // state 1, so it follows the stored state and not only whether a row exists.
        assertFalse(db.isKnown("+31612345678"));
        db.updateContact("+31612345678", 2, capabilities);

        ContactDatabase.ContactRecord record = db.getContactRecord("+31612345678");
        // A stored row gets a positive id, while the unknown-number test shows id 0 where no row
        // exists.
        assertTrue(record.id > 0);
        assertEquals(2, record.state);
        assertTrue(record.chatSupported);
        assertTrue(record.httpFileTransferSupported);
        assertFalse(record.videoSharingSupported);
        assertEquals(1234L, record.lastActivityTimestamp);
        assertTrue(db.isKnown("+31612345678"));

        // A later state without capabilities keeps those stored before.
        db.updateContact("+31612345678", 1, null);
        record = db.getContactRecord("+31612345678");
        assertEquals(1, record.state);
        assertTrue(record.httpFileTransferSupported);
        assertFalse(db.isKnown("+31612345678"));
    }

    @Test
    public void contactSavedDuringAPhonebookRunIsEnteredByTheRunThatFollows() throws Exception {
        HostProviders.install();
        ContactDatabase db = database();
        ContactDatabase2 phonebook = new ContactDatabase2(RuntimeEnvironment.getApplication(), db);
        // Two latches hand control between threads. running opens once the first phonebook pass
        // reaches its listener, and saved keeps that pass blocked inside the listener until the
        // contact has been added, so the add falls inside the pass.
        CountDownLatch running = new CountDownLatch(1);
        CountDownLatch saved = new CountDownLatch(1);
        phonebook.setEnabled(true);
        // The first run, over an empty phonebook, is still telling its listener when Finn is saved
        phonebook.addListener(() -> {
            running.countDown();
            try {
                saved.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        phonebook.start();
        // Waits up to 10 seconds for the first pass to reach the listener; false means the pass
        // never got that far.
        assertTrue(running.await(10, TimeUnit.SECONDS));
        ContactsTabFragmentTest.addContact(RuntimeEnvironment.getApplication(), "Finn Ray", "+14085550194");
        // Runs whatever the addContact call posted to the main looper before the blocked pass is
        // released.
        ShadowLooper.idleMainLooper();
        // Releases the first pass, which had already read an empty phonebook, so only a later pass
        // can enter the new contact.
        saved.countDown();
        // getContactId gives 0 for a number without a row, so a nonzero id means a later pass has
        // entered the contact.
        assertTrue(TwoUsers.await(() -> db.getContactId("+14085550194") != 0));
        phonebook.stop();
    }

    @Test
    public void unknownNumberHasAnEmptyRecordAndBlockedNumbersOutsideThePhonebookCount() {
        ContactDatabase db = database();
        // An unknown number gives a record rather than null: id 0, state 0, and the number that
        // was asked for.
        ContactDatabase.ContactRecord record = db.getContactRecord("+4915112345678");
        assertEquals(0L, record.id);
        assertEquals(0, record.state);
        assertEquals("+4915112345678", record.number);

        assertFalse(db.isBlocked("+4915112345678"));
        ContentValues values = new ContentValues();
        values.put("number", "+4915112345678");
        // A row holding only the number column in UnknownBlockedUsers is enough for isBlocked to
        // return true.
        db.getWritableDatabase().insert("UnknownBlockedUsers", null, values);
        assertTrue(db.isBlocked("+4915112345678"));
        // A null number gives false rather than an exception.
        assertFalse(db.isBlocked(null));
    }
}
