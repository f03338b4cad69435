/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action. It calls loadPlaylist or savePlaylist, or builds an expanded playlist, and keeps the
 * result in the static currentPlaylist, which other classes read and set through the static
 * accessors. Every status change goes through setStatus. That method keeps the status in the
 * volatile field and also writes it to a private SharedPreferences file, so readStatus and the is*
 * checks can see it from another context. Cancel requests are handled in onStartCommand on the
 * main thread, so they can reach a request that is already running.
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

public class Audio460575_PlaylistManager extends IntentService {

	private static final String ACTION_LOAD = "com.mivorio.dev717264.app887919.Audio460575.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev717264.app887919.Audio460575.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460575.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.mivorio.dev717264.app887919.Audio460575.PlaylistManager.action.EXPAND";

	/**
	 * Shared by all instances. It is set by a successful load or expand, or through
	 * setCurrentPlaylist. Expand uses it as its baseline and save uses it as its source.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Serves both as the SharedPreferences file name and, with a trailing dot, as the prefix
	 * returned by getPreferenceKeyPrefix.
	 */
	private static String PLAYLIST_PREFS_FILE_NAME = "com.mivorio.dev717264.app887919.Audio460575.PlaylistManager";
	private static final String PLAYLIST_STATUS_KEY = "STATUS";

	private static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev717264.app887919.Audio460575.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev717264.app887919.Audio460575.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev717264.app887919.Audio460575.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev717264.app887919.Audio460575.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_ERROR = "com.mivorio.dev717264.app887919.Audio460575.PlaylistManager.broadcast.ERROR";

	/**
	 * Mirrors the last value written by setStatus. broadcastError and the NOT_LOADED broadcast
	 * send its name, so it must be set before those calls.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistBuilder;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written by onStartCommand on the main thread and read on the worker thread, hence volatile.
	 * Nothing in this class resets it to false.
	 */
	private volatile boolean cancelled;

	public Audio460575_PlaylistManager() {
		super("Audio460575_PlaylistManager");
	}

	/**
	 * A max age of 0 switches off the age check in loadPlaylist, so the file is read whatever its
	 * timestamp.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, ctx, Audio460575_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);	// force load
		return i;
	}

	/**
	 * Returns a playlist only when the loader finished without cancel or failure and the data is
	 * fresh enough. Otherwise it returns null with status NOT_FOUND, ERROR_LOADING or STALE. A
	 * cancelled loader leaves status at LOADING, which onHandleIntent then turns into
	 * CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null) {
			try {
				// now is taken before the load, so the time spent loading doesn't count toward the
				// age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);

				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {

					long age = now - playlistLoader.timestamp;

					// Example: a maxAgeMillis of 86400000 with a timestamp two days old gives an
					// age of 172800000, which is STALE. A timestamp later than now gives a
					// negative age and is also STALE. A maxAgeMillis of 0 or less skips the check.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent publishes the playlist in
						// currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status, so it reflects the last setStatus from any instance, and gives
	 * UNKNOWN when the key is absent. valueOf throws if the stored string isn't a PlaylistStatus
	 * constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences p = ctx.getSharedPreferences(PLAYLIST_PREFS_FILE_NAME, MODE_PRIVATE);
		if (p != null) {
			if (p.contains(PLAYLIST_STATUS_KEY)) {
				status = PlaylistStatus.valueOf(p.getString(PLAYLIST_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getPreferenceKeyPrefix() {
		return PLAYLIST_PREFS_FILE_NAME + '.';
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio460575_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * A null playlist, or a null or empty filename, ends in ERROR_SAVING plus an error broadcast,
	 * and so does a failed save. Only a completed save returns early with SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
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

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The status is persisted on every change, synchronously through commit, so readers in
		// other components see it as soon as setStatus returns.
		storeStatus(PLAYLIST_STATUS_KEY, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(Audio460575_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	private void storeStatus(String statusKey, PlaylistStatus status) {
		SharedPreferences p = getSharedPreferences(PLAYLIST_PREFS_FILE_NAME, Context.MODE_PRIVATE);
		if (p != null) {
			SharedPreferences.Editor e = p.edit();
			if (e != null) {
				e.putString(statusKey, status.name());
				e.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(Audio460575_PlaylistManager.BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status so receivers can tell which operation failed and how.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so both checks are true during
	 * an expand.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any request is handled, because every broadcast helper uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish, and only a running or pending load is marked
		// cancelled. The expander is cancelled regardless of status.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isRunning() || playlistLoader.isPending()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistBuilder != null) {
			if (playlistBuilder.isRunning() || playlistBuilder.isPending()) {
				playlistBuilder.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without a max-age extra the default is 1000*60*60*24 = 86400000 ms, one day.
				// createLoadIntent always passes 0.
				final long maxSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxSecs);
					// Cancellation is checked first, so a cancel that arrives during the load wins
					// over a loaded playlist.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						i.putExtra(EXTRA_FILENAME, filename);
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
						broadcastManager.sendBroadcast(i);
					} else {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// status here is whatever loadPlaylist left, for example STALE or
						// NOT_FOUND.
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(i);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expand works from a snapshot of currentPlaylist. Without one it fails at once
				// with ERROR_EXPANDING.
				Playlist builderBaseline = currentPlaylist;
				if (builderBaseline != null) {
					String playlistId = builderBaseline.playlistId;
					// Each resource-id extra must name a string array, because getStringArray
					// throws for an id such as the default 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty string turns the save off. savePlaylist itself turns a null
					// filename into ERROR_SAVING.
					final boolean save = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist newPlaylist = null;
					// A cancel received before this point stops the expand before any resources
					// are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, builderBaseline.playlistId);
						return;
					} else if (builderBaseline != null) {
						Resources res = getResources();
						if (res != null) {
							playlistBuilder = new Playlist.PlaylistExpander(builderBaseline.playlistId, builderBaseline.name);
							if (playlistBuilder != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] types = res.getStringArray(typesResId);
								// The builder copies the baseline's name, folders and options so
								// the expanded playlist keeps them.
								playlistBuilder.name = builderBaseline.name;
								playlistBuilder.sourceFolder = builderBaseline.sourceFolder;
								playlistBuilder.destFolder = builderBaseline.destFolder;
								playlistBuilder.options = builderBaseline.options;
								newPlaylist = playlistBuilder.expand(files, titles, descriptions, types).build();
							}
						}
					}
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the baseline playlist, before currentPlaylist is
						// replaced by the expanded one.
						AudioService.onPlaylistExpanded(builderBaseline);
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.playlistId);
						broadcastManager.sendBroadcast(i);
						// Saving runs after the EXPANDED broadcast, so receivers see
						// PLAYLIST_EXPANDED before PLAYLIST_SAVED or ERROR.
						if (save) {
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
				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds at this moment, whether it was loaded,
				// expanded or set through setCurrentPlaylist.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// checked in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
