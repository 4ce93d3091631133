/*
 * Drives AudioCacheService through explicit intents under Robolectric and checks the broadcasts it
 * sends, the files it writes and its in-memory map. Downloads fetch from AndroidHost's loopback
 * HTTP server, and runUntil or await pumps started services and the main looper until the expected
 * result shows up. The tests cover a successful download with progress and autoplay, three kinds
 * of failed download, deletion, saving and reloading a cache file, and switching cache files
 * during a download. They also cover merging a file into the current map, eviction past the
 * default size, and access through the binder.
 */
package com.cyritix.loudalarms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String BROADCAST = "com.cyritix.loudalarms.AudioCache.broadcast.";
    private static final String EXTRA = "com.cyritix.loudalarms.extra.";
    /**
     * A 200000-byte body; the first test sets one byte so that the file comparison checks real
     * content and not just the length.
     */
    private static final byte[] SOUND = new byte[200000];

    private final AndroidHost host = new AndroidHost(BROADCAST + "STATUS_CHANGE", BROADCAST + "DOWNLOADED",
            BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DELETED", BROADCAST + "SAVED", BROADCAST + "LOADED",
            BROADCAST + "ERROR");

    @After
    public void stopHost() {
        host.stop();
    }

    private Intent action(String action) {
        return new Intent("com.cyritix.loudalarms.AudioCache.action." + action, null, host.app, AudioCacheService.class);
    }

    /**
     * Starts a download and pumps the host until the map marks the URL cached, then returns the
     * service instance.
     */
    private AudioCacheService download(String url) {
        AudioCacheService service = host.start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
        host.runUntil(() -> service.isCached(url));
        return service;
    }

    /**
     * Collects, in the order sent, the STATUS extras of STATUS_CHANGE broadcasts whose FILE extra
     * is this URL.
     */
    private List<String> states(String url) {
        List<String> states = new ArrayList<>();
        for (Intent intent : host.broadcasts) {
            if (intent.getAction().endsWith("STATUS_CHANGE") && url.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                states.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return states;
    }

    @Test
    public void downloadCachesTheFileShowsProgressAndAutoplays() throws Exception {
        SOUND[123] = 7;
        String url = host.serve("/a.mp3", "audio/mpeg", 200, SOUND);
        Intent autoplay = action("START");
        // With AUTOPLAY the service is given a PendingIntent for START; the test later waits until
        // runUntil has started an intent equal to it.
        AudioCacheService service = host.start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url)
                .putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getService(host.app, 0, autoplay, PendingIntent.FLAG_IMMUTABLE)));
        IntentFilter progressFilter = new IntentFilter("com.cyritix.loudalarms.FileDownloader.broadcast.PROGRESS");
        progressFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered after the service, so it reads the notification that the service updated.
        int[] progress = new int[1];
        NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
                progress[0] = shown.extras.getInt(Notification.EXTRA_PROGRESS);
            }
        }, progressFilter);
        Intent downloaded = host.await(BROADCAST + "DOWNLOADED");

        // A good download passes QUEUED, DOWNLOADING and DOWNLOADED in that order, and TO_PATH
        // names the file that holds the served bytes.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), states(url));
        assertEquals(service.getItemPath(url), downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(SOUND, Files.readAllBytes(new File(service.getItemPath(url)).toPath()));
        // The last progress read from the notification is the full body length, 200000.
        assertEquals(SOUND.length, progress[0]);
        host.runUntil(() -> host.started.stream().anyMatch(autoplay::filterEquals));

        // A second request for the cached URL downloads nothing and reports ALREADY_IN_CACHE with
        // the same path.
        host.start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
        assertEquals(service.getItemPath(url), host.await(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        // Nothing is downloaded, so nothing would take the service out of the foreground again.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failedDownloadsEndInErrorAndLeaveTheForeground() throws Exception {
        // Three kinds of failure: an HTTP 404, an HTML response served under a .mp3 path, and a
        // refused connection on port 1 of loopback. Each must end in ERROR, leave the URL uncached
        // and leave no file behind.
        String missing = host.serve("/missing.mp3", "text/plain", 404, new byte[1]);
        String page = host.serve("/page.mp3", "text/html; charset=utf-8", 200, new byte[10]);
        String refused = "http://127.0.0.1:1/refused.mp3";
        AudioCacheService service = null;
        for (String url : new String[] {missing, page, refused}) {
            service = host.start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
            host.runUntil(() -> states(url).contains("ERROR"));
            assertFalse(service.isCached(url));
            assertFalse(new File(service.getItemPath(url)).exists());
        }
        // After the last failure the service has left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String url = host.serve("/b.mp3", "audio/mpeg", 200, SOUND);
        AudioCacheService service = download(url);
        String path = service.getItemPath(url);

        host.start(action("DELETE").putExtra(EXTRA + "FROM_URI", url));

        // DELETED carries the removed path; the file is gone and the entry no longer counts as
        // cached.
        assertEquals(path, host.await(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(url));
    }

    @Test
    public void savedCacheLoadsBackWhenSwitchedTo() throws Exception {
        AudioCacheService service = host.start(action("START"));
        // Setting a size and state on an unknown URL is the change that lets the ONLY_IF_CHANGED
        // save go ahead.
        service.setItemSizeAndState("http://x/saved.mp3", 42, CacheItem.CacheState.CANCELLED);
        host.start(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertEquals("saved", host.await(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        // Saved again with nothing changed, and afterwards no further service start is queued.
        host.start(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertNull(shadowOf(host.app).peekNextStartedService());

        // A new process has no map registered under the name, so switching reads the file.
        AudioCacheService.registerCache("saved", null);
        // Switching to a file that was never saved is reported with an ERROR broadcast.
        service.switchCache("missing", false);
        assertNotNull(host.await(BROADCAST + "ERROR"));
        service.switchCache("saved", false);
        assertEquals("saved", host.await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        // The reloaded entry keeps both the size and the CANCELLED state it was saved with.
        assertEquals(42, service.getItem("http://x/saved.mp3").size);
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem("http://x/saved.mp3").state);

        host.broadcasts.clear();
        // LOAD_CACHE without FILENAME reloads the current cache file, here saved.
        host.start(action("LOAD_CACHE"));
        assertEquals("saved", host.await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        String url = host.serve("/c.mp3", "audio/mpeg", 200, SOUND);
        AudioCacheService service = host.start(action("START"));
        // The download starts while first is current and finishes after the switch to second, so
        // its result must land in first's file and not in the current map.
        service.switchCache("first", false);
        host.start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
        service.switchCache("second", false);
        host.await(BROADCAST + "DOWNLOADED");

        AudioCacheMap first = new AudioCacheMap(10, null);
        first.load(host.app, "first");
        assertTrue(first.isCached(url));
        assertTrue(new File(first.getPath(url)).exists());
        assertFalse(service.isLoaded(url));
    }

    @Test
    public void mergeAndDeleteFoldsAFileIntoTheCurrentMap() throws Exception {
        AudioCacheService service = host.start(action("START"));
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setState("http://x/other.mp3", CacheItem.CacheState.READY);
        other.save(host.app, "other");
        service.setItemState("http://x/current.mp3", CacheItem.CacheState.READY);

        // AudioCacheLoader started with MERGE_AND_DELETE folds the other file's entries into the
        // current map and then deletes that file, which runUntil waits for.
        host.start(new Intent(host.app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "other")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        host.await(BROADCAST + "LOADED");
        host.runUntil(() -> !host.app.getFileStreamPath("other").exists());

        assertTrue(service.isLoaded("http://x/other.mp3"));
        assertTrue(service.isLoaded("http://x/current.mp3"));
        assertTrue(AudioCacheService.isNotFound(host.app, "other"));
    }

    @Test
    public void mapPastItsSizeDeletesTheDroppedFile() throws Exception {
        String url = host.serve("/d.mp3", "audio/mpeg", 200, SOUND);
        AudioCacheService service = download(url);
        String path = service.getItemPath(url);
        // Adding defaultCacheSize new entries after the download pushes the downloaded URL out as
        // the least recently used.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
            service.setItemState("http://x/" + i, CacheItem.CacheState.READY);
        }
        // Evicting a downloaded entry deletes its file and reports DELETED with the URL in
        // FROM_URI.
        assertEquals(url, host.await(BROADCAST + "DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(new File(path).exists());
        assertFalse(service.isLoaded(url));
    }

    @Test
    public void bindingReachesTheCache() throws Exception {
        host.start(action("START"));
        // onBind returns a ServiceBinder holding the service, which the unchecked cast relies on.
        AudioCacheService service = ((ServiceBinder<AudioCacheService>) host.service(AudioCacheService.class)
                .onBind(action("START"))).getService();
        String url = "http://x/bound.mp3";
        service.setItemSizeAndState(url, 5, CacheItem.CacheState.QUEUED);
        service.setItemSize(url, 6);
        // Later setters overwrite earlier values: size 5 becomes 6 and QUEUED becomes ERROR.
        service.setItemState(url, CacheItem.CacheState.ERROR);
        service.setItemPinned(url, true);

        assertTrue(service.isLoaded(url));
        // A pinned entry counts as cached even in the ERROR state and without a file.
        assertTrue(service.isCached(url));
        assertEquals(6, service.getItem(url).size);
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(url).state);
        // An entry that never got a file name reports empty strings for both its name and its
        // path.
        assertEquals("", service.getItemFileName(url));
        assertEquals("", service.getItemPath(url));
        assertTrue(new File(service.getCacheDirectory()).isAbsolute());
    }
}
