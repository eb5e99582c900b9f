/*
 * Keeps an in-memory map of audio cache entries (status, cached flag and local file path per key)
 * and runs its downloads, saves and loads through separate services: FileDownloader,
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater. Maps are shared through a static table
 * keyed by cache file name, and one of them is the current map, tied to currentFileName. The
 * helper services report back by local broadcast to four inner receivers registered in onCreate.
 * These update entries, the pending-download set, the active download count and the foreground
 * notification, then re-broadcast under AudioCache actions. lastChangeTime and lastSaveTime decide
 * when a save is needed, and savingFileName and loadingFileName keep one save and one load per
 * name in flight.
 */
package com.melvaro.burung.jalak.kebo.gacor;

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
 * Works both as a started service, driven by actions in onStartCommand, and as a bound service
 * through LocalBinder, exposing the AudioCacheApi methods directly.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Shared by every instance and by any code calling getCacheMap; null until the first
     * registerCacheMap with a non-empty key. ConcurrentHashMap rejects null keys and values, which
     * is why registration filters empty keys and turns a null map into a removal.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Stamped by every status change on an attached map and after each load, and compared with
     * lastSaveTime in hasChangedSinceSave.
     */
    private long lastChangeTime;
    /**
     * Moved forward only by a confirmed save, and only to saveStartTime, never to the moment the
     * confirmation arrives.
     */
    private long lastSaveTime;
    /**
     * Taken when startSaver launches a save; copied into lastSaveTime once that save reports
     * SAVED.
     */
    private long saveStartTime;
    LocalBroadcastManager broadcastManager;
    AudioCacheMap cacheMap;
    /**
     * Empty means no cache file is selected. It is the fallback name for SAVE_CACHE and
     * LOAD_CACHE, the name saveIfChanged writes to, and the tag sent with each download so
     * receivers can tell whether a result belongs to the current map.
     */
    String currentFileName = "";
    /**
     * Incremented once per download started by enqueueDownload and decremented by the terminal
     * receiver paths for pending keys; it is clamped at zero, and reaching zero triggers a save
     * and removes the foreground notification.
     */
    private int activeDownloadCount;
    /**
     * Attached to every map this service adopts; turns a map-side deletion into a DELETED
     * broadcast, or into an ERROR broadcast carrying the localized message with the file path.
     */
    private AudioCacheMap.CacheDeleteListener mapDeleteListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public final void onFileDeleted(String key, String deletedFilePath, boolean result) {
            if (result) {
                AudioCacheService.this.sendDeletedBroadcast(key, deletedFilePath);
            } else {
                AudioCacheService.this.sendErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, deletedFilePath));
            }
        }
    };
    /**
     * Attached as statusListener to each map the service adopts. Each change stamps
     * lastChangeTime, which makes hasChangedSinceSave true, then broadcasts STATUS_CHANGE with the
     * status name and key before notifying clientStatusListener.
     */
    private AudioCacheApi.StatusListener cacheStatusListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent broadcast = new Intent();
            broadcast.setAction("com.melvaro.burung.jalak.kebo.gacor.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory("android.intent.category.DEFAULT");
            broadcast.putExtra("com.melvaro.burung.jalak.kebo.gacor.extra.STATUS", status.name());
            broadcast.putExtra("com.melvaro.burung.jalak.kebo.gacor.extra.FILE", key);
            AudioCacheService.this.broadcastManager.sendBroadcast(broadcast);
            if (AudioCacheService.this.clientStatusListener != null) {
                AudioCacheService.this.clientStatusListener.onStatusChanged(key, status);
            }
        }
    };
    private StatusListener clientStatusListener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Keys whose download has been started or reported as downloading. Every removal path sets the
     * field back to null when the set empties, so null and empty both mean nothing is pending;
     * being a set, a repeated key is stored once.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so each progress update rewrites the same notification instead of
     * building a new one.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Name of the load in flight; empty when idle. loadFile ignores a request for this same name
     * until a loader result releases it.
     */
    private String loadingFileName;
    /**
     * When non-empty, the saver receiver loads this name after the current save ends; loadFile
     * clears it when it starts loading that same name.
     */
    private String pendingLoadFileName = "";
    /**
     * Name of the save in flight; empty when idle. Only saver broadcasts carrying this exact name
     * are acted on.
     */
    private String savingFileName;

    /**
     * The map built here has a delete listener but no status listener; onCreate attaches
     * cacheStatusListener before any receiver can change it.
     */
    public AudioCacheService() {
        this.cacheMap = new AudioCacheMap(this.mapDeleteListener);
    }

    /**
     * Null or empty keys are ignored. A null map removes the key rather than being stored, so
     * callers can unregister a name by passing null.
     */
    public static void registerCacheMap(String key, AudioCacheMap cacheMap) {
        if (key != null && key.length() > 0) {
            if (AudioCacheService.cacheMaps == null) {
                AudioCacheService.cacheMaps = new ConcurrentHashMap<>();
            }

            if (AudioCacheService.cacheMaps != null) {
                if (cacheMap != null) {
                    AudioCacheService.cacheMaps.put(key, cacheMap);
                } else {
                    AudioCacheService.cacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * Sends ERROR with an empty FILE extra and no message, for failures where no key or message is
     * at hand.
     */
    final void sendErrorBroadcast() {
        Intent failed = new Intent();
        failed.setAction("com.melvaro.burung.jalak.kebo.gacor.AudioCache.broadcast.ERROR");
        failed.addCategory("android.intent.category.DEFAULT");
        failed.putExtra("com.melvaro.burung.jalak.kebo.gacor.extra.FILE", "");
        this.broadcastManager.sendBroadcast(failed);
    }

    /**
     * Reads the "notfound_" flag that markNotFound writes into the private "AudioCacheService"
     * preferences; an empty name returns false, and the name must not be null because its length
     * is read first.
     */
    static boolean isMarkedNotFound(Context context, String filename) {
        boolean result = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                String key = "notfound_" + filename;
                result = prefs.getBoolean(key, false);
            }
        }

        return result;
    }

    /**
     * Sets the "notfound_" + filename flag to true; apply() commits it to memory at once and
     * writes to disk in the background. Null or empty names are ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    String key = "notfound_" + filename;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Saves the current map under whatever name is given, which also registers the current map
     * under that name in the static table.
     */
    final void saveCache(String filename) {
        this.startSaver(filename, this.cacheMap);
    }

    /**
     * Each setter forwards to the current map and does nothing once onDestroy has cleared it;
     * status changes then reach cacheStatusListener through the map.
     */
    public final void setDownloadProgress(String key, int progress) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(key, progress);
        }

    }

    public final void setItemState(String key, CacheItem.Status state) {
        if (this.cacheMap != null) {
            this.cacheMap.setStatus(key, state);
        }

    }

    /**
     * Pinning is stored as the entry's cached flag, the same flag downloads and deletions set.
     */
    public final void setPinned(String key, boolean pinned) {
        if (this.cacheMap != null) {
            this.cacheMap.setCached(key, pinned);
        }

    }

    /**
     * Writes the current map under currentFileName only if a change came after the last confirmed
     * save; with no file selected, startSaver rejects the empty name.
     */
    private void saveIfChanged() {
        if (this.hasChangedSinceSave()) {
            this.startSaver(this.currentFileName, this.cacheMap);
        }

    }

    /**
     * The saver intent carries only the file name, so the map is first published in the static
     * table under that name. A repeat request for the name already being saved is dropped, while a
     * different name replaces savingFileName, and the receiver then ignores the earlier save's
     * result.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(this.savingFileName)) {
            Intent saver = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, cacheMap);
            saver.putExtra("com.melvaro.burung.jalak.kebo.gacor.extra.FILENAME", filename);
            this.savingFileName = filename;
            this.saveStartTime = System.currentTimeMillis();
            // startForegroundService lets the save start even when the app is in the background on
            // newer Android versions.
            ContextCompat.startForegroundService(this, saver);
        }
    }

    /**
     * Example: a change at t=1000, a save started at t=1200 and confirmed gives lastSaveTime 1200,
     * so this is false; a further change at t=1300 makes it true again.
     */
    private boolean hasChangedSinceSave() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Starts a plain loader service for the name; the result comes back to
     * AudioCacheLoaderReceiver. Null or empty names, and the name already loading, are ignored.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFileName)) {
            Intent loader = new Intent(this, AudioCacheLoader.class);
            loader.putExtra("com.melvaro.burung.jalak.kebo.gacor.extra.FILENAME", filename);
            this.loadingFileName = filename;
            this.startService(loader);
            if (filename.equals(this.pendingLoadFileName)) {
                this.pendingLoadFileName = "";
            }
        }
    }

    /**
     * With no map registered under the name, a fresh empty map becomes current and a load starts;
     * the loader's LOADED broadcast later calls back here with delayLoad true. With a map already
     * registered, the listeners are attached to it and it becomes current; when delayLoad is set
     * and it is a different object, the previous current map's entries are first merged in via
     * mergeFrom.
     */
    final void selectFile(String filename, boolean delayLoad) {
        AudioCacheMap cacheMap = getCacheMap(filename);
        if (cacheMap == null) {
            this.cacheMap = new AudioCacheMap(this.mapDeleteListener);
            this.cacheMap.statusListener = this.cacheStatusListener;
            // Registering the placeholder before loading makes the name resolvable through
            // getCacheMap while the load runs.
            registerCacheMap(filename, this.cacheMap);
            this.loadFile(filename);
        } else {
            cacheMap.deleteListener = this.mapDeleteListener;
            cacheMap.statusListener = this.cacheStatusListener;
            if (delayLoad && this.cacheMap != null && cacheMap != this.cacheMap) {
                cacheMap.mergeFrom(this.cacheMap);
            }

            this.cacheMap = cacheMap;
        }

        this.currentFileName = filename;
    }

    /**
     * Returns null for a null or empty key, before any registration, or when the name has no map.
     */
    public static AudioCacheMap getCacheMap(String key) {
        if (key != null && key.length() > 0 && AudioCacheService.cacheMaps != null) {
            return AudioCacheService.cacheMaps.get(key);
        }

        return null;
    }

    /**
     * Uses the "audio_cache" channel that onCreate creates on Android O and later; the builder
     * keeps its last content text and progress between uses.
     */
    private NotificationCompat.Builder getDownloadNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                    .setContentTitle(this.getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return this.notificationBuilder;
    }

    /**
     * Creates the set lazily, matching the rule that null means nothing is pending.
     */
    private void addPendingDownload(String key) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }

        this.pendingDownloads.add(key);
    }

    /**
     * FROM_URI carries the download key and TO_PATH the local file path.
     */
    final void sendDownloadedBroadcast(String key, String path) {
        Intent downloaded = new Intent();
        downloaded.setAction("com.melvaro.burung.jalak.kebo.gacor.AudioCache.broadcast.DOWNLOADED");
        downloaded.addCategory("android.intent.category.DEFAULT");
        downloaded.putExtra("com.melvaro.burung.jalak.kebo.gacor.extra.FROM_URI", key);
        downloaded.putExtra("com.melvaro.burung.jalak.kebo.gacor.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(downloaded);
    }

    /**
     * Same extras as the DOWNLOADED broadcast, so receivers can treat both events alike.
     */
    final void sendDeletedBroadcast(String key, String path) {
        Intent deleted = new Intent();
        deleted.setAction("com.melvaro.burung.jalak.kebo.gacor.AudioCache.broadcast.DELETED");
        deleted.addCategory("android.intent.category.DEFAULT");
        deleted.putExtra("com.melvaro.burung.jalak.kebo.gacor.extra.FROM_URI", key);
        deleted.putExtra("com.melvaro.burung.jalak.kebo.gacor.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(deleted);
    }

    /**
     * Unlike sendErrorBroadcast, this one names the key in FILE and adds the message text.
     */
    final void sendErrorMessage(String key, String message) {
        Intent failed = new Intent();
        failed.setAction("com.melvaro.burung.jalak.kebo.gacor.AudioCache.broadcast.ERROR");
        failed.addCategory("android.intent.category.DEFAULT");
        failed.putExtra("com.melvaro.burung.jalak.kebo.gacor.extra.ERROR_MESSAGE", message);
        failed.putExtra("com.melvaro.burung.jalak.kebo.gacor.extra.FILE", key);
        this.broadcastManager.sendBroadcast(failed);
    }

    /**
     * Sent once a load result has been adopted, both for a normal load and for a merge.
     */
    final void sendLoadedBroadcast(String filename) {
        Intent loaded = new Intent();
        loaded.setAction("com.melvaro.burung.jalak.kebo.gacor.AudioCache.broadcast.LOADED");
        loaded.addCategory("android.intent.category.DEFAULT");
        loaded.putExtra("com.melvaro.burung.jalak.kebo.gacor.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(loaded);
    }

    /**
     * Shared by the loader and saver cancellation paths; the FILENAME extra tells them apart.
     */
    final void sendCancelledBroadcast(String filename) {
        Intent cancelled = new Intent();
        cancelled.setAction("com.melvaro.burung.jalak.kebo.gacor.AudioCache.broadcast.CANCELLED");
        cancelled.addCategory("android.intent.category.DEFAULT");
        cancelled.putExtra("com.melvaro.burung.jalak.kebo.gacor.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(cancelled);
    }

    /**
     * False when the set is null, which is how an empty set is stored.
     */
    final boolean isPendingDownload(String key) {
        return this.pendingDownloads != null
                && key != null
                && this.pendingDownloads.contains(key);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder wrapping this instance, so bound clients call the
        // service in-process.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android O and later, notifications need a channel: this one is low importance, hidden
        // on the lock screen, with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }

        // A null map or the shared EMPTY map is replaced, so status listeners are never attached
        // to the shared sentinel.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(this.mapDeleteListener);
        }

        this.cacheMap.statusListener = this.cacheStatusListener;
        IntentFilter filter;
        // Each receiver is registered only while its field is null, so registration happens once
        // per instance; onDestroy nulls the fields after unregistering.
        if (this.downloaderReceiver == null) {
            filter = new IntentFilter("com.melvaro.burung.jalak.kebo.gacor.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.melvaro.burung.jalak.kebo.gacor.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.melvaro.burung.jalak.kebo.gacor.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.melvaro.burung.jalak.kebo.gacor.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.melvaro.burung.jalak.kebo.gacor.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }

        if (this.saverReceiver == null) {
            filter = new IntentFilter("com.melvaro.burung.jalak.kebo.gacor.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.melvaro.burung.jalak.kebo.gacor.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.melvaro.burung.jalak.kebo.gacor.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, filter);
                // Nothing can be in flight for a freshly registered saver receiver, so the name
                // guard starts empty.
                this.savingFileName = "";
            }
        }

        if (this.loaderReceiver == null) {
            filter = new IntentFilter("com.melvaro.burung.jalak.kebo.gacor.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.melvaro.burung.jalak.kebo.gacor.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.melvaro.burung.jalak.kebo.gacor.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.melvaro.burung.jalak.kebo.gacor.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
                // The load guard is reset for the same reason as the save guard.
                this.loadingFileName = "";
            }
        }

        if (this.updaterReceiver == null) {
            filter = new IntentFilter("com.melvaro.burung.jalak.kebo.gacor.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.melvaro.burung.jalak.kebo.gacor.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.melvaro.burung.jalak.kebo.gacor.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
            }
        }

    }

    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }

        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }

        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        this.saveIfChanged();
        if (this.cacheMap != null) {
            // The map can stay in the static table after this service is gone, so its listeners
            // are detached to stop it calling back into this instance.
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }

        this.cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (!action.equals("com.melvaro.burung.jalak.kebo.gacor.AudioCache.action.START")) {
            if (action.equals("com.melvaro.burung.jalak.kebo.gacor.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.melvaro.burung.jalak.kebo.gacor.extra.FILENAME");
                // A missing or empty FILENAME falls back to the current file; if both are empty,
                // startSaver drops the request.
                if ((filename == null || filename.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                    filename = this.currentFileName;
                }

                // ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE always writes the map.
                boolean onlyIfChanged = intent.getBooleanExtra("com.melvaro.burung.jalak.kebo.gacor.extra.ONLY_IF_CHANGED", false);
                if (!onlyIfChanged || this.hasChangedSinceSave()) {
                    this.saveCache(filename);
                }
            } else if (action.equals("com.melvaro.burung.jalak.kebo.gacor.AudioCache.action.LOAD_CACHE")) {
                // Same fallback as SAVE_CACHE; loadFile drops an empty name.
                String filename = intent.getStringExtra("com.melvaro.burung.jalak.kebo.gacor.extra.FILENAME");
                if ((filename == null || filename.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                    filename = this.currentFileName;
                }

                this.loadFile(filename);
            } else if (!action.equals("com.melvaro.burung.jalak.kebo.gacor.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.melvaro.burung.jalak.kebo.gacor.AudioCache.action.DOWNLOAD")) {
                    String key = intent.getStringExtra("com.melvaro.burung.jalak.kebo.gacor.extra.FROM_URI");
                    boolean overwrite = intent.getBooleanExtra("com.melvaro.burung.jalak.kebo.gacor.extra.OVERWRITE", false);
                    boolean autoplay = intent.getBooleanExtra("com.melvaro.burung.jalak.kebo.gacor.extra.AUTOPLAY", false);
                    // The optional PendingIntent is forwarded with the download and sent once it
                    // finishes, if AUTOPLAY was set.
                    PendingIntent broadcastIntent = intent.getParcelableExtra("com.melvaro.burung.jalak.kebo.gacor.extra.AUTOPLAY_INTENT");
                    this.enqueueDownload(key, overwrite, autoplay, broadcastIntent);
                } else if (action.equals("com.melvaro.burung.jalak.kebo.gacor.AudioCache.action.DELETE")) {
                    String key = intent.getStringExtra("com.melvaro.burung.jalak.kebo.gacor.extra.FROM_URI");
                    this.deleteCachedFile(key);
                }
            }
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Returns true if the key is already pending (no second download starts), if the file is
     * already cached on disk, or if a download was started. It returns false for no map, an empty
     * URL or no connection. A cached entry whose file has vanished falls through and is downloaded
     * again.
     */
    public final boolean enqueueDownload(String url, boolean overwrite, boolean autoplay, PendingIntent broadcastIntent) {
        if (this.isPendingDownload(url)) {
            return true;
        } else {
            if (this.cacheMap == null || url == null || url.length() <= 0) {
                return false;
            } else {
                if (!overwrite && this.cacheMap.isCached(url)) {
                    String localFilePath = this.cacheMap.getFilePath(url);
                    File localFile = new File(localFilePath);
                    if (localFile.exists()) {
                        // Setting READY fires STATUS_CHANGE through the map, in addition to the
                        // ALREADY_IN_CACHE broadcast below.
                        this.cacheMap.setStatus(url, CacheItem.Status.READY);
                        Intent success = new Intent();
                        success.setAction("com.melvaro.burung.jalak.kebo.gacor.AudioCache.broadcast.ALREADY_IN_CACHE");
                        success.addCategory("android.intent.category.DEFAULT");
                        success.putExtra("com.melvaro.burung.jalak.kebo.gacor.extra.FROM_URI", url);
                        success.putExtra("com.melvaro.burung.jalak.kebo.gacor.extra.TO_PATH", localFilePath);
                        this.broadcastManager.sendBroadcast(success);
                        return true;
                    }
                }

                // When NetworkUtils reports no connection, nothing is queued and the count stays
                // unchanged.
                if (NetworkUtils.isConnected()) {
                    Notification notification = this.getDownloadNotificationBuilder()
                            .setContentText("")
                            .build();
                    // Each started download adds exactly one to the count, matched by one
                    // decrement when a receiver sees it end while its key is pending. Example: two
                    // enqueues give 2, the first DOWNLOADED gives 1 and keeps the notification,
                    // and the second gives 0 and stops foreground.
                    ++this.activeDownloadCount;
                    // Same notification id as the progress updates, so progress replaces this
                    // blank notification instead of adding another.
                    this.startForeground(R.id.audio_download_notification, notification);
                    this.cacheMap.setStatus(url, CacheItem.Status.QUEUED);
                    File destinationPath = 
                            
                            new File(this.cacheMap.getCacheDirectory());
                    // Creates the cache directory before the downloader writes into it; an
                    // existing directory is left as it is.
                    destinationPath.mkdirs();
                    // The generated path is stored on the entry before the downloader starts, and
                    // TO_PATH is read back from the map so both agree.
                    String exclusiveFilePath = this.cacheMap.generateFilePath(url);
                    this.cacheMap.setFilePath(url, exclusiveFilePath);
                    Intent downloader = new Intent(this, FileDownloader.class);
                    downloader.putExtra("com.melvaro.burung.jalak.kebo.gacor.extra.FROM_URI", url);
                    downloader.putExtra("com.melvaro.burung.jalak.kebo.gacor.extra.TO_PATH", this.cacheMap.getFilePath(url));
                    downloader.putExtra("com.melvaro.burung.jalak.kebo.gacor.extra.ACCEPT_HEADER", "audio/*");
                    downloader.putExtra("com.melvaro.burung.jalak.kebo.gacor.extra.AUTOPLAY", autoplay);
                    // Tags the download with the cache file current at enqueue time;
                    // FileDownloaderReceiver compares it with currentFileName when results arrive.
                    downloader.putExtra("com.melvaro.burung.jalak.kebo.gacor.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                    downloader.putExtra("com.melvaro.burung.jalak.kebo.gacor.extra.TIMESTAMP", System.currentTimeMillis());
                    if (broadcastIntent != null) {
                        downloader.putExtra("com.melvaro.burung.jalak.kebo.gacor.extra.AUTOPLAY_INTENT", broadcastIntent);
                    }

                    // The downloader always receives OVERWRITE false; the overwrite argument only
                    // decides whether an existing cached copy ends the call early above.
                    downloader.putExtra("com.melvaro.burung.jalak.kebo.gacor.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    downloader.putStringArrayListExtra("com.melvaro.burung.jalak.kebo.gacor.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    this.startService(downloader);
                    // The key is added only after the downloader is started, and isPendingDownload
                    // then blocks repeat requests until a terminal broadcast removes it.
                    this.addPendingDownload(url);
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * Shorthand for a download with no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean downloadFile(String url) {
        return this.enqueueDownload(url, false, false, null);
    }

    /**
     * Acts only when a map exists, the URL is non-empty, a connection is reported and the entry is
     * cached; otherwise returns false. The true result means the deletion started or the entry was
     * reset, not that the file is gone, because an existing file is deleted on a FileDeleteTask. A
     * cached entry with an empty path returns true and changes nothing.
     */
    public final boolean deleteCachedFile(String url) {
        if (this.cacheMap != null
                && url != null
                && url.length() > 0
                && NetworkUtils.isConnected()
                && this.cacheMap.isCached(url)) {
            final String filePath = this.cacheMap.getFilePath(url);
            if (filePath != null && filePath.length() > 0) {
                File localFile = new File(filePath);
                if (localFile.exists()) {
                    // The callback updates this captured map, so the result lands on the map that
                    // owned the entry even if the current map has changed by the time the delete
                    // finishes.
                    final AudioCacheMap map = this.cacheMap;
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public final void onResult(boolean result) {
                            if (result) {
                                map.setCached(url, false);
                                map.setStatus(url, CacheItem.Status.READY);
                                AudioCacheService.this.sendDeletedBroadcast(url, filePath);
                            } else {
                                AudioCacheService.this.sendErrorMessage(url, AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath));
                            }

                        }
                    });
                    task.execute(filePath);
                    return true;
                }

                // The file is already gone, so only the entry needs resetting
                this.cacheMap.setCached(url, false);
                this.cacheMap.setStatus(url, CacheItem.Status.READY);
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Without a map, callers get CacheItem.empty() rather than null; the sibling lookups likewise
     * return false or "".
     */
    public final CacheItem getItem(String key) {
        return this.cacheMap != null ? this.cacheMap.getItem(key) : CacheItem.empty();
    }

    public final boolean hasEntry(String key) {
        return this.cacheMap != null ? this.cacheMap.hasEntry(key) : false;
    }

    public final boolean isCached(String key) {
        return this.cacheMap != null ? this.cacheMap.isCached(key) : false;
    }

    public final String getFilePath(String key) {
        return this.cacheMap != null ? this.cacheMap.getFilePath(key) : "";
    }

    /**
     * Handles FileDownloader broadcasts. An event applies when it is tagged with the current cache
     * file or its key already has an entry in the current map; cacheMap is non-null here because
     * onDestroy unregisters this receiver before clearing it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.melvaro.burung.jalak.kebo.gacor.extra.AUDIO_CACHE_FILENAME");
            // A download tagged with another cache file can still update the current map when that
            // map has an entry for the key.
            boolean isCurrentFile = audioCacheFilename != null && audioCacheFilename.equals(AudioCacheService.this.currentFileName);
            String filePath;
            String broadcast;
            // In each branch filePath holds the FROM_URI key and broadcast holds a string extra,
            // TO_PATH or the error message.
            if ("com.melvaro.burung.jalak.kebo.gacor.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                filePath = intent.getStringExtra("com.melvaro.burung.jalak.kebo.gacor.extra.FROM_URI");
                if (filePath != null && filePath.length() > 0 && (isCurrentFile || AudioCacheService.this.cacheMap.hasEntry(filePath))) {
                    broadcast = intent.getStringExtra("com.melvaro.burung.jalak.kebo.gacor.extra.TO_PATH");
                    AudioCacheService.this.cacheMap.setStatus(filePath, CacheItem.Status.DOWNLOADING);
                    // The key is also added here, so a download announced by the downloader counts
                    // as pending even if isPendingDownload had not seen it.
                    AudioCacheService.this.addPendingDownload(filePath);
                    Intent opening = new Intent();
                    opening.setAction("com.melvaro.burung.jalak.kebo.gacor.AudioCache.broadcast.DOWNLOADING");
                    opening.addCategory("android.intent.category.DEFAULT");
                    opening.putExtra("com.melvaro.burung.jalak.kebo.gacor.extra.FROM_URI", filePath);
                    opening.putExtra("com.melvaro.burung.jalak.kebo.gacor.extra.TO_PATH", broadcast);
                    AudioCacheService.this.broadcastManager.sendBroadcast(opening);
                }
            }

            Intent complete;
            if ("com.melvaro.burung.jalak.kebo.gacor.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                filePath = intent.getStringExtra("com.melvaro.burung.jalak.kebo.gacor.extra.FROM_URI");
                if (filePath != null && filePath.length() > 0) {
                    if (isCurrentFile || AudioCacheService.this.cacheMap.hasEntry(filePath)) {
                        broadcast = intent.getStringExtra("com.melvaro.burung.jalak.kebo.gacor.extra.TO_PATH");
                        // The cached flag is set before the status, so a STATUS_CHANGE listener
                        // reacting to DOWNLOADED already sees the entry as cached.
                        AudioCacheService.this.cacheMap.setCached(filePath, true);
                        AudioCacheService.this.cacheMap.setStatus(filePath, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.melvaro.burung.jalak.kebo.gacor.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent broadcastIntent = intent.getParcelableExtra("com.melvaro.burung.jalak.kebo.gacor.extra.AUTOPLAY_INTENT");
                            if (broadcastIntent != null) {
                                try {
                                    // A PendingIntent cancelled by its creator throws
                                    // CanceledException; that only skips the autoplay and the
                                    // download is still recorded.
                                    broadcastIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {

                                }
                            }
                        }

                        // Computed before the key is removed below, since afterwards
                        // isPendingDownload would be false and the count would not be decremented.
                        boolean wasCurrent = isCurrentFile || AudioCacheService.this.isPendingDownload(filePath);
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(filePath);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.sendDownloadedBroadcast(filePath, broadcast);
                        // When the count reaches zero, the finished map is saved and
                        // stopForeground(true) removes the notification as well as the foreground
                        // state.
                        if (wasCurrent) {
                            --AudioCacheService.this.activeDownloadCount;
                            if (AudioCacheService.this.activeDownloadCount <= 0) {
                                AudioCacheService.this.activeDownloadCount = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }

                    // Downloads for another cache file are recorded through the updater service
                    if (!isCurrentFile) {
                        broadcast = intent.getStringExtra("com.melvaro.burung.jalak.kebo.gacor.extra.TO_PATH");
                        // A key that also has an entry in the current map has already been updated
                        // above, and is forwarded here too, so its DOWNLOADED broadcast can be
                        // sent again when the updater replies.
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty() && filePath != null && !filePath.isEmpty() && broadcast != null && !broadcast.isEmpty()) {
                            // An explicit intent to AudioCacheUpdater with the SET_DOWNLOADED
                            // action; the original extras are copied first, then KEY, PATH and the
                            // cache file name are set.
                            complete = new Intent("com.melvaro.burung.jalak.kebo.gacor.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                complete.putExtras(intent.getExtras());
                            }

                            complete.putExtra("com.melvaro.burung.jalak.kebo.gacor.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            complete.putExtra("com.melvaro.burung.jalak.kebo.gacor.extra.KEY", filePath);
                            complete.putExtra("com.melvaro.burung.jalak.kebo.gacor.extra.PATH", broadcast);
                            ContextCompat.startForegroundService(AudioCacheService.this, complete);
                        }
                    }
                }
            } else if ("com.melvaro.burung.jalak.kebo.gacor.FileDownloader.broadcast.PROGRESS".equals(action)) {
                filePath = intent.getStringExtra("com.melvaro.burung.jalak.kebo.gacor.extra.FROM_URI");
                if (filePath != null && filePath.length() > 0 && (isCurrentFile || AudioCacheService.this.cacheMap.hasEntry(filePath))) {
                    long progress = intent.getLongExtra("com.melvaro.burung.jalak.kebo.gacor.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.melvaro.burung.jalak.kebo.gacor.extra.TOTAL_BYTES", 0L);
                    broadcast = intent.getStringExtra("com.melvaro.burung.jalak.kebo.gacor.extra.TO_PATH");
                    String filename = "";
                    if (broadcast != null) {
                        filename = broadcast;
                        // Shows only the last path segment: "/cache/abc.mp3" gives "abc.mp3", a
                        // backslash is tried when no slash exists, and a path with neither is
                        // shown whole.
                        int index = broadcast.lastIndexOf('/');
                        if (index < 0) {
                            index = broadcast.lastIndexOf('\\');
                        }

                        if (index >= 0) {
                            filename = broadcast.substring(index + 1);
                        }
                    }

                    NotificationCompat.Builder builder = AudioCacheService.this.getDownloadNotificationBuilder();
                    // The byte counts are cast to int, so values above 2^31-1 keep only their low
                    // 32 bits before reaching setProgress.
                    Notification downloadNotification = builder.setContentText(filename)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // Notifying with the foreground notification's id updates that notification in
                    // place.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, downloadNotification);
                }
            } else if ("com.melvaro.burung.jalak.kebo.gacor.FileDownloader.broadcast.CANCELLED".equals(action)) {
                filePath = intent.getStringExtra("com.melvaro.burung.jalak.kebo.gacor.extra.FROM_URI");
                if (filePath != null && filePath.length() > 0 && (isCurrentFile || AudioCacheService.this.cacheMap.hasEntry(filePath))) {
                    AudioCacheService.this.cacheMap.setStatus(filePath, CacheItem.Status.CANCELLED);
                    // Only a pending or current-file download releases its slot, so a cancellation
                    // seen for an entry this service never queued leaves the count alone.
                    boolean wasCurrent = isCurrentFile || AudioCacheService.this.isPendingDownload(filePath);
                    if (wasCurrent) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(filePath);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        --AudioCacheService.this.activeDownloadCount;
                        if (AudioCacheService.this.activeDownloadCount <= 0) {
                            AudioCacheService.this.activeDownloadCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.melvaro.burung.jalak.kebo.gacor.FileDownloader.broadcast.ERROR".equals(action)) {
                filePath = intent.getStringExtra("com.melvaro.burung.jalak.kebo.gacor.extra.FROM_URI");
                if (filePath != null && filePath.length() > 0 && (isCurrentFile || AudioCacheService.this.cacheMap.hasEntry(filePath))) {
                    // The ERROR status goes out through STATUS_CHANGE before the ERROR broadcast
                    // below.
                    AudioCacheService.this.cacheMap.setStatus(filePath, CacheItem.Status.ERROR);
                    broadcast = intent.getStringExtra("com.melvaro.burung.jalak.kebo.gacor.extra.ERROR_MESSAGE");
                    if (broadcast != null && broadcast.length() > 0) {
                        // The ERROR broadcast here carries the downloader's message, and the key
                        // in the FILE extra. sendErrorBroadcast is used instead when the message is
                        // empty.
                        AudioCacheService.this.sendErrorMessage(filePath, broadcast);
                    } else {
                        AudioCacheService.this.sendErrorBroadcast();
                    }

                    // Same release of the pending key and count as in the cancellation branch.
                    boolean wasCurrent = isCurrentFile || AudioCacheService.this.isPendingDownload(filePath);
                    if (wasCurrent) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(filePath);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        --AudioCacheService.this.activeDownloadCount;
                        if (AudioCacheService.this.activeDownloadCount <= 0) {
                            AudioCacheService.this.activeDownloadCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }

        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded into another cache file. The
     * current map is not touched; only autoplay, the pending set, the count and the DOWNLOADED
     * broadcast are handled.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String key;
            if ("com.melvaro.burung.jalak.kebo.gacor.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra("com.melvaro.burung.jalak.kebo.gacor.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.melvaro.burung.jalak.kebo.gacor.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.melvaro.burung.jalak.kebo.gacor.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent broadcastIntent = intent.getParcelableExtra("com.melvaro.burung.jalak.kebo.gacor.extra.AUTOPLAY_INTENT");
                        if (broadcastIntent != null) {
                            try {
                                broadcastIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {

                            }
                        }
                    }

                    // DOWNLOADED is sent in both branches; only a key still pending also releases
                    // its download slot.
                    boolean wasCurrent = AudioCacheService.this.isPendingDownload(key);
                    if (wasCurrent) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.sendDownloadedBroadcast(key, path);
                        --AudioCacheService.this.activeDownloadCount;
                        if (AudioCacheService.this.activeDownloadCount <= 0) {
                            AudioCacheService.this.activeDownloadCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.sendDownloadedBroadcast(key, path);
                    }
                }
            } else if ("com.melvaro.burung.jalak.kebo.gacor.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled or failed update sends no broadcast of its own; it only releases a
                // pending key's slot.
                key = intent.getStringExtra("com.melvaro.burung.jalak.kebo.gacor.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean wasCurrent = AudioCacheService.this.isPendingDownload(key);
                    if (wasCurrent) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        --AudioCacheService.this.activeDownloadCount;
                        if (AudioCacheService.this.activeDownloadCount <= 0) {
                            AudioCacheService.this.activeDownloadCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.melvaro.burung.jalak.kebo.gacor.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.melvaro.burung.jalak.kebo.gacor.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean wasCurrent = AudioCacheService.this.isPendingDownload(key);
                    if (wasCurrent) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        --AudioCacheService.this.activeDownloadCount;
                        if (AudioCacheService.this.activeDownloadCount <= 0) {
                            AudioCacheService.this.activeDownloadCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }

        }
    }

    /**
     * Handles AudioCacheLoader results. LOADED either adopts the loaded map for the current file
     * or, with MERGE_AND_DELETE, folds another file's map into the current one; the other actions
     * release loadingFileName for the name being loaded.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if ("com.melvaro.burung.jalak.kebo.gacor.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.melvaro.burung.jalak.kebo.gacor.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.melvaro.burung.jalak.kebo.gacor.extra.MERGE_AND_DELETE", false);
                    File deleteFromFile;
                    String deleteFromPath;
                    if (mergeAndDelete) {
                        // Merge the loaded map into the current one, then drop the source file
                        if (!filename.equals(AudioCacheService.this.currentFileName)) {
                            // The merge uses the map registered under the loaded name; the
                            // previous current map's entries are merged into it.
                            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
                            if (cacheMap != null) {
                                cacheMap.deleteListener = AudioCacheService.this.mapDeleteListener;
                                cacheMap.statusListener = AudioCacheService.this.cacheStatusListener;
                                if (cacheMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                                    cacheMap.mergeFrom(AudioCacheService.this.cacheMap);
                                }

                                AudioCacheService.this.cacheMap = cacheMap;
                                // The merged map now stands under the current file name, so later
                                // saves of the current file write the merged entries.
                                AudioCacheService.registerCacheMap(AudioCacheService.this.currentFileName, AudioCacheService.this.cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the delete runs on a FileDeleteTask and its
                                // result is ignored.
                                deleteFromFile = AudioCacheService.this.getFileStreamPath(filename);
                                deleteFromPath = deleteFromFile.getAbsolutePath();
                                if (deleteFromFile.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public final void onResult(boolean result) {
                                        }
                                    });
                                    deleteTask.execute(deleteFromPath);
                                }

                                // The merged name is flagged in preferences, so isMarkedNotFound
                                // reports true for it from now on, and it is dropped from the
                                // shared table.
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                if (AudioCacheService.cacheMaps != null) {
                                    AudioCacheService.cacheMaps.remove(filename);
                                }

                                // Stamping the change time makes hasChangedSinceSave true, so the
                                // next saveIfChanged writes the merged map.
                                AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                                AudioCacheService.this.sendLoadedBroadcast(filename);
                            }
                        }
                    } else if (filename.equals(AudioCacheService.this.currentFileName)) {
                        // delayLoad true lets selectFile merge entries recorded in the placeholder
                        // map, while the load ran, into the loaded map.
                        AudioCacheService.this.selectFile(filename, true);
                        if (filename.equals(AudioCacheService.this.pendingLoadFileName)) {
                            AudioCacheService.this.pendingLoadFileName = "";
                        }

                        // Marks the loaded map as changed, so the next saveIfChanged writes it
                        // even if nothing else changes.
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.sendLoadedBroadcast(filename);
                        // Cleared after a successful load, which re-allows loading that name.
                        AudioCacheService.this.loadingFileName = "";
                    } else if (filename.equals(AudioCacheService.this.loadingFileName)) {
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            } else if ("com.melvaro.burung.jalak.kebo.gacor.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.melvaro.burung.jalak.kebo.gacor.extra.FILENAME");
                // Only the load this service started is reported; CANCELLED is re-sent and the
                // guard released.
                if (filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.sendCancelledBroadcast(filename);
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.melvaro.burung.jalak.kebo.gacor.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra("com.melvaro.burung.jalak.kebo.gacor.extra.FILENAME");
                // For a merge, a missing source file is flagged as not found and nothing is
                // broadcast; for a normal load, the generic ERROR broadcast is sent.
                if (intent.getBooleanExtra("com.melvaro.burung.jalak.kebo.gacor.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.sendErrorBroadcast();
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.melvaro.burung.jalak.kebo.gacor.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.melvaro.burung.jalak.kebo.gacor.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.melvaro.burung.jalak.kebo.gacor.extra.MERGE_AND_DELETE", false);
                // Errors in merge loads are ignored; a normal load's error becomes the generic
                // ERROR broadcast and releases the guard.
                if (!mergeAndDelete && filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.sendErrorBroadcast();
                    AudioCacheService.this.loadingFileName = "";
                }
            }

        }
    }

    /**
     * Handles AudioCacheSaver results for the save this service started, identified by
     * savingFileName. Each result releases that guard and then starts any deferred load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if ("com.melvaro.burung.jalak.kebo.gacor.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.melvaro.burung.jalak.kebo.gacor.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFileName)) {
                    // lastSaveTime is updated only when the broadcast matches the save this
                    // service started, to the time that save started: changes made while it ran
                    // still count as unsaved. Broadcasts for other file names leave the change
                    // tracking alone.
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;
                    Intent saved = new Intent();
                    saved.setAction("com.melvaro.burung.jalak.kebo.gacor.AudioCache.broadcast.SAVED");
                    saved.addCategory("android.intent.category.DEFAULT");
                    saved.putExtra("com.melvaro.burung.jalak.kebo.gacor.extra.FILENAME", filename);
                    AudioCacheService.this.broadcastManager.sendBroadcast(saved);
                    AudioCacheService.this.savingFileName = "";
                    // loadFile clears pendingLoadFileName only when it actually starts that load;
                    // the reset here covers the case where loadFile skipped it because that name
                    // was already loading.
                    if (AudioCacheService.this.pendingLoadFileName != null && AudioCacheService.this.pendingLoadFileName.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.pendingLoadFileName);
                        AudioCacheService.this.pendingLoadFileName = "";
                    }
                }
            } else if ("com.melvaro.burung.jalak.kebo.gacor.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.melvaro.burung.jalak.kebo.gacor.extra.FILENAME");
                // A cancelled save leaves lastSaveTime unchanged, so the changes still count as
                // unsaved and the next saveIfChanged tries again.
                if (filename != null && filename.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.sendCancelledBroadcast(filename);
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingLoadFileName != null && AudioCacheService.this.pendingLoadFileName.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.pendingLoadFileName);
                        AudioCacheService.this.pendingLoadFileName = "";
                    }
                }
            } else if ("com.melvaro.burung.jalak.kebo.gacor.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.melvaro.burung.jalak.kebo.gacor.extra.FILENAME");
                // A failed save is reported with the generic ERROR broadcast; like cancellation,
                // it keeps the changes marked unsaved.
                if (filename != null && filename.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.sendErrorBroadcast();
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingLoadFileName != null && AudioCacheService.this.pendingLoadFileName.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.pendingLoadFileName);
                        AudioCacheService.this.pendingLoadFileName = "";
                    }
                }
            }

        }
    }
}
