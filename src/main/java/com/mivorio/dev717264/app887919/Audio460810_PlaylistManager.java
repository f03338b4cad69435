/*
 * Runs an IntentService that handles three kinds of request one at a time on its worker thread:
 * load a playlist from a file, expand the loaded playlist from string-array resources, and save a
 * playlist to a file. Each step records a PlaylistStatus in the status field and in a private
 * SharedPreferences file, so other components can check progress through readStatus and the is...
 * helpers without a service instance. Outcomes go out as local broadcasts. A successful load or
 * expand is stored in the static loadedPlaylist, which expand and save then use as their input, so
 * those requests need a prior load or a call to setLoadedPlaylist. Cancel requests are handled on
 * the main thread in onStartCommand, which flags the current loader or expander while the worker
 * may still be running.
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

public class Audio460810_PlaylistManager extends IntentService {
	
	/*
	 * These are used to Save and Restore the PlaylistManager status. 
	 * It is a separate preferences "file."
	 */
	private static final String PREFS = "com.mivorio.dev717264.app887919.Audio460810.PlaylistManager"; 
	/**
	 * Key under which saveStatus stores the enum name and readStatus reads it back.
	 */
	private static final String STATUS = "STATUS"; 
	public static String getPrefix() {
	
		return PREFS + ".";
	};

	//The most recently loaded or expanded playlist, shared with the rest of the application. 
	private static Playlist loadedPlaylist;
	
	/*
	 * Used for requesting the loading of a playlist. 
	 */
	private static final String ACTION_LOAD =
		"com.mivorio.dev717264.app887919.Audio460810.PlaylistManager.action.LOAD";
	
	/*
	 * Used for requesting the expansion of the loaded playlist. 
	 */
	private static final String ACTION_EXPAND = 
		"com.mivorio.dev717264.app887919.Audio460810.PlaylistManager.action.EXPAND";
			
	/*
	 * Used for saving a playlist to a file. 
	 */
	private static final String ACTION_SAVE = 
		"com.mivorio.dev717264.app887919.Audio460810.PlaylistManager.action.SAVE";
	
	
	/**
	 * Acted on in onStartCommand rather than onHandleIntent, so it takes effect at once even while
	 * the worker thread is busy with another request.
	 */
	private static final String ACTION_CANCEL =
		"com.mivorio.dev717264.app887919.Audio460810.PlaylistManager.action.CANCEL";
	
	/**
	 * Carries EXTRA_FILENAME and EXTRA_PLAYLIST_ID, and is sent only after loadedPlaylist has been
	 * set.
	 */
	public final static String  BROADCAST_PLAYLIST_LOADED = 
		"com.mivorio.dev717264.app887919.Audio460810.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	/**
	 * Carries only EXTRA_PLAYLIST_ID, which is the id of the newly built playlist.
	 */
	public final static String  BROADCAST_PLAYLIST_EXPANDED = 
		"com.mivorio.dev717264.app887919.Audio460810.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Carries EXTRA_STATUS and EXTRA_FILENAME so receivers can tell a stale file from a missing or
	 * unreadable one.
	 */
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = 
		"com.mivorio.dev717264.app887919.Audio460810.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	public final static String  BROADCAST_PLAYLIST_SAVED = 
		"com.mivorio.dev717264.app887919.Audio460810.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * Always carries EXTRA_STATUS, taken from the status field at send time, and adds
	 * EXTRA_FILENAME and EXTRA_PLAYLIST_ID only when they are non-null.
	 */
	public final static String  BROADCAST_ERROR = 
		"com.mivorio.dev717264.app887919.Audio460810.PlaylistManager.broadcast.ERROR";

	/*
	 * Used to request the expansion of a playlist.
	 * Required Extras: 
	 *        EXTRA_FILES_RES_ID
	 *        EXTRA_TITLES_RES_ID
	 *        EXTRA_DESCRIPTIONS_RES_ID
	 *        EXTRA_TRACK_TYPES_RES_ID
	 *        EXTRA_FILENAME if saveAfterExpanded is true
	 * Optional Extras:
	 *        EXTRA_SAVE_AFTER_EXPANDING (default value is false)
	 */
	private static final String EXTRA_FILES_RES_ID =
		"com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		"com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/*
	 * Used to request the loading of a playlist.
	 * Required Extras: 
	 *        EXTRA_FILENAME
	 * Optional Extras: 
	 *        EXTRA_MAX_AGE_MILLISECS - default is 1000 * 60 * 60 * 24 (one day)
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Only expand requests read this. When it is true and EXTRA_FILENAME is not "", the expanded
	 * playlist is saved. A null filename with true still reaches savePlaylist, which then reports
	 * ERROR_SAVING.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/*
	 * Used to request the saving of a playlist.
	 * Required Extras: 
	 *        EXTRA_FILENAME
	 */
	private static final String EXTRA_FILENAME =
		"com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
	
	/*
	 * These hold a status used for communication with the user interface. 
	 */
	private static final String EXTRA_STATUS = 
		"com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
	
	/**
	 * In LOADED and EXPANDED broadcasts this is the new playlist's id. In ERROR broadcasts it is
	 * the id of the playlist being expanded.
	 */
	private static final String EXTRA_PLAYLIST_ID =
		"com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
	
	//Used for broadcasting the statuses
	private LocalBroadcastManager broadcaster;

	//Used for storing which process is running. 
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	//used for loading and saving if needed. 
	private volatile Playlist.PlaylistLoader loader;

	//used for expanding if needed. 
	private volatile Playlist.PlaylistExpander expander;	
	
	//To track if I was cancelled. 
	private volatile boolean cancelled;
	
	/*
	 * Helper method for the outside world. 
	 * Creates an intent that requests loading a playlist from file.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {
		
		Intent ldIntent = new Intent(ACTION_LOAD, null, context, Audio460810_PlaylistManager.class);
		ldIntent.putExtra(EXTRA_FILENAME, playlistFileName);
		// A max age of 0 makes loadPlaylist skip the age check, so a file of any age is accepted.
		// Without this extra, onHandleIntent would apply its one-day default.
		ldIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		
		return ldIntent;
	}
	
	
	//Default constructor. 
	public Audio460810_PlaylistManager() {
		// The name given to the super constructor is used for the worker thread that runs
		// onHandleIntent.
		super("Audio460810_PlaylistManager");
	}

	/**
	 * The new loader is stored in the field before loading so that onStartCommand and onDestroy
	 * can mark it CANCELLED from the main thread. The method returns a playlist only when the load
	 * neither failed nor was cancelled and the file is fresh enough. Otherwise it returns null,
	 * leaving status as STALE, NOT_FOUND or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {		
		
		Playlist newPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			
			try {
				// The current time is taken before load runs, so the age is measured from when the
				// request started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				// If the loader was cancelled without an exception, the status stays LOADING and
				// null is returned.
				if ((!loader.isCancelled()) && (!loader.hasFailed())) {
					// Example: a timestamp 3600000 ms before now with the default 86400000 gives
					// duration 3600000, so the file is FRESH. At 90000000 ms old it is STALE. A
					// timestamp later than now gives a negative duration, which is also STALE
					// unless maxAgeMilliseconds is 0 or less.
					long duration = now - loader.timestamp;
					if ((maxAgeMilliseconds <= 0) || ((duration >= 0) && (duration <= maxAgeMilliseconds))) {
						newPlaylist = loader.readPlaylist(this);
						//Report that I loaded a playlist from file. 
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent stores it
						// in loadedPlaylist and broadcasts.
						AudioService.onPlaylistLoaded(newPlaylist);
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
		
		return newPlaylist;
	}
	
	/**
	 * Reads the persisted status, not the field, so it reflects the last status written even after
	 * the service has stopped. A missing key gives UNKNOWN. The stored string must be a
	 * PlaylistStatus name for valueOf to succeed.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences playlistStatusFile = wrapper.getSharedPreferences(Audio460810_PlaylistManager.PREFS, Context.MODE_PRIVATE);
		if ((playlistStatusFile != null) && playlistStatusFile.contains(Audio460810_PlaylistManager.STATUS)) {
			savedStatus = PlaylistStatus.valueOf(playlistStatusFile.getString(Audio460810_PlaylistManager.STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return savedStatus;
	}
	
	/**
	 * Sets the process-wide playlist that later expand and save requests read.
	 */
	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Audio460810_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}	
	
	static Playlist getLoadedPlaylist() {
		
		return loadedPlaylist;
	}
	
	/**
	 * These checks use the persisted status. onDestroy does not reset it, so a status such as
	 * EXPANDING stays stored after the service stops mid-task.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		if (readStatus(wrapper) == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus savedStatus = readStatus(wrapper);
		
		if ((savedStatus == PlaylistStatus.LOADING) || (savedStatus == PlaylistStatus.EXPANDING)) {
			return true;
		}
		return false;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus savedStatus = readStatus(wrapper);
		if ((savedStatus == PlaylistStatus.SAVING) || (savedStatus == PlaylistStatus.EXPANDING)) {
			return true;
		}
		return false;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Must be set before any request is handled, because every broadcast helper uses it;
		// onCreate runs before onHandleIntent.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		
		// A loader is left alone while status is SAVING, so a save in progress is not marked
		// CANCELLED. An expander that is still pending or running is cancelled in every case.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isPending()) || (loader.isRunning()))) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		String filename;
		long maxAgeMilliseconds;
		Playlist playlist;
		Intent broadcastIntent;

		if (intent != null) {
			action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted first so that isLoadingOrExpanding reports true for the
				// whole load.
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms is 1000 * 60 * 60 * 24, one day. createLoadIntent overrides it with
				// 0.
				maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				// A null or "" filename ends the request with ERROR_LOADING and an ERROR
				// broadcast, and no NOT_LOADED broadcast is sent.
				if ((filename != null) && (!"".equals(filename))) {
					playlist = loadPlaylist(filename, maxAgeMilliseconds);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Any cancellation signal turns the result into CANCELLED_LOADING plus an ERROR
				// broadcast. The expander field may still hold one from an earlier expand in this
				// service instance, and if that expander was cancelled it counts here too.
				if ((!cancelled) && ((loader == null) || (!loader.isCancelled())) && ((expander == null) || (!expander.isCancelled()))) {
					if (playlist != null) {
						if (playlist != null) {
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							//Add a static loadedPlaylist with its attributes. 
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							// The broadcast goes out after loadedPlaylist is assigned, so
							// receivers calling getLoadedPlaylist get this playlist.
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						//Report that we failed to load a playlist. 
						broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why loading failed: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// loadedPlaylist is read once here, so the whole expansion works on this playlist
				// even if the static is replaced meanwhile.
				Playlist originalPlaylist = loadedPlaylist;
				String orignalPlaylistID;
				boolean saveAfterExpanding;
				String saveToFilename;
				int filesResId;
				int titlesResId;
				int descriptionsResId;
				int trackTypesResId;
				Resources res;
				if (originalPlaylist != null) {
					orignalPlaylistID = originalPlaylist.id;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					saveToFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Example: flag true with filename "a.pls" saves the result. Flag true with ""
					// does not save, and neither does flag false.
					if (("".equals(saveToFilename)) || (!intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))) {
						saveAfterExpanding = false;
					} else {
						saveAfterExpanding = true;
					}
					//make sure we weren't cancelled while waiting for the resource. 
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						playlist = null;
						return;
					} else if ((res = getResources()) != null) {

						// The expander is stored in the field before expanding so a cancel from
						// onStartCommand or onDestroy can reach it during expand.
						expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
						if (expander != null) {
							// The four resource arrays are passed to expand in the order files,
							// titles, descriptions, track types.
							String files[] = res.getStringArray(filesResId);
							String titles[] = res.getStringArray(titlesResId);
							String description[] = res.getStringArray(descriptionsResId);
							String trackTypes[] = res.getStringArray(trackTypesResId);

							// The expander is built with only the id and name, so the remaining
							// metadata is copied over from the original.
							expander.description = originalPlaylist.description;
							expander.imageUrl = originalPlaylist.imageUrl;
							expander.author = originalPlaylist.author;
							expander.link = originalPlaylist.link;
							
							playlist = expander.expand(files, titles, description, trackTypes).build();
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}

					//Check if I was stopped while expanding the list.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, orignalPlaylistID);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the original playlist, not the expanded one stored
						// below.
						AudioService.onPlaylistExpanded(originalPlaylist);
						if (playlist != null) {
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							//Add a static loadedPlaylist with its attributes. 
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
										
						// If required save to disk.
						if (saveAfterExpanding) {
							// The save runs on the same worker thread after the EXPANDED
							// broadcast, so status moves on to SAVING and then SAVED or
							// ERROR_SAVING.
							savePlaylist(playlist, saveToFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, orignalPlaylistID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// With no loaded playlist there is no id to report, so the ERROR broadcast
					// carries only the status.
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);				
				// Saves whatever the static loadedPlaylist holds. A null playlist or filename ends
				// with ERROR_SAVING in savePlaylist.
				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;
		
		if (intent != null) {
			action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				
				// This runs on the main thread while onHandleIntent may be running on the worker.
				// The volatile flag and the loader and expander states are how the running request
				// learns it was cancelled.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				
				// stopSelf leads to onDestroy, which repeats the loader and expander cancellation.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Rejects a null playlist and a null or "" filename before creating a loader.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader field with one built around the playlist. Because status is SAVING,
		// onDestroy will not mark this loader CANCELLED.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				
				loader.save(this, filename);
				// SAVED is set before the broadcast, so the status stored in preferences already
				// shows the save as done when receivers run.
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
	 * The field feeds EXTRA_STATUS in broadcasts. The preferences copy serves readStatus and the
	 * static helpers.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);	
	}

	private void saveStatus(String statusName, PlaylistStatus status) {
		SharedPreferences playlistStatusFile = getSharedPreferences(Audio460810_PlaylistManager.PREFS, Context.MODE_PRIVATE);
		if (playlistStatusFile != null) {
			SharedPreferences.Editor editor = playlistStatusFile.edit();
			if (editor != null) {
				editor.putString(statusName, status.name());
				// commit writes synchronously, so a readStatus call made right after setStatus
				// returns sees the new value.
				editor.commit();
			}
		}
	}

	
	/**
	 * EXTRA_STATUS comes from the current status field, so every caller sets the status before
	 * calling this.
	 */
	private void broadcastError(String filename, String originalPlaylistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (originalPlaylistID != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, originalPlaylistID);
		}
		broadcaster.sendBroadcast(broadcastIntent);		
	}
}
