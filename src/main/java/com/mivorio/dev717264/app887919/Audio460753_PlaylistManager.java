/*
 * An IntentService that loads, expands and saves a playlist on its single worker thread, one
 * queued intent at a time, and reports each outcome with a local broadcast. Every status change
 * goes through setStatus, which writes it both to a field and to shared preferences, so other
 * components can poll it through readStatus and the isLoading/isSaving helpers without binding.
 * The loaded or expanded playlist lives in a static field that outlives the service instance;
 * expanding and saving read it, so a load or setCurrentPlaylist must come first. Cancel intents
 * are caught in onStartCommand on the main thread, so they can flag the running loader or expander
 * instead of waiting behind it.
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

public class Audio460753_PlaylistManager extends IntentService {
	
	private static final String ACTION_LOAD = "com.mivorio.dev717264.app887919.Audio460753.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev717264.app887919.Audio460753.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev717264.app887919.Audio460753.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460753.PlaylistManager.action.CANCEL";
	
	private static final String BROADCAST_ERROR = "com.mivorio.dev717264.app887919.Audio460753.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev717264.app887919.Audio460753.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev717264.app887919.Audio460753.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev717264.app887919.Audio460753.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev717264.app887919.Audio460753.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	private static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String PREFS = "com.mivorio.dev717264.app887919.Audio460753.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	public static String getPrefix() {
		return PREFS + ".";
	}
	
	/**
	 * Static so it survives after the service stops once its queue is empty; load and expand
	 * replace it, and expand and save read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onDestroy reads it on the main thread while the worker thread writes it;
	 * broadcasts report this in-memory copy, while readStatus reads the stored one.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by onStartCommand and never cleared, so once a cancel arrives it stays true for
	 * every later intent handled by this service instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Volatile so the main thread sees the loader or expander the worker thread is currently using
	 * when it cancels it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Keeps the field and the stored preference in step; the commit in saveStatus is synchronous,
	 * so the stored value is written before the broadcast that follows.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		saveStatus(PREF_STATUS, newStatus);
	}
	
	public Audio460753_PlaylistManager() {
		super("Audio460753_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so a saved playlist is accepted
	 * however old it is; without this extra, onHandleIntent uses one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio460753_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Gives UNKNOWN when the key has never been written. The stored string always comes from
	 * name() in saveStatus, so valueOf matches a constant; an unrecognised string would make
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
        // assume unknown status
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        // read from preferences
        SharedPreferences settings = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if(settings != null && settings.contains(PREF_STATUS)) {
        	String statusString = settings.getString(PREF_STATUS, status.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
	}
	
	private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if(settings != null) {
        	SharedPreferences.Editor editor = settings.edit();
        	if(editor != null) {
        		editor.putString(name, status.name());
        		editor.commit();
        	}
        }
	}
	
    /**
     * These checks read the stored status rather than the field, so they work from components that
     * hold no reference to a service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
    	if(status == PlaylistStatus.LOADING 
    	|| status == PlaylistStatus.EXPANDING) {
    		return true;
    	}
    	else {
    		return false;
    	}
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
    	if(status == PlaylistStatus.EXPANDING) {
    		return true;
    	}
    	else {
    		return false;
    	}
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
    	if(status == PlaylistStatus.SAVING
    	|| status == PlaylistStatus.EXPANDING) {
    		return true;
    	}
    	else {
    		return false;
    	}
    }

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
    
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Returns null unless the load succeeded and was fresh. The time is taken before loading, and
     * age is that time minus the loader's timestamp. Example: with a max age of 86400000, a
     * playlist saved two hours earlier has an age of 7200000 and is read as FRESH; one saved two
     * days earlier is STALE and yields null. A negative age is also STALE unless the max age is 0
     * or less. On cancellation the status is left at LOADING, and the caller detects it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if(playlistLoader != null) {
            try {
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = now - playlistLoader.timestamp;
                    if(maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                    	setStatus(PlaylistStatus.STALE);
                    }
                }
                else if(playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all fall through to
     * ERROR_SAVING and an error broadcast; only a successful save returns early with SAVED. The
     * loader is stored in the field so onDestroy can see it, and onDestroy leaves it running while
     * the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if(playlistLoader == null) return;
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED); 
                broadcastPlaylistSaved(filename);
                return;
            }
            catch(IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public void onCreate() {
    	super.onCreate();
        // Every broadcast helper uses this manager, and IntentService calls onCreate before any
        // intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Runs on the main thread while onHandleIntent may be busy on the worker thread. The cancel
     * intent still goes to super and is queued, which is why onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // cancel requests take effect immediately instead of waiting in the intent queue
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if(playlistExpander != null) playlistExpander.cancel();
            	stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy() {
        // Loading is cancelled on destroy, but a save in progress is not, so the save can finish.
        if(status != PlaylistStatus.SAVING) {
	    	if(playlistLoader != null) {
	    		if(playlistLoader.isRunning() || playlistLoader.isPending()) {
	    			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		}
	    	}
        }
    	if(playlistExpander != null) {
    		if(playlistExpander.isRunning() || playlistExpander.isPending()) {
    			playlistExpander.cancel();
    		}
    	}
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                // do nothing, cancelling is handled in onStartCommand
            }
            else if(ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if(filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked before the result, so a cancelled load is reported as
                    // CANCELLED_LOADING and not as PLAYLIST_NOT_LOADED. An expander left over from
                    // an earlier expand in this instance also counts.
                    if(cancelled
                    || (playlistLoader != null && playlistLoader.isCancelled())
                    || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if(playlist != null) {
                    	if(playlist != null) {
                    		Intent broadcast = new Intent();
                    		broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    		// Set before sending, so receivers that call getCurrentPlaylist get
                    		// the new playlist.
                    		currentPlaylist = playlist;
                    		broadcast.putExtra(EXTRA_FILENAME, filename);
                    		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                    		broadcastManager.sendBroadcast(broadcast);
                    	}
                        return;
                    }
                    else {
                    	// The status extra tells receivers why nothing loaded: STALE, NOT_FOUND or
                    	// ERROR_LOADING, as set in loadPlaylist.
                    	Intent broadcast = new Intent();
                		broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                		broadcast.putExtra(EXTRA_STATUS, status.name());
                		broadcast.putExtra(EXTRA_FILENAME, filename);
                		broadcastManager.sendBroadcast(broadcast);
                    }
                    return;
                }
                else {
                    // A missing or empty filename is reported as a load error without touching the
                    // loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist original = currentPlaylist;
                if(original != null) {
                    Playlist playlist = null;
                    String playlistId = original.playlistId;
                	// All four array ids must be supplied; a missing one defaults to 0, which
                	// getStringArray rejects with Resources.NotFoundException.
                	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	String filename = intent.getStringExtra(EXTRA_FILENAME);
                	// An empty filename turns saving off, but a null one does not; savePlaylist
                	// then rejects the null and reports ERROR_SAVING after the expansion succeeds.
                	boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this intent ran stops the expansion before any
                    // resources are read.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.playlistId);
                        return;
                    }
                    else if(original != null) {
                    	Resources resources = getResources();
                    	if(resources != null) {
                    		// Stored in the field before expand runs, so onStartCommand or
                    		// onDestroy can cancel it mid-expansion.
                    		playlistExpander = new Playlist.PlaylistExpander(original.playlistId, original.name);
                    		if(playlistExpander != null) {
                            	String[] playlistFiles = resources.getStringArray(filesResId);
                            	String[] playlistTitles = resources.getStringArray(titlesResId);
                            	String[] playlistDescriptions = resources.getStringArray(descriptionsResId);
                            	String[] playlistTrackTypes = resources.getStringArray(trackTypesResId);
                    			Playlist.PlaylistExpander expander = playlistExpander;
                    			expander.title = original.title;
                    			expander.trackType = original.trackType;
                    			expander.description = original.description;
                    			expander.genre = original.genre;
                        		playlist = expander.expand(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes).build();
                            }
                    	}
                    }
                    // Cancellation is checked before the result, so a cancelled expansion is never
                    // reported as EXPANDED even if it produced a playlist.
                    if((playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if(playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(original);
                		if(playlist != null) {
        	        		Intent broadcast = new Intent();
        	        		broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
        	        		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        	        		// The expanded playlist replaces the original before the broadcast, so
        	        		// a following save or a receiver's read gets the expanded one.
        	        		currentPlaylist = playlist;
                    		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                    		broadcastManager.sendBroadcast(broadcast);
                    	}
                        // Runs after the EXPANDED broadcast, so the status then moves on to SAVING
                        // and ends as SAVED or ERROR_SAVING.
                        if(saveAfterExpanding) {
                        	savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // Expanding needs a playlist already loaded; without one, the error broadcast
                    // carries neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if(ACTION_SAVE.equals(action)) {
                // If no playlist is loaded, savePlaylist moves the status straight on to
                // ERROR_SAVING and broadcasts the error.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

}
