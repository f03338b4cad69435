/*
 * Loads, expands and saves a playlist as an IntentService. Each job runs in turn on the service's
 * worker thread, reports its outcome through local broadcasts, and writes a status to private
 * shared preferences that other components read through the static readStatus helpers. LOAD stores
 * its result in the static sharedPlaylist. EXPAND rebuilds that playlist from four string-array
 * resources and may then save it. SAVE writes sharedPlaylist to a file. CANCEL is handled in
 * onStartCommand on the main thread, where it sets volatile flags and signals whichever loader or
 * expander a running job has created.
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

public class Audio460772_PlaylistManager extends IntentService {
	static final String PREFS_NAME = "com.mivorio.dev717264.app887919.Audio460772.PlaylistManager";
	static final String PREFS_STATUS = "STATUS";
	static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
	private static final String BROADCAST_PREFIX = getPrefix() + "broadcast.";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to send cancel signals.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives a single service instance. It holds the last playlist loaded,
	 * expanded or set through setSharedPlaylist, and EXPAND and SAVE read it.
	 */
	private static Playlist sharedPlaylist;
	/**
	 * In-memory copy of the last status written to preferences. Error and not-loaded broadcasts
	 * copy its name, so it must be set before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, by CANCEL in onStartCommand. Any later LOAD or EXPAND handled by the
	 * same instance therefore takes its cancelled path.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audio460772_PlaylistManager() {
		super("Audio460772_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, unlike the 24-hour default
	 * used when the extra is absent.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio460772_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null on a stale file, cancellation, load failure, missing file or I/O error, leaving
	 * the reason in status. The clock is read before loading, so age is measured from the start of
	 * the load. For example, with a max age of 86400000 and a timestamp 90000000 ms old, the
	 * playlist is STALE. A timestamp in the future gives a negative age and also counts as stale.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				final long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load that did not fail sets no status here, so status stays LOADING
				// until onHandleIntent reports CANCELLED_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long ageMillis = currentTimeMillis - loader.timestamp;
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						// playlist too old
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent publishes
						// it in sharedPlaylist and broadcasts it.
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
	 * Returns UNKNOWN when the key has never been written. Otherwise it maps the stored string
	 * back with valueOf, which works because putStatus stores enum names.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPrefix() {
		return "com.mivorio.dev717264.app887919.Audio460772.PlaylistManager.";
	}

	static void setSharedPlaylist(Playlist sharedPlaylist) {
		Audio460772_PlaylistManager.sharedPlaylist = sharedPlaylist;
	}

	/**
	 * A null playlist or a null or empty filename skips the write and goes straight to
	 * ERROR_SAVING with an error broadcast. The loader field is replaced by the saving loader,
	 * which onDestroy leaves unsignalled while status is SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean saved = false;

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				saved = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field and the preference are updated together, so broadcasts and readStatus callers in
	 * other components see the same value.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		putStatus(PREFS_STATUS, newStatus);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio460772_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(final String key, final PlaylistStatus playlistStatus) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, playlistStatus.name());
				// commit writes synchronously, so the status is on disk before the next step of
				// the job runs.
				editor.commit();
			}
		}
	}

	/**
	 * Null filename or id extras are left out, so receivers see them as missing rather than null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return Audio460772_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus playlistStatus = Audio460772_PlaylistManager.readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus playlistStatus = Audio460772_PlaylistManager.readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method depends on this instance, so no job can run before onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is signalled only when no save is in progress. The expander is signalled
		// regardless.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				// Send cancel signal to loader
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				// Send cancel signal to expander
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
				// LOADING is stored first so that isLoadingOrExpanding reports true for the whole
				// load, including the empty-filename error path.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms is 24 hours, the age limit used when the caller gives none.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins over success: even a playlist that was read is dropped,
					// and CANCELLED_LOADING is reported instead.
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(Audio460772_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is assigned before the broadcast so that
								// receivers calling getSharedPlaylist get the new one.
								sharedPlaylist = playlist;
								loadedIntent.putExtra(Audio460772_PlaylistManager.EXTRA_FILENAME, filename);
								loadedIntent.putExtra(Audio460772_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(loadedIntent);
							}

						} else {
							// no playlist was loaded; report the status
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(Audio460772_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Normally STALE, NOT_FOUND or ERROR_LOADING here, because the
							// cancelled case was handled above.
							notLoadedIntent.putExtra(Audio460772_PlaylistManager.EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(Audio460772_PlaylistManager.EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(notLoadedIntent);
						}
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on whatever playlist is currently shared. Without one it ends
				// with ERROR_EXPANDING and an error broadcast carrying no ids.
				final Playlist oldPlaylist = sharedPlaylist;
				if (oldPlaylist != null) {
					Playlist newPlaylist = null;
					final String playlistId = oldPlaylist.id;
					// Missing resource id extras default to 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent
							.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test. If saving was requested,
					// savePlaylist then rejects it and reports ERROR_SAVING after a successful
					// expansion.
					boolean saveAfterExpanding = !"".equals(filename) && intent.
							getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// An earlier CANCEL stops the job here before any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
							if (expander != null) {
								// carry the playlist settings over to the expanded playlist
								final Playlist.PlaylistExpander currentExpander = expander;
								// The old playlist's shuffle, repeat, continuous and position
								// settings are copied so that the expanded playlist resumes in the
								// same state.
								currentExpander.shuffleMode = oldPlaylist.shuffleMode;
								currentExpander.repeatMode = oldPlaylist.repeatMode;
								currentExpander.continuous = oldPlaylist.continuous;
								currentExpander.currentIndex = oldPlaylist.getCurrentIndex();
								newPlaylist = currentExpander.expand(resources.getStringArray(filesResId),
										resources.getStringArray(titlesResId),
										resources.getStringArray(descriptionsResId),
										resources.getStringArray(trackTypesResId)).build();
							}
						}
					}

					// Checked even when newPlaylist was built, so a cancel that arrives during
					// expand discards the result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the old playlist, and the shared reference is
							// replaced only afterwards.
							AudioService.onPlaylistExpanded(oldPlaylist);

							if (newPlaylist != null) {
								Intent expandedIntent = new Intent();
								expandedIntent.setAction(Audio460772_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								sharedPlaylist = newPlaylist;
								expandedIntent.putExtra(Audio460772_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);
								broadcastManager.sendBroadcast(expandedIntent);
							}

							// Saving runs after the expanded broadcast and moves status on to
							// SAVING and then SAVED or ERROR_SAVING.
							if (saveAfterExpanding) savePlaylist(newPlaylist, filename);
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again when its arguments are valid. Setting it here
				// covers the invalid case too, before ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				final Playlist playlist = sharedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread while onHandleIntent may be busy, so cancel takes
			// effect at once instead of waiting in the job queue.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null) {
					// Send cancel signal to loader
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					// Send cancel signal to expander
					expander.cancel();
				}

				// stopSelf without a start id stops the service even with jobs still queued, and
				// onDestroy then signals the loader or expander again.
				stopSelf();
			}
		}
		// The superclass queues every intent for onHandleIntent, including CANCEL, whose branch
		// there does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
