package com.melvaro.burung.jalak.kebo.gacor;

/**
 * One track of a playlist.
 */
class AudioItem {

    /** The URL of the track. */
    final String file;
    final String title;
    final String description;
    /** "file" or "stream". */
    final String trackType;

    /**
     * Any field may be null; PlaylistCache writes and reads back null strings.
     */
    AudioItem(String file, String title, String description, String trackType) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
