/*
 * Writes the registered map for the requested name to the app-private file of that name, on the
 * worker thread, then sends a local broadcast carrying every request extra back. No map is created
 * here, so an unregistered name gives ERROR without touching any file.
 */
package com.cyritix.loudalarms;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app's file of that name, then broadcasts SAVED,
 * or ERROR when there is no such map or the file can't be written.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        // onCreate runs before the first intent is handled, so the service is in the foreground
        // before any save starts.
        super.onCreate();
        // Started with startForegroundService, so it must go foreground itself.
        startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String fileName = request.getStringExtra("com.cyritix.loudalarms.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        // Only a completed save turns this to SAVED; a write failure, including
        // IllegalArgumentException, leaves ERROR.
        String result = "ERROR";
        try {
            if (cache != null) {
                cache.save(this, fileName);
                result = "SAVED";
            }
        } catch (IOException | IllegalArgumentException ignored) {
        }
        Intent intent = new Intent("com.cyritix.loudalarms.AudioCacheSaver.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.putExtras(request));
    }
}
