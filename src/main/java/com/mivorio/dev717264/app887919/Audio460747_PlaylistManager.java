/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * chosen by the intent action, and reports each outcome through local broadcasts. Every status
 * change goes through setStatus, which stores it in a volatile field and also commits it to shared
 * preferences under "STATUS". That lets static helpers such as readStatus and isLoadingOrExpanding
 * check progress from any context. The loaded or expanded playlist is held in the static
 * currentPlaylist, and save and expand requests work on it, so a successful load or a
 * setCurrentPlaylist call has to come first. Cancel requests are caught in onStartCommand on the
 * main thread, which flags the running loader or expander before the queued intent reaches
 * onHandleIntent.
 */
package com.mivorio.dev717264.app887919;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev717264.app887919.Playlist.PlaylistExpander;
import com.mivorio.dev717264.app887919.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio460747_PlaylistManager extends IntentService {
	
	/**
	 * Preferences file that holds the persisted status; readStatus opens the same file, so callers
	 * can read the status without a running service instance.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev717264.app887919.Audio460747.PlaylistManager";
	
	private static final String ACTION_LOAD = "com.mivorio.dev717264.app887919.Audio460747.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev717264.app887919.Audio460747.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev717264.app887919.Audio460747.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460747.PlaylistManager.action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev717264.app887919.Audio460747.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev717264.app887919.Audio460747.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev717264.app887919.Audio460747.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev717264.app887919.Audio460747.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev717264.app887919.Audio460747.PlaylistManager.broadcast.ERROR";
	
	private static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Used only when a load intent has no max-age extra; createLoadIntent always puts 0, which
	 * turns the age check in loadPlaylist off.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	
	/**
	 * Mirrors the value last committed to preferences; broadcasts copy its name into EXTRA_STATUS,
	 * so setStatus must run before broadcastError is called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Static so it outlives each service instance, which IntentService stops once its queue
	 * drains; getCurrentPlaylist and setCurrentPlaylist share it with other classes.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set only by a cancel intent in onStartCommand; once set, later loads report
	 * CANCELLED_LOADING and expands stop with CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	/**
	 * Obtained in onCreate; every broadcast helper depends on it being set.
	 */
	private LocalBroadcastManager broadcaster;
	
	public Audio460747_PlaylistManager() {
		super("Audio460747_PlaylistManager");
	}
	
	/**
	 * Builds an explicit load request whose max age of 0 makes loadPlaylist accept the file
	 * however old its timestamp is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio460747_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}

	/**
	 * Returns null when the read is cancelled, failed, stale, missing or unreadable. A cancelled
	 * read leaves the status at LOADING. Example: maxAge 86400000 and a timestamp 25
	 * hours old give a duration of 90000000, which is over the limit, so the status becomes STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader == null)
			return playlist;
		try {
			// The time is taken before loading, so the age is measured from when this request
			// began rather than from when the read finished.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			
			if (loader.hasFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
			if (loader.isCancelled() || loader.hasFailed())
				return playlist;
			
			// Duration of time since last load, in milliseconds
			long duration = now - loader.timestamp;
			
			// If a max age was supplied, check to see if that duration has elapsed since 
			// last load.  Note that duration may be negative if the clock has been 
			// adjusted, so we test for that case as well.
			if (maxAge > 0 && (duration < 0 || duration > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			
			// Reached only for a file that is fresh enough; AudioService is told before
			// onHandleIntent stores the playlist as currentPlaylist.
			playlist = loader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			// Caught before IOException because it is a subclass of it; the resulting NOT_FOUND is
			// reported by onHandleIntent as a not-loaded broadcast rather than an error.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Uses commit(), which writes synchronously, so once setStatus returns a reader of the same
	 * preferences sees the new status.
	 */
	private void saveStatusToPrefs(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; the stored name is parsed with valueOf,
	 * so a string that is not an enum constant name throws IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(name);
		}
		return status;
	}
	
	public static String getPrefsName() {
		return PREFS_NAME + ".";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusToPrefs("STATUS", status);
	}
	
	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast at
	 * once. Otherwise the status is set to SAVING and the playlist is written through a
	 * PlaylistLoader built from it. The result is then broadcast as SAVED, or ERROR_SAVING is
	 * reported if an IOException occurs.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader field, so onDestroy's cancel check sees this save loader; the SAVING
		// status is what keeps onDestroy from cancelling it.
		loader = new PlaylistLoader(playlist);
		if (loader == null)
			return;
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
	 * Sends the current status name, plus the filename or playlist id when known, so receivers can
	 * tell which failure or cancellation happened.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status rather than the field, so callers outside the service
	 * get an answer even when no instance exists.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING); 
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Fetched here, before any intent is handled on the worker thread.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Stops work still in flight when the service is torn down; a loader is left alone while the
	 * status is SAVING, so a save is not cut short.
	 */
	@Override
	public void onDestroy() {
		// Cancel loading
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		
		// Cancel expanding
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			// The status is already LOADING when the filename is checked, so a null or empty name
			// ends as ERROR_LOADING with an error broadcast.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAge);
			// Cancellation is checked first, so a cancel that arrives mid-load reports
			// CANCELLED_LOADING even if a playlist was read. Otherwise a null result goes out as
			// PLAYLIST_NOT_LOADED carrying the status set in loadPlaylist, such as STALE or
			// NOT_FOUND.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist == null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
			} else if (playlist != null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The playlist becomes currentPlaylist only after a successful, uncancelled load,
				// so later save and expand requests work on it.
				currentPlaylist = playlist;
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcaster.sendBroadcast(broadcastIntent);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			// Saves whatever currentPlaylist holds at this moment; savePlaylist turns a null
			// playlist into ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist newPlaylist = null;
			Playlist playlist = currentPlaylist;
			String playlistId = (playlist != null) ? playlist.id : null;
			// Each of these four ids must name a string array; a missing extra gives 0, and
			// getStringArray then throws Resources.NotFoundException, which is not caught here.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Needs the flag and a filename other than the empty string. With a null filename and
			// the flag true, this is still true, and savePlaylist then rejects it with
			// ERROR_SAVING.
			boolean saveAfterExpand = !"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			// Checked in order: no current playlist gives ERROR_EXPANDING, an earlier cancel gives
			// CANCELLED_EXPANDING, and only then are the resource arrays expanded.
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			} else if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else {
				Resources resources = getResources();
				if (resources != null) {
					expander = new PlaylistExpander(playlist.id, playlist.title);
					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						// Metadata not held in the arrays is copied from the current playlist, so
						// the expanded playlist keeps it.
						expander.description = playlist.description;
						expander.copyright = playlist.copyright;
						expander.author = playlist.author;
						expander.imageUrl = playlist.imageUrl;
						newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// A cancel during expand wins over any result, so no EXPANDED status or broadcast
			// follows.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (newPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				if (newPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before the broadcast, so a receiver calling getCurrentPlaylist gets
					// the expanded playlist.
					currentPlaylist = newPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
				// Runs after the expanded broadcast, so receivers get EXPANDED first and then
				// SAVED or an error.
				if (saveAfterExpand) {
					savePlaylist(newPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Do nothing here
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a load or expand
	 * already running on the worker thread. The cancel intent itself is still queued and does
	 * nothing in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Asks the service to stop; onDestroy then repeats its own cancel checks on the
				// loader and expander.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
