/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome through local broadcasts. onHandleIntent dispatches on the intent action: a successful
 * load stores the result in the static loadedPlaylist, which expand and save then read, so a load
 * must succeed before either has a playlist to work on. Every step records a PlaylistStatus both
 * in a field and in private shared preferences, where the static readStatus helpers can query it.
 * Cancellation arrives through onStartCommand on the main thread, which sets flags that the
 * handlers check after their blocking calls.
 */
package com.mivorio.dev717264.app887919;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

public class Audio460780_PlaylistManager extends IntentService {
	/**
	 * onHandleIntent handles these actions; CANCEL is acted on in onStartCommand instead.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev717264.app887919.Audio460780.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev717264.app887919.Audio460780.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev717264.app887919.Audio460780.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460780.PlaylistManager.action.CANCEL";

	/**
	 * Package-private so other classes in the package can register receivers for these results.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev717264.app887919.Audio460780.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev717264.app887919.Audio460780.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev717264.app887919.Audio460780.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev717264.app887919.Audio460780.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Sent for failures and cancellations, with the current status name in EXTRA_STATUS.
	 */
	private static final String BROADCAST_ERROR = "com.mivorio.dev717264.app887919.Audio460780.PlaylistManager.broadcast.ERROR";

	// Extra parameter keys:
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";

	private static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Extra parameters for expanding action:
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// Shared preferences file that holds the persisted status
	private static final String PREFS_NAME = "com.mivorio.dev717264.app887919.Audio460780.PlaylistManager";

	/**
	 * 86,400,000 ms, the default max age when a load intent carries no EXTRA_MAX_AGE_MILLISECS.
	 */
	final static long ONE_DAY_MILLISECS = 24 * 60 * 60 * 1000;

	/**
	 * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static so it outlives this service instance; getLoadedPlaylist and setLoadedPlaylist expose
	 * it to the package.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Set by a cancel intent and never reset in this class, so any later load or expand handled by
	 * the same instance reports cancellation.
	 */
	private volatile boolean cancelled;

	public Audio460780_PlaylistManager() {
		super("Audio460780_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// createLoadIntent passes 0 here, which loadPlaylist treats as no age limit.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Checked after the blocking load because a cancel can arrive meanwhile; an
					// expander left over from an earlier expand also counts if it was cancelled.
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled())
							&& (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent responseIntent = new Intent();
								responseIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast so receivers that call
								// getLoadedPlaylist see the new playlist.
								loadedPlaylist = playlist;
								responseIntent.putExtra(EXTRA_FILENAME, filename);
								responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(responseIntent);
							}
						} else {
							Intent responseIntent = new Intent();
							responseIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// At this point status holds what loadPlaylist set: STALE, NOT_FOUND
							// or ERROR_LOADING.
							responseIntent.putExtra(EXTRA_STATUS, status.name());
							responseIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(responseIntent);
						}
					} else {
						// Cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = loadedPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					// All four must name string-array resources, since each id is passed to
					// getStringArray below.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both the flag and a non-empty filename; a null filename passes
					// this test, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					// Cancelled before expansion started, so no expander is created and nothing
					// else runs.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlistId);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field so a cancel on the main thread can reach it; the
							// header fields are copied from the loaded playlist before expand, and
							// build returns the expanded playlist.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (playlistExpander != null) {
								String[] Files = resources.getStringArray(filesResId);
								String[] Titles = resources.getStringArray(titlesResId);
								String[] Descriptions = resources.getStringArray(descriptionsResId);
								String[] TrackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.title = playlist.title;
								playlistExpander.description = playlist.description;
								playlistExpander.author = playlist.author;
								playlistExpander.imageUrl = playlist.imageUrl;
								expandedPlaylist = playlistExpander.expand(Files, Titles, Descriptions, TrackTypes).build();
							}
						}
					}
					// Checked after expand returns, because cancel() may have been called while it
					// was running.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						// Cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the playlist as loaded, before expansion,
							// while the broadcast below carries the expanded one's id.
							AudioService.onPlaylistExpanded(playlist);
							if (expandedPlaylist != null) {
								Intent responseIntent = new Intent();
								responseIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaces the shared playlist so a later save intent writes the
								// expanded version.
								loadedPlaylist = expandedPlaylist;
								responseIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(responseIntent);
							}
							// Runs on the same worker thread after the expanded broadcast, so
							// receivers get EXPANDED first and then SAVED or an error.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							sendError(null, playlistId);
						}
					}
				} else {
					// No successful load has stored a playlist yet, so there is nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// savePlaylist checks for a null playlist or filename and reports ERROR_SAVING in
				// that case.
				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// IntentService runs intents one at a time, so a cancel routed through onHandleIntent
		// would wait behind the job it should stop; handling it here flags the running work
		// immediately.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued afterwards, but its branch in onHandleIntent does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Loads the playlist stored under the given filename and returns it.
	 * Returns null if it is older than maxAgeMillisecs (when that is
	 * positive), could not be found or could not be read.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Kept in the field so onStartCommand and onDestroy can mark it cancelled while load
		// blocks.
		playlistLoader = new Playlist.PlaylistLoader();
		PlaylistStatus newStatus = null;
		if (playlistLoader != null) {
			try {
				// Taken before the load, so the time spent reading does not add to the measured
				// age.
				long currentTimeMillis = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = currentTimeMillis - playlistLoader.timestamp;
					// For example, with a max age of 86,400,000 and a timestamp 90,000,000 ms old
					// the playlist is STALE and null is returned; a timestamp in the future gives
					// a negative age and is also STALE; a max age of 0 accepts any age.
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						newStatus = PlaylistStatus.STALE;
					}
				} else if (playlistLoader.hasFailed()) {
					newStatus = PlaylistStatus.ERROR_LOADING;
				}
			} catch (java.io.FileNotFoundException ex) {
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (java.io.IOException ex) {
				ex.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			if (newStatus != null) {
				setStatus(newStatus);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the field means onDestroy checks this save loader rather than an earlier
			// load loader.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendPlaylistSaved(filename);
				} catch (java.io.IOException ex) {
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					sendError(filename, null);
				}
			}
		}
	}

	private void sendPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void sendError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Taken from the field, so callers set the failure status before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// commit writes synchronously on the worker thread, so readStatus sees the new value once
		// this returns.
		saveStatus("STATUS", status);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * These helpers read the persisted status rather than the field, so they work from any
	 * ContextWrapper without the service instance.
	 */
	static boolean isExpanding(android.content.ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(android.content.ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(android.content.ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
	}

	static PlaylistStatus readStatus(android.content.ContextWrapper context) {
		android.content.SharedPreferences prefs;
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		if ((prefs = context.getSharedPreferences(PREFS_NAME, android.content.ContextWrapper.MODE_PRIVATE)) != null
				&& prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored string matches no
			// PlaylistStatus constant.
			playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	private void saveStatus(String name, PlaylistStatus playlistStatus) {
		android.content.SharedPreferences prefs;
		android.content.SharedPreferences.Editor editor;
		if ((prefs = getSharedPreferences(PREFS_NAME, android.content.ContextWrapper.MODE_PRIVATE)) != null
				&& (editor = prefs.edit()) != null) {
			editor.putString(name, playlistStatus.name());
			editor.commit();
		}
	}

	/**
	 * Matches the prefix of the action and broadcast names, not the shorter prefix used by the
	 * extras.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev717264.app887919.Audio460780.PlaylistManager.";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper relies on this, and the framework calls onCreate before any
		// intent is delivered.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader's state is left alone; otherwise a running or pending
		// loader is marked CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Passes a max age of 0, so loads started by this intent skip the staleness check.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio460780_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

}
