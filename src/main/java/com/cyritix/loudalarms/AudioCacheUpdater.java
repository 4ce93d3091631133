/*
 * Marks one key as downloaded in a cache file and saves that file, on the worker thread. The
 * registered map for the name is used when there is one, so the live map changes too. Otherwise a
 * map is read from the file, or starts empty, and is only saved, never registered.
 */
package com.cyritix.loudalarms;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, which
 * need not be the current one, and saves that file. Broadcasts SAVED with the request's extras
 * (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT among them), or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it must go foreground itself.
        startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String fileName = request.getStringExtra("com.cyritix.loudalarms.extra.AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra("com.cyritix.loudalarms.extra.KEY");
        String result = "ERROR";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                try {
                    // A file that does not exist yet just means an empty map; any other read
                    // failure skips the save and gives ERROR.
                    cache.load(this, fileName);
                } catch (FileNotFoundException notSavedYet) {
                }
            }
            // Only the name is kept, since AudioCacheMap joins it with its own folder: a PATH of
            // /x/audio/abc stores abc.
            cache.setFileName(key, new File(request.getStringExtra("com.cyritix.loudalarms.extra.PATH")).getName());
            cache.setDownloaded(key, true);
            cache.setState(key, CacheItem.CacheState.DOWNLOADED);
            // save rewrites the whole file with every entry, not just this key.
            cache.save(this, fileName);
            result = "SAVED";
        } catch (IOException | IllegalArgumentException ignored) {
        }
        Intent intent = new Intent("com.cyritix.loudalarms.AudioCacheUpdater.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.putExtras(request));
    }
}
