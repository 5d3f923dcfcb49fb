package com.soltazo.animals;

/**
 * The state of PlaylistManager's most recent operation, kept in SharedPreferences by name.
 */
public enum PlaylistStatus {
    /**
     * Stored by name, so renaming a constant breaks the match with names already stored.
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
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
