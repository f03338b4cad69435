/*
 * Runs playlist work (load, expand into tracks, save) one intent at a time on the IntentService
 * worker thread. Each step records a PlaylistStatus in private shared preferences, so the static
 * helpers can query progress from any component without a service instance. Results and failures
 * go out as app-local broadcasts, and the working playlist lives in the static currentPlaylist:
 * load and expand replace it, and save writes it out. Cancel requests arrive through
 * onStartCommand on the main thread; they set volatile flags and cancel the active loader or
 * expander, and the worker checks these after each blocking step.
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

/*
 * Loads and manages playlists in the background.
 */
public class Audio460623_PlaylistManager extends IntentService {
	
	/**
	 * Action strings pick the branch in onHandleIntent; CANCEL_ACTION is acted on in
	 * onStartCommand instead.
	 */
	static final String LOAD_ACTION = "com.mivorio.dev717264.app887919.Audio460623.PlaylistManager.action.LOAD";
	static final String EXPAND_ACTION = "com.mivorio.dev717264.app887919.Audio460623.PlaylistManager.action.EXPAND";
	static final String SAVE_ACTION = "com.mivorio.dev717264.app887919.Audio460623.PlaylistManager.action.SAVE";
	static final String CANCEL_ACTION = "com.mivorio.dev717264.app887919.Audio460623.PlaylistManager.action.CANCEL";
	
	/**
	 * Extra keys; the *_RES_ID extras name string-array resources read by the expand branch, and
	 * any that are absent default to 0.
	 */
	static final String FILENAME_EXTRA = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
	static final String FILES_RES_ID_EXTRA = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
	static final String TITLES_RES_ID_EXTRA = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
	static final String DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String MAX_AGE_MILLISECS_EXTRA = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String PLAYLIST_ID_EXTRA = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
	static final String STATUS_EXTRA = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	// Status of playlist manager, persisted via shared preferences
	/**
	 * Set by a cancel request on the main thread and read by the worker; nothing shown clears it,
	 * so it holds for the rest of this service instance.
	 */
	private volatile boolean cancelled = false;						// Set to true when trying to cancel
	/**
	 * The operation in progress is kept in these fields so cancel handling and onDestroy can reach
	 * it from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Assigned in onCreate, before any intent is handled; every broadcast goes through it, so
	 * receivers must register with LocalBroadcastManager.
	 */
	private LocalBroadcastManager broadcaster;

	// The current playlist, kept in memory only
	private static Playlist currentPlaylist;
	
	public Audio460623_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio460623_PlaylistManager");
	}
	
    /**
     * Creates an intent for this service that loads the given
     * playlist file without any staleness check.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(LOAD_ACTION, null, ctx, Audio460623_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        // Zero disables the staleness check, because loadPlaylist only tests age when maxAgeMillis
        // > 0.
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, (long)0);
        return intent;
    }
    
    /*
     * Loads the playlist with the specified filename. If maxAgeMillis is 0 or less
     * then no check is made for staleness.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	// Returns null on stale, cancelled, failed or missing files; the status written says which
    	// case occurred.
    	Playlist playlist = null;
    	
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
    		try {
    			// The time is taken before loading, so the file's timestamp is compared against
    			// when the load started.
    			long now = System.currentTimeMillis();
    			loader.load(this, filename);
    			// If open() was cancelled, status stays LOADING; if it failed, ERROR_LOADING is set.
    			// Null is returned in both cases.
    			if (!loader.isCancelled() && !loader.hasFailed()) {
    				long age = now - loader.timestamp;
    				// Example: maxAgeMillis 86400000 and a timestamp two days old give age
    				// 172800000, which is larger, so the status becomes STALE and nothing is read.
    				// A timestamp in the future gives a negative age and is also stale.
    				if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
    					setStatus(PlaylistStatus.STALE);
    					return playlist;
    				}
    				playlist = loader.readPlaylist(this);
    				setStatus(PlaylistStatus.FRESH);
    				// AudioService is told before the caller stores the playlist as current.
    				AudioService.onPlaylistLoaded(playlist);
    			} else if (!loader.isCancelled()) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			}
    		} catch (FileNotFoundException e) {
    			// This catch must come before IOException because FileNotFoundException is a
    			// subclass and would otherwise be swallowed there.
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	return playlist;
    }
    
	static final String PREFS_NAME = "com.mivorio.dev717264.app887919.Audio460623.PlaylistManager";
	static final String STATUS_KEY = "STATUS";
	
	/*
	 * Read the playlist manager status from preferences
	 */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_KEY)) {
				// An absent key leaves UNKNOWN. Enum valueOf throws IllegalArgumentException if
				// the stored text is not a constant name.
				status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
    	return status;
    }
	
    public static String getPrefsPrefix()
    {
		return PREFS_NAME + ".";
    }
    
    static void setCurrentPlaylist(Playlist newList)
    {
    	currentPlaylist = newList;
    }
    
    /**
     * Needs a non-null playlist and a non-empty filename. Any other input, or an IOException, ends
     * in ERROR_SAVING plus an error broadcast. While SAVING is set, onDestroy leaves the loader
     * running.
     */
    private void savePlaylist(Playlist newPlaylist, String filename) {
    	boolean success = false;
    	
    	if ((newPlaylist != null) && (filename != null) && (!"".equals(filename))) {
    		setStatus(PlaylistStatus.SAVING);
    		// The loader is replaced by one wrapping the playlist being saved, so cancel handling
    		// now targets the save.
    		loader = new Playlist.PlaylistLoader(newPlaylist);
    		if (loader == null) {
    			return;
    		}
    		try {
    			loader.save(this, filename);
    			success = true;
    			setStatus(PlaylistStatus.SAVED);
    			broadcastPlaylistSaved(filename);
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    	}
    	if (!success) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}
	}
    
	private void setStatus(PlaylistStatus newStatus)
	{
		// The field and the preferences are updated together, so the worker's view and readStatus
		// agree.
		status = newStatus;
		writeStatus(STATUS_KEY, status);
	}
	
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev717264.app887919.Audio460623.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_EXTRA, filename);
        broadcaster.sendBroadcast(intent);
    }
    
	private void writeStatus(String key, PlaylistStatus val)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, val.name());
				// commit writes synchronously, so a readStatus call from elsewhere sees the new
				// value as soon as setStatus returns.
				editor.commit();
			}
		}
	}
	
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev717264.app887919.Audio460623.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status name lets receivers tell which load, expand or save failure or
        // cancellation happened; filename and id are added only when non-null.
        intent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {
        	intent.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
        	intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcaster.sendBroadcast(intent);    	
    }
    
	/*
	 * Get the current playlist
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/*
	 * True if the playlist manager is expanding a playlist
	 */
	static boolean isExpanding(ContextWrapper ctx)
	{
		// Reads preferences rather than the field, so it works from components that have no
		// reference to the service.
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	/*
	 * True if the playlist manager is loading or expanding a playlist
	 */
	static boolean isLoading(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		// EXPANDING counts as loading here and as saving in isSaving.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/*
	 * True if the playlist manager is saving or expanding a playlist
	 */
	static boolean isSaving(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/*
	 * Service overrides
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
        // Get a LocalBroadcastManager instance so we can send app local
        // broadcast messages
        broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// The loader is marked cancelled unless a save is in progress, so a save still finishes
		// when the service is destroyed.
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
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
            	// LOADING is set before the filename is checked, so an empty name records LOADING
            	// and then ERROR_LOADING.
            	setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra(FILENAME_EXTRA);
            	// Note - default max age of playlists is one day
            	long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, (long)(1000*60*60*24));
            	if ((filename != null) && (!"".equals(filename))) {
	            	Playlist playlist = loadPlaylist(filename, maxAgeMillis);
	            	// Checked after load returns. Any of the three cancel signals gives
	            	// CANCELLED_LOADING and overwrites whatever status loadPlaylist set.
	            	if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
	        			broadcastError(filename, null);
	            	} else {
	                	if (playlist == null) {
	            	        Intent br = new Intent();
	            	        br.setAction("com.mivorio.dev717264.app887919.Audio460623.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	            	        br.addCategory(Intent.CATEGORY_DEFAULT);
	            	        // The status tells receivers why nothing loaded, for example STALE,
	            	        // NOT_FOUND or ERROR_LOADING.
	            	        br.putExtra(STATUS_EXTRA, status.name());
	            	        br.putExtra(FILENAME_EXTRA, filename);
	            	        broadcaster.sendBroadcast(br);
	                	} else if (playlist != null) {
	                		// Stored before the broadcast, so receivers calling getCurrentPlaylist
	                		// already see the new list.
	                		currentPlaylist = playlist;
	                        Intent br = new Intent();
	                        br.setAction("com.mivorio.dev717264.app887919.Audio460623.PlaylistManager.broadcast.PLAYLIST_LOADED");
	                        br.addCategory(Intent.CATEGORY_DEFAULT);
	                        br.putExtra(FILENAME_EXTRA, filename);
	                        br.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
	                        broadcaster.sendBroadcast(br);
	                	}
	            	}
            	} else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);            		
            	}
            } else if (EXPAND_ACTION.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	String playlistId = null;
            	Playlist expandedList = null;
            	// Expansion works on whatever a previous load or setCurrentPlaylist left. If there
            	// is none, the result is ERROR_EXPANDING with no filename or id.
            	Playlist inputList = currentPlaylist;            	
            	if (inputList != null) {
            		playlistId = inputList.id;
	            	int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
	            	int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
	            	int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
	            	int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);            		
	        		String filename = intent.getStringExtra(FILENAME_EXTRA);
	            	boolean saveAfterExpanding = false;
	        		// Saving needs the flag set and a filename other than the empty string. A null
	        		// filename with the flag still gives true; savePlaylist then rejects it with
	        		// ERROR_SAVING.
	        		if (("".equals(filename)) || (!intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false))) {
	            		saveAfterExpanding = false;
	            	} else {
	            		saveAfterExpanding = true;
	            	}
	            	/*
	            	 * Expand the playlist from the resource arrays on this thread.
	            	 */
	            	if (cancelled) {
	            		// A cancel that arrived before expansion began stops here, and no
	            		// resources are read.
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, inputList.id);
	        			return;
	            	} else {
	            		Resources res = (inputList != null) ? getResources() : null;
	            		if (res != null) {
	            			expander = new Playlist.PlaylistExpander(inputList.id, inputList.name);
	            			if (expander != null) {
		                		// The four parallel resource arrays are combined by expand into
		                		// the tracks of the new playlist.
		                		String[] files = res.getStringArray(filesResId);
		                		String[] titles = res.getStringArray(titlesResId);
		                		String[] descriptions = res.getStringArray(descriptionsResId);
		                		String[] trackTypes = res.getStringArray(trackTypesResId);
		                		// Metadata is copied from the input list so the expanded list
		                		// keeps the same description, album, author and image.
		                		expander.description = inputList.description;
		                		expander.album = inputList.album;
		                		expander.author = inputList.author;
		                		expander.imageUrl = inputList.imageUrl;
		                		expandedList = expander.expand(files, titles, descriptions, trackTypes).build();
	            			}
	            		}
	            	}
	            	// A cancel during expand takes priority over any result that was built.
	            	if ((expander != null) && (expander.isCancelled())) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, playlistId);
	        			return;
	            	} else if (expandedList != null) {
	        			setStatus(PlaylistStatus.EXPANDED);
	        			// AudioService receives inputList, not expandedList.
	        			AudioService.onPlaylistExpanded(inputList);
	                	if (expandedList != null) {
	                		// The current playlist is replaced before the broadcast, so receivers
	                		// can fetch it at once.
	                		currentPlaylist = expandedList;
	                        Intent br = new Intent();
	                        br.setAction("com.mivorio.dev717264.app887919.Audio460623.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	                        br.addCategory(Intent.CATEGORY_DEFAULT);
	                        br.putExtra(PLAYLIST_ID_EXTRA, expandedList.id);
	                        broadcaster.sendBroadcast(br);
	                	}
	            		if (saveAfterExpanding) {
	            			// Runs after the EXPANDED broadcast. Its SAVING, SAVED or ERROR_SAVING
	            			// status replaces EXPANDED in preferences.
	            			savePlaylist(expandedList, filename);
	            		}
	            	} else {
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        			broadcastError(null, playlistId);
	            		return;
	            	}
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
            	}
            } else if (SAVE_ACTION.equals(action)) {
            	// SAVING is recorded even when savePlaylist then rejects its arguments and sets
            	// ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	savePlaylist(currentPlaylist, 
            			intent.getStringExtra(FILENAME_EXTRA));
            } else if (CANCEL_ACTION.equals(action)) {
            	// Cancellation is handled in onStartCommand
            }
        }
    }	

    /*
     * Handle cancellation requests
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// This runs on the main thread before the intent is queued, so a cancel takes effect while
    	// the worker is still busy with an earlier intent.
    	if ((intent != null) && (CANCEL_ACTION.equals(intent.getAction()))) {
    		cancelled = true;
    		if (loader != null) {
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    		if (expander != null) {
    			expander.cancel();
    		}
            // stopSelf asks the service to stop, and onDestroy then repeats the loader and
            // expander cancellation.
            stopSelf();
    	}
    	// super queues the intent, including CANCEL_ACTION, which onHandleIntent then passes over.
    	return super.onStartCommand(intent, flags, startId);
    }

}
