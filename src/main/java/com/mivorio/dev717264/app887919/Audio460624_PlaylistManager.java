/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It saves each step's status in private shared preferences, where other components read it
 * through the static readStatus helpers, and it reports each outcome as a local broadcast. Load
 * reads a playlist file and keeps it only if it is fresh enough; expand rebuilds the shared
 * playlist from four string-array resources and can then save it; save writes the shared playlist
 * to a named file. The static sharedPlaylist field passes playlists between these steps:
 * successful load and expand broadcasts store their result there, and expand and save read from
 * it.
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

public class Audio460624_PlaylistManager extends IntentService {
	private static final String ACTION_EXPAND = "com.mivorio.dev717264.app887919.Audio460624.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD = "com.mivorio.dev717264.app887919.Audio460624.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev717264.app887919.Audio460624.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460624.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev717264.app887919.Audio460624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev717264.app887919.Audio460624.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev717264.app887919.Audio460624.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev717264.app887919.Audio460624.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Error broadcasts always carry EXTRA_STATUS with the current status name, and carry
	 * EXTRA_FILENAME or EXTRA_PLAYLIST_ID only when those values are non-null.
	 */
	public static final String BROADCAST_ERROR = "com.mivorio.dev717264.app887919.Audio460624.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
	/**
	 * Serves as both the shared preferences file name and the prefix returned by getPackagePrefix.
	 */
	private static final String PREF_FILE = "com.mivorio.dev717264.app887919.Audio460624.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, so volatile makes
	 * the flag visible across threads.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives each service instance and is shared with callers through
	 * setCurrentPlaylist and getCurrentPlaylist.
	 */
	private static Playlist sharedPlaylist;
	/**
	 * Mirrors the last value written to preferences and supplies the status name put into
	 * broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	
	public Audio460624_PlaylistManager() {
		super("Audio460624_PlaylistManager");
	}
	
	public static String getPackagePrefix() {
		return PREF_FILE + ".";
	}
	
	static Intent createLoadIntent(Context context, String track_list_filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio460624_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, track_list_filename);
		// A max age of 0 makes loadPlaylist accept a file of any age, because it treats maxAge <=
		// 0 as no limit.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	static void setCurrentPlaylist(Playlist aCurrentPlaylist) {
		sharedPlaylist = aCurrentPlaylist;
	}
	
	static Playlist getCurrentPlaylist() {
		return sharedPlaylist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
	 * if the stored text matches no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences editor = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if ((editor != null) && editor.contains(PREF_STATUS)) {
			result = PlaylistStatus.valueOf(editor.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		boolean result = false;
		
		result = (readStatus(context) == PlaylistStatus.EXPANDING);
		
		return result; 
	}
	
	static boolean isLoading(ContextWrapper context) {
		// EXPANDING also counts as loading here, and isSaving counts it too, because an expand can
		// end in a save.
		PlaylistStatus current = readStatus(context);
		return (current == PlaylistStatus.LOADING) || (current == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		boolean result = false;
		
		PlaylistStatus current = readStatus(context);
		result = ((current == PlaylistStatus.SAVING) || (current == PlaylistStatus.EXPANDING));
		
		return result; 
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While status is SAVING the loader is a save loader created by savePlaylist, so it is not
		// marked cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// the running loader or expander right away. The cancel intent is still queued and later
		// reaches an empty branch in onHandleIntent.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the limit defaults to one day (24 × 60 × 60 × 1000 = 86400000
				// ms). createLoadIntent always passes 0.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Because && binds tighter than ||, this is true if any one of the three cancel
				// signals is set. An expander left over from an earlier expand also counts.
				if (cancelled || (loader != null) && loader.isCancelled() || (expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// playlist is null when the file is stale, missing, failed to read, or its loader
				// was cancelled. The not-loaded broadcast carries the status that tells these
				// cases apart.
				if (playlist != null) {
					broadcastPlaylistLoaded(filename, playlist);
				} else {
					broadcastPlaylistNotLoaded(filename);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a snapshot of the static field, so a broadcast that reassigns
				// sharedPlaylist during this request does not change the source.
				final Playlist sourcePlaylist = sharedPlaylist;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist playlist = sourcePlaylist;
				String playlistId = playlist.playlistId;
				// Each id must name a string-array resource. A missing extra gives 0, and
				// getStringArray throws Resources.NotFoundException for an unknown id.
				int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int description_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this check, because "".equals(null) is false.
				// savePlaylist then rejects it and reports ERROR_SAVING.
				boolean save_after_expanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.playlistId);
					playlist = null;
					return;
				} else if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.name);
						if (expander != null) {
							String[] raw_track_filenames = res.getStringArray(files_res_id);
							String[] raw_track_titles = res.getStringArray(titles_res_id);
							String[] raw_track_descrptions = res.getStringArray(description_res_id);
							String[] raw_track_types = res.getStringArray(track_types_res_id);
							// Copies the metadata onto the expander before building, so the
							// expanded playlist keeps the source's title, author, album and image.
							expander.title = playlist.title;
							expander.author = playlist.author;
							expander.album = playlist.album;
							expander.imageUrl = playlist.imageUrl;
							playlist = expander.expand(raw_track_filenames, raw_track_titles, raw_track_descrptions, raw_track_types).build();
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
				}
				// Cancellation is checked before success, so a cancelled expansion never
				// broadcasts a result even if build returned a playlist.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(sourcePlaylist);
					// broadcastPlaylistExpanded stores the expanded playlist in sharedPlaylist
					// before any save, and the save receives that playlist directly.
					broadcastPlaylistExpanded(playlist);
					if (save_after_expanding) {
						savePlaylist(playlist, filename);
					}
				} else {// playlist == null
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// If nothing has been shared yet, playlist is null and savePlaylist ends with
				// ERROR_SAVING.
				Playlist playlist = sharedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Updates the in-memory field and persists the value, so broadcasts and readStatus callers in
	 * other components see the same status.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		putStatus(PREF_STATUS, value);
	}
	
	/**
	 * Only a fresh load returns a playlist. If the loader is cancelled, status stays
	 * LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus newStatus;
			try {
				// now is taken before load runs, so the time spent loading does not add to the
				// age. For example, with maxAge 86400000 and a timestamp two hours earlier, age is
				// 7200000 and the playlist is fresh. A timestamp later than now gives a negative
				// age, which counts as stale.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			} catch (FileNotFoundException e) {
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(newStatus);
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		boolean ok = false;
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with a loader that wraps the playlist. Because status is
			// SAVING at this point, onDestroy leaves it running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					ok = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Every failure path, whether a null playlist, a null or empty filename, or an
		// IOException, ends here with ERROR_SAVING and an error broadcast.
		if (!ok) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		Intent intent = null;
		if (playlist != null) {
			intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist is published before the broadcast is sent, so receivers can fetch it
			// through getCurrentPlaylist.
			sharedPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
			broadcaster.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers use the status name to tell apart STALE, NOT_FOUND, ERROR_LOADING, and
		// LOADING, the last of which is left by a cancelled loader.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent = null;
		if (playlist != null) {
			intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			sharedPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
			broadcaster.sendBroadcast(intent);
		}
	}
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// status was already set by the caller, so this name reports the specific error or
		// cancellation.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	private void putStatus(String tag, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(tag, value.name());
				// commit writes synchronously on the worker thread, so the status is on disk
				// before the next step of the request runs.
				editor.commit();
			}
		}
	}
}
