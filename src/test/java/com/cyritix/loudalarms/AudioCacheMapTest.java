/*
 * Tests AudioCacheMap on its own: per-URI state changes and their listener, merging one map into
 * another, and eviction of the least recently used entry together with deletion of its file.
 */
package com.cyritix.loudalarms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void setStateMakesTheEntryAndTellsTheListener() {
        List<String> told = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.statusListener = (uri, state) -> told.add(uri + " " + state);

        // getItem on an unknown URI returns a READY item without adding it, so contains stays
        // false until a setter creates the entry.
        assertEquals(CacheItem.CacheState.READY, map.getItem("u").state);
        assertFalse(map.contains("u"));
        map.setState("u", CacheItem.CacheState.QUEUED);
        map.setSizeAndState("u", 3, CacheItem.CacheState.DOWNLOADING);

        assertEquals(List.of("u QUEUED", "u DOWNLOADING"), told);
        assertEquals(3, map.getItem("u").size);
        // A size and the DOWNLOADING state alone don't count as cached; setDownloaded does.
        assertFalse(map.isCached("u"));
        map.setDownloaded("u", true);
        assertTrue(map.isCached("u"));
    }

    @Test
    public void mergeAddsMissingEntriesAndTakesDownloadedOnes() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        AudioCacheMap other = new AudioCacheMap(10, null);
        map.setSize("kept", 1);
        map.setSize("replaced", 1);
        other.setSize("kept", 2);
        other.setDownloaded("replaced", true);
        other.setSize("added", 2);

        // Expected: a local entry survives unless the other map's copy is downloaded, and missing
        // entries are taken over as the same objects.
        map.mergeFrom(other);

        assertEquals(1, map.getItem("kept").size);
        assertSame(other.getItem("replaced"), map.getItem("replaced"));
        assertSame(other.getItem("added"), map.getItem("added"));
    }

    @Test
    public void pastItsSizeTheLeastRecentlyUsedEntryAndItsFileGo() throws Exception {
        List<String> deleted = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, success) -> deleted.add(uri + " " + success));
        for (String uri : new String[] {"a", "b"}) {
            map.setFileName(uri, map.newFileName(uri));
            new File(map.getDirectory()).mkdirs();
            new File(map.getPath(uri)).createNewFile();
        }
        String path = map.getPath("b");
        // Reading a makes b the least recently used, so adding c as the third entry of a map sized
        // two evicts b.
        map.getItem("a");
        map.setState("c", CacheItem.CacheState.READY);

        assertFalse(map.contains("b"));
        assertTrue(map.contains("a"));
        // The deletion is reported asynchronously, so the main looper is run until the listener
        // has been called.
        new AndroidHost().runUntil(() -> !deleted.isEmpty());
        assertEquals(List.of("b true"), deleted);
        assertFalse(new File(path).exists());
    }
}
