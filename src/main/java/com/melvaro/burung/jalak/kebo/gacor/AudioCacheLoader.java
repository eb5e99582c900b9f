/*
 * Turns a saved cache file back into a live map for AudioCacheService, one request per intent.
 * AudioCacheMap.load parses the file, the map is registered with the service only if the request
 * wasn't cancelled during the read, and the outcome goes back as a local broadcast whose action
 * ends in the result name. A missing file, a read failure and a bad status name become results
 * rather than exceptions.
 */
package com.melvaro.burung.jalak.kebo.gacor;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by the FILENAME extra, registers its map with AudioCacheService and
 * answers LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with the FILENAME and the MERGE_AND_DELETE
 * flag of the request.
 */
public class AudioCacheLoader extends CancellableIntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader", 0);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.melvaro.burung.jalak.kebo.gacor.extra.FILENAME");
        String result;
        try {
            AudioCacheMap cacheMap = AudioCacheMap.load(this, filename);
            // Checked after the read, so a request cancelled during it registers nothing.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCacheMap(filename, cacheMap);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }
        // The result is the action's suffix, for example ".LOADED".
        Intent answer = new Intent("com.melvaro.burung.jalak.kebo.gacor.AudioCacheLoader.broadcast." + result);
        answer.addCategory("android.intent.category.DEFAULT");
        answer.putExtra("com.melvaro.burung.jalak.kebo.gacor.extra.FILENAME", filename);
        // Echoed from the request, false when absent, so the receiver can decide what to do with
        // the loaded file.
        answer.putExtra("com.melvaro.burung.jalak.kebo.gacor.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.melvaro.burung.jalak.kebo.gacor.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
