/*
 * Loads, expands and saves playlists one request at a time on the IntentService worker thread, and
 * reports each result as a local broadcast. Progress is kept both in the volatile status field and
 * in SharedPreferences, so the static readers can query it from any component. The static
 * loadedPlaylist carries data between requests: a successful load sets it, expand reads and
 * replaces it, and save writes it out. Expand and save therefore need an earlier successful load
 * or a setLoadedPlaylist call. Cancel intents are acted on in onStartCommand, which sets flags
 * that the worker checks between steps.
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

/**
 * Service used to load, save, and expand playlists outside of the UI thread.
 */
public class Audio460731_PlaylistManager extends IntentService {
	// Actions
	public static final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460731.PlaylistManager.action.CANCEL";

	public static final String ACTION_LOAD = "com.mivorio.dev717264.app887919.Audio460731.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev717264.app887919.Audio460731.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev717264.app887919.Audio460731.PlaylistManager.action.SAVE";

	// Extras
	public static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Read as a long. When absent it defaults to one day; zero or a negative value turns off the
	 * staleness check.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * These four extras are string-array resource ids read with a default of 0, and expansion
	 * reads all four arrays.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
	/**
	 * Honored only when the filename extra is not the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Broadcasts
	/** Broadcast when a playlist is loaded and ready */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev717264.app887919.Audio460731.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /** Broadcast when there is a problem retrieving a playlist */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev717264.app887919.Audio460731.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /** Broadcast when a playlist is expanded and ready */
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev717264.app887919.Audio460731.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /** Broadcast when a playlist is saved and ready */
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev717264.app887919.Audio460731.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /** Broadcast when loading, expanding or saving a playlist fails or is cancelled */
    public static final String BROADCAST_ERROR = "com.mivorio.dev717264.app887919.Audio460731.PlaylistManager.broadcast.ERROR";
    
    /**
     * Static, so the playlist outlives this service instance and can be read through
     * getLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    
    public static final String PREFERENCES_MANAGER = "com.mivorio.dev717264.app887919.Audio460731.PlaylistManager";
    public static final String KEY_PREFIX = PREFERENCES_MANAGER+'.';
    public static final String KEY_STATUS = "STATUS";
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced for each load and save. The main thread may mark it cancelled while the worker is
	 * using it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a cancel intent and not reset anywhere here, so it lasts for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Assigned in onCreate, which runs before any intent is handled.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audio460731_PlaylistManager() {
		super("Audio460731_PlaylistManager");
	}

	/** Create an Intent designed to load a playlist */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 turns off the staleness check, so a saved file of any age is accepted.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio460731_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null on failure, stale data or cancellation, with status set to ERROR_LOADING,
	 * NOT_FOUND or STALE. After a cancellation the status stays LOADING, and the caller detects
	 * it. On success the status becomes FRESH and AudioService is told.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist j = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (null != playlistLoader) {
			try {
				// Captured before loading, so the age is measured from when the request started.
				long curr = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
					return j; // If loading failed, playlist will be null

				// A positive maximum age marks older (or future-dated) files as stale
				long age = curr - playlistLoader.timestamp;
				// With a max age of 86,400,000 and a file written two days ago, age is
				// 172,800,000, which exceeds the limit, so the result is STALE. A negative age (a
				// timestamp in the future) is stale too.
				if (maxAgeMilliSecs > 0L && (age < 0L || age > maxAgeMilliSecs)) {
					setStatus(PlaylistStatus.STALE);
					return j;
				}
				// The contents are read only after the failure, cancellation and age checks have
				// passed.
				j = playlistLoader.readPlaylist(this);

				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(j);
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so its catch must come first
				// to report NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return j;
	}

	/** Read the last stored status of the playlist manager */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// A missing key yields UNKNOWN. valueOf throws for a string that is not a constant name,
		// but putStatus stores only enum names.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// This is the same preferences file putStatus writes, so any context sees the latest
		// status.
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_MANAGER, Context.MODE_PRIVATE);
		if (pref != null && pref.contains(KEY_STATUS))
			status = PlaylistStatus.valueOf(pref.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	/** Prefix of the keys belonging to this playlist manager */
	public static String getKeyPrefix() {
		return KEY_PREFIX;
	}

	/** Save loaded playlist so it can be shared. */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename, or no loaded playlist, ends with ERROR_SAVING and an error
		// broadcast.
		if (playlist == null || filename == null || "".equals(filename)) {
			// Abort. Cannot save without a playlist and a filename
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// The SAVING status also keeps onDestroy from cancelling this loader.
		setStatus(PlaylistStatus.SAVING);
		// Wraps the playlist in a new loader, replacing whatever loader a previous load left.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (null == playlistLoader)
			return;
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			// A successful save returns here; an IOException falls through to the error tail.
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Updates both the in-memory copy, used by broadcastError and onDestroy, and the persisted
	 * copy, used by the static readers.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(KEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent roadcastIntent = new Intent();
		roadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		roadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		roadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(roadcastIntent);
	}

	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences pref = getSharedPreferences(PREFERENCES_MANAGER, Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor prefEdit = pref.edit();
			if (prefEdit != null) {
				prefEdit.putString(key, value.name());
				// commit writes synchronously, so the stored status is current before any
				// broadcast that follows. Blocking is acceptable on the worker thread.
				prefEdit.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent roadcastIntent = new Intent();
		roadcastIntent.setAction(BROADCAST_ERROR);
		roadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status tells receivers which failure happened, e.g. CANCELLED_LOADING versus
		// ERROR_SAVING.
		roadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			roadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			roadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(roadcastIntent);
	}

    /** Return the playlist that has already been loaded */
    static Playlist getLoadedPlaylist() {
    	return loadedPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	return readStatus(context) == PlaylistStatus.EXPANDING; 
    }

    /** Used by clients to determine status of playlist loading.
     *  Return true if playlist manager status is LOADING or EXPANDING */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus state = readStatus(context);
    	return state == PlaylistStatus.LOADING || state == PlaylistStatus.EXPANDING; 
    }

    /** Used by clients to determine status of playlist saving.
     *  Return true if playlist manager status is SAVING or EXPANDING */
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus state = readStatus(context);
    	return state == PlaylistStatus.SAVING || state == PlaylistStatus.EXPANDING; 
    }

    /** Set up the local broadcast manager. */
	@Override
	public void onCreate() {
		super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/** Abort playlist loader and track expander jobs */
	@Override
	public void onDestroy() {
		// Do not hurry cancelling saving. It should be quick
		if (status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.isRunning() || playlistLoader.isPending()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		// The expander is cancelled whatever the status, unlike the loader above.
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored.
		if (intent == null)
			return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Set first, so isLoadingOrExpanding reports true for the whole load.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in an int before the cast.
			long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					(long) (1000 * 60 * 60 * 24));
			Playlist playlist = null;
			if (filename == null || "".equals(filename)) {
				// Abort. Cannot load playlist without a filename
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			playlist = loadPlaylist(filename, maxAgeMilliSecs);
			// Either flag may have been set from the main thread while loadPlaylist ran.
			// Cancellation takes precedence over any playlist that was returned.
			if (cancelled || ((playlistLoader != null && playlistLoader.isCancelled() ||
					(playlistExpander != null && playlistExpander.isCancelled())))) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if (playlist != null) {
				if (playlist != null) {
					Intent roadcastIntent = new Intent();
					roadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					roadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast, so receivers that call getLoadedPlaylist see
					// the new playlist.
					loadedPlaylist = playlist;
					roadcastIntent.putExtra(EXTRA_FILENAME, filename);
					roadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(roadcastIntent);
				}
				return;
			}

			Intent roadcastIntent = new Intent();
			roadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			roadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The status extra carries the reason the load returned null, such as STALE or
			// NOT_FOUND.
			roadcastIntent.putExtra(EXTRA_STATUS, status.name());
			roadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(roadcastIntent);
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion works on the shared playlist, so it fails with ERROR_EXPANDING if nothing
			// has been loaded.
			Playlist playlist = loadedPlaylist;
			Playlist newPlaylist = null;
			boolean saveAfterExpanding = false;
			String filename;

			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			String playlistId = playlist.id;
			// A missing id stays 0, and getStringArray(0) throws Resources.NotFoundException, so
			// all four extras must be supplied.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// getStringExtra may return null, and !"".equals(null) is true. A missing filename
			// with the flag set therefore still calls savePlaylist, which rejects the null name
			// with ERROR_SAVING.
			saveAfterExpanding = !"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				Resources resources = getResources();

				if (null != resources) {
					// The expander takes the id and name here; the remaining metadata is copied
					// just below.
					playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					if (null != playlistExpander) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);

						playlistExpander.description = playlist.description;
						playlistExpander.author = playlist.author;
						playlistExpander.link = playlist.link;
						playlistExpander.imageUrl = playlist.imageUrl;
						newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// A cancel arriving during expand is seen here, even though expand returned.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			if (newPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (newPlaylist != null) {
				Intent roadcastIntent = new Intent();
				roadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				roadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The expanded playlist replaces the shared one before the broadcast, so a later
				// save writes the expanded version.
				loadedPlaylist = newPlaylist;
				roadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
				broadcastManager.sendBroadcast(roadcastIntent);
			}

			// Runs only after a successful expansion, since the failure branches return earlier.
			if (saveAfterExpanding)
				savePlaylist(newPlaylist, filename);
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is currently shared, whether freshly loaded or expanded.
			savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}

    @Override
   	public int onStartCommand(Intent intent, int flags, int startId) {
    	// This runs on the main thread before the intent is queued, so the flags reach a worker
    	// that is busy. The cancel intent is still queued, and onHandleIntent does nothing with
    	// it. stopSelf leads to onDestroy, which cancels again.
    	if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
    		cancelled = true;
    		if (playlistLoader != null)
    			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		if (playlistExpander != null)
    			playlistExpander.cancel();
    		stopSelf();
    	}
   		return super.onStartCommand(intent, flags, startId);
    }

}
