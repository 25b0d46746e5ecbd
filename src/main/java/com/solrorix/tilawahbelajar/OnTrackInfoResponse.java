/*
 * A one-method callback through which a track-info lookup hands back its results in a single call.
 * Each tag argument may be null independently, so implementations check each one before showing
 * it.
 */
package com.solrorix.tilawahbelajar;

/**
 * Receives a file's track info on the main thread: the item asked about, its title (the file's
 * title tag, or the item's title without one; null when the file could not be read at all), the
 * artist, album and year tags (null when the file has none) and the item's description.
 */
interface OnTrackInfoResponse {
    void onTrackInfo(AudioItem item, String title, String artist, String album, String year,
                     String description);
}
