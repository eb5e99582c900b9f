package com.melvaro.burung.jalak.kebo.gacor;

/**
 * Stands for the app's playback service, which is not part of this app yet: it only keeps the
 * playlist that the playlist manager hands it as the one to play.
 */
class AudioService {

    /**
     * Volatile so a playlist set on one thread is visible to other threads without locking.
     */
    private static volatile Playlist playlist;

    /** Takes a playlist that was just loaded from its cache. */
    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /** Takes the playlist handed over when an expansion ends. */
    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
