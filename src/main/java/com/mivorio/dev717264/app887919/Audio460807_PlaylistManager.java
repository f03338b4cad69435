/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picking the work by intent action and reporting each outcome as a local broadcast. Each step
 * records a PlaylistStatus in the volatile status field and also under STATUS_KEY in private
 * shared preferences, so the static isExpanding-style helpers can read progress from any
 * ContextWrapper without this instance. The static currentPlaylist is shared state: a successful
 * load or expansion replaces it, and EXPAND and SAVE read it, so a load or setCurrentPlaylist must
 * come first. A CANCEL request arrives through onStartCommand on the main thread and reaches
 * running work through the cancelled flag and the loader and expander objects, which
 * onHandleIntent checks after each job.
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

// 
// Audio460807_PlaylistManager
// 
// This service is responsible for loading, saving, and expanding
// playlists.
// 
public class Audio460807_PlaylistManager extends IntentService {
	/**
	 * Shared by every action and broadcast name below; the extras use EXTRA_PREFIX instead, which
	 * is a different string.
	 */
	public static String getActionPrefix() {
		return(	"com.mivorio.dev717264.app887919.Audio460807.PlaylistManager.");
	}
	
	// Actions this service can handle.
	private static final String ACTION_LOAD =
			getActionPrefix() + "action.LOAD";
	private static final String ACTION_SAVE =
			getActionPrefix() + "action.SAVE";
	private static final String ACTION_EXPAND =
			getActionPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL =
			getActionPrefix() + "action.CANCEL";

	// Broadcasts sent by this service.
	private static final String BROADCAST_ERROR =
			getActionPrefix() + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED =
			getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	// Extras sent to and with the broadcasts from this service.
	private static final String EXTRA_PREFIX =
			"com.mivorio.dev717264.app887919.PlaylistManager.";
	private static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILENAME =
			EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS =
			EXTRA_PREFIX + "extra.STATUS";

	/**
	 * loader and expander are volatile because onStartCommand and onDestroy touch them on the main
	 * thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never cleared in this class, so later requests handled by
	 * the same instance also see it as true.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so it outlives each service instance, which IntentService destroys once its queue is
	 * empty.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcaster = null;

	private final static String SHARED_PREF_NAME =
			"com.mivorio.dev717264.app887919.Audio460807.PlaylistManager";
	private final static String STATUS_KEY = "STATUS";

	public Audio460807_PlaylistManager() {
		super("Audio460807_PlaylistManager");
	}

	//
	// buildLoadIntent
	// 
	static Intent buildLoadIntent(Context context, String fn) {
		Intent intent = new Intent(ACTION_LOAD, null,
				context, Audio460807_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, fn);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Must be set before any intent is handled, since every broadcast method sends through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so isLoadingOrExpanding
				// reports true as soon as handling begins.
				setStatus(PlaylistStatus.LOADING);
				final String fn =
						intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				long maxAgeMillisecs =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
								86400000L);
				if ((fn == null) || "".equals(fn)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fn, null);
				} else {
					Playlist p = loadPlaylist(fn, maxAgeMillisecs);
					// Checked after loadPlaylist returns, so a cancel that arrives mid-load
					// discards the result and currentPlaylist is not replaced, though
					// AudioService.onPlaylistLoaded may already have been called inside
					// loadPlaylist.
					if (cancelled || 
							((loader != null) && loader.isCancelled()) ||
							((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fn, null);
					} else {
						if (p != null) {
							broadcastPlaylistLoaded(p, fn);
						} else {
							// A null result leaves status at STALE, NOT_FOUND or ERROR_LOADING,
							// and that name travels in the broadcast's EXTRA_STATUS.
							broadcastPlaylistNotLoaded(fn);
						}
					}					
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the static current playlist; when none is set the request
				// ends as ERROR_EXPANDING with neither filename nor playlist id in the error
				// broadcast.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					// Each resource ID defaults to 0 when its extra is missing.
					int filesResId =
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId =
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String expandedFn =
							intent.getStringExtra(EXTRA_FILENAME);
					// A null EXTRA_FILENAME passes the empty-string test, so save can still be
					// true; savePlaylist then rejects the null name and reports ERROR_SAVING.
					boolean save =
						(!"".equals(expandedFn)) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
									false);

					Playlist newPlaylist = null;

					// A cancel received before expansion starts ends the request here, before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.
									PlaylistExpander(playlist.id,
											playlist.name);
							if (expander != null) {
								String[] filenames =
										resources.getStringArray(filesResId);
								String[] titles =
										resources.getStringArray(titlesResId);
								String[] descriptions =
										resources.getStringArray(descriptionsResId);
								String[] trackTypes =
										resources.getStringArray(trackTypesResId);
								// The expander is built with only id and name, so title, author,
								// description and album are copied from the current playlist
								// before the four arrays are expanded and built into the new
								// playlist.
								expander.title = playlist.title;
								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.album = playlist.album;

								newPlaylist = expander.
										expand(filenames, titles, descriptions, 
												trackTypes).build();
							}
						}
					}

					// Check to see if expansion was cancelled. If so,
					// update the status.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						// Success or failure?
						if (newPlaylist != null) {
							// Success. Let the AudioService know about the
							// expansion before broadcasting PLAYLIST_EXPANDED.
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told with the old playlist first;
							// broadcastPlaylistExpanded then replaces currentPlaylist with the new
							// one before sending, so receivers already find the expanded playlist
							// through getCurrentPlaylist.
							AudioService.onPlaylistExpanded(
									playlist);
							broadcastPlaylistExpanded(newPlaylist);

							// Saving runs after the broadcast and moves the status on to SAVING
							// and then SAVED or ERROR_SAVING, so EXPANDED is no longer the stored
							// status once it returns.
							if (save) {
								savePlaylist(newPlaylist, expandedFn);
							}
						} else {
							// Failure.
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String fn =
						intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the static current playlist is; a null playlist or filename ends
				// as ERROR_SAVING.
				savePlaylist(currentPlaylist, fn);
			} else if (ACTION_CANCEL.equals(action)) {
				// Can't do anything here. Cancelling must occur in
				// onStartCommand.
			}
		}
	}

	//
	// loadPlaylist
	// 
	private Playlist loadPlaylist(String fn, long maxAgeMillisecs) {
		// Returns the playlist only when the loader neither failed nor was cancelled and its
		// timestamp is within maxAgeMillisecs; otherwise it returns null with the reason left in
		// status.
		Playlist retval = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading so age is measured from when the request began.
				// Example: now 1,000,000 and timestamp 900,000 give age 100,000, valid under the
				// one-day limit 86,400,000; a timestamp later than now gives a negative age,
				// rejected unless maxAgeMillisecs is 0 or less.
				long now = System.currentTimeMillis();
				loader.load(this, fn);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = (now - loader.timestamp);
					boolean valid = (maxAgeMillisecs <= 0) ||
							((age >= 0) && (age <= maxAgeMillisecs));
					if (valid) {
						retval = loader.
							readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// Called here, before the LOAD handler checks for cancellation.
						AudioService.onPlaylistLoaded(
								retval);
					} else {
						// The playlist was loaded successfully, but it
						// was considered too old, so mark it as stale.
						retval = null;
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e1) {
				e1.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}			
		}

        return(retval);
	}

	//
	// readStatus
	// 
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Reads the status last written by saveStatus, which persists across service instances;
		// UNKNOWN when nothing is stored. The stored string must be a PlaylistStatus constant
		// name, since valueOf throws IllegalArgumentException otherwise.
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
				context.getSharedPreferences(SHARED_PREF_NAME,
						Context.MODE_PRIVATE);

		if ((prefs != null) &&
				prefs.contains(STATUS_KEY)) {
			String statusName =
					prefs.getString(STATUS_KEY,
							PlaylistStatus.UNKNOWN.name());
			retval = PlaylistStatus.valueOf(statusName);
		}

		return(retval);
	}

	//
	// setCurrentPlaylist
	// Sets the current playlist.
	// 
	static void setCurrentPlaylist(Playlist playlist) {
		// Sets the playlist that later EXPAND and SAVE requests act on.
		Audio460807_PlaylistManager.currentPlaylist = playlist;
	}

	//
	// getCurrentPlaylist
	// 
	static Playlist getCurrentPlaylist() {
		return(Audio460807_PlaylistManager.currentPlaylist);
	}

	//
	// isExpanding
	// 
	static boolean isExpanding(ContextWrapper context) {
		// These checks read the persisted status rather than the volatile field, so they work
		// without a running instance of this service.
		return(readStatus(context) ==
				PlaylistStatus.EXPANDING);
	}

	//
	// isLoadingOrExpanding
	// 
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	//
	// isSavingOrExpanding
	// 
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	//
	// onDestroy
	// 
	@Override
	public void onDestroy()
	{
		// While saving, the loader field holds the loader doing the save, so it is left to finish;
		// any expander is still cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) &&
					(loader.isPending() || loader.isRunning())) {
				loader.state =
					Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) &&
				(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	//
	// onStartCommand
	// 
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread as each intent arrives, while onHandleIntent
		// works through them one at a time, so a CANCEL takes effect here at once instead of
		// waiting behind the running job; the intent still goes on to super and is later queued as
		// a no-op.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state =
						Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		return(super.onStartCommand(intent, flags, startId));
	}

	//
	// savePlaylist
	// 
	private void savePlaylist(Playlist playlist, String fn) {
		// Becomes true only after save returns without an IOException; a null playlist, a null or
		// empty filename, or an IOException all end as ERROR_SAVING with the filename in the
		// broadcast.
		boolean loaded = false;

		if ((playlist != null) && (fn != null) && !"".equals(fn)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field lets a CANCEL during the save reach this loader.
			loader =
					new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fn);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(fn);
					loaded = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (!loaded) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fn, null);
		}
	}

	//
	// setStatus
	// 
	private void setStatus(PlaylistStatus status) {
		// Keeps the field and the preferences in step; broadcastError and
		// broadcastPlaylistNotLoaded read the field, so setStatus has to run before them.
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}

	//
	// broadcastError
	// 
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();

		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Several outcomes share this broadcast, for example CANCELLED_LOADING and ERROR_LOADING,
		// so the status name is what tells receivers which failure happened.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(intent);
	}

	//
	// broadcastPlaylistExpanded
	// 
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();

			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending so receivers can fetch the new playlist through
			// getCurrentPlaylist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcaster.sendBroadcast(intent);
		}
	}

	//
	// broadcastPlaylistLoaded
	// 
	private void broadcastPlaylistLoaded(Playlist playlist,
			String filename) {
		if (playlist != null) {
			Intent intent = new Intent();

			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending, for the same reason as in broadcastPlaylistExpanded.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcaster.sendBroadcast(intent);
		}
	}

	//
	// broadcastPlaylistNotLoaded
	// 
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();

		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcaster.sendBroadcast(intent);
	}

	//
	// broadcastSaved
	// 
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();

		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcaster.sendBroadcast(intent);
	}

	//
	// saveStatus
	// 
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs =
				getSharedPreferences(SHARED_PREF_NAME, 
						Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				// commit writes synchronously, so readStatus elsewhere sees the new value as soon
				// as setStatus returns.
				prefsEditor.commit();
			}
		}
	}
}
