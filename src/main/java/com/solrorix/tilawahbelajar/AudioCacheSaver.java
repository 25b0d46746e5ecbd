/*
 * Serves requests that write one registered cache map back to its file, one at a time on the
 * IntentService worker thread. onStartCommand first puts the service in the foreground.
 * onHandleIntent then takes the map from AudioCacheService's registry, serializes it through
 * write() and broadcasts the outcome. startForeground and write are static so AudioCacheUpdater
 * shares them.
 */
package com.solrorix.tilawahbelajar;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the map AudioCacheService registered under a file name to that file in the app's files
 * folder, on its worker thread, and broadcasts SAVED or ERROR with the FILENAME extra. It is
 * started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it goes to the foreground at once; the
        // notification goes when the service stops.
        startForeground(this, 7001);
        return super.onStartCommand(intent, flags, startId);
    }

    /** Puts a cache service started with startForegroundService in the foreground. */
    static void startForeground(Service service, int notificationId) {
        // The notification uses the channel id audio_cache, which must already exist for the
        // notification to show on newer Android versions. The ids 7001 here and 7002 in
        // AudioCacheUpdater keep the two services' notifications apart.
        service.startForeground(notificationId, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.solrorix.tilawahbelajar.extra.FILENAME");
        // Nothing registered under the name means nothing is written and the reply is ERROR.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                // Only the items are serialized; the transient listeners are left out.
                write(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                // reported as ERROR
            }
        }
        Intent reply = new Intent("com.solrorix.tilawahbelajar.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.solrorix.tilawahbelajar.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * MODE_PRIVATE replaces the whole file each time, so the file always holds a single map.
     */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            out.writeObject(map);
        }
    }
}
