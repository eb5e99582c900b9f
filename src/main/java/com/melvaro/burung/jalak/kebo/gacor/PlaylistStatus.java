package com.melvaro.burung.jalak.kebo.gacor;

/**
 * What the playlist manager last did with a playlist; stored by name, so other components can
 * read it back.
 */
enum PlaylistStatus {
    /**
     * Stored by name, so renaming a constant breaks values already stored.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
