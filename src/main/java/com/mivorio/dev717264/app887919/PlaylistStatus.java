/*
 * Persisted by name, so renaming a constant orphans stored values; the rest group into loading,
 * expanding and saving phases.
 */
package com.mivorio.dev717264.app887919;

/**
 * What a PlaylistManager is doing or last did. Stored by name() in its preferences and sent as the
 * STATUS extra of its broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
