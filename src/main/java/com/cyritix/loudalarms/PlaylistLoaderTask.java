/*
 * Declares only StatusListener, a callback given a URI and the new CacheItem state of its entry.
 */
package com.cyritix.loudalarms;

/**
 * A task that keeps cache entries and reports the state changes of their files.
 */
public interface PlaylistLoaderTask {
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.CacheState cacheState);
    }
}
