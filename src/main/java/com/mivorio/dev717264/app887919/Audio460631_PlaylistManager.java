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

/**
 * Handles LOAD, EXPAND and SAVE one intent at a time on the IntentService worker thread. Status
 * lives in a field and in shared preferences, so other components can read it through the static
 * getters.
 */
public class Audio460631_PlaylistManager extends IntentService {
	
	private static final String PREFS_FILE = "com.mivorio.dev717264.app887919.Audio460631.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	private static final String KEY_PREFIX = "com.mivorio.dev717264.app887919.Audio460631.PlaylistManager.";

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives this service instance and is shared by every instance in
	 * the process.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms. It applies only when a LOAD intent has no max-age
	 * extra.
	 */
	private static final int DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 1 day
	private static final String ACTION_LOAD = "com.mivorio.dev717264.app887919.Audio460631.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev717264.app887919.Audio460631.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev717264.app887919.Audio460631.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460631.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev717264.app887919.Audio460631.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev717264.app887919.Audio460631.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev717264.app887919.Audio460631.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev717264.app887919.Audio460631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev717264.app887919.Audio460631.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public Audio460631_PlaylistManager() {
		super("Audio460631_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context packageContext, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, packageContext, Audio460631_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so any cached file is
        // reused however old it is.
        long maxAgeMillisecs = 0;
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);
		return intent;
	}

	/**
	 * Load the playlist.
	 * 
	 * @param normFilename
	 *            file to load, cannot be null
	 * @param maxAgeMillisecs
	 *            maximum age of cached playlist file for it to be reused
	 * @return Playlist or null if the playlist couldn't be loaded
	 */
	private Playlist loadPlaylist(String normFilename, long maxAgeMillisecs) {
		Playlist result = null;
		PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long loadStartTime = System.currentTimeMillis();
				loader.load(this, normFilename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// A negative span means the file timestamp is later than the load start. For
					// example, with a max age of 86,400,000 ms and a file saved two days earlier,
					// the span is 172,800,000, so the status is STALE and the result is null.
					long fileSpan = loadStartTime - loader.timestamp;
					if (maxAgeMillisecs > 0 && (fileSpan < 0 || fileSpan > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// A cancelled load leaves the status unchanged; a failed one sets ERROR_LOADING.
				return result;
			} catch (FileNotFoundException e) {
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Only the two exception paths reach this line.
			setStatus(newStatus);
		}
		return result;
	}

	/**
	 * Status of the playlist manager.
	 * 
	 * @param c
	 *            context
	 * @return current status
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_KEY)) {
				// The stored name must match a PlaylistStatus constant; otherwise valueOf throws
				// IllegalArgumentException. Renaming a constant breaks status values already
				// stored.
				result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	public static String getKeyPrefix() {
		return KEY_PREFIX;
	}

	/**
	 * Set the current playlist.
	 * 
	 * @param playlist current playlist to set
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Save the current playlist.
	 * If anything goes wrong, set the status and broadcast an error.
	 * 
	 * @param playlistToSave current playlist to save
	 * @param filename file to save to
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		// A null or empty filename, or a null playlist, reports ERROR_SAVING without touching the
		// loader.
		if (playlistToSave == null || filename == null || "".equals(filename)) {
			// If anything's wrong, set the error status.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field, so while status is SAVING onDestroy leaves this
			// loader running.
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader == null) {
				return;
			} else {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					// If anything went wrong, set the error status.
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Set this manager's status. This also stores it in the shared preferences.
	 * 
	 * @param statusToSet status to set
	 */
	private void setStatus(PlaylistStatus statusToSet) {
		status = statusToSet;
		putStatus(STATUS_KEY, statusToSet);
	}

	/**
	 * Broadcast an intent indicating that the playlist has been saved. This is sent
	 * to anyone in the same app (Process) that cares.
	 * @param filename file the playlist was saved to
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(savedIntent);
	}

	/**
	 * Set a status preference.
	 * 
	 * @param key
	 *            pref to set
	 * @param value
	 *            value to set it to
	 */
	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) {
			return;
		}
		editor.putString(key, value.name());
		// commit writes synchronously, so the new status is stored before any broadcast that
		// follows and before the static getters read it.
		editor.commit();
	}

	/**
	 * Broadcast an error message indicating that there was some sort of problem
	 * loading, expanding, or saving the playlist.
	 * 
	 * @param filename
	 *            filename, if any
	 * @param playlistId
	 *            ID of playlist, if any
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent messageIntent = new Intent();
		messageIntent.setAction(BROADCAST_ERROR);
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast carries the current status, so callers must call setStatus before
        // broadcastError.
        messageIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	messageIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
		localBroadcastManager.sendBroadcast(messageIntent);
	}
	
	/**
	 * Get the current playlist used by this manager.
	 * 
	 * @return current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Is the playlist expanding right now?
	 * 
	 * @param c context
	 * @return true if playlist is being expanded currently
	 */
	static boolean isExpanding(ContextWrapper c) {
		return getStatus(c) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Is the playlist in the process of loading or expanding?
	 * 
	 * @param c context
	 * @return true if the playlist was loading or expanding, false otherwise
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus playlistStatus = getStatus(c);
		return playlistStatus == PlaylistStatus.LOADING
				|| playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Is the playlist in the process of saving or expanding?
	 * 
	 * @param c context
	 * @return true if the playlist was saving or expanding, false otherwise
	 */
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus playlistStatus = getStatus(c);
		return playlistStatus == PlaylistStatus.SAVING
				|| playlistStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		return;
	}

	
	@Override
	public void onDestroy() {
		// A save in progress is not cancelled. Only loads and expansions are stopped when the
		// service is destroyed.
		if (status != PlaylistStatus.SAVING) {
			// Cancel any loading that's in progress, unless a save is in progress.
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
		return;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// createLoadIntent always supplies this extra, so the one-day default applies only to
			// intents built some other way.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS); 
			Playlist loadedPlaylist = null;
			if (filename == null || "".equals(filename)) {
				// If anything's wrong, set the error status.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
			// The cancelled flag is never cleared here. Once CANCEL arrives, every later LOAD or
			// EXPAND handled by this instance takes its cancel path.
			if (cancelled
					|| (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				// This overrides whatever status loadPlaylist left behind.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (loadedPlaylist != null) {
				if (loadedPlaylist != null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Assigned before the intent is passed to localBroadcastManager, so receivers
					// can already read the new playlist through getCurrentPlaylist.
					currentPlaylist = loadedPlaylist;
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
					localBroadcastManager.sendBroadcast(loadedIntent);
				}
			} else {
				Intent loadedIntent = new Intent();
				loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status here is STALE, NOT_FOUND or ERROR_LOADING.
				loadedIntent.putExtra(EXTRA_STATUS, status.name());
		        loadedIntent.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(loadedIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist expandedPlaylist = null;
			// Expansion always works on the playlist that was current when this intent started.
			Playlist playlistToExpand = currentPlaylist;
			if (playlistToExpand == null) {
				// If anything's wrong, set the error status.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistToExpandId = playlistToExpand.id;
			// All four IDs must be supplied. With the default 0, getStringArray throws
			// Resources.NotFoundException.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename disables saving. A null filename still passes this test, and
			// savePlaylist then reports ERROR_SAVING.
			boolean saveFile = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistToExpand.id);
				return;
			} else if (playlistToExpand != null) {
				Resources res = getResources();
				if (res != null) {
					expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
					if (expander != null) {
						expander.author = playlistToExpand.author;
						expander.album = playlistToExpand.album;
						expander.imageUrl = playlistToExpand.imageUrl;
						expander.genre = playlistToExpand.genre;
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
								.build();
					}
				}
			}
			if (expander != null && expander.isCancelled()) {
				// If anything was cancelled, set the error status.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistToExpandId);
				return;
			}

			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlistToExpand);
				if (expandedPlaylist != null) {
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Assigned before the expanded intent is passed on, for the same reason as on
					// load.
					currentPlaylist = expandedPlaylist;
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					localBroadcastManager.sendBroadcast(expandedIntent);
				}
				if (saveFile) {
					// Saving comes after the EXPANDED broadcast, so the status then moves on to
					// SAVING and then SAVED or ERROR_SAVING.
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				// if anything's wrong, set the error status.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistToExpandId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// This is handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel any running load or expanding.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// CANCEL is acted on here on the main thread rather than queued behind the running
			// intent, which would delay it until that work finished.
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
