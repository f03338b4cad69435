/*
 * Only nests the status callback, which reports a cache entry's new state by its file name.
 */
package com.mivorio.dev717264.app887919;

/**
 * Implemented by AudioCacheService. StatusListener hears about every status change of a cache
 * entry.
 */
public interface PlaylistLoader {

    interface StatusListener {
        void onStatusChanged(String fileName, CacheItem.CacheState status);
    }
}
