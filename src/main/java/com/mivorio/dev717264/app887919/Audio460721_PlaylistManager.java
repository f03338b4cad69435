/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * records each step as a PlaylistStatus, and reports outcomes through local broadcasts. A load
 * reads a named file, rejects it when older than an allowed age, and publishes it as the shared
 * current playlist. An expand builds a new playlist from the current one plus four string-array
 * resources and can save it. A save writes the current playlist to a file. Every status change is
 * also written to private shared preferences, so the static helpers can query progress from any
 * context, while cancel requests flag the running loader or expander from the main thread.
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

public class Audio460721_PlaylistManager extends IntentService {
	/**
	 * Extra keys use this prefix, which lacks the Audio460721 segment of the action and broadcast
	 * names, so getActionPrefix does not match them.
	 */
	private static final String PLAYLIST_EXTRA_PREFIX = "com.mivorio.dev717264.app887919" + ".PlaylistManager.extra.";
	/**
	 * Preferences file holding a single PLAYLIST_STATUS entry: storeStatus writes it and
	 * readStatus reads it.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev717264.app887919.Audio460721" +
																				".PlaylistManager";
	static final String ACTION_LOAD = "com.mivorio.dev717264.app887919.Audio460721" +
																				".PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.mivorio.dev717264.app887919.Audio460721" +
																				".PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.mivorio.dev717264.app887919.Audio460721" +
																				".PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460721" +
																				".PlaylistManager.action.CANCEL";
	static final String EXTRA_FILENAME = PLAYLIST_EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
																PLAYLIST_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
																PLAYLIST_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_FILES_RES_ID =
																PLAYLIST_EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID =
																PLAYLIST_EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID =
																PLAYLIST_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID =
																PLAYLIST_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String BROADCAST_PLAYLIST_LOADED =
																"com.mivorio.dev717264.app887919.Audio460721" +
																".PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED =
																"com.mivorio.dev717264.app887919.Audio460721" +
																".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED =
																"com.mivorio.dev717264.app887919.Audio460721" +
																".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED =
																"com.mivorio.dev717264.app887919.Audio460721" +
																".PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR =
																		 "com.mivorio.dev717264.app887919.Audio460721" +
																		 ".PlaylistManager.broadcast.ERROR";
	static final String EXTRA_STATUS =
																		 PLAYLIST_EXTRA_PREFIX + "STATUS";
	static final String EXTRA_PLAYLIST_ID = PLAYLIST_EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String PLAYLIST_STATUS = "STATUS";
	/**
	 * Shared across service instances and with callers of the static accessors; a successful load
	 * or expand replaces it, and the expand and save actions read it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are written by onStartCommand and onDestroy on the main thread and read by
	 * onHandleIntent on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	/**
	 * Every ACTION_ and BROADCAST_ constant starts with this string.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev717264.app887919.Audio460721" + ".PlaylistManager.";
	}

	/**
	 * A max age of 0 disables the staleness check in loadPlaylist, so a file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent i = new Intent(ACTION_LOAD, null, context, Audio460721_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Returns the parsed playlist or null; every null path except a plain cancel also sets a
	 * status explaining why.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
		loader = new Playlist.PlaylistLoader();
		try {
			// Taken before loading, so the age is measured from when the request started.
			final long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) {
				// Cancelled or loading error
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			// With the one-day default, a timestamp 90,000,000 ms before now gives 90,000,000 >
			// 86,400,000, so the playlist is STALE; a timestamp in the future gives a negative age
			// and is also STALE.
			final long ageMillis = now - loader.timestamp;
			if (maxAgeMilliSecs > 0 && (ageMillis < 0 || ageMillis > maxAgeMilliSecs)) {
				// Too old
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			Playlist playlist = loader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// The audio service is notified before onHandleIntent broadcasts the load.
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} catch (FileNotFoundException fe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
	 * the stored text is not an enum constant name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PLAYLIST_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Audio460721_PlaylistManager() {
		super("Audio460721_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued; when it reaches onHandleIntent no branch matches, so
		// it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader used for saving is left alone while the status is SAVING.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms (one day).
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Checked after loading so a cancel that arrived mid-load reports CANCELLED_LOADING
			// instead of a load result.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Published before the broadcast so receivers can read it through
					// getCurrentPlaylist.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				return;
			}
			// Carries the status set inside loadPlaylist, letting receivers tell a missing or
			// stale file from a read error.
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
			return;
		}
		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Read once so a concurrent setCurrentPlaylist cannot change the source midway.
			final Playlist sourcePlaylist = currentPlaylist;
			if (sourcePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			Playlist expandedPlaylist = null;
			final String sourcePlaylistId = sourcePlaylist != null ? sourcePlaylist.id : null;
			// Missing ids default to 0, and getStringArray throws Resources.NotFoundException for
			// an id that does not exist, so callers must supply all four.
			final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename still allows save to be true; savePlaylist then reports
			// ERROR_SAVING.
			final boolean save = !"".equals(filename) &&
										intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylist != null ? sourcePlaylist.id : null);
				return;
			} else if (sourcePlaylist != null) {
				final Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
					if (expander != null) {
						final String[] files = resources.getStringArray(filesId);
						final String[] titles = resources.getStringArray(titlesId);
						final String[] descriptions = resources.getStringArray(descriptionsId);
						final String[] trackTypes = resources.getStringArray(trackTypesId);
						expander.description = sourcePlaylist.description;
						expander.album = sourcePlaylist.album;
						expander.author = sourcePlaylist.author;
						expander.imageUrl = sourcePlaylist.imageUrl;
						expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
								.build();
					}
				}
			}

			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylistId);
				return;
			}
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// The audio service receives the source playlist, before currentPlaylist is
				// replaced with the expanded one.
				AudioService.onPlaylistExpanded(sourcePlaylist);
				if (expandedPlaylist != null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				if (save) {
					// Runs on the same worker pass, so the status moves from EXPANDED to SAVING
					// and then SAVED or ERROR_SAVING.
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, sourcePlaylistId);
			}
			return;
		}
		if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever playlist is current at the moment the request is handled.
			savePlaylist(currentPlaylist, filename);
		}
	}

	/**
	 * Reuses the loader field, so a cancel or onDestroy arriving during the save acts on this
	 * loader.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Keeps the in-memory copy for broadcasts and the stored copy for readStatus in step; call it
	 * before broadcasting so EXTRA_STATUS is current.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		storeStatus(PLAYLIST_STATUS, status);
	}

	/**
	 * Filename and playlist id are added only when non-null, so receivers must allow either extra
	 * to be absent.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastSaved(final String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * commit writes synchronously, so readStatus on another thread sees the new value once this
	 * returns.
	 */
	private void storeStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
}
