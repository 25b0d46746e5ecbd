/*
 * Runs each request on IntentService's worker thread. It reads the track, folder and type extras,
 * picks the shared folder, opens the audio from one of three sources and fills a media store entry
 * flagged for that type. It then inserts the entry and makes the new entry's URI the default. On
 * Android Q and later the media store creates the file and the audio is copied into it after the
 * insert; earlier, the file is written first and its path goes into the entry. Any exception turns
 * the single closing broadcast into ERROR.
 */
package com.solrorix.tilawahbelajar;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the system ringtone, notification or alarm sound: enters it in the media store
 * as that kind, in the shared folder of that kind of sound, with its audio (a bundled asset, or a
 * remote file from its downloaded copy or its address), and sets it as the default for the type.
 * Reports RINGTONE_SET or ERROR as a local broadcast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefixes both the extra names a sender must use and the broadcast actions.
     */
    private static final String PREFIX = "com.solrorix.tilawahbelajar.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type extra means a ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String action = PREFIX + "RINGTONE_SET";
        try {
            // Any type value other than alarm or notification goes to the ringtones folder.
            String directory = (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
                    : (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            String name = Uri.parse(item.path).getLastPathSegment();
            // a remote track is copied from its downloaded file when the cache holds one
            AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
            // The stream is opened before any entry or file exists, so a source that cannot be
            // opened fails before anything is written.
            InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.path)
                    : (cache != null && cache.isCached(item.path)) ? new FileInputStream(cache.getFilePath(item.path))
                    : new URL(item.path).openStream();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            // At most one of these three flags is true, the one matching the type.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            File file = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // the media store makes the file in the type's folder; the audio is written through its entry
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The result of mkdirs is not needed: it is false when the folder already exists,
                // and FileOutputStream fails if the folder is still missing.
                dir.mkdirs();
                file = new File(dir, name);
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            }
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A null URI means no entry was made, and the IOException routes it to ERROR like any
            // other failure.
            if (uri == null) {
                throw new IOException("The media store did not take " + name);
            }
            // file stays null only on the Q branch, whose audio has not been written yet.
            if (file == null) {
                copy(in, getContentResolver().openOutputStream(uri));
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (Exception e) {
            action = PREFIX + "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    /**
     * Copies in 8 KiB chunks until read returns -1, then closes both streams, the input first,
     * whether or not the copy fails.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
