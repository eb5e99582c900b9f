package com.melvaro.burung.jalak.kebo.gacor;

/**
 * Receives the info of a track once it is fetched, or null when there is none.
 */
interface TrackInfoCallback {

    /**
     * Implementations must accept a null trackInfo.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
