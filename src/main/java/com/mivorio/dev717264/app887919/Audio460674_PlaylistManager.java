/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step goes through setStatus, which updates
 * the volatile field and commits the status to shared preferences, so the static status queries
 * can read progress from any context without a service instance. LOAD stores its result in the
 * static currentPlaylist, and EXPAND and SAVE act on that value, so a load must succeed before
 * either does useful work. A CANCEL intent is caught in onStartCommand on the main thread and
 * flags the loader, the expander and the cancelled field, which the worker checks between steps.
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

public class Audio460674_PlaylistManager extends IntentService {
	/**
	 * All action and broadcast names start with this prefix, which getActionPrefix returns; the
	 * extra keys use a different prefix without the Audio460674 segment.
	 */
	private static final String ACTION_BASE = "com.mivorio.dev717264.app887919.Audio460674.PlaylistManager."; 

	public static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

	public static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String BROADCAST_BASE = "com.mivorio.dev717264.app887919.Audio460674.PlaylistManager.broadcast.";
	public static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";

	public static final String PREFS_NAME = "com.mivorio.dev717264.app887919.Audio460674.PlaylistManager";
	public static final String PREF_STATUS = "STATUS";
	
	//constants
	private static final long MILLISECS_IN_DAY = 1000L * 60 * 60 * 24;
	
	//volatile
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent in onStartCommand and checked by the worker after loading and before
	 * expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in fields so onStartCommand and onDestroy, running on the main thread, can cancel work
	 * in progress on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	//helpers
	private LocalBroadcastManager broadcastManager;

	/**
	 * hold the currently  loaded playlist
	 */
	private static Playlist currentPlaylist;
	
	//constructor
	public Audio460674_PlaylistManager() {
		super("Audio460674_PlaylistManager");
	}

	/**
	 * Intent used to kick off loading of a playlist
	 * @param context 
	 * @param assetsFilename filename of the playlist to load
	 * @return intent
	 */
	static Intent createLoadIntent(Context context, String assetsFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio460674_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, assetsFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);//never treated as stale
        return intent;
    }
	
	/**
	 * Load the playlist
	 * @param filename filename of the playlist
	 * @param maxAgeMilliSecs treat the playlist as stale if older than this (0 = never stale)
	 */
	private Playlist loadPlaylist(String filename, final long maxAgeMilliSecs) {		
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (loader==null) 
			return playlist;

        try {
            // Taken before reading, so the time spent loading does not count toward the measured
            // age.
            final long now = System.currentTimeMillis();
        	loader.load(this, filename);
            // A cancelled read returns null without changing the status, so it stays LOADING.
            // The caller's cancel check then decides what is broadcast.
            if (loader.hasFailed())
            	setStatus(PlaylistStatus.ERROR_LOADING);
            if (loader.isCancelled() || loader.hasFailed()) 
            	return playlist;

        	final long age = now - loader.timestamp; 
        	// A timestamp in the future (negative age) also counts as stale. For example, with a
        	// one-day limit a file stamped 90,000,000 ms before now has an age above 86,400,000,
        	// so it becomes STALE and null is returned without reading the playlist. A limit of 0
        	// or less skips the check.
        	if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
        		setStatus(PlaylistStatus.STALE);
        		return playlist;
        	}
            
    		// The playlist is read only after the age check passes, and AudioService gets it
    		// before the caller broadcasts the result.
    		playlist = loader.readPlaylist(this);
    		setStatus(PlaylistStatus.FRESH);
    		
    		//share the loaded Playlist with AudioService
    		AudioService.onPlaylistLoaded(playlist);
    		
        	return playlist;
        	
		} catch (FileNotFoundException e) {
			// FileNotFoundException is caught ahead of its superclass IOException, so a missing
			// file reports NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
        return playlist;
	}
		
	/**
	 * Read status from SharedPrefs
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// UNKNOWN is returned when no status has been stored yet.
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
    	final SharedPreferences prefs = contextWrapper.
    		getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	// The status is stored by name, so valueOf maps it back; a stored string that matches no
    	// constant makes valueOf throw IllegalArgumentException.
    	if (prefs!=null && prefs.contains(PREF_STATUS))
    	    retVal = PlaylistStatus.valueOf(
    	    	prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    	return retVal;
	}
	
	/**
	 * @return prefix shared by the actions and broadcasts of the service
	 */
	public static String getActionPrefix() {
		return ACTION_BASE;
	}
	
	/**
	 * 
	 * @param playlist set the currently loaded playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Save the playlist to a file
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist (for example a SAVE before any successful load) or a missing filename
		// fails at once with ERROR_SAVING; broadcastError leaves out a null filename.
		if (playlist==null || filename==null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// SAVING is set before writing so isSavingOrExpanding reports it, and onDestroy leaves the
		// loader alone until the save finishes.
		setStatus(PlaylistStatus.SAVING);
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (loader==null) 
			return;

        try {
        	loader.save(this, filename);            
    		setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            
        } catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Every status change is committed synchronously to shared preferences, so readStatus in other
	 * components sees it as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		saveStatusPref(PREF_STATUS, status);

	}
	
	/**
	 * Send the Playlist Saved Broadcast
	 */
	private void broadcastPlaylistSaved(final String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

	/**
	 * Save status code to SharedPrefs
	 */
	private void saveStatusPref(String key, PlaylistStatus value) {
    	final SharedPreferences prefs = this.
    		getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (prefs==null) 
    		return;
    	
    	final SharedPreferences.Editor editor = prefs.edit();
    	if (editor==null) 
    		return;
    	
        editor.putString(key, value.name());
        editor.commit();
    }

	/**
	 * The status name is read at send time, so callers set the error status before calling this.
	 */
	private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName!=null)
        	intent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId!=null)
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

	/**
	 * @return get the playlist - its contents may still be in the process 
	 * of being expanded
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * @return true if playlist is being expanded
	 */
	static boolean isExpanding(ContextWrapper context) {
		// These queries read the last committed status from shared preferences, not the field, so
		// they work without a running service instance.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return true if playlist is being loaded or expanded
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * @return true if playlist is being saved or expanded
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status ==  PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// All broadcast helpers use this manager; IntentService calls onHandleIntent only after
		// onCreate, so the manager is set by then.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left running so the file write is not cut short; a pending or
		// running load is marked cancelled, and a pending or running expansion is cancelled.
		if (status != PlaylistStatus.SAVING
			&& loader != null
			&& (loader.isRunning() || loader.isPending())) 
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		if (expander!=null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}

	/**
	 * onHandleIntent runs on the worker thread of the IntentService, off the UI thread,
	 * so that slow loading/saving/expanding of playlists does not 
	 * make the app seem unresponsive
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent==null) 
			return;

		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing max-age extra falls back to one day; createLoadIntent passes 0, which
			// turns the age check off.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_IN_DAY);
			
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;				
			}
						
			final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			
			// Cancellation is checked before the null result, so a cancelled load reports
			// CANCELLED_LOADING through an error broadcast rather than PLAYLIST_NOT_LOADED, even
			// though loadPlaylist returned null.
			if (cancelled || ((loader!=null && loader.isCancelled())
				|| (expander!=null && expander.isCancelled()))) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// status holds whatever loadPlaylist set, such as STALE, NOT_FOUND or ERROR_LOADING,
			// and receivers get it as the status extra.
			if (playlist == null) {

				Intent broadcastIntent = new Intent();
		        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		        broadcastManager.sendBroadcast(broadcastIntent);
		        return;
			}
			
	        if (playlist != null) {
		        Intent broadcastIntent = new Intent();
		        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        //set the loaded playlist - so it can be saved and expanded!
		        setCurrentPlaylist(playlist);
		        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		        broadcastManager.sendBroadcast(broadcastIntent);
	        }
		} else
		if (ACTION_EXPAND.equals(action)) {
			// EXPANDING is persisted first so isExpanding and isLoadingOrExpanding report it while
			// the arrays are read and expanded.
			setStatus(PlaylistStatus.EXPANDING);
			
			// Expansion works on the playlist from the last successful load or expansion; without
			// one it fails with ERROR_EXPANDING.
			final Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			final String playlistId = playlist.id;

			// Each id names a string array of track files, titles, descriptions or track types,
			// which are passed to expand in that order.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);			
	        // A null filename still passes this test, because only the empty string is excluded,
	        // so a save requested without a filename reaches savePlaylist and ends as
	        // ERROR_SAVING.
	        final boolean save = !"".equals(filename)
				&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	        
	        Playlist expandedPlaylist = null;
			// A cancel that has already arrived stops the expansion before any resources are read.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
				
			} else if (playlist != null) {
		        //load arrays of playlist data from resources
				final Resources resources = getResources();
				if (resources!=null) {
										
					this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					
					if (expander!=null) {
						final String[] files = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsId);
						final String[] trackTypes = resources.getStringArray(trackTypesResId);

						// Copying these fields from the loaded playlist keeps them on the expanded
						// one, which expand builds from the new track arrays.
						expander.link = playlist.link;
						expander.extras = playlist.extras;
						expander.details = playlist.details;
						expander.options = playlist.options;
						expandedPlaylist = expander.expand(
    						files, 
    						titles,
    						descriptions,
    						trackTypes
    					).build();
					}
				}
			}
			
			// Checked after expand returns, so a cancel that arrives mid-expansion discards the
			// result, even one that has already been built.
			if (expander!=null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
	        // On success currentPlaylist is replaced before the broadcast, so receivers that call
	        // getCurrentPlaylist get the expanded list.
	        if (expandedPlaylist != null) {
    			//share the playlist with AudioService
	        	setStatus(PlaylistStatus.EXPANDED);
        		AudioService.onPlaylistExpanded(playlist);

    	        if (expandedPlaylist != null) {
        	        Intent broadcastIntent = new Intent();
        	        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        	        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	        setCurrentPlaylist(expandedPlaylist);//playlist has been expanded
        	        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, 
        	        	expandedPlaylist.id);
        	        broadcastManager.sendBroadcast(broadcastIntent);
    	        }
            
	        } else {
	        	setStatus(PlaylistStatus.ERROR_EXPANDING);
	        	broadcastError(null, playlistId);
	        	return;
	        }
	
	        // Saving runs after the EXPANDED broadcast and moves the status on to SAVING and then
	        // SAVED or ERROR_SAVING, so the final persisted status is no longer EXPANDED.
	        if (save) 
	        	savePlaylist(expandedPlaylist, filename);
	        
		} else if (ACTION_SAVE.equals(action)) {
			// SAVE writes whatever currentPlaylist holds at this point, expanded or not.
			setStatus(PlaylistStatus.SAVING);
	        savePlaylist(getCurrentPlaylist(), intent.
	        	getStringExtra(EXTRA_FILENAME));
	        return;
		}		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    // onStartCommand runs on the main thread as each intent arrives, before the intent is
	    // queued, so a cancel takes effect while the worker is still busy; the cancel intent is
	    // still queued afterwards but matches no branch in onHandleIntent.
	    if (intent!=null && ACTION_CANCEL.equals(intent.getAction())) {
    		cancelled = true;
    		if (loader!=null)
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		if (expander!=null)
    			expander.cancel();
    		stopSelf();	    	
	    }
		return super.onStartCommand(intent, flags, startId);
	}
}
