/*
 * Runs playlist load, expand and save commands on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in
 * a volatile field and in private SharedPreferences, so the static readStatus helpers can answer
 * from any Context. The loaded or expanded playlist is held in a static field that the accessors
 * and the expand and save commands share, so expand and save need an earlier load or
 * setCurrentPlaylist call. Cancel arrives through onStartCommand on the main thread and flags the
 * active loader and expander, which the worker thread later checks.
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

public class Audio460805_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.mivorio.dev717264.app887919.";
	private static final String CLASSNAME = "Audio460805.PlaylistManager";
	/**
	 * EXTRA_PREFIX has no CLASSNAME, so extra keys look like
	 * "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS".
	 */
	private static final String EXTRA_PREFIX = ACTION_PREFIX + "PlaylistManager";

	// Broadcast Intents
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + CLASSNAME + ".broadcast.PLAYLIST_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + CLASSNAME + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + CLASSNAME + ".broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + CLASSNAME + ".broadcast.PLAYLIST_SAVED";
	public static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + CLASSNAME + ".broadcast.ERROR";

	// Commands
	// Load Playlist Intent
	public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + CLASSNAME + ".action.LOAD";
	/**
	 * EXTRA_PARAM_LOAD_FILENAME, EXTRA_PARAM_SAVE_FILENAME and EXTRA_PARAM_ERROR_FILENAME all
	 * build the same string, so one key carries the filename in load and save requests and in
	 * result broadcasts.
	 */
	public static final String EXTRA_PARAM_LOAD_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	/**
	 * When this extra is absent the load uses DEFAULT_MAX_AGE_MILLISECS; a value of zero or less
	 * turns the age check off.
	 */
	public static final String EXTRA_PARAM_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	// Parameters:
	// EXTRA_PARAM_LOAD_FILENAME: String filename of the playlist
	// EXTRA_PARAM_MAX_AGE_MILLISECS: time in millis after which the loaded playlist will be considered stale

	// Cancel current operation
	public static final String ACTION_CANCEL = ACTION_PREFIX + CLASSNAME + ".action.CANCEL";
	// Expand Playlist Intent
	public static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + CLASSNAME + ".action.EXPAND";
	/**
	 * Each resource id is read with a default of 0 when the extra is missing.
	 */
	public static final String EXTRA_PARAM_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	public static final String EXTRA_PARAM_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	public static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_PARAM_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	// Parameters:
	// EXTRA_PARAM_FILES_RES_ID: String-array resource id of track files
	// EXTRA_PARAM_TITLES_RES_ID: String-array resource id of track titles
	// EXTRA_PARAM_DESCRIPTIONS_RES_ID: String-array resource id of track descriptions
	// EXTRA_PARAM_TRACK_TYPES_RES_ID: String-array resource id of track types
	// EXTRA_PARAM_SAVE_AFTER_EXPANDING: boolean flag whether to save the playlist after expanding
	// EXTRA_PARAM_SAVE_FILENAME: String filename of the playlist
	// Save Playlist Intent
	public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + CLASSNAME + ".action.SAVE";
	public static final String EXTRA_PARAM_SAVE_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	// Parameters:
	// EXTRA_PARAM_SAVE_FILENAME: String filename of the playlist

	private static final String PREFS = ACTION_PREFIX + CLASSNAME;
	/**
	 * Carries PlaylistStatus.name(), so receivers can turn it back with PlaylistStatus.valueOf.
	 */
	public static final String EXTRA_PARAM_ERROR_STATUS = EXTRA_PREFIX + ".extra.STATUS";
	public static final String EXTRA_PARAM_ERROR_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	public static final String EXTRA_PARAM_ERROR_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";

	public static final String PLAYLIST_STATUS = "STATUS";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day; the int product fits well below
	 * Integer.MAX_VALUE before widening to long.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent in onStartCommand; the worker thread checks it after a load and
	 * before an expand.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives this service instance for as long as the process lives.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Points to whichever loader is active, either loading or saving; onStartCommand and onDestroy
	 * mark it cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audio460805_PlaylistManager() {
		super("Audio460805_PlaylistManager");
	}

	/**
	 * Sets the max age to 0, so a load started from this intent never reports STALE.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
				Audio460805_PlaylistManager.class);
		intent.putExtra(EXTRA_PARAM_LOAD_FILENAME, filename);
		intent.putExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
	 * if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PLAYLIST_STATUS)) {
			String statusText = prefs.getString(PLAYLIST_STATUS,
					PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusText);
		}
		return result;
	}

	/**
	 * Returns the prefix shared by every action and broadcast name, ending in
	 * "Audio460805.PlaylistManager.".
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX + CLASSNAME + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns a playlist only when the load succeeds and the data is fresh; otherwise it returns
	 * null with status STALE, NOT_FOUND or ERROR_LOADING, or leaves it at LOADING when the loader
	 * was cancelled.
	 */
	private Playlist loadPlaylist(String filenameOrTitle, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the load, so the age is measured from when the load
				// started.
				long now = System.currentTimeMillis();
				loader.load(this, filenameOrTitle);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// With maxAge 86,400,000 and a timestamp 25 hours old, age is 90,000,000, so
					// the data is STALE; a timestamp in the future gives a negative age and is
					// also STALE.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// The playlist is read only after the freshness check passes.
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Any null playlist, null or empty filename, or IOException ends in ERROR_SAVING plus an error
	 * broadcast carrying that status.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so onDestroy sees a saving loader while the status is
			// SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				saved = true;
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent bc = new Intent();
		bc.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		bc.addCategory(Intent.CATEGORY_DEFAULT);
		bc.putExtra(EXTRA_PARAM_ERROR_FILENAME, filename);
		broadcastManager.sendBroadcast(bc);
	}

	/**
	 * commit() writes synchronously, so readStatus callers see the new value as soon as this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PLAYLIST_STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus p) {
		SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, p.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the status field, so callers set the status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_PARAM_ERROR_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_PARAM_ERROR_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PARAM_ERROR_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left alone; only a pending or running load is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// Stored first so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				String filenameOrTitle = intent
						.getStringExtra(EXTRA_PARAM_LOAD_FILENAME);
				long maxAgeMillis = intent.getLongExtra(
						EXTRA_PARAM_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);
				if (filenameOrTitle == null || "".equals(filenameOrTitle)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filenameOrTitle, null);
				} else {
					playlist = loadPlaylist(filenameOrTitle, maxAgeMillis);
					// A cancel wins over a result; the expander check also applies to an expander
					// kept from an earlier expand command.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filenameOrTitle, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers that call getCurrentPlaylist
							// get the new playlist.
							Audio460805_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra(
									EXTRA_PARAM_ERROR_FILENAME,
									filenameOrTitle);
							broadcastIntent.putExtra(
									EXTRA_PARAM_ERROR_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// The status sent here is STALE, NOT_FOUND or ERROR_LOADING.
						Intent bcIntent = new Intent();
						bcIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
						bcIntent.putExtra(EXTRA_PARAM_ERROR_STATUS,
								status.name());
						bcIntent.putExtra(EXTRA_PARAM_ERROR_FILENAME,
								filenameOrTitle);
						broadcastManager.sendBroadcast(bcIntent);
					}
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion builds on the current playlist; with none, the else branch reports
				// ERROR_EXPANDING with a null id.
				Playlist prevPlaylist = Audio460805_PlaylistManager.currentPlaylist;
				String playlistId = null;
				if (prevPlaylist != null) {
					playlistId = prevPlaylist.id;
					int fileResId = intent.getIntExtra(
							EXTRA_PARAM_FILES_RES_ID, 0);
					int titleResId = intent.getIntExtra(
							EXTRA_PARAM_TITLES_RES_ID, 0);
					int descResId = intent.getIntExtra(
							EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
					int typeResId = intent.getIntExtra(
							EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
					String filename = intent
							.getStringExtra(EXTRA_PARAM_SAVE_FILENAME);
					boolean save = false;
					// A null filename still lets the flag be read; savePlaylist then rejects the
					// null with ERROR_SAVING.
					if (!"".equals(filename)) {
						save = intent.getBooleanExtra(
								EXTRA_PARAM_SAVE_AFTER_EXPANDING, false);
					}
					// Checked before any resource is read, so an earlier cancel skips the
					// expansion entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, prevPlaylist.id);
						return;
					} else if (prevPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(prevPlaylist.id,
									prevPlaylist.name);
							if (expander != null) {
								// A resource id left at the default 0 makes getStringArray throw
								// Resources.NotFoundException.
								String[] files = res
										.getStringArray(fileResId);
								String[] titles = res
										.getStringArray(titleResId);
								String[] descriptions = res
										.getStringArray(descResId);
								String[] types = res
										.getStringArray(typeResId);
								// The expander starts from the previous playlist's arrays before
								// expand receives the resource arrays.
								expander.files = prevPlaylist.files;
								expander.titles = prevPlaylist.titles;
								expander.descriptions = prevPlaylist.descriptions;
								expander.trackTypes = prevPlaylist.trackTypes;
								playlist = expander.expand(files, titles,
										descriptions, types).build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(prevPlaylist);
						if (playlist != null) {{
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							Audio460805_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra(
									EXTRA_PARAM_ERROR_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						}
						// Saving runs after the expanded broadcast, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}

			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				final String filename = intent
						.getStringExtra(EXTRA_PARAM_SAVE_FILENAME);
				// The status becomes SAVING even when savePlaylist then rejects a null playlist or
				// filename.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Audio460805_PlaylistManager.currentPlaylist,
						filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Runs on the main thread as soon as the intent arrives, ahead of any queued work. The
			// intent is still passed to super, so it is queued and later ignored by
			// onHandleIntent.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels any expander still
				// running or pending.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
