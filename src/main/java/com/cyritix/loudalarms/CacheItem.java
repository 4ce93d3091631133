/*
 * Plain mutable record that AudioCacheMap stores and writes field by field; a new item has an
 * empty file name, size 0, state READY and is not downloaded.
 */
package com.cyritix.loudalarms;

/**
 * What AudioCacheMap knows of one source URI: the name of its file in the cache folder, its size,
 * its download state and whether the file is downloaded.
 */
public class CacheItem {
    public enum CacheState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String fileName = "";
    public int size;
    public CacheState state = CacheState.READY;
    public boolean downloaded;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
