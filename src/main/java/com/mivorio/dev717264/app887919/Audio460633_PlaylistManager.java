/*
 * Runs playlist loading, expansion and saving one request at a time on an IntentService worker
 * thread. Each outcome is reported through in-process local broadcasts and a status string kept in
 * private shared preferences. Callers build intents, such as the one from createLoadIntent, and
 * other components poll the stored status through the static isLoading, isExpanding and isSaving
 * helpers. A loaded or expanded playlist is kept in a static field shared across the process, and
 * expansion and saving work on whatever that field holds, so a load must succeed before an expand
 * or save has anything to use. Cancel intents are caught in onStartCommand on the main thread,
 * which flags the service, cancels the active loader or expander and stops the service.
 */
package com.mivorio.dev717264.app887919;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

import android.support.v4.content.LocalBroadcastManager;

/**
 * Intents are handled strictly in arrival order on a single worker thread, so a load queued before
 * an expand finishes first.
 */
public class Audio460633_PlaylistManager extends IntentService {
	/** Intent action for loading a playlist. */
	private static final String ACTION_LOAD_PLAYLIST = getActionPrefix() + "action.LOAD";

	/** Intent action for expanding a playlist. */
	private static final String ACTION_EXPAND_PLAYLIST = getActionPrefix() + "action.EXPAND";

	/** Intent action for saving a playlist. */
	private static final String ACTION_SAVE_PLAYLIST = getActionPrefix() + "action.SAVE";

	/** Intent action to cancel loading, expanding or saving. */
	private static final String ACTION_CANCEL_ALL = getActionPrefix() + "action.CANCEL";

	/** Name of the shared preferences file holding the status. */
	private static final String PREFS_NAME = "com.mivorio.dev717264.app887919.Audio460633.PlaylistManager";

	/**
	 * The name of the playlist file.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";

	/**
	 * Long extra giving the oldest stored playlist age, in milliseconds, that a load accepts; zero
	 * or less means no limit, and an absent extra falls back to one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Int extras naming string-array resources that expansion reads with getStringArray; the four
	 * arrays go to the expander together as files, titles, descriptions and track types.
	 */
	private static final String EXTRA_FILES_ARRAY_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_ARRAY_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_ARRAY_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_ARRAY_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Status extra included in broadcasts of ACTION_PLAYLIST_NOT_LOADED and
     * ACTION_ERROR.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";

	/**
	 * Boolean extra asking the expand step to write the expanded playlist to EXTRA_FILENAME
	 * afterwards; it has no effect when the filename is empty.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * The playlist ID.
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Broadcast action reporting playlist loaded. The playlist ID is included
	 * in an Intent Extra referenced by EXTRA_PLAYLIST_ID.
	 */
	private static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

	/**
	 * Sent when a load ends without a playlist and without cancellation, carrying EXTRA_STATUS
	 * (for example STALE, NOT_FOUND or ERROR_LOADING) and EXTRA_FILENAME.
	 */
	private static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast action reporting playlist expanded. Mirrors ACTION_PLAYLIST_LOADED.
	 */
	private static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Broadcast action reporting playlist saved.
	 */
	private static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	/**
	 * Broadcast action reporting an error encountered while loading,
     * expanding or saving.
	 */
	private static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";

	/**
	 * In-memory copy of the last status; broadcastError and the not-loaded broadcast report this
	 * value, so setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Written on the worker thread but read and cancelled from onStartCommand and onDestroy on the
	 * main thread, hence volatile; it holds the loader of the most recent load or save.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;

	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Set when a cancel intent arrives and not cleared anywhere in this class, so later loads and
	 * expands handled by the same instance report cancellation.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives the service instance and is shared by every component in the process;
     * load and expand replace it, save reads it.
     */
    private static Playlist currentPlaylist;

	public Audio460633_PlaylistManager() {
		super("Audio460633_PlaylistManager");
	}

	/**
	 * Returns the prefix for Intent action identifiers.
	 *
	 * @return The action string prefix.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev717264.app887919.Audio460633.PlaylistManager.";
	}

    /**
     * Reads the stored status, so callers outside the service see the latest committed state; with
     * no stored key it returns UNKNOWN, and a stored name is turned back into the enum with
     * valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Expansion counts as loading here, and as saving in isSaving, so callers waiting on either
     * one treat an expansion as busy.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

	/**
	 * Creates an intent to load a playlist.
	 *
	 * @param context
	 *            The context in which the loader is running.
	 * @param filename
	 *            The filename of the playlist.
	 * @return The load intent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio460633_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A zero maximum age disables the staleness check in loadPlaylist, so intents built here
		// accept a stored playlist of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads a playlist from storage. If a maximum age is given and the stored
	 * playlist is older than that, the status is set to STALE and no playlist
	 * is returned.
	 *
	 * @param filename The playlist filename.
	 * @param maxAgeMillis	The maximum age, in millisecs, to allow the stored
	 *                     	playlist; zero or less for no limit.
	 * @return The loaded playlist, or null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The clock is read before load, so the age compares the stored timestamp with the
                // moment the request started.
                long time = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // On cancel, the status stays LOADING and null is returned; a failure without an
                // exception sets ERROR_LOADING.
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    long age = time - playlistStore.timestamp;
                    // Example: with the one-day default of 86,400,000 ms and a playlist stored two
                    // days earlier, age is 172,800,000, above the limit, so the status becomes
                    // STALE and null is returned; a timestamp later than the start time gives a
                    // negative age, which is also STALE when a limit is set.
                    if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
                        playlist = playlistStore.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told of the playlist here, before onHandleIntent stores
                        // it in currentPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught ahead of the general IOException so a missing
                // file is reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

		return playlist;
	}

	/**
	 * Sets the playlist shared by components in the same process.
	 *
	 * @param playlist The playlist to set.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Gets the playlist shared by components in the same process.
	 *
	 * @return The currently set playlist, if any.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Saves the specified playlist to local storage.
	 *
	 * @param playlist
	 *            The playlist to save.
	 * @param filename
	 *            The name of the playlist file on local storage.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips the write and falls through to
		// ERROR_SAVING with an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            }
			try {
				playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
				// Returning here means the error status below is set only when the preconditions
				// fail or save throws.
				return;
			} catch (IOException e) {
				e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Each change is written to preferences at once, so getStatus in other components agrees
        // with this.status.
        saveStatusPref("STATUS", status);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

	private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatusPref(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the calling thread, so the status is stored
                // before any broadcast that follows.
                editor.commit();
            }
        }
    }

	/* (non-Javadoc)
		 * @see android.app.Service#onCreate()
		 */
	@Override
	public void onCreate() {
		super.onCreate();
		// LocalBroadcastManager delivers only to receivers in this process; every branch of
		// onHandleIntent broadcasts through this instance.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD_PLAYLIST.equals(action)) {
			// LOADING is recorded before the filename check, so even a rejected request briefly
			// shows as loading.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Intents from createLoadIntent carry 0 here; only intents that omit the extra get the
			// one-day default.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
			final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Cancellation is checked first because a cancelled loader leaves playlist null, which
			// would otherwise be reported as not loaded; the expander check also catches a cancel
			// from an earlier expansion in this instance.
			if (cancelled || (this.playlistStore != null && this.playlistStore.isCancelled()) ||
                    this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist == null) {
                // Send not-loaded message
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            } else if (playlist != null) {
				// Send broadcast update
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Stored before the broadcast so receivers reacting to it can read the new
				// playlist through getCurrentPlaylist.
				currentPlaylist = playlist;

                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Copied to a local so the rest of the expansion works on one playlist even if
            // setCurrentPlaylist replaces the static field meanwhile.
            final Playlist currentPlaylist1 = currentPlaylist;
            if (currentPlaylist1 == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Playlist playlist = null;
            final String playlistId = currentPlaylist1.id;
            final int filesResId = intent.getIntExtra(EXTRA_FILES_ARRAY_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_ARRAY_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_ARRAY_RES_ID, 0);
            final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_ARRAY_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off, but a null filename does not, and savePlaylist
            // then reports ERROR_SAVING.
            final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist1.id);
                return;
            } else if (currentPlaylist1 != null) {
                final Resources resources = getResources();
                if (resources != null) {
                        // The expander starts from the current playlist's id and name and copies
                        // its description, image, author and link before adding the tracks from
                        // the four resource arrays; build produces the new playlist.
                        playlistExpander = new Playlist.PlaylistExpander(currentPlaylist1.id, currentPlaylist1.name);
                        if (playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] types = resources.getStringArray(typesResId);
                                Playlist.PlaylistExpander playlistExpander1 = playlistExpander;
                                playlistExpander1.description = currentPlaylist1.description;
                                playlistExpander1.imageUrl = currentPlaylist1.imageUrl;
                                playlistExpander1.author = currentPlaylist1.author;
                                playlistExpander1.link = currentPlaylist1.link;
                                playlist = playlistExpander1.expand(files, titles, descriptions, types).build();
                        }
                    }
                }
            // If the expander was cancelled from the main thread during expansion, the result is
            // discarded even when build returned a playlist.
            if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(currentPlaylist1);
                if (playlist != null) {
                    // Send broadcast update
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replacing the shared playlist before broadcasting lets receivers read the
                    // expanded version; the save below writes the same object.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                if (save) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever the shared playlist holds at this moment; if nothing has been loaded,
            // savePlaylist reports ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL_ALL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// The loader is left alone while the status is SAVING, so stopping the service does not
		// cut a save short; loads and the expander are cancelled.
		if (this.status != PlaylistStatus.SAVING && this.playlistStore != null && (this.playlistStore.isPending() || this.playlistStore.isRunning())) {
			this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles cancel requests immediately, before the intent is queued.
	 *
	 * (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches
		// a loader or expander already running on the worker thread instead of waiting behind it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL_ALL.equals(action)) {
				this.cancelled = true;
				if (this.playlistStore != null) {
					this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels anything still pending; the cancel
                // intent is still passed to super and queued, and onHandleIntent does nothing with
                // it.
                stopSelf();
            }
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
