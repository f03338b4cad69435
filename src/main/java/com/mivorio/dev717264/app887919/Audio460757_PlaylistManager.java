/*
 * An IntentService that loads, expands and saves playlists on its worker thread, reporting each
 * outcome as a local broadcast. It records a status in a volatile field and in shared preferences,
 * and static helpers read that status from other components. A load reads a saved file through
 * Playlist.PlaylistLoader, checks its age and stores the result in the static currentPlaylist. An
 * expand builds a new playlist from four string-array resources plus the current playlist's
 * metadata, and can then save it. A save writes currentPlaylist to a file, while cancel intents
 * are handled at once in onStartCommand, which sets a flag and cancels any live loader or
 * expander.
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
 * IntentService runs onHandleIntent for one intent at a time on a single worker thread, so load,
 * expand and save never overlap; onStartCommand runs on the main thread.
 */
public class Audio460757_PlaylistManager extends IntentService {

	/**
	 * The name passed to the superclass names the worker thread.
	 */
	public Audio460757_PlaylistManager() {
		super("Audio460757_PlaylistManager");
	}

	/**
	 * Action strings select a branch in onHandleIntent; CANCEL takes effect in onStartCommand
	 * instead.
	 */
	private static final String ACTION_LOAD =
	"com.mivorio.dev717264.app887919.Audio460757.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
	"com.mivorio.dev717264.app887919.Audio460757.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL =
	"com.mivorio.dev717264.app887919.Audio460757.PlaylistManager.action.CANCEL";
	private static final String ACTION_SAVE =
	"com.mivorio.dev717264.app887919.Audio460757.PlaylistManager.action.SAVE";

	/**
	 * Extra keys use a shorter prefix than the actions and broadcasts, so receivers must use these
	 * constants rather than getPackagePrefix().
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";


	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which fits in an int before widening; it
	 * applies only when a load intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	/**
	 * This preferences file holds the single PREFS_STATUS key, storing the enum constant's name.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev717264.app887919.Audio460757.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	private static final String BROADCAST_PLAYLIST_LOADED =
			getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
			getPackagePrefix() + "broadcast.ERROR";

	/**
	 * Set in onCreate, which runs before any intent is delivered, so the broadcast helpers can use
	 * it without a null check.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while the worker
	 * thread replaces them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * The error and not-loaded broadcasts send this value's name, so it must be set before they
	 * are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives the service instance; broadcastLoaded and broadcastExpanded replace
	 * it, while expand and save read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Puts an explicit max age of 0L, so the one-day default in onHandleIntent never applies to
	 * intents built here.
	 */
	static Intent createLoadIntent(final Context context,
			final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio460757_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, so they work while the service is stopped and
	 * report the last status written, which may date from an earlier run.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when the key is absent; valueOf throws IllegalArgumentException for a stored
	 * string that is not a constant name, but putStatus writes only name() values.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns a playlist only on the FRESH path; STALE, NOT_FOUND and ERROR_LOADING return null,
	 * and a loader cancelled without failing leaves the status at LOADING so the caller can detect
	 * cancellation.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so age is measured from the start of this call.
				final long timestamp = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: maxAge 86,400,000 and a saved timestamp 90,000,000 ms before start
					// give age 90,000,000, which exceeds maxAge and yields STALE; a negative age
					// (saved time in the future) is also rejected.
					final long age = timestamp - loader.timestamp;
					// A max age of zero or less accepts a saved playlist of any age
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	public static String getPackagePrefix() {
		return "com.mivorio.dev717264.app887919.Audio460757.PlaylistManager.";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader field also holds the loader used for saving, so it is left alone while the
		// status is SAVING and the save is not marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// IntentService may pass a null intent when the service is restarted.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set first so readStatus reports LOADING for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				// A null or empty filename ends with ERROR_LOADING and no loader is created.
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename,
							maxAgeMillisecs);
					// Checked after the load because a cancel from onStartCommand can arrive
					// mid-load; cancellation takes precedence even over a successfully loaded
					// playlist.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastLoaded(playlist, filename);
					} else {
						// The broadcast includes the status name, so receivers can tell STALE,
						// NOT_FOUND and ERROR_LOADING apart.
						broadcastNotLoaded(filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local snapshot, so a setCurrentPlaylist call during expansion does not change
				// which playlist this run uses.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String errorPlaylistId = playlist.id;
					// Each id must name a string-array resource; a missing extra leaves 0, which
					// is not a valid resource id.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
							0);
					final int descriptionsResId = intent
							.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent
							.getStringExtra(EXTRA_FILENAME);
					// Example: an empty filename gives false whatever the flag says; a null
					// filename with the flag set gives true, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;
					// Checked before creating an expander, so a cancel received before this intent
					// runs skips the work entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								final String[] files = resources
										.getStringArray(filesResId);
								final String[] titles = resources
										.getStringArray(titlesResId);
								final String[] descriptions = resources
										.getStringArray(descriptionsResId);
								final String[] trackTypes = resources
										.getStringArray(trackTypesResId);

								// The source playlist's metadata is copied onto the expander
								// before expand() builds the new playlist.
								expander.author = playlist.author;
								expander.genre = playlist.genre;
								expander.album = playlist.album;
								expander.year = playlist.year;

								expandedPlaylist = expander.expand(files, titles, descriptions,
										trackTypes).build();
							}
						}
					}

					// Cancellation is checked first, so a cancelled expansion reports
					// CANCELLED_EXPANDING even when build() returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, errorPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The service is told about the source playlist, while broadcastExpanded
						// makes the expanded one the new currentPlaylist; EXPANDED is then
						// overwritten by the save's own status.
						AudioService.onPlaylistExpanded(playlist);
						broadcastExpanded(expandedPlaylist);
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, errorPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Set here as well as in savePlaylist, so onDestroy already sees SAVING and leaves
				// the loader alone.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread, so it can flag a load or expand already in progress on
			// the worker; the intent is still queued by super and later reaches the empty CANCEL
			// branch.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Requests the stop; onDestroy then repeats the cancellation for any loader or
				// expander still running or pending.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Replaces the shared loader field with one wrapping the playlist, ending in SAVED or
	 * ERROR_SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (final IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
				return;
			}
		}
	}

	/**
	 * Sends whatever status is current; every caller sets it first, and filename and id are added
	 * only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		final String statusString = status.name();
		broadcast.putExtra(EXTRA_STATUS, statusString);
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Broadcasts only the id; receivers fetch the playlist itself through getCurrentPlaylist,
	 * which is why currentPlaylist is replaced before sending.
	 */
	private void broadcastExpanded(final Playlist playlist) {
		if (playlist != null) {
			final Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}

	private void broadcastLoaded(final Playlist playlist,
			final String filename) {
		if (playlist != null) {
			final Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// Replaced before sending, so a receiver calling getCurrentPlaylist gets this
			// playlist.
			currentPlaylist = playlist;
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}

	private void broadcastNotLoaded(final String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		final String statusString = status.name();
		broadcast.putExtra(EXTRA_STATUS, statusString);
		// Always non-null and non-empty here, because onHandleIntent checks the filename before
		// loading.
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastSaved(final String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * commit() blocks until the value is written; every caller reaches it from the worker thread.
	 */
	private void putStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefEditor = prefs.edit();
			if (prefEditor != null) {
				prefEditor.putString(key, status.name());
				prefEditor.commit();
			}
		}
	}

	// The status is also persisted so that other components can read it
	private void setStatus(final PlaylistStatus status) {
		// The field is updated before the preference, so broadcasts sent by this thread see the
		// new value.
		this.status = status;
		putStatus(PREFS_STATUS, status);
	}
}
