package com.melvaro.burung.jalak.kebo.gacor;

/**
 * One entry of the audio cache: where its file is, whether it is cached, its status and progress.
 */
public class CacheItem {

    /**
     * The stages of a download; a new entry starts READY, not QUEUED.
     */
    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    String filePath = "";
    boolean cached;
    Status status = Status.READY;
    int progress;

    /**
     * A new entry with no file, not cached and READY.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
