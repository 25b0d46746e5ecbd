/*
 * Serves download requests in order on the IntentService worker thread. onStartCommand records
 * cancels in cancelTimes on the calling thread, and the worker checks them before and during each
 * download. Each download streams the response into a .part file, sends throttled progress
 * broadcasts and then renames the file into place. Every broadcast carries the request's extras,
 * so receivers match events to requests by FROM_URI and TIMESTAMP.
 */
package com.solrorix.tilawahbelajar;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one remote file per request (FROM_URI to TO_PATH) over HttpURLConnection, one request
 * after another, and reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR as local
 * broadcasts that carry all extras of the request. The file is written beside TO_PATH and moved
 * there only when complete, so a cancelled or failed download leaves no partial file. A CANCEL
 * request stops the running and queued downloads of its URI asked for before it (TIMESTAMP).
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.solrorix.tilawahbelajar.FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = "com.solrorix.tilawahbelajar.extra.FROM_URI";
    private static final String EXTRA_TIMESTAMP = "com.solrorix.tilawahbelajar.extra.TIMESTAMP";

    // cancel times by URI, for the CANCEL requests whose turn has not come yet
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        // The name labels the IntentService worker thread.
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is noted at once so the download running now sees it. The request is still
        // queued, and clears the note in its turn, after the downloads asked for before it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())
                && intent.getStringExtra(EXTRA_FROM_URI) != null) {
            // The map is concurrent because this runs on the calling thread while the worker reads
            // it. A later cancel of the same URI overwrites the earlier time, and a missing
            // TIMESTAMP is stored as 0.
            cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, 0));
        }
        // Passing the intent on queues it for onHandleIntent, so cancels also take their turn in
        // order.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            if (uri != null) {
                // The two-argument remove clears the note only while it still holds this request's
                // time, so a newer cancel noted meanwhile stays in force.
                cancelTimes.remove(uri, intent.getLongExtra(EXTRA_TIMESTAMP, 0));
            }
            return;
        }
        // A missing TIMESTAMP gives 0, which any cancel time of 0 or more covers.
        long requestTime = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        // A request stamped at or before a noted cancel of its URI is dropped before connecting.
        // With a request at 1000 and a cancel at 1200, CANCELLED is sent; a request at 1300 goes
        // ahead.
        if (isCancelled(uri, requestTime)) {
            send(reply("CANCELLED", intent));
            return;
        }
        String toPath = intent.getStringExtra("com.solrorix.tilawahbelajar.extra.TO_PATH");
        // TO_PATH is reached only through the renameTo of a finished download.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            // DOWNLOADING goes out before connecting, so it is sent even when connecting then
            // fails.
            send(reply("DOWNLOADING", intent));
            connection = (HttpURLConnection) new URL(uri).openConnection();
            // Timeouts are in milliseconds: 15 s to connect and 30 s between reads. Either one
            // raises an IOException, which is reported below as ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra("com.solrorix.tilawahbelajar.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any final status but 200, such as 206 or 404, ends the request as an ERROR. Its
            // message is the code and the reason, for example "404 Not Found".
            if (code != HttpURLConnection.HTTP_OK) {
                sendError(intent, code + " " + connection.getResponseMessage());
                return;
            }
            // A page in place of the file (text/html by default) is refused.
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra("com.solrorix.tilawahbelajar.extra.UNACCEPTABLE_MIME_TYPES");
            // Parameters after ';' and letter case are stripped, so "Text/HTML; charset=utf-8"
            // matches "text/html". A request with no list refuses no type.
            if (type != null && refused != null
                    && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                sendError(intent, type);
                return;
            }
            // This is -1 when the server sends no length, and receivers get it unchanged in
            // TOTAL_BYTES.
            long total = connection.getContentLength();
            boolean cancelled = false;
            // try-with-resources closes both streams before the rename or delete below acts on the
            // .part file.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                long done = 0;
                long lastReport = 0;
                int count;
                while ((count = in.read(buffer)) > 0) {
                    // The check runs once per chunk, so a cancel noted by onStartCommand stops the
                    // download within one 16 KiB buffer. The chunk just read is not written.
                    if (isCancelled(uri, requestTime)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    // at most two progress reports a second
                    long now = SystemClock.uptimeMillis();
                    // lastReport starts at 0 and uptime is far above 500 ms, so the first chunk is
                    // always reported. After that, a report goes out only once 500 ms have passed;
                    // chunks at 100, 400 and 700 ms after a report send only the one at 700.
                    if (now - lastReport >= 500) {
                        lastReport = now;
                        Intent progress = reply("PROGRESS", intent);
                        progress.putExtra("com.solrorix.tilawahbelajar.extra.PROGRESS_BYTES", done);
                        progress.putExtra("com.solrorix.tilawahbelajar.extra.TOTAL_BYTES", total);
                        send(progress);
                    }
                }
            }
            // After a cancel the partial data is discarded. A complete file is moved to TO_PATH,
            // and a failed rename is reported as an ERROR with no message.
            if (cancelled) {
                part.delete();
                send(reply("CANCELLED", intent));
            } else if (part.renameTo(new File(toPath))) {
                send(reply("DOWNLOADED", intent));
            } else {
                part.delete();
                sendError(intent, null);
            }
        } catch (IOException e) {
            // Covers bad or null URIs, connect and read timeouts, and write failures. The partial
            // file is removed and the exception message becomes ERROR_MESSAGE.
            part.delete();
            sendError(intent, e.getMessage());
        } finally {
            // Runs for every outcome, including the early returns on a bad status or a refused
            // type.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(String uri, long requestTime) {
        Long cancelTime = uri != null ? cancelTimes.get(uri) : null;
        // A cancel applies to requests stamped at or before its time; a null URI is never
        // cancelled.
        return cancelTime != null && requestTime <= cancelTime;
    }

    private Intent reply(String event, Intent request) {
        // The event name is appended to a fixed prefix, giving actions such as
        // ...broadcast.DOWNLOADED for receivers to register for.
        Intent intent = new Intent("com.solrorix.tilawahbelajar.FileDownloader.broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every request extra lets receivers read FROM_URI, TO_PATH and TIMESTAMP back
        // from any event.
        intent.putExtras(request);
        return intent;
    }

    private void sendError(Intent request, String message) {
        Intent intent = reply("ERROR", request);
        // The message may be null, as after a failed rename.
        intent.putExtra("com.solrorix.tilawahbelajar.extra.ERROR_MESSAGE", message);
        send(intent);
    }

    private void send(Intent intent) {
        // Local broadcasts stay within this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
