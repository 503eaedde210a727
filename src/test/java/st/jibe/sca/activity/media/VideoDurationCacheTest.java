/*
 * Puts 257 durations into VideoDurationCache and checks that its size counts 4 per entry, with
 * 1024 after 256 entries stay, and that the least recently used entry is dropped.
 */
package st.jibe.sca.activity.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class VideoDurationCacheTest {

    @Test
    public void everyEntryWeighsFourSoAtMost256DurationsStay() {
        VideoDurationCache.initialize();
        VideoDurationCache cache = VideoDurationCache.getInstance();
        // The bound is inclusive, so i runs from 0 to 256, which makes 257 puts.
        for (int i = 0; i <= 256; i++) {
            cache.put("video" + i, Integer.valueOf(i * 1000));
        }

        assertEquals(1024, cache.size());
        // The least recently used entry made room for the 257th.
        assertNull(cache.get("video0"));
        assertEquals(Integer.valueOf(256000), cache.get("video256"));
    }
}
