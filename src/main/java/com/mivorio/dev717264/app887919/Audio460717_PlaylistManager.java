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
 * Service to load/save/expand playlists. Provides status updates through:
 * 1) a preference called "STATUS", and 2) broadcasts
 */
public class Audio460717_PlaylistManager extends IntentService {
	/**
	 * Action strings carry the "Audio460717." segment and extra keys do not, so senders and
	 * receivers must use these constants rather than retyped literals.
	 */
	private static final String ACTION_PREFIX =
		"com.mivorio.dev717264.app887919.Audio460717.PlaylistManager.";

	private static final String EXTRA_PREFIX =
		"com.mivorio.dev717264.app887919.PlaylistManager.";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	// Cancels the loading or expanding process and stops the service.
	// Handled in onStartCommand()
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
		ACTION_PREFIX + "broadcast.ERROR";

	public static final String EXTRA_FILENAME =
		EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS =
		EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_FILES_RES_ID =
		EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
		EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	// When broadcasting
	public static final String EXTRA_STATUS =
		EXTRA_PREFIX + "extra.STATUS";

	// Used when a playlist has been loaded or expanded, and in errors
	public static final String EXTRA_PLAYLIST_ID =
		EXTRA_PREFIX + "extra.PLAYLIST_ID";

	public static final String PLAYLIST_MANAGER_PREFS =
		"com.mivorio.dev717264.app887919.Audio460717.PlaylistManager";

	public static final String PREF_STATUS = "STATUS";

	private LocalBroadcastManager broadcaster;

	/**
	 * onStartCommand() and onDestroy() run on the main thread while onHandleIntent() runs on the
	 * worker thread, so fields shared between them are volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Nothing resets this once it is set, so every later intent handled by this instance also sees
	 * cancellation.
	 */
	private volatile boolean cancelled;

	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static so the playlist outlives this service instance, which stops itself once its queue is
	 * empty.
	 */
	private static Playlist currentPlaylist;

	public Audio460717_PlaylistManager() {
		super("Audio460717_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Get a handle to the broadcast manager
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * This runs on the main thread before the intent is queued, so a cancel takes effect while
	 * onHandleIntent() is still busy. The CANCEL intent is still queued by super and reaches
	 * onHandleIntent(), where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (playlistFile != null) {
					// This cancels the loading
					// of the playlist file.
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// Stop the service right away.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// If this is destroyed, we're not alive.
		// Cancel everything.

		// If we're not saving the playlist file, then
		// we can cancel loading if it is still in progress.
		// If we're saving the playlist file, we want this to complete.
		if (status != PlaylistStatus.SAVING &&
			playlistFile != null && (playlistFile.isPending() ||
			playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);

				// Defaults to 24 h (86,400,000 ms) when the extra is absent. createLoadIntent()
				// passes 0, which turns the age check off.
				long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						24 * 60 * 60 * 1000L);

				// A null filename gives an error broadcast with no EXTRA_FILENAME.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist pl = loadPlaylist(filename, maxAgeMillis);

				// Cancellation wins over a result, so a playlist finished just before the cancel
				// is dropped and currentPlaylist is left unchanged.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// The expander may still be left from an earlier expand on this instance, and its
				// cancellation also marks this load as cancelled.
				if ((playlistFile != null && playlistFile.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (pl != null) {
					currentPlaylist = pl;

					Intent plLoadedIntent = new Intent();
					plLoadedIntent.setAction(
							BROADCAST_PLAYLIST_LOADED);
					plLoadedIntent.addCategory(
							Intent.CATEGORY_DEFAULT);
					plLoadedIntent.putExtra(EXTRA_FILENAME,
							filename);
					plLoadedIntent.putExtra(EXTRA_PLAYLIST_ID,
							pl.id);
					broadcaster.sendBroadcast(plLoadedIntent);
				} else {
					Intent plNotLoadedIntent = new Intent();
					plNotLoadedIntent.setAction(
							BROADCAST_PLAYLIST_NOT_LOADED);
					plNotLoadedIntent.addCategory(
							Intent.CATEGORY_DEFAULT);
					// This is the status loadPlaylist() left: STALE, NOT_FOUND or ERROR_LOADING.
					plNotLoadedIntent.putExtra(EXTRA_STATUS,
							status.name());
					plNotLoadedIntent.putExtra(EXTRA_FILENAME,
							filename);
					broadcaster.sendBroadcast(plNotLoadedIntent);
				}

			// onHandleIntent() is called on a background thread
			// (different from the UI thread), so it is ok that the
			// expansion takes a long time.
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion only works on the playlist from the last load or setCurrentPlaylist().
				// If there is none, ERROR_EXPANDING is broadcast with no ids.
				Playlist pl = currentPlaylist;

				if (pl != null) {
					Playlist expandedPlaylist = null;
					Resources resources = null;

					// Get the playlist id
					final String playlistId = pl.id;

					// Get the resource ids
					final int filesResourceId = intent
							.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResourceId = intent
							.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResourceId = intent
							.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
							0);
					final int trackTypesResourceId = intent
							.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
							0);

					final String filename = intent
							.getStringExtra(EXTRA_FILENAME);

					// Default is false
					final boolean saveAfter =
							(!"".equals(filename)) &&
							intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING,
									false);

					// If expansion has been cancelled, don't
					// attempt to expand the playlist
					if (!cancelled) {
						if (pl != null) {
							resources = this
									.getResources();

							if (resources != null) {
								// Obtain the arrays from
								// the resources using the
								// supplied resource ids.
								expander = new Playlist.PlaylistExpander(
										pl.id,
										pl.name);

								if (expander != null) {
									String[] dataFiles = resources.getStringArray(filesResourceId);
									String[] dataTitles = resources.getStringArray(titlesResourceId);
									String[] dataDescriptions = resources.getStringArray(descriptionsResourceId);
									String[] trackTypesAsStrings = resources.getStringArray(trackTypesResourceId);

									expander.backupUrl = pl.backupUrl;
									expander.linkRegex = pl.linkRegex;
									expander.trackRegex = pl.trackRegex;
									expander.durationRegex = pl.durationRegex;

									// Expand the playlist.
									// Expansion is cancellable
									// through the expander.
									expandedPlaylist = expander.expand(
											dataFiles,
											dataTitles,
											dataDescriptions,
											trackTypesAsStrings)
											.build();
								}
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					}

					// Check again to see if the expansion
					// has been cancelled.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the playlist as it was before expansion, not
						// expandedPlaylist.
						AudioService.onPlaylistExpanded(pl);

						Intent plExpandedIntent = new Intent();
						plExpandedIntent.setAction(
								BROADCAST_PLAYLIST_EXPANDED);
						plExpandedIntent.addCategory(
								Intent.CATEGORY_DEFAULT);
						// Save the current playlist
						currentPlaylist = expandedPlaylist;
						// currentPlaylist is already replaced above, so receivers calling
						// getCurrentPlaylist() get the expanded playlist.
						plExpandedIntent.putExtra(
								EXTRA_PLAYLIST_ID,
								expandedPlaylist.id);
						broadcaster.sendBroadcast(plExpandedIntent);

						if (saveAfter) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,
								playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals((action))) {
				// SAVING must be set before the save starts, because onDestroy() does not cancel
				// the loader while this status is set.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals((action))) {
				// Handled in onStartCommand()
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist pl = null;

		// Kept in a field so onStartCommand() and onDestroy() can cancel it through its state.
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// The time is taken before loading, so a slow load does not add to the file's age.
				final long loadTimeMillis =
						System.currentTimeMillis();
				playlistFile.load(this, filename);

				// Only read the playlist if loading was
				// neither cancelled nor failed.
				if ((!playlistFile.isCancelled()) &&
					(!playlistFile.hasFailed())) {
					// Compare to the stored file time
					long deltaMillis = loadTimeMillis -
						playlistFile.timestamp;
					// The age check is skipped if the max age
					// is 0 or less. Otherwise the file is stale
					// if time has gone backwards (eg because of
					// a system date change) or it is older than
					// the max age.
					if (maxAgeMillis <= 0 ||
						(deltaMillis >= 0 &&
						deltaMillis <= maxAgeMillis)) {
						pl = playlistFile
							.readPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
						// AudioService is only notified for fresh playlists.
						AudioService.onPlaylistLoaded(pl);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return pl;
	}

	private void savePlaylist(Playlist pl, String filename) {
		// A null playlist, a null or empty filename, and an IOException all end in ERROR_SAVING
		// plus an error broadcast.
		PlaylistStatus errorStatus = PlaylistStatus.ERROR_SAVING;
		if ((pl != null) && (filename != null) &&
				(!"".equals(filename))) {

			setStatus(PlaylistStatus.SAVING);

			// This replaces the load handle, so a later cancel targets this saver. onDestroy()
			// leaves it alone while the status is SAVING.
			playlistFile = new Playlist.PlaylistLoader(pl);

			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);

				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(errorStatus);
		broadcastError(filename, null);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	/**
	 * Reads the persisted status, so other components can call this without a service instance.
	 * valueOf() throws IllegalArgumentException if the stored string is not a current constant
	 * name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status =
				PlaylistStatus.UNKNOWN;
		SharedPreferences strategy = null;

		strategy = context.getSharedPreferences(
				PLAYLIST_MANAGER_PREFS,
				Context.MODE_PRIVATE);

		if (strategy != null && strategy.contains(PREF_STATUS)) {
			String statusStr = strategy.getString(
					PREF_STATUS,
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}

		return status;
	}

	/**
	 * The status outlives the service. If the process dies mid-load, LOADING stays stored until
	 * the next setStatus().
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) ==
			PlaylistStatus.EXPANDING);
	}

	static Intent createLoadIntent(Context context,
			String filename) {
		// Create an intent and pass it to
		// Audio460717_PlaylistManager to load the playlist.
		Intent loadIntent = new Intent(
				ACTION_LOAD,
				null,
				context,
				Audio460717_PlaylistManager.class);

		// Specify the filename (excluding path)
		// of the file which holds playlist information
		loadIntent.putExtra(EXTRA_FILENAME, filename);

		// Default of 0 secs max age.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

		return loadIntent;
	}

	/**
	 * The field feeds broadcasts and the preference feeds readStatus(). Both must change together.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref(PREF_STATUS, status);
	}

	private void saveStatusPref(String prefKey, PlaylistStatus value) {
		SharedPreferences strategy = getSharedPreferences(
				PLAYLIST_MANAGER_PREFS,
				Context.MODE_PRIVATE);
		if (strategy != null) {
			SharedPreferences.Editor editor = strategy.edit();
			if (editor != null) {
				editor.putString(prefKey, value.name());
				// commit() writes synchronously on the worker thread, so readStatus() sees the new
				// value before the broadcast that follows.
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS comes from the current status, so setStatus() must be called first.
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
		broadcaster.sendBroadcast(errorIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent plSavedIntent = new Intent();
		plSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		plSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		plSavedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(plSavedIntent);
	}
}
