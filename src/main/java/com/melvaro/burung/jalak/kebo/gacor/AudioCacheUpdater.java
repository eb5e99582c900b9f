package com.melvaro.burung.jalak.kebo.gacor;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: SET_DOWNLOADED marks
 * KEY cached at PATH in the map of AUDIO_CACHE_FILENAME and writes it, then answers SAVED with the
 * extras it was given, or CANCELLED or ERROR with the KEY.
 */
public class AudioCacheUpdater extends CancellableIntentService {

    /** Started with startForegroundService, so it runs in the foreground under this id. */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action gets no answer at all.
        if (!"com.melvaro.burung.jalak.kebo.gacor.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.melvaro.burung.jalak.kebo.gacor.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.melvaro.burung.jalak.kebo.gacor.extra.KEY");
        String result = "SAVED";
        try {
            // The registered map holds the latest entries; otherwise the file is read.
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null) {
                // A missing file throws FileNotFoundException, an IOException, and is answered as
                // ERROR.
                cacheMap = AudioCacheMap.load(this, filename);
            }
            if (cancelled) {
                result = "CANCELLED";
            } else {
                // The status is set last, so a listener told DOWNLOADED finds the entry already
                // cached with its path.
                cacheMap.setCached(key, true);
                cacheMap.setFilePath(key, intent.getStringExtra("com.melvaro.burung.jalak.kebo.gacor.extra.PATH"));
                cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                cacheMap.save(this, filename);
            }
        } catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent answer = new Intent("com.melvaro.burung.jalak.kebo.gacor.AudioCacheUpdater.broadcast." + result);
        answer.addCategory("android.intent.category.DEFAULT");
        if (result.equals("SAVED")) {
            // A SAVED answer carries every extra of the request, including KEY, PATH and
            // AUDIO_CACHE_FILENAME; the other answers carry only the KEY.
            answer.putExtras(intent);
        } else {
            answer.putExtra("com.melvaro.burung.jalak.kebo.gacor.extra.KEY", key);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
