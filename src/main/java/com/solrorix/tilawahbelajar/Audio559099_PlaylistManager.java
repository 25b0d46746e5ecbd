/*
 * Loads, expands and saves playlists on an IntentService worker thread, and reports outcomes as
 * local broadcasts. Each step is recorded as a PlaylistStatus in shared preferences so other
 * components can poll it through readStatus and the is* helpers. A load reads a
 * Playlist.PlaylistFile, checks its age, hands the result to AudioService and keeps it in the
 * static currentPlaylist. Expand builds a new playlist from four string-array resources around
 * currentPlaylist's metadata, swaps it into AudioService and can then save it; save writes
 * currentPlaylist to a file. Cancel intents are caught in onStartCommand on the main thread, which
 * flags and cancels the in-flight file or builder that the worker checks after each step.
 */
package com.solrorix.tilawahbelajar;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio559099_PlaylistManager extends IntentService {
	// Actions
	static final String ACTION_PREFIX = "com.solrorix.tilawahbelajar.Audio559099.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Local broadcasts
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
			ACTION_PREFIX + "broadcast.ERROR";

	// Intent extras
	private static final String EXTRA_PREFIX = "com.solrorix.tilawahbelajar.PlaylistManager.";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/**
	 * Static so it outlives each service instance, which IntentService destroys once its queue
	 * empties. Expand and save read it, so a successful load or setCurrentPlaylist must come
	 * before them or they report an error.
	 */
	private static Playlist currentPlaylist = null;
	// Default maximum validity for a cached playlist
	private static final long   MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read or change them on the main thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistBuilder playlistExpander;

	
	/**
	 * Creates an Intent to load a playlist in the background.
	 * @param filename the playlist file to load
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio559099_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);     
		// Zero turns off the staleness check, since loadPlaylist only compares ages when
		// maxAgeMillis is above zero.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is cancelled, has failed, is stale, is missing or throws
	 * IOException, setting the matching status; a cancelled or failed file leaves the status at
	 * LOADING. Example: maxAgeMillis is one day and the file's timestamp is 25 hours old, so age
	 * exceeds the limit, the status becomes STALE and null is returned.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// Taken before the load so the time spent reading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, fileName);
				if (playlistFile.isCancelled() || playlistFile.hasFailed())
					; // Do nothing
				else {
					long age = now - playlistFile.timestamp;
					// A negative age, meaning a timestamp later than now, is also treated as
					// stale.
					if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis)))
						setStatus(PlaylistStatus.STALE);
					else {
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist before onHandleIntent broadcasts it,
						// so receivers can rely on it being loaded.
						AudioService.loadPlaylist(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	public static String getActionPrefix() { return ACTION_PREFIX; }

	//   PlaylistStatus
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
	    PlaylistStatus s = PlaylistStatus.UNKNOWN;
        // The preferences name is ACTION_PREFIX without its trailing dot and must match
        // saveStatusPref. valueOf throws if the stored text is not a PlaylistStatus name.
        SharedPreferences pref = contextWrapper.getSharedPreferences(
                Audio559099_PlaylistManager.ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (pref != null) {
            if (pref.contains("STATUS"))
                s = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return s;
	}

	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	static boolean isLoading(ContextWrapper contextWrapper) {
	    PlaylistStatus s = readStatus(contextWrapper);
	    // EXPANDING counts as both loading and saving because an expansion replaces the playlist
	    // and may end with a save.
	    return ((s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING));
	}

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus s = readStatus(contextWrapper);
        return ((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    //   Constructor
	public Audio559099_PlaylistManager() {
		super(Audio559099_PlaylistManager.class.getSimpleName());
	}

	/**
	 * A null playlist, or a null or empty file name, goes straight to ERROR_SAVING with an error
	 * broadcast carrying that name. An IOException from save falls through to the same path.
	 */
	private void savePlaylist(Playlist playlist, String playlistFileName) {
		if ((playlist != null) && (playlistFileName != null) && !"".equals(playlistFileName)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile == null)
				return;
			try {
				playlistFile.save(this, playlistFileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(playlistFileName);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		} 
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFileName, null);
	}

	/**
	 * Keeps the field and the stored preference in step. commit writes synchronously, so a reader
	 * on another thread sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatusPref("STATUS", status);
	}

	private void broadcastSaved(String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FILENAME, filename);  
		broadcastManager.sendBroadcast(localIntent);
	}
	
	private void saveStatusPref(String key, PlaylistStatus status) {
	    SharedPreferences pref = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
	            Context.MODE_PRIVATE);
	    if (pref != null) {
	        SharedPreferences.Editor prefEditor = pref.edit();
	        if (prefEditor != null) {
	            prefEditor.putString(key, status.name());
	            prefEditor.commit();
	        }
	    }
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status as it stands at call time, so every caller sets the status before
		// broadcasting.
		localIntent.putExtra(EXTRA_STATUS, status.name());  
		if (filename != null)
			localIntent.putExtra(EXTRA_FILENAME, filename);  
		if (playlistId != null)
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);  
		broadcastManager.sendBroadcast(localIntent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because onHandleIntent runs only after onCreate, and every broadcast goes
		// through this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() {
		// While the status is SAVING the file is left alone, so a save in progress is not marked
		// cancelled; otherwise a loading or saving file is marked CANCELLED and a started or
		// running builder is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ((playlistFile != null) && (playlistFile.isLoading() || playlistFile.isSaving()))
				playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}
		if ((playlistExpander != null) && (playlistExpander.isStarted() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The one-day default applies only when the extra is absent; createLoadIntent always
			// passes 0.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
			if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

			Playlist playlist = loadPlaylist(filename, maxAge);
			// Checked after the load returns, so a cancel that arrived mid-load yields
			// CANCELLED_LOADING instead of a loaded or not-loaded broadcast.
			if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || 
					((playlistExpander != null) && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null) {
				// Broadcast loaded playlist
				if (playlist != null) {
					Intent localIntent = new Intent();
					localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced only on success; a failed load keeps the
					// previous one.
					currentPlaylist = playlist;
					localIntent.putExtra(EXTRA_FILENAME, filename);  
					localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(localIntent);
				}
			} else {
				Intent localIntent = new Intent();
				localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Here the status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the
				// file reported failure.
				localIntent.putExtra(EXTRA_STATUS, status.name());  
				localIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(localIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			Playlist metaPlaylist = currentPlaylist;
			if (metaPlaylist != null) {
				String currentPlaylistId = metaPlaylist.id;

				// Retrieve expansion arguments
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; savePlaylist then rejects it and reports
				// ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// Expand the meta playlist if not cancelled
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, metaPlaylist.id);
					return;
				} else if (metaPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						playlistExpander = 
								new Playlist.PlaylistBuilder(metaPlaylist.id, metaPlaylist.title);
						if (playlistExpander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							playlistExpander.author = metaPlaylist.author;
							playlistExpander.coverArt = metaPlaylist.coverArt;
							playlistExpander.description = metaPlaylist.description;
							playlistExpander.baseUri = metaPlaylist.baseUri;
							playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				} 
				// Checked after build so a cancel during addTracks yields CANCELLED_EXPANDING and
				// the metaplaylist stays current.
				if ((playlistExpander != null) && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
					return;
				}

				// Broadcast expanded playlist
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// The unexpanded meta playlist is unloaded before currentPlaylist is replaced
					// by its expansion, which the service gets in its place.
					AudioService.unloadPlaylist(metaPlaylist);  // Unload unexpanded current playlist
					AudioService.loadPlaylist(playlist);
					if (playlist != null) {
						Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist; // Update the current playlist
						localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(localIntent);
					}
					// Runs after the expanded broadcast, so the status moves EXPANDED, SAVING,
					// then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// A null currentPlaylist makes savePlaylist report ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}

	// Process intent from startService
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while the
		// worker is busy. The flag is never reset, so later intents handled by this same instance
		// are reported as cancelled. The intent is still passed to super, and its onHandleIntent
		// branch does nothing.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null)
				playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
            stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
