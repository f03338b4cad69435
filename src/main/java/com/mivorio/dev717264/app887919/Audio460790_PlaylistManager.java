/*
 * Loads, expands and saves a playlist on the IntentService worker thread and reports each outcome
 * through local broadcasts. Load, expand and save each set a PlaylistStatus, which is held in a
 * field and also written to private SharedPreferences so the static helpers can read it from any
 * context. A load reads a file through PlaylistLoader and checks its age; an expand builds a new
 * playlist from string-array resources on top of the static currentPlaylist and may then save it;
 * a save writes currentPlaylist. Successful load and expand broadcasts replace currentPlaylist.
 * Cancel is handled in onStartCommand on the main thread by setting flags that the worker checks
 * after its long steps.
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

public class Audio460790_PlaylistManager extends IntentService {
	/**
	 * Private preferences file; its PREF_STATUS entry holds the name of the last PlaylistStatus
	 * set by setStatus.
	 */
	private static final String PREFS = "com.mivorio.dev717264.app887919.Audio460790.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.mivorio.dev717264.app887919"
			+ ".Audio460790.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev717264.app887919"
			+ ".Audio460790.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev717264.app887919"
			+ ".Audio460790.PlaylistManager.action.CANCEL";
	private static final String ACTION_SAVE = "com.mivorio.dev717264.app887919"
			+ ".Audio460790.PlaylistManager.action.SAVE";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev717264.app887919"
			+ ".Audio460790.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev717264.app887919"
			+ ".Audio460790.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev717264.app887919"
			+ ".Audio460790.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev717264.app887919"
			+ ".Audio460790.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev717264.app887919"
			+ ".Audio460790.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys use a prefix without the Audio460790 segment, so they do not start with
	 * getPrefix(); senders must use these constants.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev717264.app887919"
			+ ".PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "MAX_AGE_MILLISECS";

	/**
	 * Static so it outlives a single service instance: broadcastLoaded and broadcastExpanded
	 * assign it, the expand and save actions read it, and callers reach it through the static
	 * getter and setter.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the IntentService worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent; the load branch checks it after loading and the expand branch
	 * before expanding.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager localBroadcast;

	/**
	 * Returns UNKNOWN when no status has been stored yet; otherwise maps the stored enum name back
	 * with valueOf, which works because saveStatusPref only ever writes name() values.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS,
				MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			String statusStr = prefs.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusStr);
		}
		return result;
	}

	@SuppressWarnings("unused")
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@SuppressWarnings("unused")
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	@SuppressWarnings("unused")
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	@SuppressWarnings("unused")
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@SuppressWarnings("unused")
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@SuppressWarnings("unused")
	public static String getPrefix() {
		return "com.mivorio.dev717264.app887919.Audio460790.PlaylistManager.";
	}

	@SuppressWarnings("unused")
	static Intent createLoadIntent(Context context, String filePath) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio460790_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filePath);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@SuppressWarnings("unused")
	public Audio460790_PlaylistManager() {
		super("Audio460790_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcast = LocalBroadcastManager.getInstance(this);
	}

	@SuppressWarnings("WeakerAccess")
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref(PREF_STATUS, status);
	}

	/**
	 * commit() writes synchronously, so getStatus in another component sees the new status before
	 * any broadcast that follows is sent.
	 */
	private void saveStatusPref(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(key, value.name());
				ed.commit();
			}
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filePath = intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms is one day; this default applies only when the sender omitted the
				// extra, which createLoadIntent never does.
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filePath != null && !"".equals(filePath)) {
					Playlist playlist = loadPlaylist(filePath, maxAgeMillisecs);
					// Cancellation is checked after the load returns and wins over a loaded
					// playlist, which is then neither broadcast as loaded nor stored in
					// currentPlaylist.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filePath, null);
					} else if (playlist != null) {
						broadcastLoaded(filePath, playlist);
					} else {
						// No playlist and no cancel: the receiver reads why from EXTRA_STATUS,
						// which holds whatever loadPlaylist last set, such as STALE or NOT_FOUND.
						Intent broadcast = new Intent();
						broadcast
								.setAction(Audio460790_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast
								.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filePath);
						localBroadcast.sendBroadcast(broadcast);
					}
				} else {
					// Reached for a null or empty file path, before any loader is created.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filePath, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				boolean error = false;
				Playlist expandedPlaylist = null;
				String playlistId = null;
				// Works on a local copy so that the broadcasts replacing currentPlaylist do not
				// change which playlist this run expands.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					playlistId = playlist.id;
					// Each id must name a string-array resource; 0 is used when an extra is
					// absent, so senders need to supply all four.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filePath = intent.getStringExtra(EXTRA_FILENAME);
					// A null filePath passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filePath)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
					// The return skips expanding, the result checks and the optional save.
					if (cancelled) {
						error = true;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id,
									playlist.name);
							if (expander != null) {
								String[] files = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								// The expander is built from only id and name, so the remaining
								// metadata is copied across from the source playlist.
								expander.author = playlist.author;
								expander.link = playlist.link;
								expander.imageUrl = playlist.imageUrl;
								expander.copyright = playlist.copyright;
								expandedPlaylist = expander
										.expand(files, titles,
												descriptions,
												trackTypes)
										.build();
							} else {
								error = true;
							}
						} else {
							error = true;
						}
					} else {
						error = true;
					}
					// An expander cancelled during expand() overrides any result it built.
					if ((expander != null && expander
							.isCancelled())) {
						error = true;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is notified before broadcastExpanded replaces
						// currentPlaylist with the expanded playlist.
						AudioService.onPlaylistExpanded(playlist);

						broadcastExpanded(expandedPlaylist);
					} else {
						error = true;
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}

					// Saving happens only after a successful expand, after the EXPANDED broadcast
					// has gone out.
					if (!error) {
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filePath);
						}
					}
				} else {
					error = true;
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filePath = intent.getStringExtra(EXTRA_FILENAME);
				// A null currentPlaylist or a null or empty path ends in ERROR_SAVING and an error
				// broadcast.
				savePlaylist(currentPlaylist, filePath);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			// Cancel is handled here on the main thread because IntentService runs queued intents
			// one at a time, so onHandleIntent would see it only after the running work finished.
			if (action != null && ACTION_CANCEL.equals(action)) {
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
		// The CANCEL intent is still passed on and queued; onHandleIntent then does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone so destroying the service does not cut off a write
		// in progress.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Returns a playlist only when the load neither failed nor was cancelled and the file is
	 * recent enough; a cancelled load returns null without changing the status.
	 */
	private Playlist loadPlaylist(String filePath, long maxAgeMillisecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before load() so the time spent loading does not count toward
				// the playlist's age.
				long currentTime = System.currentTimeMillis();

				loader.load(this, filePath);
				// check loading not cancelled
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = currentTime - loader.timestamp;
					// a saved playlist older than the allowed age is stale
					if (maxAgeMillisecs > 0L
							&& (age < 0L || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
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
	 * Replaces the loader field with one wrapping the playlist; the early return on success is
	 * what skips the error status and broadcast at the end.
	 */
	private void savePlaylist(Playlist playlist, String filePath) {
		if (playlist != null && filePath != null && !"".equals(filePath)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filePath);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filePath);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filePath, null);
	}

	/**
	 * currentPlaylist is assigned before sending so receivers that call getCurrentPlaylist get the
	 * new playlist.
	 */
	private void broadcastLoaded(String filePath, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(Audio460790_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filePath);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcast.sendBroadcast(intent);
		}
	}

	private void broadcastExpanded(Playlist expandedPlaylist) {
		if (expandedPlaylist != null) {
			Intent intent = new Intent();
			intent.setAction(Audio460790_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = expandedPlaylist;
			intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			localBroadcast.sendBroadcast(intent);
		}
	}

	/**
	 * Carries the current status so receivers can tell a cancel from an error, and adds the path
	 * or id only when known.
	 */
	private void broadcastError(String filePath, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Audio460790_PlaylistManager.BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filePath != null) {
			intent.putExtra(EXTRA_FILENAME, filePath);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcast.sendBroadcast(intent);
	}

	/**
	 * Sent only after save() returns without an IOException and the status is SAVED.
	 */
	private void broadcastSaved(String filePath) {
		Intent intent = new Intent();
		intent.setAction(Audio460790_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filePath);
		localBroadcast.sendBroadcast(intent);
	}
}
