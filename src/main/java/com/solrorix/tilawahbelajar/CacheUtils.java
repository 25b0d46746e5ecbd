/*
 * Static checks a caller makes before using the cache folder: storage mounted for writing and, for
 * downloads, also a network connection. The class has no instances.
 */
package com.solrorix.tilawahbelajar;

import android.os.Environment;

/**
 * Checks the screens make before trusting or filling the cache folder on external storage.
 */
public final class CacheUtils {

    private CacheUtils() {
    }

    /**
     * True while external storage, which holds the cache folder, is mounted for writing.
     */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True when a queued download can start: the storage is there and a connection is up.
     */
    public static boolean isDownloadingAllowed() {
        // The storage check comes first, so the connection is looked up only while storage is
        // mounted.
        return isStorageAvailable() && ConnectionChecker.isAvailable();
    }
}
