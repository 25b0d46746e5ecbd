/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file, EXPAND builds
 * a fuller playlist from string-array resources, and SAVE writes the current playlist to a file.
 * Each outcome goes out as a local broadcast. Every status change is also stored in
 * SharedPreferences, so the static helpers such as isLoading can check progress from other
 * components. The static currentPlaylist links the operations: a successful load or expand sets
 * it, and EXPAND and SAVE read it, so one of those must have run first or setCurrentPlaylist must
 * have been called. CANCEL is handled on the main thread in onStartCommand.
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

public class Audio559093_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance; setCurrentPlaylist and the loaded and expanded
	 * broadcasts set it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and mark this object
	 * cancelled while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	
	/**
	 * Set only by a CANCEL intent; LOAD and EXPAND check it to report a cancelled result.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status; error and not-loaded broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager localBroadcastManager;
	
	public Audio559093_PlaylistManager() {
		super("Audio559093_PlaylistManager");
	}
	
	/**
	 * Returns a playlist only when the file loads and is fresh enough, and also hands it to
	 * AudioService. Returns null when the file is missing, stale or unreadable, each with its own
	 * status. If the load is cancelled or fails without an exception, it also returns null but
	 * sets no status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		playlistFile = new Playlist.PlaylistFile();
		
		if (playlistFile != null) {
			try {
				// The time is taken before the load, so a slow read does not add to the file's
				// age.
				long timeNow = System.currentTimeMillis();
				
				playlistFile.load(this, filename);
				
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					// With a one-day limit (86,400,000 ms), a file 90,000,000 ms old is STALE. A
					// negative age means the timestamp is in the future, and that also counts as
					// stale. A limit of 0 or less turns the check off.
					long fileAgeMillisecs = timeNow - playlistFile.timestamp;
					
					// A stale playlist is not returned so that it gets loaded again
					if ((maxAgeMillisecs > 0)
							&& ((fileAgeMillisecs < 0) || (fileAgeMillisecs > maxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.loadPlaylist(playlist);
					}
				}
			}
			catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException error) {
				error.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}	
	
	/**
	 * Falls back to UNKNOWN when no status has been stored yet. Enum valueOf throws if the stored
	 * string is not a constant name.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context) {
		PlaylistStatus status;
		
		status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);	
		if ((settings != null) && (settings.contains(PLAYLIST_STATUS))) {
			status = PlaylistStatus.valueOf(settings.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}	
	
	/**
	 * Same prefix that the ACTION_ and BROADCAST_ names are built from.
	 */
	public static String getActionPrefix() {
		return PACKAGE_NAME + "PlaylistManager.";
	}	
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio559093_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING plus an error
	 * broadcast. A successful save returns early, and an IOException falls through to that same
	 * error path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) &&
			(filename != null) &&
			(!"".equals(filename))) {

			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			
			if (playlistFile == null) {
				return;
			}
			
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException error) {
				error.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);					
		broadcastError(filename, null);
	}
	
	/**
	 * commit() in saveStatus writes synchronously, so the static helpers read the new value as
	 * soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(PLAYLIST_STATUS, newStatus);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);		
	}	
	
	/**
	 * Marks an in-flight load as cancelled, and cancels a started or running builder. While the
	 * status is SAVING the file is left alone, so a save under way is not cut off.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING &&
			playlistFile != null &&	
			(playlistFile.isLoading() ||
			playlistFile.isSaving())) {
			playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}
		
		if (playlistExpander != null) {
			if (playlistExpander.isStarted() ||
				playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent. createLoadIntent passes 0, which
				// accepts a file of any age.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				Playlist playlist = null;
				
				if ((filename != null) &&
					(!"".equals(filename))) {
					
					playlist = loadPlaylist(filename, maxAgeMillisecs);
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Cancellation is checked after the load and wins, so even a playlist that was
				// read is reported as CANCELLED_LOADING.
				if (cancelled ||
					((playlistFile != null) &&
					(playlistFile.isCancelled())) ||
					((playlistExpander != null) &&
					(playlistExpander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					if (playlist != null) {
						broadcastPlaylistLoaded(filename, playlist);
					} else {
						// The broadcast carries the status, so receivers can tell STALE from
						// NOT_FOUND or ERROR_LOADING.
						broadcastPlaylistNotLoaded(filename);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// With no current playlist, the else branch reports ERROR_EXPANDING with neither
				// filename nor id.
				final Playlist playlist = currentPlaylist;
				
				if (playlist != null) {
					String id = playlist.id;
					// The resource ids default to 0. Resources.getStringArray throws
					// NotFoundException for an id that is not a string array, so callers must
					// supply all four.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, because "".equals(null) is false.
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources resources = getResources();
							
						if (resources != null) {
							// Kept in a field so that onStartCommand and onDestroy can cancel it
							// from the main thread.
							playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] types = resources.getStringArray(typesResId);
								
								playlistExpander.description = playlist.description;
								playlistExpander.coverArt = playlist.coverArt;
								playlistExpander.author = playlist.author;
								playlistExpander.baseUri = playlist.baseUri;
								
								// The metadata is copied from the original playlist, and the
								// tracks come from the four parallel arrays.
								expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, types).build();
							}
						}
					}
					
					// A cancelled builder is reported as cancelled even if build() produced a
					// playlist.
					if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService swaps the original playlist for the expanded one, which
							// the broadcast carries too.
							AudioService.unloadPlaylist(playlist);
							AudioService.loadPlaylist(expandedPlaylist);
							
							broadcastPlaylistExpanded(expandedPlaylist);
							
							// Saving runs after the expanded broadcast, so receivers see EXPANDED
							// before the status moves to SAVING.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, id);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// If no playlist is current, savePlaylist ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL reaches the running work at
	 * once rather than waiting behind it. The intent is still passed to super, and onHandleIntent
	 * then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * The status name shows which operation failed. The filename and playlist id are added only
	 * when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		localBroadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Side effect: the loaded playlist becomes the one that later EXPAND and SAVE intents
			// act on.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);				
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		    localBroadcastManager.sendBroadcast(intent);
		}
	}	
	
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
	    localBroadcastManager.sendBroadcast(intent);		
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The expanded playlist replaces the original as the current one.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		    localBroadcastManager.sendBroadcast(intent);
		}		
	}	

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
	    localBroadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);	
		
		if (settings != null) {
	      SharedPreferences.Editor editor = settings.edit();
	      
	      if (editor != null) {
	         editor.putString(key, value.name());
	         editor.commit();
	      }
		}
	}

	/**
	 * Max age 0 turns off the freshness check in loadPlaylist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio559093_PlaylistManager.class);
		intent.putExtra(Audio559093_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio559093_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}	
	
	static boolean isExpanding(ContextWrapper context) {
		boolean isExpanding;
		PlaylistStatus status;
		
		isExpanding = false;
		status = getStoredStatus(context);
		
		if (status == PlaylistStatus.EXPANDING) {
			isExpanding = true;
		}
		
		return isExpanding;
	}
	
	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper context) {
		boolean isLoading;
		PlaylistStatus status;
		
		isLoading = false;
		status = getStoredStatus(context);
		
		if ((status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING)) {
			isLoading = true;
		}
		
		return isLoading;
	}	

	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean isSavingOrExpanding;
		PlaylistStatus status;
		
		isSavingOrExpanding = false;
		status = getStoredStatus(context);
		
		if ((status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING)) {
			isSavingOrExpanding = true;
		}
		
		return isSavingOrExpanding;
	}
	
	/**
	 * Key and file name for the stored status that getStoredStatus and saveStatus share.
	 */
	static final String 
			PLAYLIST_STATUS = "STATUS",
			PLAYLIST_MANAGER_PREFERENCES = "com.solrorix.tilawahbelajar.Audio559093.PlaylistManager";

	private static final String
			PACKAGE_NAME = "com.solrorix.tilawahbelajar.Audio559093.",
			
			EXTRA_FILES_RES_ID = "com.solrorix.tilawahbelajar.PlaylistManager.extra.FILES_RES_ID",
			EXTRA_TITLES_RES_ID = "com.solrorix.tilawahbelajar.PlaylistManager.extra.TITLES_RES_ID",
			EXTRA_DESCRIPTIONS_RES_ID = "com.solrorix.tilawahbelajar.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			EXTRA_TRACK_TYPES_RES_ID = "com.solrorix.tilawahbelajar.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			EXTRA_FILENAME = "com.solrorix.tilawahbelajar.PlaylistManager.extra.FILENAME",
			EXTRA_PLAYLIST_ID = "com.solrorix.tilawahbelajar.PlaylistManager.extra.PLAYLIST_ID",
			
			EXTRA_MAX_AGE_MILLISECS  = "com.solrorix.tilawahbelajar.PlaylistManager.extra.MAX_AGE_MILLISECS",
			EXTRA_SAVE_AFTER_EXPANDING  = "com.solrorix.tilawahbelajar.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			EXTRA_STATUS  = "com.solrorix.tilawahbelajar.PlaylistManager.extra.STATUS",
			
			BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME + "PlaylistManager.broadcast.PLAYLIST_LOADED",
			BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
			BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME + "PlaylistManager.broadcast.PLAYLIST_EXPANDED",
			BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME + "PlaylistManager.broadcast.PLAYLIST_SAVED",
			BROADCAST_ERROR = PACKAGE_NAME + "PlaylistManager.broadcast.ERROR",
			
			ACTION_LOAD = PACKAGE_NAME + "PlaylistManager.action.LOAD",
			ACTION_EXPAND = PACKAGE_NAME + "PlaylistManager.action.EXPAND",
			ACTION_SAVE = PACKAGE_NAME + "PlaylistManager.action.SAVE",			
			ACTION_CANCEL = PACKAGE_NAME + "PlaylistManager.action.CANCEL";			
}
