/*
 * Covers loading, expanding and saving, each with its own in-progress, done and error state; only
 * loading and expanding have a cancelled state. Renaming a constant makes stored or broadcast
 * names fail in valueOf.
 */
package com.calmenix.clearmind.nature;

/**
 * Where a playlist manager is with its list. The names are stored in preferences and sent in
 * broadcasts, and read back with valueOf.
 */
public enum PlaylistStatus {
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
