/*
 * Holds the cache status of one track: whether its file is kept, the file's name and a CacheState.
 * empty() always returns the same shared instance, so any field written on it is seen by every
 * caller.
 */
package com.mivorio.dev717264.app887919;

/**
 * One entry of the track cache, keyed by the track's URL in AudioCacheMap.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, STOPPED, PAUSED, CANCELLED, ERROR
    }

    private static final CacheItem EMPTY = new CacheItem();

    /** The file is kept in the cache directory. */
    public boolean downloaded;
    /** The file's name in the cache directory, or null before one is assigned. */
    public String fileName;
    public CacheState state = CacheState.NONE;

    /**
     * The shared item returned when there is no entry.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
