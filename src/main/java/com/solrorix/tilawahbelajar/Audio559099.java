/*
 * Shows one playlist of audio tracks in a list under a player bar, while playback runs in
 * AudioService and downloads in AudioCacheService, both bound in onStart and unbound in onStop.
 * The playlist is built directly from the Audio559099 resource arrays or, when it is expandable,
 * loaded or expanded by Audio559099_PlaylistManager, whose results come back as local broadcasts.
 * Service broadcasts drive the seek bar, times, title and play/pause buttons, and CacheSyncTask
 * reconciles cache records with files on disk. A per-track context menu sets sounds through a
 * two-step permission chain, shares, downloads, controls playback and opens track info dialogs.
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
import android.support.v7.app.AlertDialog;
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

/**
 * The activity is its own listener three times over. It takes clicks for the player bar buttons,
 * and refreshTrackList hands it to AudioListAdapter as both the row click listener and the context
 * menu builder, so row taps reach onItemClick and long presses reach onCreateItemContextMenu.
 */
public class Audio559099 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    // internal state
    int themeId = -1;
    /**
     * Holds the toolbar swatch only after onToolbarSwatchReady receives a real value. It keeps its
     * default of 0 when the swatch arrives as -1, which means "no swatch".
     */
    private int toolbarSwatchColor;
    /**
     * The codes are 1 ringtone, 2 notification and 3 alarm. These match the context menu group IDs
     * and the permission request codes, and -1 means nothing is pending.
     */
    private int pendingSoundType = -1;    // type of sound user wants to set, pending write settings permission
    /**
     * Set together with pendingSoundType and cleared together with it. Every path that ends the
     * permission flow resets both to -1, whether it succeeds, is refused or is cancelled.
     */
    private int pendingTrackIndex = -1;    // index of track user wants as sound, pending write settings permission
    /**
     * serviceBound becomes true only in onServiceConnected. serviceBindPending is raised before
     * bindService is called, so a second onStart or playTrack does not bind again while a
     * connection is still on its way. onStop unbinds if either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    /**
     * These feature switches start out true. Each one gates both the entry built in
     * onCreateItemContextMenu and its handling in onContextItemSelected, so turning one off hides
     * the entry and also ignores a stale selection of it.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Mirrors the text last put in the title slot. It is compared with the no_track string to
     * decide whether a later broadcast may overwrite or blank the title, and it is saved in the
     * instance state so onCreate can restore it.
     */
    private String statusText;
    /**
     * Flipped on each blinker tick after it has been applied. Starting from false, the first tick
     * hides the current time and the second tick shows it again.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created when the activity is constructed, so it posts to the main thread. Track info
     * callbacks that may arrive from a background task use it to touch dialogs.
     */
    final Handler mainHandler = new Handler();
    // information about track user wants to view track info for
    AudioItem pendingTrackItem;
    // view for the track info dialog
    private View trackInfoView;
    // track info fields
    String trackInfoTitle;
    // shoutcast
    String trackInfoShoutcast;
    /**
     * The track info strings are written by showTrackInfo (and by the metadata listener), read by
     * onPrepareDialog for dialog 2, and carried across recreation through the instance state
     * bundle.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog. It is captured in onSaveInstanceState and
     * reapplied after layout in onPrepareDialog, and showTrackInfo resets it to 0 for each new
     * result.
     */
    int trackInfoScrollY;
    // track info async task
    TrackInfoTask trackInfoTask;
    // stream for which no metadata could be retrieved
    volatile String lastBadHtml;
    // type of player to use for playback
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True from the moment dialog 2 is requested until it is dismissed with OK or cancelled. While
     * it is true, onCreate asks the manager for the saved playlist at any age.
     */
    boolean showingTrackInfo;
    private static boolean firstRun = true;
    // audio service and the playlist shown by this activity
    private AudioService audioService;
    /**
     * It can be replaced by the service's own Playlist object in onServiceConnected, and by the
     * manager's copy in PlaylistManagerReceiver. For that reason, code reads the field fresh each
     * time instead of caching it.
     */
    private Playlist playlist;
    // broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is created and registered in onStart only while the field is null, and
     * unregistered and nulled in onStop. This keeps registrations paired one to one with visible
     * sessions.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A single reused Toast. A new message replaces the text of the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    // theme colors
    private int primaryColor = 0xdfffffff;
    /**
     * The default stands until applyThemeColors derives a secondary shade from the toolbar theme.
     * The shuffle and repeat icons use this color to look inactive.
     */
    private int secondaryColor = 0xdfffffff;
    /**
     * Read once in onCreate from the default display. It stays -1 when no display is returned.
     */
    private int displayRotation = -1;
    // auto-play track after the playlist is ready
    private int autoPlayTrack = -1;
    /**
     * Requests that track 0 be played once both the playlist and the service are ready. onCreate
     * clears it, so only an explicit AutoPlayTrack index starts playback from there.
     * refreshTrackList or onServiceConnected consumes it, whichever runs first with both present.
     */
    private boolean autoPlayPending;
    // for playlist management
    private boolean retainingInstance;
    /**
     * True when the resource arrays hold tracks that Playlist.isExpandable reports as needing
     * expansion. The playlist then comes from the manager service and is saved again in onStop,
     * instead of being built in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Holds the refresh action only while the menu keeps it. It is null before the menu exists or
     * when no refresh is needed, and in that case startRefreshAnimation records a deferred start
     * instead.
     */
    private MenuItem refreshMenuItem;
    // ready to perform progress spinner animation when refresh menu action view is ready
    private boolean progressWhenReady;
    // need refresh button
    private boolean needRefreshAction;
    // caching service
    private CacheManager cacheServiceHolder;
    /**
     * Set from bindService's return value in onStart, and again in onServiceConnected. onStop
     * unbinds only when it is true.
     */
    private boolean cacheServiceBound;
    /**
     * Null until cacheServiceConnection fires. Every caller checks for null and falls back to
     * sending an intent to AudioCacheService, or skips the step, when no binding exists yet.
     */
    private AudioCacheService audioCacheService;
    /**
     * The running reconciliation task. It is created on each cache service connection and
     * cancelled in onStop, so at most one is kept per start/stop cycle.
     */
    private CacheSyncTask cacheSyncTask;
    // for time blinking when paused
    private Blinker progressBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Each run flips the visibility of the current time so it flashes while playback is
            // paused. stopTimeBlink forces the view visible again but leaves the toggle flag where
            // it is.
            if (currentTimeView != null) {
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    @Override
    protected void setContentView() {
        // The layout must contain the music_controls stub and the recycler list, because onCreate
        // looks both up right after the base class applies this view.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        // Tells the base activity that this is a list screen rather than a detail screen.
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Also called after play actions alongside getEventName, with the results discarded.
        return getString(R.string.Audio559099_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // The activity type string reported for analytics.
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // Reports that this activity does not handle a custom window color itself.
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int itemColor) {
        // A swatch of -1 leaves the control bar background untouched. The item color is still
        // applied in every case, so icons and text follow the theme even without a swatch.
        if (toolbarSwatchColor != -1) {
            this.toolbarSwatchColor = toolbarSwatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarSwatchColor);
            }
        }

        applyThemeColors(itemColor);
    }

    /**
     * Derives the two colors the player bar uses. With itemColor -1, primaryColor comes from the
     * toolbar theme's primary text color; if that theme attribute does not resolve, primaryColor
     * keeps its previous value. secondaryColor starts equal to primary and is replaced by the
     * theme's secondary text color when possible. Buttons, title and times get the primary color,
     * while the shuffle and repeat indicators get the secondary one until updateShuffleIcon or
     * updateRepeatIcon recolor an active mode.
     */
    private void applyThemeColors(int itemColor) {
        // update colors
        if (itemColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                this.primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
            }
        } else {
            this.primaryColor = itemColor;
        }

        // Primary serves as the fallback, so secondary is never left at its default once this
        // method runs.
        this.secondaryColor = primaryColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId), primaryColor);
        }

        // update colors associated with updateable parts of UI
        ImageView playView = (ImageView) findViewById(com.solrorix.tilawahbelajar.R.id.play);
        // Every view lookup is null-checked, because the controls come from a stub that may not
        // have been inflated.
        if (playView != null) playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView) findViewById(com.solrorix.tilawahbelajar.R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView titleLabel = (TextView) findViewById(com.solrorix.tilawahbelajar.R.id.track_title);
        if (titleLabel != null) titleLabel.setTextColor(primaryColor);
        TextView timeLabel = (TextView) findViewById(com.solrorix.tilawahbelajar.R.id.time_current);
        if (timeLabel != null) timeLabel.setTextColor(primaryColor);
        ImageView prevButton = (ImageView) findViewById(com.solrorix.tilawahbelajar.R.id.prev);
        if (prevButton != null)
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView nextButton = (ImageView) findViewById(com.solrorix.tilawahbelajar.R.id.next);
        if (nextButton != null)
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleButton = (ImageView) findViewById(com.solrorix.tilawahbelajar.R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatButton = (ImageView) findViewById(com.solrorix.tilawahbelajar.R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        TextView totalTimeLabel = (TextView) findViewById(com.solrorix.tilawahbelajar.R.id.time_total);
        if (totalTimeLabel != null) totalTimeLabel.setTextColor(primaryColor);
    }

    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh the track list adapter.
     */
    private void refreshTrackList() {
        // Nothing can be done before onCreate has found the RecyclerView. After it has, this
        // method is called both on the direct-build path in onCreate and whenever the manager
        // delivers a playlist.
        if (trackList == null) {
            return;
        }

        // set up adapter
        if (trackList.getAdapter() == null) {
            // The first call creates the adapter with this activity as click and context menu
            // listener. Later calls only swap the playlist, so scrolling state and listeners
            // survive a reload.
            AudioListAdapter adapter = new AudioListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio559099);
            trackList.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // restore position of list
        restoreListPosition();

        // auto-play a requested track if nothing else of this playlist is playing
        if (playlist != null && audioService != null) {
            // An explicit index wins over the plain pending flag. Playback starts only if the
            // service is stopped, or paused on a different playlist, so a pause on this very
            // playlist keeps its position. Either way the request is cleared afterwards so it
            // fires once. For example, AutoPlayTrack=3 with the service stopped plays track 3; the
            // same value with this playlist paused plays nothing.
            if (autoPlayTrack >= 0) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }


    /**
     * Builds the context menu for the selected track.
     *
     * @param trackIndex index of the selected track.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // The group IDs added here (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info,
        // 11-19 cache and playback) are the action codes read in onContextItemSelected, and the
        // track index rides in the item ID. Track info is offered only when the item exists.
        if (playlist == null) {
            return;
        }

        // return if we couldn't get the selected list item
        if (!playlist.isValidIndex(trackIndex)) {
            return;
        }

        // Guarded by isValidIndex above, but getItem may still return null. The null branch then
        // falls back to a generic header and leaves out track info.
        AudioItem item = playlist.getItem(trackIndex);

        // menu header
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // track info
            menu.add(6, trackIndex, 0, com.solrorix.tilawahbelajar.R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(com.solrorix.tilawahbelajar.R.string.audio_context_menu_title);
        }

        // ringtone
        if (ringtoneEnabled && hasPhoneService()) {
            // set as ringtone
            menu.add(1, trackIndex, 0, com.solrorix.tilawahbelajar.R.string.audio_context_menu_ringtone);
        }

        // notification
        if (notificationEnabled) {
            // set as notification sound
            menu.add(2, trackIndex, 0, com.solrorix.tilawahbelajar.R.string.audio_context_menu_notification_sound);
        }

        // alarm
        if (alarmEnabled) {
            // set as alarm sound
            menu.add(3, trackIndex, 0, com.solrorix.tilawahbelajar.R.string.audio_context_menu_alarm_sound);
        }

        // share
        if (shareEnabled) {
            // share
            menu.add(4, trackIndex, 0, com.solrorix.tilawahbelajar.R.string.audio_context_menu_share);
        }

        // Remote, non-live tracks also get the cache and playback entries (groups 11-19), chosen
        // by the track's cache state and whether it is the service's current track.
        if (item != null && item.isRemote() && !item.trackType.isLiveStream()) {
            // Without a bound cache service an empty CacheItem is used, so the track shows as not
            // queued, not kept and without progress. The menu then offers play-and-download and
            // download.
            CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(item.path) : CacheItem.empty();
            boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(trackIndex);
            // The download entries exclude each other by cache state: queued or downloading offers
            // only cancel, a file not kept offers play-and-download plus download, and a kept file
            // offers neither but gets delete.
            if (cacheItem.status == CacheItem.CacheState.QUEUED || cacheItem.status == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
            } else if (!cacheItem.keep) {
                menu.add(11, trackIndex, 0, R.string.audio_context_menu_play_and_download);
                menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
            }
            // The playback entry depends on whether this row is the service's current track of
            // this playlist: pause while it plays, resume while it is paused, otherwise play. Stop
            // is added only when the current track is playing or paused.
            if (current && audioService.isPlaying()) {
                menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
            } else if (current && audioService.isPaused()) {
                menu.add(15, trackIndex, 0, R.string.audio_context_menu_resume);
            } else {
                menu.add(14, trackIndex, 0, R.string.audio_context_menu_play);
            }
            if (current && (audioService.isPlaying() || audioService.isPaused())) {
                menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
            }
            // Reset is offered only when a stored playback position above zero exists for this
            // track.
            if (cacheItem.progress > 0) {
                menu.add(18, trackIndex, 0, R.string.audio_context_menu_reset_progress);
            }
            if (cacheItem.keep) {
                menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // return early if no defined item ID
        int itemId = menuItem.getItemId();
        // Menu items without an ID carry no track index, so they are left to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        Intent intent = null;
        // The groups are the ones added by onCreateItemContextMenu. Unknown groups fall through to
        // the superclass.
        switch (menuItem.getGroupId()) {
            // set as ringtone
            case 1:
                // Writing a system sound needs two grants in order. First the system
                // write-settings permission, which goes through the settings screen and returns in
                // onActivityResult with code 50, then external storage, which is requested in
                // requestSoundPermission. Both steps reuse the group number as the sound type
                // code.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            // set as notification sound
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            // set as alarm sound
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            // share
            case 4:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            // The share text reads "listening to" plus title details. When the
                            // item has neither title nor path it is empty, and the app name is
                            // used instead.
                            String nowPlayingText = getNowPlayingText(item);
                            if (nowPlayingText.length() == 0) {
                                String appName = AppResources.getAppName(this, themeId);
                                nowPlayingText = getString(com.solrorix.tilawahbelajar.R.string.listening_to, appName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, com.solrorix.tilawahbelajar.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, com.solrorix.tilawahbelajar.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // play now
            case 11:
                // Play-now chains two services. The cache service downloads the track and then
                // fires startPlayingIntent, which starts AudioService with the PLAY action for
                // this index, playlist ID, manager prefix and title. A second pending intent that
                // reloads the saved playlist file rides inside it as an extra.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isRemote() && !item.trackType.isLiveStream()) {
                        // pass intent to play into download service
                        PendingIntent startPlayingIntent = null;
                        // generate unique ID so concurrent downloads don't clobber over each other
                        int requestCode = RequestCodeGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = item.title;
                        // play intent (sent by download service after requested track downloaded)
                        Intent serviceIntent = new Intent("com.solrorix.tilawahbelajar.audio.action.PLAY", null, this, AudioService.class);
                        serviceIntent.putExtra("com.solrorix.tilawahbelajar.extra.TRACK_INDEX", itemId);
                        serviceIntent.putExtra("com.solrorix.tilawahbelajar.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            serviceIntent.putExtra("com.solrorix.tilawahbelajar.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        String playlistManagerPrefix = Audio559099_PlaylistManager.getActionPrefix();
                        serviceIntent.putExtra("com.solrorix.tilawahbelajar.extra.PLAYLIST_MANAGER_PREFIX", playlistManagerPrefix);
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            serviceIntent.putExtra("com.solrorix.tilawahbelajar.extra.TITLE", trackTitle);
                        }

                        // load playlist intent (sent by download service after downloading and caching requested track)
                        Intent loadPlaylistIntent = Audio559099_PlaylistManager.createLoadIntent(this, "Audio559099_playlist.json");
                        // This gets its own fresh request code. If it shared a code with
                        // startPlayingIntent, PendingIntent matching could make the two pending
                        // intents collide.
                        PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this, RequestCodeGenerator.next(), loadPlaylistIntent, 0);
                        serviceIntent.putExtra("com.solrorix.tilawahbelajar.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);

                        // create pending intent to include so that intent to play gets fired afterwards
                        startPlayingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                        if (startPlayingIntent != null) {
                            // start download
                            if (audioCacheService != null) {
                                // A bound service takes the request directly; otherwise the same
                                // request travels to AudioCacheService as a DOWNLOAD intent with
                                // AUTOPLAY and the pending play intent as extras.
                                audioCacheService.enqueueDownload(item.path, false, true, startPlayingIntent);
                            } else {
                                intent = new Intent("com.solrorix.tilawahbelajar.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.solrorix.tilawahbelajar.extra.FROM_URI", item.path);
                                intent.putExtra("com.solrorix.tilawahbelajar.extra.AUTOPLAY", true);
                                intent.putExtra("com.solrorix.tilawahbelajar.extra.AUTOPLAY_INTENT", startPlayingIntent);
                                startService(intent);
                            }
                            // report event
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, com.solrorix.tilawahbelajar.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // download
            case 12:
                // Plain download follows the same bound-or-intent split as play-now but sets
                // AUTOPLAY to false and attaches no play intent.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isRemote() && !item.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.path);
                        } else {
                            intent = new Intent("com.solrorix.tilawahbelajar.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.solrorix.tilawahbelajar.extra.FROM_URI", item.path);
                            intent.putExtra("com.solrorix.tilawahbelajar.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // cancel download
            case 13:
                // Cancelling needs the bound cache service; there is no intent fallback, so the
                // selection does nothing while the service is unbound.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.path);
                    }
                }
                break;
            // start playback of selected track
            case 14:
            case 15: {
                // Play and resume both restart through playTrack, which hands this playlist to the
                // service and sends the PLAY action with the index.
                playTrack(itemId);
                // report event
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // pause playback of selected track
            case 16: {
                // Pause and stop act only when the selected row is the service's current track of
                // this playlist. Otherwise the selection is swallowed without effect.
                boolean playingThisPlaylist = true;
                if (audioService == null || playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || !playlist.isCurrentIndex(itemId)) {
                    playingThisPlaylist = false;
                }
                if (playingThisPlaylist) {
                    audioService.retryCount = 0;
                    audioService.setStopAfterTrack(false);
                    intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // stop playback of selected track
            case 17: {
                boolean playingThisPlaylist = true;
                if (audioService == null || playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || !playlist.isCurrentIndex(itemId)) {
                    playingThisPlaylist = false;
                }
                if (playingThisPlaylist) {
                    audioService.retryCount = 0;
                    audioService.setStopAfterTrack(false);
                    intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // reset progress of chosen track
            case 18: {
                // Resetting the current track also seeks the player to 0 besides zeroing the
                // stored progress. Any other track needs the cache service to clear its stored
                // progress. The adapter is refreshed only when something changed, so the progress
                // shown in the row updates.
                boolean refreshAdapterRequired = false;
                if (audioService == null || playlist == null) {
                    break;
                }
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (playingThisPlaylist && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setStopAfterTrack(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getPath(itemId), 0);
                    }
                    refreshAdapterRequired = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getPath(itemId), 0);
                    refreshAdapterRequired = true;
                }
                if (refreshAdapterRequired) {
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // get info for selected track
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        // The item is kept in pendingTrackItem because onPrepareDialog reads it
                        // from there when dialog 3 is prepared, and it starts the fetch.
                        pendingTrackItem = item;
                        showDialog(3);
                    }
                }
                break;
            // delete cached file
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.solrorix.tilawahbelajar.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.solrorix.tilawahbelajar.extra.FROM_URI", item.path);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCachedFile(item.path);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        // Every known group counts as handled even when a guard skipped the work, so the
        // superclass never receives it.
        return true;
    }

    /**
     * Requests permission to perform file operation to save sound as ringtone, notification, or alarm.
     *
     * @param soundType  type of sound user wants to set for selected track.
     * @param trackIndex index of selected track.
     */
    private void requestSoundPermission(final int soundType, final int trackIndex) {
        // The pending values are stored first, because the rationale dialog and the system
        // permission callback both finish later and read them back. The sound type doubles as the
        // permission request code, which onRequestPermissionsResult maps back to a RingtoneManager
        // type.
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, the request is sent only after the
            // user confirms. Any other answer, or cancelling the dialog, drops the pending sound.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(com.solrorix.tilawahbelajar.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio559099.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingSoundType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        } else {
            // With storage already granted the sound is set at once: 1 ringtone, 2 notification, 3
            // alarm. Any other code is ignored and the pending state is still cleared.
            switch (soundType) {
                case 1:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Sends an intent to the provider to load the playlist for the current activity.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        // send intent to load playlist
        Intent intent = new Intent("com.solrorix.tilawahbelajar.Audio559099.PlaylistManager.action.LOAD",
                null, this, Audio559099_PlaylistManager.class);
        // The playlist is identified by the same JSON file name that savePlaylist and
        // expandPlaylist use.
        intent.putExtra("com.solrorix.tilawahbelajar.PlaylistManager.extra.FILENAME", "Audio559099_playlist.json");
        intent.putExtra("com.solrorix.tilawahbelajar.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. The second
        // leads PlaylistManagerReceiver to expand the playlist from resources.
        startService(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 come from requestSoundPermission. An empty result array, which
        // Android delivers when the request is interrupted, or a denial sets nothing. Pending
        // state is cleared after every code, including ones passed on to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Builds the text for dialog 2 from a live stream's item and the metadata fetched for it. It
     * may be called off the main thread, so the dialog work is posted to mainHandler. Clearing the
     * task and item first marks the fetch as finished for onSaveInstanceState and for the progress
     * dialog's cancel handler.
     */
    void showTrackInfo(final AudioItem infoTrack, final StreamMetadata metadata) {
        // clear async task
        trackInfoTask = null;
        // clear item
        pendingTrackItem = null;
        // show info
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dialog 3 is the "getting track info" progress. It is removed before dialog 2
                    // opens so the two never stack.
                    removeDialog(3);
                    String shoutcast;
                    // The metadata is compared by identity with the shared empty instance. Null or
                    // empty metadata shows only the item's title, with no stream section.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String line = System.getProperty("line.separator");
                        // A song title is appended after a blank line. For example, "Radio One"
                        // with song "Tune" becomes "Radio One", two line separators, then "Tune".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = infoTrack.title + line + line + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = infoTrack.title;
                        }
                        String onlineStatus;
                        // Any nonzero server status is treated as online.
                        if (metadata.serverStatus != 0) {
                            onlineStatus = getString(com.solrorix.tilawahbelajar.R.string.metadata_status_online);
                        } else {
                            onlineStatus = getString(com.solrorix.tilawahbelajar.R.string.metadata_status_offline);
                        }
                        // The stream section stacks five lines: status, current and unique
                        // listeners, peak, maximum and bitrate, each formatted by its own string
                        // resource.
                        shoutcast = onlineStatus + line +
                                getString(com.solrorix.tilawahbelajar.R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                + line +
                                getString(com.solrorix.tilawahbelajar.R.string.metadata_peak_listeners, metadata.peakListeners)
                                + line +
                                getString(com.solrorix.tilawahbelajar.R.string.metadata_max_listeners, metadata.maxListeners)
                                + line +
                                getString(com.solrorix.tilawahbelajar.R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = infoTrack.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;
                    // Stream results never carry artist, album or year, so those rows are hidden
                    // by onPrepareDialog's empty checks.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = infoTrack.description;
                    // reset scroll position
                    trackInfoScrollY = 0;
                    // remember we're showing track info (e.g. for orientation change)
                    showingTrackInfo = true;
                    // show dialog
                    showDialog(2);
                }
            });
        }
    }

    private static String getEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Applies a shuffle mode everywhere it lives. It sets it on this playlist (reshuffling when
     * SHUFFLE), then on the service's playlist, then the icon, then the preferences under
     * PLAYLIST_MODE. The preference value later wins in getShuffleMode. A null or empty toast
     * text, as passed from the options menu, shows nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        // update playlist
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // update service
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // shuffle the service playlist unless it holds the same tracks as this one
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        // update UI
        updateShuffleIcon(mode);

        // save shuffle mode
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the next getShuffleMode call already sees the
                // new value.
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * SHUFFLE only recolors the icon with primaryColor and keeps whatever drawable is set. Every
     * other mode restores the shuffle drawable in the dimmer secondaryColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleImage = (ImageButton) findViewById(com.solrorix.tilawahbelajar.R.id.indicator_shuffle);
        if (shuffleImage != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleImage.setImageDrawable(getResources().getDrawable(com.solrorix.tilawahbelajar.R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleImage.setImageDrawable(getResources().getDrawable(com.solrorix.tilawahbelajar.R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is told first so the running playback follows the new mode. Then the activity
     * playlist, the icon and the REPEAT_MODE preference are updated in turn.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        // update service
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // update playlist
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // update UI
        updateRepeatIcon(mode);

        // save repeat mode
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * ALL_TRACKS and OFF share the same drawable and differ only by color, primary versus
     * secondary, while ONE_TRACK switches to the repeat-one drawable.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatImage = (ImageView) findViewById(com.solrorix.tilawahbelajar.R.id.indicator_repeat);
        if (repeatImage != null) {
            switch (mode) {
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(com.solrorix.tilawahbelajar.R.drawable.ic_repeat_black_24dp));
                    // The later SRC_IN filter with primaryColor is the one that stays applied.
                    repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(com.solrorix.tilawahbelajar.R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(com.solrorix.tilawahbelajar.R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(com.solrorix.tilawahbelajar.R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so a later lookup or a saved state
     * still holds the latest title. onStop clears trackTitleView, so the view is looked up again
     * after a restart.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(com.solrorix.tilawahbelajar.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Caches the lookup like setTrackTitle. This view is also the one the blinker toggles and
     * stopTimeBlink makes visible again.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.solrorix.tilawahbelajar.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(com.solrorix.tilawahbelajar.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Checks run in this order, each ending with a toast: external storage mounted, a playlist
     * present, an item at the index, not a live stream, and phone service when the type is a
     * ringtone. Only then does SetRingtoneService receive the item, the playlist's asset folder
     * and the RingtoneManager type. The result comes back as a RINGTONE_SET or ERROR broadcast.
     */
    private void setTrackAsSound(int trackIndex, int ringtoneType) {
        // the sound file has to be copied to external storage
        if (!isExternalStorageMounted()) {
            String type = getSoundTypeName(ringtoneType);
            Toast.makeText(this, getString(com.solrorix.tilawahbelajar.R.string.unable_to_set_no_external_storage, type), Toast.LENGTH_LONG).show();
            return;
        }

        // get item
        AudioItem item = null;
        // return if we don't have a valid playlist
        if (playlist == null) {
            Toast.makeText(this, com.solrorix.tilawahbelajar.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // get selected item
        if (playlist.isValidIndex(trackIndex)) {
            item = playlist.getItem(trackIndex);
        }

        // return if we couldn't get the AudioItem
        if (item == null) {
            Toast.makeText(this, com.solrorix.tilawahbelajar.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // don't allow setting live streams
        if (item.trackType.isLiveStream()) {
            String type = getSoundTypeName(ringtoneType);
            Toast.makeText(this, getString(com.solrorix.tilawahbelajar.R.string.unable_to_set_live_stream, type), Toast.LENGTH_LONG).show();
            return;
        }

        // don't allow setting ringtone if no phone service
        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, com.solrorix.tilawahbelajar.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // copy to ringtone directory and set as ringtone
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.solrorix.tilawahbelajar.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.solrorix.tilawahbelajar.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
        intent.putExtra("com.solrorix.tilawahbelajar.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Only the three RingtoneManager types used in this activity are accepted. Any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        String type;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                type = getString(com.solrorix.tilawahbelajar.R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                type = getString(com.solrorix.tilawahbelajar.R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                type = getString(com.solrorix.tilawahbelajar.R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return type;
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored. Any other
     * position plays that track from this playlist.
     */
    @Override
    public final void onItemClick(int position) {
        // return early if position is invalid
        if (position < 0) {
            return;
        }

        // play the track at the given position
        playTrack(position);

        // report event
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Whether the locally cached file for the given remote URL exists.
     */
    private boolean isCachedFileOnDisk(String remoteUrl) {
        return audioCacheService != null && remoteUrl != null && remoteUrl.length() > 0
                && new File(audioCacheService.getFilePath(remoteUrl)).exists();
    }

    /**
     * Reconciles cache records with files on disk and, when the player is bound, with playback
     * state. Its activity field must be set before execute, as cacheServiceConnection does. The
     * result is a Boolean telling onPostExecute whether the list needs redrawing, and isCancelled
     * is checked on every loop pass so onStop can stop it early.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio559099 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist activityPlaylist = activity.playlist;
            boolean adapterNeedsRefresh = false;

            if (activityPlaylist != null && activity.audioCacheService != null) {
                // Storage and download permission are read once per run, so every track in one
                // pass is judged against the same conditions.
                boolean externalStorageMounted = CacheUtils.isStorageAvailable();
                boolean downloadsAllowed = CacheUtils.isDownloadingAllowed();

                // With the player bound, play states are synced as well as keep flags. Without it
                // only keep and downloaded records are reconciled.
                if (activity.audioService != null) {
                    // get whether or not this playlist is playing
                    boolean thisPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, an empty item stands in for the current
                    // one, so isSame is false for every track here.
                    AudioItem playingItem = thisPlaylistPlaying ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    // loop through all tracks
                    int numTracks = activity.playlist.size();
                    for (int track = 0; track < numTracks && !isCancelled(); track++) {
                        AudioItem item = activity.playlist.getItem(track);
                        if (item != null) {
                            // set status for each file
                            String path = item.path;
                            boolean isPlayingItem = item.isSame(playingItem);
                            if (activity.audioCacheService.hasItem(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(path);
                                // A kept file that is missing or on unmounted storage loses its
                                // keep flag. A downloaded but not kept record becomes kept when
                                // its file exists, and otherwise drops back to NONE. For example,
                                // a record marked DOWNLOADED whose file was deleted ends as NONE
                                // and the list is refreshed.
                                if (cacheItem.keep) {
                                    // the kept file has to be on disk
                                    if (!(externalStorageMounted && activity.isCachedFileOnDisk(cacheItem.remoteUrl))) {
                                        activity.audioCacheService.setKeep(path, false);
                                        adapterNeedsRefresh = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    if (externalStorageMounted && activity.isCachedFileOnDisk(cacheItem.remoteUrl)) {
                                        activity.audioCacheService.setKeep(path, true);
                                    } else {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    adapterNeedsRefresh = true;
                                }

                                CacheItem.CacheState status = cacheItem.status;
                                // Queued tracks are sent to download again when downloads are
                                // allowed and the track is remote and not live. A track still
                                // marked playing or streaming that is not the service's current
                                // track of this playlist is marked STOPPED.
                                if (downloadsAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.trackType.isLiveStream()) {
                                        activity.audioCacheService.download(item.path);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!thisPlaylistPlaying || !isPlayingItem)) {
                                    activity.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                    adapterNeedsRefresh = true;
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused. In any other state the track is
                            // skipped with continue, and its status and the refresh flag are left
                            // as they are.
                            if (thisPlaylistPlaying && isPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                                }
                                adapterNeedsRefresh = true;
                            }
                        }
                    }
                } else {
                    // With no player bound, only keep flags and downloaded records are reconciled
                    // by the same rules as above; tracks that need no change are skipped with
                    // continue.
                    int numTracks = activity.playlist.size();
                    for (int track = 0; track < numTracks && !isCancelled(); track++) {
                        AudioItem item = activity.playlist.getItem(track);
                        if (item != null) {
                            String path = item.path;
                            if (activity.audioCacheService.hasItem(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(path);
                                if (cacheItem.keep) {
                                    if (externalStorageMounted && activity.isCachedFileOnDisk(cacheItem.remoteUrl)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setKeep(path, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (externalStorageMounted && activity.isCachedFileOnDisk(cacheItem.remoteUrl)) {
                                        activity.audioCacheService.setKeep(path, true);
                                    } else {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                    }
                                }
                                adapterNeedsRefresh = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Autoboxed to a Boolean, which onPostExecute unboxes.
            return adapterNeedsRefresh;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread. A cancelled task returns without touching the list, because the
         * activity may already be stopped.
         */
        @Override
        protected final void onPostExecute(Object adaptorNeedsRefreshingObject) {
            // return if we were cancelled
            if (isCancelled()) {
                return;
            }
            boolean adapterNeedsRefresh = ((Boolean) adaptorNeedsRefreshingObject).booleanValue();
            // refresh the list if something changed
            if (adapterNeedsRefresh) {
                if (activity.trackList != null) {
                    RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Collapsing the action view ends the spinner. Clearing progressWhenReady keeps a later
     * onCreateOptionsMenu from starting it again.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // don't animate if we aren't ready
        progressWhenReady = false;
    }

    /**
     * Looks the seek bar up again on each call, since onStop clears it. When the service is
     * missing or plays another playlist, the bar resets to zeros and "no track" and the list is
     * redrawn. Otherwise a prepared player sets max, progress and times from the service, where -1
     * means unknown and shows 0:00. A playing service starts progressUpdater after one second.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(com.solrorix.tilawahbelajar.R.id.seekbar);
        if (seekBar != null) {
            // we have a player window
            if (audioService == null || !isPlayingThisPlaylist()) {
                // disable seekbar
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                // update buttons
                updatePlayPauseButtons(false);
                // time
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                // update status text
                setTrackTitle(getString(com.solrorix.tilawahbelajar.R.string.no_track));
                // stop blink
                stopTimeBlink();
                // refresh list
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                // Before preparation, duration and position are not read; the bar is enabled but
                // held at zero.
                if (audioService.isPrepared()) {
                    // update seekbar
                    seekBar.setMax(audioService.getDuration());
                    // set track title
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(com.solrorix.tilawahbelajar.R.string.no_track))) {
                        // The service's text replaces the title only when none is shown yet or it
                        // still says "no track", so an error message or a broadcast title is not
                        // overwritten.
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    String currentTime = "0:00";
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTime = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(currentTime);

                    int currentDuration = audioService.getDuration();
                    String totalTime = "0:00";
                    if (currentDuration != -1) {
                        totalTime = TimeFormatter.format(currentDuration);
                    }
                    setTotalTimeText(totalTime);

                    // start progress updater
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // set seekbar change listener
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // seek only if value changed by user
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        if (fromTouch && audioService != null) {
                            // allow seeking only if this player provided the track
                            if (isPlayingThisPlaylist()) {
                                // Dragging while another playlist plays only moves the time label;
                                // the service is not asked to seek.
                                audioService.seekTo(progress);
                            }
                            // update time
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    // do nothing
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // update buttons
                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            }
        }
    }

    @Override
    public void onPause() {
        // The list position is saved here so restoreListPosition can scroll back after the
        // playlist is rebuilt or reloaded.
        super.onPause();
        // remember list position
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        // store player type
        playerType = PodcastPreferences.getPlayerType(this);

        // set up and connect to audio service
        if (!serviceBound && !serviceBindPending) {
            // Marked pending before binding so playTrack and a repeated onStart do not bind a
            // second time before onServiceConnected arrives.
            serviceBindPending = true;
            Intent serviceIntent = new Intent("com.solrorix.tilawahbelajar.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.solrorix.tilawahbelajar.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so downloads go on after onStop unbinds.
        Intent cacheIntent = new Intent("com.solrorix.tilawahbelajar.AudioCache.action.START", null, this, AudioCacheService.class);
        startService(cacheIntent);
        // The return value records whether binding began, so onStop unbinds only a binding that
        // exists.
        cacheServiceBound = bindService(cacheIntent, cacheServiceConnection, BIND_AUTO_CREATE);

        // audio player receiver
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solrorix.tilawahbelajar.broadcast.STATE_CHANGED");
            filter.addAction("com.solrorix.tilawahbelajar.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.solrorix.tilawahbelajar.broadcast.POSITION_CHANGED");
            filter.addAction("com.solrorix.tilawahbelajar.broadcast.TRACK_CHANGED");
            filter.addAction("com.solrorix.tilawahbelajar.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // set ringtone receiver
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solrorix.tilawahbelajar.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.solrorix.tilawahbelajar.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // playlist manager receiver
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solrorix.tilawahbelajar.Audio559099.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.solrorix.tilawahbelajar.Audio559099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.solrorix.tilawahbelajar.Audio559099.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.solrorix.tilawahbelajar.Audio559099.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.solrorix.tilawahbelajar.Audio559099.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // update UI
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // save playlist unless the manager is already saving it
        if (playlistExpandable && !Audio559099_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancelling stops the reconciliation loop and keeps onPostExecute from touching the list
        // after the activity stops.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // unbind service, also one still binding
        if (serviceBound || serviceBindPending) {
            // Also unbinds a connection still in progress, which Android allows once bindService
            // has been called.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cleared so the next start looks the views up again instead of keeping references across
        // a stop.
        trackTitleView = null;
        seekBar = null;
        // always stop refresh since the activity will disappear
        stopRefreshAnimation();
    }

    /**
     * Starts playback of the track at the given index.
     */
    private void playTrack(int audioIndex) {
        // update playlist index
        if (playlist != null) {
            // Moves this playlist's current index before the service gets it, so the service
            // starts at the chosen track.
            playlist.setCurrentIndex(audioIndex);
        }

        // play the item
        AudioItem item = null;
        // The item comes from the adapter, so nothing plays when no adapter exists yet or the
        // index has no item.
        AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(audioIndex);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setStopAfterTrack(false);
            // The PLAY action carries only the index; the playlist was handed over directly on the
            // line before.
            Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
            intent.putExtra("com.solrorix.tilawahbelajar.extra.TRACK_INDEX", audioIndex);
            startService(intent);
            // Cleared so the next title update looks the view up again.
            trackTitleView = null;
            // if service is bound, update UI now
            if (serviceBound) {
                updatePlaybackUi();
            }
            // if service not bound yet, wait for connection
            else {
                // While still unbound, the play intent is reused for binding, and
                // onServiceConnected refreshes the UI when the connection arrives.
                serviceBindPending = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    private SharedPreferences getAppPreferences() {
        // One private preference file holds the saved shuffle and repeat modes.
        return getSharedPreferences("com.solrorix.tilawahbelajar.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Gets the shuffle mode from the preferences file.
     *
     * @return The saved shuffle mode, or {@code null} if the preferences are unavailable.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            // A missing key defaults to SEQUENTIAL. A stored name that is not a ShuffleMode
            // constant makes valueOf throw IllegalArgumentException.
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        } else {
            mode = null;
        }
        return mode;
    }

    /**
     * Gets the repeat mode from the preferences file.
     *
     * @return The saved repeat mode, or {@code null} if the preferences are unavailable.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            // A missing key defaults to OFF, and valueOf throws for a stored name that is not a
            // RepeatMode constant.
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        } else {
            mode = null;
        }
        return mode;
    }

    /**
     * Gets the shuffle mode from either the preferences file, the current playlist, the audio
     * service, or as a default.
     *
     * @return The shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // The preference value wins whenever the preference object exists, default included, so
        // the playlist, the service and SEQUENTIAL are consulted only when getAppPreferences
        // returns null.
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Gets the repeat mode from either the preferences file, the current playlist, the audio
     * service, or as a default.
     *
     * @return The repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Like getShuffleMode: the stored or default OFF value wins, and the fallbacks apply only
        // without a preference object.
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Restores the position in the list view the user had previously saved.
     */
    private void restoreListPosition() {
        // getPreferences is scoped to this activity, apart from the shared mode file. A missing
        // listIndex scrolls to the top.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        int listIndex = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Builds "title (artist, album, year)" with only the parts present. For example, title
     * "Surah", artist "Reciter" and year "2010" give "Surah (Reciter, 2010)". Web URLs also get
     * their path after a space. Without a title the path alone is used. The result is wrapped in
     * the listening_to string.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                String trackTitleText = trackTitle;
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitleText += " (";
                    if (hasArtist) {
                        trackTitleText += trackArtist;
                        if (hasAlbum) {
                            trackTitleText += ", " + trackAlbum;
                        }
                        if (hasYear) {
                            trackTitleText += ", " + trackYear;
                        }
                    } else if (hasAlbum) {
                        trackTitleText += trackAlbum;
                        if (hasYear) {
                            trackTitleText += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        trackTitleText += trackYear;
                    }
                    trackTitleText += ")";
                }

                String locationText = trackTitleText;
                if (item.isWebUrl()) {
                    if (locationText.length() > 0) {
                        locationText += " ";
                    }
                    locationText += item.path;
                }
                text = locationText;
            } else {
                String trackFileName = item.path;
                if (trackFileName != null && trackFileName.length() > 0) {
                    text = item.path;
                }
            }
        }

        // Empty text stays empty, so the callers fall back to the app name.
        String startListeningText = "";
        if (text.length() > 0) {
            startListeningText = getString(R.string.listening_to, text);
        }
        return startListeningText;
    }


    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }
        // The first fully visible row is stored. When no row is fully visible the result is
        // NO_POSITION, which is stored as 0.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        // store list index
        editor.putInt("listIndex", listIndex);

        // also store player state and current track
        if (playlist != null) {
            // The player state name and current index go into the same per-activity preferences as
            // the list position.
            String playerStateName = playlist.playerState.name();
            int track = playlist.getCurrentIndex();
            editor.putString("playerState", playerStateName);
            editor.putInt("currentTrack", track);
        }

        // store changes
        editor.commit();
    }

    /**
     * Determines if we're currently playing the playlist associated with this activity.
     *
     * @return {@code true} if this playlist is playing, otherwise {@code false}.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playingThisPlaylist;

        // False while either side is missing, which also protects callers that go on to use
        // audioService.
        if (audioService == null || playlist == null) {
            playingThisPlaylist = false;
        } else {
            playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return playingThisPlaylist;
    }

    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause;
        // Exactly one of play and pause is visible. Pause appears only when playing is true and
        // the service plays this playlist.
        if (playing && isPlayingThisPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.solrorix.tilawahbelajar.R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.solrorix.tilawahbelajar.R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // A single Toast is created lazily and reused, so quick successive messages replace
            // one another. Null or empty text shows nothing.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                // Code 50 is the write-settings screen opened by requestWriteSettingsPermission.
                // Its result code is ignored and the permission is checked again directly. When
                // granted, the flow continues to the storage step with the stored sound; otherwise
                // the pending sound is dropped.
                if (canWriteSettings()) {
                    if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                        requestSoundPermission(pendingSoundType, pendingTrackIndex);
                    }
                } else {
                    pendingSoundType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Requests permission to change system settings for storing file location for a sound type.
     *
     * @param soundType  The type of sound the user is trying to set for the given track.
     * @param trackIndex The index of the track the user intends to set as the given sound type.
     */
    private void requestWriteSettingsPermission(final int soundType, final int trackIndex) {
        // Stored first because the answer arrives in onActivityResult, after the settings screen
        // closes.
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(com.solrorix.tilawahbelajar.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The settings screen is opened for this package alone and reports
                                // back with request code 50.
                                Intent settingsIntent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.
                                        setData(Uri.parse("package:com.solrorix.tilawahbelajar"));
                                startActivityForResult(
                                        settingsIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Determines if the application can write a system settings field (such as a sound URI).
     *
     * @return {@code true} if the application has permission to write system settings, otherwise {@code false}.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings;
        // Before Android M this permission is granted at install, so the check always passes
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    /**
     * Determines if a telephony service is available on this device.
     *
     * @return If the device has a voice network to support a phone call.
     */
    private boolean hasPhoneService() {
        boolean hasPhoneService = true;
        // Devices report PHONE_TYPE_NONE when they have no voice radio. A missing TelephonyManager
        // is treated as having phone service.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasPhoneService = false;
        }
        return hasPhoneService;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Hands the new playlist to the audio service, keeping the service's current track selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a freshly loaded playlist to the service without losing its place. A service
        // playlist equal to this one needs no remapping, and one that is a different playlist is
        // left alone and the method returns. Otherwise the service's current index is kept if it
        // still points at the service's current item; if not, that item is looked up in the new
        // playlist by value, then by path. For example, a track at index 4 that moved to index 2
        // is found again at 2.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logState();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int newTrack = servicePlaylist.getCurrentIndex();
                    if (newTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(newTrack), audioService.getCurrentItem())) {
                        // get current track from service
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            // look up the item first, then by its path
                            newTrack = newPlaylist.indexOf(serviceItem);
                            if (newTrack == -1) {
                                newTrack = newPlaylist.indexOfPath(serviceItem.path);
                            }
                        } else {
                            newTrack = -1;
                        }
                    }
                    // An index not found, -1, leaves the new playlist's current index unchanged.
                    if (newPlaylist.isValidIndex(newTrack)) {
                        newPlaylist.setCurrentIndex(newTrack);
                    }
                }
                // The player state is copied so the list shows the real playback state of the
                // handed-over playlist.
                newPlaylist.playerState = audioService.getState();
            }

            // update the service
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Sets up the player UI when the service connects to the activity.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // get the service instance
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            serviceBound = true;
            // update UI
            updatePlaybackUi();
            // if this playlist is playing and paused, start time blink
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                // get playlist attached to service
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty service gets this playlist. A service already playing the same playlist
                // is adopted instead, so the adapter shows its current index and state.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // give the service this playlist
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setStopAfterTrack(false);
                } else {
                    // does the service playlist correspond to the one we chose?
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // use service playlist so we know which track is playing
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setStopAfterTrack(false);
                        AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Unlike refreshTrackList, this path plays the requested track without checking
                // whether the service is already busy.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The icons are refreshed after every connection, since the shuffle and repeat sources
            // may have changed.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Keeps track of the cache service when it connects to the activity.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // get the service instance
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // These two calls run before the sync task starts, so the reconciliation reads the
            // cache records they set up.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio559099_cache.dat");
            // Each connection starts a new reconciliation; onStop cancels the previous one before
            // it unbinds.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio559099.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            cacheServiceHolder = null;
        }
    };

    /**
     * Handles the broadcasts of the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service plays this playlist, so another
            // screen's playback cannot change this player bar.
            String action = intent.getAction();
            // make sure we're playing this playlist
            if (isPlayingThisPlaylist() == false) {
                return;
            }
            if ("com.solrorix.tilawahbelajar.broadcast.STATE_CHANGED".equals(action)) {
                // get state
                String stateStr = intent.getStringExtra("com.solrorix.tilawahbelajar.extra.STATE");
                intent.getIntExtra("com.solrorix.tilawahbelajar.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum name. A missing or unknown name makes valueOf
                // throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    case Paused:
                        // Paused shows play and starts the blink. Playing runs a full UI refresh
                        // and stops the blink. Preparing shows the new title and resets the time.
                        // Stopped zeroes the bar and times and clears the title.
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(com.solrorix.tilawahbelajar.R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // The title is blanked on stop unless it already reads "no track".
                        if (statusText != null && statusText.equals(getString(com.solrorix.tilawahbelajar.R.string.no_track)) == false) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so the rows show the current track's state.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.solrorix.tilawahbelajar.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.solrorix.tilawahbelajar.extra.SEEK_POSITION", 0);
                    // Position broadcasts move the bar and time label, but only once the seek bar
                    // has been found.
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.solrorix.tilawahbelajar.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackText = intent.getStringExtra("com.solrorix.tilawahbelajar.extra.NOW_PLAYING_TEXT");
                // Empty text shows "no track". A stopped service blanks the text instead, unless
                // "no track" is already displayed.
                if (trackText == null || trackText.length() == 0) {
                    trackText = getString(com.solrorix.tilawahbelajar.R.string.no_track);
                } else // don't show the text if we're stopped
                if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null
                        && statusText.equals(getString(com.solrorix.tilawahbelajar.R.string.no_track)) == false) {
                    trackText = "";
                }
                setTrackTitle(trackText);
            } else if ("com.solrorix.tilawahbelajar.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.solrorix.tilawahbelajar.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                        "com.solrorix.tilawahbelajar.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // Errors take over the title slot until the next title update.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the broadcasts of the ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solrorix.tilawahbelajar.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.solrorix.tilawahbelajar.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the broadcasts of the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        private void onPlaylistExpanded(Context context) {
            // make sure we were expecting this update by testing if the playlists match
            boolean playerSwitched = audioService != null && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSamePlaylist(playlist));

            // Read before the swap so the saved modes carry over to the new playlist object.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            // load
            Playlist newPlaylist = Audio559099_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;

                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;

                // set up internal state and update service if needed
                syncServicePlaylist(playlist);

                refreshTrackList();
                updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());

                // When the service held no playlist or the old one, it gets the new object even if
                // syncServicePlaylist returned early.
                if (playerSwitched) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                }
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A loaded playlist takes the same path as an expanded one, and also saves it,
            // refreshes the player bar and resumes the pause blink.
            if ("com.solrorix.tilawahbelajar.Audio559099.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // make sure we were expecting this update by testing if the playlists match
                boolean playerSwitched = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio559099_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // set up internal state and update service if needed
                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // save playlist
                    savePlaylist();

                    if (playerSwitched) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if ("com.solrorix.tilawahbelajar.Audio559099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so a new one is expanded from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.solrorix.tilawahbelajar.Audio559099.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                onPlaylistExpanded(context);
                stopRefreshAnimation();
            } else if ("com.solrorix.tilawahbelajar.Audio559099.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.solrorix.tilawahbelajar.Audio559099.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.solrorix.tilawahbelajar.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status arrives as an enum name. Only an expansion error changes anything
                    // here, by stopping the refresh spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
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

    private void savePlaylist() {
        Intent intent = new Intent(
                "com.solrorix.tilawahbelajar.Audio559099.PlaylistManager.action.SAVE", null, this,
                Audio559099_PlaylistManager.class);
        intent.putExtra("com.solrorix.tilawahbelajar.PlaylistManager.extra.FILENAME", "Audio559099_playlist.json");

        // The playlist goes to the manager through this static holder before the service starts;
        // the intent carries only the file name.
        Audio559099_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Expands the playlist.
     */
    private void expandPlaylist() {
        // Builds an empty playlist with the same object and unique IDs as the one onCreate builds,
        // and leaves it in the manager. The manager fills it from the four resource arrays, saves
        // it, and PlaylistManagerReceiver picks it up on PLAYLIST_EXPANDED.
        Intent intent = new Intent("com.solrorix.tilawahbelajar.Audio559099.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio559099_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.objectId = "Audio559099/playlist_1";
        builder.creationMode = Playlist.PlaylistCreationMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.uniqueId = getClass().getName();

        // set playlist so it gets populated on background thread
        Audio559099_PlaylistManager.setCurrentPlaylist(builder.build());

        // send the resource IDs of the track arrays
        intent.putExtra("com.solrorix.tilawahbelajar.PlaylistManager.extra.FILES_RES_ID", com.solrorix.tilawahbelajar.R.array.Audio559099_track_files);
        intent.putExtra("com.solrorix.tilawahbelajar.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio559099_track_titles);
        intent.putExtra("com.solrorix.tilawahbelajar.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio559099_track_descriptions);
        intent.putExtra("com.solrorix.tilawahbelajar.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio559099_track_types);

        // send the file name to save the playlist to
        intent.putExtra("com.solrorix.tilawahbelajar.PlaylistManager.extra.FILENAME", "Audio559099_playlist.json");

        // save playlist after expanding
        intent.putExtra("com.solrorix.tilawahbelajar.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // send intent to expand playlist
        startService(intent);

        // start refresh spinner
        startRefreshAnimation();
    }

    /**
     * Starts the refresh action menu progress animation.
     */
    private void startRefreshAnimation() {
        // When the refresh item does not exist yet, the request is stored and onCreateOptionsMenu
        // starts the spinner once the item is created.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void stopTimeBlink() {
        // Only when the time view has been found; the view is forced visible because the blink may
        // have left it hidden.
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runnable for updating audio player seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reposts itself every second while the service reports playing, and stops once it
            // does not. An unknown position of -1 is passed to the bar, which clamps it to zero,
            // and the label shows 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    boolean playing = audioService.isPlaying();
                    // update seek bar again while playing
                    if (playing) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Displays a confirmation dialog with OK and Cancel buttons.
     *
     * @param message        The message to display in the dialog.
     * @param buttonListener The listener for handling the user pressing either button.
     * @param cancelListener The listener for handling the user cancelling the dialog.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener buttonListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
                this);
        // Both buttons share buttonListener, so the listener must tell them apart by its which
        // argument (BUTTON_POSITIVE or BUTTON_NEGATIVE). A back press or outside touch goes to
        // cancelListener instead.
        AlertDialog alertDialog =
                alertBuilder.setMessage(message).
                        setPositiveButton(android.R.string.ok, buttonListener).
                        setNegativeButton(android.R.string.cancel, buttonListener).
                        setOnCancelListener(cancelListener).
                        create();
        alertDialog.show();
    }

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with this activity and a fixed style key.
        return parentChecker.check(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The names come from a string-array resource rather than being built in code.
        return getResources().getStringArray(com.solrorix.tilawahbelajar.R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {

    }

    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Called when the activity first starts.
     *
     * @param savedInstanceState Saved instance state bundle.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set first, because onStart registers the receivers with this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.solrorix.tilawahbelajar.R.string.Audio559099_activity_title);

        // inflate music player controls view stub
        ViewStub playerStub = (ViewStub) findViewById(com.solrorix.tilawahbelajar.R.id.music_controls);
        if (playerStub != null) {
            // The stub becomes the player controls layout. The views looked up below exist only
            // after this inflation.
            playerStub.setLayoutResource(com.solrorix.tilawahbelajar.R.layout.music_controls);
            // The inflated layout keeps its own root ID instead of taking the stub's.
            playerStub.setInflatedId(View.NO_ID);
            View inflated = playerStub.inflate();
            if (inflated == null) {
                playerStub.setVisibility(View.GONE);
            }
        }

        // set button click listeners
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.solrorix.tilawahbelajar.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.solrorix.tilawahbelajar.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(com.solrorix.tilawahbelajar.R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(com.solrorix.tilawahbelajar.R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIcon = (ImageButton) findViewById(com.solrorix.tilawahbelajar.R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setOnClickListener(this);
        }
        ImageButton repeatIcon = (ImageButton) findViewById(com.solrorix.tilawahbelajar.R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setOnClickListener(this);
        }

        // set up track list view
        trackList = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when rows change.
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // Resolved once; onContextItemSelected and the share action pass it to AppResources to
        // name the app.
        if (themeId == -1) {
            themeId = AppResources.getThemeId(this);
        }

        // initialize track info data
        boolean restoredTrackInfo = false;
        if (savedInstanceState != null) {
            // state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match those written in onSaveInstanceState. A restored
            // pendingTrackItem means a fetch was running, and that is used to pick the load age
            // below.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoredTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // UI
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // refresh button
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            // playlist is expandable
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // handle auto-play intent
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested; the other extra read here is not kept.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is still loading, no second load is started, and its broadcast will
        // deliver the playlist. Without saved state the expandable flags are recomputed so the
        // refresh action still appears.
        if (Audio559099_PlaylistManager.isLoading(this) == false) {
            // set up playlist
            playlistExpandable = Playlist.isExpandable(this, com.solrorix.tilawahbelajar.R.array.Audio559099_track_types, com.solrorix.tilawahbelajar.R.array.Audio559099_track_files);
            if (playlistExpandable) {
                // need expand option
                needRefreshAction = true;
                // load a saved playlist; accept any age while track info is involved
                if (showingTrackInfo == false && restoredTrackInfo == false) {
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
                } else {
                    // Age 0 is sent when track info is being shown or fetched, so that state is
                    // not lost to an expansion.
                    loadPlaylist(0);
                }
            } else {
                // set up the playlist
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.objectId = "Audio559099/playlist_1";
                // Non-expandable playlists are built here from the four resource arrays, in the
                // same order expandPlaylist sends them to the manager.
                playlistBuilder = playlistBuilder.addTracks(
                        this, com.solrorix.tilawahbelajar.R.array.Audio559099_track_files, com.solrorix.tilawahbelajar.R.array.Audio559099_track_titles,
                        com.solrorix.tilawahbelajar.R.array.Audio559099_track_descriptions, com.solrorix.tilawahbelajar.R.array.Audio559099_track_types);
                playlistBuilder.creationMode = Playlist.PlaylistCreationMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.uniqueId = getClass().getName();
                playlist = playlistBuilder.build();
                refreshTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, com.solrorix.tilawahbelajar.R.array.Audio559099_track_types, com.solrorix.tilawahbelajar.R.array.Audio559099_track_files);
            }
            // if we're still waiting for playlist manager to expand, animate menu item
            if (Audio559099_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // control music volume with music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The same ad layout is loaded again in onDelayedAdLoad.
        AdHelper.loadAd(this, (LinearLayout) findViewById(com.solrorix.tilawahbelajar.R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Rotation is read from the default display once per creation.
            displayRotation = display.getRotation();
        }

        // The toolbar theme colors apply until onToolbarSwatchReady supplies a swatch color.
        applyThemeColors(-1);
    }

    /**
     * Called when the system destroys the activity.
     */
    @Override
    public void onDestroy() {
        // Cancelled before teardown so a late result does not try to show dialogs on a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Creates the options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.solrorix.tilawahbelajar.R.menu.audio_list_options_menu, menu);
        // The share action is pinned to the toolbar when enabled and removed otherwise.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(com.solrorix.tilawahbelajar.R.id.share);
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

        // add refresh item if we need to refresh
        if (needRefreshAction) {
            // The refresh item is kept only for expandable playlists. A spinner requested before
            // the menu existed starts now.
            refreshMenuItem = menu.findItem(com.solrorix.tilawahbelajar.R.id.refresh);
            // start progress cycle if we're ready
            if (progressWhenReady == true) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(com.solrorix.tilawahbelajar.R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case com.solrorix.tilawahbelajar.R.id.stop:
                // Stop is always reported as handled, even without a service.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case com.solrorix.tilawahbelajar.R.id.shuffle_mode_on:
                // handled stays false for the shuffle items, so the superclass also receives them.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case com.solrorix.tilawahbelajar.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case com.solrorix.tilawahbelajar.R.id.repeat_mode_all:
                // Repeat changes are accepted only once a playlist exists; otherwise they fall
                // through to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case com.solrorix.tilawahbelajar.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case com.solrorix.tilawahbelajar.R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case com.solrorix.tilawahbelajar.R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, com.solrorix.tilawahbelajar.R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case com.solrorix.tilawahbelajar.R.id.share:
                String nowPlayingText = "";
                // The share text is taken from the prepared service's now-playing text, skipping
                // "no track", with the path added for web URLs. Otherwise it is built from this
                // playlist's current item, and when both are empty from the app name.
                if (audioService != null && audioService.isPrepared()) {
                    String serviceTitle = audioService.getNowPlayingText();
                    if (serviceTitle != null && serviceTitle.length() > 0 && serviceTitle.equals(getString(com.solrorix.tilawahbelajar.R.string.no_track)) == false) {
                        nowPlayingText = getString(com.solrorix.tilawahbelajar.R.string.listening_to, serviceTitle);
                    }
                    AudioItem serviceItem = audioService.getCurrentItem();
                    if (serviceItem != null && serviceItem.isWebUrl()) {
                        String fileName = serviceItem.path;
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += fileName;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowPlayingText = getNowPlayingText(currentItem);
                }
                if (nowPlayingText.length() == 0) {
                    String appName = AppResources.getAppName(this, themeId);
                    nowPlayingText = getString(com.solrorix.tilawahbelajar.R.string.listening_to, appName);
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);
                handled = true;
                break;
            case com.solrorix.tilawahbelajar.R.id.refresh:
                // The position is saved before rebuilding so the list can scroll back once the
                // expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                // report event
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            default:
                break;
        }

        // Items not handled here fall through to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Prepare options menu prior to being shown to user.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked radio item mirrors the effective mode; any shuffle mode other than
        // SEQUENTIAL checks "on".
        MenuItem shuffleItem = menu.findItem(com.solrorix.tilawahbelajar.R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem modeItem;
                switch (mode) {
                    case SEQUENTIAL:
                        modeItem = subMenu.findItem(R.id.shuffle_mode_off);
                        break;
                    default:
                        modeItem = subMenu.findItem(R.id.shuffle_mode_on);
                        break;
                }
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(com.solrorix.tilawahbelajar.R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                // ALL_TRACKS and ONE_TRACK check their own items, and any other repeat mode checks
                // "off".
                Playlist.RepeatMode mode = getRepeatMode();
                MenuItem modeItem;
                switch (mode) {
                    case ALL_TRACKS:
                        modeItem = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    case ONE_TRACK:
                        modeItem = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    default:
                        modeItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles a click from one of the buttons in the UI.
     *
     * @param clickedView The view that the user pressed.
     */
    @Override
    public void onClick(View clickedView) {
        if (clickedView == null) {
            return;
        }

        int id = clickedView.getId();
        // Play hands this playlist to the service and plays its current index. Without a playlist,
        // index 0 is sent.
        if (id == com.solrorix.tilawahbelajar.R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.solrorix.tilawahbelajar.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.solrorix.tilawahbelajar.extra.PLAYER_TYPE", 0);
                startService(intent);

                // report event
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == com.solrorix.tilawahbelajar.R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == com.solrorix.tilawahbelajar.R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == com.solrorix.tilawahbelajar.R.id.prev) {
            // Previous and next drive the service only while it plays this playlist. Otherwise
            // they just move the local current index and redraw the list without starting
            // playback.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getActionPrevious(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.solrorix.tilawahbelajar.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == com.solrorix.tilawahbelajar.R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getActionNext(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.solrorix.tilawahbelajar.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == com.solrorix.tilawahbelajar.R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE with a toast.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.solrorix.tilawahbelajar.R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.solrorix.tilawahbelajar.R.string.audio_shuffle_is_off));
            }
        } else if (id == com.solrorix.tilawahbelajar.R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, showing a
            // toast for each.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.solrorix.tilawahbelajar.R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.solrorix.tilawahbelajar.R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(com.solrorix.tilawahbelajar.R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Called by the system to save data to restore the state at a later time.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // player and track
        if (pendingTrackItem != null) {
            // A track info fetch still running is saved, so onCreate knows to load the playlist at
            // any age after recreation.
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        // dialog
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // if showing track info, remember the scroll position of the dialog
        if (showingTrackInfo == true && trackInfoView != null) {
            // The dialog's scroll offset is read only while it shows, so its view exists.
            View scrollView = trackInfoView.findViewById(com.solrorix.tilawahbelajar.R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // track info
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // refresh
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        // The refresh and expandable flags go into the saved state, so onCreate can rebuild the
        // menu and its spinner without asking the manager again.
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        // playlist is expandable
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // UI
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Remembers that the instance is being retained for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // indicate that we are retaining the instance
        retainingInstance = true;
        // The flag is cleared again in onPause.
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // playlist
        if (playlistExpandable == true) {
            AdHelper.reset();
            PlaylistStatus status = Audio559099_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Dialog 2 is filled from the trackInfo fields. Title falls back to "track has no
            // title", and each other field hides its heading, divider and text when empty, so no
            // blank sections remain.
            case 2:
                // track info
                if (showingTrackInfo == true && trackInfoView != null) {
                    // set text fields but hide fields with empty values
                    // title
                    TextView titleText = (TextView) trackInfoView.findViewById(com.solrorix.tilawahbelajar.R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(com.solrorix.tilawahbelajar.R.string.track_has_no_title);
                        }
                    }

                    // artist
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    // album
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    // year
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    // shoutcast
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    // description
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // restore the scroll position of the dialog
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.solrorix.tilawahbelajar.R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the dialog has laid out its new
                                // text; an immediate scrollTo on unmeasured content would not
                                // hold.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Preparing dialog 3 starts the fetch. The fetch ends in showTrackInfo or
                // onTrackInfo, which both remove dialog 3 and open dialog 2 with the results (a
                // remote file that can't be read at all gets a toast instead).
                final AudioItem infoTrack = pendingTrackItem;
                if (infoTrack != null) {
                    // live stream: request stream metadata unless this stream already failed
                    if (infoTrack.trackType.isLiveStream()) {
                        // A stream that already failed, recorded in lastBadHtml, is not requested
                        // again. Its info is posted straight to the main handler without stream
                        // status. A null path is treated like a failed stream.
                        if (differsFromLastBadHtml(infoTrack.path)) {
                            this.pendingTrackItem = infoTrack;

                            // A failed fetch records the stream in lastBadHtml, so it isn't
                            // requested again, and shows the info without stream status.
                            StreamInfoTask streamTask = new StreamInfoTask(new Audio559099StreamInfoListener(this, infoTrack));
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{infoTrack.path});
                            break;
                        }
                        pendingTrackItem = null;
                        mainHandler.post(new Audio559099ShowInfoRunnable(this, infoTrack));
                        break;
                    }

                    // prepare to make async request
                    this.pendingTrackItem = infoTrack;
                    // Non-stream tracks are read by one of two tasks that report to the same
                    // metadata listener: AssetTrackInfoTask for bundled files, RemoteTrackInfoTask
                    // for everything else.
                    OnTrackInfoResponse trackListener = new Audio559099MetadataListener(this);
                    // bundled asset
                    if (infoTrack.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(infoTrack, trackListener);
                        trackInfoTask = assetTask;

                        try {
                            String path = infoTrack.path;
                            String assetDirectory = playlist.assetFolder;
                            // An asset folder is joined with a slash. For example, folder "audio"
                            // and path "a.mp3" open "audio/a.mp3", while a null or empty folder
                            // opens the path as given.
                            String assetPath = assetDirectory != null && !"".equals(assetDirectory)
                                    ? assetDirectory + "/" + path : path;
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // When the asset cannot be opened, the task never starts. Its state is
                            // cleared, and the progress dialog is swapped for an
                            // error_finding_file toast on the main thread.
                            e.printStackTrace();
                            // clear async task
                            trackInfoTask = null;
                            // clear item
                            pendingTrackItem = null;
                            // show error
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        String file = infoTrack.path;
                                        String message = getString(com.solrorix.tilawahbelajar.R.string.error_finding_file, file);
                                        showToast(message);
                                    }
                                });
                            }
                        }
                        break;
                    }

                    // Any other track is fetched by path on a background task, which reports to
                    // the same metadata listener.
                    RemoteTrackInfoTask infoTask = new RemoteTrackInfoTask(infoTrack, trackListener);
                    trackInfoTask = infoTask;
                    infoTask.execute(new String[]{infoTrack.path});
                }
                // show an error
                else {
                    // Without a pending item, as after a cancel, the progress dialog is removed
                    // and an error toast shown.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                                String message = getString(com.solrorix.tilawahbelajar.R.string.error_info_request_no_item);
                                showToast(message);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    private boolean differsFromLastBadHtml(String fileOrUrl) {
        // Returns false for a null path or for the stream that last failed, and true for any other
        // path.
        return fileOrUrl != null && fileOrUrl.equals(lastBadHtml) == false;
    }

    /**
     * No setting holds credentials for the streams, so there is no HTTP basic auth to attach.
     */
    void attachHttpBasicAuthToCurrentStream() {
    }

    /**
     * Drops the built info dialog, so showDialog(2) builds and sizes it anew for the new text.
     */
    void adjustDialogSize() {
        removeDialog(2);
    }

    /**
     * Trims the artist and description and makes a missing one empty, so a blank one hides its
     * row.
     */
    void fixTrackArtAndDescription() {
        trackInfoArtist = trackInfoArtist != null ? trackInfoArtist.trim() : "";
        trackInfoDescription = trackInfoDescription != null ? trackInfoDescription.trim() : "";
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // track info
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = factory.inflate(com.solrorix.tilawahbelajar.R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                // OK and cancel both end showingTrackInfo, so recreation does not
                                // reopen the dialog.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
            }
            break;
            // shown while loading track info
            case 3: {
                // Indeterminate, since the fetch reports no progress.
                ProgressDialog infoDialog = new ProgressDialog(this);
                dialog = infoDialog;
                infoDialog.setMessage(getString(com.solrorix.tilawahbelajar.R.string.getting_track_info));
                infoDialog.setIndeterminate(true);
                infoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling during a fetch stops the task and drops the pending item, so
                        // a late result is not shown.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;
            default:
                // Unknown dialog IDs are left to the superclass.
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
}
