/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome through local broadcasts. A load reads a playlist file and marks it stale when its
 * timestamp falls outside a maximum age; on success it publishes the result as the shared current
 * playlist. An expand combines that current playlist with entries from four string-array resources
 * and replaces it, optionally saving the result, while a save writes the current playlist to a
 * file. Each step records a PlaylistStatus both in a field and in shared preferences, so the
 * static helpers can report progress to other components. Cancel requests are acted on from
 * onStartCommand, reaching whichever loader or expander is active.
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
 * The intent action selects the work, extras carry filenames, resource ids and flags, and the
 * broadcast actions below report the result to listeners.
 */
public class Audio460669_PlaylistManager extends IntentService {

	/**
	 * The four action strings are matched in onHandleIntent, and CANCEL is also intercepted
	 * earlier in onStartCommand.
	 */
	private static final String PLAYLIST_MANAGER_ACTION_LOAD = "com.mivorio.dev717264.app887919.Audio460669.PlaylistManager.action.LOAD";
	private static final String PLAYLIST_MANAGER_ACTION_EXPAND = "com.mivorio.dev717264.app887919.Audio460669.PlaylistManager.action.EXPAND";
	private static final String PLAYLIST_MANAGER_ACTION_SAVE = "com.mivorio.dev717264.app887919.Audio460669.PlaylistManager.action.SAVE";
	private static final String PLAYLIST_MANAGER_ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460669.PlaylistManager.action.CANCEL";
	
	/**
	 * Name of the preferences file that holds the status; getPrefsPrefix builds a key prefix from
	 * it.
	 */
	private static final String PLAYLIST_MANAGER_SHARED_PREFS_NAME = "com.mivorio.dev717264.app887919.Audio460669.PlaylistManager";
	
	private static final String PLAYLIST_MANAGER_EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
	private static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
	private static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
	private static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * A value of zero or less turns off the age check in loadPlaylist; when the extra is absent a
	 * load uses 86400000 ms, which is 24 hours.
	 */
	private static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Read only when the filename extra is not the empty string.
	 */
	private static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Preference key under which setStatus stores the status constant's name.
	 */
	private static final String PLAYLIST_MANAGER_PREF_STATUS = "STATUS";
	
	private static final String PLAYLIST_MANAGER_EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
	private static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String PLAYLIST_MANAGER_SAVED_PLAYLIST_BROADCAST = "com.mivorio.dev717264.app887919.Audio460669.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_MANAGER_ERROR_BROADCAST = "com.mivorio.dev717264.app887919.Audio460669.PlaylistManager.broadcast.ERROR";
	private static final String PLAYLIST_MANAGER_PLAYLIST_NOT_LOADED_BROADCAST = "com.mivorio.dev717264.app887919.Audio460669.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_MANAGER_PLAYLIST_LOADED_BROADCAST = "com.mivorio.dev717264.app887919.Audio460669.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_MANAGER_PLAYLIST_EXPANDED_BROADCAST = "com.mivorio.dev717264.app887919.Audio460669.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Assigned in onCreate, and every broadcast helper depends on it.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because onStartCommand and onDestroy read and write these fields on the main thread
	 * while onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent and never cleared, so every later load or expand handled by this
	 * instance reports a cancellation.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Replaced by each load and each save; cancel and onDestroy act on whichever instance is
	 * current.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static, so it outlives one service instance; load and expand replace it before broadcasting,
	 * so receivers calling getCurrentPlaylist see the new value.
	 */
	private static Playlist currentPlaylist;
	
	public Audio460669_PlaylistManager() {
		super("Audio460669_PlaylistManager");
	}
	
	/**
	 * Builds a LOAD request with a max age of 0, which skips the staleness check, so the file is
	 * accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_LOAD, null, context, Audio460669_PlaylistManager.class);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist, or null when the load fails, is cancelled, is stale or finds no file;
	 * the status set here tells those cases apart.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// Taken before the load starts, so the age is measured from the start of the
				// request.
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				// Returns null; a failure sets ERROR_LOADING, a cancel leaves the status.
				// onHandleIntent then reads loader.isFinished() as a cancellation.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				
				long age = now - loader.timestamp;
				
				// Example: with maxAge 86400000 and a timestamp 90000000 ms before now, age is
				// 90000000, which is over the limit, so the status is STALE and the method returns
				// null. A timestamp in the future gives a negative age and is also STALE.
				if ((maxAgeMilliSecs > 0) && ((age < 0) || (age > maxAgeMilliSecs))) {
					setStatus(PlaylistStatus.STALE);
				}
				else {
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is notified before onHandleIntent sends the LOADED broadcast.
					AudioService.onPlaylistLoaded(playlist);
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
		
		return playlist;
	}

	/**
	 * Works from any context because it reads the persisted status, and it counts EXPANDING as
	 * loading.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * EXPANDING also counts as saving, since an expand can end with a save.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	public static String getPrefsPrefix() {
		return PLAYLIST_MANAGER_SHARED_PREFS_NAME + ".";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist; 
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// If something is saving, we dont want to interrupt it.
		if ((status != PlaylistStatus.SAVING)) {
			if ((loader != null) && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		// The expander is cancelled whatever the status is, unlike the loader above.
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
            if (PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	Playlist playlist = null;
            	
    			String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
    			// The 24-hour default applies only when the extra is absent; createLoadIntent
    			// always sends 0.
    			long maxAgeMilliSecs =
    					intent.getLongExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 86400000L);
    			
    			// A null or empty filename fails before any loader is created, and the error
    			// broadcast leaves out the filename when it is null.
    			if ((filename == null) || "".equals(filename)) {
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            	broadcastError(filename, null);
            	}
            	else {
		    		playlist = loadPlaylist(filename, maxAgeMilliSecs);
            	
		    		// Checked after loadPlaylist returns, so CANCELLED_LOADING overwrites whatever
		    		// status the load set, including FRESH.
		    		if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
		    			// Someone has cancelled us so don't transmit the results
		    			setStatus(PlaylistStatus.CANCELLED_LOADING);
		    			broadcastError(filename, null);
		    		}
		    		else if (playlist == null) {			
		    	    	// Reached for STALE, NOT_FOUND or ERROR_LOADING, and the status extra lets
		    	    	// receivers tell which one applies.
		    	    	Intent playlistLoadedBroadcastIntent = new Intent();
		    	    	playlistLoadedBroadcastIntent.setAction(PLAYLIST_MANAGER_PLAYLIST_NOT_LOADED_BROADCAST);
		    	    	playlistLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    	    	playlistLoadedBroadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
		    	    	playlistLoadedBroadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
		    	    	broadcastManager.sendBroadcast(playlistLoadedBroadcastIntent);
		    		}
		    		else {
	    				if (playlist != null) {
	    					Intent playlistLoadedBroadcastIntent = new Intent();
	    			    	playlistLoadedBroadcastIntent.setAction(PLAYLIST_MANAGER_PLAYLIST_LOADED_BROADCAST);
	    			    	playlistLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    			    	currentPlaylist = playlist;
	    			    	playlistLoadedBroadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
	    			    	playlistLoadedBroadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlist.playlistId);

	    			    	broadcastManager.sendBroadcast(playlistLoadedBroadcastIntent);
	    				}
		    		}
            	}
            }
            else if (PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Works on the shared current playlist; when it is null the result is
            	// ERROR_EXPANDING with no filename or id in the error broadcast.
            	Playlist inputPlaylist = currentPlaylist;
            	Playlist outputPlaylist = null;
            	
            	String playlistId = null;
            	
            	if (inputPlaylist != null) {
	            	playlistId = inputPlaylist.playlistId;
	            	// Each resource id defaults to 0 when its extra is absent.
	            	int filesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
	            	int titlesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
	            	int descriptionsResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	int trackTypesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
	            	String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
	            	boolean saveAfterExpanding = false;
	            	// A null filename passes this test, and savePlaylist then rejects it with
	            	// ERROR_SAVING.
	            	if (!"".equals(filename)) {
	            		saveAfterExpanding = intent.getBooleanExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false);
	            	}
	            	
	            	// A cancel received earlier ends the request here, before any expander is
	            	// created.
	            	if (cancelled) {
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, inputPlaylist.playlistId);
		    			return;
	            	}
	            	else if (inputPlaylist != null) {
	            		Resources r = getResources();
	            		if (r != null) {
	            			expander =
	            					new Playlist.PlaylistExpander(inputPlaylist.playlistId,
	            											inputPlaylist.name);
	            			
	            			if (expander != null) {
	            		
		            			String[] files = r.getStringArray(filesResId);
		            	    	String[] titles = r.getStringArray(titlesResId);
		            	    	String[] descriptions = r.getStringArray(descriptionsResId);
		            	    	String[] trackTypes = r.getStringArray(trackTypesResId);
		            	    	
		            			// The expander starts from the current playlist's arrays and
		            			// combines them with the resource arrays in expand; build yields
		            			// the new playlist.
		            			expander.files = inputPlaylist.files;
		            			expander.titles = inputPlaylist.titles;
		            			expander.descriptions = inputPlaylist.descriptions;
		            			expander.trackTypes = inputPlaylist.trackTypes;
		            			
		            			outputPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
	            			}
	            		}
	            	}
	            	
    				// Checked first, so a cancel during expansion wins even when an output
    				// playlist was built.
    				if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, playlistId);
    				}
    				else if (outputPlaylist != null) {
    					setStatus(PlaylistStatus.EXPANDED);
    					AudioService.onPlaylistExpanded(inputPlaylist);

    					if (outputPlaylist != null) {
    		    	    	Intent playlistExpandedBroadcastIntent = new Intent();
    		    	    	playlistExpandedBroadcastIntent.setAction(PLAYLIST_MANAGER_PLAYLIST_EXPANDED_BROADCAST);
    		    	    	playlistExpandedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    		    	    	currentPlaylist = outputPlaylist;
    		    	    	playlistExpandedBroadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, outputPlaylist.playlistId);
    		    	    	broadcastManager.sendBroadcast(playlistExpandedBroadcastIntent);
    					}

    					// The save runs in the same worker call, moving the status from EXPANDED
    					// to SAVING and then to SAVED or ERROR_SAVING.
    					if (saveAfterExpanding) {
    						savePlaylist(outputPlaylist, filename);
    					}
    				}
    				else {
    					setStatus(PlaylistStatus.ERROR_EXPANDING);
    	    			broadcastError(null, playlistId);
    				}
            	}
	            	else {
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null,  null);
	            	}
            }
            else if (PLAYLIST_MANAGER_ACTION_SAVE.equals(action)) {
            	// Saves the current playlist; a null playlist or a missing filename gives
            	// ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	Playlist inputPlaylist = currentPlaylist;
            	
            	String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
            	
            	savePlaylist(inputPlaylist, filename);
            }
            else if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
            	// Empty - handled in onStartCommand
            }
        }
	}

	/**
	 * Runs on the main thread as each intent arrives, before it joins the worker queue, so a
	 * cancel reaches a load or expand that is still running. The super call still queues the
	 * CANCEL intent, which onHandleIntent then ignores.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	
    	if (intent != null) {
	    	String action = intent.getAction(); 
			
			if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}
				
				stopSelf();
	        }
    	}		
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Writes through a new PlaylistLoader that wraps the playlist. Because it is stored in loader,
     * onDestroy leaves it alone while the status is SAVING, but a CANCEL intent still marks its
     * state CANCELLED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
    	}

    	setStatus(PlaylistStatus.SAVING);
    	loader = new Playlist.PlaylistLoader(playlist);
    	
    	if (loader == null) {
    		return;
    	}
    	
    	try {
    		loader.save(this, filename);    
    		setStatus(PlaylistStatus.SAVED);
    		broadcastPlaylistSaved(filename);
    	}
    	catch (IOException e) {
    		e.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}
	}

	/**
	 * The field serves in-process reads and the preference serves static readers. commit writes
	 * synchronously, so the status is stored before any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatusPref(PLAYLIST_MANAGER_PREF_STATUS, status);
	}

	/**
	 * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
	 * stored string names no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS_NAME, MODE_PRIVATE);
    	if (prefs != null) {
    		if (prefs.contains(PLAYLIST_MANAGER_PREF_STATUS)) {
    			String prefValue = prefs.getString(PLAYLIST_MANAGER_PREF_STATUS, PlaylistStatus.UNKNOWN.name());
    			result = PlaylistStatus.valueOf(prefValue);
    		}
    	}
    	return result;
	}

	private void putStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {

    	Intent playlistSavedBroadcastIntent = new Intent();
    	playlistSavedBroadcastIntent.setAction(PLAYLIST_MANAGER_SAVED_PLAYLIST_BROADCAST);
    	playlistSavedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	playlistSavedBroadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
    	broadcastManager.sendBroadcast(playlistSavedBroadcastIntent);
	}
	
	/**
	 * Sends the current status field, so callers set the failure status first; the filename and id
	 * extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
    	Intent errorBroadcastIntent = new Intent();
    	errorBroadcastIntent.setAction(PLAYLIST_MANAGER_ERROR_BROADCAST);
    	errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	errorBroadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
    	if (filename != null) {
    		errorBroadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
    		errorBroadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistId);
    	}
    	
    	broadcastManager.sendBroadcast(errorBroadcastIntent);
	}		
}
