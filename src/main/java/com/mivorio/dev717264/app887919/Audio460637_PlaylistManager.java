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
 * Runs each intent one at a time on a worker thread. Status is saved to shared preferences so the
 * static queries can read it without the instance. A CANCEL intent is acted on in
 * onStartCommand(), because onHandleIntent() would queue it behind the work it has to stop.
 */
public class Audio460637_PlaylistManager extends IntentService {
	
	// Extras
	private static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS"; 
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; 
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
	
	private static final String ACTION_LOAD = "com.mivorio.dev717264.app887919.Audio460637.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev717264.app887919.Audio460637.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev717264.app887919.Audio460637.PlaylistManager.action.EXPAND";
	
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev717264.app887919.Audio460637.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev717264.app887919.Audio460637.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev717264.app887919.Audio460637.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev717264.app887919.Audio460637.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev717264.app887919.Audio460637.PlaylistManager.broadcast.ERROR";
	
	private static final String PACKAGE_PREFIX = "com.mivorio.dev717264.app887919.Audio460637.";
	
	/** Maximum playlist age used when a load request does not give one (one day). */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives the service instance, which stops once its queue is empty.
	 */
	private static Playlist currentPlaylist = null;
	
	// Volatile so that a cancel request can reach them while work is in progress.
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	/** Creates a Playlist Manager */
	public Audio460637_PlaylistManager() {
		super("Audio460637_PlaylistManager");
	}

	/**
	 * Creates an intent that starts the service to load a playlist regardless of its age. 
	 * @param context Context
	 * @param playlistAssetFileName Playlist asset file name
	 * @return Intent to start the service with.
	 */
	static Intent createLoadIntent(Context context, String playlistAssetFileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio460637_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistAssetFileName);
		// A maximum age of zero disables the freshness check in loadPlaylist().
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Loads the specified playlist. 
	 * @param playlistFileName Playlist file name
	 * @param maxAgeMillisecs Maximum age of the playlist; zero or less for no limit
	 * @return Playlist instance. Null if one could not be loaded.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAgeMillisecs) {
		Playlist result = null;
		
		// Instantiate a new loader
		this.loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Age is measured from just before the read, so time spent reading does not count.
				long millisecsBeforeLoad = System.currentTimeMillis();
				
				// Load the playlist object.
				this.loader.load(this, playlistFileName);
				
				// Stop here if loading was cancelled or failed
				if (loader.isCancelled() || loader.hasFailed()) {
					// Returns null; a cancel leaves the status for the caller to report.
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return result;
				}
				
				// Example: with a timestamp of 1,000 and a load starting at 90,000, the age is
				// 89,000 ms, which is fresh under the one-day default. A negative age (timestamp
				// in the future) counts as stale unless the maximum age is zero or less.
				long playlistAgeMillisecs = millisecsBeforeLoad - loader.timestamp;
				
				// Make sure this is still a fresh playlist
				if (maxAgeMillisecs <= 0 || (playlistAgeMillisecs >= 0 && playlistAgeMillisecs <= maxAgeMillisecs)) {
					// Create object from just loaded playlist file
					result = this.loader.readPlaylist(this);
					
					setStatus(PlaylistStatus.FRESH);
					
					// Send it to Audio Service
					AudioService.onPlaylistLoaded(result);
										
				} else {
					// The result stays null, so the caller broadcasts NOT_LOADED with STALE as its
					// status.
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own status, distinct from read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Saves the specified playlist
	 * @param playlist The playlist
	 * @param playlistAssetFileName The file name to save it as
	 */
	private void savePlaylist(Playlist playlist, String playlistAssetFileName) {
		// A null playlist or a null or empty name falls through to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && playlistAssetFileName != null && !"".equals(playlistAssetFileName)) {
			
			// Set status
			setStatus(PlaylistStatus.SAVING);
			
			// Instantiate a new loader
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {					
					this.loader.save(this, playlistAssetFileName);
					
					// Set done status
					setStatus(PlaylistStatus.SAVED);
					
					// Notify completion
					broadcastPlaylistSaved(playlistAssetFileName);
					// Skips the error path below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// Set out status
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		// Notify not saved
		broadcastError(playlistAssetFileName, null);
	}

	/**
	 * Gets the most recently loaded or expanded playlist
	 * @return Playlist or null if none is currently loaded.
	 */
	static Playlist getCurrentPlaylist(){
		return Audio460637_PlaylistManager.currentPlaylist;
	}
	
	/**
	 * Sets the current playlist
	 * @param playlist The playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio460637_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Gets the most recently recorded playlist status
	 * @param context Context
	 * @return The result
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		// Must match the preferences name used in saveStatus().
		final String PREFERENCES_KEY = PACKAGE_PREFIX + "PlaylistManager";
		final String key = "STATUS";
		
		SharedPreferences preferences = 
				context.getSharedPreferences(PREFERENCES_KEY, 
							Context.MODE_PRIVATE);
		
		// A status that was never written reads as UNKNOWN. Enum.valueOf throws
		// IllegalArgumentException if the stored text is not a constant name.
		if (preferences != null && preferences.contains(key)) {
			result = PlaylistStatus.valueOf(PlaylistStatus.class, 
					preferences.getString(key, PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	/**
	 * Gets a value indicating whether the most recently started playlist is being expanded.
	 * @param context Context
	 * @return True if it is. False if not.
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted status, so it reflects the last write from any instance of this
		// service.
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Gets a value indicating whether a playlist is currently being loaded or expanded
	 * @param context Context
	 * @return True if it is. False if not.
	 */
	static boolean isLoading(ContextWrapper context) {
		// Expanding also counts as loading here.
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Gets a value indicating whether the most recently started playlist is being saved.
	 * @param context Context
	 * @return True if it is. False if not.
	 */
	static boolean isSaving(ContextWrapper context) {		
		// Expanding also counts as saving here.
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Gets the common prefix for all shared preferences, intents and extras.
	 * @return The prefix
	 */
	static public String getPackagePrefix() {
		// Yields "...Audio460637.PlaylistManager.". The ACTION_ and BROADCAST_ names start with
		// it; the EXTRA_ keys do not.
		return 	PACKAGE_PREFIX + "PlaylistManager" + ".";
	}
	
	/**
	 * Sets the specified status in the shared preferences and refreshes the instance variable.
	 * @param newStatus New status to set
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// Set before anything is broadcast, because broadcastError() puts this field in
		// EXTRA_STATUS.
		this.status = newStatus;
		saveStatus("STATUS", newStatus);
	}
	
	/**
	 * Broadcasts information about a successfully saved playlist.
	 */
	private void broadcastPlaylistSaved(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(broadcastIntent);		
	}
	
	/**
	 * Saves the specified value in the shared preferences.
	 * @param key Preferences key
	 * @param value Value to save
	 */
	private void saveStatus(String key, PlaylistStatus value) {
		final String PREFERENCES_KEY = PACKAGE_PREFIX + "PlaylistManager";
		
		SharedPreferences preferences = 
				getSharedPreferences(PREFERENCES_KEY, 
							Context.MODE_PRIVATE);
		
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit() writes synchronously. This runs on the worker thread, so the status is
				// stored before the next step starts.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts information about an error.
	 * @param fileName The file name
	 * @param playlistId The playlist id
	 */
	private void broadcastError(String fileName, String playlistId) {
		 Intent broadcastIntent = new Intent();
		 broadcastIntent.setAction(BROADCAST_ERROR);
		 broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		 // Carries the last status set, so callers set the status before calling.
		 broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		 if (fileName != null) {
			 broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		 }
		 if (playlistId != null) {
			 broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		 }
		 broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate() runs before any intent is handled, so the manager exists for every broadcast.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left to finish, so a write is not cut off when the service is
		// destroyed.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// Stored before the parameters are checked, so isLoading() reports true from the
				// start.
				setStatus(PlaylistStatus.LOADING);
				
				// Get the parameters
				final String playlistAssetFileName = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means one day. createLoadIntent() passes 0 for no limit.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				if (playlistAssetFileName == null || "".equals(playlistAssetFileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistAssetFileName, null);
					return;	
				}
								
				// Load new playlist object
				// (May be null)
				Playlist result = loadPlaylist(playlistAssetFileName, maxAgeMillisecs); 
				
				// Return here if we were cancelled while loading or expanding.
				if (cancelled || 
						(loader != null && loader.isCancelled()) || 
						(expander != null && expander.isCancelled())) {
					// Also covers a cancel that arrives from onStartCommand() while loadPlaylist()
					// is running.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistAssetFileName, null);
					return;
				}
				
				if (result != null) {
					
					if (result != null) {
						// Broadcast notice that we are done
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Set as current playlist
						currentPlaylist = result; 
						
						// Listeners get both the file name and the id of the loaded playlist.
						broadcastIntent.putExtra(EXTRA_FILENAME, playlistAssetFileName);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
						broadcastManager.sendBroadcast(broadcastIntent);
						
					}
				} else {
					// Broadcast error
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Here the status is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist().
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, playlistAssetFileName);
					broadcastManager.sendBroadcast(broadcastIntent);	
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist result = null;
				
				// Expands whatever playlist was last loaded or expanded. With none, it ends in
				// ERROR_EXPANDING.
				Playlist source = currentPlaylist;
				String playlistId = null;
				
				if (source != null) {
					playlistId = source.id;
					
					// A missing id reads as 0, which no resource has. getStringArray() throws
					// Resources.NotFoundException for it.
					final int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String playlistAssetFileName = intent.getStringExtra(EXTRA_FILENAME);
					// Saves only when the flag is set and the name is not empty. A null name
					// passes here, but savePlaylist() rejects it.
					final boolean saveResult = !"".equals(playlistAssetFileName) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);					
					
					// Skip expanding if we were already cancelled.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else {
						// Get resources
						final Resources resources = 
								source != null ? getResources() : null;

						if (resources != null) {
							// Create expander
							this.expander = new Playlist.PlaylistExpander(source.id, source.name);
									
							if (this.expander != null) {
								// Read string arrays
								final String[] files = resources.getStringArray(filesArrayId);
								final String[] titles = resources.getStringArray(titlesArrayId);
								final String[] descriptions = resources.getStringArray(descriptionsArrayId);
								final String[] trackTypes = resources.getStringArray(trackTypesArrayId);
								
								// Set meta-data of new playlist.
								this.expander.description = source.description;
								this.expander.copyright = source.copyright;
								this.expander.author = source.author;
								this.expander.imageUrl = source.imageUrl;
								
								// Do the expanding
								result = this.expander
										.expand(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					
					// Return here if we were cancelled while expanding.
					// Since detecting cancellation is done inside expand()	
					// this is necessary for all types of errors to be broadcast 
					// when we are not interrupted while executing this method.
					if (this.expander != null && this.expander.isCancelled()) { 
						// expand() detects cancellation itself, so the outcome is checked here
						// rather than caught.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					}
					
					if (result != null) {
						// Set before AudioService is told and before the broadcast.
						setStatus(PlaylistStatus.EXPANDED);
						
						// Send it to Audio Service
						AudioService.onPlaylistExpanded(source);
							
						// Broadcast notice that we are done
						if (result != null) {
							// Broadcast success
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Set as current playlist
							currentPlaylist = result;
							// Only the playlist id is broadcast; no file name is added here.
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// Save the playlist if specified
						if (saveResult) {
							// Saving moves the status on to SAVING, then SAVED or ERROR_SAVING,
							// replacing EXPANDED.
							savePlaylist(result, playlistAssetFileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, source.id);
					}
				} else {
					// There was no current playlist, so playlistId is still null and the broadcast
					// carries no id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				Playlist source = currentPlaylist;
				
				final String playlistAssetFileName = intent.getStringExtra(EXTRA_FILENAME);
				
				// Saves the current playlist. A null playlist or file name ends in ERROR_SAVING.
				savePlaylist(source, playlistAssetFileName);
			} else if ("com.mivorio.dev717264.app887919.Audio460637.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handle the special "cancel" action here 
		// so we're certain we can stop the service.
		if (intent != null && "com.mivorio.dev717264.app887919.Audio460637.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// This runs on the main thread while onHandleIntent() runs on the worker, which is why
			// these fields are volatile.
			cancelled = true;
			
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Destroying the service lets onDestroy() cancel any loader or expander still pending
			// or running.
			this.stopSelf();
		}
		
        // The CANCEL intent is still queued here, and onHandleIntent() ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
	

}
