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
 * Background worker that loads, expands and saves the shared Playlist, one intent at a time. Each
 * status change is also written to shared preferences, so other components can poll it through
 * readStatus().
 */
public class Audio460689_PlaylistManager extends IntentService {
	public static final String ACTION_LOAD = "com.mivorio.dev717264.app887919.Audio460689.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev717264.app887919.Audio460689.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev717264.app887919.Audio460689.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460689.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev717264.app887919.Audio460689.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev717264.app887919.Audio460689.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev717264.app887919.Audio460689.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev717264.app887919.Audio460689.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev717264.app887919.Audio460689.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
	private static String ACTIVITY_NAME = "com.mivorio.dev717264.app887919.Audio460689.PlaylistManager";
	private static final String STATUS_PREF = "STATUS";
	private static final long DEFAULT_LOAD_MAX_AGE = 86400000L; // 1 day, in milliseconds
	private volatile Playlist.PlaylistLoader loader;
	// During playlist expansion, maintain the expander as a member because it may need to
	// be cancelled early.
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only by ACTION_CANCEL in onStartCommand and never reset. After a cancel, later load and
	 * expand intents handled by this instance report cancellation.
	 */
	private volatile boolean cancelled;
	// Last loaded or expanded playlist, kept for the lifetime of the process.
	private static Playlist sharedPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio460689_PlaylistManager() {
		super(Audio460689_PlaylistManager.class.getSimpleName());
	}

	public static String getActionPrefix() {
		return ACTIVITY_NAME + '.';
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Retrieve the current status of the Playlist Manager if it can be found. If nothing has
	 * been saved, return UNKNOWN.
	 *
	 * @param context ContextWrapper for the caller
	 * @return PlaylistStatus enum value for current status
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Status lives in a private preferences file named after ACTIVITY_NAME. The stored string
		// must be a PlaylistStatus constant name, as saveStatusPref writes it.
		SharedPreferences sharedPreferences = context.getSharedPreferences(ACTIVITY_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(STATUS_PREF)) {
				String status = sharedPreferences.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(status);
			}
		}
		return result;
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so this intent accepts a saved file
	 * of any age. An intent without the extra uses DEFAULT_LOAD_MAX_AGE instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio460689_PlaylistManager.class);
		intent.putExtra(Audio460689_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio460689_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static void setSharedPlaylist(Playlist playlist) {
		Audio460689_PlaylistManager.sharedPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel any in-progress actions, unless the playlist is being saved.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches a load or
		// expand that onHandleIntent is already running. The cancel intent still goes to super and
		// later reaches onHandleIntent, where it does nothing.
		if (intent != null) {
			// If the ACTION_CANCEL intent is received, set the cancelled flag, cancel any
			// running load or expansion and stop the service.
			if (ACTION_CANCEL.equals(intent.getAction())) {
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
	 * Three actions are implemented: load the saved Playlist for this application, expand the
	 * shared Playlist using arrays of file stubs, titles, etc. from the application resources,
	 * and save the shared Playlist to file.
	 * <p/>
	 * This method can be cancelled by sending an intent with ACTION_CANCEL.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is missing, the limit is one day. Zero or a negative value means no
				// age limit.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_LOAD_MAX_AGE);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
				// Checked after the read returns, so a cancel that arrives during the read throws
				// away whatever was read.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (loadedPlaylist != null) {
					if (loadedPlaylist != null) {
						// Issue "playlist loaded" broadcast message, including the playlist ID
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced only on success. A failed load keeps the previous shared
						// playlist.
						sharedPlaylist = loadedPlaylist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					// Broadcast a "not loaded" message, with the current status telling the
					// receiver why the playlist could not be loaded.
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status is NOT_FOUND, STALE or ERROR_LOADING.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion works on the playlist from an earlier load. Without one it fails at
				// once with ERROR_EXPANDING.
				Playlist loadedPlaylist = sharedPlaylist;
				if (loadedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = loadedPlaylist.id;
				// Missing extras default to resource ID 0, and getStringArray(0) throws
				// Resources.NotFoundException. All four array IDs must be supplied.
				final int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off. A missing filename with the flag set still
				// reaches savePlaylist, which ends in ERROR_SAVING.
				boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylist.id);
					return;
				} else if (loadedPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						// Stored in the field before expanding so that onStartCommand or onDestroy
						// can cancel it from the main thread.
						expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
						if (expander != null) {
							String[] resFiles = res.getStringArray(fileResId);
							String[] resTitles = res.getStringArray(titleResId);
							String[] resDescs = res.getStringArray(descResId);
							String[] resIds = res.getStringArray(trackTypeResId);
							// Track defaults, location, format and options are carried over from
							// the loaded playlist.
							expander.trackDefaults = loadedPlaylist.trackDefaults;
							expander.sourceFolder = loadedPlaylist.sourceFolder;
							expander.format = loadedPlaylist.format;
							expander.options = loadedPlaylist.options;
							playlist = expander.expand(resFiles, resTitles, resDescs, resIds).build();
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
				} else {
					playlist = null;
				}
				// A cancel during expansion wins over any result the expander returned.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// This receives the playlist as it was before expansion. The expanded one
					// becomes sharedPlaylist just below.
					AudioService.onPlaylistExpanded(loadedPlaylist);
					if (playlist != null) {
						// Issue "playlist expanded" broadcast message, including the playlist ID
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						sharedPlaylist = playlist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					// Saving comes after the EXPANDED broadcast, so receivers see that before
					// SAVED or ERROR.
					if (saveAfterExpanding) {
						// If told to do so, save the Playlist for later retrieval
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist loadedPlaylist = sharedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever sharedPlaylist holds now. A null playlist or missing filename
				// gives ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// The cancel event is handled in onStartCommand()
			}
		}
	}

	/**
	 * Attempt to load an existing Playlist from file. Returns null if the file is missing,
	 * unreadable or too old, or if the load was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Age is measured from just before the read, so a slow read does not add to it.
				final long timeNow = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					// Don't update the status if the load was cancelled. This ensures that
					// the last status received by the Application will be CANCELLED_LOADING.
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Been able to read the Playlist file, but check its age and reject it
					// if it's too old.
					final long age = timeNow - loader.timestamp;
					// For example, with maxAge 86400000 and a timestamp 90000000 ms old, the file
					// is STALE. A timestamp in the future (negative age) is also STALE.
					if (maxAge > 0l && (age < 0l || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					} else {
						loadedPlaylist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file maps to NOT_FOUND and is not logged, unlike other I/O errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	private void savePlaylist(Playlist loadedPlaylist, final String filename) {
		if (loadedPlaylist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// Set again because the expand path arrives here with status EXPANDED.
		setStatus(PlaylistStatus.SAVING);
		// This replaces the loader field, so a later cancel targets this writer. onDestroy leaves
		// it running while status is SAVING.
		loader = new Playlist.PlaylistLoader(loadedPlaylist);
		if (loader != null) {
			try {
				loader.save(this, filename);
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

	/**
	 * Every change is written through with commit(), a synchronous write, so readStatus in another
	 * component sees it right away.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref(STATUS_PREF, status);
	}

	private void saveStatusPref(String key, PlaylistStatus newValue) {
		SharedPreferences sharedPreferences = getSharedPreferences(ACTIVITY_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, newValue.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the field at send time, so receivers get the status set just before this call.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}
}
