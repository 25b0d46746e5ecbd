/*
 * A stand-in for the app's media server, for runs and tests on this machine only. It serves the
 * files of one folder over HTTP on 127.0.0.1 at the port it is given: GET /<file> sends a file,
 * GET /stream/<file> sends a file over and over as a live stream for as long as the listener
 * stays, and GET /7.html is a SHOUTcast v1 status page computed from the streams it is serving.
 */
package com.solrorix.tilawahbelajar;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public class MediaServer {
    static final int MAX_LISTENERS = 32;
    private static final String STREAM_PREFIX = "/stream/";

    private final File root;
    private final HttpServer server;
    // sending speed of plain files, 0 for as fast as possible
    public volatile int bytesPerSecond;
    // the requests served, status page included
    public volatile int requestCount;
    private int listeners;
    private int peakListeners;
    private final Set<String> listenerAddresses = new HashSet<>();
    private String currentStream;

    public MediaServer(File root, int port) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                requestCount++;
                String path = exchange.getRequestURI().getPath();
                try {
                    if (path.equals("/7.html")) {
                        sendStatus(exchange);
                    } else if (path.startsWith(STREAM_PREFIX)) {
                        sendStream(exchange, new File(root, path.substring(STREAM_PREFIX.length())));
                    } else {
                        sendFile(exchange, new File(root, path.substring(1)));
                    }
                } finally {
                    exchange.close();
                }
            }
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void sendFile(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", contentType(file));
        exchange.sendResponseHeaders(200, data.length);
        OutputStream out = exchange.getResponseBody();
        int chunk = bytesPerSecond > 0 ? Math.max(1, bytesPerSecond / 10) : data.length;
        for (int offset = 0; offset < data.length; offset += chunk) {
            out.write(data, offset, Math.min(chunk, data.length - offset));
            out.flush();
            if (bytesPerSecond > 0) {
                pause(100);
            }
        }
    }

    private void sendStream(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", contentType(file));
        exchange.sendResponseHeaders(200, 0);
        synchronized (this) {
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
            currentStream = file.getName();
        }
        // a second of sound a second, so the stream keeps pace with a player
        int chunk = Math.max(1, bitrateKbps(file) * 1000 / 8 / 10);
        try {
            OutputStream out = exchange.getResponseBody();
            while (!Thread.currentThread().isInterrupted()) {
                for (int offset = 0; offset < data.length; offset += chunk) {
                    out.write(data, offset, Math.min(chunk, data.length - offset));
                    out.flush();
                    pause(100);
                }
            }
        } catch (IOException listenerLeft) {
            // the listener closed the connection
        } finally {
            synchronized (this) {
                listeners--;
            }
        }
    }

    private void sendStatus(HttpExchange exchange) throws IOException {
        String body;
        synchronized (this) {
            File stream = currentStream != null ? new File(root, currentStream) : null;
            int online = stream != null && stream.isFile() ? 1 : 0;
            body = "<html><body>" + listeners + "," + online + "," + peakListeners + "," + MAX_LISTENERS
                    + "," + listenerAddresses.size() + "," + (online == 1 ? bitrateKbps(stream) : 0)
                    + "," + (online == 1 ? stream.getName() : "") + "</body></html>";
        }
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, data.length);
        exchange.getResponseBody().write(data);
    }

    /**
     * The bitrate of a WAV file from its header (byte rate at offset 28), in kbit/s.
     */
    private static int bitrateKbps(File file) {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(28);
            int byteRate = in.read() | in.read() << 8 | in.read() << 16 | in.read() << 24;
            return byteRate * 8 / 1000;
        } catch (IOException e) {
            return 0;
        }
    }

    private static String contentType(File file) {
        String name = file.getName();
        if (name.endsWith(".m3u")) {
            return "audio/x-mpegurl";
        }
        return name.endsWith(".wav") ? "audio/wav" : "application/octet-stream";
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
