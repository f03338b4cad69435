/*
 * Runs playlist load, expand and save jobs in a background IntentService and reports each outcome
 * through local broadcasts. Each job sets a PlaylistStatus through setStatus, which stores it both
 * in a field and in shared preferences, so readStatus and the is... helpers can query it from any
 * context. Loaded or expanded playlists are kept in the static currentPlaylist, which expand and
 * save jobs then read, so a load normally comes first. Cancel intents are caught in onStartCommand
 * on the main thread, which flags the running loader or expander while onHandleIntent works
 * through its queue.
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

public class Audio460612_PlaylistManager extends IntentService {
	/**
	 * Prefix of every action and broadcast name; getPrefix returns it with a trailing dot.
	 */
	private static final String BASE_NAME = "com.mivorio.dev717264.app887919.Audio460612.PlaylistManager";

	private static final String ACTION_LOAD = BASE_NAME + ".action.LOAD";

	private static final String ACTION_EXPAND = BASE_NAME + ".action.EXPAND";

	private static final String ACTION_SAVE = BASE_NAME + ".action.SAVE";

	private static final String ACTION_CANCEL = BASE_NAME + ".action.CANCEL";

	static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";

	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";

	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";

	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";

	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";

	static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";

	private static final String BROADCAST_BASE_NAME = BASE_NAME
			+ ".broadcast.";

	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE_NAME
			+ "PLAYLIST_LOADED";

	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE_NAME
			+ "PLAYLIST_NOT_LOADED";

	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE_NAME
			+ "PLAYLIST_EXPANDED";

	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE_NAME
			+ "PLAYLIST_SAVED";

	static final String BROADCAST_ERROR = BROADCAST_BASE_NAME + "ERROR";

	/**
	 * Shared by every instance of the service and by callers of getCurrentPlaylist; replaced on a
	 * successful load or expansion and read by expand and save jobs.
	 */
	private static Playlist currentPlaylist = null;

	static final String PREFS_NAME = BASE_NAME;

	static final String PREFS_STATUS = "STATUS";

	/**
	 * Set to true by a cancel intent in onStartCommand and never reset, so it also affects later
	 * intents handled by this instance.
	 */
	private volatile boolean cancelled; /* Atomic */

	/** The status of this service. See PlaylistStatus for the possible values. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // Atomic

	private LocalBroadcastManager broadcastManager;

	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile; holds the loader of the latest load or save job.
	 */
	private volatile Playlist.PlaylistLoader fileHandler; // Atomic

	/**
	 * Stays set after its expand job ends, so a later load job still sees its cancelled state.
	 */
	private volatile Playlist.PlaylistExpander expander;

	public Audio460612_PlaylistManager() {
		super("Audio460612_PlaylistManager");
	}

	/**
	 * Max age 0 makes loadPlaylist skip the age check, unlike the 86400000 ms default that
	 * onHandleIntent uses when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio460612_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// By default retrieve any playlist without regard to age
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns null when the file is stale, missing, failed or cancelled; every outcome but
	 * cancellation sets a status, while a cancelled load leaves the status the caller set.
	 */
	private Playlist loadPlaylist(String fileName, long max_age_millisecs) {
		Playlist playlist = null;

		fileHandler = new Playlist.PlaylistLoader();
		if (fileHandler != null) {

			try {
				long timestamp = System.currentTimeMillis(); // Record start
																// time

				// Retrieve the playlist version
				fileHandler.load(Audio460612_PlaylistManager.this,
						fileName);

				if (!fileHandler.isCancelled() && !fileHandler.hasFailed()) {

					// Example: start 10000 and file timestamp 4000 give age 6000, accepted with
					// max age 0 or 6000 but STALE at 5000; a file timestamp after the start gives
					// a negative age, accepted only when max age is 0 or less.
					long age = timestamp - fileHandler.timestamp;
					if (max_age_millisecs <= 0
							|| (age >= 0 && age <= max_age_millisecs)) {
						// Attempt to load the playlist from the file
						playlist = fileHandler
								.readPlaylist(Audio460612_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// The playlist is too old
						setStatus(PlaylistStatus.STALE);
					}

				} else if (fileHandler.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName) {

		// No playlist or a null or empty name ends in ERROR_SAVING without touching any file.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(fileName, null);
		} else {
			// SAVING is set before the loader is replaced, so onDestroy leaves a save in progress
			// alone.
			setStatus(PlaylistStatus.SAVING);
			fileHandler = new Playlist.PlaylistLoader(playlist);
			if (fileHandler != null) {

				try {

					// Attempt to save the file
					fileHandler.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);

					sendPlaylistSavedBroadcast(fileName);

				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					sendErrorBroadcast(fileName, null);
				}
			}
		}
	}

	/**
	 * Reads the status persisted by setStatus; returns UNKNOWN when the key is absent, and
	 * Enum.valueOf throws IllegalArgumentException if the stored string names no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			String statusStr = prefs.contains(PREFS_STATUS) ? prefs.getString(
					PREFS_STATUS, PlaylistStatus.UNKNOWN.name()) : null;
			if (statusStr != null) {
				status = PlaylistStatus.valueOf(statusStr);
			}
		}
		return status;
	}

	/**
	 * EXTRA_STATUS carries the current status, so each caller sets the failure status before
	 * calling this.
	 */
	private void sendErrorBroadcast(String fileName, String playlistID) {
		// Local broadcast of the error
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * These helpers read the persisted status, not a field, so they answer from any context even
	 * when no service instance exists.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);

		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);

		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	private void sendPlaylistSavedBroadcast(String fileName) {

		// Local broadcast of the saved playlist
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Keeps the field and the persisted copy in step; commit writes synchronously before the next
	 * step runs.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREFS_STATUS, status);
	}

	/**
	 * Updates a status in the shared preferences.
	 * 
	 * @param key
	 *            The preference key
	 * @param status
	 *            The status value
	 */
	private void putStatus(String key, PlaylistStatus status) {
		// Record the state
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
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
		// A save in progress is left to finish; other loader work and any running expansion are
		// cancelled.
		if (status != PlaylistStatus.SAVING && fileHandler != null) {
			if (fileHandler.isPending() || fileHandler.isRunning()) {
				fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
		// IntentService calls this on one worker thread, one intent at a time in arrival order.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 86400000 ms default applies only when the extra is absent.
				final long max_age_millisecs = intent
						.getLongExtra(
								EXTRA_MAX_AGE_MILLISECS,
								86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename,
							max_age_millisecs);
					// An expander cancelled earlier is also reported as CANCELLED_LOADING rather
					// than NOT_LOADED.
					if (cancelled
							|| (fileHandler != null && fileHandler.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					} else {
						// A null playlist here means stale, not found or failed; the status in the
						// broadcast tells which.
						if (playlist != null) {
							sendPlaylistLoadedBroadcast(filename, playlist);
						} else {
							// Local broadcast of the unloaded status
							Intent bintent = new Intent();
							bintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							bintent.addCategory(Intent.CATEGORY_DEFAULT);
							bintent.putExtra(EXTRA_STATUS, status.name());
							bintent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(bintent);
						}
					}

					return;
				}
				// Reached only for a null or empty file name.
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendErrorBroadcast(filename, null);
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist;
				final Playlist flatPlaylist = getCurrentPlaylist();
				String playlistID = null;
				boolean save_after_expanding = false;
				String saveFileName = null;

				if (flatPlaylist != null) {
					playlistID = flatPlaylist.id;
					// Missing resource IDs default to 0, which names no resource.
					final int filesResID = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					saveFileName = intent.getStringExtra(EXTRA_FILENAME);
					// A missing file name does not equal "", so with the flag set saving is still
					// enabled and savePlaylist then reports ERROR_SAVING.
					save_after_expanding = !"".equals(saveFileName)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before this job skips expansion and reports
					// CANCELLED_EXPANDING.
					if (!cancelled) {
						if (flatPlaylist != null) {
							// Get the resources
							Resources resources = getResources();
							if (resources != null) {
								// Instantiate an expander
								expander = new Playlist.PlaylistExpander(
										flatPlaylist.id, flatPlaylist.name);
								if (expander != null) {
									// Load the specified arrays
									final String[] files = resources
											.getStringArray(filesResID);
									final String[] titles = resources
											.getStringArray(titlesResID);
									final String[] descriptions = resources
											.getStringArray(descriptionsResID);
									final String[] track_types = resources
											.getStringArray(trackTypesResID);
									// Copy some packaging attributes from
									// the flat playlist:
									expander.title = flatPlaylist.title;
									expander.author = flatPlaylist.author;
									expander.description = flatPlaylist.description;
									expander.imageUrl = flatPlaylist.imageUrl;
									// Expand the playlist
									expandedPlaylist = expander.expand(
											files, titles, descriptions,
											track_types).build();
								} else {
									expandedPlaylist = null;
								}
							} else {
								expandedPlaylist = null;
							}
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, flatPlaylist.id);
						return;
					}
				} else {
					// There is no playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}

				// A cancel during expansion takes precedence over a built playlist.
				if (expander != null && expander.isCancelled()) {
					// It !is! cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlistID);
					return;
				} else if (expandedPlaylist != null) {
					// It !is! successful
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(flatPlaylist); // currentPlaylist is still
													// the flat
													// playlist.
					if (expandedPlaylist != null) {

						// Local broadcast of the expanded playlist
						Intent bintent = new Intent();
						bintent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						bintent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast so receivers calling getCurrentPlaylist
						// get the expanded playlist.
						currentPlaylist = expandedPlaylist;
						bintent.putExtra(EXTRA_PLAYLIST_ID,
								expandedPlaylist.id);
						broadcastManager.sendBroadcast(bintent);
					}
					if (save_after_expanding) {
						savePlaylist(expandedPlaylist, saveFileName);
					}
				} else {
					// It !is! not successful
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, playlistID);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; with none, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(),
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}

		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a job already
	 * running in onHandleIntent instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (fileHandler != null) {
					fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		// The cancel intent is still queued here, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	private void sendPlaylistLoadedBroadcast(final String fileName,
			final Playlist playlist) {
		// Local broadcast of the loaded playlist
		Intent bintent = new Intent();
		bintent.setAction(BROADCAST_PLAYLIST_LOADED);
		bintent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending so receivers can fetch the playlist through getCurrentPlaylist.
		currentPlaylist = playlist;
		bintent.putExtra(EXTRA_FILENAME, fileName);
		bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(bintent);
	}

	public static String getPrefix() {
		return BASE_NAME + '.';
	}

}
