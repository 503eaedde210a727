/*
 * Checks the conditional state changes of the presence contact store on a database built for the
 * Robolectric application. changeStateFrom moves one number to a new state only when its current
 * state is one of those given, and returns whether it moved. changeStates applies the same rule to
 * a list of numbers.
 */
package st.jibe.sdk.presence.ims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import st.jibe.sdk.client.presence.PresenceSharingState;
import st.jibe.sdk.rcs.database.ContactDatabase;

@RunWith(RobolectricTestRunner.class)
public class ContactStoreTest {

    @Test
    public void movesAStateOnlyFromTheStatesGiven() {
        // The contact database is initialised before the store singleton is fetched.
        ContactDatabase.init(RuntimeEnvironment.getApplication());
        ContactStore store = ContactStore.getInstance();

        // A number not stored is UNKNOWN, so an incoming request moves it to PENDING once.
        assertTrue(store.changeStateFrom("+31633333333", PresenceSharingState.PENDING,
                PresenceSharingState.UNKNOWN, PresenceSharingState.REVOKED));
        // The number is now PENDING, which is not among UNKNOWN and REVOKED, so a second identical
        // call returns false and changes nothing.
        assertFalse(store.changeStateFrom("+31633333333", PresenceSharingState.PENDING,
                PresenceSharingState.UNKNOWN, PresenceSharingState.REVOKED));
        assertEquals(PresenceSharingState.PENDING, store.getSharingState("+31633333333"));

        store.setUserState("+31644444444", PresenceSharingState.ACTIVE);
        // Target IGNORED, allowed only from PENDING: "+31633333333" (PENDING) moves, while
        // "+31644444444" (ACTIVE) keeps its state.
        store.changeStates(java.util.Arrays.asList("+31633333333", "+31644444444"),
                PresenceSharingState.IGNORED, PresenceSharingState.PENDING);
        assertEquals(PresenceSharingState.IGNORED, store.getSharingState("+31633333333"));
        assertEquals(PresenceSharingState.ACTIVE, store.getSharingState("+31644444444"));
    }
}
