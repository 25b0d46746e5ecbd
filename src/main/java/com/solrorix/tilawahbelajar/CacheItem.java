/*
 * Holds the serializable state of one cached download, keyed by its remote URL. CacheManager
 * implementations hand these items out and update status, keep and progress as downloads and
 * playback go on.
 */
package com.solrorix.tilawahbelajar;

import java.io.Serializable;

/**
 * One entry of the download cache: the remote URL it stands for, the local file it is downloaded
 * to, its status, whether the downloaded file is kept, and the listening position.
 */
public class CacheItem implements Serializable {
    /**
     * A fixed serialVersionUID lets stored instances be read back after recompiling, as long as
     * the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * NONE is the status of every new item, including the one empty() returns.
     */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    // the remote URL, which is also the item's key in the cache
    public String remoteUrl;
    // the local file, or "" while none is set
    public String path = "";
    public CacheState status = CacheState.NONE;
    // true while the downloaded file is kept in the cache folder
    public boolean keep;
    // listening position
    public int progress;

    public CacheItem(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    /**
     * A new item with no URL, standing for a key the cache does not hold.
     */
    public static CacheItem empty() {
        // The empty remoteUrl is the only mark; status stays NONE and path stays empty.
        return new CacheItem("");
    }
}
