/*
 * Loads, expands and saves a playlist on a background worker thread, and reports each outcome
 * through local broadcasts. onStartCommand catches cancel requests on the main thread and flags
 * the running loader or expander, while onHandleIntent handles load, expand and save intents one
 * at a time. A loaded or expanded playlist is kept in the static currentPlaylist, which later
 * expand and save requests read. So an expand or save with no earlier load finds nothing, unless
 * setCurrentPlaylist supplied one. Each status change is also written to shared preferences, so
 * the static getStatus queries can report progress from outside the service.
 */
package com.mivorio.dev717264.app887919;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio460583_PlaylistManager extends IntentService {

	public Audio460583_PlaylistManager() {
		super("Audio460583_PlaylistManager");
	}

	/**
	 * Action and broadcast names are built by a static method call during class initialisation, so
	 * changing getActionPrefix renames all of them together.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";

	private static final String PREF_MANAGER_NAME = "com.mivorio.dev717264.app887919.Audio460583.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static so that the playlist outlives this service instance, which stops once its intent
	 * queue is empty.
	 */
	private static Playlist currentPlaylist = null;

	private LocalBroadcastManager broadcastManager;


	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander builder;

	// locally visible statics
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Falls back to UNKNOWN when nothing has been stored; valueOf throws
		// IllegalArgumentException if the stored name matches no PlaylistStatus constant.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_MANAGER_NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(PREF_STATUS)) {
				String statusName = sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, whereas a load intent without
	 * this extra defaults to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio460583_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev717264.app887919.Audio460583.PlaylistManager.";
	}

	/**
	 * commit writes synchronously, so getStatus sees the new value before the handler moves on to
	 * its next step.
	 */
	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences(PREF_MANAGER_NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}

	}

	/**
	 * Keeps the in-memory status and the persisted copy in step; broadcasts read the in-memory
	 * one.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		persistStatus(PREF_STATUS, newStatus);
	}

	/**
	 * The error broadcast carries the current status name, so callers set the status first and
	 * receivers can tell which phase failed or was cancelled.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(savedIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect at
		// once instead of waiting behind the work in progress; the cancel intent still reaches
		// onHandleIntent, which ignores it.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// During a save the loader field holds the saving loader, so it is left running.
		if (status != PlaylistStatus.SAVING) {
			// Cancel loader unless saving.
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (builder != null && (builder.isRunning() || builder.isPending())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	/*
	 * Handles load, expand and save requests.
	 * 
	 * If the playlist loaded successfully:
	 * BROADCAST_PLAYLIST_LOADED: contains the file name and the playlist id
	 * Otherwise a not-loaded or error broadcast is sent
	 */
	@Override
	protected void onHandleIntent(Intent workIntent) {

		if (workIntent != null) {
			final String action = workIntent.getAction();
			Intent broadcastIntent;
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = workIntent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a cached file older than one day is reported as STALE.
				long maxAge = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// An empty or missing filename fails before any loader is created, so the cancel
				// checks below never apply to it.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// This is checked before the null test because a cancelled load also returns null
				// and must be reported as CANCELLED_LOADING, not as not-loaded.
				if (cancelled
						|| loader != null && loader.isCancelled()
						|| builder != null && builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				} else if (playlist != null) {
					// Broadcast loaded successfully
					broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored for later expand and save requests.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				} else {
					broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					String playlistId = sourcePlaylist.id;
					boolean saveAfterExpanding = false;
					// Each id must name a string array resource; the default 0 names none, and
					// getStringArray then throws Resources.NotFoundException.
					int filesResourceId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResourceId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResourceId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResourceId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = workIntent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so saving may still be requested;
					// savePlaylist then reports ERROR_SAVING.
					if (! "".equals(filename)) {
						saveAfterExpanding = workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					Playlist builtPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Assigned to the field before expanding, so a cancel arriving in
							// onStartCommand can reach this expander mid-run.
							builder = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							if (builder != null) {
								String[] files = resources.getStringArray(filesResourceId);
								String[] titles = resources.getStringArray(titlesResourceId);
								String[] descriptions = resources.getStringArray(descriptionsResourceId);
								String[] trackTypes = resources.getStringArray(trackTypesResourceId);
								builder.title = sourcePlaylist.title;
								builder.description = sourcePlaylist.description;
								builder.author = sourcePlaylist.author;
								builder.imageUrl = sourcePlaylist.imageUrl;
								builtPlaylist = builder
										.expand(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// Cancellation is tested before the result, so a partly built playlist from a
					// cancelled expand is discarded.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (builtPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified with the source playlist, before
						// currentPlaylist is replaced by the expanded one.
						AudioService.onPlaylistExpanded(sourcePlaylist);
						if (builtPlaylist != null) {
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = builtPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, builtPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs after the expanded broadcast, so the status goes EXPANDED,
						// then SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(builtPlaylist, filename);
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
				// If no playlist has been loaded or expanded, currentPlaylist is null and the save
				// ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, workIntent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/*
	 * Load playlist from filename
	 * 
	 * Marks it stale when it is older than maxAgeMillisecs
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Assigns the field first so that onStartCommand and onDestroy can mark this loader
		// cancelled while it reads.
		if (! ((loader = new Playlist.PlaylistLoader()) != null)) {
			return playlist;
		}
		try {

			// The time is taken before loading, so the file's age is measured from the start of
			// the request.
			long currentTime = System.currentTimeMillis();
			loader.load(this, filename);
			// Returns null; a cancel leaves the status as LOADING, a failure sets ERROR_LOADING.
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			// For example, a timestamp of 1,000 and a current time of 5,000 give an age of 4,000
			// ms, which is FRESH under the one-day default; a negative age (timestamp in the
			// future) counts as STALE.
			long fileAge = currentTime - loader.timestamp;
			if (maxAgeMillisecs> 0L && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
			} else {
				playlist = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it must be caught first to
			// produce NOT_FOUND instead of ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/*
	 * Save playlist to filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// An empty name is rejected like null, and the error broadcast then carries that filename.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);

		// Replaces the loader field, so a later cancel or onDestroy refers to this saving loader
		// instead of the earlier reader.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only when save threw an IOException; success returns above.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
}
