package com.melvaro.burung.jalak.kebo.gacor;

import android.app.IntentService;
import android.support.v4.app.NotificationCompat;

/**
 * An IntentService of the audio cache whose work counts as cancelled once it is destroyed while
 * working. Given a notification id, it runs in the foreground until it is done, as a service
 * started with startForegroundService must.
 */
abstract class CancellableIntentService extends IntentService {

    private final int foregroundId;
    volatile boolean cancelled;

    /**
     * A foregroundId of 0 keeps the service in the background.
     */
    CancellableIntentService(String name, int foregroundId) {
        super(name);
        this.foregroundId = foregroundId;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // startForeground does not accept a notification id of 0, so 0 here means staying in the
        // background.
        if (foregroundId != 0) {
            startForeground(foregroundId, new NotificationCompat.Builder(this, "audio_cache")
                    .setSmallIcon(android.R.drawable.ic_menu_save)
                    .build());
        }
    }

    @Override
    public void onDestroy() {
        // Set before super.onDestroy, so a loop still running in onHandleIntent on the worker
        // thread sees it and stops.
        cancelled = true;
        super.onDestroy();
    }
}
