/*
 * Lists a manager's states in three families, loading, expanding and saving, each with
 * in-progress, done and error values and, except for saving, a cancelled value.
 */
package com.fenvavio.songmoiradellatorrenew;

/**
 * What a playlist manager is doing or last did. The names are stored in preferences and sent in
 * broadcasts, and read back with valueOf.
 */
public enum PlaylistManagerStatus {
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
