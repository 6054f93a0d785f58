/*
 * Checks AudioCacheMap's least-recently-used dropping with pinning, the naming of new cache files,
 * and merging. The map has a capacity of 2, and its listener records each call.
 */
package com.melroVex.CM.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.melroVex.CM.music.CacheItem.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private final List<String> deleted = new ArrayList<>();
    /**
     * Records each call as its from argument and success flag, e.g. "a true".
     */
    private final AudioCacheMap map = new AudioCacheMap(2, (from, to, success) -> deleted.add(from + " " + success));

    @Test
    public void pastCapacityDropsTheLeastRecentlyUsedUnpinnedItem() throws Exception {
        File file = new File(map.getDirectory(), "a.mp3");
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        map.setCachePath("a", file.getPath());
        map.setPinned("b", true);
        // Reading a makes it the most recent, so after c is added the order is b, a, c. That is
        // three items over a capacity of 2. b is pinned and skipped, so a is dropped and its file
        // removed.
        map.getItem("a");
        map.setState("c", State.QUEUED);

        assertEquals(List.of("a true"), deleted);
        assertFalse(file.exists());
        assertFalse(map.isCached("a"));
        assertTrue(map.getItem("b").pinned);
    }

    @Test
    public void filePathsAreNamedAfterTheKeyAndNeverShared() throws Exception {
        String first = map.createFilePath("http://host/music/song.mp3");
        assertEquals(new File(map.getDirectory(), "song.mp3").getPath(), first);
        // Holding the first path under key one makes the next request for the same file name give
        // a different path.
        map.setCachePath("one", first);
        String second = map.createFilePath("http://other/song.mp3");
        assertNotEquals(first, second);
        new File(second).getParentFile().mkdirs();
        // A file existing on disk blocks its path too, so the third request avoids both earlier
        // paths.
        assertTrue(new File(second).createNewFile());
        String third = map.createFilePath("song.mp3");
        assertNotEquals(first, third);
        assertNotEquals(second, third);
    }

    @Test
    public void mergeReplacesItemsOfTheSameKey() {
        AudioCacheMap other = new AudioCacheMap(2, null);
        map.setState("a", State.QUEUED);
        other.setState("a", State.DOWNLOADED);
        map.mergeFrom(other);
        assertEquals(State.DOWNLOADED, map.getItem("a").state);
        // The test expects the merged item not to follow later changes made in other.
        other.setState("a", State.ERROR);
        assertEquals(State.DOWNLOADED, map.getItem("a").state);
    }
}
