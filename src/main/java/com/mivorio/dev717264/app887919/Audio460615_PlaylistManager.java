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
 * An {@link IntentService} subclass for handling playlist loading, expanding and saving
 * requests in a background thread. Actions to be taken are communicated by means
 * of an {@link Intent}.
 * <p>
 * Messages notifying UI components of state changes are
 * broadcast via a {@link LocalBroadcastManager}.
 */


public class Audio460615_PlaylistManager extends IntentService {

	static final String BROADCAST_ACTION_PREFIX = "com.mivorio.dev717264.app887919.Audio460615.PlaylistManager.broadcast.";

	// ACTION_LOAD (from file)
	// ACTION_EXPAND (from resource arrays)
	// ACTION_SAVE (to file)
	public static final String PREFIX = "com.mivorio.dev717264.app887919.";
	public static final String ACTION_LOAD_PLAYLIST = PREFIX + "Audio460615.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST = PREFIX + "Audio460615.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST = PREFIX + "Audio460615.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = PREFIX + "Audio460615.PlaylistManager.action.CANCEL";

	// Helper Broadcast Action names - these define the text that is passed via
	// the broadcaster.
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

	// Extended data keys
	public static final String EXTRA_FILENAME = PREFIX + "PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = PREFIX + "PlaylistManager.extra.STATUS";
	public static final String EXTRA_TITLE_FILE_RES_ID = PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTION_FILE_RES_ID = PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILES_FILE_RES_ID = PREFIX + "PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TRACK_TYPE_FILE_RES_ID = PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Hold a reference to a local broadcastManager.
	private LocalBroadcastManager broadcaster;

	// Hold a reference to the last-loaded or expanded Playlist, to
	// enable this to be quickly accessed later without the need to reload.
	private static Playlist lastPlaylist;

	/**
	 * Replaced on the worker thread while onStartCommand and onDestroy read them on the main
	 * thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread, so
	 * it must be volatile.
	 */
	private volatile boolean cancelled;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	
	public Audio460615_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio460615_PlaylistManager");		
	}
	
	/**
	 * This is the leading part shared by both the ACTION_ and BROADCAST_ names.
	 */
	public static String getActionPrefix() {
		return PREFIX + "Audio460615.PlaylistManager.";
	}

	
	/**
	 * Creates an intent that starts this service to load the playlist from the given file.
	 * If the service is already performing a task this action will be queued.
	 * 
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio460615_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// No maximum age
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}


	/**
	 * Loads a playlist from the given file. Returns null if the playlist could not be loaded
	 * or if it is older than maxAge (when maxAge is positive).
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {

		loader = new Playlist.PlaylistLoader();
		Playlist pl = null;

		if (loader != null){

			try {

				long startTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					// Cancelled or failed: no playlist is returned
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else {
					long lastModifiedTime = loader.timestamp;			// use last modified date as indicator to determine if content is still okay.
					long age = startTime - lastModifiedTime;
					// A negative age means the file's modified time is after the start time.
					// Example: with maxAge 86,400,000 and a file modified 90,000,000 ms before
					// start, the status becomes STALE and null is returned.
					if (maxAge > 0 && (age < 0 || age > maxAge)){
						setStatus(PlaylistStatus.STALE);
					}
					else {
						pl = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// Set the loaded playlist as the currently-active one 
						AudioService.onPlaylistLoaded(pl);
					}
				}
			}			
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		
		}

		return pl;
	}

	/**
	 * Utility function to return the value of the current status of the Import/Expansion
	 * mechanism, by reading the value stored in the preferences.
	 * 
	 * @param contextWrapper - either an activity or the service itself, if
	 * the method is to be used in an Activity or service respectively.
	 */

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This must be the same preference file and "STATUS" key that saveStatusPref writes.
		SharedPreferences p = contextWrapper.getSharedPreferences("com.mivorio.dev717264.app887919.Audio460615.PlaylistManager", MODE_PRIVATE);

		if (p != null) {
			if (p.contains("STATUS")) {
				String statusString = p.getString("STATUS", status.name());
				// The stored string must be the name of a PlaylistStatus constant, or valueOf
				// throws.
				status = PlaylistStatus.valueOf(statusString);
			}
		}
		return status;
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref("STATUS", status);
	}
	
	// Non-static version used by the service
	private void saveStatusPref(String key, PlaylistStatus status) {
		SharedPreferences p = getSharedPreferences("com.mivorio.dev717264.app887919.Audio460615.PlaylistManager", MODE_PRIVATE);
		if (p != null) {
			SharedPreferences.Editor editor = p.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so a readStatus() right after setStatus() sees
				// the new value.
				editor.commit();
			}
		}
	}

	
	private void savePlaylist(Playlist playlist, String filename) {

		// A null playlist or a null or empty filename skips the save and falls through to
		// ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader is replaced by one wrapping the playlist. onDestroy leaves it alone while
			// the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// Broadcast this intent to locally-registered receivers in this and other
				// activities.
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached on invalid arguments or after an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// status must be set before calling this, since receivers read it to see which step
		// failed.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	
	// Broadcast this intent to locally-registered receivers in this (and other)
	// activities. Add the playlist file name as a value pair
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	static void setLastPlaylist(Playlist pl) {
		lastPlaylist = pl;
	}

	/**
	 * Helper method to let UI elements know that the Playlist Loader is busy.
	 * Also returns true if the playlist is being expanded.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		status = readStatus(cw);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING ;
	}

	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		status = readStatus(cw);
		// EXPANDING also counts as saving, because an expand request ends in a save when
		// EXTRA_SAVE_AFTER_EXPANDING is set.
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return 	status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, since every broadcast goes through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is never cancelled on destroy; only a running or finishing loader is
		// marked CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()){
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}


	/**
	 * Process each request in a separate background thread (other than immediate
	 * cancellations, which are handled on the calling thread in onStartCommand()).
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			long maxAge = 0;

			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// 1000 * 24 * 3600 = 86,400,000 ms, one day. It applies only when the intent has
				// no max-age extra. createLoadIntent always puts 0, which turns the age check off.
				final long maxAgeDefault = 1000 * 24 * 3600;
				maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeDefault);


				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					// Last param is the playlist ID - make n/a
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAge);

					// This is checked after the load returns, because a cancel can arrive from the
					// main thread at any time during it.
					if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())
					) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {

						if (playlist != null) {
							// Broadcast this intent to locally-registered receivers in this and other
							// activities.
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set only on success, so a failed load leaves the previous
								// playlist in place for expand and save.
								lastPlaylist = playlist;

								// Add the additional values
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);


								broadcaster.sendBroadcast(broadcastIntent);
							}
						}
						else {
							// Broadcast this intent to locally-registered receivers in this and other
							// activities.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
							// apart.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);			
							broadcaster.sendBroadcast(broadcastIntent);	
						}					
					}
				}

			} 
			/*
			 * Expand the last-loaded playlist. Resource IDs (for the various arrays)
			 * are passed in the intent.
			 */
			else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Get a handle to the current playlist
				Playlist playlist = null;
				// Expansion always starts from the last loaded playlist. If there is none,
				// ERROR_EXPANDING is broadcast with no ID.
				Playlist workingPlaylist = lastPlaylist;
				String playlistID = null;
				
				if (workingPlaylist != null) {
					playlistID = workingPlaylist.id;						
							
					// A missing extra gives 0, which getStringArray rejects. All four IDs must
					// name string-array resources.
					final int filesResID = intent.getIntExtra(EXTRA_FILES_FILE_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(EXTRA_TITLE_FILE_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTION_FILE_RES_ID, 0);
					final int typesResID = intent.getIntExtra(EXTRA_TRACK_TYPE_FILE_RES_ID, 0);
					// filename to be used for the SAVE operation
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					
					Boolean saveAfterExpanding = false;
					
					// Compare with non-empty value for the filename retrieved from the Intent.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Last param is the playlist ID - make n/a
						broadcastError(null, playlistID);
						return;
					}
					else {
						if (workingPlaylist != null) {
						 	Resources r = getResources();
						 	if (r != null) {
						 		expander = new Playlist.PlaylistExpander(workingPlaylist.id, workingPlaylist.name);
						 		if (expander != null) {
						 			String[] audioFiles = r.getStringArray(filesResID);
						 			String[] titles = r.getStringArray(titlesResID);
						 			String[] descriptions = r.getStringArray(descriptionsResID);
						 			String[] trackTypes = r.getStringArray(typesResID);
						 			
									// The header fields are copied so the expanded playlist keeps
									// the loaded playlist's metadata.
									expander.title = workingPlaylist.title;
									expander.author = workingPlaylist.author;
									expander.description = workingPlaylist.description;
									expander.imageUrl = workingPlaylist.imageUrl;
									
						 			playlist = expander.expand(audioFiles, titles, descriptions, trackTypes).build();
						 		}
						 	}
						}
					}
					
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);						
					}
					else {

						if (playlist != null) {

							setStatus(PlaylistStatus.EXPANDED);
							// AudioService gets the working playlist, before lastPlaylist is
							// replaced by the expanded one.
							AudioService.onPlaylistExpanded(workingPlaylist);
							
							if (playlist != null) {

								// Broadcast this intent to locally-registered receivers in this and other
								// activities.
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								lastPlaylist = playlist;
								
								// Add the additional values
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);


								// EXPANDED is sent before any save, so receivers see EXPANDED
								// first and then SAVED or ERROR.
								broadcaster.sendBroadcast(broadcastIntent);
								// Broadcast this first, then go on to save if it can be saved
							}


							if (saveAfterExpanding) {
								// Notifies the caller when it is complete via the local broadcaster.
								savePlaylist(playlist, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);							
							broadcastError(null, playlistID);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);							
					
					// Last param is the playlist ID - substitute null for it
					broadcastError(null, null);
				}
			} 
			else if (ACTION_SAVE_PLAYLIST.equals(action)) { 
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				
			}
		}
	}
	
	/**
	 * Cancel requests are handled here immediately instead of being queued
	 * behind the other requests.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// A cancel acts here, at once, rather than waiting in the queue. The intent still goes
			// to super.onStartCommand, but onHandleIntent has no branch for it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				} 				
				// With no start ID, the service stops whatever is queued. onDestroy then cancels a
				// loader or expander that is still running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
