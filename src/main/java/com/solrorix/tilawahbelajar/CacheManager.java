/*
 * Declares the operations on the download cache keyed by remote URL: queuing, running and
 * cancelling downloads, deleting files, reading and updating items, and switching to or merging
 * the cache file that stores them. Listeners learn of each item change through StatusListener.
 */
package com.solrorix.tilawahbelajar;

import android.app.PendingIntent;

/**
 * The download cache as the screens use it: one CacheItem per remote URL (the key), with its
 * download status, keep flag, local file and listening position. AudioCacheService implements it.
 */
public interface CacheManager {

    /**
     * Told of every change of an item, with the item's status after the change.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }

    boolean download(String key);

    void cancelDownload(String key);

    boolean deleteCachedFile(String key);

    boolean enqueueDownload(String key, boolean purge, boolean autoplay, PendingIntent piAutoPlay);

    String getCacheDirectory();

    CacheItem getItem(String key);

    void setKeep(String key, boolean keep);

    void setStatus(String key, CacheItem.CacheState status);

    /**
     * Stores the listening position of the item.
     */
    void setProgress(String key, int progress);

    void updateItem(String key, int progress, CacheItem.CacheState status);

    boolean hasItem(String key);

    boolean isCached(String key);

    String getFilePath(String key);

    String getSavePath(String key);

    /**
     * Makes the named cache file (for example audio_cache.dat) the current one.
     */
    void setCurrentFile(String filename);

    /**
     * Merges an older cache file into the current one and deletes it.
     */
    void mergeAndDelete(String filename);
}
