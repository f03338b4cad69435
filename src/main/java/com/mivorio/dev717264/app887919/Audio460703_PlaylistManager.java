/*
 * Loads, expands and saves playlists one request at a time on the IntentService worker thread,
 * keeping the most recent playlist in a static field that the static accessors share. Each handler
 * first records a PlaylistStatus through setStatus. That writes both a volatile field and a
 * private SharedPreferences file, so static helpers such as readStatus and isLoading can query
 * progress from any ContextWrapper without a service instance. Results leave as
 * LocalBroadcastManager intents carrying the filename, playlist id or status name. Cancel requests
 * are caught on the main thread in onStartCommand, which flags the loader and expander the worker
 * is using.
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

/**
 * Loads, expands and saves playlists in the background and reports the results through local broadcasts.
 */
public class Audio460703_PlaylistManager extends IntentService {

	private static final String ACTION_LOAD = "com.mivorio.dev717264.app887919.Audio460703.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev717264.app887919.Audio460703.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev717264.app887919.Audio460703.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460703.PlaylistManager.action.CANCEL";

	/**
	 * Receivers tell outcomes apart by action; ERROR and PLAYLIST_NOT_LOADED also carry the status
	 * name in EXTRA_STATUS.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev717264.app887919.Audio460703.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev717264.app887919.Audio460703.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev717264.app887919.Audio460703.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev717264.app887919.Audio460703.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev717264.app887919.Audio460703.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys use a shorter prefix than the actions, without the Audio460703 segment, so they
	 * do not start with getActionPrefix().
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static so it outlives each service instance: EXPAND and SAVE act on whatever playlist an
	 * earlier LOAD or setCurrentPlaylist left here.
	 */
	private static Playlist currentPlaylist;														// this refers to the most recently loaded/expanded or just created playlist
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;								// the current state of the PlaylistManager
	private volatile Playlist.PlaylistLoader playlistStore;										// object to take care of loading/saving playlist files
	private volatile Playlist.PlaylistExpander playlistExpander;									// object to take care of expanding playlists from resource arrays
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;																// whether loading/expansion/save has been cancelled
	/**
	 * Assigned in onCreate, so every broadcast helper depends on onCreate having run first.
	 */
	private LocalBroadcastManager broadcaster;														// A local broadcast manager for this service to broadcast intents to one or more receivers

	public Audio460703_PlaylistManager() {
		super("Audio460703_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String playlistFilename) {
	    Intent intent = new Intent(ACTION_LOAD, null, context, Audio460703_PlaylistManager.class);
	    intent.putExtra(EXTRA_FILENAME, playlistFilename);
	    // Zero disables the age check in loadPlaylist, unlike the 24 hour default onHandleIntent
	    // uses when this extra is absent.
	    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);		// Set to 0 to force load
	    return intent;
	}

	/**
	 * Returns null when the load was cancelled, failed, stale, missing or unreadable. The status
	 * records which case, except that a cancelled load leaves it at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		this.playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// Captured before load, so age is measured from when loading started; a timestamp
				// later than now gives a negative age, which counts as stale unless the check is
				// off.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!(playlistStore.isCancelled() || playlistStore.hasFailed())) {
					long lastModified = playlistStore.timestamp;
					long age = now - lastModified;
					// With maxAgeMillisecs 86,400,000 and a file timestamped 90,000,000 ms before
					// now, age exceeds the limit, so the status becomes STALE and null is
					// returned; zero or below skips the check.
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						playlist = playlistStore.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before receivers hear of the load, which
						// onHandleIntent broadcasts afterwards.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistStore.hasFailed()) {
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

	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences file is named after the action prefix without its trailing dot, the same
		// name putStatus writes to. A stored string that is not a PlaylistStatus name makes
		// valueOf throw IllegalArgumentException.
		SharedPreferences sp = cw.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length()-1), Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			status = PlaylistStatus.valueOf( sp.getString( "STATUS", PlaylistStatus.UNKNOWN.name () ));
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev717264.app887919.Audio460703.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Null and empty filenames both end with ERROR_SAVING and an error broadcast instead of
		// reaching the loader.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus (PlaylistStatus.SAVING);
		// While status is SAVING, onDestroy leaves this loader alone, so a write in progress is
		// not interrupted.
		playlistStore = new Playlist.PlaylistLoader(playlist);
		if (playlistStore != null) {
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Every status change goes through here so the field and the preference stay in step;
	 * broadcastError reads the field, so callers set the status before broadcasting.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);		// Post the new status to shared prefs so other components can read it
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra( EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(localIntent);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(getActionPrefix().substring(0,getActionPrefix().length()-1), Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the caller goes on
				// to broadcast.
				ed.commit();
			}
		}
	}

	/**
	 * Either argument may be null and is then left out of the intent, so receivers must allow for
	 * absent extras.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra( EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		// EXPANDING counts here and in isSaving, so that one status makes both helpers return
		// true.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancel any in-progress loading or expanding tasks
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the default is 24*60*60*1000 = 86,400,000 ms;
				// createLoadIntent sets 0 instead.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);		// Use 24 hour default age
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist( filename, maxAgeMillisecs );
				// The service-wide flag is checked as well as each helper, because a cancel can
				// arrive through onStartCommand while loadPlaylist runs.
				if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced only on success; a stale, missing or
						// failed load keeps the previous one.
						currentPlaylist = playlist;
						localIntent.putExtra( EXTRA_FILENAME, filename);
						localIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(localIntent);
					}
				} else {
					Intent localIntent = new Intent();
					localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status name tells receivers which case applied, such as STALE, NOT_FOUND
					// or ERROR_LOADING.
					localIntent.putExtra( EXTRA_STATUS, status.name());
					localIntent.putExtra( EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(localIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist expandedPlaylist = null;
				// EXPAND intents carry resource ids and an optional save filename, not a playlist,
				// so expansion works only on what is already current.
				playlist = currentPlaylist;		// Always expand current playlist
				if (playlist != null) {
					String playlistId = playlist.id;
					// A missing resource id extra reads as 0, which is never a valid resource id,
					// so getStringArray would throw Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);			// For expanding using arrays
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);			// For expanding using arrays
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);		// For expanding using arrays
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);			// For expanding using arrays
					final String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty check, so a save request without a filename
					// reaches savePlaylist and ends with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(expandedFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// Metadata is copied from the current playlist, while tracks come from
							// the four parallel string arrays.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								playlistExpander.description = playlist.description;
								playlistExpander.imageUrl = playlist.imageUrl;
								playlistExpander.author = playlist.author;
								playlistExpander.genre = playlist.genre;
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist as it was before expansion;
						// currentPlaylist is swapped for the expanded one just below.
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							localIntent.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(localIntent);
						}
						if (saveAfterExpanding) {
							// Runs on the same worker thread after the expanded broadcast, so
							// receivers see PLAYLIST_EXPANDED before PLAYLIST_SAVED or ERROR.
							savePlaylist(expandedPlaylist, expandedFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Detects the cancel intent and signals load/expand operations to interrupt themselves
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    // Catches the CANCEL intent to allow for immediate interrupt of long-running operations
	    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
	        // Runs on the main thread while onHandleIntent may be busy on the worker; nothing in
	        // this class clears the flag once set.
	        cancelled = true;
		    if (playlistStore != null) {
		        playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    }
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
	        // stopSelf leads to onDestroy, which cancels any loader or expander still running or
	        // pending unless a save is under way.
	        stopSelf();
	    }
	    // Passing the cancel intent on still queues it for the worker, which is why onHandleIntent
	    // has an empty CANCEL branch.
	    return super.onStartCommand(intent, flags, startId);
	}
}
