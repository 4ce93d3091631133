/*
 * Drives the app end to end in three steps, each started only after the broadcast that ends the
 * step before. First a served sound is cached. Then a playlist is expanded, saved under alarms and
 * loaded back from that file. Last, the loaded playlist's first track is played. The host's
 * broadcasts list is emptied by print after each step, and host.stop sits in finally so it runs
 * even when a step throws.
 */
package com.cyritix.loudalarms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import java.io.File;
import java.io.InputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric, which stands in for Android, with AndroidHost doing Android's part
 * of running the services that are started: AudioCacheService downloads a sound served on
 * loopback, Audio141871_PlaylistManager expands, saves and loads a playlist, and SoundboardService
 * plays one of its tracks. Prints the broadcasts, states and files that come back.
 * Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * With the suffixes below, these prefixes spell the exact actions and extra keys the services
     * use; every action awaited later is among those handed to the host.
     */
    private static final String CACHE = "com.cyritix.loudalarms.AudioCache.broadcast.";
    private static final String PLAYLISTS = "com.cyritix.loudalarms.Audio141871.PlaylistManager.broadcast.";
    private static final String EXTRA = "com.cyritix.loudalarms.PlaylistManager.extra.";

    private final AndroidHost host = new AndroidHost(CACHE + "STATUS_CHANGE", CACHE + "DOWNLOADED", CACHE + "ERROR",
            PLAYLISTS + "PLAYLIST_EXPANDED", PLAYLISTS + "PLAYLIST_SAVED", PLAYLISTS + "PLAYLIST_LOADED", PLAYLISTS + "ERROR",
            "com.cyritix.loudalarms.AudioService.broadcast.PLAYBACK_STARTED");

    /**
     * Strips the package prefix from each action, so a finished download prints as
     * AudioCache.broadcast.DOWNLOADED, then empties the list so the next step prints only its own
     * broadcasts.
     */
    private void print(String service) {
        for (Intent intent : host.broadcasts) {
            System.out.println(service + ": " + intent.getAction().replace("com.cyritix.loudalarms.", "") + " " + intent.getExtras());
        }
        host.broadcasts.clear();
    }

    @Test
    public void start() throws Exception {
        try (InputStream sound = host.app.getResources().openRawResource(R.raw.beep_high)) {
            // The returned URL is also the cache key, so the lines below look the item up by it.
            String url = host.serve("/alarm.wav", "audio/wav", 200, sound.readAllBytes());
            AudioCacheService cache = host.start(new Intent("com.cyritix.loudalarms.AudioCache.action.DOWNLOAD", null,
                    host.app, AudioCacheService.class).putExtra("com.cyritix.loudalarms.extra.FROM_URI", url));
            host.await(CACHE + "DOWNLOADED");
            print("AudioCacheService");
            // File.length gives 0 for a missing file, so a failed download prints as 0 bytes
            // rather than throwing.
            System.out.println("AudioCacheService: " + url + " is " + cache.getItem(url).state + " at " + cache.getItemPath(url)
                    + ", " + new File(cache.getItemPath(url)).length() + " bytes");

            // Another part of the app hands the manager the playlist to expand.
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("alarms", "alarms");
            builder.title = "Alarms";
            builder.description = "Loud beeps";
            Audio141871_PlaylistManager.setLoadedPlaylist(builder.build());
            // SAVE_AFTER_EXPANDING with FILENAME alarms is why the next wait is for
            // PLAYLIST_SAVED, and why the load below names the same file.
            host.start(new Intent("com.cyritix.loudalarms.Audio141871.PlaylistManager.action.EXPAND", null, host.app,
                    Audio141871_PlaylistManager.class)
                    .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                    .putExtra(EXTRA + "FILENAME", "alarms"));
            host.await(PLAYLISTS + "PLAYLIST_SAVED");
            host.start(Audio141871_PlaylistManager.createLoadIntent(host.app, "alarms"));
            host.await(PLAYLISTS + "PLAYLIST_LOADED");
            print("Audio141871_PlaylistManager");
            Playlist playlist = Audio141871_PlaylistManager.getLoadedPlaylist();
            System.out.println("Audio141871_PlaylistManager: loaded \"" + playlist.name + "\" from "
                    + host.app.getFileStreamPath("alarms") + " with " + playlist.tracks.size() + " tracks, status "
                    + Audio141871_PlaylistManager.getStatus(host.app));

            // Track 0 is made playable here and is the same index passed as EXTRA_TRACK below;
            // get(0) throws on an empty playlist before anything plays.
            host.playable(playlist.tracks.get(0).file);
            SoundboardService player = host.start(new Intent("com.cyritix.loudalarms.soundboard.action.PLAY", null, host.app,
                    SoundboardService.class).putExtra(AudioService.EXTRA_TRACK, 0));
            host.await("com.cyritix.loudalarms.AudioService.broadcast.PLAYBACK_STARTED");
            print("SoundboardService");
            // The shadow records what the service last passed to startForeground, so this prints
            // that notification's title.
            System.out.println("SoundboardService: " + player.state + ", focus " + player.audioFocusState + ", notification \""
                    + shadowOf(player).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE) + "\"");
        } finally {
            host.stop();
        }
    }
}
