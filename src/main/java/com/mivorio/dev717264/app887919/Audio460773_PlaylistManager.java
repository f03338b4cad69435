/*
 * Runs playlist work on an IntentService worker thread: loading a saved playlist, expanding the
 * current one from string-array resources, and saving it. Each step is recorded as a
 * PlaylistStatus, both in a field and in private SharedPreferences, and reported through local
 * broadcasts. onHandleIntent dispatches the LOAD, EXPAND and SAVE actions. A successful LOAD or
 * EXPAND replaces the static currentPlaylist, which a later EXPAND or SAVE then uses. CANCEL is
 * handled in onStartCommand on the main thread: it sets the volatile cancelled flag and cancels
 * the active loader or expander, and the worker checks for this after each long step.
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

public class Audio460773_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist is shared through getCurrentPlaylist and setCurrentPlaylist and is
	 * not tied to one service instance; onHandleIntent replaces it after a successful load or
	 * expansion.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The volatile fields are written on the worker thread in onHandleIntent and are read or
	 * changed on the main thread by onStartCommand and onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL start command and never cleared in this class, so any LOAD or EXPAND
	 * this instance handles afterwards ends as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audio460773_PlaylistManager() {
		super("Audio460773_PlaylistManager");
	}

	/**
	 * The maximum age of 0 makes loadPlaylist accept a saved playlist of any age; without this
	 * extra, onHandleIntent would fall back to 86400000 ms.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460773.PlaylistManager.action.LOAD", null,
                context, Audio460773_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
	}

	/**
	 * Returns null and leaves the status at LOADING if the loader is cancelled, and gives
	 * ERROR_LOADING if it fails without throwing. A missing file gives NOT_FOUND and other I/O
	 * errors give ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		// Kept in a field so that onStartCommand and onDestroy can cancel a load that is already
		// running.
		loader = new Playlist.PlaylistLoader();
		Playlist result = null;
		if (loader != null)
			try {
				long start = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age is the time from the loader's saved timestamp to the start of this load.
					// For example, with a maximum of 86400000 and a timestamp 90000000 ms before
					// start, the status becomes STALE and null is returned; a timestamp in the
					// future gives a negative age, which fails whenever a positive maximum is set.
					long age = start - loader.timestamp;
					// a non-positive maximum age accepts any saved playlist
					if (maxAgeMillisecs <= 0L || (age >= 0L && age <= maxAgeMillisecs)) {
						result = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before onHandleIntent stores it in
						// currentPlaylist and sends PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(result);
					} else
						setStatus(PlaylistStatus.STALE);
				} else if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		return result;
	}

	/**
	 * Lets any component check progress from the persisted value alone; the stored name must match
	 * a PlaylistStatus constant, because valueOf throws IllegalArgumentException otherwise.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev717264.app887919.Audio460773.PlaylistManager", MODE_PRIVATE);
		if (settings != null && settings.contains(KEY_STATUS))
			result = PlaylistStatus.valueOf(settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return result;
	}
	/**
	 * Shared by the action and broadcast strings here, but not by the extra keys, which lack the
	 * Audio460773 part.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev717264.app887919.Audio460773.PlaylistManager.";
	}
	private static final String KEY_STATUS = "STATUS";
	static void setCurrentPlaylist(Playlist cp) { currentPlaylist = cp; }
	/**
	 * A null or empty file name, or an IOException while saving, ends with ERROR_SAVING and an
	 * ERROR broadcast; success returns early after sending PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Overwrites the loader field; while the status is SAVING, onDestroy leaves this
			// loader uncancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(fileName);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Keeps the in-memory status and the persisted status the same, so readStatus and the static
	 * checks in other components see what this service last set.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(KEY_STATUS, status);
	}

	private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev717264.app887919.Audio460773.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev717264.app887919.Audio460773.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before any broadcast sent
				// right after setStatus.
				editor.commit();
			}
		}
	}

	private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev717264.app887919.Audio460773.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status is current, so callers set the error status before calling this.
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
			intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null)
			intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	public void onCreate() {
		super.onCreate();
		// All broadcast methods use this manager, so it must exist before onHandleIntent runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	public void onDestroy() {
		// The state is set directly rather than through a cancel method.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * IntentService calls this on one worker thread, one queued intent at a time.
	 */
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev717264.app887919.Audio460773.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME");
				// Defaults to 86400000 ms when the extra is missing; intents from createLoadIntent
				// always carry 0.
				long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (fileName != null && !"".equals(fileName)) {
					Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillisecs);
					// Checks again after loading because a CANCEL can arrive on the main thread
					// while the load runs; a cancelled loader makes loadPlaylist return null while
					// the status is still LOADING, so that case is handled here and not as
					// NOT_LOADED.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (loadedPlaylist != null) {
							Playlist playlist = loadedPlaylist;
							if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.mivorio.dev717264.app887919.Audio460773.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcast.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", fileName);
								broadcast.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
								broadcastManager.sendBroadcast(broadcast);
							}
						} else {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev717264.app887919.Audio460773.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is NOT_FOUND, STALE or ERROR_LOADING.
							broadcast.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", fileName);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if ("com.mivorio.dev717264.app887919.Audio460773.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND needs a playlist set earlier by LOAD or setCurrentPlaylist; without one
				// it ends with ERROR_EXPANDING and an error broadcast that has no id.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.playlistId;
					// A missing resource-id extra gives 0, and getStringArray(0) then throws
					// Resources.NotFoundException, which this method does not catch.
					int filesResId = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME");
					// Saving requires SAVE_AFTER_EXPANDING to be true and a non-empty name; a null
					// name passes this check but savePlaylist rejects it with ERROR_SAVING.
					boolean save = (!"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					Playlist expandedPlaylist = null;
					if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.playlistId);
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.name);
							if (expander != null) {
								String files[] = resources.getStringArray(filesResId),
                                    titles[] = resources.getStringArray(titlesResId),
                                    descriptions[] = resources.getStringArray(descriptionsResId),
                                    trackTypes[] = resources.getStringArray(trackTypesResId);
								// The expander takes its file name, title, description and track
								// type from the current playlist before the resource arrays are
								// expanded.
								expander.fileName = playlist.fileName;
								expander.title = playlist.title;
								expander.description = playlist.description;
								expander.trackType = playlist.trackType;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked before the result, so an expansion cancelled from
					// onStartCommand is not published even if build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the playlist as it was before expansion, and
                        // currentPlaylist is replaced only afterwards.
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev717264.app887919.Audio460773.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.playlistId);
                            broadcastManager.sendBroadcast(broadcast);
                        }
						// Runs after PLAYLIST_EXPANDED is sent; savePlaylist then changes the
						// status from EXPANDED to SAVED or ERROR_SAVING.
						if (save)
							savePlaylist(expandedPlaylist, fileName);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev717264.app887919.Audio460773.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null currentPlaylist or file name ends with ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME"));
			} else "com.mivorio.dev717264.app887919.Audio460773.PlaylistManager.action.CANCEL".equals(action);
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL can reach a load or
	 * expansion that the worker is still running.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev717264.app887919.Audio460773.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) {
					expander.cancel();
				}
				// super.onStartCommand still queues the CANCEL intent after this.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
