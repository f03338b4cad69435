/*
 * Loads, expands and saves playlists one intent at a time on the IntentService worker thread, and
 * reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences under "STATUS", so the static helpers can read
 * progress from any context without a service instance. The current playlist lives in a static
 * field: a load sets it, an expand reads it and replaces it with the expanded result, and a save
 * writes it out. A cancel intent arrives through onStartCommand on the main thread, which sets a
 * flag and cancels the current loader or expander, and onHandleIntent checks those flags after the
 * work returns.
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

public class Audio460789_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "com.mivorio.dev717264.app887919.Audio460789.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev717264.app887919.Audio460789.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460789.PlaylistManager.action.CANCEL";
	private static final String ACTION_SAVE = "com.mivorio.dev717264.app887919.Audio460789.PlaylistManager.action.SAVE";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev717264.app887919.Audio460789.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev717264.app887919.Audio460789.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev717264.app887919.Audio460789.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev717264.app887919.Audio460789.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev717264.app887919.Audio460789.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * 60 * 60 * 24 * 1000 = 86,400,000 ms, which fits in an int before widening to long. It
	 * applies only when a load intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 60 * 60 * 24 * 1000; // 1 day
	private static final String PREFS_NAME = "com.mivorio.dev717264.app887919.Audio460789.PlaylistManager";
	private static final String PREFS_PREFIX = "com.mivorio.dev717264.app887919.Audio460789.PlaylistManager.";

	private static final String PROPERTY_STATUS = "STATUS";

	/**
	 * This field mirrors the value setStatus last persisted. It is volatile because onDestroy
	 * reads it on the main thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Only onStartCommand sets this flag, so once it is true, every later load in this instance is
	 * reported as cancelled and every later expand exits early.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistExpander expander;
	private volatile PlaylistLoader loader;
	/**
	 * The field is static so the playlist outlives the service instance and callers can reach it
	 * through getSharedPlaylist.
	 */
	private static Playlist sharedPlaylist;

	public Audio460789_PlaylistManager() {
		super("Audio460789_PlaylistManager");
	}

	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus currentStatus = getStatus(context);
		return currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus currentStatus = getStatus(context);
		// An expand counts as loading, and also as saving in isSaving, because an expand can end
		// in a save.
		return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus currentStatus = getStatus(context);
		return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	public static String getPrefix() {
		return PREFS_PREFIX;
	}

	/**
	 * With no stored key the result is UNKNOWN. Enum valueOf throws IllegalArgumentException if
	 * the stored string is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(PROPERTY_STATUS)) {
				currentStatus = PlaylistStatus.valueOf(settings.getString(PROPERTY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return currentStatus;
	}

	/**
	 * Build an intent to load the playlist with the given source filename.
	 * The playlist is loaded no matter its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio460789_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist skip the age check entirely.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// savePlaylist reuses the loader field for writing, so the loader is left alone while a
		// save is in progress. The expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) { // don't interrupt saving
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

    @Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);	
				// A missing extra falls back to one day. A value of 0 or less disables the age
				// check.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// A cancel flagged on the service, the loader or a leftover expander wins over
					// any result, even a playlist that loaded.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// success, broadcast playlist id if we have a real playlist
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is set before the broadcast so that receivers can
							// fetch the playlist through getSharedPlaylist when they handle it.
							sharedPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status says why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					// A null or empty filename is reported as ERROR_LOADING without calling the
					// loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The static field is snapshotted locally so that a later setSharedPlaylist call
				// cannot change which playlist this run expands.
				final Playlist sharedPlaylist = Audio460789_PlaylistManager.sharedPlaylist;
				if (sharedPlaylist != null) {
					final String playlistId = sharedPlaylist.id;

					// Each extra must name a string-array resource, and an absent extra reads as
					// 0.
					final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A save needs a non-empty filename and the flag. For example, with a null
					// filename and the flag true, saveAfterExpanding is true and savePlaylist then
					// reports ERROR_SAVING.
					final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sharedPlaylist.id);
						return;
					} else if (sharedPlaylist != null) {			
						final Resources resources = getResources();
						if (resources != null) {
							// The builder starts from the shared playlist's id and name, then
							// copies its URLs and flags so the expanded playlist keeps them.
							expander = new PlaylistExpander(sharedPlaylist.id, sharedPlaylist.name);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResourceId);
								final String[] titles = resources.getStringArray(titlesResourceId);
								final String[] descriptions = resources.getStringArray(descriptionsResourceId);
								final String[] trackTypesStrs = resources.getStringArray(trackTypesResourceId);

								expander.baseUrl = sharedPlaylist.baseUrl;
								expander.sourceUrl = sharedPlaylist.sourceUrl;
								expander.name = sharedPlaylist.name;
								expander.flags = sharedPlaylist.flags;

								playlist = expander.expand(files, titles, descriptions, trackTypesStrs).build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService gets the pre-expansion snapshot. The static field is
						// replaced with the expanded playlist only afterwards.
						AudioService.onPlaylistExpanded(sharedPlaylist);

						// success, broadcast playlist id if we have a real playlist
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Audio460789_PlaylistManager.sharedPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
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
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The save writes whatever the static shared playlist holds at this moment. A null
				// playlist ends in ERROR_SAVING.
				savePlaylist(sharedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	// This runs on the main thread while onHandleIntent may be busy on the worker
            	// thread, so it cancels the in-flight loader or expander directly.
            	cancelled = true;
    			if (loader != null) {
    				loader.state = PlaylistLoader.LoaderState.CANCELLED;
    			}
    			if (expander != null) {
        			expander.cancel();
    			}
            	stopSelf();
            }
    	}

		// super still queues the intent, including CANCEL, which onHandleIntent then ignores.
		return super.onStartCommand(intent, flags, startId);
    }

	/**
	 * Load the playlist with the given source filename.
	 * If maxAge is > 0 the load will fail if the playlist file is older than
	 * maxAge milliseconds, otherwise it will succeed no matter its age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				final long startTime = System.currentTimeMillis();
				loader.load(this, filename);
				// A load that is cancelled but has not failed sets no status here. The status
				// stays LOADING, and onHandleIntent detects the cancellation itself.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// For example, a file timestamped two hours before startTime gives an age of
					// 7,200,000, which is at most 86,400,000, so it is FRESH. A timestamp after
					// startTime gives a negative age, which counts as STALE unless maxAgeMillis is
					// 0 or less.
					final long age = startTime - loader.timestamp;
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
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
		}

		return playlist;
	}

	/**
	 * Save playlist to file.
	 *
	 * @param playlist The playlist to save
	 * @param filename The filename to use
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field now wraps the playlist being written, which onDestroy deliberately
			// leaves uncancelled while the status is SAVING.
			loader = new PlaylistLoader(playlist);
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
		}
		// This point is reached for a null playlist, a null or empty filename, or an IOException.
		// Success returns early instead.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus newStatus) {
		// The field is set before the prefs write, so broadcasts built right after use the new
		// name even though the write has not yet finished.
		status = newStatus;
		saveStatusToPrefs(PROPERTY_STATUS, newStatus);
	}

	private void saveStatusToPrefs(String property, PlaylistStatus value) {

		final SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(property, value.name());
				// commit writes synchronously, so a static getStatus call made right after this
				// returns sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers which operation failed and why, for example
		// CANCELLED_EXPANDING or ERROR_SAVING.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
}
