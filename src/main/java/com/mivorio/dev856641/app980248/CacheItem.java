/*
 * A plain, mutable record of one track's download state: its status, whether its file is in the
 * cache, the file's name and path, and its progress. The fields are public and unchecked, so
 * status and cached agree only when their writers keep them in step.
 */
package com.mivorio.dev856641.app980248;

/**
 * The download cache's record of one track, kept by AudioCacheMap under the track's URI.
 */
public class CacheItem {

    /**
     * STATUS_CHANGE broadcasts carry name(), and the cache file stores it, so the names must not
     * change.
     */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState status = CacheState.NONE;
    /**
     * Set once the track's file is downloaded, cleared when it is deleted or found missing.
     */
    public boolean cached;
    /**
     * The downloaded file's name inside the cache folder; path is its full path.
     */
    public String fileName = "";
    public String path = "";
    public int progress;

    /**
     * A new item with no status, file or progress.
     */
    public static CacheItem empty() {
        // Each call returns a new instance, so a caller may change it freely.
        return new CacheItem();
    }
}
