/*
 * doInBackground builds the status page address from the stream's protocol, host and port, reads
 * the whole reply as UTF-8 and parses it with StreamMetadata.parse. It keeps the stream address
 * and an error code in fields. onPostExecute reads those fields on the main thread, after
 * AsyncTask has finished the background step.
 */
package com.solrorix.tilawahbelajar;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status off the main thread from the SHOUTcast v1 status page, /7.html
 * on the stream's host and port, and hands it to the listener on the main thread.
 */
class StreamInfoTask extends TrackInfoTask<String, StreamMetadata> {
    /**
     * A fetch that fails calls onError and then onStreamInfo with StreamMetadata.empty(); one
     * that works calls only onStreamInfo.
     */
    interface Listener {
        void onStreamInfo(StreamMetadata info);

        /**
         * badHtml is the stream address whose status page failed. There is a single try, so
         * retriesRemaining is never above 0: -1 when the page could not be read, -3 when it
         * was read but is not a status page.
         */
        void onError(String badHtml, int retriesRemaining);
    }

    private final Listener listener;
    private String streamUrl;
    private int error;

    StreamInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        streamUrl = urls[0];
        String html;
        try {
            URL stream = new URL(streamUrl);
            HttpURLConnection connection = (HttpURLConnection)
                    new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // A SHOUTcast v1 server answers with the stream itself unless the client is a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                html = out.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            error = -1;
            return null;
        }
        StreamMetadata info = StreamMetadata.parse(html);
        if (info == null) {
            error = -3;
        }
        return info;
    }

    @Override
    protected void onPostExecute(StreamMetadata info) {
        if (info == null) {
            // onError runs before onStreamInfo, so a listener learns of the failure before it gets
            // the empty status.
            listener.onError(streamUrl, error);
            info = StreamMetadata.empty();
        }
        listener.onStreamInfo(info);
    }
}
