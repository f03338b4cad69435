/*
 * Loads, expands and saves a Playlist on an IntentService worker thread, handling one intent at a
 * time and reporting each outcome as a local broadcast. Each step moves a PlaylistStatus that is
 * kept in a volatile field and also written to shared preferences, so the static helpers can check
 * progress from other components without holding the service. The playlist from a successful load
 * or expand is stored in a static field, and later EXPAND and SAVE intents work on whatever it
 * holds, so a LOAD has to succeed first. CANCEL is acted on in onStartCommand on the main thread,
 * where it flags the live loader and expander.
 */
package com.mivorio.dev717264.app887919;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.mivorio.dev717264.app887919.Playlist.PlaylistExpander;
import com.mivorio.dev717264.app887919.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio460800_PlaylistManager extends IntentService {
	private static final String PACKAGE_PREFIX = "com.mivorio.dev717264.app887919.Audio460800.PlaylistManager.";

	private static final String EXTRA_PREFIX = "com.mivorio.dev717264.app887919.PlaylistManager.extra.";

	/**
	 * Name of the shared preferences file that holds the persisted status; readStatus opens the
	 * same file, so the two must stay equal.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev717264.app887919.Audio460800.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";

	// Actions
	private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";

	// Extras
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	// Broadcasts
	public static final String BROADCAST_PREFIX = PACKAGE_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	// Extras used by broadcasts
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	/**
	 * Set in onCreate and used by every broadcast, so nothing may broadcast before onCreate has
	 * run.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on each load and each save, and read from the main thread by onDestroy and
	 * onStartCommand to cancel it.
	 */
	private volatile PlaylistLoader loader;

	private volatile PlaylistExpander expander;

	/**
	 * Static, so it outlives a single service instance; it is assigned only after a successful
	 * load or expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Set only by a CANCEL intent and never cleared here, so any later LOAD or EXPAND handled by
	 * the same instance reports itself as cancelled.
	 */
	private volatile boolean cancelled;

	public Audio460800_PlaylistManager() {
		super("Audio460800_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader holds the playlist being written, so it is left alone; in any
		// other state a pending or running loader is marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without this extra a playlist older than one day counts as stale; createLoadIntent
			// passes 0, which turns the age check off.
			final long maxAgeMs = intent.getLongExtra(
					EXTRA_MAX_AGE_MS, DateUtils.DAY_IN_MILLIS);
			// A null or empty filename fails at once, before any loader is created.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist pl = loadPlaylist(filename, maxAgeMs);

			// Checked after the load returns because a CANCEL can arrive mid-load; an expander
			// left from an earlier EXPAND that reports cancelled also makes this load count as
			// cancelled.
			if (cancelled || (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {

				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			} else if (pl == null) {
				final Intent resultBroadcastIntent = new Intent();
				resultBroadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				resultBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				resultBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
				resultBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(resultBroadcastIntent);
			} else {
				if (pl != null) {
					final Intent resultBroadcastIntent = new Intent();
					resultBroadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					resultBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = pl;
					resultBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
					resultBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
							pl.id);
					broadcastManager.sendBroadcast(resultBroadcastIntent);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist pl = currentPlaylist;
			String playlistId = null;
			if (pl != null) {
				playlistId = pl.id;
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Ids default to 0, which names no resource, so getStringArray would throw
			// Resources.NotFoundException; callers must supply all four array ids.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(
					EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns saving off, but a null filename passes this test and
			// savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
							false);
			Playlist expandedPlaylist = null;

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, pl.id);
				return;
			} else if (pl != null) {
				final Resources res = getResources();
				if (res != null) {
					// The expander takes id and title in its constructor, and the remaining
					// metadata is copied below so the expanded playlist keeps it.
					expander = new PlaylistExpander(pl.id,
							pl.title);
					if (expander != null) {
						final String[] files = res.getStringArray(filesResId);
						final String[] titles = res.getStringArray(titlesResId);
						final String[] descriptions = res
								.getStringArray(descriptionsResId);
						final String[] trackTypes = res
								.getStringArray(trackTypesResId);
						expander.description = pl.description;
						expander.author = pl.author;
						expander.imageUrl = pl.imageUrl;
						expander.link = pl.link;
						expandedPlaylist = expander.expand(
								files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// Checked after expand returns because onStartCommand may call expander.cancel() while
			// expansion runs.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} else if (expandedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			} else {
				setStatus(PlaylistStatus.EXPANDED);

				// Receives pl, the playlist as it was before expanding; currentPlaylist becomes
				// the expanded one just below.
				AudioService.onPlaylistExpanded(pl);

				// Broadcast that the playlist is expanded
				if (expandedPlaylist != null) {
					final Intent resultBroadcastIntent = new Intent();
					resultBroadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					resultBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					resultBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
							expandedPlaylist.id);
					broadcastManager.sendBroadcast(resultBroadcastIntent);
				}

				// Optionally save playlist
				if (saveAfterExpanding) {
					// Runs inside this same intent, so status goes EXPANDED, SAVING, then SAVED or
					// ERROR_SAVING, and a separate SAVED or error broadcast follows the EXPANDED
					// one.
					savePlaylist(expandedPlaylist, filename);
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
			// ERROR_SAVING.
			final Playlist pl = currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(pl, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Handled in onStartCommand
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while
	 * onHandleIntent is still busy with another intent. The CANCEL intent is still passed on to
	 * super and queued, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns null on cancellation, failure, staleness or an I/O error, leaving the reason in
	 * status. Example: with maxAgeMillis 86400000 and a saved timestamp 90000000 ms before
	 * loadStartTime, the age 90000000 exceeds the limit, so the result is STALE; a timestamp later
	 * than loadStartTime gives a negative age and is also STALE.
	 */
	private Playlist loadPlaylist(String filename, final long maxAgeMillis) {
		Playlist pl = null;
		loader = new PlaylistLoader();
		if (loader == null) {
			return pl;
		}

		try {
			final long loadStartTime = System.currentTimeMillis();
			loader.load(this, filename);

			// A cancelled load that did not fail leaves status at LOADING; onHandleIntent spots
			// the cancellation itself.
			if (loader.isCancelled() || loader.hasFailed()) {
				// cancelled or failed
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} else {
				final long playlistAge = loadStartTime
						- loader.timestamp;
				if (maxAgeMillis > 0
						&& (playlistAge < 0 || playlistAge > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					pl = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told on the worker thread, before the LOADED broadcast is
					// sent.
					AudioService.onPlaylistLoaded(pl);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return pl;
	}

	/**
	 * Wraps pl in a new loader that replaces the loader field; any failure ends in ERROR_SAVING
	 * and an error broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		boolean errorSaving = false;

		if (pl == null || filename == null || "".equals(filename)) {
			errorSaving = true;
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(pl);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				errorSaving = true;
			}
		}

		if (errorSaving) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastSaved(final String filename) {
		// Broadcast that the playlist is saved
		final Intent saveBroadcastIntent = new Intent();
		saveBroadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		saveBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		saveBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(saveBroadcastIntent);
	}

	/**
	 * The status name lets receivers tell which step failed; a null filename or id is left out of
	 * the intent rather than sent as null.
	 */
	private void broadcastError(final String filename,
			final String playlistId) {
		// Send an error broadcast with the current status
		final Intent resultBroadcastIntent = new Intent();
		resultBroadcastIntent.setAction(BROADCAST_ERROR);
		resultBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			resultBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			resultBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(resultBroadcastIntent);
	}

	/**
	 * The field is set first, then the value is persisted with commit, which writes synchronously,
	 * so readers of the preferences see the new status once this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		putStatusPref(PREF_STATUS, status);
	}

	/**
	 * Returns UNKNOWN when no status has ever been stored; the stored string always comes from
	 * name(), so valueOf maps it back to the constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	private void putStatusPref(final String key, final PlaylistStatus value) {
		final SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor settingsEditor = settings.edit();
			if (settingsEditor != null) {
				settingsEditor.putString(key, value.name());
				settingsEditor.commit();
			}
		}
	}

	/**
	 * A max age of 0 turns the age check off, so a saved playlist is accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent loadIntent = new Intent(ACTION_LOAD, null, context,
				Audio460800_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MS, 0L);
		return loadIntent;
	}

	/**
	 * This and the two helpers below read the persisted status, so they report the last value
	 * written even when no service instance is running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Replaces the playlist that later EXPAND and SAVE intents act on.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio460800_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	public static String getPackagePrefix() {
		return PACKAGE_PREFIX;
	}
}
