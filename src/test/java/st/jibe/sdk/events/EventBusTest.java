/*
 * Exercises the singleton EventBus. Observers subscribe by category, so an event reaches only the
 * observers of its own category. Sticky events are kept so that observers registered later get
 * them replayed, and progress events from one source are thinned.
 */
package st.jibe.sdk.events;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import st.jibe.sdk.client.events.Event;
import st.jibe.sdk.client.events.EventObserver;

@RunWith(RobolectricTestRunner.class)
public class EventBusTest {

    private static final class Recorder extends EventObserver {
        final List<Integer> codes = new ArrayList<Integer>();

        @Override
        public void notifyEvent(Event event) {
            codes.add(event.getEventCode());
        }
    }

    @Test
    public void eventsReachTheirCategoryAndStickyOnesReachLateObservers() {
        EventBus bus = EventBus.getInstance();
        Recorder ims = new Recorder();
        Recorder auth = new Recorder();
        // The returned id is what removeObserver needs later; the category 4 observer hears codes
        // 40100 to 40106, while the category 1 observer hears none.
        int imsId = bus.addObserver(4, ims);
        bus.addObserver(1, auth);

        bus.post(new Event(40100, 0L, 0L));
        bus.postSticky(new Event(40106, 0L, 100L));
        bus.postSticky(new Event(40106, 0L, 101L));
        assertEquals(List.of(40100, 40106, 40106), ims.codes);
        assertEquals(List.of(), auth.codes);

        Recorder late = new Recorder();
        // registerObserver, unlike addObserver, replays the kept sticky event. Only one 40106
        // arrives from the two sticky posts, so the second post replaced the first.
        bus.registerObserver(4, late);
        assertEquals(List.of(40106), late.codes);

        bus.removeObserver(4, imsId);
        bus.post(new Event(40102, 0L, 0L));
        assertEquals(3, ims.codes.size());
        assertEquals(List.of(40106, 40102), late.codes);
    }

    @Test
    public void progressOfASourceIsThinnedButItsCompletionAlwaysPosted() {
        EventBus bus = EventBus.getInstance();
        Recorder transfers = new Recorder();
        bus.addObserver(2, transfers);
        long total = 100L << 32;
        // The total 100 sits in the high 32 bits and the current in the low bits, so the three
        // posts report 10, 20 and 100 of 100. Only two are delivered; the last one, whose current
        // equals its total, is the completion.
        bus.postProgress(new Event(20012, 77L, total | 10));
        bus.postProgress(new Event(20012, 77L, total | 20));
        bus.postProgress(new Event(20012, 77L, total | 100));
        assertEquals(List.of(20012, 20012), transfers.codes);
    }
}
