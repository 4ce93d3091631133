/*
 * Keeps an in-memory map from audio source URIs to cached files for one named cache file at a
 * time, and starts separate services that download files, load and save cache files, and record
 * downloads in cache files that are not current. Clients bind to call the public methods directly
 * or send action intents to onStartCommand. download and delete change item states through the
 * current AudioCacheMap, whose status callback rebroadcasts each change and marks the map dirty.
 * Four receivers registered in onCreate take the worker services' local broadcasts and update
 * pendingUrls, activeDownloads, savingFileName and loadingFileName. When the count of running
 * downloads drops to zero, a dirty map is saved and the foreground notification is removed.
 */
package com.cyritix.loudalarms;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get this instance through ServiceBinder; started clients use the action intents
 * handled in onStartCommand. Both paths reach the same download and delete methods.
 */
public class AudioCacheService extends Service implements PlaylistLoaderTask {
    /**
     * Empty on purpose: a Service has no usable Context until the system attaches it, so
     * everything that needs one is set up in onCreate.
     */
    public AudioCacheService() {
    }

    /**
     * Each receiver stays null until onCreate registers it, and onDestroy unregisters it and sets
     * it back to null, so the null checks stop a second registration of the same receiver.
     */
    private FileDownloaderReceiver downloaderReceiver = null;
    private AudioCacheSaverReceiver saverReceiver = null;
    private AudioCacheLoaderReceiver loaderReceiver = null;
    private AudioCacheUpdaterReceiver updaterReceiver = null;

    /**
     * The manager is fetched in onCreate. The builder is made lazily by getNotificationBuilder and
     * reused, so each progress update rebuilds the same notification rather than a new one.
     */
    private NotificationManager notificationManager = null;
    private NotificationCompat.Builder notificationBuilder = null;

    /**
     * Raised once per download() call that starts a download. Lowered when a pending or
     * current download finishes, is cancelled or fails, and clamped at zero. Reaching zero saves a
     * dirty map and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Name of the cache file that the cache field belongs to, empty until switchCache sets it.
     * download() tags each downloader intent with it, and FileDownloaderReceiver compares the tag
     * with it to decide whether a result belongs to the current map.
     */
    String currentFileName = "";
    /**
     * Name of the file the running saver is writing, or empty when none runs. startSaver refuses a
     * name equal to it, so a second save of the same file is not started while the first runs. It
     * is cleared by every SAVED, CANCELLED or ERROR reply for that name.
     */
    private String savingFileName;
    /**
     * Name of a cache file whose load waits for the running save; each saver outcome starts its
     * loader and clears it. startLoader also clears it when it starts that same file, so it is
     * never loaded twice.
     */
    private String pendingFileName = "";
    /**
     * Name of the file the running loader reads, or empty. startLoader will not start a second
     * loader for the same name; the loader replies for the current file clear it again.
     */
    private String loadingFileName;

    /**
     * isDirty compares these two. Both start at 0, so a fresh service is not dirty until a status
     * change or a completed load sets lastChangeMillis.
     */
    private long lastSaveMillis;
    private long lastChangeMillis;
    /**
     * When the running saver was started. SAVED takes it as lastSaveMillis.
     */
    private long savingStartMillis;

    /**
     * Set in onCreate and used for every incoming and outgoing broadcast, so none of the broadcast
     * helpers can run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * URIs with a download in flight, added by download() and by DOWNLOADING broadcasts. It is
     * created on first use and set back to null when the last URI is removed, so null means
     * nothing is pending.
     */
    private Set<String> pendingUrls;

    /**
     * When set, statusCallback forwards each status change to it after sending the local
     * STATUS_CHANGE broadcast.
     */
    private PlaylistLoaderTask.StatusListener externalStatusListener;

    /**
     * A new ServiceBinder wraps this service on each bind, so clients reach its public methods
     * directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Size argument for every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Static, so it outlives any one service instance; it is created on first registration.
     * ConcurrentHashMap allows lookups and updates from different threads without extra locking.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Null or empty names are ignored. A null cache removes the entry for that name; a second
     * registration under the same name replaces the first.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(fileName, cache);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when no map
     * is registered under that name.
     */
    public static AudioCacheMap getCache(String fileName) {
        AudioCacheMap cache = null;
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            cache = cacheMaps.get(fileName);
        }
        return cache;
    }

    /**
     * Reads a flag under key "notfound_" plus the name in the private preferences file, defaulting
     * to false. fileName must be non-null, since length() is called on it; an empty name returns
     * false without reading preferences.
     */
    static boolean isNotFound(Context context, String fileName) {
        boolean notFound = false;
        if (fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                String key = "notfound_" + fileName;
                notFound = prefs.getBoolean(key, false);
            }
        }
        return notFound;
    }

    /**
     * Sets the same key that isNotFound reads to true. apply() updates the in-memory preferences
     * at once and writes to disk in the background.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    String key = "notfound_" + fileName;
                    ed.putBoolean(key, true);
                    ed.apply();
                }
            }
        }
    }

    /**
     * Saves the current map under the given name, whatever its dirty state; nothing happens for an
     * empty name or while a save of that name runs.
     */
    void saveFile(String fileName) {
        startSaver(fileName, cache);
    }

    /**
     * Saves only when a change came after the last save start, and always under currentFileName.
     */
    private void saveIfChanged() {
        if (isDirty()) {
            startSaver(currentFileName, cache);
        }
    }

    /**
     * The map is registered under fileName before the saver starts, so getCache(fileName) returns
     * this exact map while the save runs. On API 26 and later, a service started with
     * startForegroundService must call startForeground shortly after it starts.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.registerCache(fileName, cache);
            intent.putExtra("com.cyritix.loudalarms.extra.FILENAME", fileName);
            savingFileName = fileName;
            // Taken before the saver starts, so SAVED can mark the save as of this moment rather
            // than of its end.
            savingStartMillis = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Every call counts one download in activeDownloads. Calling startForeground again with the
     * same id replaces the shown notification rather than adding one.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * The broadcast helpers send through LocalBroadcastManager, so only receivers in this app
     * process get them; each adds CATEGORY_DEFAULT and puts the file name or URI in extras.
     */
    void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.cyritix.loudalarms.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyritix.loudalarms.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.cyritix.loudalarms.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyritix.loudalarms.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * DOWNLOADED carries both the source URI and the local path, so listeners can match the entry
     * and open the file.
     */
    void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.cyritix.loudalarms.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyritix.loudalarms.extra.FROM_URI", fromUri);
        intent.putExtra("com.cyritix.loudalarms.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.cyritix.loudalarms.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyritix.loudalarms.extra.FROM_URI", fromUri);
        intent.putExtra("com.cyritix.loudalarms.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by download() when the entry is cached and its file still exists, so no download is
     * started.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.cyritix.loudalarms.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyritix.loudalarms.extra.FROM_URI", fromUri);
        intent.putExtra("com.cyritix.loudalarms.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no message, used when no detail is known.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.cyritix.loudalarms.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyritix.loudalarms.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Same ERROR action as broadcastError, but carrying a message and the file or URI it concerns.
     */
    void broadcastErrorMessage(String fileName, String message) {
        Intent intent = new Intent();
        intent.setAction("com.cyritix.loudalarms.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyritix.loudalarms.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.cyritix.loudalarms.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * With no map registered for fileName, a new empty map is made, registered and its loader
     * started; saveCurrent is not used on that path and the old map is dropped unmerged. Otherwise
     * the registered map gets this service's callbacks and, if saveCurrent is set and it differs
     * from the current map, the current entries are merged into it. Example: current "a",
     * registered "b", switchCache("b", true) merges a's entries into b's map, which becomes
     * current; a's map stays registered.
     */
    void switchCache(String fileName, boolean saveCurrent) {
        AudioCacheMap item = getCache(fileName);
        if (item == null) {
            cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteCallback);
            cache.statusListener = statusCallback;
            AudioCacheService.registerCache(fileName, cache);
            startLoader(fileName);
        } else {
            item.deleteListener = deleteCallback;
            item.statusListener = statusCallback;
            if (saveCurrent && (cache != null) && (item != cache)) {
                item.mergeFrom(cache);
            }
            cache = item;
        }
        currentFileName = fileName;
    }

    /**
     * Skips null, empty, or the name already being loaded. The loader is started with plain
     * startService, unlike the saver.
     */
    void startLoader(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.cyritix.loudalarms.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);

            // Clearing the pending name here stops the saver receivers from starting this loader a
            // second time.
            if (fileName.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * Given to each map this service creates and attached to reused ones, so each entry deletion
     * is reported as DELETED or, on failure, as an ERROR with a message naming the path and the
     * URI as FILE.
     */
    private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {
        public void onDeleted(String fromUri, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, toPath);
            } else {
                String message = getString(R.string.unable_to_delete_file, toPath);
                broadcastErrorMessage(fromUri, message);
            }
        }
    };

    /**
     * Java runs field initializers in textual order; deleteCallback is declared above, so it is
     * already set when this map is built. The status callback is declared below and is attached in
     * onCreate instead.
     */
    AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteCallback);

    /**
     * Records the change time first, which makes isDirty true, then broadcasts STATUS_CHANGE with
     * the state's enum name and the URI.
     */
    private PlaylistLoaderTask.StatusListener statusCallback = new PlaylistLoaderTask.StatusListener() {
        public final void onStatusChanged(String fromUri, CacheItem.CacheState cacheState) {
            lastChangeMillis = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.cyritix.loudalarms.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.cyritix.loudalarms.extra.STATUS", cacheState.name());
            intent.putExtra("com.cyritix.loudalarms.extra.FILE", fromUri);
            broadcastManager.sendBroadcast(intent);
            if (externalStatusListener != null) {
                externalStatusListener.onStatusChanged(fromUri, cacheState);
            }
        }
    };

    /**
     * Example: change at 1000, last save start 900, so true; after a SAVED that sets 1000 or
     * later, false.
     */
    private boolean isDirty() {
        return lastChangeMillis > lastSaveMillis;
    }

    /**
     * Uses the "audio_cache" channel that onCreate creates on API 26 and later. Only-alert-once
     * keeps progress updates from sounding again; ongoing keeps it from being swiped away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                ;
        }
        return notificationBuilder;
    }

    /**
     * ArraySet keeps one copy of each value, so a URI added by download() and again by its
     * DOWNLOADING broadcast is stored once.
     */
    private void addPendingUrl(String fromUri) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(fromUri);
    }

    /**
     * Null-safe on both the set and the URI; a null URI is never pending.
     */
    boolean isPending(String fromUri) {
        return (pendingUrls != null && fromUri != null && pendingUrls.contains(fromUri));
    }

    /**
     * The broadcast manager is fetched before any receiver is registered, and the channel is
     * created before any notification uses it.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Channels exist only on API 26 and later; this one is low importance, hidden on the lock
        // screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel =
                    new NotificationChannel(
                            "audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a map cleared by an earlier onDestroy or the EMPTY marker with a fresh one,
        // then attaches the status callback, which the field initializer could not pass.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteCallback);
        }
        cache.statusListener = statusCallback;

        // The downloader filter takes all five FileDownloader actions, matching the branches in
        // FileDownloaderReceiver.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cyritix.loudalarms.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.cyritix.loudalarms.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.cyritix.loudalarms.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.cyritix.loudalarms.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.cyritix.loudalarms.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cyritix.loudalarms.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.cyritix.loudalarms.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.cyritix.loudalarms.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Starts empty so the first startSaver call is never blocked by a leftover name.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cyritix.loudalarms.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.cyritix.loudalarms.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.cyritix.loudalarms.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.cyritix.loudalarms.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Starts empty so the first startLoader call is never blocked by a leftover name.
                loadingFileName = "";
            }
        }

        // The updater reports on entries recorded into cache files other than the current one.
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cyritix.loudalarms.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.cyritix.loudalarms.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.cyritix.loudalarms.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // return true if you want to get onRebind() on clients binding again (Clients must handle it)
        // return false if you don't...
        return true;
    }

    /**
     * Receivers go first so no broadcast arrives mid-teardown. saveIfChanged runs before cache is
     * nulled because it saves that map. The listeners are detached because the map can stay in the
     * static registry and would otherwise call back into this finished service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    /**
     * Same as download with no overwrite, no autoplay and no autoplay intent.
     */
    public boolean downloadDefault(final String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, already cached with its file present, or a
     * download was started. Returns false with no map, a null or empty URI, or when NetworkPolicy
     * forbids it. A cached entry whose file is gone falls through and is downloaded again;
     * overwrite skips the cache check entirely.
     */
    public boolean download(final String fromUri, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
        boolean ok = false;

        if (isPending(fromUri)) {
            ok = true;
        } else {
            if (cache != null && fromUri != null && fromUri.length() > 0) {
                if (!overwrite && cache.isCached(fromUri)) {
                    String toPath = cache.getPath(fromUri);
                    File file = new File(toPath);
                    if (file.exists()) {
                        // Setting READY goes through the status callback, so the map becomes dirty
                        // and a STATUS_CHANGE is sent before ALREADY_IN_CACHE.
                        cache.setState(fromUri, CacheItem.CacheState.READY);
                        broadcastAlreadyInCache(fromUri, toPath);
                        ok = true;
                    }
                }

                if (!ok && NetworkPolicy.isAllowed()) {
                    // Goes foreground and counts this call only when a download is started.
                    startForegroundNotification(getNotificationBuilder().setContentText("").build());
                    // QUEUED until the downloader's DOWNLOADING broadcast moves it on.
                    cache.setState(fromUri, CacheItem.CacheState.QUEUED);
                    File folder = new File(cache.getDirectory());
                    folder.mkdirs();
                    // The entry gets a new file name for each started download, and toPath is read
                    // back from the map so it matches what the map stores.
                    String targetFileName = cache.newFileName(fromUri);
                    cache.setFileName(fromUri, targetFileName);

                    String toPath = cache.getPath(fromUri);

                    Intent downloaderIntent = new Intent(this, FileDownloader.class);
                    downloaderIntent.putExtra("com.cyritix.loudalarms.extra.FROM_URI", fromUri);
                    downloaderIntent.putExtra("com.cyritix.loudalarms.extra.TO_PATH", toPath);
                    downloaderIntent.putExtra("com.cyritix.loudalarms.extra.ACCEPT_HEADER", "audio/*");
                    downloaderIntent.putExtra("com.cyritix.loudalarms.extra.AUTOPLAY", autoplay);
                    // Tags the download with the current cache file; the receiver checks this tag
                    // to send results for other files to the updater.
                    downloaderIntent.putExtra("com.cyritix.loudalarms.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    downloaderIntent.putExtra("com.cyritix.loudalarms.extra.TIMESTAMP", System.currentTimeMillis());

                    if (autoplayIntent != null) {
                        downloaderIntent.putExtra("com.cyritix.loudalarms.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // The overwrite argument only decides whether the cached copy is checked
                    // above; the downloader is always told false here.
                    downloaderIntent.putExtra("com.cyritix.loudalarms.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    downloaderIntent.putStringArrayListExtra("com.cyritix.loudalarms.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                    startService(downloaderIntent);

                    // Added after the service is started, so a repeat call for the same URI
                    // returns true at isPending without another download.
                    addPendingUrl(fromUri);
                    ok = true;
                }
            }
        }

        return ok;
    }

    /**
     * Requires NetworkPolicy.isAllowed like download. Returns true whenever the URI is cached,
     * even if its path is empty or the later deletion fails; the outcome arrives through the
     * callback as DELETED or ERROR.
     */
    public boolean delete(final String fromUri) {
        boolean ok = false;
        if (cache != null && fromUri != null && fromUri.length() > 0 && NetworkPolicy.isAllowed()) {
            if (cache.isCached(fromUri)) {
                final String path = cache.getPath(fromUri);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // The entry is only marked not downloaded after StorageHelper reports
                        // success; on failure it is left as is and an error message is sent.
                        StorageHelper.Callback callback = new StorageHelper.Callback() {
                            public final void onResult(boolean success) {
                                if (success) {
                                    cache.setDownloaded(fromUri, false);
                                    cache.setState(fromUri, CacheItem.CacheState.READY);
                                    broadcastDeleted(fromUri, path);
                                } else {
                                    String message = getString(R.string.unable_to_delete_file, path);
                                    broadcastErrorMessage(fromUri, message);
                                }
                            }
                        };
                        new StorageHelper(callback).execute(path);
                    } else {
                        cache.setDownloaded(fromUri, false);
                        cache.setState(fromUri, CacheItem.CacheState.READY);
                    }
                }
                ok = true;
            }
        }
        return ok;
    }

    /**
     * These accessors return an empty string, false, or nothing done when the map was cleared by
     * onDestroy.
     */
    public String getCacheDirectory() {
        String cacheDirectory = "";
        if (cache != null) {
            cacheDirectory = cache.getDirectory();
        }
        return cacheDirectory;
    }

    /**
     * contains reports whether the map holds an entry at all; isCached below asks the map whether
     * that entry counts as cached.
     */
    public boolean isLoaded(String fromUri) {
        boolean loaded = false;
        if (cache != null) {
            loaded = cache.contains(fromUri);
        }
        return loaded;
    }

    public boolean isCached(String fromUri) {
        boolean cached = false;
        if (cache != null) {
            cached = cache.isCached(fromUri);
        }
        return cached;
    }

    public String getItemPath(String fromUri) {
        String path = "";
        if (cache != null) {
            path = cache.getPath(fromUri);
        }
        return path;
    }

    public String getItemFileName(String fromUri) {
        String actualFileName = "";
        if (cache != null) {
            actualFileName = cache.getFileName(fromUri);
        }
        return actualFileName;
    }

    public void setItemSize(String fromUri, int size) {
        if (cache != null) {
            cache.setSize(fromUri, size);
        }
    }

    public void setItemSizeAndState(String fromUri, int size, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setSizeAndState(fromUri, size, state);
        }
    }

    public void setItemState(String fromUri, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setState(fromUri, state);
        }
    }

    /**
     * The pinned flag is stored through setDownloaded, the same flag DOWNLOADED sets.
     */
    public void setItemPinned(String fromUri, boolean pinned) {
        if (cache != null) {
            cache.setDownloaded(fromUri, pinned);
        }
    }

    /**
     * Never returns null: without a map it returns CacheItem.empty().
     */
    public CacheItem getItem(String fromUri) {
        CacheItem item;
        if (cache != null) {
            item = cache.getItem(fromUri);
        } else {
            item = CacheItem.empty();
        }
        return item;
    }

    /**
     * The intent must carry an action, since equals is called on it. START and SET_ITEM do nothing
     * beyond the service being started. For SAVE_CACHE and LOAD_CACHE an empty file name falls
     * back to currentFileName. Example: SAVE_CACHE with ONLY_IF_CHANGED true and a map not dirty
     * starts no save.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.cyritix.loudalarms.AudioCache.action.START")) {
        } else if (action.equals("com.cyritix.loudalarms.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.cyritix.loudalarms.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
                fileName = currentFileName;
            }
            boolean onlyIfDirty = intent.getBooleanExtra("com.cyritix.loudalarms.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfDirty || isDirty()) {
                saveFile(fileName);
            }
        } else if (action.equals("com.cyritix.loudalarms.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.cyritix.loudalarms.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
                fileName = currentFileName;
            }
            startLoader(fileName);
        } else if (action.equals("com.cyritix.loudalarms.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.cyritix.loudalarms.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra("com.cyritix.loudalarms.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.cyritix.loudalarms.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.cyritix.loudalarms.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.cyritix.loudalarms.extra.AUTOPLAY_INTENT");

            download(fromUri, overwrite, autoplay, pendingIntent);

        } else if (action.equals("com.cyritix.loudalarms.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.cyritix.loudalarms.extra.FROM_URI");
            delete(fromUri);
        }

        // With START_NOT_STICKY the system does not recreate the service after killing it unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }

    /**
     * A result counts as current when its cache-file tag equals currentFileName. Results for other
     * files are still applied here when the current map contains the URI, and a DOWNLOADED for
     * another file is also handed to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean isCurrent = false;
            String intentFileName = intent.getStringExtra("com.cyritix.loudalarms.extra.AUDIO_CACHE_FILENAME");
            if (intentFileName != null && intentFileName.equals(currentFileName)) {
                isCurrent = true;
            }

            // Adding the URI to pendingUrls lets the later DOWNLOADED, CANCELLED or ERROR lower
            // activeDownloads for it, even when download() did not start it; the clamp at zero
            // absorbs that.
            if ("com.cyritix.loudalarms.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.cyritix.loudalarms.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.cyritix.loudalarms.extra.TO_PATH");
                        cache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);

                        addPendingUrl(fromUri);

                        Intent intent2 = new Intent();
                        intent2.setAction("com.cyritix.loudalarms.AudioCache.broadcast.DOWNLOADING");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        intent2.putExtra("com.cyritix.loudalarms.extra.FROM_URI", fromUri);
                        intent2.putExtra("com.cyritix.loudalarms.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(intent2);
                    }
                }
            }
            // Each intent has one action, so the separate if above and this chain never both run.
            if ("com.cyritix.loudalarms.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.cyritix.loudalarms.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.cyritix.loudalarms.extra.TO_PATH");
                        cache.setDownloaded(fromUri, true);
                        cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // The autoplay intent is fired only after the entry is marked downloaded,
                        // so whatever it starts finds the file recorded.
                        if (intent.getBooleanExtra("com.cyritix.loudalarms.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.cyritix.loudalarms.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // CanceledException means the PendingIntent was cancelled; it
                                    // is ignored and the download is still recorded.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // wasPending must be taken before the URI is removed below, since
                        // isPending is false afterwards.
                        boolean wasPending = false;
                        if (isCurrent || isPending(fromUri)) {
                            wasPending = true;
                        }

                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // Example: two downloads started, count 2. The first DOWNLOADED lowers it
                        // to 1 and the notification stays; the second lowers it to 0, a dirty map
                        // is saved and stopForeground(true) removes the notification.
                        if (wasPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Runs even when the current map also contains the URI, so both maps record
                    // the download.
                    if (!isCurrent) {
                        String toPath = intent.getStringExtra("com.cyritix.loudalarms.extra.TO_PATH");
                        if (intentFileName != null && !intentFileName.isEmpty()
                                && fromUri != null && !fromUri.isEmpty()
                                && toPath != null && !toPath.isEmpty()) {
                            // The download belongs to another cache file, so let the updater record it there
                            Intent updateIntent = new Intent("com.cyritix.loudalarms.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) {
                                // The downloader's extras, such as autoplay, are copied first, and
                                // then the cache file, key and path are set explicitly for the
                                // updater.
                                updateIntent.putExtras(intent.getExtras());
                            }

                            updateIntent.putExtra("com.cyritix.loudalarms.extra.AUDIO_CACHE_FILENAME", intentFileName);
                            updateIntent.putExtra("com.cyritix.loudalarms.extra.KEY", fromUri);
                            updateIntent.putExtra("com.cyritix.loudalarms.extra.PATH", toPath);

                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.cyritix.loudalarms.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.cyritix.loudalarms.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.contains(fromUri)) {
                        // Byte counts arrive as longs and are cast to int for the progress bar;
                        // counts above Integer.MAX_VALUE do not fit and wrap.
                        long progress = intent.getLongExtra("com.cyritix.loudalarms.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.cyritix.loudalarms.extra.TOTAL_BYTES", 0);

                        String toPath = intent.getStringExtra("com.cyritix.loudalarms.extra.TO_PATH");
                        String contentText = "";
                        if (toPath != null) {
                            contentText = toPath;
                            // Shows only the file name: "/music/x/song.mp3" gives "song.mp3"; a
                            // backslash is tried only when there is no slash, and a path with
                            // neither is shown whole.
                            int lastSep = contentText.lastIndexOf('/');
                            if (lastSep < 0) {
                                lastSep = contentText.lastIndexOf('\\');
                            }
                            if (lastSep >= 0) {
                                contentText = contentText.substring(lastSep + 1);
                            }
                        }

                        Notification n = getNotificationBuilder().setContentText(contentText)
                                .setProgress((int) total, (int) progress, false)
                                .build();

                        // Notifying with the foreground notification's id updates that
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, n);
                    }
                }
            } else if ("com.cyritix.loudalarms.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.cyritix.loudalarms.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.contains(fromUri)) {
                        // Sets CANCELLED through the status callback; no cancel broadcast of its
                        // own is sent.
                        cache.setState(fromUri, CacheItem.CacheState.CANCELLED);
                        boolean wasPending = false;
                        if (isCurrent || isPending(fromUri)) {
                            wasPending = true;
                        }

                        if (wasPending) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.cyritix.loudalarms.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.cyritix.loudalarms.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.contains(fromUri)) {
                        cache.setState(fromUri, CacheItem.CacheState.ERROR);
                        String message = intent.getStringExtra("com.cyritix.loudalarms.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Intent intent2 = new Intent();
                            intent2.setAction("com.cyritix.loudalarms.AudioCache.broadcast.ERROR");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            intent2.putExtra("com.cyritix.loudalarms.extra.FILE", message);
                            broadcastManager.sendBroadcast(intent2);
                        } else {
                            broadcastError();
                        }

                        boolean wasPending = false;
                        if (isCurrent || isPending(fromUri)) {
                            wasPending = true;
                        }

                        if (wasPending) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only replies for the file this service is saving are handled. All three outcomes clear
     * savingFileName and start the waiting loader, so a load queued behind a save always runs.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.cyritix.loudalarms.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.cyritix.loudalarms.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Set to when the saver started, so a change made while it ran stays dirty.
                    // Example: save starts at 900, change at 1000, SAVED at 1100, so isDirty() is
                    // true.
                    lastSaveMillis = savingStartMillis;

                    Intent intent2 = new Intent();
                    intent2.setAction("com.cyritix.loudalarms.AudioCache.broadcast.SAVED");
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    intent2.putExtra("com.cyritix.loudalarms.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(intent2);

                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.cyritix.loudalarms.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.cyritix.loudalarms.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.cyritix.loudalarms.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.cyritix.loudalarms.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED with MERGE_AND_DELETE folds another cache file into the current one; without it, only
     * a load of the current file is applied.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.cyritix.loudalarms.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.cyritix.loudalarms.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.cyritix.loudalarms.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Example: current "a", loaded "old" with MERGE_AND_DELETE: a's entries
                        // merge into old's map, which becomes current and is registered as "a";
                        // the "old" file is deleted, flagged not found and unregistered.
                        if (fileName != null
                            && fileName.length() > 0
                            && !fileName.equals(currentFileName)) {
                            final AudioCacheMap item = getCache(fileName);
                            if (item != null) {
                                // merge the current entries into the loaded map and make it the current one
                                if (item != null) {
                                    item.deleteListener = AudioCacheService.this.deleteCallback;
                                    item.statusListener = AudioCacheService.this.statusCallback;

                                    if (item != AudioCacheService.this.cache) {
                                        if (AudioCacheService.this.cache != null) {
                                            item.mergeFrom(AudioCacheService.this.cache);
                                        }
                                    }

                                    AudioCacheService.this.cache = item;

                                    // Registered under the current name so
                                    // getCache(currentFileName) and later saves use the merged
                                    // map.
                                    AudioCacheService.registerCache(AudioCacheService.this.currentFileName, cache);
                                }

                                // the merged cache file is no longer needed
                                File file = getFileStreamPath(fileName);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    StorageHelper.Callback callback = new StorageHelper.Callback() {
                                        public final void onResult(boolean success) {
                                        }
                                    };
                                    new StorageHelper(callback).execute(path);
                                }

                                // Flags the merged file so isNotFound reports true for it from now
                                // on.
                                markNotFound(AudioCacheService.this, fileName);

                                if (fileName != null && fileName.length() > 0) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(fileName);
                                    }
                                }

                                // Marks the merged map dirty so the next saveIfChanged writes it
                                // under currentFileName.
                                AudioCacheService.this.lastChangeMillis = System.currentTimeMillis();

                                AudioCacheService.this.broadcastLoaded(fileName);
                            }
                        }
                    }

                    if (!mergeAndDelete) {
                        if (fileName.equals(currentFileName)) {
                            // The loader has filled the map registered under this name, so
                            // switchCache reuses it and, since it is already current, merges
                            // nothing.
                            switchCache(fileName, true);

                            if (fileName.equals(pendingFileName)) {
                                pendingFileName = "";
                            }

                            // Marks the map changed at load time, so a later saveIfChanged writes
                            // it.
                            AudioCacheService.this.lastChangeMillis = System.currentTimeMillis();

                            AudioCacheService.this.broadcastLoaded(fileName);

                            AudioCacheService.this.loadingFileName = "";
                        }
                    }
                }
            } else if ("com.cyritix.loudalarms.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.cyritix.loudalarms.extra.FILENAME");
                // Only the file this service is loading is reported and cleared.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.cyritix.loudalarms.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.cyritix.loudalarms.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.cyritix.loudalarms.extra.MERGE_AND_DELETE", false);
                // For a merge source a missing file is only flagged, with no error broadcast; a
                // plain load of the current file reports a generic error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            } else if ("com.cyritix.loudalarms.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.cyritix.loudalarms.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.cyritix.loudalarms.extra.MERGE_AND_DELETE", false);
                // Errors while loading a merge source are not reported.
                if (!mergeAndDelete) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Replies from the updater about downloads recorded in other cache files. SAVED broadcasts
     * DOWNLOADED whether or not the URI was pending, but only a pending URI lowers
     * activeDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.cyritix.loudalarms.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.cyritix.loudalarms.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.cyritix.loudalarms.extra.PATH");

                    // The autoplay flag and intent come from the downloader extras copied into the
                    // updater intent.
                    if (intent.getBooleanExtra("com.cyritix.loudalarms.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.cyritix.loudalarms.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    boolean wasPending = false;
                    if (isPending(fromUri)) {
                        wasPending = true;
                    }

                    if (wasPending) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.cyritix.loudalarms.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.cyritix.loudalarms.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.cyritix.loudalarms.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.cyritix.loudalarms.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

}
