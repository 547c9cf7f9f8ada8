/*
 * Declares what a screen may do to the bound cache, keyed by a track's source URI: start or cancel
 * downloads, read an entry and its path, set its status, progress and downloaded flag, and delete
 * it. selectFile and mergeAndDelete take a filename instead of a key, and status changes arrive
 * through AudioCacheStatusListener.
 */
package com.mivorio.dev856641.app980248;

import android.app.PendingIntent;

/**
 * The download cache as the screens use it once AudioCacheService is bound. Keys are the tracks'
 * source URIs.
 */
public interface AudioCacheControl {

    /**
     * Told of every status change in the cache, and of every other change that is saved with it.
     */
    interface AudioCacheStatusListener {
        void onStatusChanged(String uri, CacheItem.CacheState state);
    }

    boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent pendingIntent);

    boolean downloadFile(String key);

    void cancelDownload(String key);

    boolean deleteItem(String key);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    String getItemPath(String key);

    void setItemDownloaded(String key, boolean downloaded);

    void setItemProgress(String key, int progress);

    void setItemStatus(String key, CacheItem.CacheState state);

    void selectFile(String filename);

    void mergeAndDelete(String filename);
}
