/*
 * Holds an ordered list of AudioItem tracks with a current index and a play order, which next and
 * previous walk sequentially or shuffled under the repeat mode. List methods synchronize on the
 * instance so that callers on different threads see one consistent state. PlaylistBuilder turns
 * the screen's parallel resource arrays into items, resolving remote entries against baseUri and
 * fetching M3U entries over HTTP, and build yields a Playlist only if nothing failed or was
 * cancelled. PlaylistFile writes a Playlist with a timestamp to a private app file as JSON and
 * rebuilds it on load, reshuffling it when it was saved shuffled.
 */
package com.solrorix.tilawahbelajar;

import android.content.Context;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen with the cursor, shuffle order and repeat mode the player follows.
 * PlaylistBuilder makes one from the screen's track arrays, fetching the entries that expand into
 * tracks; PlaylistFile saves and loads one as JSON in the app's files.
 */
class Playlist {
    private static final String TAG = "Playlist";
    // the setting that gives the address remote entries of the track arrays resolve against
    static final String PREF_MEDIA_BASE_URL = "media_base_url";

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    enum PlaylistCreationMode { AUTOMATIC }

    // MANUAL is a user's prev or next; TRACK_COMPLETED is the player reaching a track's end
    enum AdvanceReason { MANUAL, TRACK_COMPLETED }

    final String id;
    final String title;
    String author;
    String coverArt;
    String description;
    String baseUri;
    // the folder under assets that holds the bundled tracks
    final String assetFolder = "audio";
    /**
     * These are volatile because they are read without the lock. playOrder reads shuffleMode on
     * every step, so a change takes effect at the next call of next or previous.
     */
    volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    volatile RepeatMode repeatMode = RepeatMode.OFF;
    volatile AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    private final List<AudioItem> items;
    /**
     * This is -1 only while the list is empty, because setCurrentIndex never stores an index out
     * of range and next and previous take values from the play order.
     */
    private int currentIndex;
    // the play order of the track indexes: identity while sequential, a permutation once shuffled
    private final List<Integer> order = new ArrayList<>();
    /**
     * Tells playOrder whether order has been shuffled yet. shuffle sets it and nothing clears it.
     */
    private boolean shuffled;

    private Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = items;
        // The first track is current from the start, and order begins as the identity, for example
        // 0,1,2 for three tracks.
        this.currentIndex = items.isEmpty() ? -1 : 0;
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
    }

    /**
     * Tells whether any entry of the track types array expands into tracks, so the screen must
     * ask its playlist manager for the playlist instead of building it at once.
     */
    static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);
        // Only entries present in both arrays are checked, so extra type entries beyond the files
        // array are ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    static void logState() {
        Log.d(TAG, "comparing the service's playlist with the screen's");
    }

    synchronized int size() {
        return items.size();
    }

    synchronized boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    synchronized AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    synchronized String getPath(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.path : null;
    }

    synchronized int getCurrentIndex() {
        return currentIndex;
    }

    synchronized AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    synchronized void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    synchronized boolean isCurrentIndex(int index) {
        // -1 never matches, so an empty list reports no current index even though currentIndex is
        // -1.
        return index != -1 && index == currentIndex;
    }

    synchronized int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    synchronized int indexOfPath(String path) {
        for (int i = 0; i < items.size(); i++) {
            // Paths must match exactly, and the first match wins when two tracks share a path.
            if (items.get(i).path.equals(path)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same playlist: both have the id the screen gave its builder.
     */
    boolean isSamePlaylist(Playlist other) {
        // Null ids never match, not even each other.
        return other != null && id != null && id.equals(other.id);
    }

    synchronized boolean hasSameTracks(Playlist other) {
        // Tracks are compared pairwise in order with isSame, so the same tracks in another order
        // do not count as the same.
        if (other == null || other.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSame(other.getItem(i))) {
                return false;
            }
        }
        return true;
    }

    boolean isEqualTo(Playlist other) {
        // True for the same object, or for the same id with the same tracks in order. Modes and
        // current index are not compared.
        return other == this || (isSamePlaylist(other) && hasSameTracks(other));
    }

    /**
     * Puts the tracks in a new random play order that starts with the current track.
     */
    synchronized void shuffle() {
        shuffled = true;
        // Only the play order is permuted; items and currentIndex stay, so the current track keeps
        // playing and comes first. For example, with current 2, the shuffled order 3,2,0,1 becomes
        // 2,3,0,1.
        Collections.shuffle(order);
        if (currentIndex != -1) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    /**
     * Moves to the track that follows in the play order (sequential or shuffled). A completed
     * track is repeated in ONE_TRACK mode; past the last track the list starts again in
     * ALL_TRACKS mode or on a user's request, and otherwise ends.
     *
     * @return the new current index, or -1 when the playlist has ended
     */
    synchronized int next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return -1;
        }
        // A manual next still moves on in ONE_TRACK mode; only a completion repeats the track.
        if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return currentIndex;
        }
        // This is a position in the play order, not a track index. With the shuffled order 2,0,1
        // and current 0, the position is 2, so the next track is 1.
        int position = playOrder().indexOf(currentIndex) + 1;
        if (position >= items.size()) {
            // Past the end, a completion ends the list unless the mode is ALL_TRACKS, while a
            // manual next wraps to the first entry. With three sequential tracks, current 2 and
            // mode OFF, a completion returns -1 and currentIndex stays 2.
            if (repeatMode != RepeatMode.ALL_TRACKS && reason != AdvanceReason.MANUAL) {
                return -1;
            }
            position = 0;
        }
        currentIndex = playOrder().get(position);
        return currentIndex;
    }

    /**
     * Moves to the track before the current one in the play order, from the first to the last.
     */
    synchronized int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        // Position -1, reached from the first entry, wraps to the last entry of the play order;
        // sequentially with three tracks, previous from 0 gives 2. The repeat mode plays no part
        // here.
        int position = playOrder().indexOf(currentIndex) - 1;
        currentIndex = playOrder().get(position < 0 ? items.size() - 1 : position);
        return currentIndex;
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // a list given the mode without a shuffle (a loaded or expanded one) is shuffled now
            if (!shuffled) {
                shuffle();
            }
            return order;
        }
        // A fresh identity list is built on each call, so the shuffled order stays untouched for a
        // later switch back to SHUFFLE.
        List<Integer> sequential = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            sequential.add(i);
        }
        return sequential;
    }

    /**
     * Makes a playlist from the screen's four track arrays (files, titles, descriptions, types).
     * Remote entries are relative to baseUri; a "playlist" entry is an M3U file on the server
     * whose tracks take its place.
     */
    static class PlaylistBuilder {
        String objectId;
        String uniqueId;
        String title;
        String author;
        String coverArt;
        String description;
        String baseUri;
        PlaylistCreationMode creationMode = PlaylistCreationMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * started begins true and addTracks sets it false on entry, while running is true only
         * while addTracks runs. These fields and cancelled are volatile so another thread can poll
         * them.
         */
        private volatile boolean started = true;
        private volatile boolean running;
        private volatile boolean cancelled;
        /**
         * Nothing clears failed or cancelled, so once either is set every later build returns
         * null, even if more tracks are added.
         */
        private boolean failed;

        PlaylistBuilder(Context context) {
            // Without a setting, baseUri is empty and resolve leaves entries unchanged. The (id,
            // title) constructor leaves baseUri null, which has the same effect.
            baseUri = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString(PREF_MEDIA_BASE_URL, "");
        }

        PlaylistBuilder(String id, String title) {
            this.objectId = id;
            this.title = title;
        }

        boolean isStarted() {
            return started;
        }

        boolean isRunning() {
            return running;
        }

        boolean isCancelled() {
            return cancelled;
        }

        void cancel() {
            cancelled = true;
        }

        PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId,
                                  int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            // The four arrays are parallel: entry i of each describes one track.
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = false;
            running = true;
            try {
                // The files array sets the count, and index i must exist in all four arrays. A
                // cancel stops the loop at the next entry; the tracks added so far stay, but build
                // then returns null.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.fromName(types[i]);
                    // Asset entries keep their file name as given and are never resolved against
                    // baseUri.
                    if (type == AudioItem.TrackType.ASSET) {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    } else if (type == AudioItem.TrackType.PLAYLIST) {
                        // The title of an M3U entry is not used; its tracks take the entry's
                        // description and get their titles from the M3U file.
                        addM3uTracks(resolve(files[i]), descriptions[i]);
                    } else {
                        items.add(new AudioItem(resolve(files[i]), titles[i], descriptions[i], type));
                    }
                }
            } catch (IOException e) {
                // An IOException from resolve or the M3U fetch stops the whole loop, so later
                // entries are not added.
                Log.w(TAG, "could not expand the playlist", e);
                failed = true;
            } finally {
                running = false;
            }
            return this;
        }

        /**
         * Makes the playlist, or returns null when expanding it failed or was cancelled.
         */
        Playlist build() {
            if (failed || cancelled) {
                return null;
            }
            // The copy keeps later addTracks calls from changing a playlist already built.
            Playlist playlist = new Playlist(objectId, title, new ArrayList<>(items));
            playlist.author = author;
            playlist.coverArt = coverArt;
            playlist.description = description;
            playlist.baseUri = baseUri;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Shuffling here puts the current track, index 0, first in the random order.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        private String resolve(String file) throws IOException {
            if (baseUri == null || baseUri.isEmpty()) {
                return file;
            }
            // Resolution follows java.net.URL: with a base path ending in /audio/, the name
            // 001.mp3 lands inside that folder, while without the trailing slash it lands beside
            // audio. An absolute address replaces the base.
            return new URL(new URL(baseUri), file).toString();
        }

        /**
         * Adds the tracks an M3U file lists: each address line is a track, titled by the
         * #EXTINF line before it or else by its file name.
         */
        private void addM3uTracks(String m3uUrl, String description) throws IOException {
            // The fetch is synchronous, so addTracks must run off the main thread whenever an
            // entry is a playlist. The 10 s timeouts apply to connecting and to each read.
            HttpURLConnection connection = (HttpURLConnection) new URL(m3uUrl).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + m3uUrl);
                }
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String line;
                String trackTitle = null;
                // Blank lines and lines starting with # other than #EXTINF, such as #EXTM3U, are
                // skipped. A cancel ends the reading after the current line.
                while ((line = reader.readLine()) != null && !cancelled) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // The text after the first comma is the title, so "#EXTINF:123,Track One"
                        // gives "Track One". Without a comma indexOf gives -1, and the whole line,
                        // prefix included, becomes the title.
                        trackTitle = line.substring(line.indexOf(',') + 1).trim();
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        // Track lines resolve against the M3U file's own address, not baseUri.
                        String path = new URL(new URL(m3uUrl), line).toString();
                        if (trackTitle == null) {
                            // The fallback is the text after the last slash of the resolved
                            // address, including any query string.
                            trackTitle = path.substring(path.lastIndexOf('/') + 1);
                        }
                        items.add(new AudioItem(path, trackTitle, description, AudioItem.TrackType.REMOTE));
                        // Clearing it makes an #EXTINF title apply only to the next track line.
                        trackTitle = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }
    }

    /**
     * A playlist saved as JSON in the app's files, with the time it was saved.
     */
    static class PlaylistFile {
        enum LoadState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * volatile so that a cancel written as CANCELLED from another thread is seen by the read
         * loop in load.
         */
        volatile LoadState state = LoadState.IDLE;
        /**
         * Milliseconds since the epoch, set by save or read from the file by load.
         */
        long timestamp;
        private Playlist playlist;
        /**
         * The parsed file content is kept by load so getPlaylist can build the playlist later.
         */
        private JSONObject json;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isLoading() {
            return state == LoadState.LOADING;
        }

        boolean isSaving() {
            return state == LoadState.SAVING;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        /**
         * Reads the file and its timestamp. A missing file throws FileNotFoundException, an
         * unreadable one IOException; a cancel while reading leaves the state CANCELLED.
         */
        void load(Context context, String filename) throws IOException {
            state = LoadState.LOADING;
            // openFileInput throws before the try when the file is missing, which leaves the state
            // LOADING.
            InputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int n;
                // The state is checked once per 8 KiB chunk, so a cancel stops the reading within
                // one chunk.
                while ((n = in.read(chunk)) != -1 && state != LoadState.CANCELLED) {
                    buffer.write(chunk, 0, n);
                }
                if (state == LoadState.CANCELLED) {
                    // Returns without parsing, so json and timestamp keep any values from an
                    // earlier load.
                    return;
                }
                json = new JSONObject(buffer.toString("UTF-8"));
                // A missing or non-numeric timestamp throws a JSONException and fails the load
                // just like malformed JSON.
                timestamp = json.getLong("timestamp");
                state = LoadState.LOADED;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                // An IOException from the reading itself leaves the state LOADING; only a parse
                // error sets FAILED.
                throw new IOException("bad playlist file " + filename, e);
            } finally {
                in.close();
            }
        }

        /**
         * The playlist of the loaded file, with the shuffle and repeat modes it was saved with.
         */
        Playlist getPlaylist(Context context) throws IOException {
            // The playlist is built only once. A playlist given to the constructor or built by an
            // earlier call is returned as it is, and with neither it returns null.
            if (playlist == null && json != null) {
                try {
                    JSONObject p = json.getJSONObject("playlist");
                    JSONArray tracks = p.getJSONArray("tracks");
                    List<AudioItem> items = new ArrayList<>();
                    for (int i = 0; i < tracks.length(); i++) {
                        JSONObject t = tracks.getJSONObject(i);
                        // path, title and type are required, while description may be missing. An
                        // unknown type name throws an IllegalArgumentException, which is caught
                        // below as a bad file.
                        items.add(new AudioItem(t.getString("path"), t.getString("title"),
                                t.optString("description"), AudioItem.TrackType.valueOf(t.getString("type"))));
                    }
                    // id is required, and the optional fields come back null when absent. The
                    // current index starts at the first track because it is not saved.
                    playlist = new Playlist(p.getString("id"), p.optString("title", null), items);
                    playlist.author = p.optString("author", null);
                    playlist.coverArt = p.optString("coverArt", null);
                    playlist.description = p.optString("description", null);
                    playlist.baseUri = p.optString("baseUri", null);
                    playlist.shuffleMode = ShuffleMode.valueOf(p.getString("shuffleMode"));
                    playlist.repeatMode = RepeatMode.valueOf(p.getString("repeatMode"));
                    // The play order is not saved, so a shuffled playlist gets a new random order
                    // on each load.
                    if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                        playlist.shuffle();
                    }
                } catch (JSONException | IllegalArgumentException e) {
                    state = LoadState.FAILED;
                    throw new IOException("bad playlist in file", e);
                }
            }
            return playlist;
        }

        void save(Context context, String filename) throws IOException {
            // save reads the playlist, which only the PlaylistFile(Playlist) constructor or a
            // completed getPlaylist provides.
            state = LoadState.SAVING;
            try {
                JSONObject p = new JSONObject();
                p.put("id", playlist.id);
                p.put("title", playlist.title);
                // In org.json, put with a null value removes the key, so an unset title, author,
                // coverArt, description or baseUri is simply absent, which matches the optString
                // reads in getPlaylist.
                p.put("author", playlist.author);
                p.put("coverArt", playlist.coverArt);
                p.put("description", playlist.description);
                p.put("baseUri", playlist.baseUri);
                p.put("shuffleMode", playlist.shuffleMode.name());
                p.put("repeatMode", playlist.repeatMode.name());
                JSONArray tracks = new JSONArray();
                for (int i = 0; i < playlist.size(); i++) {
                    AudioItem item = playlist.getItem(i);
                    tracks.put(new JSONObject().put("path", item.path).put("title", item.title)
                            .put("description", item.description).put("type", item.trackType.name()));
                }
                p.put("tracks", tracks);
                // The timestamp is taken just before writing and is kept even if the write fails.
                timestamp = System.currentTimeMillis();
                JSONObject file = new JSONObject().put("timestamp", timestamp).put("playlist", p);
                // MODE_PRIVATE replaces any earlier file of that name with the new content.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(file.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = LoadState.SAVED;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                // Only JSON errors set FAILED; an IOException from opening or writing the file
                // leaves the state SAVING.
                throw new IOException("could not write " + filename, e);
            }
        }
    }
}
