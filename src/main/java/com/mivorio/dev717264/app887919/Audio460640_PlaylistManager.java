/*
 * Runs playlist loading, expansion and saving one request at a time on an IntentService worker
 * thread, and reports each outcome through local broadcasts. onHandleIntent dispatches by action
 * to loadPlaylist, expand or savePlaylist. A successful load or expand replaces the static current
 * playlist, which later expand and save requests act on. Load, expand and save each record a
 * PlaylistStatus through setStatus, which keeps it in a field and in shared preferences so that
 * getStatus, isLoading, isSaving and isExpanding can read it from other components. A cancel
 * arrives through onStartCommand on the main thread and flags the cancelled field, the loader and
 * the expander, which the worker then checks.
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

public class Audio460640_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance of the service and by getCurrentPlaylist/setCurrentPlaylist;
	 * replaced only after a successful load or expand, and read by ACTION_EXPAND and ACTION_SAVE.
	 */
	private static Playlist currentPlaylist;

	public static final String ACTION_LOAD = "com.mivorio.dev717264.app887919.Audio460640.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev717264.app887919.Audio460640.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev717264.app887919.Audio460640.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460640.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev717264.app887919.Audio460640.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev717264.app887919.Audio460640.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev717264.app887919.Audio460640.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev717264.app887919.Audio460640.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev717264.app887919.Audio460640.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * once set, it stays set for the rest of this service instance.
	 */
	private volatile boolean cancelled;

	private static final String PREFS_NAME = "com.mivorio.dev717264.app887919.Audio460640.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	/**
	 * Mirrored to shared preferences by setStatus and copied into error and not-loaded broadcasts,
	 * so it must be set before those broadcasts are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Kept in fields so that onStartCommand and onDestroy can reach the job the worker is
	 * currently running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audio460640_PlaylistManager() {
		super("Audio460640_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, whereas a load intent without
	 * this extra gets one day.
	 */
	static Intent createLoadIntent(Context context, String playlist) {
		Intent i = new Intent(ACTION_LOAD, null, context,
				Audio460640_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, playlist);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that belongs to a save in progress is left alone, so that the save is not
		// marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending())) {
			// mark the loader as cancelled
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService calls onStartCommand on the main thread before queuing the intent, so the
		// cancel reaches a job that is already running on the worker thread instead of waiting
		// behind it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				// mark the loader as cancelled
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued and later reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set first so that isLoading reports true while the load runs.
				setStatus(PlaylistStatus.LOADING);
				final String playlist = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				if (playlist == null || "".equals(playlist)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlist, null);
				} else {
					Playlist loadedPlaylist = loadPlaylist(playlist, maxAge);
					// The cancel check comes before the result check, so even a playlist that
					// loaded completely is dropped and reported as CANCELLED_LOADING.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlist, null);
					} else if (loadedPlaylist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = loadedPlaylist;
						loadedIntent.putExtra(EXTRA_FILENAME, playlist);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
								loadedPlaylist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					} else {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist left, for example STALE or
						// NOT_FOUND.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, playlist);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy, so that the null check and the expansion both use the same
				// playlist even if the static field changes.
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					String playlistId = playlistToExpand.id;

					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
							0);
					String newPlaylistId = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving even when EXTRA_SAVE_AFTER_EXPANDING is
					// true.
					boolean save = !"".equals(newPlaylistId)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
									false);
					Playlist expandedPlaylist = expand(playlistToExpand,
							filesResId, titlesResId, descriptionsResId,
							typesResId);
					// expand() has already reported a cancel made before it started.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						return;
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the playlist as it was before expansion;
						// currentPlaylist is switched to the expanded one only afterwards.
						AudioService.onPlaylistExpanded(playlistToExpand);
						if (expandedPlaylist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
						// The save runs after the expanded broadcast, so listeners receive
						// PLAYLIST_EXPANDED before PLAYLIST_SAVED or an error, and the status
						// moves on from EXPANDED.
						if (save) {
							savePlaylist(expandedPlaylist, newPlaylistId);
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
				// Setting SAVING here, before savePlaylist, makes onDestroy leave the loader
				// alone.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}

	}

	/**
	 * Returns null when cancelled beforehand or when Resources is unavailable, and otherwise
	 * builds a new playlist from the resource arrays.
	 */
	private Playlist expand(Playlist playlistToExpand,
			int filesResId, int titlesResId, int descriptionsResId,
			int typesResId) {
		Playlist result = null;
		if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlistToExpand.id);
		} else {
			Resources res = getResources();
			if (res != null) {
				// Stored in the field before any work starts, so that a cancel arriving during
				// expansion can reach it.
				expander = new Playlist.PlaylistExpander(playlistToExpand.id,
						playlistToExpand.name);
				if (expander != null) {
					String[] files = res.getStringArray(filesResId);
					String[] titles = res.getStringArray(titlesResId);
					String[] descriptions = res.getStringArray(descriptionsResId);
					String[] types = res.getStringArray(typesResId);
					// The expander starts from the existing playlist's files, track types,
					// descriptions and extras; the four resource arrays are then passed to
					// expand().
					expander.files = playlistToExpand.files;
					expander.trackTypes = playlistToExpand.trackTypes;
					expander.descriptions = playlistToExpand.descriptions;
					expander.extras = playlistToExpand.extras;

					result = expander.expand(files, titles, descriptions, types)
							.build();
				}
			}
		}
		return result;
	}

	/**
	 * Reports ERROR_SAVING without touching the loader when the playlist or the filename is null
	 * or empty; an IOException from the write leads to the same status.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any loader left over from loading, so that a later cancel or onDestroy acts
			// on this save.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Updates the field first, so that the broadcasts that follow carry the new status, then
	 * persists it.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(STATUS_KEY, newStatus);
	}

	private void broadcastPlaylistSaved(String playlist) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, playlist);
		broadcastManager.sendBroadcast(savedIntent);
	}

	/**
	 * Reads the persisted status, so a caller outside the service sees the last state the worker
	 * recorded, or UNKNOWN if none was ever stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (settings != null && settings.contains(STATUS_KEY)) {
			result = PlaylistStatus.valueOf(settings.getString(STATUS_KEY,
					PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	/**
	 * Example: with maxAge equal to one day (86,400,000 ms) and a loader timestamp 25 hours old,
	 * age is 90,000,000 ms, so the status becomes STALE and null is returned.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAge) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Captured before load() runs, so the time spent reading does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, playlistFilename);
				if (!(loader.isCancelled() || loader.hasFailed())) {
					long age = now - loader.timestamp;
					// A timestamp in the future (negative age) is also treated as stale; maxAge of
					// 0 or less skips the check.
					if (maxAge > 0L && (age < 0L || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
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
		return result;
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit() writes synchronously, so getStatus called elsewhere sees the new value
				// as soon as setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * The filename and the playlist id are added only when they are non-null; the status is taken
	 * from the field at the moment of sending.
	 */
	private void broadcastError(String filename, String playlist) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlist != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlist);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Also true during EXPANDING.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Also true during EXPANDING, not only while saving.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * PREFS_NAME followed by a dot.
	 */
	public static String getPrefix() {
		return PREFS_NAME + ".";
	}
}
