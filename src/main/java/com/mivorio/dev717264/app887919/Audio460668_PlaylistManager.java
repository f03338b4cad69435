/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. The status of the current job is kept
 * both in a volatile field and in private SharedPreferences under the key STATUS, so static
 * helpers such as isExpanding can read it from any context without the service instance. A
 * playlist that loads or expands successfully is stored in a static field, and expand and save
 * both act on whatever that field holds, so a load must succeed before either has anything to work
 * on. Cancel intents are acted on in onStartCommand on the main thread, flagging the service and
 * any loader or expander so the worker can stop and broadcast an error.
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
 * onHandleIntent runs serially on one background thread while onCreate, onStartCommand and
 * onDestroy run on the main thread, which is why the fields touched by cancellation are volatile.
 */
public class Audio460668_PlaylistManager extends IntentService {
	static final String EXTRA_PREFIX = "com.mivorio.dev717264.app887919.PlaylistManager.extra.";
	static final String ACTION_PREFIX = "com.mivorio.dev717264.app887919.Audio460668.PlaylistManager.action.";
	static final String BROADCAST_PREFIX = "com.mivorio.dev717264.app887919.Audio460668.PlaylistManager.broadcast.";
	static final String TAG = "Audio460668";
	/**
	 * Private preferences file holding the persisted status, so the status outlives each service
	 * instance.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev717264.app887919.Audio460668.PlaylistManager";
	
	// IntentService can perform, e.g. ACTION_LOAD
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	/**
	 * Acted on in onStartCommand; onHandleIntent does nothing for it.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	// When the task is completed, this service broadcasts new intents, e.g. ACTION_PLAYLIST_LOADED
	public static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	/**
	 * NOT_LOADED carries the failure status in EXTRA_STATUS; ERROR carries the status plus a
	 * filename or playlist id when one is known.
	 */
	public static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String ACTION_ERROR = BROADCAST_PREFIX + "ERROR";

	// Broadcasts contain one or more extras.
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	/**
	 * Only read by the load action, where a missing extra defaults to one day; createLoadIntent
	 * always sets DEFAULT_MAX_AGE_MILLISECS instead.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	/**
	 * These four ids name string arrays read with Resources.getStringArray during an expand; a
	 * missing extra reads as 0.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/**
	 * A save after expanding happens only when this is true and the filename extra is not the
	 * empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Assigned in onCreate; every broadcast goes through it, so they stay inside this app process.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * Loader of the current load or save; onStartCommand and onDestroy set its state to CANCELLED
	 * from the main thread while the worker uses it.
	 */
	private volatile Playlist.PlaylistLoader fileStore = null;
	/**
	 * Only ever set to true, by a cancel request, so it stays true for any later intents this
	 * instance handles.
	 */
	private volatile boolean cancelled = false;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * In-memory copy of the status that broadcasts read; other components read the persisted copy
	 * through readStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so it outlives the service instance; getLoadedPlaylist and setLoadedPlaylist share it
	 * with other classes.
	 */
	private static Playlist loadedPlaylist = null;

	/**
	 * Evaluates to 0, which loadPlaylist treats as no age limit because it checks age only when
	 * maxAgeMillis > 0.
	 */
	static final long DEFAULT_MAX_AGE_MILLISECS = 0 * 24 * 60 * 60 * 1000; // 0 = Never expires
	
	/**
	 * The string passed to super names the worker thread: Audio460668_PlaylistManager.
	 */
	public Audio460668_PlaylistManager() {
		super(TAG + "_" + "PlaylistManager");
	}

	/**
	 * Builds an explicit intent for startService; since it sends a zero max age, loads started
	 * this way never end as STALE.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_LOAD);
		intent.setClass(context, Audio460668_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
		return intent;
	}

	/**
	 * Null until a load or expand succeeds or setLoadedPlaylist is called.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * These checks read the persisted status rather than the field, so they need no reference to
	 * the service; they see UNKNOWN if no status was ever stored.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns the playlist only when the file was read, not cancelled and within its age limit;
	 * other failures set NOT_FOUND, STALE or ERROR_LOADING for the caller to broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		fileStore = new Playlist.PlaylistLoader();
		if (fileStore == null) {
			return null;
		}
		try {
			// Taken before the load, so the age is measured from when reading started.
			long now = System.currentTimeMillis();
			fileStore.load(this, filename);
			// The load may have been stopped while it was running.
			if (fileStore.isCancelled() || fileStore.hasFailed()) {
				// Only a failure sets a status; a cancelled load returns null and leaves LOADING
				// for the caller's cancel check.
				if (fileStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			} // If it's too old, don't return it
			// Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now, age
			// exceeds the limit and the result is STALE; a timestamp in the future gives a
			// negative age, which is STALE too.
			long age = now - fileStore.timestamp;
			if ((maxAgeMillis > 0) && (age < 0 || age > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			// The playlist is read only after both checks pass, and AudioService is told before
			// onHandleIntent stores it in loadedPlaylist.
			Playlist playlist = fileStore.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}

	/**
	 * Keeps the field and the stored copy in step; commit writes synchronously on the calling
	 * thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
	 * constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			String statusName = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	/**
	 * Stored by enum name so readStatus can map it back with valueOf.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained here because the service context can be used only once onCreate runs.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel the fileStore if it's still loading or saving, unless a save was requested;
		// saving should generally be allowed to complete.
		if (status != PlaylistStatus.SAVING && fileStore != null) {
			if (fileStore.isPending() || fileStore.isRunning()) {
				fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	// Handles load, expand and save requests on the worker thread
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Stored before the filename is checked, so isLoadingOrExpanding reports true for
				// the whole request.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day
				// A missing or empty filename goes straight to ERROR_LOADING without creating a
				// loader.
				if (filename != null && !("".equals(filename))) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// This service may be cancelled or stopped while it is running.
					if (cancelled || (fileStore != null && fileStore.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						// Cancellation wins even if loadPlaylist returned a playlist; an expander
						// left cancelled by an earlier expand in this instance also counts.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before sending so receivers that call getLoadedPlaylist see the
						// new playlist.
						loadedPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// This is the status loadPlaylist left: NOT_FOUND, STALE or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expand the currently loaded playlist
				Playlist playlist = loadedPlaylist;
				// With nothing loaded the expand fails at once, with an error broadcast that has
				// neither filename nor id.
				if (playlist != null) {
					String playlistId = playlist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename extra reads as null, which is not equal to "", so the
					// flag alone decides; savePlaylist then rejects the null name with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// This service may be cancelled or stopped, while it is running. Allow cancellation
					// Of load, expand, or save, at many points.
					Playlist expandedPlaylist = null;
					// A cancel that arrived before this point returns without creating an
					// expander.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
							if (expander != null) {
								String[] playlistFiles = res.getStringArray(filesResId);
								String[] playlistTitles = res.getStringArray(titlesResId);
								String[] playlistDescriptions = res.getStringArray(descriptionsResId);
								String[] playlistTrackTypes = res.getStringArray(trackTypesResId);
								// The expander starts from the lists of the loaded playlist
								expander.files = playlist.files;
								expander.titles = playlist.titles;
								expander.descriptions = playlist.descriptions;
								expander.trackTypes = playlist.trackTypes;
								// expand takes the four resource arrays, and build returns the
								// playlist that replaces loadedPlaylist on success.
								expandedPlaylist = expander.expand(playlistFiles, playlistTitles,
										playlistDescriptions, playlistTrackTypes).build();
							}
						}
					}
					// A cancel during expand takes priority over a built result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before sending so receivers read the expanded playlist.
							loadedPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// The save runs inline on this worker thread, so its SAVING, SAVED or
						// ERROR_SAVING status overwrites EXPANDED.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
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
				// Saves whatever getLoadedPlaylist holds; with nothing loaded savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist loadedPlaylist = getLoadedPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * A null playlist, a null or empty filename and an IOException all end in ERROR_SAVING with an
	 * error broadcast; only success returns early, after broadcasting SAVED.
	 */
	private void savePlaylist(Playlist loadedPlaylist, String filename) {
		if (loadedPlaylist != null && filename != null && !("".equals(filename))) {
			// Set again because the expand path reaches here without the SAVE action; while the
			// status is SAVING, onDestroy leaves the loader alone.
			setStatus(PlaylistStatus.SAVING);
			fileStore = new Playlist.PlaylistLoader(loadedPlaylist);
			if (fileStore == null) {
				return;
			}
			try {
				fileStore.save(this, filename);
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

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Sends the current status name with whatever identifiers are known; null arguments leave
	 * those extras out.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	// Cancel requests are handled here at once, while a running task may still be in onHandleIntent
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// The flag covers the time before any loader or expander exists; the state change
				// and cancel mark ones already created.
				cancelled = true;
				if (fileStore != null) {
					fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, where IntentService quits its worker looper so
				// queued intents are not handled.
				stopSelf();
			}
		}
		// The cancel intent still goes to super, which queues it for onHandleIntent, where it is
		// ignored.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Same base string as ACTION_PREFIX and BROADCAST_PREFIX, without their last segment.
	 */
	public static String getPackagePrefix() {
		return "com.mivorio.dev717264.app887919.Audio460668.PlaylistManager.";
	}
}
