package com.melvaro.burung.jalak.kebo.gacor;

/**
 * The fields of a stream server's status page.
 */
final class ListenerStats {

    /**
     * Filled by TrackMetadataTask.parse in the order of the page's fields.
     */
    public int currentListeners;
    public int streamStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    public String songTitle;
}
