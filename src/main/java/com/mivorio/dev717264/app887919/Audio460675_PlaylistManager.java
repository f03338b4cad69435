/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. A caller normally sends
 * LOAD, waits for PLAYLIST_LOADED, then sends EXPAND, which builds a full playlist from
 * string-array resources and can save it afterwards; SAVE writes whatever playlist is currently
 * held. The current playlist lives in a static field shared by every instance and the static
 * accessors. The status is kept both in a volatile field and in shared preferences, so other
 * components can poll it through readStatus and the is-helpers. CANCEL is acted on in
 * onStartCommand on the main thread, which sets flags and cancels the active loader or expander;
 * the worker checks these once its load or expand step returns.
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

public class Audio460675_PlaylistManager extends IntentService {

	/**
	 * Intent actions dispatched by onHandleIntent; CANCEL is also intercepted earlier in
	 * onStartCommand.
	 */
	private static final String ACTION_LOAD   = "com.mivorio.dev717264.app887919.Audio460675.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev717264.app887919.Audio460675.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE   = "com.mivorio.dev717264.app887919.Audio460675.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460675.PlaylistManager.action.CANCEL";

	/**
	 * Extra keys shared by incoming request intents and outgoing broadcasts, so receivers read the
	 * filename, status and playlist id under these same names.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID        = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID       = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 	"com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Local broadcast actions sent back to receivers; ERROR and PLAYLIST_NOT_LOADED carry the
	 * status name so the cause can be told apart.
	 */
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev717264.app887919.Audio460675.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev717264.app887919.Audio460675.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev717264.app887919.Audio460675.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev717264.app887919.Audio460675.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR 				= "com.mivorio.dev717264.app887919.Audio460675.PlaylistManager.broadcast.ERROR";

	/**
	 * Preferences file and key under which setStatus persists the status name for readStatus.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev717264.app887919.Audio460675.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";

	private LocalBroadcastManager broadcaster;

	/**
	 * Static so it outlives one service instance: LOAD sets it, EXPAND reads and then replaces it,
	 * and SAVE writes it out.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * These fields are written on the main thread by onStartCommand and onDestroy and read on the
	 * worker thread, which is why they are volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader activeLoader;
	private volatile Playlist.PlaylistExpander activeExpander;
	/**
	 * Set only by a CANCEL intent in onStartCommand and checked by the worker between steps.
	 */
	private volatile boolean cancelled;

	public Audio460675_PlaylistManager() {
		super("Audio460675_PlaylistManager");
	}

	/**
	 * Max age 0 turns off the staleness check in loadPlaylist, so a playlist of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx,
				Audio460675_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}


	// This will return null if we're unable to load for any reason (nothing to load,
	// unable to open, unreadable etc).
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist pl = null;

		activeLoader = new Playlist.PlaylistLoader();
		if (activeLoader == null)
			return pl;

		try {
			// Taken before the load so the age is measured from when this request started reading.
			long currentTime = System.currentTimeMillis();

			activeLoader.load(this, filename);
			// A failed load records ERROR_LOADING, while a cancelled one returns null without
			// changing the status; the caller then reports the cancellation.
			if (activeLoader.hasFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
			if (activeLoader.isCancelled() || activeLoader.hasFailed())
				return pl;

			// Example: maxAgeMillisecs 3600000 and a timestamp two hours back gives an age of
			// 7200000, so the result is STALE; a negative age (timestamp in the future) is treated
			// as stale too.
			long loaderAgeInMillisecs = currentTime - activeLoader.timestamp;
			if (maxAgeMillisecs > 0 && (loaderAgeInMillisecs < 0 ||
					loaderAgeInMillisecs > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return pl;
			}

			pl = activeLoader.readPlaylist(this);

			setStatus(PlaylistStatus.FRESH);

			// AudioService is told about the new playlist here, before onHandleIntent sends
			// PLAYLIST_LOADED.
			AudioService.onPlaylistLoaded(pl);

		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so this catch must come first to
			// report NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}


		return pl;
	}

	// Reads the last status stored in the shared preferences.
	static PlaylistStatus readStatus(ContextWrapper window) {
		// UNKNOWN is returned when no status has been stored yet.
		PlaylistStatus r = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = window.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_KEY_STATUS)) {
				// Stored values come from putStatus, which writes aStatus.name(), so they
				// round-trip through valueOf.
				r = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return r;
	}

	public static String getPrefsName() {
		return "com.mivorio.dev717264.app887919.Audio460675.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist pl) {
		loadedPlaylist = pl;
	}


	private void savePlaylist(Playlist pl, String filename) {
		// A null playlist or a null or empty filename is reported as ERROR_SAVING without touching
		// storage.
		if (pl == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// SAVING makes onDestroy leave the loader alone, so a save in progress is not interrupted.
		setStatus(PlaylistStatus.SAVING);

		activeLoader = new Playlist.PlaylistLoader(pl);
		if (activeLoader == null)
			return;

		try {
			activeLoader.save(this, filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// SAVED is recorded only after save returns without an IOException, and only then is
		// PLAYLIST_SAVED broadcast.
		setStatus(PlaylistStatus.SAVED);
		broadcastPlaylistSaved(filename);
	}

	/**
	 * Updates both the in-memory status, which broadcasts read, and the persisted one, which the
	 * static helpers read.
	 */
	private void setStatus(PlaylistStatus aStatus) {
		status = aStatus;

		putStatus(PREFS_KEY_STATUS, aStatus);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * commit() writes synchronously, so a readStatus right after setStatus sees the new value.
	 */
	private void putStatus(String key, PlaylistStatus aStatus) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, aStatus.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the current field, so every caller sets the failure status before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Reads the persisted status rather than the field, so it works from any component holding a
	 * context without a reference to the service.
	 */
	static boolean isExpanding(ContextWrapper window) {
		boolean r = false;

		r = (readStatus(window) == PlaylistStatus.EXPANDING);

		return r;
	  }


	static boolean isLoadingOrExpanding(ContextWrapper window) {
		boolean r = false;

		PlaylistStatus status = readStatus(window);

		r = (status == PlaylistStatus.LOADING ||
			 status == PlaylistStatus.EXPANDING);

		return r;
	}

	static boolean isSavingOrExpanding(ContextWrapper window) {
		boolean r = false;

		PlaylistStatus status = readStatus(window);

		r = (status == PlaylistStatus.SAVING ||
			 status == PlaylistStatus.EXPANDING);

		return r;
	}

	@Override
	public void onCreate() {
		// The broadcaster must exist before any broadcast; the service lifecycle runs onCreate
		// before onStartCommand and onHandleIntent.
		super.onCreate();

		// Get a handle to the Local Broadcast Manager
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Only a loader that is still running or pending is marked cancelled, and never while
		// saving.
		if (status == PlaylistStatus.SAVING) {
			// cannot interrupt saving
		} else if (activeLoader != null &&
				(activeLoader.isRunning() || activeLoader.isPending()))
			// Only interrupt a loader that is still busy.
			activeLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		// The expander is cancelled whenever it is pending or running, whatever the status.
		if (activeExpander != null) {
			if (activeExpander.isPending() || activeExpander.isRunning())
				activeExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// NOTE: this function is running in a seperate thread, so it is worthwhile making
		// sure there is no race condition when poking around with the global state.
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first so isLoadingOrExpanding reports it while the file is
				// read.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// The 24-hour default applies only when the extra is absent; createLoadIntent
				// always supplies 0.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000); // 24 hrs default

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Load the file into memory
				Playlist pl = loadPlaylist(filename, maxAgeMillisecs);
				// If we were asked to cancel, don't broadcast the newly loaded playlist.
				if (cancelled ||
					(activeLoader != null && activeLoader.isCancelled()) ||
					(activeExpander != null && activeExpander.isCancelled())) {
					// Any cancellation wins over a successful load: the playlist is dropped and
					// not stored in loadedPlaylist.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// The status extra is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
				if (pl == null) {
					// Broadcast an error and status so that the consumer knows
					// what has happened, then return.
					Intent errIntent = new Intent();
					errIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					errIntent.addCategory(Intent.CATEGORY_DEFAULT);
					errIntent.putExtra(EXTRA_STATUS, status.name());
					errIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(errIntent);
					return;
				}

				if (pl != null) {
					// Broadcast that the playlist has been loaded and is ready for expansion
					Intent expandIntent = new Intent();
					expandIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before broadcasting so a receiver can call getLoadedPlaylist or send
					// EXPAND right away.
					loadedPlaylist = pl;
					expandIntent.putExtra(EXTRA_FILENAME, filename);
					expandIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
					broadcaster.sendBroadcast(expandIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// EXPAND depends on an earlier LOAD or setLoadedPlaylist; with nothing held it
				// fails at once as ERROR_EXPANDING.
				Playlist pl = loadedPlaylist;
				if (pl == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String playlistId = pl.id;

				// Each resource id defaults to 0 when the extra is missing.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// An empty filename disables saving; a null filename with the flag set reaches
				// savePlaylist, which reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) &&
												   intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist expandedPl = null;

				// See if we were told to cancel.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, pl.id);
					return;
				} else {
					// Get the resources holding the item files, titles, descriptions
					// and track types.
					Resources res = getResources();
					if (res != null) {
						// The expander is seeded with the loaded playlist's id, name and metadata
						// so the expanded copy keeps them.
						activeExpander = new Playlist.PlaylistExpander(pl.id, pl.name);
						if (activeExpander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] type = res.getStringArray(trackTypesResId);

							activeExpander.author = pl.author;
							activeExpander.genre = pl.genre;
							activeExpander.album = pl.album;
							activeExpander.imageUrl = pl.imageUrl;

							expandedPl = activeExpander.expand(files, titles, descriptions, type).build();
						}
					}
				}

				// See if we were told to cancel while expanding.
				if (activeExpander != null && activeExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (expandedPl == null) {
					// Expansion failed, so report an error.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				setStatus(PlaylistStatus.EXPANDED);

				AudioService.onPlaylistExpanded(pl);

				// Broadcast that the playlist has been loaded and expanded
				if (expandedPl != null) {
					Intent expandIntent = new Intent();
					expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replacing the held playlist means a later SAVE writes the expanded version.
					loadedPlaylist = expandedPl;
					expandIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPl.id);
					broadcaster.sendBroadcast(expandIntent);
				}

				// Runs after the EXPANDED broadcast, so receivers first see EXPANDED and then
				// SAVED or ERROR.
				if (saveAfterExpanding) {
					// Save the expanded playlist
					savePlaylist(expandedPl, filename);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING when nothing is loaded or no
				// filename was given.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent,
							  int flags,
							  int startId) {
		// This runs on the main thread before the intent is queued, so it can reach a worker busy
		// with an earlier intent; the CANCEL intent itself is still queued by super and then
		// ignored by onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (activeLoader != null)
				activeLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

			if (activeExpander != null)
				activeExpander.cancel();

			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
