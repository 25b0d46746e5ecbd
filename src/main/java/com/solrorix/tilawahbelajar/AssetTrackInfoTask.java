/*
 * Works as a TrackInfoTask. doInBackground reads the tags on a worker thread through
 * RemoteTrackInfoTask's shared readTags and release helpers. onPostExecute then passes the result
 * on the main thread to RemoteTrackInfoTask.report with the item and listener kept from
 * construction. The caller hands the open descriptor to execute and gives up ownership of it.
 */
package com.solrorix.tilawahbelajar;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a bundled file's own title, artist, album and year tags off the main thread, from its
 * open asset descriptor (closed when done), as RemoteTrackInfoTask does for a remote file.
 */
class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]> {
    private final AudioItem item;
    private final OnTrackInfoResponse listener;

    AssetTrackInfoTask(AudioItem item, OnTrackInfoResponse listener) {
        this.item = item;
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset sits inside a larger package file, so the start offset and length pick out
            // just its bytes; only the first descriptor passed in is read.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(),
                    files[0].getLength());
            return RemoteTrackInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            // A failing retriever gives an array of four nulls instead of an exception, so report
            // still runs and the listener is always answered.
            return new String[4];
        } finally {
            // The finally block runs on success and on failure, so the retriever is released and
            // the descriptor closed either way; a close failure is only logged.
            RemoteTrackInfoTask.release(retriever);
            try {
                files[0].close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        RemoteTrackInfoTask.report(item, tags, listener);
    }
}
