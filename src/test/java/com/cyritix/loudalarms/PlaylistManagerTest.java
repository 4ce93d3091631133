/*
 * Exercises Audio141871_PlaylistManager through explicit intents. Its main test expands a playlist
 * from resource arrays, saves it, loads it back and plays a track. Other tests cover stale,
 * missing and empty-name loads, saving without a playlist, cancelling, and status queries. The
 * manager's broadcast and extra prefixes differ, so both constants are needed. A playlist built
 * without tracks is handed to the manager before every test, and AndroidHost pumps services and
 * the main looper until each expected broadcast arrives.
 */
package com.cyritix.loudalarms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = "com.cyritix.loudalarms.Audio141871.PlaylistManager.";
    private static final String EXTRA = "com.cyritix.loudalarms.PlaylistManager.extra.";
    private final AndroidHost host = new AndroidHost(PREFIX + "broadcast.ERROR", PREFIX + "broadcast.PLAYLIST_LOADED",
            PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED");

    @Before
    public void handOverAPlaylistToExpand() {
        // The builder has no tracks and was never cancelled, so build returns a playlist with id
        // alarms, both folders inbox, name Alarms and source res, which EXPAND then fills with
        // tracks.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("alarms", "inbox");
        builder.title = "Alarms";
        builder.description = "Loud ones";
        builder.name = "res";
        Audio141871_PlaylistManager.setLoadedPlaylist(builder.build());
    }

    @After
    public void stopHost() {
        host.stop();
    }

    private Intent request(String action) {
        return new Intent(PREFIX + "action." + action, null, host.app, Audio141871_PlaylistManager.class);
    }

    private Intent expand() {
        // The four extras name string-array resources that give each track's file, title,
        // description and type.
        return request("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    private String status(String broadcast) {
        // Waits for the newest broadcast of that kind and returns its STATUS extra, the name of a
        // PlaylistStatus.
        return host.await(PREFIX + "broadcast." + broadcast).getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void expandedPlaylistIsSavedLoadedBackAndPlayed() {
        // SAVE_AFTER_EXPANDING makes one request expand and then save under FILENAME, so both
        // broadcasts arrive.
        host.start(expand().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", "alarms"));
        assertEquals("alarms", host.await(PREFIX + "broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("alarms", host.await(PREFIX + "broadcast.PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        Playlist expanded = Audio141871_PlaylistManager.getLoadedPlaylist();
        assertEquals("Alarms", expanded.name);
        assertEquals("Loud ones", expanded.description);
        // The name and description come from the builder while the tracks come from resources;
        // index 1 is the second track.
        assertEquals("Middle beep", expanded.tracks.get(1).title);
        // The manager also hands the playlist it holds to AudioService as the same object.
        assertSame(expanded, AudioService.playlist);

        // Clearing the held playlist makes sure the next one really comes from the saved file.
        Audio141871_PlaylistManager.setLoadedPlaylist(null);
        host.start(Audio141871_PlaylistManager.createLoadIntent(host.app, "alarms"));
        assertEquals("alarms", host.await(PREFIX + "broadcast.PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = Audio141871_PlaylistManager.getLoadedPlaylist();
        assertEquals(PlaylistStatus.FRESH, Audio141871_PlaylistManager.getStatus(host.app));
        assertEquals(expanded.tracks.get(2).file, loaded.tracks.get(2).file);
        // source was written to the file and read back, not rebuilt from resources.
        assertEquals("res", loaded.source);
        assertSame(loaded, AudioService.playlist);

        // Robolectric's MediaPlayer is told about the track's URI so that the player can prepare
        // and start it.
        host.playable(loaded.tracks.get(2).file);
        SoundboardService player = host.start(new Intent("com.cyritix.loudalarms.soundboard.action.PLAY", null, host.app,
                SoundboardService.class).putExtra(AudioService.EXTRA_TRACK, 2));
        // Playing track 2 puts its title, with a playing suffix, into the foreground notification.
        host.runUntil(() -> player.state == AudioService.PlaybackState.Playing);
        assertEquals("High beep (playing)",
                shadowOf(player).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void loadsThatFindNothingUsableSayWhy() throws Exception {
        host.start(request("SAVE").putExtra(EXTRA + "FILENAME", "old"));
        host.await(PREFIX + "broadcast.PLAYLIST_SAVED");
        // Sleeping 20 ms makes the saved file older than the 10 ms limit of the next load.
        Thread.sleep(20);

        // A file older than MAX_AGE_MILLISECS is not used and is reported as STALE; a limit of
        // 60000 ms accepts the same file.
        host.start(request("LOAD").putExtra(EXTRA + "FILENAME", "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals("STALE", status("PLAYLIST_NOT_LOADED"));
        // Clearing keeps the STALE broadcast from satisfying the later NOT_FOUND check.
        host.broadcasts.clear();
        host.start(request("LOAD").putExtra(EXTRA + "FILENAME", "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L));
        host.await(PREFIX + "broadcast.PLAYLIST_LOADED");
        host.start(request("LOAD").putExtra(EXTRA + "FILENAME", "missing"));
        assertEquals("NOT_FOUND", status("PLAYLIST_NOT_LOADED"));
        // An empty file name fails with ERROR_LOADING instead of NOT_FOUND.
        host.start(request("LOAD").putExtra(EXTRA + "FILENAME", ""));
        assertEquals("ERROR_LOADING", status("ERROR"));
    }

    @Test
    public void savingNothingIsAnError() {
        Audio141871_PlaylistManager.setLoadedPlaylist(null);
        // With no held playlist the save fails with ERROR_SAVING and creates no file.
        host.start(request("SAVE").putExtra(EXTRA + "FILENAME", "nothing"));
        assertEquals("ERROR_SAVING", status("ERROR"));
        assertFalse(host.app.getFileStreamPath("nothing").exists());
    }

    @Test
    public void afterCancelLoadsAndExpansionsAreCancelled() {
        // A CANCEL request makes the following load and expansion end as cancelled.
        host.start(request("CANCEL"));
        host.start(Audio141871_PlaylistManager.createLoadIntent(host.app, "alarms"));
        assertEquals("CANCELLED_LOADING", status("ERROR"));
        host.broadcasts.clear();
        host.start(expand());
        assertEquals("CANCELLED_EXPANDING", status("ERROR"));
        // Requests run in turn, so once this save is reported the expansion has said all it says.
        host.start(request("SAVE").putExtra(EXTRA + "FILENAME", "after"));
        host.await(PREFIX + "broadcast.PLAYLIST_SAVED");
        // Since the clear, only the CANCELLED_EXPANDING error and this save were broadcast; a save
        // after a cancel still succeeds.
        assertEquals(2, host.broadcasts.size());
    }

    @Test
    public void statusQueriesReadTheStoredStatus() {
        for (PlaylistStatus status : new PlaylistStatus[] {PlaylistStatus.LOADING, PlaylistStatus.EXPANDING, PlaylistStatus.SAVING}) {
            // The status is stored by name under STATUS in the PLAYLIST_MANAGER preferences;
            // commit writes it synchronously so the queries see it.
            host.app.getSharedPreferences(Audio141871_PlaylistManager.PLAYLIST_MANAGER, Context.MODE_PRIVATE).edit()
                    .putString("STATUS", status.name()).commit();
            assertEquals(status, Audio141871_PlaylistManager.getStatus(host.app));
            // Expected: LOADING counts only as loading, EXPANDING for both combined queries, and
            // SAVING only as saving.
            assertEquals(status == PlaylistStatus.EXPANDING, Audio141871_PlaylistManager.isExpanding(host.app));
            assertEquals(status != PlaylistStatus.SAVING, Audio141871_PlaylistManager.isLoadingOrExpanding(host.app));
            assertEquals(status != PlaylistStatus.LOADING, Audio141871_PlaylistManager.isSavingOrExpanding(host.app));
        }
    }
}
