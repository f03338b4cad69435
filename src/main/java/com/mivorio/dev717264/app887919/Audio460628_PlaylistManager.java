/*
 * Runs playlist loading, expanding and saving one request at a time on an IntentService worker
 * thread, and reports each outcome through local broadcasts. onHandleIntent dispatches LOAD and
 * EXPAND actions: loading goes through loadPlaylist, while expanding builds a new playlist from
 * four string-array resources and may chain into savePlaylist. Every step records a PlaylistStatus
 * both in a volatile field and in private SharedPreferences, so the static is* helpers can query
 * progress from any ContextWrapper. The loaded or expanded playlist is held in a static field read
 * by the static accessors. CANCEL is acted on in onStartCommand, on the main thread, by flagging
 * the running loader or expander.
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

public class Audio460628_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance and by the static accessors; it is replaced by setCurrentPlaylist
	 * or by a load or expand that finishes without being cancelled, so it outlives the service
	 * between requests.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel the work in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status passed to setStatus. broadcastError and the not-loaded
	 * broadcast read it, so it must be set before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	public Audio460628_PlaylistManager() {
		super("Audio460628_PlaylistManager");
	}

	/**
	 * A max age of 0 switches off the staleness check in loadPlaylist, because that check only
	 * applies when the limit is positive. Without this extra, onHandleIntent would use one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460628.PlaylistManager.action.LOAD", null, context, Audio460628_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		return intent;
	}

	/**
	 * Returns null when the loader is cancelled or fails, when the file is missing or unreadable,
	 * or when it is stale; the status set along the way tells these apart. Example: with
	 * maxAgeMillis 86400000 and a file stamped two days before the start of the load, the age is
	 * 172800000, so STALE is set and nothing is read. A timestamp later than now gives a negative
	 * age and also counts as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		Playlist playlist = null;
		try {
			long currentTime = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			long playlistAge = currentTime - loader.timestamp;
			if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			playlist = loader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told here, before onHandleIntent checks for cancellation, so it can
			// hear of a playlist that onHandleIntent then declines to publish.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Reads the persisted status rather than an instance field, so callers can ask without holding
	 * the service; with no stored value it returns UNKNOWN. A stored string that is not an enum
	 * constant name would make valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences stateStorage = context.getSharedPreferences("com.mivorio.dev717264.app887919.Audio460628.PlaylistManager", Context.MODE_PRIVATE);
		if (stateStorage != null) {
			if (stateStorage.contains("STATUS")) {
				status = PlaylistStatus.valueOf(stateStorage.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * The returned prefix matches the action and broadcast names, not the extra keys, which use
	 * the shorter prefix without the Audio460628 segment.
	 */
	public static String getPackagePrefix() {
		return "com.mivorio.dev717264.app887919.Audio460628.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING; otherwise the
	 * status moves to SAVING and then to SAVED or ERROR_SAVING. While SAVING is set, onDestroy
	 * leaves the loader uncancelled.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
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
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the field and the stored copy in step. storeStatus uses commit, which writes
	 * synchronously on the calling worker thread, so a getStatus call made after this returns sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev717264.app887919.Audio460628.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void storeStatus(String statusKey, PlaylistStatus status) {
		SharedPreferences stateStorage = getSharedPreferences("com.mivorio.dev717264.app887919.Audio460628.PlaylistManager", Context.MODE_PRIVATE);
		if (stateStorage != null) {
			SharedPreferences.Editor stateStorageEditor = stateStorage.edit();
			if (stateStorageEditor != null) {
				stateStorageEditor.putString(statusKey, status.name());
				stateStorageEditor.commit();
			}
		}
	}

	/**
	 * The STATUS extra is taken from the current status field, so callers set the failure status
	 * first, as each call site here does.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev717264.app887919.Audio460628.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers go through getStatus, so they reflect the last stored status even when no
	 * service instance is running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because every broadcast helper uses it, and Android calls onCreate before
		// any intent reaches onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left to finish so the file is not cut off, while a pending or running
		// load and any live expansion are cancelled as the service goes away.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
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
		if ("com.mivorio.dev717264.app887919.Audio460628.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME");
			// defaults to one day
			long maxAgeMillis = intent.getLongExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Cancellation is checked after loadPlaylist returns and wins over its result: even a
			// loaded playlist is then not stored in currentPlaylist, and a CANCELLED_LOADING error
			// goes out instead.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev717264.app887919.Audio460628.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcastIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
					broadcastIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				// The status extra carries why nothing was loaded, such as STALE, NOT_FOUND or
				// ERROR_LOADING as set by loadPlaylist.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev717264.app887919.Audio460628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS", status.name());
				broadcastIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if ("com.mivorio.dev717264.app887919.Audio460628.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist newPlaylist = null;
			Playlist oldPlaylist = currentPlaylist;
			if (oldPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String oldPlaylistId = oldPlaylist.playlistId;
			// Each of the four ids defaults to 0 when its extra is absent, and getStringArray(0)
			// throws Resources.NotFoundException, so an EXPAND intent must supply all four.
			int filesResId = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descrResId = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME");
			// An empty filename turns saving off, but a null one does not: "".equals(null) is
			// false, so with the flag true, savePlaylist later runs and reports ERROR_SAVING.
			boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylist.playlistId);
				return;
			} else if (oldPlaylist != null) {
				Resources res = getResources();
				if (res != null) {
					// The expander is given the old playlist's id, name, source and extras before
					// the four arrays are expanded and built into a new playlist.
					expander = new Playlist.PlaylistExpander(oldPlaylist.playlistId, oldPlaylist.name);
					if (expander != null) {
						String[] expandedFiles = res.getStringArray(filesResId);
						String[] expandedTitles = res.getStringArray(titlesResId);
						String[] expandedDescriptions = res.getStringArray(descrResId);
						String[] expandedTrackTypes = res.getStringArray(trackTypesResId);
						expander.name = oldPlaylist.name;
						expander.source = oldPlaylist.source;
						expander.name = oldPlaylist.name;
						expander.extras = oldPlaylist.extras;
						newPlaylist = expander.expand(expandedFiles, expandedTitles, expandedDescriptions, expandedTrackTypes).build();
					}
				}
			}
			// An expansion cancelled from onStartCommand while expand ran is reported as
			// cancelled, even if it produced a playlist.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylistId);
				return;
			}
			if (newPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the old playlist here, before currentPlaylist is replaced
				// below.
				AudioService.onPlaylistExpanded(oldPlaylist);
				if (newPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev717264.app887919.Audio460628.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = newPlaylist;
					broadcastIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.playlistId);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				// Saving follows the EXPANDED broadcast, and it overwrites the stored EXPANDED
				// status with SAVING and then SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(newPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, oldPlaylistId);
			}
		} else if ("com.mivorio.dev717264.app887919.Audio460628.PlaylistManager.action.CANCEL".equals(action)) {
			// cancelling is handled in onStartCommand
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev717264.app887919.Audio460628.PlaylistManager.action.CANCEL".equals(action)) {
				// onHandleIntent checks this flag as well as the loader and expander states, so a
				// cancel still counts when it arrives before either object has been created.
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
		return super.onStartCommand(intent, flags, startId);
	}

}
