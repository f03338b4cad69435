/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each job records its progress as a
 * PlaylistStatus, both in a field and in private SharedPreferences, so the static helpers can
 * query it without a service instance. A loaded or expanded playlist is kept in a static field
 * that outlives the service, and the expand and save jobs read it back, so a load must succeed
 * before expand or save can do anything useful. Cancel requests are caught in onStartCommand on
 * the calling thread, because the worker may be busy with the very job being cancelled.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio460701_PlaylistManager extends IntentService {
	/**
	 * Every action string starts with the value getPrefix returns. onHandleIntent and
	 * onStartCommand compare incoming actions against these.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev717264.app887919.Audio460701.PlaylistManager.action.LOAD";
	private static final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460701.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.mivorio.dev717264.app887919.Audio460701.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev717264.app887919.Audio460701.PlaylistManager.action.SAVE";

	/**
	 * putStatus stores the status under PREFS_KEY_STATUS in this preferences file, and readStatus
	 * reads it back from there.
	 */
	static final String PREFS_NAME = "com.mivorio.dev717264.app887919.Audio460701"+".PlaylistManager";
	static final String PREFS_KEY_STATUS = "STATUS";
	/**
	 * Broadcasts go through LocalBroadcastManager, so only receivers registered in this app's
	 * process get them.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev717264.app887919.Audio460701"+".PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev717264.app887919.Audio460701"+".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev717264.app887919.Audio460701"+".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev717264.app887919.Audio460701"+".PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev717264.app887919.Audio460701"+".PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager" +".extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager" +".extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager" +".extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager" +".extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager" +".extra.STATUS";
	/**
	 * A missing resource-id extra reads as 0 in the expand job.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager" +".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager" +".extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager" +".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager" +".extra.TRACK_TYPES_RES_ID";


	/**
	 * The worker thread sets these, while onStartCommand and onDestroy read them on the main
	 * thread. They are volatile so that a cancel reaches the job in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only a cancel request sets this. It is checked after a load and before an expand.
	 */
	private volatile boolean cancelled;

	/**
	 * Static so the playlist survives between jobs, since an IntentService stops itself once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Mirrors the last value written by setStatus. The broadcastError and PLAYLIST_NOT_LOADED
	 * intents report this field.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	public Audio460701_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio460701_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a saved file of any age is
	 * accepted. Intents without this extra fall back to the one-day default.
	 */
	static Intent createIntentLoad(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio460701_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; otherwise it turns the stored enum name
	 * back into a PlaylistStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, loader holds the playlist being written, so it is left alone. Only a
		// pending or running load is marked cancelled.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Status is set before any checks, so readStatus sees LOADING while the file is
				// being read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// default maximum age: one day
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename fails at once with ERROR_LOADING. The error broadcast
				// carries no filename extra when the filename is null.
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist result = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation wins over any result: a playlist returned just before a cancel is
				// dropped and never stored in currentPlaylist.
				if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}else if(result != null) {
					if(result != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Status stays at FRESH, as loadPlaylist set it.
						currentPlaylist = result;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}else {
					// The status extra tells why nothing was loaded, for example STALE, NOT_FOUND
					// or ERROR_LOADING, as set by loadPlaylist.
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works on whatever the last load or expand stored. When nothing is
				// stored, there is nothing to expand.
				final Playlist playlist = currentPlaylist;
				if(playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlist.id;
				Playlist result = null;

				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still passes this check; savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// This is checked only once, before expanding. A cancel that arrives during the
				// expand is seen below through expander.isCancelled.
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if(playlist != null) {
					Resources r = getResources();
					if(r != null) {
						// The expander is stored in the field before expand runs, so that
						// onStartCommand and onDestroy can cancel it mid-way.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if(expander != null) {
							final String[] files = r.getStringArray(filesResId);
							final String[] titles = r.getStringArray(titlesResId);
							final String[] descriptions = r.getStringArray(descriptionsResId);
							final String[] trackTypes = r.getStringArray(trackTypesResId);
							// These settings are copied from the current playlist, so the expanded
							// playlist keeps them.
							expander.sourceFolder = playlist.sourceFolder;
							expander.cacheDir = playlist.cacheDir;
							expander.prefix = playlist.prefix;
							expander.genre = playlist.genre;
							result = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}

				}

				// playlistId was captured before expanding, so the error broadcast can still name
				// the playlist.
				if(expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if(result != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the current one, so a later ACTION_SAVE
					// writes the expanded form.
					currentPlaylist = result;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
					broadcastManager.sendBroadcast(broadcastIntent);
					// The save runs on the same worker thread. Status moves from EXPANDED to
					// SAVING and then to SAVED or ERROR_SAVING, and the SAVED broadcast follows
					// the EXPANDED one.
					if(saveAfterExpanding) {
						savePlaylist(result, filename);
					}
				}else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds. If nothing has been loaded, savePlaylist
				// reports ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if(ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so it can flag and cancel a
		// job the worker is still running. stopSelf then asks the system to destroy the service,
		// and onDestroy cancels any pending loader or expander again.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if(loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns null when the file is missing, unreadable, stale, cancelled or failed. A cancelled
	 * open leaves status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// The time is taken before reading, so the read's own duration does not count
				// toward the file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load returns null without changing status; a failed one records
				// ERROR_LOADING.
				if(loader.isCancelled() || loader.hasFailed()) {
					if(loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return result;
				}
				long savedAt = loader.timestamp;
				long age = now - savedAt;
				// Any age is accepted when maxAgeMillisecs is 0 or less. With the one-day default
				// of 86400000, a file saved 3600000 ms ago has an age of 3600000 and counts as
				// FRESH. A file saved two days ago counts as STALE, and so does one whose
				// timestamp lies after now, because its age is negative.
				if(maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
					result = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				}else {
					setStatus(PlaylistStatus.STALE);
				}
			}catch(FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}catch(IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING plus an error broadcast.
	 * Otherwise the playlist is written through a new loader that wraps it, ending in SAVED or
	 * ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// This replaces the loader field, which is why onDestroy does not cancel the loader while
		// status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if(loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
			return;
		}catch(IOException ioe) {
			ioe.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Every status change goes through here, so the field and the stored copy read by readStatus
	 * stay equal.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREFS_KEY_STATUS, status);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus sees the new status as soon as this
				// returns.
				editor.commit();
			}
		}
	}

	/**
	 * This reads the status field, so callers must set the failure status first. The filename and
	 * playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastSaved(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The result matches the start of every ACTION_ and BROADCAST_ string. The EXTRA_ strings do
	 * not match, because they leave out Audio460701.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev717264.app887919.Audio460701.PlaylistManager.";
	}
}
