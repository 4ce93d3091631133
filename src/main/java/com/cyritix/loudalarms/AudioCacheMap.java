/*
 * Setters create an entry on first use, while getters answer an unknown URI with a fresh empty
 * item and add nothing. save writes every entry to an app-private file in one fixed field order.
 * load reads such a file into a scratch map and merges it in, so entries already here stay unless
 * the file holds a downloaded one they lack. Reads and writes of this map's entries run under its
 * lock, and mergeFrom also holds the other map's.
 */
package com.cyritix.loudalarms;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * One CacheItem per source URI, least recently used first. Past its size the map drops its least
 * recently used entry and deletes that entry's file. Synchronized, because the saver, loader and
 * updater services use maps on their own threads.
 */
public class AudioCacheMap {
    /**
     * With a size of 0 every put is evicted at once: after the first put size() is 1, which is
     * past 0.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface DeleteListener {
        void onDeleted(String fromUri, String toPath, boolean success);
    }

    PlaylistLoaderTask.StatusListener statusListener;
    DeleteListener deleteListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int size, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // Access order true makes get and put move an entry to the end, so eviction starts at the
        // least recently used; containsKey does not count as a use.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called after every put, with size the cap from the constructor: under a cap of
                // 3, putting a fourth URI makes size() 4, so the eldest goes and its file is
                // deleted.
                boolean full = size() > size;
                if (full) {
                    deleteFile(eldest.getKey(), getPath(eldest.getValue()));
                }
                return full;
            }
        };
    }

    private void deleteFile(final String fromUri, final String path) {
        if (new File(path).exists()) {
            new StorageHelper(new StorageHelper.Callback() {
                public void onResult(boolean success) {
                    if (deleteListener != null) {
                        deleteListener.onDeleted(fromUri, path, success);
                    }
                }
            }).execute(path);
        }
    }

    /**
     * The app's cache folder: Android points java.io.tmpdir at it when it starts the app.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    /**
     * The URI is not used: each call gives a new random name, so two URIs, or two downloads of one
     * URI, get different file names.
     */
    public String newFileName(String fromUri) {
        return UUID.randomUUID().toString();
    }

    private String getPath(CacheItem item) {
        return item.fileName.isEmpty() ? "" : new File(getDirectory(), item.fileName).getPath();
    }

    /**
     * Creating the entry may evict another; not synchronized itself, so it is called only from
     * synchronized methods or on load's scratch map, which no other thread sees.
     */
    private CacheItem entry(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    public synchronized boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    public synchronized boolean isCached(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.downloaded;
    }

    /**
     * Returns the stored item itself when present; for an unknown URI, a new empty item that is
     * not added to the map.
     */
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    public String getFileName(String fromUri) {
        return getItem(fromUri).fileName;
    }

    public String getPath(String fromUri) {
        return getPath(getItem(fromUri));
    }

    public synchronized void setFileName(String fromUri, String fileName) {
        entry(fromUri).fileName = fileName;
    }

    public synchronized void setDownloaded(String fromUri, boolean downloaded) {
        entry(fromUri).downloaded = downloaded;
    }

    public synchronized void setSize(String fromUri, int size) {
        entry(fromUri).size = size;
    }

    /**
     * Makes the entry for a new URI, and tells the status listener of every state set.
     */
    public synchronized void setState(String fromUri, CacheItem.CacheState state) {
        entry(fromUri).state = state;
        if (statusListener != null) {
            statusListener.onStatusChanged(fromUri, state);
        }
    }

    public synchronized void setSizeAndState(String fromUri, int size, CacheItem.CacheState state) {
        setSize(fromUri, size);
        setState(fromUri, state);
    }

    /**
     * Adds the other map's entries that this one lacks, and takes its downloaded entries where
     * this one's are not downloaded.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem item = items.get(entry.getKey());
                // A not-downloaded entry meets a downloaded one and is replaced, while two
                // not-downloaded ones keep this map's; the item object is shared, not copied, and
                // a new key can evict this map's eldest entry.
                if (item == null || (!item.downloaded && entry.getValue().downloaded)) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Writes the entries to the app's file of that name: a count, then each URI with its item.
     */
    public synchronized void save(Context context, String fileName) throws IOException {
        // MODE_PRIVATE replaces the whole file; load reads the fields back in exactly this order,
        // so both must change together.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeInt(item.size);
                out.writeUTF(item.state.name());
                out.writeBoolean(item.downloaded);
            }
        }
    }

    /**
     * Merges the entries of the app's file of that name into this map.
     */
    public void load(Context context, String fileName) throws IOException {
        // A cap of Integer.MAX_VALUE means reading never evicts, so no cached file is deleted
        // while loading, and this map changes only in the merge after the whole file is read.
        AudioCacheMap loaded = new AudioCacheMap(Integer.MAX_VALUE, null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = loaded.entry(in.readUTF());
                item.fileName = in.readUTF();
                item.size = in.readInt();
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.downloaded = in.readBoolean();
            }
        }
        mergeFrom(loaded);
    }
}
