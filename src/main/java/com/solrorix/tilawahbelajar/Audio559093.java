/*
 * Shows one list of audio tracks and controls their playback through a bound AudioService, while a
 * bound AudioCacheService keeps download and progress records for remote tracks. The list is
 * either built at once from four resource arrays or, when Playlist.isExpandable says so, loaded or
 * expanded by Audio559093_PlaylistManager, whose answers arrive as local broadcasts to
 * PlaylistManagerReceiver; AudioServiceReceiver turns playback broadcasts into button, seek bar
 * and title updates. The activity's playlist field is handed to the service with setPlaylist
 * before play requests, and after binding the two may share one Playlist object. Shuffle and
 * repeat choices live in shared preferences and are copied onto both playlists. Services are bound
 * and receivers registered in onStart, and released in onStop.
 */
package com.solrorix.tilawahbelajar;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio559093 extends AndromoActivity implements View.OnClickListener,
    AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable is its only
     * user here.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Themes and colors
    int themeId = -1;

    /**
     * Written only by onToolbarSwatchReady when it receives a color other than -1, and then
     * painted behind the music controls.
     */
    private int toolbarColor;

    /**
     * Last text given to setTrackTitle, kept even when the title view is not found yet. Receivers
     * compare it with R.string.no_track to tell whether a real title is on screen, and it is saved
     * under KEY_STATUS so a recreated activity shows the same text.
     */
    private String statusText;

    // Audio playback service and audio cache service
    private AudioService audioService;
    /**
     * Set by cacheConnection when the bind completes. While it is null, download and delete start
     * AudioCacheService with an intent instead, cancel does nothing, and the context menu uses
     * CacheItem.empty() for every track.
     */
    private AudioCacheService cacheService;
    /**
     * Holds what bindService returned in onStart, so onStop unbinds only a connection the system
     * accepted; onServiceDisconnected also clears it.
     */
    private boolean cacheBound;
    private CacheManager cacheStatusHandler;

    /**
     * Also decides whether onRestart reloads or re-expands the list and whether onStop saves it
     * again; saved under KEY_IS_EXPANDABLE.
     */
    private boolean playlistExpandable; // true if playlist can be expanded

    // Playlist
    private Playlist playlist;

    // Request code for the system "modify settings" screen
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Permission request codes for setting a track as a system sound
    private static final int RINGTONE = 1;
    /**
     * The three codes serve both as pendingPermissionType and as the request code given to
     * requestPermissions, so onRequestPermissionsResult can map the answer back: 1 to
     * TYPE_RINGTONE, 2 to TYPE_NOTIFICATION, 3 to TYPE_ALARM.
     */
    private static final int NOTIFICATION_SOUND = 2;
    private static final int ALARM_SOUND = 3;
    /**
     * -1 means no request is waiting. Both fields are filled before any permission dialog opens,
     * so the choice survives the round trip through the settings screen or the permission prompt,
     * and each decline, cancel or finished request sets them back to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    // Playlist shuffle and repeat modes
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Both preference values are stored as enum names and read back with valueOf, so a stored name
     * must still match a ShuffleMode or RepeatMode constant.
     */
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

    // Saved instance state keys
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * These keys are written in onSaveInstanceState and read back in onCreate, not in
     * onRestoreInstanceState.
     */
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TITLE = "TrackInfoTitle";
    private static final String KEY_ALBUM = "TrackInfoAlbum";
    private static final String KEY_ARTIST = "TrackInfoArtist";
    private static final String KEY_YEAR = "TrackInfoYear";
    private static final String KEY_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_STATUS = "StatusText";
    private static final String KEY_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH = "NeedRefreshAction";
    private static final String KEY_IS_EXPANDABLE = "PlaylistIsExpandable";

    // Toolbar/action bar
    private MenuItem refreshMenuItem;
    /**
     * True while a refresh spinner was asked for but the refresh menu item did not exist yet;
     * onCreateOptionsMenu starts the spinner when it finds the flag set. Saved under
     * KEY_START_PROGRESS.
     */
    private boolean progressWhenReady;

    // Current playback state
    private PlayerType playerType = PlayerType.STREAM;

    // Broadcast receivers
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Each receiver is non-null only between registration in onStart and unregistration in onStop;
     * the null checks in onStart keep a receiver from being registered twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;

    /**
     * Set in onCreate before onStart can run; every receiver here is registered on it, so they
     * only get broadcasts sent inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * One task per cache connection, created in cacheConnection and cancelled in onStop; its loops
     * check isCancelled and stop early.
     */
    private CacheSyncTask syncTask;

    /**
     * Decides whether the options menu keeps the refresh item; true when the playlist is
     * expandable, and saved under KEY_NEED_REFRESH.
     */
    private boolean needRefreshAction;
    /**
     * When true, refreshPlaylistView and the service connection start track 0 once both the
     * playlist and the service exist, then clear it. onCreate sets it to false.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    /**
     * Created in onCreate; several methods call recyclerView.getAdapter() without a null check, so
     * they rely on onCreate having set it.
     */
    protected RecyclerView recyclerView;
    /**
     * Attached to recyclerView in onCreate; used to save and restore the first visible row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Created on first use and reused, so a new message replaces the text of the toast already
     * shown instead of stacking a second one.
     */
    private Toast toast = null;

    // Track info dialog fields
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog for dialog 2 and filled on every onPrepareDialog; its scroll view
     * position is read in onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, applied by a post in onPrepareDialog after layout and
     * reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * These text fields feed the sections of dialog 2; onPrepareDialog hides each section whose
     * text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Button active and inactive colors
    private int activeColor = 0xDFFFFFFF;
    /**
     * Both start at the same value and are replaced by applyThemeColors from onCreate and
     * onToolbarSwatchReady; active tints working controls and on indicators, inactive tints off
     * indicators.
     */
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Item whose info is being fetched while dialog 3 is up. It is saved as a parcelable, and a
     * recreated activity that finds it loads the playlist with a maximum age of 0.
     */
    AudioItem pendingTrackItem;
    /**
     * Address of the last stream whose info request reported an error. volatile, so a write made
     * on one thread is seen by reads on another.
     */
    volatile String lastBadHtml;
    /**
     * Running info task, if any; cancelling dialog 3 and onDestroy cancel it, and each result path
     * sets it back to null.
     */
    TrackInfoTask infoTask;

    // Audio service binding state
    private boolean serviceBound = false;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStart binds only when both are false, and onStop unbinds when either is true and
     * clears both.
     */
    private boolean serviceBinding = false;

    // Context menu settings
    private boolean ringtoneMenuEnabled = true;
    /**
     * All five flags start true. The first three and shareMenuEnabled gate both the context menu
     * entries and their handlers; shareMenuEnabledFlag decides whether the options menu keeps its
     * share item.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabledFlag = true;
    private boolean shareMenuEnabled = true;

    // UI
    private SeekBar seekBar;
    /**
     * These cached views start null and are looked up on first use; onStop clears trackTitleView
     * and seekBar so they are found again when the activity returns.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * Flipped on each blink run, so the current time alternates between shown and hidden.
     */
    private boolean timeBlinkVisible = false;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Hides and shows the current time while playback is paused; how often run is called is up to
     * Blinker. startTimeBlink starts it when the state is Paused, and stopTimeBlink stops it and
     * forces the view visible.
     */
    private Blinker timeBlinker = new Blinker(new Runnable() {
        @Override
        public void
        run()
        {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((timeBlinkVisible) ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Created with the activity on the main thread, so runnables posted to it, such as
     * showTrackInfo's, run on the main thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Rotation of the default display read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Comes from the "AutoPlayTrack" intent extra, -1 for none; whichever of the service
     * connection or refreshPlaylistView sees it first with both service and playlist present uses
     * it and sets it back to -1.
     */
    private int autoPlayTrack = -1;    // Track to start playing when ready

    /**
     * Builds the share text for one item: the title, then any of artist, album and year in
     * parentheses, then the URL. Example: title "T", artist "A", no album, year "2010" and URL u
     * give "T (A, 2010) u". Without a title only the URL is used. The text goes through
     * R.string.listening_to. A null item, or one with neither, gives "" and the callers use the
     * app name.
     */
    private String
    describeTrack(AudioItem item)
    {
        String buf = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Only when at least one of artist, album or year is non-empty does the title get
                // parentheses; a title alone stays bare, so "T" with nothing else gives "T".
                if (hasArtist || hasAlbum || hasYear) {
                    String temp = title + " (";
                    // Parts keep the fixed order artist, album, year, each joined by ", "; album
                    // "B" and year "2010" without an artist give "T (B, 2010)".
                    if (hasArtist) {
                        temp += artist;
                        if (hasAlbum) {
                            temp += ", ";
                            temp += album;
                        }
                        if (hasYear) {
                            temp += ", ";
                            temp += year;
                        }
                    } else {
                        if (hasAlbum) {
                            temp += album;
                            if (hasYear) {
                                temp += ", ";
                                temp += year;
                            }
                        } else if (hasYear) {
                            temp += year;
                        }
                    }
                    temp += ")";
                    title = temp;
                }
                buf = title;
                // isWebUrl decides whether the path is appended, not the length of path.
                if (item.isWebUrl()) {
                    if (buf.length() > 0)
                        buf += " ";
                    buf += item.path;
                }
            } else if (item.path != null && item.path.length() > 0) {
                // An item with no title falls back to its path whether or not isWebUrl is true, so
                // a local file name can appear in the share text.
                buf = item.path;
            }
        }
        // A non-empty result is passed as the format argument of R.string.listening_to; an empty
        // one is returned as "" so each caller picks its own fallback.
        return (buf.length() > 0) ? getString(R.string.listening_to, buf) : "";
    }

    /**
     * Broadcast receiver whose onReceive does nothing with the intents it gets.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void
        onReceive(Context context, Intent intent)
        {

        }
    }

    /**
     * Applies AudioService broadcasts to the controls: state changes switch the play and pause
     * buttons, the time blink and the title; position changes move the seek bar; text changes and
     * errors replace the title.
     */
    public class
    AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void
        onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Every broadcast is dropped while the service holds another playlist, so this screen
            // never shows the state of tracks it does not list.
            if (!isPlayingThisPlaylist())
                return;
            if ("com.solrorix.tilawahbelajar.broadcast.STATE_CHANGED".equals(action)) {
                // Change play/pause/stop icons
                String stateName = intent.getStringExtra("com.solrorix.tilawahbelajar.extra.STATE");
                intent.getIntExtra("com.solrorix.tilawahbelajar.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws on a name that is not a PlaybackState constant and on null,
                // so the STATE extra must hold one of those names.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Playing:
                        // updatePlaybackUi sets the seek bar range and time texts and starts the
                        // once-a-second progress updates before the buttons switch.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    case Stopped:
                        resetProgressDisplay();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // A stop clears the title to "" unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Preparing:
                        // While preparing, the pause button is shown and the position set to 0
                        // before any POSITION_CHANGED arrives.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }
                // Rows draw per-track state, so the whole list is redrawn after each state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.solrorix.tilawahbelajar.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is used both as seek bar progress and as the time text, so it
                    // must be in the units of the maximum set from getDuration; a missing extra
                    // gives 0.
                    int pos = intent.getIntExtra("com.solrorix.tilawahbelajar.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            } else if ("com.solrorix.tilawahbelajar.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.solrorix.tilawahbelajar.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track string instead of a blank title.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else {
                    // If playback is stopped and a title is already shown, clear the title
                    if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.solrorix.tilawahbelajar.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.solrorix.tilawahbelajar.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title as it is.
                String errorMessage = intent.getStringExtra("com.solrorix.tilawahbelajar.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered for the two ringtone result actions; both are accepted and ignored.
     */
    public class
    SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void
        onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.solrorix.tilawahbelajar.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Ringtone set; nothing to do
            } else if ("com.solrorix.tilawahbelajar.SetRingtoneService.ERROR".equals(action)) {
                // Ringtone not set; nothing to do
            }
        }
    }

    /**
     * Reacts to the playlist manager: a loaded or expanded list replaces the activity's playlist
     * and is offered to the service, a list that was not loaded triggers an expand, and an expand
     * error stops the refresh spinner.
     */
    public class
    PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void
        onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.solrorix.tilawahbelajar.Audio559093.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Playlist loaded
                boolean autoPlay = audioService != null &&
                                   (audioService.getPlaylist() == null ||
                                    audioService.getPlaylist().isSamePlaylist(playlist));
                // The user's stored modes are read first and then written onto the new list, so
                // the modes carried by the loaded file never override them.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager's result is taken from its static current playlist, not from the
                // intent.
                Playlist p = Audio559093_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The merge runs while the service still holds its old list, so it can look up
                    // the old current track in the new one.
                    mergePlaylistIntoService(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Always save new playlist so it will be checked during activity lifecycle
                    savePlaylist();

                    // autoPlay was computed before playlist was replaced, so it compares the
                    // service's list with the previous activity playlist; when they matched, or
                    // the service had none, the service is pointed at the new object.
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    // Unlike the expand branch, a load also refreshes the seek bar and title, and
                    // restarts the blink if this list is paused in the service.
                    updatePlaybackUi();
                    if (audioService != null &&
                        isPlayingThisPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }

                }
            } else if ("com.solrorix.tilawahbelajar.Audio559093.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist not loaded or expired, try to expand
                expandPlaylist();
            } else if ("com.solrorix.tilawahbelajar.Audio559093.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Playlist expanded
                boolean autoPlay = audioService != null &&
                                   (audioService.getPlaylist() == null ||
                                    audioService.getPlaylist().isSamePlaylist(playlist));
                // Same steps as a load, except that the list is not saved here and the playback
                // controls are not refreshed.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Audio559093_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylistIntoService(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner stops even when the manager has no current playlist.
                stopRefreshAnimation();
            } else if ("com.solrorix.tilawahbelajar.Audio559093.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Playlist saved
            } else if ("com.solrorix.tilawahbelajar.Audio559093.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Playlist error
                String status = intent.getStringExtra("com.solrorix.tilawahbelajar.PlaylistManager.extra.STATUS");
                // The STATUS extra must name a PlaylistStatus constant, since valueOf throws
                // otherwise; only ERROR_EXPANDING has an effect.
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Second step of setting a track as a system sound, after write-settings access. With
     * WRITE_EXTERNAL_STORAGE granted it calls setTrackAsSound at once, mapping 1, 2 and 3 to the
     * ringtone, notification and alarm types. Otherwise it asks for the permission, through a
     * rationale dialog first when the system says one should be shown, using permissionType as the
     * request code; onRequestPermissionsResult then finishes with pendingTrackIndex.
     */
    private void
    setMediaWithPermission(int permissionType, int trackIndex)
    {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(Audio559093.this,
                                              Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio559093.this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(getString(R.string.file_save_permission_request),
                                 new DialogInterface.OnClickListener() {
                                     @Override
                                     public void
                                     onClick(DialogInterface dialog, int which)
                                     {
                                         switch (which) {
                                             case DialogInterface.BUTTON_POSITIVE:
                                                 // The request code is the pending type stored above,
                                                 // so the answer arrives under 1, 2 or 3.
                                                 ActivityCompat.requestPermissions(Audio559093.this,
                                                                                   new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                                   pendingPermissionType);
                                                 break;
                                             case DialogInterface.BUTTON_NEGATIVE:
                                                 pendingPermissionType = -1;
                                                 pendingTrackIndex = -1;
                                                 break;
                                             default:
                                                 pendingPermissionType = -1;
                                                 pendingTrackIndex = -1;
                                                 break;
                                         }
                                     }
                                 },
                                 new DialogInterface.OnCancelListener() {
                                     @Override
                                     public void
                                     onCancel(DialogInterface dialogInterface)
                                     {
                                         pendingPermissionType = -1;
                                         pendingTrackIndex = -1;
                                     }
                                 });
            } else {
                ActivityCompat.requestPermissions(Audio559093.this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  permissionType);
            }
        } else {
            switch (permissionType) {
                case RINGTONE:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SOUND:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_SOUND:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // A type other than 1 to 3 matches no case and only clears the pending state.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    // Ask the playlist manager to load the saved playlist if it is not older than maxAge
    private void
    loadPlaylist(long maxAge)
    {
        // maxAge is in milliseconds; onCreate passes 0 while a track info dialog is involved and
        // DAY_IN_MILLIS otherwise. PlaylistManagerReceiver handles the PLAYLIST_LOADED and
        // PLAYLIST_NOT_LOADED actions.
        Intent intent = new Intent("com.solrorix.tilawahbelajar.Audio559093.PlaylistManager.action.LOAD", null,
                                   this, Audio559093_PlaylistManager.class);
        intent.putExtra("com.solrorix.tilawahbelajar.PlaylistManager.extra.FILENAME", "Audio559093_playlist.json");
        intent.putExtra("com.solrorix.tilawahbelajar.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    // Fill the track info dialog fields from an item and optional stream metadata
    private void
    setTrackInfo(AudioItem item, StreamMetadata metadata)
    {
        // Stream metadata is used only when it is non-null and not the object returned by
        // StreamMetadata.empty().
        String shoutcast;
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            // A non-empty song title goes two line breaks under the item title, e.g. "Station" and
            // "Song" give "Station", a blank line, then "Song".
            trackInfoTitle = (metadata.getSongTitle().length() > 0) ?
                             item.title + newline + newline + metadata.getSongTitle() : item.title;
            // A serverStatus of 0 shows offline; any other value shows online.
            shoutcast = new StringBuilder()
                .append(getString(metadata.serverStatus != 0 ? R.string.metadata_status_online
                                                             : R.string.metadata_status_offline)).append(newline)
                .append(getString(R.string.metadata_current_listeners,
                                  Integer.valueOf(metadata.currentListeners),
                                  Integer.valueOf(metadata.uniqueListeners))).append(newline)
                .append(getString(R.string.metadata_peak_listeners,
                                  Integer.valueOf(metadata.peakListeners))).append(newline)
                .append(getString(R.string.metadata_max_listeners,
                                  Integer.valueOf(metadata.maxListeners))).append(newline)
                .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                .toString();
        } else {
            // Without metadata the shoutcast text is "", so onPrepareDialog hides that section.
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are blanked so values from an earlier file's dialog do not appear
        // for a stream.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the task and pending item at once, then on the main handler replaces progress dialog
     * 3 with info dialog 2, filled afresh and scrolled to the top. removeDialog drops dialog 3 so
     * the next showDialog(3) builds and prepares it again.
     */
    private void
    showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        infoTask = null;
        pendingTrackItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastHtml(item.path);
                }
            });
        }
    }

    /**
     * SHUFFLE only recolors the button and keeps its drawable, while the other modes also reset
     * the drawable to the shuffle icon; any mode other than SHUFFLE is drawn as sequential.
     */
    private void
    updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to both the activity's and the service's playlist, then stores it. Choosing
     * SHUFFLE shuffles again every time. The service's list is skipped when hasSameTracks says it
     * matches the activity's list, so it is not shuffled twice.
     */
    private void
    setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist == null || !servicePlaylist.hasSameTracks(playlist)))
                servicePlaylist.shuffle();
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // commit writes at once, so getShuffleMode reads the new value straight after this
                // call.
                editor.putString(KEY_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        // Options menu callers pass null and get no toast.
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS share the plain repeat icon
     * and differ only in color.
     */
    private void
    updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Gives the mode to the service and to the activity's playlist, then persists it; the
     * indicator changes even when neither exists.
     */
    private void
    setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    // Hand a newly loaded playlist to the service, keeping the current track if possible
    private void
    mergePlaylistIntoService(Playlist newPlaylist)
    {
        // Runs only with a bound service and a non-null new playlist. When the service's list does
        // not match this activity's playlist and is not the same playlist as newPlaylist, the
        // method returns and leaves the service's list in place. Otherwise the service always ends
        // up holding newPlaylist, with retryCount reset to 0.
        if (audioService != null && newPlaylist != null) {
            // A service with no list skips the index work and simply takes newPlaylist.
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.logState();
                // When the service holds a list equal to this activity's playlist, the index
                // search is skipped and only the player state is carried over.
                if (!current.isEqualTo(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist))
                        return;
                    // Index recovery example: the service list is at index 3 but its current item
                    // is not the item at 3; that item is then searched in newPlaylist with indexOf
                    // and, failing that, indexOfPath, and if found at 5 the new list's current
                    // index becomes 5.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                                index = newPlaylist.indexOfPath(item.path);
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // Copies the service's playback state onto the new list; saveListPosition later
                // stores its name.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    // Implement AudioListAdapter.ContextMenuListener

    @Override
    public final void
    onCreateItemContextMenu(ContextMenu menu, int trackIndex)
    {
        // Each entry carries its action as the group id and the track index as the item id;
        // onContextItemSelected decodes the pair. Nothing is added without a playlist or for an
        // out-of-range index.
        if (this.playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Track info (group 6) is offered only when the item exists; the other entries
                // still appear under a generic header.
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, as judged by hasTelephony.
            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            // Remote, non-live tracks also get the cache and playback entries (groups 11-19),
            // chosen by the track's cache state and whether it is the service's current track.
            if (item != null && item.isRemote() && !item.trackType.isLiveStream()) {
                // With no cache service bound, CacheItem.empty() is used, so the download entries
                // follow its default fields.
                CacheItem cacheItem = cacheService != null ? cacheService.getItem(item.path) : CacheItem.empty();
                // Pause, resume and stop apply only to the track the service is currently on in
                // this same playlist.
                boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                  playlist.isCurrentIndex(trackIndex);
                // A queued or downloading track offers only cancel; otherwise, unless the file is
                // kept, both play-and-download and plain download are offered.
                if (cacheItem.status == CacheItem.CacheState.QUEUED || cacheItem.status == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                } else if (!cacheItem.keep) {
                    menu.add(11, trackIndex, 0, R.string.audio_context_menu_play_and_download);
                    menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                }
                // Exactly one of pause, resume or play is added: pause while this track plays,
                // resume while it is paused, play in every other case.
                if (current && audioService.isPlaying())
                    menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                else if (current && audioService.isPaused())
                    menu.add(15, trackIndex, 0, R.string.audio_context_menu_resume);
                else
                    menu.add(14, trackIndex, 0, R.string.audio_context_menu_play);
                if (current && (audioService.isPlaying() || audioService.isPaused()))
                    menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                // Reset progress appears once the cache records a position above 0, and delete
                // once the file is kept.
                if (cacheItem.progress > 0)
                    menu.add(18, trackIndex, 0, R.string.audio_context_menu_reset_progress);
                if (cacheItem.keep)
                    menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    /**
     * Item id -1 is not a track index, so such items go to the superclass; other ids are the track
     * index given in onCreateItemContextMenu.
     */
    @Override
    public boolean
    onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == -1)
            return super.onContextItemSelected(item);
        int position = itemId;
        int groupId = item.getGroupId();
        switch (groupId) {
            case 1: {
                // Set selected track as the ringtone
                if (ringtoneMenuEnabled) {
                    // Below Android M canWriteSettings is always true, so the flow goes straight
                    // to the storage permission step.
                    if (canWriteSettings()) {
                        setMediaWithPermission(RINGTONE, position);
                    } else {
                        // Request user permission to set system settings
                        requestWriteSettingsPermission(RINGTONE, position);
                    }
                }
                break;
            }
            case 2: {
                // Set selected track as the notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setMediaWithPermission(NOTIFICATION_SOUND, position);
                    } else {
                        // Request user permission to set system settings
                        requestWriteSettingsPermission(NOTIFICATION_SOUND, position);
                    }
                }
                break;
            }
            case 3: {
                // Set selected track as the alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setMediaWithPermission(ALARM_SOUND, position);
                    } else {
                        // Request user permission to set system settings
                        requestWriteSettingsPermission(ALARM_SOUND, position);
                    }
                }
                break;
            }
            case 4: {
                // Share track
                if (shareMenuEnabled) {
                    Intent intent = null;
                    String buf;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // An empty description falls back to listening_to with the app name,
                            // so the share text is never empty.
                            String s = describeTrack(audioItem);
                            buf = (s.length() == 0) ?
                                  getString(R.string.listening_to, AppResources.getAppName(this, themeId)) : s;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, buf);
                        } else {
                            Toast.makeText(Audio559093.this, R.string.error_could_not_get_selected_item,
                                           Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio559093.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            }
            case 6: {
                // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Stored before showDialog(3) because onPrepareDialog for dialog 3 reads
                        // pendingTrackItem to start the fetch.
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            case 11: {
                // Play now and download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code, since Android ignores
                        // extras when matching pending intents and two play requests with one code
                        // could be taken as the same.
                        int requestCode = RequestCodeGenerator.next();
                        String title = audioItem.title;

                        // The play request is wrapped in a PendingIntent and handed to the
                        // download as its autoplay intent, together with a pending load intent for
                        // the saved playlist file.
                        Intent intent =
                            new Intent("com.solrorix.tilawahbelajar.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.solrorix.tilawahbelajar.extra.TRACK_INDEX", position);
                        intent.putExtra("com.solrorix.tilawahbelajar.extra.PLAYER_TYPE", 0);
                        intent.putExtra("com.solrorix.tilawahbelajar.extra.PLAYLIST_ID", playlist.id);
                        intent.putExtra("com.solrorix.tilawahbelajar.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio559093_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                            intent.putExtra("com.solrorix.tilawahbelajar.extra.TITLE", title);

                        String filename = "Audio559093_playlist.json";
                        Intent loadIntent = Audio559093_PlaylistManager.createLoadIntent(this, filename);
                        PendingIntent pLoadIntent = PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0);
                        intent.putExtra("com.solrorix.tilawahbelajar.extra.PLAYLIST_LOAD_INTENT", pLoadIntent);
                        String uri = audioItem.path;

                        PendingIntent playServiceIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (playServiceIntent != null) {
                            // With the cache service bound the download is queued directly;
                            // otherwise the same address, autoplay flag and pending intent go as
                            // extras to a started AudioCacheService.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(uri, false, true, playServiceIntent);
                            } else {
                                intent = new Intent("com.solrorix.tilawahbelajar.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.solrorix.tilawahbelajar.extra.FROM_URI", uri);
                                intent.putExtra("com.solrorix.tilawahbelajar.extra.AUTOPLAY", true);
                                intent.putExtra("com.solrorix.tilawahbelajar.extra.AUTOPLAY_INTENT", playServiceIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            // A null from PendingIntent.getService means no play request could be
                            // prepared, and only a toast is shown.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Downloads are requested only for remote tracks that are not live streams,
                    // the same rule the menu used.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.path);
                        } else {
                            Intent intent = new Intent("com.solrorix.tilawahbelajar.AudioCache.action.DOWNLOAD", null,
                                                       getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.solrorix.tilawahbelajar.extra.FROM_URI", audioItem.path);
                            intent.putExtra("com.solrorix.tilawahbelajar.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancel download
                if (playlist != null) {
                    // Without a bound cache service nothing is cancelled.
                    if (cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                            cacheService.cancelDownload(audioItem.path);
                    }
                }
                break;
            }
            // Resume and play both go through playTrackAt, which makes this index current and
            // sends a play request.
            case 14:
            case 15: {
                // Play selected track
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pause
                if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position)) {
                    // Acts only when the service holds this playlist and the position is its current track.
                    // Stop-after-track is switched off before the pause is sent.
                    audioService.retryCount = 0;
                    audioService.setStopAfterTrack(false);
                    Intent intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: {
                // Stop
                if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setStopAfterTrack(false);
                    Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 18: {
                // Reset
                boolean updateList = false;
                // For the service's current track playback also seeks to 0 and the cache progress
                // is reset if the cache is bound; for any other track only the cache progress is
                // reset, and only with a bound cache.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setStopAfterTrack(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getPath(position), 0);
                        updateList = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getPath(position), 0);
                        updateList = true;
                    }
                    if (updateList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case 19: {
                // Delete
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.path);
                        } else {
                            Intent intent = new Intent("com.solrorix.tilawahbelajar.AudioCache.action.DELETE", null,
                                                       getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.solrorix.tilawahbelajar.extra.FROM_URI", audioItem.path);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group, including ones whose conditions failed, reports the selection as
        // consumed.
        return true;
    }

    // Implement AudioListAdapter.ItemClickListener

    @Override
    public final void
    onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
            return;
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * OK and Cancel share one listener, which tells them apart by BUTTON_POSITIVE and
     * BUTTON_NEGATIVE; dismissing with back goes to onCancelListener instead.
     */
    private void
    showChoiceDialog(String message,
                     DialogInterface.OnClickListener listener,
                     DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).
            setPositiveButton(android.R.string.ok, listener).
            setNegativeButton(android.R.string.cancel, listener).
            setOnCancelListener(onCancelListener).
            create().show();
    }

    /**
     * Exactly one of the two buttons is visible; pause shows only when isPlaying is true and the
     * service holds this playlist.
     */
    private void
    updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showPause = (isPlaying && isPlayingThisPlaylist());
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }


    /**
     * False for a null address or for the address whose last stream info request reported an
     * error, so dialog 3 shows empty metadata for that stream without fetching again until a
     * success for any stream clears lastBadHtml.
     */
    private boolean
    isDifferentFromLastHtml(String url)
    {
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * Keeps the request in the pending fields, then opens the system screen that grants this
     * package write access to settings. onActivityResult, under REQUEST_WRITE_SETTINGS, checks the
     * access again and continues with setMediaWithPermission.
     */
    private void
    requestWriteSettingsPermission(int permissionType, int trackIndex)
    {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;

        showChoiceDialog(getString(R.string.write_settings_permission_request),
                         new DialogInterface.OnClickListener() {
                             @Override
                             public void
                             onClick(DialogInterface dialog, int which)
                             {
                                 switch (which) {
                                     case DialogInterface.BUTTON_POSITIVE:
                                         Intent intent =
                                             new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                         intent.setData(Uri.parse("package:com.solrorix.tilawahbelajar"));
                                         startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                         break;
                                     case DialogInterface.BUTTON_NEGATIVE:
                                         pendingPermissionType = -1;
                                         pendingTrackIndex = -1;
                                         break;
                                     default:
                                         pendingPermissionType = -1;
                                         pendingTrackIndex = -1;
                                         break;
                                 }
                             }
                         },
                         new DialogInterface.OnCancelListener() {
                             @Override
                             public void
                             onCancel(DialogInterface dialogInterface)
                             {
                                 pendingPermissionType = -1;
                                 pendingTrackIndex = -1;
                             }
                         });
    }

    private void
    showToast(String text)
    {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    // Apply color for toolbar/action bar and other colored items
    private void
    applyThemeColors(int itemColor)
    {
        // -1 means take the primary text color of the toolbar theme; if that theme attribute is
        // unset, activeColor keeps its earlier value.
        if (itemColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                itemColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                activeColor = itemColor;
            }
        } else {
            activeColor = itemColor;
        }
        // inactiveColor defaults to activeColor and becomes the theme's secondary text color,
        // derived with activeColor, when a toolbar theme exists.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), activeColor);
        // Playback controls, title and times get the active color; the two indicators start
        // inactive and are recolored by their update methods.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(activeColor);
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(activeColor);
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(activeColor);
    }

    /**
     * Checks run in order: mounted storage, a playlist, a valid index, not a live stream, and for
     * ringtones telephony; each failure shows its own toast. On success SetRingtoneService gets
     * the item, the asset folder and the RingtoneManager type; SetRingtoneReceiver listens for its
     * result actions.
     */
    private void
    setTrackAsSound(int position, int soundType)
    {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);

                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)),
                                       Toast.LENGTH_LONG
                        ).show();
                    } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.solrorix.tilawahbelajar.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.solrorix.tilawahbelajar.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                        intent.putExtra("com.solrorix.tilawahbelajar.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Post toast if no external storage
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                                           getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private void
    setTotalTime(String text)
    {
        // The view is looked up on first use and then cached.
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Makes index current in the activity's playlist, gives that playlist to the service and sends
     * a play intent with the index. The item is read through the adapter only to check that the
     * row exists. When the service is not bound yet, the same play intent also binds it; otherwise
     * the controls refresh at once.
     */
    private void
    playTrackAt(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        // The adapter must be an AudioListAdapter, which is what refreshPlaylistView installs.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem playingItem = (adapter != null) ? adapter.getItem(index) : null;

        if (playingItem != null && audioService != null) {
            Intent intent = null;
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setStopAfterTrack(false);
            intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
            intent.putExtra("com.solrorix.tilawahbelajar.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes setTrackTitle look it up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void
    setCurrentTime(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    static private String
    getEventName()
    {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private String
    getSoundTypeLabel(int soundType)
    {
        // Only the three RingtoneManager types have labels; any other value throws
        // IllegalArgumentException.
        int id;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: {
                id = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                id = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                id = R.string.alarm_sound;
                break;
            }
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(id);
    }

    private void
    setTrackTitle(String text)
    {
        // statusText is updated first so it stays right even while the title view is not found.
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    // Ask the playlist manager to expand the playlist from the track resources
    private void
    expandPlaylist()
    {
        // Gives the manager an empty automatic playlist with the stored modes, plus the ids of the
        // four track arrays, a file name and a save flag. PLAYLIST_EXPANDED, or an ERROR with
        // status ERROR_EXPANDING, stops the spinner started here.
        Intent intent = new Intent("com.solrorix.tilawahbelajar.Audio559093.PlaylistManager.action.EXPAND", null,
                                   getApplicationContext(), Audio559093_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.objectId = "Audio559093/playlist_0";
        builder.creationMode = Playlist.PlaylistCreationMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.uniqueId = getClass().getName();
        // The manager's static current playlist is set before startService.
        Audio559093_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.solrorix.tilawahbelajar.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio559093_track_files);
        intent.putExtra("com.solrorix.tilawahbelajar.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio559093_track_titles);
        intent.putExtra("com.solrorix.tilawahbelajar.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio559093_track_descriptions);
        intent.putExtra("com.solrorix.tilawahbelajar.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio559093_track_types);
        intent.putExtra("com.solrorix.tilawahbelajar.PlaylistManager.extra.FILENAME", "Audio559093_playlist.json");
        intent.putExtra("com.solrorix.tilawahbelajar.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The first call creates the adapter with this activity as click and context menu listener;
     * later calls swap in the current playlist. It then scrolls to the saved row and handles auto
     * play.
     */
    private void
    refreshPlaylistView()
    {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                                                         R.layout.audio_list_row_audio559093));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // An explicit track wins over autoPlayPending. Playback starts only when the service
            // is stopped, or paused on another list, because && binds tighter than ||. Example:
            // autoPlayTrack 4 with the service paused on this same list plays nothing, and 4 is
            // still dropped.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
            } else {
                // Without a pending auto play the method returns here and leaves the flag
                // unchanged.
                if (!autoPlayPending)
                    return;
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrackAt(0);
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences
    getAudioPreferences()
    {
        // Shuffle and repeat modes are stored in this fixed-name private file.
        return getSharedPreferences("com.solrorix.tilawahbelajar.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode
    getRepeatMode()
    {
        // getStoredRepeatMode returns null only when no preferences object exists, so otherwise
        // the stored value, OFF by default, wins over the playlist and the service.
        Playlist.RepeatMode mode = getStoredRepeatMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private Playlist.ShuffleMode
    getShuffleMode()
    {
        Playlist.ShuffleMode mode = getStoredShuffleMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private Playlist.RepeatMode
    getStoredRepeatMode()
    {
        // A missing key gives OFF; a stored name that is not a RepeatMode constant makes valueOf
        // throw.
        SharedPreferences preferences = getAudioPreferences();
        return (preferences != null) ?
               Playlist.RepeatMode.valueOf(preferences.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) :
               null;
    }

    private Playlist.ShuffleMode
    getStoredShuffleMode()
    {
        // A missing key gives SEQUENTIAL; a stored name that is not a ShuffleMode constant makes
        // valueOf throw.
        SharedPreferences preferences = getAudioPreferences();
        return (preferences != null) ?
               Playlist.ShuffleMode.valueOf(preferences.getString(KEY_PLAYLIST_MODE,
                                                                  Playlist.ShuffleMode.SEQUENTIAL.name())) :
               null;
    }

    private void
    restoreListPosition()
    {
        // Uses this activity's own preference file, and row 0 when nothing was saved.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Stores the first fully visible row in this activity's own preferences, separate from the
     * mode preferences, or 0 when findFirstCompletelyVisibleItemPosition returns NO_POSITION.
     * restoreListPosition scrolls back to it.
     */
    private void
    saveListPosition()
    {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION)
                position = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    // The playlist's player state name and current index are stored beside the
                    // row.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void
    resetProgressDisplay()
    {
        // The seek bar is looked up again when onStop has dropped it.
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    private boolean
    isPlayingThisPlaylist()
    {
        // Needs both objects; isSamePlaylist decides whether the service's list is this one, even
        // when it is another object.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean
    canWriteSettings()
    {
        // Before Android M apps need no special grant to write system settings, so the check
        // passes there.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    private boolean
    hasTelephony()
    {
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
        // without.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void
    startTimeBlink()
    {
        if (timeBlinker != null)
            timeBlinker.start();
    }

    private static boolean
    isExternalStorageMounted()
    {
        // Only MEDIA_MOUNTED passes; read-only or absent storage does not.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * progressWhenReady is true only while a start is pending because the menu item does not exist
     * yet. Once the item exists, the flag drops to false.
     */
    private void
    startRefreshAnimation()
    {
        // expandActionView shows the refresh item's action view in its place.
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // Menu item not created yet; start when it is
            pending = true;
        }
        progressWhenReady = pending;
    }

    private void
    stopRefreshAnimation()
    {
        // Also drops any pending start, so a later onCreateOptionsMenu does not start the spinner.
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressWhenReady = false;
    }

    /**
     * Only the write-settings result is handled here. If access is now granted and a request is
     * pending, it continues into the storage permission step; otherwise the pending request is
     * dropped. Every result also reaches the superclass.
     */
    @Override
    public void
    onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1)
                    setMediaWithPermission(pendingPermissionType, pendingTrackIndex);
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void
    onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Routes the music control buttons: play, pause and stop go to the service as intents,
     * previous and next go to the service or move the local index, and the indicators change
     * modes.
     */
    @Override
    public void
    onClick(View view)
    {
        int itemId;
        if (view == null)
            return;
        itemId = view.getId();
        if (itemId == R.id.play) {
            // Play gives the service this list and its current index, or 0 without a list.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                intent.putExtra("com.solrorix.tilawahbelajar.extra.TRACK_INDEX",
                                (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.solrorix.tilawahbelajar.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (itemId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (itemId == R.id.prev) {
            // With this list in the service, previous and next are sent to it; otherwise only the
            // activity's playlist index moves and the list redraws, with nothing played.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getActionPrevious(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (itemId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getActionNext(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (itemId == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast either way.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (itemId == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, e.g. two taps from OFF
            // reach ALL_TRACKS.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
            }
        }
    }

    /**
     * Sets up controls and the list, restores saved fields, reads the AutoPlayTrack extra, then
     * picks how the playlist appears: loaded by the manager when expandable, built from the
     * resource arrays at once when not, or left to a load already under way. Service binding
     * happens later in onStart.
     */
    @Override
    public void
    onCreate(Bundle savedInstanceState)
    {
        Intent intent;

        super.onCreate(savedInstanceState);

        // Must be set before onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio559093_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            // If inflation yields no view the stub is hidden.
            View v = stub.inflate();
            if (v == null)
                stub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton buttonView = (ImageButton) findViewById(R.id.prev);
        if (buttonView != null)
            buttonView.setOnClickListener(this);
        buttonView = (ImageButton) findViewById(R.id.next);
        if (buttonView != null)
            buttonView.setOnClickListener(this);
        buttonView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (buttonView != null)
            buttonView.setOnClickListener(this);
        buttonView = (ImageButton) findViewById(R.id.indicator_repeat);
        if (buttonView != null)
            buttonView.setOnClickListener(this);

        // Initialize track view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not change the list's own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean gettingTrackInfo = false;

        // Get theme
        if (themeId == -1)
            themeId = AppResources.getThemeId(this);

        // If saved instance state, restore previous state
        if (savedInstanceState != null) {
            // Info dialog fields, status text and menu flags come back from the saved bundle.
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            pendingTrackItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            // A saved pendingTrackItem means info was being fetched when the activity went away.
            gettingTrackInfo = (pendingTrackItem != null);
            trackInfoTitle = savedInstanceState.getString(KEY_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS);
            if (statusText != null)
                setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(KEY_IS_EXPANDABLE);
        }

        // Get auto play track
        intent = getIntent();
        if (intent != null) {
            // -1 means no auto play track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is already loading, no new load or build is started; the spinner is
        // shown only if it is expanding.
        if (!Audio559093_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Audio559093_track_types,
                                                       R.array.Audio559093_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load playlist and expand if necessary
                long maxAge = (showingTrackInfo || gettingTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS;
                // maxAge is 0 while a track info dialog was showing or being fetched, else one
                // day, 86,400,000 ms.
                loadPlaylist(maxAge);
            } else {
                // A list that cannot be expanded is built from the four resource arrays here and
                // shown without the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.objectId = "Audio559093/playlist_0";
                builder = builder.addTracks(this, R.array.Audio559093_track_files,
                                                R.array.Audio559093_track_titles,
                                                R.array.Audio559093_track_descriptions,
                                                R.array.Audio559093_track_types);
                builder.creationMode = Playlist.PlaylistCreationMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.uniqueId = getClass().getName();
                playlist = builder.build();

                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start the flags are computed; after recreation the restored values
                // are kept.
                playlistExpandable = Playlist.isExpandable(this,
                                                           R.array.Audio559093_track_types,
                                                           R.array.Audio559093_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Playlist is expanding, show animation
            if (Audio559093_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Apply default color
        applyThemeColors(-1);
    }

    /**
     * Builds dialog 2, the track info view with an OK button, and dialog 3, an indeterminate
     * progress dialog. Leaving dialog 2 by OK or back clears showingTrackInfo; cancelling dialog 3
     * cancels any running task and removes the dialog so it is rebuilt next time.
     */
    @Override
    protected Dialog
    onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void
                        onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void
                        onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case 3: {
                ProgressDialog progDlg = new ProgressDialog(this);
                dialog = progDlg;
                progDlg.setMessage(getString(R.string.getting_track_info));
                progDlg.setIndeterminate(true);
                progDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void
                    onCancel(DialogInterface dialogInterface)
                    {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean
    onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced to show as an icon on the toolbar.
        if (shareMenuEnabledFlag) {
            // Show "Share..." menu item as an icon
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Only when refresh is needed is its item kept and remembered; a spinner requested before
        // the menu existed starts now.
        if (needRefreshAction) {
            // Remember refresh menu item and start pending progress indicator
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void
    onDelayedAdLoad()
    {
        // The ad is loaded again into the same layout onCreate used.
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);
    }

    @Override
    public void
    onDestroy()
    {
        // Cancels any info task and drops the service reference; unbinding already happened in
        // onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;

        // Reset service reference
        audioService = null;

        super.onDestroy();
    }

    /**
     * Returns true for handled items; isOk stays false for the shuffle items, so those are also
     * passed to the superclass.
     */
    @Override
    public boolean
    onOptionsItemSelected(MenuItem item)
    {
        boolean isOk = false;

        switch (item.getItemId()) {

            case R.id.stop:
                // Stop playback.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    startService(intent);
                }
                isOk = true;
                break;
            // The scroll row is saved before expanding so the list can return to it.
            case R.id.refresh:
                // Reload playlist
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                isOk = true;
                break;
            case R.id.share: {
                // Share current track
                String buf = "";
                // A prepared service supplies its now-playing text, skipped when it is no_track,
                // plus the web address of its current item; otherwise the playlist's current item
                // is described. Example: now-playing "Song" and a web item at u give listening_to
                // with "Song" followed by " u".
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                        buf = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isWebUrl()) {
                        if (buf.length() > 0)
                            buf += " ";
                        buf += track.path;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    buf = describeTrack(playlist.getCurrentItem());
                }
                String shareText;
                // Without any text the app name is shared, so the intent always carries text.
                if (buf.length() == 0)
                    shareText = getString(R.string.listening_to, AppResources.getAppName(this, themeId));
                else
                    shareText = buf;
                // Send shareText as an EXTRA.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                isOk = true;
                break;
            }
            case R.id.goto_current_track:
                // Always shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isOk = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat items need a playlist; without one they fall through to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isOk = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isOk = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isOk = true;
                }
                break;
        }

        return (isOk) ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public void
    onPause()
    {
        // The row is saved on every pause so a later onCreate can scroll back.
        super.onPause();

        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Dialog 2 fills the title, artist, album, year, shoutcast and description sections; the title
     * falls back to track_has_no_title, and each other section hides its heading, line and text
     * when empty. Dialog 3 starts the fetch.
     */
    @Override
    protected void
    onPrepareDialog(int id, Dialog dialog)
    {
        // Set track info
        super.onPrepareDialog(id, dialog);
        String buf;

        switch (id) {
            case 2:
                // Filled only while showingTrackInfo is set and the view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        buf = trackInfoTitle;
                        if (buf == null || buf.length() == 0)
                            buf = getString(R.string.track_has_no_title);
                        titleText.setText(buf);
                    }
                    View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistLabel != null)
                            artistLabel.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistLabel != null)
                            artistLabel.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }
                    View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumLabel != null)
                            albumLabel.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumLabel != null)
                            albumLabel.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }
                    View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearLabel != null)
                            yearLabel.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearLabel != null)
                            yearLabel.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }
                    View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastLabel != null)
                            shoutcastLabel.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastLabel != null)
                            shoutcastLabel.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }
                    View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionLabel != null)
                            descriptionLabel.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text is laid out and
                            // the saved offset applies to the final height.
                            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null)
                                sv.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    } else {
                        if (descriptionLabel != null)
                            descriptionLabel.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            // Starts the fetch for pendingTrackItem while the progress dialog is up. A live stream
            // uses StreamInfoTask, unless isDifferentFromLastHtml returns false for its URL;
            // then empty metadata is shown at once. Assets are read from the asset folder, and
            // other items go through RemoteTrackInfoTask. Every path ends in dialog 2 or a toast.
            case 3: {
                // Every branch below either starts a task, shows dialog 2 at once, or posts
                // removal of dialog 3 with a toast.
                final AudioItem item = pendingTrackItem;

                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        if (isDifferentFromLastHtml(item.path)) {
                            pendingTrackItem = item;
                            StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {
                                @Override
                                public void
                                onStreamInfo(StreamMetadata info)
                                {
                                    // A result counts only when it is neither null nor empty().
                                    // Then lastBadHtml is cleared; a failure keeps the stream's
                                    // address in it (onError, called first).
                                    boolean isOk = (info != null && info != StreamMetadata.empty());
                                    if (isOk)
                                        lastBadHtml = null;
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void
                                onError(String badHtml, int retriesRemaining)
                                {
                                    lastBadHtml = badHtml;
                                }
                            };
                            // The task is kept in infoTask so cancelling the progress dialog can
                            // stop it.
                            StreamInfoTask task = new StreamInfoTask(listener);
                            infoTask = task;
                            task.execute(new String[]{item.path});
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        OnTrackInfoResponse listener = new OnTrackInfoResponse() {
                            @Override
                            public void
                            onTrackInfo(AudioItem infoItem, String title, String artist, String album,
                                        String year, String description)
                            {
                                // Called on the main thread: fills the fields from the file's tags.
                                infoTask = null;
                                pendingTrackItem = null;
                                removeDialog(3);
                                // A file that could not be read at all shows the item's title.
                                trackInfoTitle = title != null ? title : item.title;
                                trackInfoArtist = artist;
                                trackInfoAlbum = album;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };
                        // Asset items are read from a descriptor opened here; an IOException
                        // closes the progress dialog and shows the path as a toast.
                        if (item.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(item, listener);
                            infoTask = task;
                            try {
                                String fileName = item.path;
                                String folder = playlist.assetFolder;
                                // Asset path example: folder "audio" and path "a.mp3" give
                                // "audio/a.mp3". A null or empty folder uses the path as it is.
                                if (folder != null && !"".equals(folder))
                                    fileName = folder + "/" + fileName;
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingTrackItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);
                                            showToast(item.path);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(item, listener);
                            infoTask = task;
                            task.execute(new String[]{item.path});
                        }
                    }
                } else {
                    // Without an item the progress dialog is closed with an error toast.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                                showToast(getString(R.string.error_could_not_get_selected_item));
                            }
                        });
                    }
                }
                break;
            }
        }
    }


    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is prepared.
     */
    @Override
    public boolean
    onPrepareOptionsMenu(Menu menu)
    {
        // Update shuffle mode menu item
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu submenu = shuffleModeItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        // Update repeat mode menu item
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu submenu = repeatModeItem.getSubMenu();
            if (submenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = submenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean
    isParentReachable()
    {
        return parentChecker.check(this, "material");
    }

    @Override
    public String[]
    getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean
    isDetailActivity()
    {
        return false;
    }

    /**
     * The request code is the sound type from setMediaWithPermission, 1 to 3; a grant sets the
     * track at pendingTrackIndex, a denial does nothing. The pending fields are cleared for every
     * code, including ones passed to the superclass.
     */
    @Override
    public void
    onRequestPermissionsResult(int requestCode,
                               String permissions[],
                               int[] grantResults)
    {
        switch (requestCode) {
            case RINGTONE:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case NOTIFICATION_SOUND:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case ALARM_SOUND:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only for expandable lists: manager status EXPANDED expands again, SAVED reloads with a
     * one-day limit, and any other status leaves the list.
     */
    @Override
    protected void
    onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            // Event handling depends on playlist's status
            PlaylistStatus status = Audio559093_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Expand list
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload playlist
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }

        }
    }

    @Override
    protected void
    onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // Bundle was previously handled in onCreate()
    }

    @Override
    public void
    onResume()
    {
        super.onResume();
    }

    @Override
    public Object
    onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is retaining state; onPause clears it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void
    onSaveInstanceState(Bundle state)
    {
        // The pending item is saved only while info is being fetched, and the scroll offset only
        // while dialog 2 is showing, read from its live view; otherwise onCreate reads the default
        // 0.
        super.onSaveInstanceState(state);

        if (pendingTrackItem != null)
            state.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackItem);
        state.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        state.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                state.putInt(KEY_SCROLL_Y, trackInfoScrollY);
            }
        }
        state.putString(KEY_TITLE, trackInfoTitle);
        state.putString(KEY_ALBUM, trackInfoAlbum);
        state.putString(KEY_ARTIST, trackInfoArtist);
        state.putString(KEY_YEAR, trackInfoYear);
        state.putString(KEY_SHOUTCAST, trackInfoShoutcast);
        state.putString(KEY_DESCRIPTION, trackInfoDescription);
        // progressWhenReady means a spinner is still waiting for its menu item.
        state.putBoolean(KEY_START_PROGRESS, progressWhenReady);
        state.putBoolean(KEY_NEED_REFRESH, needRefreshAction);
        state.putBoolean(KEY_IS_EXPANDABLE, playlistExpandable);
        state.putString(KEY_STATUS, statusText);
    }

    /**
     * Reads the player type, binds the audio service once, starts and binds the cache service,
     * registers three receivers, then refreshes the controls from whatever service is known so
     * far.
     */
    @Override
    public void
    onStart()
    {
        super.onStart();

        // Bind to audio service if not already bound. Bind will create service if necessary
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding is skipped while a bind is under way or done, so repeated starts do not stack
        // connections.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent =
                new Intent("com.solrorix.tilawahbelajar.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.solrorix.tilawahbelajar.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so downloads go on after onStop unbinds.
        Intent cacheIntent = new Intent("com.solrorix.tilawahbelajar.AudioCache.action.START", null, this, AudioCacheService.class);
        startService(cacheIntent);
        cacheBound = bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);

        // Register AudioService receiver
        if (audioReceiver == null) {
            // Each filter lists the actions its receiver handles, plus CATEGORY_DEFAULT.
            IntentFilter intentFilter = new
                IntentFilter("com.solrorix.tilawahbelajar.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.solrorix.tilawahbelajar.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.solrorix.tilawahbelajar.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.solrorix.tilawahbelajar.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.solrorix.tilawahbelajar.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        // Register SetRingtoneService receiver
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new
                IntentFilter("com.solrorix.tilawahbelajar.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.solrorix.tilawahbelajar.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Register playlist manager receiver

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.solrorix.tilawahbelajar.Audio559093.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.solrorix.tilawahbelajar.Audio559093.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.solrorix.tilawahbelajar.Audio559093.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.solrorix.tilawahbelajar.Audio559093.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.solrorix.tilawahbelajar.Audio559093.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Before the connection arrives audioService may be null, which shows the no_track state.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is busy with it, cancels the sync task, unbinds
     * both services, unregisters the receivers and stops the spinner.
     */
    @Override
    public void
    onStop()
    {
        super.onStop();

        // If playlist was loaded or expanded, re-save it to update the save date.
        if (playlistExpandable && !Audio559093_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // Cancelling makes the task's loops stop and its onPostExecute skip the redraw.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbind audio service if bound or still binding
        if (serviceBound || serviceBinding) {
            // Unbinding while still binding also ends the pending connection, so
            // onServiceConnected does not run for it.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unhook broadcast receivers
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are dropped so they are looked up again when the activity returns.
        trackTitleView = null;
        seekBar = null;

        // Stop refresh animation
        stopRefreshAnimation();
    }

    @Override
    protected void
    onToolbarSwatchReady(int toolbarColor, int itemColor)
    {
        // -1 means no toolbar color, and the music strip background is left as it is. The item
        // color always goes to applyThemeColors, where -1 again means using the theme
        // attribute.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicLayout != null)
                musicLayout.setBackgroundColor(this.toolbarColor);
        }
        applyThemeColors(itemColor);
    }

    @Override
    protected boolean
    isToolbarEnabled()
    {
        return true;
    }

    /**
     * Reconciles the cache service's record for each track with the files on storage and with what
     * the audio service is playing, off the main thread, and redraws the list when anything
     * changed. activity must be set before execute, as cacheConnection does.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio559093 activity;

        private boolean
        fileExists(String remoteUrl)
        {
            // A track counts as downloaded when the cache service maps its remote URL to a local
            // path that exists; no cache service or an empty URL gives false.
            if (activity.cacheService != null &&
                remoteUrl != null && remoteUrl.length() > 0) {
                String path = activity.cacheService.getFilePath(remoteUrl);
                File file = new File(path);
                return file.exists();
            }
            return false;
        }

        @Override
        protected final Object
        doInBackground(Object[] params)
        {
            boolean updateStatus = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // When storage is not available, no file counts as present, so every kept item loses
                // keep and every DOWNLOADED item drops to NONE.
                boolean storageAvailable = CacheUtils.isStorageAvailable();
                // Queued tracks are started only when downloading is currently allowed.
                boolean autoDownload = CacheUtils.isDownloadingAllowed();

                if (activity.audioService != null) {
                    // currentItem is AudioItem.empty() when the service plays another list, so no
                    // track here matches as current.
                    boolean isCurrent = (activity.playlist.isSamePlaylist(activity.audioService.getPlaylist()));
                    AudioItem currentItem = isCurrent ?
                                            activity.audioService.getCurrentItem() :
                                            AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.path;
                            boolean currentTrack = item.isSame(currentItem);

                            // Update flags for items in cache; for non-current tracks, adjust state.
                            if (activity.cacheService.hasItem(key)) {
                                // A kept item whose file is gone loses keep; a DOWNLOADED item
                                // that is not kept becomes kept if its file exists, or NONE if
                                // not. Unavailable storage counts as no file.
                                boolean isDownloaded = false;
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                if (cacheItem.keep) {
                                    if (storageAvailable && fileExists(cacheItem.remoteUrl))
                                        isDownloaded = true;
                                    if (!isDownloaded) {
                                        activity.cacheService.setKeep(key, false);
                                        updateStatus = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && fileExists(cacheItem.remoteUrl))
                                        isDownloaded = true;
                                    if (isDownloaded)
                                        activity.cacheService.setKeep(key, true);
                                    else
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    updateStatus = true;
                                }

                                // state is read from cacheItem, the record fetched before the
                                // setKeep and setStatus calls above.
                                CacheItem.CacheState state = cacheItem.status;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.trackType.isLiveStream())
                                        activity.cacheService.download(item.path);
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                           state == CacheItem.CacheState.STREAMING) {
                                    // Reset incorrect playing/streaming items to stopped (play button)
                                    if (!isCurrent || !currentTrack) {
                                        // A PLAYING or STREAMING mark on any track that is not the
                                        // service's current one is set to STOPPED.
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                        updateStatus = true;
                                    }
                                }
                            }
                            // This step runs whether or not the cache had a record for the track;
                            // a current track that is neither playing nor paused keeps its status.
                            if (isCurrent && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                    updateStatus = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                    updateStatus = true;
                                }
                            }
                        }
                    }

                } else {
                    // Without an audio service only the keep and download checks run; playing
                    // states are left alone.
                    int count = activity.playlist.size();

                    // Check kept and downloaded items against the cached files
                    for (int i = 0; i < count; i++) {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.path;
                            if (activity.cacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                if (cacheItem.keep) {
                                    boolean isDownloaded = false;
                                    if (storageAvailable && fileExists(cacheItem.remoteUrl))
                                        isDownloaded = true;
                                    if (!isDownloaded) {
                                        activity.cacheService.setKeep(key, false);
                                        updateStatus = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isDownloaded = false;
                                    if (storageAvailable && fileExists(cacheItem.remoteUrl))
                                        isDownloaded = true;
                                    if (isDownloaded)
                                        activity.cacheService.setKeep(key, true);
                                    else
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    updateStatus = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed as a Boolean, which onPostExecute casts back.
            return updateStatus;
        }

        @Override
        protected final void
        onCancelled()
        {
        }

        @Override
        protected final void
        onPostExecute(Object result)
        {
            Boolean needUpdate = (Boolean) result;
            // A cancelled task never redraws.
            if (!isCancelled() && needUpdate && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Handles the audio service binding: stores the binder's service reference, refreshes the
     * controls, reconciles the playlists, then starts any auto play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void
        onServiceConnected(ComponentName className, IBinder service)
        {
            // Called when the connection with the service is established
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            // Set after audioService so updatePlaybackUi below sees the new service.
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist() &&
                audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                // A service with no tracks receives this list; a service holding the same playlist
                // gives its own object to the activity and adapter, so both share index and state.
                // A service on another list keeps it.
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setStopAfterTrack(false);
                } else {
                    if (playlist.isSamePlaylist(p)) {
                        playlist = p;
                        audioService.retryCount = 0;
                        audioService.setStopAfterTrack(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(p);
                    }
                }
                // Auto play runs here when the service connects after the playlist exists;
                // refreshPlaylistView covers the other order.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void
        onServiceDisconnected(ComponentName className)
        {
            // Only the bound flag changes; audioService keeps its last value.
            serviceBound = false;
        }
    };

    /**
     * On connect, selects the cache file, merges in the file named in mergeAndDelete, and starts
     * one CacheSyncTask per connection.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void
        onServiceConnected(ComponentName className, IBinder service)
        {
            // Called when the connection with the service is established
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio559093_cache.dat");
            syncTask = new CacheSyncTask();
            syncTask.activity = Audio559093.this;
            syncTask.execute();
        }

        @Override
        public void
        onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheStatusHandler = null;
        }
    };

    @Override
    protected String
    getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio559093_activity_title);
    }

    @Override
    protected String
    getActivityTypeForAnalytics()
    {
        return "Audio";
    }


    @Override
    protected boolean
    getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void
    setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Looks up the seek bar afresh each time. With this playlist in the service it enables the
     * bar, sets range, title, times and listener and picks the play or pause button; otherwise it
     * disables the bar and shows the no_track state with 0:00 times.
     */
    private void
    updatePlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // Set title
                    if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                        // The service's text replaces the title only when none is recorded or the
                        // title is no_track, so a shown error or title is kept.
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // Set progress
                    int pos = audioService.getCurrentPosition();
                    // -1 from getCurrentPosition or getDuration shows 0:00.
                    String buf;
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        buf = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        buf = "0:00";
                    }
                    setCurrentTime(buf);
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        buf = TimeFormatter.format(duration);
                    else
                        buf = "0:00";
                    setTotalTime(buf);
                    if (audioService.isPlaying()) {
                        // Schedules progressRunnable one second later; it reschedules itself while
                        // playing.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Set change listener
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    // Only user drags seek, and only while the service holds this list; the time
                    // text follows the thumb either way.
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void
                    onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void
                    onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                });
                // Set button play/pause state
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // No service or not playing this playlist, disable seekbar
                seekBar.setEnabled(false);
                // The list is redrawn so rows drop any playing marks.
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    // Save playlist as current playlist
    private void
    savePlaylist()
    {
        // Passes the list through the manager's static current playlist, then starts the save;
        // onStop and the load handler call it.
        String filename = "Audio559093_playlist.json";

        Intent intent = new Intent("com.solrorix.tilawahbelajar.Audio559093.PlaylistManager.action.SAVE", null,
                                   this, Audio559093_PlaylistManager.class);
        intent.putExtra("com.solrorix.tilawahbelajar.PlaylistManager.extra.FILENAME", filename);
        Audio559093_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void
    stopTimeBlink()
    {
        // The blinker is left running when the current time view was never found.
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs every 1000 ms while the service plays, moving the bar and time to the service position;
     * once playback stops or the seek bar is dropped it stops rescheduling.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };
}
