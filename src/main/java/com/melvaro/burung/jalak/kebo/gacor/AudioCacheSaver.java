package com.melvaro.burung.jalak.kebo.gacor;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under the FILENAME extra to the file of that name, and answers
 * SAVED, CANCELLED or ERROR with the FILENAME.
 */
public class AudioCacheSaver extends CancellableIntentService {

    /** Started with startForegroundService, so it runs in the foreground under this id. */
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver", NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.melvaro.burung.jalak.kebo.gacor.extra.FILENAME");
        // Null when no map is registered under the filename; that is answered as ERROR.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        // Stays ERROR for a missing map or a failed write.
        String result = "ERROR";
        // Checked before writing, so a cancelled request leaves the file as it was.
        if (cancelled) {
            result = "CANCELLED";
        } else if (cacheMap != null) {
            try {
                cacheMap.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                // answered as ERROR
            }
        }
        Intent answer = new Intent("com.melvaro.burung.jalak.kebo.gacor.AudioCacheSaver.broadcast." + result);
        answer.addCategory("android.intent.category.DEFAULT");
        // Every answer carries the FILENAME, so receivers can tell which file it concerns.
        answer.putExtra("com.melvaro.burung.jalak.kebo.gacor.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
