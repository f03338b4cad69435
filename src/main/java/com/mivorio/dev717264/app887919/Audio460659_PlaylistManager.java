/*
 * Runs playlist work on an IntentService worker thread, one queued intent at a time: loading a
 * playlist file, expanding the current playlist from resource string arrays (optionally saving the
 * result), and saving the current playlist. Each outcome is reported as a local broadcast. Every
 * step records a PlaylistStatus both in the status field and in private SharedPreferences, so the
 * static helpers can query progress from any context. The current playlist is held in a static
 * field: successful load and expand broadcasts replace it, and expand and save read it. Cancel
 * intents are caught in onStartCommand on the main thread, and the worker checks the resulting
 * flags after each load or expansion.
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

public class Audio460659_PlaylistManager extends IntentService {
	/**
	 * Name of the preference file that holds the persisted status; getPrefix also builds every
	 * action and broadcast name from it.
	 */
	private static final String PREFERENCE_FILE_KEY = "com.mivorio.dev717264.app887919.Audio460659.PlaylistManager";
	private static final String PREFERENCE_STATUS_KEY = "STATUS";
	
    /**
     * Static, so it outlives any one service instance; a load or expand must set it before an
     * expand or save can use it.
     */
    private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Once set by a cancel intent, nothing in this class clears it again.
	 */
	private volatile boolean cancelled;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Last status passed to setStatus; error and not-loaded broadcasts send its name, and
	 * onDestroy reads it so that a running save is not cancelled.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public static String getPrefix() {
		return PREFERENCE_FILE_KEY + ".";
	}

	public Audio460659_PlaylistManager() {
		super("Audio460659_PlaylistManager");
	}

	private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	private static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * A max age of 0 makes loadPlaylist skip the age check, so any successfully read file is
	 * accepted; intents without this extra fall back to one day instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				Audio460659_PlaylistManager.ACTION_LOAD, null, context,
				Audio460659_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the load is stale, cancelled, failed or missing, or hits an IOException;
	 * the status it sets tells the caller which case applied.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		try {
			this.loader = new Playlist.PlaylistLoader();
			if (loader != null) {
				// Taken before load(), so time spent loading is not counted in the age.
				long thisTimestamp = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled loader sets no status here, leaving LOADING; onHandleIntent then
				// switches it to CANCELLED_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Has enough time passed since loading the current playlist?
					long loadAge = thisTimestamp - loader.timestamp;
					// Example: with maxAge 86400000 and a loader timestamp two days old, loadAge
					// is 172800000, which is greater than maxAge, so the result is STALE and null;
					// a timestamp in the future (negative age) also counts as stale.
					if (maxAgeMillisecs > 0 && (loadAge < 0 || loadAge > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
							// This playlist is stale
					} else {
						// Create the playlist
						playlist = loader.readPlaylist(this);
						// FRESH is stored before AudioService hears of the playlist.
						setStatus(PlaylistStatus.FRESH);
						
						// Let the audio service know about the new playlist
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
        } catch (FileNotFoundException e) {
            // This catch must come before the IOException catch, because FileNotFoundException is
            // a subclass of IOException.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
	}

	/**
	 * Returns UNKNOWN if no status has been written yet; a stored string that is not a constant
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
		if (pref != null && pref.contains(PREFERENCE_STATUS_KEY)) {
			result = PlaylistStatus.valueOf(pref.getString(PREFERENCE_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio460659_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
    }
	
	/**
	 * These checks read the persisted status, not the field, so they work without a reference to
	 * the running service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus result = readStatus(context);
		return (result == PlaylistStatus.LOADING ||
				result == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus result = readStatus(context);
		return (result == PlaylistStatus.SAVING || 
				result == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any broadcast; onCreate runs before onStartCommand and
		// onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is allowed to finish, but any pending or running expansion is
		// cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if(expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, so a long load or expansion delays every intent queued behind
		// it.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000); // 1 day
				if (filename != null && !"".equals(filename)) {
					Playlist result = loadPlaylist(filename, maxAgeMillisecs);
					// Checked after loading: if a cancel arrived meanwhile, even a non-null result
					// is dropped and an error broadcast with CANCELLED_LOADING is sent instead.
					if (!cancelled && 
							(loader == null || !loader.isCancelled()) &&
							(expander == null || !expander.isCancelled())) {
						if (result != null) {
							broadcastPlaylistLoaded(filename, result);
						} else {
							// The not-loaded broadcast carries the status that loadPlaylist set,
							// such as STALE, NOT_FOUND or ERROR_LOADING.
							broadcastPlaylistNotLoaded(filename);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A null or empty filename is reported as a loading error without touching the
					// loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist result = null;
				String playlistId = "";
				// A local copy of the base playlist, so the rest of this branch uses one value
				// even if the static field changes.
				Playlist basePlaylist = currentPlaylist;
				if (basePlaylist != null) {
					playlistId = basePlaylist.id;
					Resources r = getResources();
					// A missing resource-id extra gives 0, and getStringArray(0) throws
					// Resources.NotFoundException.
					int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both the flag and a non-empty filename; a null filename still
					// passes here, and savePlaylist then reports ERROR_SAVING.
					boolean save = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else {
						if (basePlaylist != null && r != null) {
							expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
							if (expander != null) {
								// The four arrays are passed to expand together as parallel lists.
								String[] fileNames = r.getStringArray(filesArrayResId);
								String[] titles = r.getStringArray(titlesArrayResId);
								String[] descriptions = r.getStringArray(descriptionsArrayResId);
								String[] trackTypeNames = r.getStringArray(trackTypesArrayResId);
								Playlist.PlaylistExpander playlistExpander = expander;
								playlistExpander.author = basePlaylist.author;
								playlistExpander.album = basePlaylist.album;
								playlistExpander.genre = basePlaylist.genre;
								playlistExpander.imageUrl = basePlaylist.imageUrl;
								result = playlistExpander.expand(fileNames, titles, descriptions, trackTypeNames).build();
							}
						}
					}
					
					// Checked after expanding, so a cancel that arrives during expand() discards
					// the result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Let the audio service know about the expanded playlist
						AudioService.onPlaylistExpanded(basePlaylist);
						
						// The expanded broadcast goes out, and replaces currentPlaylist, before
						// the save starts its own broadcasts.
						broadcastPlaylistExpanded(result);
						if (save) {
							savePlaylist(result, filename);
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
				// SAVING is set first so that an onDestroy during the save leaves the loader
				// alone.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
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
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Replaces the shared loader with one that wraps the playlist to be written; on success it
	 * sends SAVED and broadcasts the file name, and on IOException it sends ERROR_SAVING as an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String outputFile) {
		if (playlist == null || outputFile == null || "".equals(outputFile)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(outputFile, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
	        try {
				loader.save(this, outputFile);
	    		setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(outputFile);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(outputFile, null);
			}
		}
	}

	/**
	 * commit() writes synchronously, so readStatus elsewhere sees the new value as soon as this
	 * returns.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences pref = getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor edit = pref.edit();
			if (edit != null) {
				edit.putString(key, status.name());
				edit.commit();
			}
		}
	}

	/**
	 * Keeps the field and the persisted copy in step; every status change goes through here.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREFERENCE_STATUS_KEY, status);
	}

	
	private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
	private static final String ACTION_SAVE = getPrefix() + "action.SAVE";

	private static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Each broadcast goes through LocalBroadcastManager, so only receivers inside this app get it.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist changes only when a successful load is broadcast.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Filename and playlist id are added only when non-null, so receivers must handle their
	 * absence.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private static final String BROADCAST_PLAYLIST_SAVED = Audio460659_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = Audio460659_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_LOADED = Audio460659_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED";

}
