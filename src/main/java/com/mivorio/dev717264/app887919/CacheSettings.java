/*
 * Answers three cache questions for the rest of the app, all from the one CACHE_ENABLED constant,
 * so the three switches are always equal and change together.
 */
package com.mivorio.dev717264.app887919;

/**
 * Cache settings of this build: tracks can be downloaded to the cache, downloaded files are kept,
 * and queued downloads start by themselves.
 */
public final class CacheSettings {
    private static final boolean CACHE_ENABLED = true;

    private CacheSettings() {
    }

    /** Whether tracks can be downloaded to and deleted from the cache. */
    public static boolean isEnabled() {
        return CACHE_ENABLED;
    }

    /** Whether downloaded files are kept in the cache. */
    public static boolean isCacheEnabled() {
        return CACHE_ENABLED;
    }

    /** Whether queued downloads start without the user. */
    public static boolean isAutoDownloadEnabled() {
        return CACHE_ENABLED;
    }
}
