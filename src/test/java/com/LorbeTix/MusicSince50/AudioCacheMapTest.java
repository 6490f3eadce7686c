/*
 * Checks AudioCacheMap through its public calls alone. Status changes create entries and notify a
 * listener. Going past capacity evicts the oldest entry without a kept file, together with its
 * file. A merge and a save/load round trip keep what the map already holds. Every test shares one
 * map of capacity two, whose deletion callback records each evicted URI and appends " failed" when
 * the callback's success argument is false.
 */
package com.LorbeTix.MusicSince50;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest
{
    private final List<String> deleted = new ArrayList<>();
    /**
     * The callback gets (uri, path, success) for each eviction, so the list shows which URIs went
     * and in what order.
     */
    private final AudioCacheMap map = new AudioCacheMap(2, (uri, path, success) -> deleted.add(uri + (success ? "" : " failed")));

    @Test
    public void aStatusChangeMakesAnEntryAndTellsTheListener()
    {
        List<String> changes = new ArrayList<>();
        map.statusListener = (uri, state) -> changes.add(uri + " " + state);
        // An unknown URI returns the very object CacheItem.empty() gives, not null, which is why
        // identity is asserted.
        assertSame(CacheItem.empty(), map.getItem("http://a"));
        map.setItemStatus("http://a", CacheItem.CacheState.QUEUED);
        map.setItemStatus("http://a", CacheItem.CacheState.DOWNLOADING);
        assertTrue(map.contains("http://a"));
        assertEquals(CacheItem.CacheState.DOWNLOADING, map.getItemStatus("http://a"));
        assertEquals(List.of("http://a QUEUED", "http://a DOWNLOADING"), changes);
        // Even DOWNLOADING is not enough: availability only follows once the flag below is set.
        assertFalse("only a kept file is available", map.isAvailable("http://a"));
        map.setItemFlag("http://a", true);
        assertTrue(map.isAvailable("http://a"));
    }

    @Test
    public void pastItsSizeTheOldestEntryWithoutAKeptFileGoesWithItsFile() throws Exception
    {
        // The kept entry is added first, so it is the oldest; eviction has to pass over it because
        // its flag is true.
        map.setPendingPath("http://kept.mp3", map.getDownloadPath("http://kept.mp3"));
        map.setItemFlag("http://kept.mp3", true);
        map.setPendingPath("http://old.mp3", map.getDownloadPath("http://old.mp3"));
        // The file is created at the path the map assigned, so the eviction can be seen to delete
        // it.
        File old = new File(map.getItemPath("http://old.mp3"));
        old.getParentFile().mkdirs();
        assertTrue(old.createNewFile());
        // This third entry takes the map past two, and old.mp3, the oldest unflagged entry, goes
        // with its file.
        map.setItemStatus("http://new.mp3", CacheItem.CacheState.QUEUED);
        assertFalse(map.contains("http://old.mp3"));
        assertFalse(old.exists());
        assertEquals(List.of("http://old.mp3"), deleted);
        assertTrue(map.contains("http://kept.mp3"));

        // With both remaining entries flagged, no entry qualifies for eviction, yet the next
        // status change must still be recorded.
        map.setItemFlag("http://new.mp3", true);
        map.setItemStatus("http://third.mp3", CacheItem.CacheState.QUEUED);
        assertEquals("a full map of kept files still takes a new entry", CacheItem.CacheState.QUEUED, map.getItemStatus("http://third.mp3"));
    }

    @Test
    public void aMergeTakesOnlyWhatThisMapLacksOrDoesNotKeep() throws Exception
    {
        // No callback is given, and with capacity ten this map never evicts here.
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setItemFlag("http://a", true);
        other.setItemStatus("http://b", CacheItem.CacheState.ERROR);
        // Both maps know b, so the merge must leave this map's DOWNLOADED in place of the other's
        // ERROR.
        map.setItemStatus("http://b", CacheItem.CacheState.DOWNLOADED);
        map.mergeFrom(other);
        assertTrue(map.isAvailable("http://a"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, map.getItemStatus("http://b"));

        // The round trip goes through the app's files directory; the loaded map must carry the
        // merged entry a as well as b.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "cache.dat");
        map.save(file);
        AudioCacheMap loaded = AudioCacheMap.load(file);
        assertTrue(loaded.isAvailable("http://a"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.getItemStatus("http://b"));
    }
}
