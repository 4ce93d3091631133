/*
 * Loads a saved cache file into the map registered under the same name, on the IntentService
 * worker thread, and answers with a local broadcast that copies every request extra. With no
 * registered map, a new one of the default size is filled and registered.
 */
package com.cyritix.loudalarms;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's file named FILENAME into the map registered under that name, registering a new
 * map when there is none, then broadcasts LOADED, FILE_NOT_FOUND or ERROR with the request's
 * FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String fileName = request.getStringExtra("com.cyritix.loudalarms.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        if (cache == null) {
            cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        }
        String result = "LOADED";
        try {
            // load merges only after reading the whole file, and registering comes only after load
            // succeeds, so any failure leaves a registered map unchanged and a new map
            // unregistered.
            cache.load(this, fileName);
            AudioCacheService.registerCache(fileName, cache);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent intent = new Intent("com.cyritix.loudalarms.AudioCacheLoader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.putExtras(request));
    }
}
