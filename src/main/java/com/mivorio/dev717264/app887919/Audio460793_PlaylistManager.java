/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every status change goes through setStatus, which
 * writes the status both to a volatile field and to private shared preferences, so other
 * components can poll it through readStatus and the isX helpers. The active playlist sits in a
 * static field: load sets it, expand reads and replaces it, and save writes it out. Cancel
 * requests are caught in onStartCommand on the main thread, before queuing, so they can flag tasks
 * that are already running.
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

public class Audio460793_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.mivorio.dev717264.app887919.Audio460793.PlaylistManager.";
	private static final String STATUS_KEY = "STATUS";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private static final String PREFS_NAME = "com.mivorio.dev717264.app887919.Audio460793.PlaylistManager";

	private static final String EXTRA_PREFIX = "com.mivorio.dev717264.app887919.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Used only when a load intent lacks the max-age extra; 86400000 ms is 24 × 60 × 60 × 1000,
	 * one day. Intents built by createLoadIntent always carry 0, so they never use this default.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	private LocalBroadcastManager broadcaster;

	/**
	 * Used for both loading and saving, and read by onStartCommand and onDestroy on the main
	 * thread while the worker thread assigns it, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader fileTask;
	private volatile Playlist.PlaylistExpander expanderTask;

	/**
	 * Mirrors the stored preference; broadcast extras report this in-memory copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by a cancel request and never reset on this instance, so every later load or expand
	 * on the same instance reports cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives any one service instance for as long as the process lives.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	public Audio460793_PlaylistManager() {
		super("Audio460793_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. Stored values are written by
	 * saveStatusPref as enum names, which is what valueOf expects.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains(STATUS_KEY)) {
				result = PlaylistStatus.valueOf(sharedPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return(result);
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		boolean result = false;
		final PlaylistStatus currentStatus = readStatus(contextWrapper);
		result = (currentStatus == PlaylistStatus.EXPANDING);
		return(result);
	}

	/**
	 * EXPANDING also counts as loading here and as saving in isSaving, so during an expand
	 * isExpanding, isLoading and isSaving all return true.
	 */
	static boolean isLoading(final ContextWrapper contextWrapper) {
		boolean result = false;
		final PlaylistStatus currentStatus = readStatus(contextWrapper);
		result = (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
		return(result);
	}

	static Intent createLoadIntent(final Context startContext, final String filename) {
		Intent result = null;
		result = new Intent(ACTION_LOAD, null, startContext, Audio460793_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return(result);
	}

	static boolean isSaving(final ContextWrapper contextWrapper) {
		boolean result = false;
		final PlaylistStatus currentStatus = readStatus(contextWrapper);
		result = (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
		return(result);
	}

	/**
	 * The status extra is read at send time, so callers set the failing status before calling
	 * this.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(i);
	}

	private void broadcastPlaylistSaved(final String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(i);
	}

	/**
	 * The clock is read before load, so time spent loading does not count toward the file's age.
	 */
	private Playlist loadPlaylist(final String filename, final long maxFileAge) {
		// Returns the loaded Playlist, or null if it couldn't be loaded or is stale
		Playlist result = null;
		fileTask = new Playlist.PlaylistLoader();
		if (fileTask == null) {
			return(result);
		}

		try {
			long currentTime = System.currentTimeMillis();
			fileTask.load(this, filename);
			// A cancelled load returns null without changing status, leaving LOADING;
			// onHandleIntent then sees isCancelled and reports CANCELLED_LOADING.
			if (fileTask.isCancelled() || fileTask.hasFailed()) {
				if (fileTask.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return(result);
			}

			// Force the audio playlist to refresh after the max age
			long ageOfFile = currentTime - fileTask.timestamp;
			// With maxFileAge 86400000 and a timestamp 90000000 ms old, the age exceeds the limit
			// and the file is STALE. A timestamp in the future gives a negative age and is stale
			// too. A maxFileAge of 0 skips the check.
			boolean expired = maxFileAge > 0l && (ageOfFile < 0 || ageOfFile > maxFileAge);
			if (expired) {
				setStatus(PlaylistStatus.STALE);
				return(result);
			}

			result = fileTask.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(result);

		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return(result);
	}

	private void saveStatusPref(final String key, final PlaylistStatus newStatus) {
		final SharedPreferences sharedPrefs = this.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			final SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, newStatus.name());
				// commit writes synchronously, so the new status is stored before the broadcast
				// that follows it.
				prefsEditor.commit();
			}
		}
	}

	private void savePlaylist(final Playlist savePlaylist, final String filename) {
		// This should be a synchronous save operation
		if ((savePlaylist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// While status is SAVING, onDestroy leaves fileTask alone, so a save is not cancelled when
		// the service is destroyed.
		setStatus(PlaylistStatus.SAVING);

		fileTask = new Playlist.PlaylistLoader(savePlaylist);

		if (fileTask == null) {
			return;
		}

		try {
			fileTask.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);

		}
	}

	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		saveStatusPref(STATUS_KEY, newStatus);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Marks a pending or running load as cancelled and cancels a pending or running expansion,
		// so work on the worker thread can stop after the service goes away.
		if (status != PlaylistStatus.SAVING) {
			if (fileTask != null) {
				if (fileTask.isPending() || fileTask.isRunning()) {
					fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expanderTask != null) {
			if (expanderTask.isPending() || expanderTask.isRunning()) {
				expanderTask.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent workIntent) {
		if (workIntent != null) {
			final String action = workIntent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist loadedPlaylist = null;
				// A missing extra falls back to the one-day default; an explicit 0 turns the age
				// check off.
				final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);

				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				loadedPlaylist = loadPlaylist(filename, maxAge);

				// Cancellation wins over a successful load: the playlist is dropped, not made
				// current, and CANCELLED_LOADING is broadcast.
				if (cancelled || ((fileTask != null) && fileTask.isCancelled()) || ((expanderTask != null) && expanderTask.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (loadedPlaylist != null) {
					if (loadedPlaylist != null) {
						final Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is set before the broadcast goes out, so receivers
						// that call getCurrentPlaylist get the new one.
						setCurrentPlaylist(loadedPlaylist);
						localIntent.putExtra(EXTRA_FILENAME, filename);
						localIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcaster.sendBroadcast(localIntent);
					}
				} else {
					final Intent localIntent = new Intent();
					localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing loaded: STALE, NOT_FOUND or
					// ERROR_LOADING.
					localIntent.putExtra(EXTRA_STATUS, status.name());
					localIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(localIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a playlist already set by an earlier load or expand.
				final Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String id = currentPlaylist.id;
				Playlist expandedPlaylist = null;
				// Callers must supply all four string-array resource ids; the arrays are passed to
				// the expander together.
				final int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off. A null filename passes this check, and
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename)
						&& workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				} else {
					final Resources playlistResources = getResources();

					if (playlistResources != null) {
						// The expanded playlist keeps the current playlist's id and name, and the
						// four copies below also carry over its description, link, image URL and
						// author.
						expanderTask = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
						if (expanderTask != null) {
							final String[] files = playlistResources.getStringArray(filesResId);
							final String[] titles = playlistResources.getStringArray(titlesResId);
							final String[] descriptions = playlistResources.getStringArray(descriptionsResId);
							final String[] trackTypes = playlistResources.getStringArray(trackTypesResId);
							expanderTask.description = currentPlaylist.description;
							expanderTask.link = currentPlaylist.link;
							expanderTask.imageUrl = currentPlaylist.imageUrl;
							expanderTask.author = currentPlaylist.author;
							expandedPlaylist = expanderTask.expand(files, titles, descriptions, trackTypes).build();
						}
					}

				}

				if ((expanderTask != null) && expanderTask.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				}

				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the playlist from before expansion; the static field is
					// then replaced with the expanded one.
					AudioService.onPlaylistExpanded(currentPlaylist);

					if (expandedPlaylist != null) {
						final Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expandedPlaylist);
						localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(localIntent);
					}
					// Saving comes after the EXPANDED broadcast, so the status moves EXPANDED,
					// then SAVING, then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final String filename = workIntent.getStringExtra(EXTRA_FILENAME);

				// Saves whatever playlist is current; if none is set, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing - the work is cancelled when we receive the
				// intent.
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches a task the
		// worker thread is running right now. The intent is still passed to super, which queues
		// it, and onHandleIntent ignores it.
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileTask != null) {
					fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expanderTask != null) {
					expanderTask.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
