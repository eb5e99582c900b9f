package com.melvaro.burung.jalak.kebo.gacor;

/**
 * The artist, album and year of a track, shown in the track info dialog.
 */
final class TrackInfo {

    /**
     * All three are strings, so the year is kept as text and never parsed.
     */
    public String artist;
    public String album;
    public String year;
}
