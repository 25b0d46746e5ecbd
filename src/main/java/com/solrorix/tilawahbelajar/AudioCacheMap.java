/*
 * Keeps the per-URL download state of one cache file in a ConcurrentHashMap of CacheItem. Getters
 * never return null: an unknown or null key reads as CacheItem.empty(). Setters go through item(),
 * which creates the entry on first use, and then notify statusListener only when a value really
 * changes. The two transient listeners are null after deserialization, so whoever loads a map must
 * set them again.
 */
package com.solrorix.tilawahbelajar;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The items of one cache file (for example audio_cache.dat), keyed by remote URL. AudioCacheSaver
 * and AudioCacheLoader write and read it whole with Java serialization; the listeners are not
 * saved. A setter on a key the map does not hold yet adds an item for it.
 */
public class AudioCacheMap implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Told of cache files deleted by the map. The map itself deletes no file; it only holds the
     * listener its owner gives it.
     */
    public interface CacheListener {
        void onFileDeleted(String key, String filename, boolean deleted);
    }

    /**
     * A shared, zero-capacity map with no listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public transient CacheListener cacheListener;
    /**
     * Told of every change of status, keep flag or position.
     */
    public transient CacheManager.StatusListener statusListener;

    /**
     * Concurrent so that item() and setPrevious() can add entries while others read, without
     * locking the whole map.
     */
    private final ConcurrentHashMap<String, CacheItem> items;

    /**
     * @param size initial capacity
     */
    public AudioCacheMap(int size, CacheListener cacheListener) {
        items = new ConcurrentHashMap<>(size);
        this.cacheListener = cacheListener;
    }

    /**
     * Takes over the items of the previous map for the keys this map does not hold.
     */
    public void setPrevious(AudioCacheMap previous) {
        // Null and the map itself are skipped. putIfAbsent keeps this map's own item when both
        // hold a key, and the taken-over entries are the same CacheItem objects as in the previous
        // map, not copies.
        if (previous != null && previous != this) {
            for (Map.Entry<String, CacheItem> entry : previous.items.entrySet()) {
                items.putIfAbsent(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * The cache folder, in the app's folder on external storage.
     */
    public String getDirectory() {
        // Built from the external storage root each call; the folder itself is not created here.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.solrorix.tilawahbelajar/files/audio_cache").getAbsolutePath();
    }

    /**
     * The file a download of the key goes to: the URL's last path segment in the cache folder,
     * prefixed with the key's hash so equal names from different URLs do not meet.
     */
    public String buildFilePath(String key) {
        // A URL with no path gives a null segment, which is treated as an empty name so only the
        // hash prefix remains.
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null) {
            name = "";
        }
        // Example: a URL ending in /a b.mp3 gives the segment a b.mp3, becomes a_b.mp3, and gets
        // the key's hash in hex in front, such as 1f3a9c_a_b.mp3. A negative hash prints as eight
        // hex digits with no minus sign.
        name = Integer.toHexString(key.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), name).getAbsolutePath();
    }

    public boolean hasItem(String key) {
        // ConcurrentHashMap throws on a null key, so null is answered here instead.
        return key != null && items.containsKey(key);
    }

    /**
     * The item, or CacheItem.empty() when the key is not held.
     */
    public CacheItem getItem(String key) {
        // Same null guard as hasItem, so a null key reads as the empty item.
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * A file counts as cached while its item is kept.
     */
    public boolean isCached(String key) {
        return getItem(key).keep;
    }

    public String getFilePath(String key) {
        return getItem(key).path;
    }

    /**
     * The item's file, or the file a download of it would go to.
     */
    public String getSavePath(String key) {
        String path = getFilePath(key);
        // An empty recorded path means no file is known yet, so the path a download would use is
        // built from the key.
        return path.length() > 0 ? path : buildFilePath(key);
    }

    public void setPath(String key, String path) {
        // Unlike the other setters, this neither compares nor notifies the listener.
        item(key).path = path;
    }

    public void setStatus(String key, CacheItem.CacheState status) {
        CacheItem item = item(key);
        // Setting the same status again sends nothing, so listeners only hear real changes.
        if (item.status != status) {
            item.status = status;
            changed(key, item);
        }
    }

    public void setKeep(String key, boolean keep) {
        CacheItem item = item(key);
        if (item.keep != keep) {
            item.keep = keep;
            changed(key, item);
        }
    }

    public void setProgress(String key, int progress) {
        CacheItem item = item(key);
        if (item.progress != progress) {
            item.progress = progress;
            changed(key, item);
        }
    }

    /**
     * Both fields change together and the listener hears about it once.
     */
    public void updateItem(String key, int progress, CacheItem.CacheState status) {
        CacheItem item = item(key);
        if (item.progress != progress || item.status != status) {
            item.progress = progress;
            item.status = status;
            changed(key, item);
        }
    }

    /**
     * get-then-putIfAbsent means two threads adding the same key end up sharing one item: the
     * loser drops its new item and uses the winner's. A null key throws.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            CacheItem added = new CacheItem(key);
            item = items.putIfAbsent(key, added);
            if (item == null) {
                item = added;
            }
        }
        return item;
    }

    private void changed(String key, CacheItem item) {
        if (statusListener != null) {
            // The listener always gets the item's status, even when only the keep flag or the
            // position changed.
            statusListener.onStatusChanged(key, item.status);
        }
    }
}
