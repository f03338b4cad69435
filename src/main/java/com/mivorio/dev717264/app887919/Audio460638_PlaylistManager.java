/*
 * Loads a playlist file, builds an expanded playlist from resource string arrays, and saves
 * playlists, reporting each outcome as an app-local broadcast. Queued intents run one at a time on
 * the IntentService worker thread. A cancel request is instead handled on the main thread in
 * onStartCommand, which flags the shared loader and expander. The latest loaded or expanded
 * playlist lives in a static field, so expand and save act on whatever an earlier load, expand or
 * setCurrentPlaylist left there. Every status change goes through setStatus, which also stores the
 * status in private SharedPreferences so other components can query it through readStatus and the
 * is-helpers.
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

public class Audio460638_PlaylistManager extends IntentService {

	/**
	 * Names the private SharedPreferences file that holds the status, and is also the base of
	 * getActionPrefix.
	 */
	private static final String PREFERENCES_NAME = "com.mivorio.dev717264.app887919.Audio460638.PlaylistManager";
	private static final String BROADCAST_ACTION_PREFIX = "com.mivorio.dev717264.app887919.Audio460638.PlaylistManager.broadcast.";
	private static final String ACTION_PREFIX = "com.mivorio.dev717264.app887919.Audio460638.PlaylistManager.action.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev717264.app887919.PlaylistManager.extra.";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * Maximum age for a loaded file; onHandleIntent uses 86400000 ms (24 hours) when the extra is
	 * absent.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	private static final String KEY_STATUS = "STATUS";
	
	/**
	 * These four are volatile because the main thread writes them in onStartCommand or onDestroy
	 * while the worker thread reads them during a load or expand.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives each service instance and is shared with callers of
	 * getCurrentPlaylist for as long as the process lives.
	 */
	private static Playlist currentPlaylist;
	
	public Audio460638_PlaylistManager() {
		super("Audio460638_PlaylistManager");
	}
	
	@Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
            	if (loader != null)
            		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	if (expander != null)
            		expander.cancel();
                // Stopping the service also runs onDestroy, which cancels any pending or running
                // loader and expander.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, but no branch of onHandleIntent matches
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
	
	@Override
	public void onDestroy() {
    	// A save in progress is allowed to complete; loading and expanding are cancelled.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning())
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		// Unlike the loader, the expander is cancelled even while a save is under way.
		if (expander != null) {
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		}
        super.onDestroy();
    }


	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null)
			return;
		
		final String action = intent.getAction();
		
	    if (ACTION_LOAD.equals(action)) {
	    	
	    	setStatus(PlaylistStatus.LOADING);
	    	
	    	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	    	// createLoadIntent puts 0 here, and 0 turns off the age check in loadPlaylist.
	    	final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
	    	
	    	// A missing or empty filename fails before any loader is created.
	    	if (filename == null || "".equals(filename)) {
	    		setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
	    	}
	    	
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);

			// loadPlaylist can return normally after a cancel, so cancellation is tested here. An
			// expander left cancelled by an earlier expand also counts.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
	    		setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// A null result covers the not-found, stale, failed and cancelled-inside-load cases.
			// The status name in the broadcast tells receivers which one happened.
			if (playlist == null) {
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}
			
			if (playlist != null) {
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The playlist is stored before the broadcast is sent, so receivers calling
				// getCurrentPlaylist see it.
				currentPlaylist = playlist;
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
	    }
	    else if (ACTION_EXPAND.equals(action)) {
	        
	    	setStatus(PlaylistStatus.EXPANDING);

	    	// Expanding needs a playlist already held in the static field.
	    	final Playlist unexpanded = currentPlaylist;

	    	if (unexpanded == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
	    	}
	    	
	    	Playlist playlist = null;
	    	final String playlistId = unexpanded.id;

	    	// All four ids must be supplied, because id 0 makes Resources.getStringArray throw
	    	// NotFoundException.
	    	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	    	// Only an empty string disables saving. A missing filename gives null, which passes
	    	// this test, so savePlaylist later rejects it with ERROR_SAVING.
	    	final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

	        if (cancelled) {
	        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        	broadcastError(null, unexpanded.id);
	        	playlist = null;
	        	return;
	        }
	        else if (unexpanded != null) {
	        	final Resources resources = getResources();
	        	if (resources != null) {
	        		// The expander starts from the current playlist's id and name, then gets a
	        		// copy of its author, description, image and link.
	        		expander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.name);
	        		if (expander != null) {
			        	final String[] files = resources.getStringArray(filesResId);
			        	final String[] titles = resources.getStringArray(titlesResId);
			        	final String[] descriptions = resources.getStringArray(descriptionsResId);
			        	final String[] trackTypes = resources.getStringArray(trackTypesResId);
			    		expander.author = unexpanded.author;
			    		expander.description = unexpanded.description;
			    		expander.imageUrl = unexpanded.imageUrl;
			    		expander.link = unexpanded.link;
				    	playlist = expander.expand(files, titles, descriptions, trackTypes).build();
	        		}
	        	}
	        }
	    	
			// Catches a cancel issued from onStartCommand or onDestroy while expand was running.
			if (expander != null && expander.isCancelled()) {
	    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			if (playlist != null) {
				final Intent broadcastIntent = new Intent();
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the unexpanded playlist, before currentPlaylist is
				// replaced.
				AudioService.onPlaylistExpanded(unexpanded);
				if (playlist != null) {
					broadcastIntent.setAction(BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				// The save runs after the expanded broadcast, and its SAVING/SAVED status
				// overwrites EXPANDED.
				if (saveAfterExpanding) {
			    	savePlaylist(playlist, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
	    }
	    else if (ACTION_SAVE.equals(action)) {
	    	setStatus(PlaylistStatus.SAVING);
	    	// A null currentPlaylist or a missing filename makes savePlaylist report ERROR_SAVING.
	    	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
	    }
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio460638_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// An age of 0 means the file is accepted however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				Playlist playlist = null;
				// The time is read before the load, so the load's own duration is not counted in
				// the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long timeSince = now - loader.timestamp;
					// Example with maxAgeMillis 86400000: a timestamp 90000000 ms before now gives
					// timeSince 90000000, which is over the limit, so the status becomes STALE and
					// null is returned without reading. A timestamp later than now gives a
					// negative timeSince and is also stale.
					if (maxAgeMillis > 0 && (timeSince < 0L || timeSince > maxAgeMillis)) { 
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
				return playlist;
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// This replaces the shared loader field. Because the status is SAVING, onDestroy will not
		// cancel this loader.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;
		
    	try {
    		loader.save(this, filename);
    		setStatus(PlaylistStatus.SAVED);
    		broadcastSaved(filename);
    	} catch (IOException e) {
    		e.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	} 
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_PREFIX + "ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status name so receivers can tell why the operation failed.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Keeps the field, which onDestroy and the broadcasts read, in step with the stored copy that
	 * other components read.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(KEY_STATUS, status);
	}
	
	///////////////////////////////////
	// Writing, reading, storage, etc.
	///////////////////////////////////
	
	private void writeStatus(String key, PlaylistStatus status) {
		final SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences == null)
			return;
		SharedPreferences.Editor editor = preferences.edit();

	    if (editor == null)
	    	return;
	    
	    editor.putString(key, status.name());
	    // commit writes synchronously on the worker thread, so readStatus sees the new value as
	    // soon as this returns.
	    editor.commit();
	}
	
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(KEY_STATUS))
			status = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	/**
	 * These helpers read the stored status rather than the instance field, so they work without a
	 * reference to the running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Built from PREFERENCES_NAME, not ACTION_PREFIX: the result is the preferences file name
	 * followed by a dot.
	 */
	public static String getActionPrefix() {
		return PREFERENCES_NAME + ".";
	}
	
	/**
	 * Lets other code set the playlist that later expand and save intents work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
}
