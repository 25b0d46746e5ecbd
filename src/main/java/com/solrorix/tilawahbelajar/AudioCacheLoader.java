/*
 * Serves requests that load one cache file into memory, running them one at a time on the
 * IntentService worker thread. onHandleIntent resolves the name in the private files folder and
 * deserializes it through read(). It stores the map in AudioCacheService's registry and then
 * broadcasts the outcome. read() is static so AudioCacheUpdater can load a file the same way.
 */
package com.solrorix.tilawahbelajar;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads a cache file from the app's files folder on its worker thread, registers the map with
 * AudioCacheService under the file's name and broadcasts LOADED, FILE_NOT_FOUND or ERROR. The
 * FILENAME and MERGE_AND_DELETE extras of the request go back with the reply.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.solrorix.tilawahbelajar.extra.FILENAME");
        String result;
        // getFileStreamPath resolves a bare name inside the private files folder; a name holding a
        // path separator makes it throw.
        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                // The map is registered before the broadcast below, so a receiver of LOADED can
                // fetch it at once with AudioCacheService.getCache(filename).
                AudioCacheService.registerCache(filename, read(file));
                result = "LOADED";
            } catch (IOException | ClassNotFoundException | ClassCastException e) {
                result = "ERROR";
            }
        }
        // The outcome is the last part of the action, so receivers subscribe to each outcome's
        // action separately.
        Intent reply = new Intent("com.solrorix.tilawahbelajar.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.solrorix.tilawahbelajar.extra.FILENAME", filename);
        // A request without the flag gets false back, so the reply always carries the extra.
        reply.putExtra("com.solrorix.tilawahbelajar.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.solrorix.tilawahbelajar.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * Reads exactly one object; a file holding anything but an AudioCacheMap throws
     * ClassCastException, and try-with-resources closes the stream on every path.
     */
    static AudioCacheMap read(File file) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            return (AudioCacheMap) in.readObject();
        }
    }
}
