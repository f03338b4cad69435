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
 * Manager which handles loading, expanding and saving of playlists. Runs as an
 * IntentService.
 */
public class Audio460585_PlaylistManager extends IntentService {

	/** Global prefix for all broadcast Intents */
	public static final String				BROADCAST_PREFIX							= "com.mivorio.dev717264.app887919.Audio460585.PlaylistManager.broadcast.";
	/** Action to load a playlist */
	private static final String				ACTION_LOAD									= "com.mivorio.dev717264.app887919.Audio460585.PlaylistManager.action.LOAD";
	/** Intent extra with name of file */
	private static final String				EXTRA_FILENAME								= "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
	/** Action to expand the current playlist */
	private static final String				ACTION_EXPAND								= "com.mivorio.dev717264.app887919.Audio460585.PlaylistManager.action.EXPAND";
	/** Intent extra with max age info **/
	private static final String				EXTRA_MAX_AGE_MILLISECS						= "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/** Intent action to save a playlist **/
	private static final String				ACTION_SAVE									= "com.mivorio.dev717264.app887919.Audio460585.PlaylistManager.action.SAVE";
	/** Intent action indicating cancellation requested **/
	private static final String				ACTION_CANCEL								= "com.mivorio.dev717264.app887919.Audio460585.PlaylistManager.action.CANCEL";
	/** Intent broadcast when playlist saved **/
	public static final String				BROADCAST_PLAYLIST_SAVED					= "com.mivorio.dev717264.app887919.Audio460585.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/** Intent broadcast when an error occurs **/
	public static final String				BROADCAST_ERROR								= "com.mivorio.dev717264.app887919.Audio460585.PlaylistManager.broadcast.ERROR";
	/** Intent extra with playlist ID **/
	private static final String				EXTRA_PLAYLIST_ID							= "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
	/** Intent extra with status name **/
	public static final String				EXTRA_STATUS								= "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
	/** SharedPreferences name **/
	private static final String				PREFS_NAME									= "com.mivorio.dev717264.app887919.Audio460585.PlaylistManager";

	/** The current playlist */
	private static Playlist					currentPlaylist;
	/** Reference to the current loader */
	private volatile Playlist.PlaylistLoader	loader;
	/** Reference to the current expander */
	private volatile Playlist.PlaylistExpander	expander;
	/** Indicator of cancellation request */
	private volatile boolean				cancelled;
	/** Manager for broadcast Intents */
	private LocalBroadcastManager			broadcastManager;

	/** Current status */
	private volatile PlaylistStatus			status										= PlaylistStatus.UNKNOWN;

	/**
	 * Create intent to load playlist.
	 * 
	 * @param context
	 *            the application context
	 * @param filename
	 *            the name of the file
	 * @return the intent
	 */

	static Intent createLoadIntent(Context context, String filename) {
		// The zero max age makes loadPlaylist skip the age check, because it accepts any max age
		// of 0 or less.
		Intent load = new Intent(ACTION_LOAD, null, context,
				Audio460585_PlaylistManager.class);
		load.putExtra(EXTRA_FILENAME, filename);
		load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // To
													// ignore
													// cached
		return load;
	}

	/**
	 * Create a manager
	 */

	public Audio460585_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio460585_PlaylistManager");
	}

	/**
	 * Load a specified playlist.
	 * 
	 * @param filename
	 *            the name of the file
	 * @param maxAgeMillisecs
	 *            the age beyond which a cached playlist is considered stale.
	 * @return the loaded playlist, or null if none was loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Status changes only when newStatus is set. If the loader is cancelled, the LOADING
		// status set by onHandleIntent stays in place.
		Playlist ret = null;
		PlaylistStatus newStatus = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is read before load(), so time spent loading does not count toward the
				// age. For example, with a max age of 86,400,000 ms, a timestamp 7,200,000 ms old
				// is FRESH. A timestamp in the future gives a negative age and counts as STALE.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				boolean ok = !loader.isCancelled() && !loader.hasFailed();
				if (ok) {
					long age = now - loader.timestamp;
					if ((maxAgeMillisecs <= 0L) || ((age >= 0) && (age <= maxAgeMillisecs))) {
						// This is either a fresh one or we don't care about
						// age, so go with it.
						ret = loader.readPlaylist(this);
						newStatus = PlaylistStatus.FRESH;
						// AudioService is told only about a fresh playlist. A stale one sets STALE
						// and returns null.
						AudioService.onPlaylistLoaded(ret);
					} else {
						newStatus = PlaylistStatus.STALE;
					}
				} else if (loader.hasFailed()) {
					newStatus = PlaylistStatus.ERROR_LOADING;
				}
			} catch (FileNotFoundException e) {
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
		}
		if (newStatus != null) {
			setStatus(newStatus);
		}
		return ret;
	}

	/**
	 * Return the current status of the playlist manager
	 * 
	 * @return the status
	 */

	static PlaylistStatus loadStatus(ContextWrapper wrapper) {
		// UNKNOWN is returned when the key is absent. valueOf throws IllegalArgumentException if
		// the stored text is not a PlaylistStatus name.
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			// This key must match the one setStatus writes.
			String statusName = "STATUS";
			if (prefs.contains(statusName)) {
				String val = prefs.getString(statusName, PlaylistStatus.UNKNOWN.name());
				ret = PlaylistStatus.valueOf(val);
			}
		}
		return ret;
	}

	/**
	 * Return the action prefix for an action related to this manager.
	 */

	public static String getActionPrefix() {
		return "com.mivorio.dev717264.app887919.Audio460585.PlaylistManager.";
	}

	/**
	 * Set the playlist to be used by the manager.
	 * 
	 * @param playlist
	 *            the playlist to use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Save the specified playlist with the given filename.
	 * 
	 * @param filename
	 *            the filename to use
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips SAVING and goes straight to
		// ERROR_SAVING with an error broadcast.
		boolean ok = true;
		if (playlist == null) {
			ok = false;
		} else if (filename == null || "".equals(filename)) {
			ok = false;
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field lets onStartCommand cancel it. onDestroy leaves it alone
			// while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					// SAVED is stored before the broadcast, so receivers that call loadStatus see
					// it.
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					ok = false;
				}
			}
		}
		if (!ok) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Update the status
	 * 
	 * @param newStatus
	 *            the new status
	 */

	private void setStatus(PlaylistStatus newStatus) {
		// The status lives both in the field and in SharedPreferences. The static queries read
		// only the preferences, so they work without a reference to this service.
		this.status = newStatus;
		saveStatus("STATUS", newStatus);
	}

	/**
	 * Broadcast a successful playlist-saved message
	 * 
	 * @param filename
	 *            the name of the file used
	 */

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Store a status value
	 * 
	 * @param key
	 *            SharedPreferences key
	 * @param status
	 *            value to store
	 */

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so a loadStatus call right after this sees the
				// new value.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast an error message
	 * 
	 * @param filename
	 *            the name of the file being used, if appropriate
	 * @param playlistId
	 *            the playlist id, if appropriate
	 */

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers must set the status before calling this method, since its name is sent as
		// EXTRA_STATUS.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Return the current playlist
	 * 
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Return an indication of whether the intent service is currently expanding
	 * a playlist
	 * 
	 * @return true if expanding
	 */

	static boolean isExpanding(ContextWrapper wrapper) {
		// This reads the persisted status, which outlives the service instance.
		return loadStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Return an indication of whether the service is currently loading or
	 * expanding a playlist
	 * 
	 * @param wrapper
	 *            refererence to get SharedPreferences
	 * @return true if loading
	 */

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus st = loadStatus(wrapper);
		return (st == PlaylistStatus.LOADING) || (st == PlaylistStatus.EXPANDING);
	}

	/**
	 * Return an indication of whether the service is currently saving or
	 * expanding a playlist
	 * 
	 * @param wrapper
	 *            refererence to get SharedPreferences
	 * @return true if saving
	 */

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus st = loadStatus(wrapper);
		return (st == PlaylistStatus.SAVING) || (st == PlaylistStatus.EXPANDING);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcast helpers use this manager. onHandleIntent runs only after onCreate, so it
		// is set by then.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A save in progress is not cancelled. A pending or running expansion always is.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			// LOADING is stored first. A missing or empty filename ends in ERROR_LOADING.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent, the default is 24 hours (86,400,000 ms).
				// createLoadIntent always supplies 0.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after the load returns. It can come from the flag
					// set in onStartCommand, from the loader state, or from an expander left over
					// from an earlier expansion.
					if (cancelled || ((loader != null) && loader.isCancelled())
							|| ((this.expander != null) && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// A null result covers NOT_FOUND, STALE and ERROR_LOADING.
						// The reason is sent in EXTRA_STATUS.
						if (playlist == null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						} else {
							// Success - broadcast the loaded playlist.

							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is set before the broadcast, so receivers
								// calling getCurrentPlaylist get this playlist.
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expansion works on currentPlaylist. If it is null, the error broadcast carries
				// neither filename nor id.
				setStatus(PlaylistStatus.EXPANDING);
				boolean ok = false;
				Playlist playlist = currentPlaylist;
				String playlist_id = null;
				Playlist saved = null;
				if (playlist != null) {
					playlist_id = playlist.id;
					// The four array resource ids default to 0 when absent.
					int filesResId = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypeResId = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename also passes this check. The save then reaches savePlaylist,
					// which rejects it with ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					Playlist expanded = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							Resources res = getResources();
							if (res != null) {
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
								if (expander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypeResId);
									expander.source = playlist.source;
									expander.author = playlist.author;
									expander.album = playlist.album;
									expander.imageUrl = playlist.imageUrl;
									// Source, artist, album and artwork are copied from the
									// current playlist before expanding.
									expanded = expander.expand(files, titles, descriptions, trackTypes).build();
									ok = expanded != null;
								}
							}
						}
					}
					// Cancellation is checked whether or not expansion produced a playlist, and it
					// takes precedence over success.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
					} else {
						if (ok) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the playlist as it was before expansion.
							// currentPlaylist is then replaced by the expanded one.
							AudioService.onPlaylistExpanded(playlist);
							saved = expanded;

							if (expanded != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expanded;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
								broadcastManager.sendBroadcast(broadcast);
							}
							// The status then moves from EXPANDED to SAVING, and then to SAVED or
							// ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(saved, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlist_id);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// This saves whatever currentPlaylist holds at the moment the intent is handled.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do - handled in onStartCommand().
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.app.IntentService#onStartCommand(android.content.Intent, int,
	 * int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here because onStartCommand runs before the intent is queued, while
		// onHandleIntent handles intents one at a time on the worker thread. Setting the volatile
		// fields here reaches a load or expansion that is still running.
		boolean cancelRequested = false;
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
			}
		}
		if (cancelRequested) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf() leads to onDestroy, which checks the loader and expander again. The
			// cancel intent is still queued and is ignored by onHandleIntent.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
