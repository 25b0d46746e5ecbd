/*
 * Lets a finished download be recorded in a cache file other than the in-memory one the player
 * uses. The service goes to the foreground on start. onHandleIntent finds or loads the map, sets
 * the path, keep flag and status, writes the map through AudioCacheSaver.write and broadcasts the
 * outcome. Requests run one at a time on the IntentService worker thread.
 */
package com.solrorix.tilawahbelajar;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Marks a download as done in a cache file that is not AudioCacheService's current one
 * (action SET_DOWNLOADED with extras AUDIO_CACHE_FILENAME, KEY and PATH): the map registered
 * under that name, else the one in the file, else a new one, gets the item kept and DOWNLOADED
 * and is written back. It broadcasts SAVED or ERROR with all extras of the request, autoplay
 * included. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it goes to the foreground at once.
        AudioCacheSaver.startForeground(this, 7002);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.solrorix.tilawahbelajar.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.solrorix.tilawahbelajar.extra.KEY");
        String result = "ERROR";
        try {
            // A registered map is changed in place, so the in-memory copy and the file stay the
            // same.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                File file = getFileStreamPath(filename);
                // A map read from the file or newly made here is not registered, so only the file
                // receives the change.
                map = file.exists() ? AudioCacheLoader.read(file) :
                        new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            // The path is set first so the item is complete before setKeep and setStatus notify
            // any statusListener.
            map.setPath(key, intent.getStringExtra("com.solrorix.tilawahbelajar.extra.PATH"));
            map.setKeep(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // Written even when the map came from the registry, so the change outlives the
            // process.
            AudioCacheSaver.write(this, filename, map);
            result = "SAVED";
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            // reported as ERROR
        }
        Intent reply = new Intent("com.solrorix.tilawahbelajar.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request into the reply, so the receiver gets back the key,
        // path, file name and any of its own extras.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
