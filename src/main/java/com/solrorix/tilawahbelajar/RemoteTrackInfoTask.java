/*
 * Runs as an AsyncTask: doInBackground opens the address in a MediaMetadataRetriever and reads
 * four tags, always releasing the retriever, and onPostExecute passes the result on on the main
 * thread. A null result is the only sign of failure, and it takes the fallback call with no title.
 * readTags, release and report are static and take everything they use as arguments.
 */
package com.solrorix.tilawahbelajar;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a remote file's own title, artist, album and year tags off the main thread through
 * MediaMetadataRetriever and hands them, with the item's description, to the listener. A file
 * that cannot be read at all is handed on with a null title and no tags.
 */
class RemoteTrackInfoTask extends TrackInfoTask<String, String[]> {
    private final AudioItem item;
    private final OnTrackInfoResponse listener;

    RemoteTrackInfoTask(AudioItem item, OnTrackInfoResponse listener) {
        this.item = item;
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only urls[0] is read; the empty header map sends no extra request headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        if (tags != null) {
            report(item, tags, listener);
        } else {
            listener.onTrackInfo(item, null, null, null, null, item.description);
        }
    }

    /**
     * The title, artist, album and year tags, each null when the file has none.
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        return new String[]{retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // Swallowing the IOException that release declares keeps the finally block in
            // doInBackground from replacing its result with an exception.
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands the tags to the listener; an empty or missing title tag gives the item's title.
     */
    static void report(AudioItem item, String[] tags, OnTrackInfoResponse listener) {
        // Example: a file whose title tag is "" or absent shows item.title, while artist, album
        // and year pass through even when null.
        String title = tags[0] != null && tags[0].length() > 0 ? tags[0] : item.title;
        listener.onTrackInfo(item, title, tags[1], tags[2], tags[3], item.description);
    }
}
