/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step is recorded as a PlaylistStatus in private shared preferences, which other components
 * poll through the static readStatus helpers, and each outcome is reported as a local broadcast. A
 * load reads a file through Playlist.PlaylistLoader, checks its age, and on success stores the
 * result in the static currentPlaylist. An expand builds a new playlist from currentPlaylist plus
 * string-array resources and may then save it, and a save writes currentPlaylist to a file. Cancel
 * intents are caught in onStartCommand on the main thread, which sets flags on the running loader
 * or expander that the worker then checks, so those fields are volatile.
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

public class Audio460806_PlaylistManager extends IntentService {
	private static final String KEY_PREFIX = "com.mivorio.dev717264.app887919.Audio460806.PlaylistManager.";
	private static final String ACTION_LOAD = "com.mivorio.dev717264.app887919.Audio460806.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev717264.app887919.Audio460806.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev717264.app887919.Audio460806.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460806.PlaylistManager.action.CANCEL";

	/**
	 * Broadcast actions go through LocalBroadcastManager, so only receivers in this process see
	 * them; every one is sent with CATEGORY_DEFAULT.
	 */
	private static final String BC_PLAYLIST_LOADED =
			"com.mivorio.dev717264.app887919.Audio460806.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BC_PLAYLIST_NOT_LOADED =
			"com.mivorio.dev717264.app887919.Audio460806.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BC_PLAYLIST_SAVED =
			"com.mivorio.dev717264.app887919.Audio460806.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BC_PLAYLIST_EXPANDED =
			"com.mivorio.dev717264.app887919.Audio460806.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BC_ERROR =
			"com.mivorio.dev717264.app887919.Audio460806.PlaylistManager.broadcast.ERROR";
	/**
	 * Extra keys are shared by incoming request intents and outgoing broadcasts; EXTRA_FILENAME
	 * and EXTRA_PLAYLIST_ID appear in both.
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";

	/**
	 * The preferences file holds a single STATUS entry, the name() of the last status set;
	 * setStatus writes it on the worker thread and readStatus reads it from any context.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev717264.app887919.Audio460806.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

	/**
	 * Obtained in onCreate, so broadcasts can be sent only after the service has been created.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy of the last status; broadcastError and the not-loaded broadcast send its
	 * name, so the specific status must be set before they are called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on each load and each save; onStartCommand and onDestroy read it on the main thread
	 * to cancel it, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Replaced on each expand and cancelled from the main thread in onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set when a cancel request arrives; checked by the task that is running.
	 */
	private volatile boolean cancelled;
	/**
	 * The current playlist
	 */
	private static Playlist currentPlaylist;

	/**
	 * IntentService needs a name for its worker thread; the class name is used.
	 */
	public Audio460806_PlaylistManager() {
		super("Audio460806_PlaylistManager");
	}

	/**
	 * Creates a new {@link Intent} to load a playlist in the background.
	 * The maximum age is set to 0, so the loaded playlist is never regarded as stale.
	 * @param context Context in which the intent will be used.
	 * @param fileName Name of file to load.
	 * @return newly created intent that can be used with startService
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio460806_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// With this extra present, onHandleIntent does not fall back to its 86400000 ms default,
		// so loads started from this intent skip the age check.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Reads the status.
	 * @param context Context used to acess the preferences.
	 * @return The last written status or {@link PlaylistStatus#UNKNOWN} if not found.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Stays UNKNOWN when the preferences have no STATUS entry, for example before the service
		// has ever set a status.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_STATUS)) {
				String s = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
				// Relies on the stored string being a constant name, as writeStatus stores it with
				// name().
				status = PlaylistStatus.valueOf(s);
			}
		}
		return status;
	}

	public static String keyPrefix() {
		return KEY_PREFIX;
	}

	/**
	 * Return the current playlist for the app.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio460806_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * These helpers read the persisted status rather than the instance field, so they work from
	 * any component without a reference to the service; EXPANDING counts in both combined checks.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING)
				);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING)
				);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While a save is running its loader is left alone; otherwise a running or pending loader
		// is stopped by setting its state to CANCELLED directly.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		// The expander is cancelled whatever the status.
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the filename is checked, so a request without a
				// filename still passes through LOADING on its way to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String sFileName = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 86400000 ms is 24 hours and applies only when the intent has no
				// max-age extra.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS
						, 86400000L
						);
				if ((sFileName != null) && !"".equals(sFileName)) {
					Playlist playlist = loadPlaylist(sFileName, maxAgeMilliSecs);
					// Cancellation takes precedence over a result: a playlist that finished
					// loading is discarded if any cancel flag was set meanwhile, and the error
					// broadcast carries CANCELLED_LOADING.
					if (cancelled
							|| ((loader != null) && loader.isCancelled())
							|| ((expander!= null) && expander.isCancelled())
							) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(sFileName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent loadedBroadcast = new Intent();
							loadedBroadcast.setAction(BC_PLAYLIST_LOADED);
							loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Stored before broadcasting so receivers that call getCurrentPlaylist
							// see the new playlist.
							currentPlaylist = playlist;

							loadedBroadcast.putExtra(EXTRA_FILENAME, sFileName);
							loadedBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
							
							broadcastManager.sendBroadcast(loadedBroadcast);
						}
					} else {
						// Reached when loadPlaylist returned null without a cancel; EXTRA_STATUS
						// tells receivers why, for example STALE when the file is older than the
						// max age or NOT_FOUND when it is missing.
						Intent notLoadedBroadcast = new Intent();
						notLoadedBroadcast.setAction(BC_PLAYLIST_NOT_LOADED);
						notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedBroadcast.putExtra(EXTRA_STATUS, status.name());
						notLoadedBroadcast.putExtra(EXTRA_FILENAME, sFileName);
						broadcastManager.sendBroadcast(notLoadedBroadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(sFileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Read once into a local so the whole expand works on one snapshot even if
				// currentPlaylist is replaced meanwhile.
				Playlist currPlaylist = currentPlaylist;
				if (currPlaylist != null) {
					String playlistId = currPlaylist.playlistId;
					// A missing resource-id extra defaults to 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null filename does not, and
					// savePlaylist then ends with ERROR_SAVING.
					boolean saveAfterExpanding = ("".equals(fileName) ? false
							: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
							);
					// Checked before the possibly long expand; a cancel that arrives during it is
					// caught by the expander check below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currPlaylist.playlistId);
						return;
					} else {
						playlist = expand(currPlaylist,
								filesResId, titlesResId, descriptionsResId, trackTypesResId);
					}
					// note: cancelled could have been set whilst we were expanding, so must
					// check this, even if playlist != null
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						// AudioService is given currPlaylist, the snapshot taken before expansion,
						// while currentPlaylist becomes the expanded result.
						setStatus(PlaylistStatus.EXPANDED);

						// tell service that playlist has been expanded
						AudioService.onPlaylistExpanded(currPlaylist);

						if (playlist != null) {
							Intent expandedBroadcast = new Intent();
							expandedBroadcast.setAction(BC_PLAYLIST_EXPANDED);
							expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = playlist;

							expandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);

							broadcastManager.sendBroadcast(expandedBroadcast);
						}
						// Saves the expanded playlist, so the status moves on from EXPANDED
						// through SAVING to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist to expand, the error broadcast carries neither a
					// filename nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again; a null currentPlaylist or filename ends as
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist currPlaylist = currentPlaylist;
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, unlike onHandleIntent, which
		// waits behind queued work, so a cancel reaches the task that is running.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued by the superclass; onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns a playlist only when it is fresh. Otherwise it returns null and the status is STALE,
	 * NOT_FOUND or ERROR_LOADING, or it stays unchanged if the loader was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// record the current time so the age of the stored playlist can be calculated
				long timeNow = System.currentTimeMillis();
				// A FileNotFoundException from here leads to NOT_FOUND and any other IOException
				// to ERROR_LOADING.
				loader.load(this, filename);
				if (!loader.isCancelled()
						&& !loader.hasFailed()
						) {
					// a maximum age of 0 or less means the playlist is never regarded as stale
					long timeSinceLoadMilliSecs = timeNow
							- loader.timestamp;
					// Example: with a max age of 86400000 and a timestamp 1000 ms ago, the age of
					// 1000 is within range, so the playlist is FRESH; a negative age, meaning a
					// timestamp in the future, is STALE unless the max age is 0 or less.
					if ((maxAgeMilliSecs <= 0)
							|| ((timeSinceLoadMilliSecs >= 0) &&
									(timeSinceLoadMilliSecs <= maxAgeMilliSecs)
									)
							) {
						// The playlist is read only after the age check passes, so a stale file is
						// never read.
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

	private Playlist expand(Playlist playlist,
			int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
		Playlist expandedPlaylist = null;
		Resources resources = getResources();
		if (resources != null) {
			// The expander starts from the current playlist's id and name and takes its files,
			// shuffle mode, repeat mode and current index, so the expanded playlist keeps the
			// playback position and settings.
			expander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.name);
			if (expander != null) {
				// Each id must name a string-array resource; the four arrays go to expand in the
				// order files, titles, descriptions, track types.
				String[] szFiles = resources.getStringArray(filesResId);
				String[] szTitles = resources.getStringArray(titlesResId);
				String[] szDescriptions = resources.getStringArray(descriptionsResId);
				String[] trackTypes = resources.getStringArray(trackTypesResId);
				expander.files = playlist.files;
				expander.shuffleMode = playlist.shuffleMode;
				expander.currentIndex = playlist.getCurrentIndex();
				expander.repeatMode = playlist.repeatMode;
				expandedPlaylist = expander.expand(szFiles, szTitles, szDescriptions
						, trackTypes).build();
			}
		}
		return expandedPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Starts true so every path without a successful save (null playlist, null or empty
		// filename, or an IOException) ends in ERROR_SAVING and an error broadcast.
		boolean errorOccurred = true;
		if (playlist != null) {
			if ((filename != null) && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				// Replaces the loader field, so a cancel during the save acts on this instance,
				// while onDestroy leaves it alone as long as the status is SAVING.
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader != null) {
					try {
						loader.save(this, filename);
						errorOccurred = false;
						setStatus(PlaylistStatus.SAVED);
						broadcastSaved(filename);
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					return;
				}
			}
		}
		if (errorOccurred) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(PREFS_STATUS, status);
	}

	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, status.name());
				// commit writes synchronously, so readStatus sees the new status once setStatus
				// returns.
				edit.commit();
			}
		}
	}

	private void broadcastSaved(String filename) {
		Intent savedBroadcast = new Intent();
		savedBroadcast.setAction(BC_PLAYLIST_SAVED);
		savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		savedBroadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(savedBroadcast);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent errorBroadcast = new Intent();
		errorBroadcast.setAction(BC_ERROR);
		errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status field becomes EXTRA_STATUS; the filename and playlist-id extras are
		// added only when they are non-null.
		errorBroadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorBroadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorBroadcast);
	}
}
