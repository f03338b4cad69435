/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a playlist file through
 * Playlist.PlaylistLoader, EXPAND rebuilds the current playlist from four string-array resources
 * through Playlist.PlaylistExpander, and SAVE writes the current playlist to a file. Each outcome
 * is announced through the in-process LocalBroadcastManager. The static currentPlaylist carries
 * the result from one intent to the next, so EXPAND and SAVE act on whatever the last LOAD, EXPAND
 * or setCurrentPlaylist left there. Each status change also goes to SharedPreferences, where
 * readStatus and the isLoading, isExpanding and isSaving checks read it, and CANCEL is acted on in
 * onStartCommand on the main thread.
 */
package com.mivorio.dev717264.app887919;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio460651_PlaylistManager extends IntentService {
	/**
	 * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
	 * hence volatile; savePlaylist also replaces it, so it holds the latest loader, not
	 * necessarily a running one.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, so after one CANCEL every later LOAD in this instance ends in
	 * CANCELLED_LOADING and every later EXPAND in CANCELLED_EXPANDING; SAVE ignores it.
	 */
	private volatile boolean cancelled;
	/**
	 * broadcastError and the not-loaded broadcast copy this value's name into EXTRA_STATUS, so it
	 * must be set before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a single service instance and is shared with getCurrentPlaylist and
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
	public Audio460651_PlaylistManager() {
		super("Audio460651_PlaylistManager");
	}
	
	
	/**
	 * Intents arrive here one at a time on the worker thread; a null intent or an unrecognised
	 * action does nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the limit is 86400000 ms, which is 24 hours;
				// createLoadIntent sends 0, which turns the age check in loadPlaylist off.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				Playlist newPlaylist;
				// A null or empty name skips loading; broadcastError then omits EXTRA_FILENAME
				// when the name is null but includes an empty one.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after loadPlaylist returns, so a cancel that lands
					// during the load discards even a successfully read playlist.
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (newPlaylist != null) {
						if (newPlaylist != null) {
							{
								final Intent playlistLoadedIntent = new Intent();
								playlistLoadedIntent.setAction(ACTION_PLAYLIST_LOADED);
								playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced only on a successful, uncancelled
								// load.
								currentPlaylist = newPlaylist;
								playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
								playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								broadcastManager.sendBroadcast(playlistLoadedIntent);
							}
						}
					} else {
						{
							// A null playlist without cancellation means loadPlaylist left a
							// status such as STALE, NOT_FOUND or ERROR_LOADING, which receivers
							// read from EXTRA_STATUS.
							final Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(notLoadedIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Taken once into a local so that a later change to the static field does not
				// affect this expansion.
				final Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					Playlist expandedPlaylist = null;
					final String playlistID = playlistToExpand.id;
					// The four resource ids default to 0 when absent, so the caller must supply
					// each of them as a string-array resource.
					final int filesResId
							= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId
							= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId
							= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId
					= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String savedPlaylistFilename
							= intent.getStringExtra(EXTRA_FILENAME);
					Resources resources = null;
					// Saving needs the flag set and a non-empty name; a null name passes this
					// test, but savePlaylist then reports ERROR_SAVING.
					final boolean savePlaylist
							= !"".equals(savedPlaylistFilename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Checked before any resource work so a cancelled service returns at once with
					// an error broadcast carrying the playlist id.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else {
						resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(
									playlistToExpand.id, playlistToExpand.name);
							if (expander != null) {
								final String[] fileNames = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Copied from the source playlist so the rebuilt playlist keeps
								// its mode, flags, options and settings.
								expander.mode = playlistToExpand.mode;
								expander.flags = playlistToExpand.flags;
								expander.options = playlistToExpand.options;
								expander.settings = playlistToExpand.settings;
								expandedPlaylist = (expander.expand(
										fileNames, titles, descriptions, trackTypes)).build();
							}
						}
					}
					// A cancelled expander takes precedence, so a playlist built while the cancel
					// arrived is dropped.
					if (expander == null || !expander.isCancelled()) {
						if (expandedPlaylist != null) {
							{
								setStatus(PlaylistStatus.EXPANDED);
								// AudioService receives the playlist as it was before expansion;
								// currentPlaylist is switched to the expanded one just below.
								AudioService.onPlaylistExpanded(playlistToExpand);
								{
									final Intent expandedIntent = new Intent();
									expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
									expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
									currentPlaylist = expandedPlaylist;
									expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
									broadcastManager.sendBroadcast(expandedIntent);
								}
								// The save runs after the expanded broadcast, so the persisted
								// status moves from EXPANDED to SAVING and then SAVED or
								// ERROR_SAVING.
								if (savePlaylist) {
									savePlaylist(expandedPlaylist, savedPlaylistFilename);
								}
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistID);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					// Reached when nothing has been loaded or set, so the error broadcast carries
					// neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename
						= intent.getStringExtra(EXTRA_FILENAME);
				// A null currentPlaylist or filename ends in ERROR_SAVING inside savePlaylist.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

    @Override
    public void onCreate() {
	    super.onCreate();
	    // Every broadcast in this class goes through this manager, and onCreate runs before any
	    // intent is handled.
	    broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() {
		// A running loader is left alone while a save is in progress; a pending or running
		// expander is always cancelled.
		if (status != PlaylistStatus.SAVING
				&& loader != null && (loader.isPending() || loader.isRunning()))  {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL reaches the loader and
	 * expander while the worker is still busy; the CANCEL intent itself is still queued and then
	 * ignored by onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startID) {
	    // a cancel request is handled here, before the queued intents are processed
	    if (intent != null) {
	    	final String action = intent.getAction();
	    	if (ACTION_CANCEL.equals(action)) {
	    		cancelled = true;
	    		if (loader != null) {
	    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		}
	    		if (expander != null) {
	    			expander.cancel();
	    		}
	    		// Asks the service to stop, which leads to onDestroy and its own cancellation of
	    		// pending or running work.
	    		this.stopSelf();
	    	}
	    }
        return super.onStartCommand(intent, flags, startID);
    }

	public static final String ACTION_EXPAND
			= "com.mivorio.dev717264.app887919.Audio460651.PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD
			= "com.mivorio.dev717264.app887919.Audio460651.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE
			= "com.mivorio.dev717264.app887919.Audio460651.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL
			= "com.mivorio.dev717264.app887919.Audio460651.PlaylistManager.action.CANCEL";
	public static final String EXTRA_FILENAME
			= "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS
			= "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID
			= "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID
			= "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID
			= "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID
			= "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID
			= "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING
			= "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS
			= "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
	public static final String ACTION_PLAYLIST_LOADED
			= "com.mivorio.dev717264.app887919.Audio460651.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED
			= "com.mivorio.dev717264.app887919.Audio460651.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED
			= "com.mivorio.dev717264.app887919.Audio460651.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED
			= "com.mivorio.dev717264.app887919.Audio460651.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR
			= "com.mivorio.dev717264.app887919.Audio460651.PlaylistManager.broadcast.ERROR";
	
	
	/**
	 * Sends a max age of 0, so a file loaded through this intent is never rejected as stale.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent loadIntent = new Intent(
				ACTION_LOAD, null,
				context, Audio460651_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
	
	// load playlist from file
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Returns a playlist only when the load neither failed nor was cancelled and passed the
		// age check; every other path returns null, with the status set except on cancel.
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long elapsedMillisecs;
				final long startTimeMillisecs = System.currentTimeMillis();
				loader.load(this, filename);
				// If load leaves the loader failed, the status becomes ERROR_LOADING; a cancel
				// sets no status here.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Start time minus the loader's timestamp; for example, a timestamp 90000000
					// ms before the start gives 90000000, which exceeds a 86400000 limit and
					// yields STALE.
					elapsedMillisecs = startTimeMillisecs - loader.timestamp;
					// Only a positive limit enables the check, and a negative age (timestamp after
					// the start) also counts as stale.
					if (maxAgeMillisecs > 0
							&& (elapsedMillisecs < 0 || elapsedMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// AudioService is told about the playlist only on this fresh path.
						result = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex1) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex2) {
				ex2.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	
	/**
	 * Reads the status written by writeStatus, so it works without a running service; with no
	 * stored key it returns UNKNOWN, and a stored name that is not a PlaylistStatus constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// This preference file name must match the one in writeStatus.
		final SharedPreferences prefs = ctxWrapper.getSharedPreferences(
				"com.mivorio.dev717264.app887919.Audio460651.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String statusStr = prefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(statusStr);
			}
		}
		return result;
	}
	
	
	public static String getPrefsPrefix() {
		return "com.mivorio.dev717264.app887919.Audio460651.PlaylistManager.";
	}


	/**
	 * Sets the playlist that the next EXPAND or SAVE will use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}


	// save playlist to file
	private void savePlaylist(Playlist playlist, String filename) {
		// Writes through a new PlaylistLoader that wraps the playlist. A null playlist, a null or
		// empty name, or an IOException ends in ERROR_SAVING with an error broadcast; success ends
		// in SAVED with a saved broadcast.
		boolean savingOK = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				savingOK = true;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		if (!savingOK) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		}
	}


	/**
	 * Keeps the in-memory status and the persisted copy in step on every change.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus("STATUS", status);
	}


	private void broadcastSaved(String filename) {
		final Intent savedIntent = new Intent();
		savedIntent.setAction(ACTION_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(savedIntent);
	}


	private void writeStatus(String key, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev717264.app887919.Audio460651.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the next step or
				// broadcast runs.
				prefsEditor.commit();
			}
		}
	}


	private void broadcastError(String filename, String playlistID) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	static boolean isExpanding(ContextWrapper ctxWrapper) {
		return (readStatus(ctxWrapper) == PlaylistStatus.EXPANDING);
	}
	
	
	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper ctxWrapper) {
		final PlaylistStatus status = readStatus(ctxWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}


	static boolean isSaving(ContextWrapper ctxWrapper) {
		final PlaylistStatus status = readStatus(ctxWrapper);
		// EXPANDING also counts as saving.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

}
