package com.melvaro.burung.jalak.kebo.gacor;

import android.app.PendingIntent;

/**
 * What the audio cache service offers to its bound clients.
 */
public interface AudioCacheApi {

    /**
     * Told of every status change of a cache entry.
     */
    interface StatusListener {
        /**
         * Called by AudioCacheMap.setStatus outside the map's lock, and only when the entry's
         * status actually changes.
         */
        void onStatusChanged(String key, CacheItem.Status status);
    }

    boolean enqueueDownload(String url, boolean overwrite, boolean autoplay, PendingIntent broadcastIntent);

    boolean downloadFile(String url);

    boolean deleteCachedFile(String url);

    /**
     * Never null from AudioCacheMap: a missing key gives an empty entry that is not stored.
     */
    CacheItem getItem(String key);

    boolean hasEntry(String key);

    boolean isCached(String key);

    String getFilePath(String key);

    void setDownloadProgress(String key, int progress);

    void setItemState(String key, CacheItem.Status state);

    void setPinned(String key, boolean pinned);
}
