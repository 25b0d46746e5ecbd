/*
 * Runs playback as a started and bound Service. Requests arrive as intents in onStartCommand, and
 * play, startTrack, onPrepared, onCompletion and onError move state between Stopped, Preparing,
 * Playing and Paused. Every change is copied onto the playlist and broadcast locally. A new
 * MediaPlayer is made for each track and released before the next. The listening position of
 * remote non-stream tracks goes into the audio_cache.dat map in AudioCacheService. Playlists come
 * from a static registry filled by loadPlaylist, and a PLAY request for a playlist not yet
 * registered waits in pendingPlay.
 */
package com.solrorix.tilawahbelajar;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The player both screens bind to and send their requests to. It plays one track of its playlist
 * at a time through a MediaPlayer: a bundled asset, the downloaded copy of a remote file, or the
 * remote file or stream itself. It tells the screens what it does with local broadcasts, goes on
 * to the next track at the end of one, and keeps the listening position of remote files in the
 * download cache.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    private static final String ACTION_PREFIX = "com.solrorix.tilawahbelajar.audio.action.";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";

    private static final String EXTRA_PREFIX = "com.solrorix.tilawahbelajar.extra.";
    private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";

    private static final String BROADCAST_PREFIX = "com.solrorix.tilawahbelajar.broadcast.";

    // The cache file both screens make the download cache's current one.
    private static final String CACHE_FILE = "audio_cache.dat";
    // How many times a remote track that fails while loading or playing is tried again.
    private static final int MAX_RETRIES = 1;

    // The playlists the playlist managers have loaded, by id.
    private static final Map<String, Playlist> loadedPlaylists = new ConcurrentHashMap<>();
    /**
     * Volatile so loadPlaylist, called from any thread, sees the instance set in onCreate; it is
     * cleared in onDestroy.
     */
    private static volatile AudioService runningService;

    /**
     * Retries of the current remote track so far; the screens set it back to 0 with each request.
     */
    int retryCount;

    /**
     * Work from loadPlaylist is posted here so play() always runs on the main thread, as
     * onStartCommand does.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    /**
     * Guards every MediaPlayer query; it is true only from onPrepared until releasePlayer.
     */
    private boolean prepared;
    private boolean streaming;
    private boolean stopAfterTrack;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private PlaybackState state = PlaybackState.Stopped;
    // a PLAY request waiting for its playlist to be loaded
    private Intent pendingPlay;

    /**
     * Registers a playlist a playlist manager has loaded, so a PLAY request that names it by id can
     * play it. A request already waiting for it is played now.
     */
    static void loadPlaylist(Playlist playlist) {
        if (playlist != null && playlist.id != null) {
            loadedPlaylists.put(playlist.id, playlist);
            final AudioService service = runningService;
            if (service != null) {
                // The playlist is registered before the post, so playPending finds it when it
                // runs.
                service.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        service.playPending();
                    }
                });
            }
        }
    }

    static void unloadPlaylist(Playlist playlist) {
        if (playlist != null && playlist.id != null) {
            loadedPlaylists.remove(playlist.id);
        }
    }

    static String getActionPlay() {
        return ACTION_PLAY;
    }

    static String getActionPause() {
        return ACTION_PAUSE;
    }

    static String getActionStop() {
        return ACTION_STOP;
    }

    static String getActionNext() {
        return ACTION_NEXT;
    }

    static String getActionPrevious() {
        return ACTION_PREVIOUS;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Hands the player a playlist; what is playing goes on until the next request. A playlist
     * that is replaced by another one no longer shows a player state.
     */
    void setPlaylist(Playlist playlist) {
        // The old playlist's state is reset so a list adapter still showing it stops marking a
        // track as playing.
        if (this.playlist != null && !this.playlist.isSamePlaylist(playlist)) {
            this.playlist.playerState = PlaybackState.Stopped;
        }
        this.playlist = playlist;
    }

    /** The track the player was last given, or null before the first one. */
    AudioItem getCurrentItem() {
        return currentItem;
    }

    /** When true, playback stops at the end of the current track instead of going on. */
    void setStopAfterTrack(boolean stopAfterTrack) {
        this.stopAfterTrack = stopAfterTrack;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    PlaybackState getState() {
        return state;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    /** True while a track is loaded, playing or paused. */
    boolean isPrepared() {
        return prepared;
    }

    /** True when the current track comes from the network rather than from a file. */
    boolean isStreaming() {
        return streaming;
    }

    String getNowPlayingText() {
        return nowPlayingText;
    }

    /** In milliseconds, or -1 while no track is loaded. */
    int getDuration() {
        // The player is only asked once prepared, since MediaPlayer rejects these calls in other
        // states.
        return prepared ? player.getDuration() : -1;
    }

    /** In milliseconds, or -1 while no track is loaded. */
    int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    void seekTo(int millis) {
        if (prepared) {
            player.seekTo(millis);
            // Receivers get the requested position, not one read back from the player.
            Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", millis);
            broadcast(intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        runningService = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder wrapping this service.
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            // Pause only acts while Playing, and it saves the position at once so the list can
            // show it.
            if (state == PlaybackState.Playing) {
                player.pause();
                savePosition(player.getCurrentPosition());
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // next() may give -1 at the end; startTrack then finds no item and stops.
            if (playlist != null) {
                startTrack(playlist.next(Playlist.AdvanceReason.MANUAL), null);
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                startTrack(playlist.previous(), null);
            }
        }
        // START_NOT_STICKY: after being killed, the service is not recreated to replay a request.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The position is saved before the player goes, so remote tracks resume there later.
        releasePlayer(true);
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    /**
     * Plays the TRACK_INDEX track (the current one without it). A request that names another
     * playlist by PLAYLIST_ID switches to it, and while that playlist is not loaded, sends
     * PLAYLIST_LOAD_INTENT and waits for loadPlaylist. The track already loaded goes on, or
     * resumes when paused.
     */
    private void play(Intent intent) {
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Switching only happens for an id that differs from the current playlist's; a request
        // without an id stays on the current playlist.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            Playlist loaded = loadedPlaylists.get(playlistId);
            if (loaded == null) {
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null) {
                    // Only one request waits; a newer one replaces it.
                    pendingPlay = intent;
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        pendingPlay = null;
                    }
                }
                // Without a load intent the request is dropped; with one, it resumes through
                // loadPlaylist and playPending.
                return;
            }
            setPlaylist(loaded);
        }
        if (playlist == null) {
            return;
        }
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        // The same track already loaded is resumed when paused and left as is otherwise; when
        // Stopped it is started again from scratch.
        if (state != PlaybackState.Stopped && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        startTrack(index, intent.getStringExtra(EXTRA_TITLE));
    }

    private void playPending() {
        Intent intent = pendingPlay;
        // pendingPlay is only set when its playlist id is non-null, so containsKey never gets null
        // here.
        if (intent != null && loadedPlaylists.containsKey(intent.getStringExtra(EXTRA_PLAYLIST_ID))) {
            pendingPlay = null;
            play(intent);
        }
    }

    /**
     * Loads the track at index and starts it once prepared; an index with no track stops the
     * player. The title, when given, is shown instead of the track's own.
     */
    private void startTrack(int index, String title) {
        // The old player goes first, with its position saved, so only one MediaPlayer exists at a
        // time.
        releasePlayer(true);
        playlist.setCurrentIndex(index);
        // An out-of-range index such as -1 gives null and stops playback below.
        currentItem = playlist.getItem(index);
        if (currentItem == null) {
            setState(PlaybackState.Stopped);
            return;
        }
        nowPlayingText = (title != null && title.length() > 0) ? title : currentItem.title;
        Intent textIntent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", nowPlayingText);
        broadcast(textIntent);
        // The text and track-change broadcasts go out before loading, so screens update while the
        // track prepares.
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        streaming = false;
        try {
            // Sources in order: the bundled asset, the downloaded copy when its item is kept, else
            // the network, which marks the track as streaming.
            if (currentItem.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(playlist.assetFolder + "/" + currentItem.path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer takes its own reference in setDataSource, so the descriptor can be
                // closed as soon as that call returns.
                fd.close();
            } else if (cache != null && cache.isCached(currentItem.path)) {
                player.setDataSource(cache.getFilePath(currentItem.path));
            } else {
                streaming = true;
                player.setDataSource(currentItem.path);
            }
            setState(PlaybackState.Preparing);
            // The result arrives later in onPrepared or onError; any exception before that goes
            // straight to fail() with no retry.
            player.prepareAsync();
        } catch (Exception e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // A stored position is sought before start, so a remote file resumes where it was left.
        AudioCacheMap cache = positionCache();
        int position = (cache != null) ? cache.getItem(currentItem.path).progress : 0;
        if (position > 0) {
            mp.seekTo(position);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The finished track's position is reset to 0 so it starts from the beginning next time.
        savePosition(0);
        // releasePlayer(false) keeps the end position from overwriting the 0 just stored.
        releasePlayer(false);
        // stopAfterTrack or no playlist stops playback, as does -1 from next().
        int next = (stopAfterTrack || playlist == null) ? -1 : playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED);
        if (next == -1) {
            stop();
        } else {
            startTrack(next, null);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // With MAX_RETRIES at 1, the first error of a remote track restarts it and the second
        // calls fail(); asset errors fail at once.
        if (currentItem.isRemote() && retryCount < MAX_RETRIES && playlist != null) {
            retryCount++;
            releasePlayer(false);
            // The retry keeps the title shown, including a custom one.
            startTrack(playlist.getCurrentIndex(), nowPlayingText);
        } else {
            fail();
        }
        // Returning true marks the error handled, so MediaPlayer does not call onCompletion as
        // well.
        return true;
    }

    private void stop() {
        releasePlayer(true);
        setState(PlaybackState.Stopped);
        // stopSelf ends the started service; clients still bound keep it alive.
        stopSelf();
    }

    /**
     * The track could not be opened or played: the player stops and the screens get the error
     * message after the state change, so the message stays on show.
     */
    private void fail() {
        // Nothing is saved on failure, so the stored position stays as it was; unlike stop(), the
        // service keeps running.
        releasePlayer(false);
        setState(PlaybackState.Stopped);
        Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.error_playing_track, currentItem.title));
        broadcast(intent);
    }

    /** Lets go of the player, first storing where the track was when keepPosition is set. */
    private void releasePlayer(boolean keepPosition) {
        if (player != null) {
            // The position is only read from a prepared player; otherwise the stored one is kept.
            if (keepPosition && prepared) {
                savePosition(player.getCurrentPosition());
            }
            player.release();
            player = null;
        }
        // Reset even when no player existed, so the guards stay consistent.
        prepared = false;
    }

    /**
     * The download cache, which keeps the listening position of the current track when it is a
     * remote file, or null (assets, live streams, or no cache yet).
     */
    private AudioCacheMap positionCache() {
        // Live streams are left out, since there is no position to return to.
        if (currentItem != null && currentItem.isRemote() && !currentItem.trackType.isLiveStream()) {
            return AudioCacheService.getCache(CACHE_FILE);
        }
        return null;
    }

    private void savePosition(int millis) {
        AudioCacheMap cache = positionCache();
        if (cache != null) {
            cache.setProgress(currentItem.path, millis);
        }
    }

    private void setState(PlaybackState newState) {
        // The state is mirrored onto the playlist so the list adapter can show it without a
        // broadcast.
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
