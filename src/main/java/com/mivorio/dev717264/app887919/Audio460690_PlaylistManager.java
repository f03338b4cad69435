/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome as a local broadcast and records progress as a PlaylistStatus in shared
 * preferences, which the static helpers read back for other components. Request intents carry
 * filenames, age limits and resource ids as extras under the EXTRA_*_NAME keys. A successful load
 * or expand stores its result in the static currentPlaylist, and a later expand or save reads it
 * as input, so one of those normally comes first. A cancel intent is caught in onStartCommand on
 * the calling thread, where it flags the running loader and expander as cancelled and stops the
 * service.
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

public class Audio460690_PlaylistManager extends IntentService {

	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it survives between service instances. Successful loads, expands and
	 * setCurrentPlaylist write it; expand and save read it.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Only a cancel intent sets this, and nothing in this class clears it. Later load and expand
	 * requests handled by the same instance therefore take their cancelled branches.
	 */
	private volatile boolean cancelled;

	private final static String ACTION_LOAD_PLAYLIST = "LOAD", ACTION_SAVE_PLAYLIST = "SAVE",
			ACTION_EXPAND_PLAYLIST = "EXPAND", ACTION_CANCEL_PLAYLIST = "CANCEL";

	private final static String PLAYLIST_SAVED = "PLAYLIST_SAVED", PLAYLIST_LOADED = "PLAYLIST_LOADED",
			PLAYLIST_NOT_LOADED = "PLAYLIST_NOT_LOADED",
			PLAYLIST_EXPANDED = "PLAYLIST_EXPANDED", ERROR = "ERROR";
	/**
	 * These are only suffixes; the actual extra keys are the *_NAME constants, which add
	 * EXTRA_PREFIX.
	 */
	public final static String EXTRA_FILENAME = "FILENAME", EXTRA_MAX_AGE_MILLISECS = "MAX_AGE_MILLISECS",
			EXTRA_STATUS = "STATUS", EXTRA_PLAYLIST_ID = "PLAYLIST_ID", EXTRA_SAVE_AFTER_EXPANDING = "SAVE_AFTER_EXPANDING",
			EXTRA_FILES_RES_ID = "FILES_RES_ID", EXTRA_TITLES_RES_ID = "TITLES_RES_ID", EXTRA_DESCRIPTIONS_RES_ID = "DESCRIPTIONS_RES_ID",
			EXTRA_TRACK_TYPES_RES_ID = "TRACK_TYPES_RES_ID";

	private final static String STATUS_PREFS_NAME = "com.mivorio.dev717264.app887919.Audio460690.PlaylistManager",
			STATUS_PREF_STATUS = "STATUS";

	private final static String ACTION_PREFIX = "com.mivorio.dev717264.app887919.Audio460690.PlaylistManager.";
	private final static String INTENT_ACTION_PREFIX = ACTION_PREFIX + "action.";
	private final static String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private final static String EXTRA_PREFIX = "com.mivorio.dev717264.app887919.PlaylistManager.extra.";
	public final static String ACTION_LOAD = INTENT_ACTION_PREFIX + ACTION_LOAD_PLAYLIST,
			ACTION_SAVE = INTENT_ACTION_PREFIX + ACTION_SAVE_PLAYLIST, ACTION_EXPAND = INTENT_ACTION_PREFIX + ACTION_EXPAND_PLAYLIST,
			ACTION_CANCEL = INTENT_ACTION_PREFIX + ACTION_CANCEL_PLAYLIST;
	public final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + PLAYLIST_SAVED,
			BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + PLAYLIST_LOADED,
			BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + PLAYLIST_NOT_LOADED,
			BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + PLAYLIST_EXPANDED,
			BROADCAST_ERROR = BROADCAST_PREFIX + ERROR;
	public final static String EXTRA_FILENAME_NAME = EXTRA_PREFIX + EXTRA_FILENAME,
			EXTRA_MAX_AGE_MILLISECS_NAME = EXTRA_PREFIX + EXTRA_MAX_AGE_MILLISECS,
			EXTRA_STATUS_NAME = EXTRA_PREFIX + EXTRA_STATUS,
			EXTRA_PLAYLIST_ID_NAME = EXTRA_PREFIX + EXTRA_PLAYLIST_ID,
			EXTRA_FILES_RES_ID_NAME = EXTRA_PREFIX + EXTRA_FILES_RES_ID,
			EXTRA_TITLES_RES_ID_NAME = EXTRA_PREFIX + EXTRA_TITLES_RES_ID,
			EXTRA_DESCRIPTIONS_RES_ID_NAME = EXTRA_PREFIX + EXTRA_DESCRIPTIONS_RES_ID,
			EXTRA_TRACK_TYPES_RES_ID_NAME = EXTRA_PREFIX + EXTRA_TRACK_TYPES_RES_ID,
			EXTRA_SAVE_AFTER_EXPANDING_NAME = EXTRA_PREFIX + EXTRA_SAVE_AFTER_EXPANDING;

	/**
	 * In-memory copy of the last status set. Broadcasts read it, while the static queries read the
	 * copy saved in preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio460690_PlaylistManager() {
		super("Audio460690_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist. An intent that lacks the extra gets
	 * the 86400000 ms (one day) default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio460690_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME_NAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS_NAME, 0L);
		return intent;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {

		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The current time is taken before loading, and age is now minus the saved
				// timestamp. With max 86400000 and a timestamp 1000 ms old, age is 1000, so the
				// playlist is FRESH. A future timestamp gives a negative age, which counts as
				// STALE unless max age is 0 or less.
				final long currentTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled load sets no status here, so LOADING stays until onHandleIntent
				// replaces it with CANCELLED_LOADING.
				if (!(playlistLoader.isCancelled() || playlistLoader.hasFailed())) {
					final long age = currentTime - playlistLoader.timestamp;
					if (maxAgeMilliseconds <= 0L || (age >= 0L && age <= maxAgeMilliseconds)) {
						// unknown or acceptable age
						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Pass the playlist to the service
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// too old
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!playlistLoader.isCancelled()) {
					// load failed
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// file not found
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// any other error
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Returns null for stale, missing, failed or cancelled loads; the caller tells these apart
		// by the status set above.
		return playlist;
	}
	
	/**
	 * Reads the saved status, so callers can check it without a service instance. Returns UNKNOWN
	 * until any status has been saved. saveStatus stores name(), which valueOf maps back.
	 */
	static PlaylistStatus getStatus(ContextWrapper appContext) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = appContext.getSharedPreferences(STATUS_PREFS_NAME,
				Context.MODE_PRIVATE);
		if (settings != null && settings.contains(STATUS_PREF_STATUS)) {
			String sStatus = settings.getString(STATUS_PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			playlistStatus = PlaylistStatus.valueOf(sStatus);
		}
		return playlistStatus;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Lets other code supply the playlist that expand and save will use, without loading one.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist map, String filename) {
		// With no playlist or no filename, this fails with ERROR_SAVING and an error broadcast and
		// writes nothing.
		if (map == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		} else {
			// The SAVING status also stops onDestroy from cancelling the loader partway through a
			// write.
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(map);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					sendErrorBroadcast(filename, null);
				}
			}
		}
	}

	/**
	 * Updates both the field and the preferences, so broadcasts sent from here and the static
	 * queries report the same status.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(STATUS_PREF_STATUS, newStatus);
	}

	private void sendSavedBroadcast(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME_NAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences settings = getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows setStatus.
				editor.commit();
			}
		}
	}
	
	/**
	 * The status extra is whatever setStatus last recorded, which lets receivers tell kinds of
	 * failure apart. Filename and id are added only when they are non-null.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS_NAME, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME_NAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID_NAME, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper appContext) {
		return (getStatus(appContext) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper appContext) {
		final PlaylistStatus status = getStatus(appContext);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper appContext) {
		final PlaylistStatus status = getStatus(appContext);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so it must exist before onHandleIntent runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		//if we're in the middle of saving, don't cancel the loader!
		if (status != PlaylistStatus.SAVING) {
			// Reached only when not SAVING. The loader is cancelled by setting its state directly,
			// while the expander below is cancelled whatever the status.
			if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set first so that isLoading reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME_NAME);
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS_NAME,
						86400000L);
				if ((filename != null) && !("".equals(filename))) {
					final Playlist map = loadPlaylist(filename, maxAgeMilliseconds);
					// Any one of three signals marks the load cancelled: the service flag, the
					// loader's own state, or a cancelled expander. That path ends in
					// CANCELLED_LOADING and an error broadcast.
					if (!cancelled
							&& !(playlistLoader != null && playlistLoader.isCancelled())
							&& !(playlistExpander != null && playlistExpander.isCancelled())) {
						if (map != null) {
							if (map != null) {
								Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_LOADED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is set before the broadcast, so receivers that
								// call getCurrentPlaylist get the new playlist.
								currentPlaylist = map;
								i.putExtra(EXTRA_FILENAME_NAME, filename);
								i.putExtra(EXTRA_PLAYLIST_ID_NAME, map.id);
								broadcastManager.sendBroadcast(i);							
							}
						} else {						
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The status extra tells receivers why nothing loaded, for example
							// STALE or NOT_FOUND.
							i.putExtra(EXTRA_STATUS_NAME, status.name());
							i.putExtra(EXTRA_FILENAME_NAME, filename);
							broadcastManager.sendBroadcast(i);
						}
						return;
					}
					//if we got here, the load was cancelled
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);
				} else {
					// Reached when the filename extra is missing or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expand the current playlist
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					final String playlistId = sourcePlaylist.id;
					Playlist map = null;
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID_NAME, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID_NAME, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID_NAME, 0);
					final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID_NAME, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME_NAME);
					// Saving needs the flag and a filename that is not empty. A null filename
					// passes this check, but savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING_NAME, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id,
									sourcePlaylist.name);
							if (playlistExpander != null) {
								final String[] files = res.getStringArray(filesId);
								final String[] titles = res.getStringArray(titlesId);
								final String[] descriptions = res.getStringArray(descriptionsId);
								final String[] trackTypes = res.getStringArray(trackTypesId);
								// Copies the playback settings so the expanded playlist keeps the
								// source's sort, shuffle, repeat and continuous values.
								playlistExpander.sortOrder = sourcePlaylist.sortOrder;
								playlistExpander.shuffleMode = sourcePlaylist.shuffleMode;
								playlistExpander.repeatMode = sourcePlaylist.repeatMode;
								playlistExpander.continuous = sourcePlaylist.continuous;
								map = playlistExpander.expand(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// A cancel during expansion wins even when a map was built: the result is
					// dropped and the status becomes CANCELLED_EXPANDING.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						// cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					} else {
						if (map != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// Pass the source playlist to the service
							AudioService.onPlaylistExpanded(sourcePlaylist);
							if (map != null) {
								Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_EXPANDED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded map replaces the current playlist, so a later
								// ACTION_SAVE writes the expanded version.
								currentPlaylist = map;
								i.putExtra(EXTRA_PLAYLIST_ID_NAME, map.id);
								broadcastManager.sendBroadcast(i);
							}
							if (saveAfterExpanding) {
								// Runs after the EXPANDED broadcast, so the status moves on to
								// SAVING and then SAVED or ERROR_SAVING.
								savePlaylist(map, filename);
							}
						} else {
							// any other error
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							sendErrorBroadcast(null, playlistId);
						}
					}
				} else {
					// no playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// For valid input, savePlaylist sets SAVING again itself.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME_NAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Handled here, outside the worker thread, so it takes effect while a load or expand is running
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// super.onStartCommand is still called below, so the cancel intent is also queued
				// for onHandleIntent, which does nothing with it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
