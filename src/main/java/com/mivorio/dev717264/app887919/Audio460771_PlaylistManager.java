/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in
 * the volatile status field and in a private SharedPreferences file, so other components can poll
 * progress through readStatus and the is… helpers without binding to the service. A loaded or
 * expanded playlist is kept in the static currentPlaylist, which later EXPAND and SAVE requests
 * read, so a LOAD or setCurrentPlaylist call has to come first. CANCEL is acted on in
 * onStartCommand on the main thread, where it flags the running loader or expander and stops the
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

public class Audio460771_PlaylistManager extends IntentService {
	public static final String ACTION_LOAD =
		"com.mivorio.dev717264.app887919.Audio460771.PlaylistManager.action.LOAD";
	public static final String ACTION_CANCEL =
		"com.mivorio.dev717264.app887919.Audio460771.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND =
		"com.mivorio.dev717264.app887919.Audio460771.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE =
		"com.mivorio.dev717264.app887919.Audio460771.PlaylistManager.action.SAVE";
	/**
	 * Broadcast actions are sent only through broadcastManager, so receivers must register with
	 * LocalBroadcastManager; each broadcast also carries CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_LOADED =
		"com.mivorio.dev717264.app887919.Audio460771.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_SAVED =
		"com.mivorio.dev717264.app887919.Audio460771.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_NOT_LOADED =
		"com.mivorio.dev717264.app887919.Audio460771.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR =
		"com.mivorio.dev717264.app887919.Audio460771.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_EXPANDED =
		"com.mivorio.dev717264.app887919.Audio460771.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String EXTRA_FILENAME =
		"com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS =
		"com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS =
		"com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID =
		"com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
		"com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID =
		"com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Name of the private SharedPreferences file where setStatus stores the status under
	 * KEY_STATUS as the enum constant's name.
	 */
	public static final String DEFAULT_SP_FILE =
		"com.mivorio.dev717264.app887919.Audio460771.PlaylistManager";
	public static final String KEY_STATUS = "STATUS";

	/**
	 * Static, so it outlives each service instance: LOAD, EXPAND and setCurrentPlaylist write it,
	 * and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	public Audio460771_PlaylistManager() {
		super("Audio460771_PlaylistManager");
	}

	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistBuilder;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Passes a max age of 0, so the loaded file is accepted whatever its age; an intent without
	 * this extra gets the 24 hour default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context ctx, String playlistPath) {
		Intent result = new Intent(ACTION_LOAD, null, ctx,
			Audio460771_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, playlistPath);
		//REM: A max age of zero disables the age check.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	/**
	 * Returns null whenever the playlist is cancelled, fails, is stale, is not found or hits an
	 * IOException, leaving the matching status set; only a successful read reaches
	 * AudioService.onPlaylistLoaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// The time is taken before the load, so the age is measured from the start of the
				// request and not from when reading finished.
				long ts = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (playlistFile.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) return result;
				// Example: ts 1,000,000 and a file timestamp of 900,000 give an age of 100,000 ms,
				// well under the 86,400,000 default; a future timestamp gives a negative age,
				// which counts as stale when a limit is set.
				long playlistAgeMillis = ts - playlistFile.timestamp;
				//REM: If maxAgeMillis is zero or negative, there is no "max age" limit:
				if (maxAgeMillis > 0L && (playlistAgeMillis < 0L || playlistAgeMillis > maxAgeMillis)) {
					//REM: The file is too old.
					setStatus(PlaylistStatus.STALE);
					return result;
				}
				// The file is parsed only after the age check, so a stale file is never read into
				// a Playlist.
				result = playlistFile.readPlaylist(this);
				//REM: The file was loaded successfully, so the status is FRESH.
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(result);
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; otherwise it returns the last value
	 * committed by setStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = ctx.getSharedPreferences(
			DEFAULT_SP_FILE, Context.MODE_PRIVATE);
		if (sp != null && sp.contains(KEY_STATUS))
			result = PlaylistStatus.valueOf(
				sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	/**
	 * Matches the start of every ACTION_ and BROADCAST_ constant, but not the EXTRA_ keys or
	 * DEFAULT_SP_FILE, which lacks the trailing dot.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev717264.app887919.Audio460771.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}

	/**
	 * A null playlist, or a null or empty name, is reported as ERROR_SAVING with an error
	 * broadcast before anything is written.
	 */
	private void savePlaylist(Playlist data, String filename) {
		if (data == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Assigning the save loader to playlistFile makes it visible to onDestroy, which leaves it
		// running while status is SAVING.
		playlistFile = new Playlist.PlaylistLoader(data);
		if (playlistFile == null) return;
		try {
			playlistFile.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch(IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Every status change is written through to SharedPreferences so readers in other components
	 * see the same value as this service.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		putStatus(KEY_STATUS, value);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent result2 = new Intent();
		result2.setAction(BROADCAST_SAVED);
		result2.addCategory(Intent.CATEGORY_DEFAULT);
		result2.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(result2);
	}

	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences sp = getSharedPreferences(
			DEFAULT_SP_FILE, Context.MODE_PRIVATE);
		if (sp == null) return;
		SharedPreferences.Editor spEdit = sp.edit();
		if (spEdit == null) return;
		spEdit.putString(key, value.name());
		// commit writes synchronously, which is acceptable here because it runs on the worker
		// thread, and readers see the new status as soon as it returns.
		spEdit.commit();
	}

	/**
	 * The broadcast carries the current status name, so each caller sets the failure status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent result2 = new Intent();
		result2.setAction(BROADCAST_ERROR);
		result2.addCategory(Intent.CATEGORY_DEFAULT);
		result2.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			result2.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			result2.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(result2);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method relies on this manager being set here before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish so the file is not cut short, while a pending or
		// running load is marked CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			//REM: Stop unfinished loading or expanding unless a save is in progress:
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending()))
			playlistBuilder.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored before the extras are checked, so isLoadingOrExpanding turns true
			// as soon as the request starts.
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			//REM: Default to 24 hours, i.e. 86400000 milliseconds
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist result = loadPlaylist(filename, maxAgeMillis);
			// Cancellation is checked before the result, so a cancel that arrives after a
			// successful read still reports CANCELLED_LOADING and leaves currentPlaylist
			// unchanged.
			if (cancelled || (playlistFile != null && playlistFile.isCancelled())
					|| (playlistBuilder != null && playlistBuilder.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (result != null) {
				Intent result2 = new Intent();
				result2.setAction(BROADCAST_LOADED);
				result2.addCategory(Intent.CATEGORY_DEFAULT);
				// currentPlaylist is set before the broadcast goes out, so receivers that call
				// getCurrentPlaylist get the new playlist.
				currentPlaylist = result;
				result2.putExtra(EXTRA_FILENAME, filename);
				result2.putExtra(EXTRA_PLAYLIST_ID, result.playlistId);
				broadcastManager.sendBroadcast(result2);
				return;
			} else {
				Intent result2 = new Intent();
				result2.setAction(BROADCAST_NOT_LOADED);
				result2.addCategory(Intent.CATEGORY_DEFAULT);
				// Here status is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
				result2.putExtra(EXTRA_STATUS, status.name());
				result2.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(result2);
				return;
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// The current playlist is read once, so a concurrent setCurrentPlaylist does not
			// change which playlist this request expands.
			Playlist playlist = currentPlaylist, result = null;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlist.playlistId;
			// Every resource ID extra has to be supplied, since 0 is not a valid resource ID and
			// getStringArray throws Resources.NotFoundException for it.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			boolean saveAfterExpanding =
				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(filename);
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.playlistId);
				return;
			} else if (playlist != null) {
				Resources res = getResources();
				if (res != null) {
					// The expander takes the id, folder, name, genre, source and version from the
					// current playlist and builds the new tracks from the four parallel string
					// arrays.
					playlistBuilder = new Playlist.PlaylistExpander(playlist.playlistId, playlist.folder);
					if (playlistBuilder != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						playlistBuilder.name = playlist.name;
						playlistBuilder.genre = playlist.genre;
						playlistBuilder.source = playlist.source;
						playlistBuilder.version = playlist.version;
						result = playlistBuilder.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// Cancellation takes precedence over a built result, so a cancelled expansion never
			// replaces currentPlaylist.
			if (playlistBuilder != null && playlistBuilder.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (result != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				if (result != null) {
					Intent result2 = new Intent();
					result2.setAction(BROADCAST_EXPANDED);
					result2.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = result;
					result2.putExtra(EXTRA_PLAYLIST_ID, result.playlistId);
					broadcastManager.sendBroadcast(result2);
				}
				// Saving comes after the EXPANDED broadcast, so the status then moves on to SAVING
				// and ends as SAVED or ERROR_SAVING.
				if (saveAfterExpanding) savePlaylist(result, filename);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);

			// Whatever currentPlaylist holds is saved, and a null playlist ends in ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			//REM: Cancelling is handled in onStartCommand().
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		//REM: First save the cancelled state so all threads can observe it:
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// This runs on the main thread before the intent is queued, so a cancel reaches the
			// loader or expander while the worker is still busy with an earlier request.
			cancelled = true;
			if (playlistFile != null)
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (playlistBuilder != null) playlistBuilder.cancel();
			stopSelf();
		}

		// The CANCEL intent is still queued to the worker, where its branch in onHandleIntent does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
