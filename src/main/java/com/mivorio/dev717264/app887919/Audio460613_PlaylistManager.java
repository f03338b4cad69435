/*
 * Runs playlist loading, expansion and saving on a background worker and reports each outcome as a
 * local broadcast. Each request arrives as an intent whose action onHandleIntent dispatches on.
 * Every step sets a status that is kept in a field and also written to private shared preferences,
 * so other components can query it through the static helpers. The last loaded or expanded
 * playlist sits in a static field shared by all instances, and expand and save both read it, so a
 * load or setLoadedPlaylist must come first. Cancel requests are caught in onStartCommand, which
 * flips the flag and loader or expander states that the running handler checks.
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

public class Audio460613_PlaylistManager extends IntentService {
    /**
     * ACTION_ strings choose the work in onHandleIntent, BROADCAST_ strings are the results sent
     * through the local broadcast manager, and EXTRA_ keys name the intent extras read and written
     * on both sides.
     */
    static final String ACTION_LOAD = "com.mivorio.dev717264.app887919.Audio460613.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.mivorio.dev717264.app887919.Audio460613.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.mivorio.dev717264.app887919.Audio460613.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460613.PlaylistManager.action.CANCEL";
    static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev717264.app887919.Audio460613.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev717264.app887919.Audio460613.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev717264.app887919.Audio460613.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev717264.app887919.Audio460613.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.mivorio.dev717264.app887919.Audio460613.PlaylistManager.broadcast.ERROR";
    static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Private preferences file holding the status under KEY_STATUS, so getStatus can read it from
     * any context even when the service is not running.
     */
    static final String PREFS_NAME = "com.mivorio.dev717264.app887919.Audio460613.PlaylistManager";
    static final String PREFS_PREFIX_PLAYLIST_MANAGER = "com.mivorio.dev717264.app887919.Audio460613.PlaylistManager.";
    static final String KEY_STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;
    /**
     * Mirror of the last value given to setStatus; broadcastError and the not-loaded broadcast
     * read it, so it must be set before they are sent. It is volatile because onDestroy and
     * onStartCommand read it on the main thread while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
    /**
     * Replaced by each load or save; onStartCommand and onDestroy mark it cancelled from the main
     * thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set by a cancel intent and not reset anywhere in this class, so once set, later loads on
     * this instance end as CANCELLED_LOADING and later expands stop before starting.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives the service instance; set by a successful load, a successful expand
     * or setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    private volatile Playlist.PlaylistExpander expander;

    public Audio460613_PlaylistManager() {
        super("Audio460613_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept a file of any age, overriding the one-day default
     * onHandleIntent uses when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio460613_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when it is fresh enough; otherwise returns null, with status set
     * to STALE, NOT_FOUND or ERROR_LOADING, or left at LOADING on a cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return result;
        }
        PlaylistStatus loadResult = PlaylistStatus.UNKNOWN;
        try {
	        // The clock is read before the load, so the age is measured from when loading started.
	        long nowMillis = System.currentTimeMillis();
            loader.load(this, filename);
            // A failure sets ERROR_LOADING. A cancel returns without setting a status, so status
            // stays LOADING as set by onHandleIntent.
            if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            if (loader.isCancelled() || loader.hasFailed()) return result;
	        // Example: with maxAge 86400000 and a timestamp two hours old, age is 7200000 and the
	        // playlist is FRESH; a timestamp in the future gives a negative age and is STALE
	        // unless maxAge is 0 or less.
	        long age = nowMillis - loader.timestamp;
            if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
	            result = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
	            // AudioService is notified here, before onHandleIntent stores the playlist and
	            // broadcasts it.
	            AudioService.onPlaylistLoaded(result);
                return result;
            } else {
                loadResult = PlaylistStatus.STALE;
            }
        } catch (FileNotFoundException e) {
            loadResult = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            loadResult = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(loadResult);
        return result;
    }
    
    /**
     * Returns UNKNOWN when nothing is stored yet; valueOf throws IllegalArgumentException if the
     * stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
	    SharedPreferences prefs = context.getSharedPreferences(
	    		PREFS_NAME, Context.MODE_PRIVATE);
	    if (prefs != null && prefs.contains(KEY_STATUS)) {
	    	result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
	    }
	    return result;
    }
    
	public static String getPrefix() {
		return PREFS_PREFIX_PLAYLIST_MANAGER;
	}
    
	/**
	 * Lets other code supply the playlist that expand and save act on without going through a
	 * load.
	 */
	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Audio460613_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}
    
    /**
     * A null playlist or an empty filename skips writing and ends as ERROR_SAVING; in every case
     * exactly one of the saved or error broadcasts follows.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        PlaylistStatus saveResult = PlaylistStatus.UNKNOWN;
        if (playlist == null) {
        	saveResult = PlaylistStatus.ERROR_SAVING;
        } else if (filename == null || "".equals(filename)) {
        	saveResult = PlaylistStatus.ERROR_SAVING;
        } else {
        	setStatus(PlaylistStatus.SAVING);
        	loader = new Playlist.PlaylistLoader(playlist);
        	if (loader == null) {
			    return;
		    }
        	try {
				loader.save(this, filename);
				saveResult = PlaylistStatus.SAVED;
			} catch (IOException e) {
				saveResult = PlaylistStatus.ERROR_SAVING;
				e.printStackTrace();
			}
        }
        setStatus(saveResult);
        // setStatus has just stored saveResult, so this tests the save outcome; errors are
        // broadcast with the file name but no playlist id.
        if (status == PlaylistStatus.SAVED) {
			broadcastPlaylistSaved(filename);
        } else {
			broadcastError(filename, null);
        }
    }

	/**
	 * Keeps the field and the stored value in step; commit writes synchronously, so getStatus
	 * called elsewhere sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(KEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(localIntent);
	}
    
    /**
     * Stores the enum name so getStatus can turn it back with valueOf.
     */
    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = this.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putString(key, value.name());
        editor.commit();
    }

	/**
	 * The status extra is the current field value, so callers set their error status before
	 * calling this.
	 */
	private void broadcastError(String path, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (path != null) localIntent.putExtra(EXTRA_FILENAME, path);
		if (playlistId != null) localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(localIntent);
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
    
	/**
	 * These helpers read the stored status rather than the field, so they work from outside the
	 * service.
	 */
	static boolean isExpanding(ContextWrapper context) {
	    return getStatus(context) == PlaylistStatus.EXPANDING;
    }

	static boolean isLoadingOrExpanding(ContextWrapper context) {
	    PlaylistStatus status = getStatus(context);
	    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

	static boolean isSavingOrExpanding(ContextWrapper context) {
	    PlaylistStatus status = getStatus(context);
	    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast uses this manager, so none can be sent before onCreate has run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// A running save is left to finish.
        if (status != PlaylistStatus.SAVING) {
            // Only the state is changed; the worker notices through isCancelled after load
            // returns.
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

	@Override
    protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
        	setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // defaults to one day
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename == null || "".equals(filename)) {
            	setStatus(PlaylistStatus.ERROR_LOADING);
            	broadcastError(filename, null);
            	return;
            }
    		Playlist playlist = loadPlaylist(filename, maxAge);
        	// Any of the three cancel signals, including one left on an expander from an earlier
        	// expand, turns the outcome into CANCELLED_LOADING even when a playlist came back.
        	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            	setStatus(PlaylistStatus.CANCELLED_LOADING);
    			broadcastError(filename, null);
        	} else if (playlist != null) {
	        	if (playlist != null) {
	    			Intent localIntent = new Intent();
	    			localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	    			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    			// Stored before broadcasting so receivers calling getLoadedPlaylist get the
	    			// new playlist.
	    			loadedPlaylist = playlist;
	                localIntent.putExtra(EXTRA_FILENAME, filename);
	                localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    			broadcastManager.sendBroadcast(localIntent);
	        	}
    		} else {
    			Intent localIntent = new Intent();
    			localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries STALE, NOT_FOUND or ERROR_LOADING.
                localIntent.putExtra(EXTRA_STATUS, status.name());
    			localIntent.putExtra(EXTRA_FILENAME, filename);
    			broadcastManager.sendBroadcast(localIntent);
        	}
        } else if (ACTION_EXPAND.equals(action)) {
        	// Expansion works on loadedPlaylist and fails with ERROR_EXPANDING when none is held.
        	setStatus(PlaylistStatus.EXPANDING);
			Playlist original = null;
			int filesResId = 0, titlesResId = 0, descriptionsResId = 0,
					trackTypesResId = 0;
			boolean save = false;
			String savePath = null;
	    	original = loadedPlaylist;
	    	if (original == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
	    	}
	    	String originalId = original.id;
	    	filesResId  = intent.getIntExtra(EXTRA_FILES_RES_ID,  0);
	    	titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    	descriptionsResId = intent.getIntExtra(
	    			EXTRA_DESCRIPTIONS_RES_ID, 0);
	    	trackTypesResId   = intent.getIntExtra(
	    			EXTRA_TRACK_TYPES_RES_ID, 0);
	    	savePath = intent.getStringExtra(EXTRA_FILENAME);
	    	// Saves only when the flag is true and the path is not empty; a null path passes this
	    	// test and then ends as ERROR_SAVING in savePlaylist.
	    	save = !"".equals(savePath) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist expanded = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, original.id);
                return;
			} else {
				Resources resources = this.getResources();
				if (resources != null) {
	                expander = new Playlist.PlaylistExpander(original.id, original.name);
	                if (expander != null) {
                        // Each resource id extra defaults to 0, which is not a valid resource id,
                        // so callers must supply all four arrays.
                        String[] rawFiles        = resources.getStringArray(filesResId),
                                 rawTitles       = resources.getStringArray(titlesResId),
                                 rawDescriptions = resources.getStringArray(descriptionsResId),
                                 rawTrackTypes   = resources.getStringArray(trackTypesResId);
                        // The expander constructor takes only id and name, so the rest of the
                        // metadata is copied from the original.
                        expander.description = original.description;
                        expander.imageUrl = original.imageUrl;
                        expander.author = original.author;
                        expander.year = original.year;
                        expanded = expander.expand(rawFiles, rawTitles,
                                rawDescriptions, rawTrackTypes).build();
	                }
	        	}
			}
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalId);
				return;
			}
            if (expanded != null) {
				setStatus(PlaylistStatus.EXPANDED);
	        	// AudioService receives the original playlist, before loadedPlaylist is replaced
	        	// below.
	        	AudioService.onPlaylistExpanded(original);
				if (expanded != null) {
	    			Intent localIntent = new Intent();
	    			localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	    			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            	// Replaced before the broadcast and the save, so savePlaylist writes the
	            	// expanded playlist.
	            	loadedPlaylist = expanded;
	                localIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
	    			broadcastManager.sendBroadcast(localIntent);
	            	if (save) {
	        			savePlaylist(expanded, savePath);
	            	}
	    		}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, originalId);
			}
        } else if (ACTION_SAVE.equals(action)) {
        	// SAVING is set here and again inside savePlaylist when its inputs are valid.
        	setStatus(PlaylistStatus.SAVING);
        	savePlaylist(loadedPlaylist, 
        			intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
        	// Cancel is handled in onStartCommand().
        }
    }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
	        String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
	        	cancelled = true;
	        	if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        	if (expander != null) expander.cancel();
	        	stopSelf();
	        }
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
