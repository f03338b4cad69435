/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and takes cancel requests on the main thread in onStartCommand. Each step records a
 * PlaylistStatus both in a field and in SharedPreferences, so other components can poll it through
 * readStatus and the is… helpers. Outcomes go out as local broadcasts. The static loadedPlaylist
 * links the actions: a load sets it, expand reads it and replaces it, and save writes it, so
 * expand and save depend on an earlier load. Cancellation sets volatile flags and loader or
 * expander state, which the worker checks after loading or expanding.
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

public class Audio460710_PlaylistManager extends IntentService {

	/**
	 * onHandleIntent picks its branch from these actions; ACTION_CANCEL takes effect in
	 * onStartCommand instead.
	 */
	private static final String ACTION_EXPAND = "com.mivorio.dev717264.app887919.Audio460710.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD = "com.mivorio.dev717264.app887919.Audio460710.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev717264.app887919.Audio460710.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460710.PlaylistManager.action.CANCEL";
	private static final String PREFIX = "com.mivorio.dev717264.app887919.Audio460710.PlaylistManager.";
	private static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING_BOOL = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Used only when a load intent has no max-age extra: 24*60*60*1000 = 86,400,000 ms.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L; // 24 hours
	/**
	 * Sent through LocalBroadcastManager, so only receivers in this process get them.
	 */
	public static final String BCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BCAST_ERROR = PREFIX + "broadcast.ERROR";
	/**
	 * Holds the single STATUS key, stored as the enum's name().
	 */
	private static final String PREF_FILE = "com.mivorio.dev717264.app887919.Audio460710.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";


	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, in onStartCommand; nothing in this class clears it.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives a service instance and can be read through getLoadedPlaylist; load
	 * and expand both replace it.
	 */
	private static Playlist loadedPlaylist;

	// Create a intent to use with Context.startService() to initiate a load.
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD,
				null,
				context,
				Audio460710_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// Used in onHandleIntent()
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader == null) return null;

		try {
			// now is taken before the load, so the time spent loading does not add to the age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			// A cancelled loader matches neither branch, which leaves status at LOADING;
			// onHandleIntent then detects the cancellation.
			if (!loader.isCancelled() && !loader.hasFailed()) {
				// check if playlist needs to be updated by checking timestamp
				long ageInMilliSecs = now - loader.timestamp;				
				boolean fresh = false;
				if (maxAge > 0) {
					fresh = ageInMilliSecs >= 0 && ageInMilliSecs <= maxAge;
				} else {
					fresh = true;
				}
				if (fresh) {
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} else if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	// Used in onHandleIntent()
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null &&	filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Save from a copy of the passed in playlist.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastSaved(String filename) {
		// Sending a broadcast to notify interested parties.
		// The status is kept in the shared preferences, so the only
		// thing that is sent is the filename that something happened for.
		Intent intent = new Intent();
		intent.setAction(BCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);

	}
	/**
	 * Carries the current status name, so setStatus must run before this to tell receivers which
	 * failure happened.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BCAST_ERROR);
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

	public static String getPrefix() {
		return PREFIX;
	}
	
	// Make the loaded playlist available without the use of other broadcasts.
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	static void setLoadedPlaylist(Playlist playlist) {		
		loadedPlaylist = playlist;
	}

	/**
	 * commit() writes synchronously, so the value is stored before any broadcast that follows.
	 */
	private void writeStatus(String key, PlaylistStatus value) {
		SharedPreferences pref = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (pref == null) return;
		SharedPreferences.Editor editor = pref.edit();
		if (editor == null) return;
		editor.putString(key, value.name());
		editor.commit();
	}

	/**
	 * The field feeds the broadcast extras, and the preference feeds readStatus in other
	 * components.
	 */
	private void setStatus(PlaylistStatus status) {		
		this.status = status;	
		writeStatus(PREF_STATUS, status);
	}

	/**
	 * Returns UNKNOWN when no status has been written. Otherwise it converts the stored name with
	 * valueOf, which relies on writeStatus storing only enum names.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = contextWrapper.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (pref != null && pref.contains(PREF_STATUS)) {
			playlistStatus = PlaylistStatus.valueOf(pref.getString(PREF_STATUS,PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads from preferences, not from the field, so it works without a reference to the service
	 * instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	public Audio460710_PlaylistManager() {
		// IntentService uses this string to name its worker thread.
		super("Audio460710_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcast helpers rely on this, so it must be set before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During a save the loader is not touched; otherwise a loader that is pending or running
		// is marked CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())){
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService delivers intents here one at a time in order of arrival, so a load queued
		// before an expand finishes first.
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is set first, so isLoadingOrExpanding reports true for the whole load.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// createLoadIntent always puts 0 here; the 24-hour default applies only to intents
			// built some other way.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			if (filename != null && !"".equals(filename)) {
				final Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation wins even if a playlist was read, and in that case loadedPlaylist
				// is not replaced.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent statusIntent = new Intent();
						statusIntent.setAction(BCAST_PLAYLIST_LOADED);
						statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// loadedPlaylist is published before the broadcast, so receivers that call
						// getLoadedPlaylist see the new playlist.
						loadedPlaylist = playlist;
						statusIntent.putExtra(EXTRA_FILENAME, filename);
						statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(statusIntent);
					}
				} else {
					// status holds the reason loadPlaylist set, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					Intent statusIntent = new Intent();
					statusIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
					statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
					statusIntent.putExtra(EXTRA_STATUS, status.name());
					statusIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(statusIntent);
				}
				return;
			}
			// Reached only when the filename extra is null or empty.
			setStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(filename, null);
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist playlist = loadedPlaylist;
			if (playlist != null) {
				final String playlistId = playlist.id;

				Playlist expandedPlaylist = null;
				// The four arrays are read with these IDs and passed to expand together, so the
				// caller has to supply all four; 0 is the value when an extra is missing.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// True only when the filename is not "" and the flag is set. A missing (null)
				// filename passes this test, but savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING_BOOL, false) 
					? true : false;

				// A cancel that came in before this intent started stops the expansion before any
				// resources are read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							expander.name = playlist.name;
							expander.source = playlist.source;
							expander.destFolder = playlist.destFolder;
							expander.destType = playlist.destType;
							// The expander copies the playlist's fields, and expand(...).build()
							// produces a new playlist from the four arrays.
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Catches a cancel that arrived while expand was running, through onStartCommand
				// or onDestroy.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(playlist);
					if (expandedPlaylist != null) {
						Intent statusIntent = new Intent();
						statusIntent.setAction(BCAST_PLAYLIST_EXPANDED);
						statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// loadedPlaylist is replaced with the expanded playlist before the
						// broadcast, so getLoadedPlaylist returns the expanded version.
						loadedPlaylist = expandedPlaylist;
						statusIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(statusIntent);
					}

					// The status then moves on from EXPANDED to SAVING, and on to SAVED or
					// ERROR_SAVING.
					if (saveAfterExpanding)
					savePlaylist(expandedPlaylist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}				
			} else {
				// No playlist has been loaded yet, so the error carries neither a filename nor an
				// id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Saves whatever loadedPlaylist currently holds; if it is null, savePlaylist reports
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			final Playlist playlist = loadedPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand().
		}
	}

	/**
	 * We're using this to cancel the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so it can stop work that
			// is already running on the worker thread. The intent still goes to super, and
			// onHandleIntent later ignores it. stopSelf() then asks the service to stop.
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
}
