/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one queued intent
 * at a time, and reports each outcome through local broadcasts. LOAD reads a file through
 * Playlist.PlaylistLoader, checks its age and stores the result in the static sharedPlaylist.
 * EXPAND takes that shared playlist, builds a fuller one from four string-array resources,
 * replaces sharedPlaylist with it and can then save it. SAVE writes whatever sharedPlaylist holds.
 * Each step's status is kept in a field and mirrored to shared preferences, so other components
 * can poll it through the static getters. CANCEL is handled in onStartCommand, so it reaches a
 * running load or expansion instead of waiting in the queue.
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

public class Audio460660_PlaylistManager extends IntentService {

	/**
	 * createLoadIntent repeats these prefixes as literal strings, so changing a prefix here means
	 * changing those literals too; note that EXTRA_PREFIX lacks the "Audio460660." segment that
	 * ACTION_PREFIX has.
	 */
	private final static String ACTION_PREFIX = "com.mivorio.dev717264.app887919.Audio460660.PlaylistManager.";
	private final static String EXTRA_PREFIX = "com.mivorio.dev717264.app887919.PlaylistManager.extra.";
	private final static String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	// intent actions
	private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// intent extras: playlist
	private final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	// intent extras: expander
	private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";

	// default max age of a playlist file
	private final static long MAX_AGE_MILLISECS_DEFAULT = 1000 * 60 * 60 * 24;
	private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "MAX_AGE_MILLISECS";

	// broadcast actions
	private final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
			+ "PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
			+ "PLAYLIST_SAVED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "PLAYLIST_ID";
	private final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * Written on the worker thread and read by onDestroy and by every broadcast that reports a
	 * status, so it holds the reason for the most recent outcome.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Most recently loaded or expanded playlist, shared across components.
	private static Playlist sharedPlaylist;

	/**
	 * Set only by onStartCommand on the main thread and never reset, so once it is set, any later
	 * LOAD or EXPAND handled by the same instance reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader for a load and also for a save, which is why onDestroy checks the status
	 * before cancelling it.
	 */
	private volatile Playlist.PlaylistLoader fileTask;
	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcaster;

	public Audio460660_PlaylistManager() {
		super("Audio460660_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	// Used to cancel an expansion or load.
	@Override
	public int onStartCommand(Intent i, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL can flag
		// the active task at once. The CANCEL intent is still passed to super and queued, but
		// onHandleIntent does nothing with it.
		if (i != null) {
			if (ACTION_CANCEL.equals(i.getAction())) {
				cancelled = true;
				if (fileTask != null) {
					fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(i, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent i) {
		if (i != null) {
			final String action = i.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = i.getStringExtra(EXTRA_FILENAME);
				final long maxAge = i.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						MAX_AGE_MILLISECS_DEFAULT);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked on the flag, on the loader and on any expander left
					// by an earlier EXPAND in this instance; it takes priority over a loaded
					// playlist.
					if (cancelled
							|| (fileTask != null && fileTask.isCancelled())
							|| (expander != null && expander
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							sharedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason loadPlaylist recorded, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					// A missing or empty filename is reported as ERROR_LOADING without any file
					// access.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND needs a playlist left by an earlier LOAD or by setSharedPlaylist; without
				// one it ends in ERROR_EXPANDING with neither filename nor id in the broadcast.
				Playlist playlist = sharedPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// The four ids default to 0 when absent, so callers must supply all of them
					// for getStringArray to find the arrays passed to the expander.
					final int filesResId = i.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = i.getIntExtra(EXTRA_TITLES_RES_ID,
							0);
					final int descriptionsResId = i.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = i.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = i.getStringExtra(EXTRA_FILENAME);
					// True when the flag is set and the filename is not the empty string. A
					// missing (null) filename also passes this test and is then rejected by
					// savePlaylist, which broadcasts ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& i.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
									false);

					Playlist newPlaylist = null;
					final Resources res = getResources();
					// Checked before any resource is read, so a cancel that arrives before this
					// intent starts skips the expansion entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,
								playlist.id);
						return;
					} else if (playlist != null && res != null) {
						expander = new Playlist.PlaylistExpander(
								playlist.id, playlist.name);
						if (expander != null) {
							final String files[] = res
									.getStringArray(filesResId);
							final String titles[] = res
									.getStringArray(titlesResId);
							final String descriptions[] = res
									.getStringArray(descriptionsResId);
							final String rawTrackTypes[] = res
									.getStringArray(trackTypesResId);
							expander.author = playlist.author;
							expander.imageUrl = playlist.imageUrl;
							expander.album = playlist.album;
							expander.genre = playlist.genre;

							newPlaylist = expander.expand(files, titles,
									descriptions, rawTrackTypes).build();
						}
					}

					// A cancelled expander wins even if build returned a playlist, so that result
					// is discarded and sharedPlaylist keeps the old one.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// sharedPlaylist is replaced before the broadcast is sent, so
							// receivers that call getSharedPlaylist get the expanded playlist.
							sharedPlaylist = newPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									newPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast, so receivers see EXPANDED
						// first and then either SAVED or ERROR.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is shared at this moment; if it is null, savePlaylist
				// reports ERROR_SAVING.
				final Playlist playlist = sharedPlaylist;
				final String filename = i.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	// Save the playlist to the given file and broadcast the result.
	private void savePlaylist(final Playlist playlist, final String filename) {
		// Only full success returns early; a null playlist, a null or empty filename, or an
		// IOException all fall through to ERROR_SAVING and an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			fileTask = new Playlist.PlaylistLoader(playlist);
			if (fileTask == null) {
				return;
			}
			try {
				fileTask.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	// Record the status in memory and in the shared preferences.
	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError reads it to fill EXTRA_STATUS.
		this.status = status;
		writeStatusPref("STATUS", status);
	}

	/**
	 * commit writes synchronously, so a component calling getStatus right after a broadcast sees
	 * the new value.
	 */
	private void writeStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences(
				"com.mivorio.dev717264.app887919.Audio460660.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefEditor = prefs.edit();
			if (prefEditor != null) {
				prefEditor.putString(key, status.name());
				prefEditor.commit();
			}
		}
	}

	/**
	 * The status name lets receivers tell a cancellation from a failure; filename and playlist id
	 * are added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(final String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	// Load the playlist from file, returning null if it is stale, missing or
	// could not be read.
	private Playlist loadPlaylist(final String filename,
			final long maxAgeMilliSecs) {
		Playlist loadedPlaylist = null;
		fileTask = new Playlist.PlaylistLoader();
		if (fileTask != null) {
			try {
				// The clock is read before the load, so the age is measured from when the request
				// began.
				final long tick = System.currentTimeMillis();
				fileTask.load(this, filename);
				// When cancelled, this returns null and the status stays LOADING; an error gives
				// ERROR_LOADING.
				if (fileTask.isCancelled() || fileTask.hasFailed()) {
					if (fileTask.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// With maxAge 86,400,000 and a file timestamp 90,000,000 ms before tick, the
					// age is 90,000,000 and the file is STALE. A negative age (a timestamp in the
					// future) is also STALE. A maxAge of 0 or less skips the check.
					final long age = tick - fileTask.timestamp;
					// Check the file is not older than the maximum age.
					if (maxAgeMilliSecs > 0
							&& (age < 0 || age > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						loadedPlaylist = fileTask.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	// create an intent for the LOAD action.
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent i = new Intent(
				"com.mivorio.dev717264.app887919.Audio460660.PlaylistManager.action.LOAD",
				null, context, Audio460660_PlaylistManager.class);
		i.putExtra(
				"com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME",
				playlistFilename);
		i.putExtra(
				"com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return i;
	}

	// Read the current status from the shared preferences.
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus pStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				"com.mivorio.dev717264.app887919.Audio460660.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			pStatus = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return pStatus;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Like the other helpers, this reads only the stored status, so any component with a context
	 * can call it without binding to the service.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static void setSharedPlaylist(Playlist sharedPlaylist) {
		Audio460660_PlaylistManager.sharedPlaylist = sharedPlaylist;
	}

	@Override
	public void onDestroy() {
		// A save also runs through fileTask, so the loader is left alone while SAVING; otherwise a
		// pending or running load is marked cancelled and any active expansion is cancelled.
		if (status != PlaylistStatus.SAVING && fileTask != null) {
			if (fileTask.isPending() || fileTask.isRunning()) {
				fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

}
