/*
 * Tracks the download state of audio files in an AudioCacheMap chosen by file name, and does the
 * slow work by starting helper services (FileDownloader, AudioCacheSaver, AudioCacheLoader,
 * AudioCacheUpdater). Four inner receivers pick up the local broadcasts those services send back.
 * Callers use the CacheManager methods through the LocalBinder, or send onStartCommand actions,
 * and results go out again as AudioCache local broadcasts. Receivers and methods share three
 * groups of state: currentCache with currentFilename; pendingDownloads with the activeDownloads
 * counter, which keeps the service in the foreground until the last download ends; and
 * lastChangeTime, lastSaveTime and saveStartTime, which decide whether a save is due. onCreate has
 * to run before anything else, because it creates the broadcast manager, the notification channel
 * and the receivers that the rest of the code uses.
 */
package com.solrorix.tilawahbelajar;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheManager mostly by delegating to currentCache. A static registry of maps keyed by
 * cache file name lets a loaded, saved or merged map be found again by name.
 */
public class AudioCacheService extends Service implements CacheManager {
    public AudioCacheService() {
    }

    /**
     * Handles FileDownloader broadcasts only for URIs that belong here, meaning the broadcast
     * names the current cache file or currentCache already holds the key. Each terminal event
     * (DOWNLOADED, CANCELLED, ERROR) for a current or pending key removes it from pendingDownloads
     * and lowers activeDownloads by one. When the counter reaches zero, the receiver saves if
     * needed and leaves the foreground.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String intentFile = intent.getStringExtra("com.solrorix.tilawahbelajar.extra.AUDIO_CACHE_FILENAME");
            // A null or different file name gives false here, so each branch below falls back on
            // whether currentCache holds the URI.
            boolean isCurrentCache = (intentFile != null && intentFile.equals(currentFilename));
            if ("com.solrorix.tilawahbelajar.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromURI = intent.getStringExtra("com.solrorix.tilawahbelajar.extra.FROM_URI");
                if (fromURI != null &&
                        fromURI.length() > 0 &&
                        (isCurrentCache || currentCache.hasItem(fromURI))) {
                    String filePath = intent.getStringExtra("com.solrorix.tilawahbelajar.extra.TO_PATH");
                    // Adding the key to the pending set lets the later terminal broadcast
                    // recognise it and lower the counter. A key that is already pending stays a
                    // single entry, because the set keeps no duplicates.
                    currentCache.setStatus(fromURI, CacheItem.CacheState.DOWNLOADING);
                    addPending(fromURI);

                    broadcastDownloading(fromURI, filePath);
                }
            }
            if ("com.solrorix.tilawahbelajar.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromURI = intent.getStringExtra("com.solrorix.tilawahbelajar.extra.FROM_URI");
                if (fromURI != null &&
                        fromURI.length() > 0) {
                    if (isCurrentCache || currentCache.hasItem(fromURI)) {
                        // Update status cache
                        String filePath = intent.getStringExtra("com.solrorix.tilawahbelajar.extra.TO_PATH");
                        // Keep is set to true on a finished download. deleteCachedFile sets it
                        // back to false once the file is removed.
                        currentCache.setKeep(fromURI, true);
                        currentCache.setStatus(fromURI, CacheItem.CacheState.DOWNLOADED);

                        // Eksekusi autoplay kalau ada
                        boolean autoPlay = intent.getBooleanExtra("com.solrorix.tilawahbelajar.extra.AUTOPLAY", false);
                        // Autoplay runs only after the status is DOWNLOADED, so whatever the
                        // PendingIntent starts sees the item as ready. A cancelled PendingIntent
                        // is ignored so that the bookkeeping below still runs.
                        if (autoPlay) {
                            PendingIntent piAutoPlay = intent.getParcelableExtra("com.solrorix.tilawahbelajar.extra.AUTOPLAY_INTENT");
                            if (piAutoPlay != null) {
                                try {
                                    piAutoPlay.send();
                                } catch (PendingIntent.CanceledException cancel) {
                                    // manfaatnya nihil
                                }
                            }
                        }

                        // update pending
                        boolean isPending = isCurrentCache || isPending(fromURI);
                        // isPending, on the line above, has to be read before the key is removed
                        // here; if the order were swapped, a non-current key would never count as
                        // pending and the counter would not go down. An empty set is put back to
                        // null, which addPending and isPending both accept.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromURI, filePath);
                        // Example: with two downloads active, this broadcast brings the counter to
                        // 1 and nothing else happens. The next one brings it to 0, which triggers
                        // saveIfChanged and removes the notification through stopForeground(true).
                        // A decrement from 0 goes to -1 and is clamped back to 0.
                        if (isPending) {
                            // update status untuk cuma bila pending
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // When the broadcast names a different cache file, the finished download is
                    // written into that file by AudioCacheUpdater and not into currentCache. This
                    // also runs when currentCache happens to hold the same URI.
                    if (!isCurrentCache) {
                        // schedule update untuk cache yang bukan current
                        String toPath = intent.getStringExtra("com.solrorix.tilawahbelajar.extra.TO_PATH");
                        // The updater gets a job only when it has all three values: cache file,
                        // key and destination path. Otherwise the result for the other file is
                        // dropped.
                        if (intentFile != null && !intentFile.isEmpty() &&
                                fromURI != null && !fromURI.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            Intent sendIntent = new Intent(
                                    "com.solrorix.tilawahbelajar.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                // The original extras are copied first, so the three explicit puts
                                // below replace any extras with the same names.
                                sendIntent.putExtras(intent.getExtras());
                            }
                            sendIntent.putExtra("com.solrorix.tilawahbelajar.extra.AUDIO_CACHE_FILENAME", intentFile);
                            sendIntent.putExtra("com.solrorix.tilawahbelajar.extra.KEY", fromURI);
                            sendIntent.putExtra("com.solrorix.tilawahbelajar.extra.PATH", toPath);
                            // ContextCompat.startForegroundService starts the updater as a
                            // foreground service on Android O and later, and the platform then
                            // expects that service to call startForeground itself.
                            ContextCompat.startForegroundService(AudioCacheService.this, sendIntent);
                        }
                    }
                }
            }
            if ("com.solrorix.tilawahbelajar.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromURI = intent.getStringExtra("com.solrorix.tilawahbelajar.extra.FROM_URI");
                if (fromURI != null &&
                        fromURI.length() > 0 &&
                        (isCurrentCache || currentCache.hasItem(fromURI))) {
                    // Both sizes default to 0 when the extra is missing, and setProgress then
                    // shows an empty bar.
                    long progress = intent.getLongExtra("com.solrorix.tilawahbelajar.extra.PROGRESS_BYTES", 0);
                    long filesize = intent.getLongExtra("com.solrorix.tilawahbelajar.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.solrorix.tilawahbelajar.extra.TO_PATH");
                    // Keeps only the last path segment for the notification text. Example:
                    // "/files/audio/a.mp3" gives "a.mp3", a path with only backslashes is split at
                    // the last '\', and a path with no separator is used whole.
                    String filename = "";
                    if (path != null) {
                        int pos = path.lastIndexOf('/');
                        if (pos < 0) pos = path.lastIndexOf('\\');
                        if (pos < 0) {
                            filename = path;
                        } else {
                            filename = path.substring(pos+1);
                        }
                    }
                    // The builder is shared, so this content text stays on it until
                    // enqueueDownload sets the text back to an empty string.
                    NotificationCompat.Builder builder = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int)filesize, (int)progress, false);

                    Notification notification = builder.build();
                    // The id is the same one startForeground uses, so this call updates the
                    // foreground notification in place and does not add a second one.
                    notificationManager.notify(R.id.audio_download_notification,
                            notification);
                }
            }
            if ("com.solrorix.tilawahbelajar.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromURI = intent.getStringExtra("com.solrorix.tilawahbelajar.extra.FROM_URI");
                if (fromURI != null &&
                        fromURI.length() > 0 &&
                        (isCurrentCache || currentCache.hasItem(fromURI))) {
                    // Cancellation also counts as a terminal event, but only for current or
                    // pending keys, so that a cancel for a download this service never counted
                    // does not lower the counter.
                    currentCache.setStatus(fromURI, CacheItem.CacheState.CANCELLED);
                    if (isCurrentCache || isPending(fromURI)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.solrorix.tilawahbelajar.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromURI = intent.getStringExtra("com.solrorix.tilawahbelajar.extra.FROM_URI");
                if (fromURI != null &&
                        fromURI.length() > 0 &&
                        (isCurrentCache || currentCache.hasItem(fromURI))) {
                    // The status becomes ERROR whether or not an error message came with the
                    // broadcast.
                    currentCache.setStatus(fromURI, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.solrorix.tilawahbelajar.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // pesan error diteruskan di extra FILE
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.solrorix.tilawahbelajar.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.solrorix.tilawahbelajar.extra.FILE", errorMessage);
                        // Listeners can tell the two ERROR shapes apart by the FILE extra: it
                        // holds the message here and is empty when broadcastError is used.
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else
                        broadcastError();

                    // The same decrement and clamp as for DOWNLOADED and CANCELLED, so a failed
                    // download also releases its share of the foreground state.
                    if (isCurrentCache || isPending(fromURI)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on saver broadcasts whose FILENAME equals savingFilename, so the result of a save
     * that a later startSaving replaced is ignored. Each handled outcome clears savingFilename so
     * that a save under that name is accepted again, and then loads queuedFilename if one is set.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solrorix.tilawahbelajar.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.solrorix.tilawahbelajar.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a confirmed save moves lastSaveTime forward, so hasChangesSinceSave
                    // stays true after a cancelled or failed save. It moves to the save's start,
                    // so changes made while the save ran (their own save was refused) go now.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFilename = "";
                    // savingFilename is cleared first, because otherwise startSaving would refuse
                    // the follow-up save. Example: a save starts at t=100 and a change lands at
                    // t=150. When SAVED arrives, lastSaveTime becomes 100, and since 150 > 100 a
                    // new save starts at once.
                    saveIfChanged();

                    // queuedFilename is cleared even if loadFile ignored the request because that
                    // name was already loading.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            // A cancelled save leaves lastSaveTime unchanged, so the same changes still count as
            // unsaved at the next saveIfChanged.
            if ("com.solrorix.tilawahbelajar.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.solrorix.tilawahbelajar.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            // A failed save reports a generic ERROR with an empty FILE extra and, like a cancel,
            // leaves the changes counted as unsaved.
            if ("com.solrorix.tilawahbelajar.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.solrorix.tilawahbelajar.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results of two kinds. Plain loads are applied only when they are
     * for currentFilename. Loads with MERGE_AND_DELETE come from mergeAndDelete for some other
     * file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solrorix.tilawahbelajar.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.solrorix.tilawahbelajar.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean merged = false;
                    boolean mergeAndDelete = intent.getBooleanExtra("com.solrorix.tilawahbelajar.extra.MERGE_AND_DELETE", false);
                    // Merge path: the map loaded for the other file becomes currentCache, and the
                    // old current map is passed to it through setPrevious. It is then registered
                    // under currentFilename, the other file is deleted from storage, its name is
                    // flagged as not found and it is removed from the registry.
                    if (mergeAndDelete) {
                        // fitur merge dan delete
                        if (filename.length() > 0 &&
                                !filename.equals(currentFilename)) {
                            // If the registry holds no map under this name, nothing is merged, no
                            // LOADED broadcast goes out and the file is left on disk.
                            AudioCacheMap cache = getCache(filename);

                            // pastikan cache used
                            if (cache != null) {
                                if (cache != null) {
                                    cache.cacheListener = mapListener;
                                    cache.statusListener = broadcastingListener;
                                    if (cache != currentCache && currentCache != null)
                                        cache.setPrevious(currentCache);

                                    currentCache = cache;

                                    // The merged map is registered under the current file name, so
                                    // the next save writes it to the current file.
                                    registerCache(currentFilename, currentCache);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, which is where the cache files are looked up
                                // for deletion.
                                File locationFile = getFileStreamPath(filename);
                                String filePath = locationFile.getAbsolutePath();

                                // delete dari file:
                                if (locationFile.exists()) {
                                    // The delete result is not checked, and the file is flagged as
                                    // not found right away whether the deletion succeeds or fails.
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean isSuccessful) {
                                            // do nothing
                                        }
                                    }).execute(filePath);
                                }

                                // tandai sebagai tidak ditemukan:
                                markNotFound(AudioCacheService.this, filename);

                                // hapus dari cache
                                if (filename != null && filename.length() > 0 && caches != null) {
                                    // Only the registry entry for the merged file's own name is
                                    // removed. The same map object stays reachable through
                                    // currentCache and the currentFilename entry.
                                    caches.remove(filename);
                                }

                                merged = true;
                            }
                        }
                        if (merged) {
                            // Moving lastChangeTime forward makes hasChangesSinceSave true, so the
                            // merged data is written at the next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A load for a file the user has since switched away from is dropped.
                        // Inside switchCache, loadingFilename still equals filename, so if the
                        // registry lacks the map its call to loadFile is skipped and cannot start
                        // the same load again.
                        if (filename.equals(currentFilename)) {
                            // load new cache:
                            switchCache(filename, true);

                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }

                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);

                            // loadingFilename is cleared only after switchCache. Clearing it
                            // earlier would let the loadFile call inside switchCache start a new
                            // load of the same file.
                            loadingFilename = "";
                        }
                    }
                }
            }
            // A cancelled load is matched against loadingFilename and only resets that guard.
            // currentCache stays as it was.
            if ("com.solrorix.tilawahbelajar.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Cuma reset aja
                String filename = intent.getStringExtra("com.solrorix.tilawahbelajar.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);

                    loadingFilename = "";
                }
            }
            if ("com.solrorix.tilawahbelajar.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.solrorix.tilawahbelajar.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.solrorix.tilawahbelajar.extra.MERGE_AND_DELETE", false);
                // For a merge, a missing file is only flagged, so that later mergeAndDelete calls
                // for that name are skipped. markNotFound ignores a null or empty name.
                if (mergeAndDelete) {
                    // tandai:
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError(); // tidak ada beda dengan load yang error

                        loadingFilename = "";
                    }
                }
            }
            if ("com.solrorix.tilawahbelajar.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Cuma reset aja
                boolean mergeAndDelete = intent.getBooleanExtra("com.solrorix.tilawahbelajar.extra.MERGE_AND_DELETE", false);
                // Merge loads that fail are ignored on purpose. Only a failed plain load of the
                // file in loadingFilename is reported and resets the guard.
                if (!mergeAndDelete) {
                    String filename = intent.getStringExtra("com.solrorix.tilawahbelajar.extra.FILENAME");
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();

                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Finishes downloads that FileDownloaderReceiver passed to AudioCacheUpdater for another cache
     * file. SAVED fires autoplay and always broadcasts DOWNLOADED. Each of the three outcomes
     * lowers the counter only for keys that are still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solrorix.tilawahbelajar.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.solrorix.tilawahbelajar.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.solrorix.tilawahbelajar.extra.PATH");
                    // eksekusi autoplay
                    boolean autoplay = intent.getBooleanExtra("com.solrorix.tilawahbelajar.extra.AUTOPLAY", false);
                    // Autoplay happens here only if the updater's SAVED broadcast carries the
                    // AUTOPLAY extras. A cancelled PendingIntent is ignored.
                    if (autoplay) {
                        PendingIntent pi = intent.getParcelableExtra("com.solrorix.tilawahbelajar.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException ce) {
                                // nothing happens
                            }
                        }
                    }

                    boolean isPending = AudioCacheService.this.isPending(key);
                    // Pending keys leave the set and release their foreground share. Non-pending
                    // keys only get the DOWNLOADED broadcast, which leaves activeDownloads as it
                    // is.
                    if (isPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else
                        broadcastDownloaded(key, path);
                }
            }
            // A cancelled update releases a pending key the same way a finished one does, but no
            // DOWNLOADED broadcast is sent.
            if ("com.solrorix.tilawahbelajar.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.solrorix.tilawahbelajar.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean isPending = AudioCacheService.this.isPending(key);
                    if (isPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            // A failed update also releases a pending key without broadcasting anything, and the
            // counter is clamped at zero as in the other handlers.
            if ("com.solrorix.tilawahbelajar.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.solrorix.tilawahbelajar.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean isPending = AudioCacheService.this.isPending(key);
                    if (isPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * deleted true is reported as a deletion. Otherwise the user-facing error string carries the
     * file name.
     */
    private AudioCacheMap.CacheListener mapListener = new AudioCacheMap.CacheListener() {

        @Override
        public void onFileDeleted(String key, String filename, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, filename);
            } else {
                // The file name is put into the string resource through getString's format
                // arguments, and the key goes in the FILE extra.
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filename));
            }
        }
    };

    /**
     * Mengembalikan ukuran default cache untuk Map
     * @return 1024
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * An empty name means no cache file has been chosen yet, and startSaving ignores empty names,
     * so saveIfChanged does nothing until setCurrentFile runs.
     */
    private String currentFilename = "";
    private String queuedFilename = "";
    /**
     * Null until onCreate sets it to an empty string. It holds the one file whose save is running,
     * and startSaving uses it to refuse a second save under the same name.
     */
    private String savingFilename;
    /**
     * Null until onCreate sets it to an empty string. It names the load in progress and lets
     * loadFile ignore repeated requests for the same file.
     */
    private String loadingFilename;
    /**
     * Null when no key is pending. It is created in addPending and put back to null when the last
     * key is removed.
     */
    private Set<String> pendingDownloads;

    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Built at construction with mapListener but without a status listener; onCreate attaches
     * broadcastingListener.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), mapListener); //default sebagai ukuran awal
    /**
     * Static, so registered maps stay in the process after a service instance is destroyed.
     * Created lazily as a ConcurrentHashMap in registerCache.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * All three times are wall-clock milliseconds from System.currentTimeMillis. A save is due
     * while lastChangeTime is greater than lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;

    /**
     * Goes up once per startForegroundNotification and down once per handled terminal event, and
     * is clamped at zero. Reaching zero ends the foreground state.
     */
    private int activeDownloads;

    private CacheManager.StatusListener externalListener;
    /**
     * Every status change in the current map passes through here. It moves lastChangeTime forward,
     * so status changes alone make a save due; then it broadcasts STATUS_CHANGE and passes the
     * change on to externalListener if one is set.
     */
    private CacheManager.StatusListener broadcastingListener = new CacheManager.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (externalListener != null) {
                externalListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Created once in getNotificationBuilder and reused, so text or progress set on it carries
     * over into later build calls.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * A null map removes the entry for that name, and a null or empty name is ignored. The
     * registry is created on first use.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null)
                    caches.put(filename, cache);
                else
                    caches.remove(filename);
            }
        }
    }

    /**
     * Returns null when the registry has not been created yet, when the name is empty or when
     * nothing is registered under it.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap res = null;
        if (filename != null && filename.length() > 0) {
            if (caches != null)
                res = caches.get(filename);
        }
        return res;
    }

    /**
     * Saves the flag as "notfound_" plus the file name in the private "AudioCacheService"
     * preferences. apply() writes to disk asynchronously, but the in-memory value is visible to
     * isMarkedNotFound right away.
     */
    private static void markNotFound(Context c, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences p = c.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (p != null) {
                SharedPreferences.Editor editor = p.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Memeriksa apakah file sudah ditandai tidak ditemukan
     * @param filename nama file
     */
    private static boolean isMarkedNotFound(Context c, String filename) {
        // Reads the same key that markNotFound writes. A missing key, or a null or empty name,
        // gives false.
        boolean res = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences p = c.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (p != null) {
                res = p.getBoolean("notfound_" + filename, false);
            }
        }
        return res;
    }

    /**
     * ArraySet keeps a single entry per key, so adding a key that is already pending does not
     * change the set.
     */
    private void addPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Null-safe on both sides: a null set or a null key gives false.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    // Broadcast =====================================================

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Every broadcast below goes through LocalBroadcastManager with CATEGORY_DEFAULT, so only
     * receivers in this process that registered the matching action and category get it.
     * localBroadcastManager is set in onCreate, so these methods need onCreate to have run.
     */
    private void broadcastAlreadyInCache(String fromURI, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.solrorix.tilawahbelajar.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solrorix.tilawahbelajar.extra.FROM_URI", fromURI);
        intent.putExtra("com.solrorix.tilawahbelajar.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status is sent as its enum name, so receivers get a string and compare names, not enum
     * values.
     */
    void broadcastStatusChange(String key, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.solrorix.tilawahbelajar.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solrorix.tilawahbelajar.extra.STATUS", status.name());
        intent.putExtra("com.solrorix.tilawahbelajar.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The DELETED broadcast uses the same FROM_URI and TO_PATH extras as the download broadcasts,
     * so one receiver can read all of them the same way.
     */
    final void broadcastDeleted(String key, String savePath) {
        Intent intent = new Intent();
        intent.setAction("com.solrorix.tilawahbelajar.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solrorix.tilawahbelajar.extra.FROM_URI", key);
        intent.putExtra("com.solrorix.tilawahbelajar.extra.TO_PATH", savePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String fromURI, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.solrorix.tilawahbelajar.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solrorix.tilawahbelajar.extra.FROM_URI", fromURI);
        intent.putExtra("com.solrorix.tilawahbelajar.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both by FileDownloaderReceiver for the current cache and by AudioCacheUpdaterReceiver
     * for other cache files.
     */
    final void broadcastDownloaded(String fromURI, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.solrorix.tilawahbelajar.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solrorix.tilawahbelajar.extra.FROM_URI", fromURI);
        intent.putExtra("com.solrorix.tilawahbelajar.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.solrorix.tilawahbelajar.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solrorix.tilawahbelajar.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.solrorix.tilawahbelajar.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solrorix.tilawahbelajar.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.solrorix.tilawahbelajar.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solrorix.tilawahbelajar.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The generic error with an empty FILE extra, used when a failure comes without a message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.solrorix.tilawahbelajar.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solrorix.tilawahbelajar.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The detailed error form, with the key in FILE and the text in ERROR_MESSAGE. Downloader
     * errors with a message use a third form that puts the message in FILE.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.solrorix.tilawahbelajar.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solrorix.tilawahbelajar.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.solrorix.tilawahbelajar.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Helper ================================================================

    private void startForegroundNotification(Notification notification) {
        // Each call has to be matched by exactly one terminal event for the same key; otherwise
        // the counter never reaches zero and the notification stays up. Calling startForeground
        // again while already in the foreground reuses the same notification id.
        activeDownloads++;

        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Uses the "audio_cache" channel that onCreate creates on Android O and later. The
     * notification is ongoing and only alerts once, so progress updates do not make repeated
     * sounds.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves currentCache under the given name even when it differs from currentFilename, which is
     * what SAVE_CACHE with an explicit FILENAME does.
     */
    private void saveFile(String filename) {
        startSaving(filename, currentCache);
    }

    /**
     * Only one load at a time is tracked. A request for the name already in loadingFilename is
     * ignored, and a different name replaces it, so CANCELLED or ERROR broadcasts for the earlier
     * name are then ignored.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.solrorix.tilawahbelajar.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);

            if(filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }


    /**
     * If the registry already holds a map for the file, that map becomes current, gets both
     * listeners and, when addAsPrevious is true, is passed the old current map through
     * setPrevious. Otherwise a new empty map is registered and a load is started, and
     * AudioCacheLoaderReceiver finishes the switch when LOADED arrives.
     */
    private void switchCache(String filename, boolean addAsPrevious) {
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            // The constructor gives the new map mapListener; the status listener has to be set
            // separately so that its changes are broadcast and counted.
            currentCache = new AudioCacheMap(defaultCacheSize(), mapListener);
            currentCache.statusListener = broadcastingListener;
            registerCache(filename, currentCache);
            loadFile(filename);
        } else {
            cache.cacheListener = mapListener;
            cache.statusListener = broadcastingListener;
            if (addAsPrevious) {
                if (currentCache != null) {
                    if (cache != currentCache) {
                        cache.setPrevious(currentCache); // cuma current yang signifikan bisa dijadikan previous
                    }
                }
            }
            currentCache = cache;
        }
        currentFilename = filename;
    }

    /**
     * Refuses a save while one is already running under the same name, so changes made during it
     * are saved by the follow-up in AudioCacheSaverReceiver. The map is put in the registry under
     * the name before the saver starts, and saveStartTime records when this save began.
     */
    private void startSaving(String filename, AudioCacheMap mapSource) {
        if (filename != null) {
            if (filename.length() > 0) {
                if (mapSource != null) {
                    if (!filename.equals(savingFilename)) {
                        Intent saver = new Intent(this, AudioCacheSaver.class);
                        registerCache(filename, mapSource);
                        saver.putExtra("com.solrorix.tilawahbelajar.extra.FILENAME", filename);
                        savingFilename = filename;
                        saveStartTime = System.currentTimeMillis();

                        ContextCompat.startForegroundService(this, saver);
                    }
                }
            }
        }
    }

    /**
     * Saves under currentFilename only. With no current file, startSaving ignores the empty name.
     */
    private void saveIfChanged() {
        if (hasChangesSinceSave()) {
            startSaving(currentFilename, currentCache);
        }
    }

    /**
     * Registers the map explicitly before saving; startSaving also registers it, but only when it
     * goes on to start a save.
     */
    private void saveCurrent() {
        registerCache(currentFilename, currentCache);

        saveFile(currentFilename);
    }

    // Properties & Interface Methods =======================================

    @Override
    public final boolean download(String key) {
        // A plain download: no purge, no autoplay, no PendingIntent.
        return enqueueDownload(key, false, false, null);
    }

    @Override
    public final void cancelDownload(String key) {
        // Only items that are QUEUED or DOWNLOADING can be cancelled. The status is not changed
        // here; it changes when FileDownloader sends CANCELLED back to FileDownloaderReceiver.
        if (currentCache != null && key != null && key.length() > 0) {
            CacheItem.CacheState status = currentCache.getStatus(key);

            boolean canStartCancel = (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING);

            if (canStartCancel) {
                Intent downloader = new Intent("com.solrorix.tilawahbelajar.FileDownloader.action.CANCEL",
                        null,
                        getApplicationContext(),
                        FileDownloader.class);
                downloader.putExtra("com.solrorix.tilawahbelajar.extra.FROM_URI", key);
                downloader.putExtra("com.solrorix.tilawahbelajar.extra.TIMESTAMP", System.currentTimeMillis());
                downloader.putExtra("com.solrorix.tilawahbelajar.extra.AUDIO_CACHE_FILENAME", currentFilename);

                startService(downloader);
            }
        }
    }

    @Override
    public final boolean deleteCachedFile(String key) {
        boolean res = false;

        // Returns true as soon as the key is cached, before the asynchronous delete finishes. The
        // outcome arrives later as a DELETED or ERROR broadcast. If the path is empty, nothing is
        // done but true is still returned.
        if (currentCache != null && key != null && key.length() > 0 && ConnectionChecker.isAvailable()) {
            if (currentCache.isCached(key)) {
                final String path = currentCache.getFilePath(key);
                if (path != null && path.length() > 0) {
                    File fn = new File(path);
                    if (fn.exists()) {
                        // On success, keep is cleared and the status goes back to READY, so the
                        // item can be downloaded again.
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleted(boolean isSuccessful) {
                                if (isSuccessful) {
                                    currentCache.setKeep(key, false);
                                    currentCache.setStatus(key, CacheItem.CacheState.READY);

                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key,
                                            getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    } else {
                        // The file is already gone from disk, so the entry is reset right away and
                        // no DELETED broadcast is sent.
                        currentCache.setKeep(key, false);
                        currentCache.setStatus(key, CacheItem.CacheState.READY);
                    }
                }
                res = true;
            }
        }
        return res;
    }

    @Override
    public final boolean enqueueDownload(String key, boolean purge, boolean autoplay, PendingIntent piAutoPlay){
        // A key that is already pending returns true without a second notification or a second
        // increment, which keeps activeDownloads equal to the number of downloads in flight.
        if (isPending(key)) {
            return true;
        }

        // The shared builder's text is reset to an empty string before the notification is built,
        // clearing any file name left there by earlier progress updates.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        boolean res = false;

        if (currentCache != null && key != null && key.length() > 0) {
            // latest status:
            boolean inCache = false;
            String path;
            File fn;

            // Without purge, an entry whose file still exists is reported as ALREADY_IN_CACHE and
            // returns true with no download. Example: a cached entry whose file was deleted from
            // disk gets inCache false and is downloaded again.
            if (!purge) {
                if (currentCache.isCached(key)) {
                    path = currentCache.getFilePath(key);
                    fn = new File(path);
                    inCache = fn.exists();

                    if (inCache){
                        currentCache.setStatus(key, CacheItem.CacheState.READY);

                        broadcastAlreadyInCache(key, path);

                        return true;
                    }
                }
            }

            // With no connection, the method returns false and leaves the status and the counter
            // unchanged.
            if (ConnectionChecker.isAvailable()) {
                // Only a download that really starts shows the notification and counts as active.
                startForegroundNotification(notification);

                File cacheDir;

                Intent downloader;

                currentCache.setStatus(key, CacheItem.CacheState.QUEUED);

                cacheDir = new File(currentCache.getDirectory());
                // mkdirs does nothing when the directory already exists.
                cacheDir.mkdirs();

                String fullPath = currentCache.buildFilePath(key);

                // The path is stored in the entry before FileDownloader starts, so getFilePath and
                // the TO_PATH in later broadcasts match it.
                currentCache.setPath(key, fullPath);

                // Run service download:
                downloader = new Intent(this, FileDownloader.class);
                downloader.putExtra("com.solrorix.tilawahbelajar.extra.FROM_URI", key);
                downloader.putExtra("com.solrorix.tilawahbelajar.extra.TO_PATH", currentCache.getFilePath(key));
                downloader.putExtra("com.solrorix.tilawahbelajar.extra.ACCEPT_HEADER", "audio/*");
                downloader.putExtra("com.solrorix.tilawahbelajar.extra.AUTOPLAY", autoplay);
                // The current file name travels with the request, so FileDownloaderReceiver can
                // tell whether the result belongs to this cache or must go through
                // AudioCacheUpdater.
                downloader.putExtra("com.solrorix.tilawahbelajar.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloader.putExtra("com.solrorix.tilawahbelajar.extra.TIMESTAMP", System.currentTimeMillis());
                if (piAutoPlay != null) {
                    downloader.putExtra("com.solrorix.tilawahbelajar.extra.AUTOPLAY_INTENT", piAutoPlay);
                }
                downloader.putExtra("com.solrorix.tilawahbelajar.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloader.putStringArrayListExtra("com.solrorix.tilawahbelajar.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);
                startService(downloader);

                // The key is added to the pending set only for downloads that really start,
                // matching the increment in startForegroundNotification.
                addPending(key);

                res = true;
            }
        }

        return res;
    }

    /**
     * Like the accessors below, it returns a neutral value (an empty string, false or
     * CacheItem.empty()) when currentCache is null, as it is after onDestroy. The setters do
     * nothing in that case.
     */
    @Override
    public final String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    @Override
    public final CacheItem getItem(String key) {
        if (currentCache != null) {
            return currentCache.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * Changes made through these setters reach broadcastingListener when the map reports them to
     * its status listener, and so count toward the next save.
     */
    @Override
    public final void setKeep(String key, boolean keep) {
        if (currentCache != null) {
            currentCache.setKeep(key, keep);
        }
    }

    @Override
    public final void setStatus(String key, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setStatus(key, status);
        }
    }

    @Override
    public final void setProgress(String key, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(key, progress);
        }
    }

    @Override
    public final void updateItem(String key, int progress, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.updateItem(key, progress, status);
        }
    }

    @Override
    public final boolean hasItem(String key) {
        if (currentCache != null) {
            return currentCache.hasItem(key);
        }
        return false;
    }

    @Override
    public final boolean isCached(String key) {
        if (currentCache != null) {
            return currentCache.isCached(key);
        }
        return false;
    }

    @Override
    public final String getFilePath(String key) {
        if (currentCache != null) {
            return currentCache.getFilePath(key);
        }
        return "";
    }

    @Override
    public final String getSavePath(String key) {
        if (currentCache != null) {
            return currentCache.getSavePath(key);
        }
        return "";
    }

    @Override
    public final void setCurrentFile(String filename) {
        // Nothing happens if the name equals the current one. If no file was set yet, the unnamed
        // map in use becomes the previous link of the new one. Otherwise the current map is first
        // saved under its old name, then the switch happens without the previous link. Example:
        // "a" to "b" saves "a", then loads or reuses "b".
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }

                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchCache(filename, true);
                } else {
                    saveCurrent();

                    switchCache(filename, false);
                }
            } else {
                // With currentCache null, as after onDestroy, the switch neither saves nor links
                // the maps.
                switchCache(filename, false);
            }
        }
    }

    @Override
    public final void mergeAndDelete(String filename) {
        // Merging is skipped for names already flagged as not found and for the current file. The
        // loader result is handled in the merge path of AudioCacheLoaderReceiver.
        if (filename.length() > 0 &&
                !isMarkedNotFound(this, filename) &&
                !filename.equals(currentFilename)) {
            Intent loader = new Intent(this, AudioCacheLoader.class);
            loader.putExtra("com.solrorix.tilawahbelajar.extra.FILENAME", filename);
            loader.putExtra("com.solrorix.tilawahbelajar.extra.MERGE_AND_DELETE", true);
            startService(loader);
        }
    }

    private boolean hasChangesSinceSave() {
        // At the start both times are 0, so nothing counts as changed until a status change, load
        // or merge moves lastChangeTime forward.
        return lastChangeTime > lastSaveTime;
    }

    // Service Boilerplates =====================================================

    @Override
    public IBinder onBind(Intent intent) {
        // Return the communication channel to the service.
        return new LocalBinder<>(this);
    }

    /**
     * The broadcast manager is created first, because the broadcast helpers and every receiver
     * registration below depend on it.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // untuk Oreo+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // The user-visible name of the channel.
            CharSequence name = getString(R.string.audio_manager_notification_channel);

            // Create the channel object.
            NotificationChannel channel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);

            // Configure the notification channel.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            // The channel is low-importance, with no badge, lights or vibration, and is hidden on
            // the lock screen, which suits a progress notification that updates often.
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            // Register the channel with the notification manager
            notificationManager.createNotificationChannel(channel);
        }

        // AudioCacheMap.EMPTY is replaced by a real map so that writes made through CacheManager
        // have somewhere to go.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
            currentCache = new AudioCacheMap(defaultCacheSize(), mapListener);
        // Attaching the listener here makes status changes from the start broadcast and count
        // toward a save.
        currentCache.statusListener = broadcastingListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solrorix.tilawahbelajar.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.solrorix.tilawahbelajar.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.solrorix.tilawahbelajar.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.solrorix.tilawahbelajar.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.solrorix.tilawahbelajar.FileDownloader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solrorix.tilawahbelajar.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.solrorix.tilawahbelajar.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.solrorix.tilawahbelajar.AudioCacheSaver.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // The save and load guards are set to an empty string only when their receivers
                // are registered, so a result can never match a null guard.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solrorix.tilawahbelajar.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.solrorix.tilawahbelajar.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.solrorix.tilawahbelajar.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.solrorix.tilawahbelajar.AudioCacheLoader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solrorix.tilawahbelajar.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.solrorix.tilawahbelajar.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.solrorix.tilawahbelajar.AudioCacheUpdater.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so saver or downloader results that arrive later are not
     * seen by this instance. saveIfChanged can still start one last save, and the static registry
     * keeps the maps.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (currentCache != null) {
            // The listeners are detached, so a map kept in the static registry no longer calls
            // back into this destroyed instance.
            currentCache.statusListener = null;
            currentCache.cacheListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the platform to call onRebind, not onBind, when clients bind again.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Do nothing: semoga otomatis
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        // START only starts or keeps the service running. SET_ITEM likewise does nothing here.
        if (action.equals("com.solrorix.tilawahbelajar.AudioCache.action.START")) {
            // Di sini tidak ada yang perlu dilakukan.
        }
        else if (action.equals("com.solrorix.tilawahbelajar.AudioCache.action.SAVE_CACHE")) {
            // SAVE_CACHE uses the current file name when no FILENAME is given. With
            // ONLY_IF_CHANGED, it saves only if changes have happened since the last confirmed
            // save.
            String filename = intent.getStringExtra("com.solrorix.tilawahbelajar.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = currentFilename;
            }
            if (filename != null && filename.length() > 0) {
                boolean onlyIfChanged = intent.getBooleanExtra("com.solrorix.tilawahbelajar.extra.ONLY_IF_CHANGED", false);
                if (!onlyIfChanged || hasChangesSinceSave()) {
                    saveFile(filename);
                }
            }
        }
        else if (action.equals("com.solrorix.tilawahbelajar.AudioCache.action.LOAD_CACHE")) {
            // LOAD_CACHE falls back to the current file in the same way. loadFile still ignores a
            // name that is already loading.
            String filename = intent.getStringExtra("com.solrorix.tilawahbelajar.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = currentFilename;
            }
            if (filename != null && filename.length() > 0) {
                loadFile(filename);
            }
        }
        else if (action.equals("com.solrorix.tilawahbelajar.AudioCache.action.SET_ITEM")) {
            // Di sini tidak ada yang perlu dilakukan.
        }
        else if (action.equals("com.solrorix.tilawahbelajar.AudioCache.action.DOWNLOAD")) {
            // The OVERWRITE extra becomes purge, which skips the already-in-cache check in
            // enqueueDownload.
            boolean purge = intent.getBooleanExtra("com.solrorix.tilawahbelajar.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.solrorix.tilawahbelajar.extra.AUTOPLAY", false);
            PendingIntent piAutoPlay = intent.getParcelableExtra("com.solrorix.tilawahbelajar.extra.AUTOPLAY_INTENT");
            enqueueDownload(
                    intent.getStringExtra("com.solrorix.tilawahbelajar.extra.FROM_URI"),
                    purge,
                    autoplay,
                    piAutoPlay);
        }
        else if (action.equals("com.solrorix.tilawahbelajar.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.solrorix.tilawahbelajar.extra.FROM_URI"));
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service just
        // to deliver an intent again.
        return Service.START_NOT_STICKY;
    }
}
