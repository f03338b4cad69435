/*
 * Runs load, save and expand requests for playlists one intent at a time on the IntentService
 * worker thread, and reports each outcome as a local broadcast carrying the filename, playlist id
 * or status name. The static currentPlaylist holds the last loaded or expanded playlist, and later
 * save and expand requests read it. Every status change is written to private SharedPreferences,
 * so other components can poll it through readStatus and the is... helpers. Cancel intents are
 * caught in onStartCommand on the main thread, which sets the volatile cancelled field and cancels
 * the current loader or expander, so work already running sees the cancel when it next checks.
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

public class Audio460680_PlaylistManager extends IntentService {
	public Audio460680_PlaylistManager() {
		super("Audio460680_PlaylistManager");
	}
	/**
	 * Static, so it outlives each service instance; load, expand and save share it, and
	 * setCurrentPlaylist can also set it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onDestroy runs on the main thread while onHandleIntent writes it on the
	 * worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only by ACTION_CANCEL in onStartCommand and never reset in this class, so later load and
	 * expand intents on the same instance report cancellation.
	 */
	private volatile boolean cancelled;
	private static final String PREFIX = "com.mivorio.dev717264.app887919.Audio460680.PlaylistManager.";
	public static final String ACTION_SAVE = PREFIX + "action.SAVE";
	public static final String ACTION_LOAD = PREFIX + "action.LOAD";
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	public static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Name of the SharedPreferences file that holds the last status under the STATUS key.
	 */
	static final String PLAYLIST_MANAGER_STATE = "com.mivorio.dev717264.app887919.Audio460680.PlaylistManager";
	public static final String STATUS = "STATUS";
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				// LOADING is stored before the filename is checked, so isLoadingOrExpanding
				// reports true while the file is read.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(
						EXTRA_FILENAME);
				// Defaults to one day (86400000 ms) when the extra is absent; createLoadIntent
				// passes 0, which turns the age check off.
				long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Cancellation is checked after the load, so a cancelled request still runs
				// loadPlaylist and its result is dropped with CANCELLED_LOADING.
				Playlist temp = loadPlaylist(filename, maxAgeMillis);
				if (cancelled || ((loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (temp != null) {
					if (temp != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist changes only on success, so a failed or stale load keeps
						// the previous playlist.
						currentPlaylist = temp;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, temp.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Here status is whatever loadPlaylist left, such as STALE, NOT_FOUND or
					// ERROR_LOADING, so receivers can tell why nothing loaded.
					broadcast.putExtra(EXTRA_STATUS,
							status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(
						EXTRA_FILENAME);
				// savePlaylist itself reports ERROR_SAVING when the current playlist is null or
				// the filename is missing.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy, so the null check and every later read use the same playlist even
				// if setCurrentPlaylist runs meanwhile.
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				Resources resources = null;
				int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				int filesResId = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);

				String filename = intent.getStringExtra(
						EXTRA_FILENAME);
				// A null filename passes this test, but savePlaylist then rejects it with
				// ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false);
				Playlist temp = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					resources = getResources();
					if (resources != null) {
						// Stored in the field rather than a local, so onStartCommand and onDestroy
						// can cancel it while expand runs.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expander != null) {
							String[] names = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descs = resources.getStringArray(descriptionsResId);
							String[] types = resources.getStringArray(trackTypesResId);
							expander.title = playlist.title;
							expander.description = playlist.description;
							expander.trackTypes = playlist.trackTypes;
							expander.files = playlist.files;
							// The expander starts from the current playlist's title, description,
							// track types and files, then receives the four resource arrays.
							temp = expander.expand(names, titles, descs, types).build();
						}
					}
				}
				// Checked after expand returns, so a cancel that arrives during expand reports
				// CANCELLED_EXPANDING even when temp was built.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (temp != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the playlist as it was before expansion, because
					// currentPlaylist is replaced with temp only afterwards.
					AudioService.onPlaylistExpanded(playlist);
					if (temp != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = temp;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, temp.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					// The save runs after the EXPANDED broadcast, so receivers hear of the
					// expansion before the SAVED or error broadcast.
					if (saveAfterExpanding) {
						savePlaylist(temp, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlist.id);
				}
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a running or pending load is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				// Abort a load that is still in progress.
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This runs on the main thread, outside the intent queue, so the cancel reaches
				// work that onHandleIntent is already doing.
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
	 * Returns a playlist only when the loader was neither cancelled nor failed and its timestamp
	 * is within maxAgeMillis. Failures set ERROR_LOADING, NOT_FOUND or STALE, while a cancelled
	 * load returns null and leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the load, so age is measured from when the request
				// began.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A playlist is created only when the loader reports neither loaded nor failed.
				// Otherwise null is returned, with ERROR_LOADING on failure.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// Example: with maxAgeMillis 86400000 and a file saved 90000000 ms before now,
					// age exceeds the limit, so the status is STALE. A timestamp in the future
					// (age < 0) is also STALE, and a maxAgeMillis of 0 or less skips the check.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is notified before onHandleIntent checks for cancellation, so
					// it may see a playlist that is then reported as cancelled.
					AudioService.onPlaylistLoaded(playlist);
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException catch, because FileNotFoundException
				// is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	/**
	 * Every change is persisted, so readStatus in other components sees the latest value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
	}
	private void saveStatus(String key, PlaylistStatus state) {
        SharedPreferences p = getSharedPreferences(
        		PLAYLIST_MANAGER_STATE, Context.MODE_PRIVATE);
        if (p != null) {
	        SharedPreferences.Editor editor = p.edit();
	        if (editor != null) {
	        	editor.putString(key, state.name());
	    		// commit writes synchronously, so the value is stored before the worker goes on.
	    		editor.commit();
	        }
        }
	}
    /**
     * Returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper activity) {
    	PlaylistStatus state = PlaylistStatus.UNKNOWN;
        SharedPreferences p = activity.getSharedPreferences(
        		PLAYLIST_MANAGER_STATE, Context.MODE_PRIVATE);
        if (p != null && p.contains(Audio460680_PlaylistManager.STATUS)) {
        	state = PlaylistStatus.valueOf(p.getString(Audio460680_PlaylistManager.STATUS, PlaylistStatus.UNKNOWN.name()));
        }
		return state;
    }
    private void savePlaylist(Playlist playlist, String filename) {
    	// NB: this blocks until finished...
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The loader field is reused for saving; onDestroy leaves it alone while status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
		    try {
		    	loader.save(this, filename);
		    	setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached when save throws IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		return;
    }

	private void broadcastSaved(String filename) {
	    Intent broadcast = new Intent();
    	broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
	    broadcastManager.sendBroadcast(broadcast);
	}
	/**
	 * Receivers read the failure kind from EXTRA_STATUS, so callers set the status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
	    Intent broadcast = new Intent();
    	broadcast.setAction(BROADCAST_ERROR);
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
   	    if (filename != null) {
    		broadcast.putExtra(EXTRA_FILENAME, filename);
    	}
   	    if (playlistId != null) {
	    	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    }
	    broadcastManager.sendBroadcast(broadcast);
	}
	public static String getPrefix() {
		return PREFIX;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
    static Intent createLoadIntent(Context context, String filename) {
    	// A max age of 0 loads the file regardless of its age.
	    Intent intent = new Intent(ACTION_LOAD, null, context,
	    		Audio460680_PlaylistManager.class);
	    intent.putExtra(EXTRA_FILENAME, filename);
	    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	    return intent;
    }
    /**
     * Reads the persisted status, so it reflects the last value any instance wrote, even after the
     * service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper c) {
    	PlaylistStatus status = readStatus(c);
    	return status == PlaylistStatus.LOADING ||
        		status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper c) {
    	PlaylistStatus status = readStatus(c);
    	return status == PlaylistStatus.SAVING ||
        		status == PlaylistStatus.EXPANDING;
    }
    static boolean isExpanding(ContextWrapper c) {
    	PlaylistStatus status = readStatus(c);
    	return status == PlaylistStatus.EXPANDING;
    }
}
