/*
 * An IntentService that loads, expands and saves playlists one request at a time on its worker
 * thread. It reports each outcome through local broadcasts and writes a status name to private
 * shared preferences, so other components can poll it with readStatus and the is... helpers. LOAD
 * reads a file and, if fresh, keeps it in the static loadedPlaylist. EXPAND builds a new playlist
 * from that one plus four string-array resources, so it needs an earlier LOAD or
 * setLoadedPlaylist. SAVE writes loadedPlaylist. CANCEL is caught in onStartCommand on the main
 * thread and reaches the loader or expander that is currently running.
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

public class Audio460679_PlaylistManager extends IntentService
{
	public static final String ACTION_LOAD = "com.mivorio.dev717264.app887919.Audio460679.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev717264.app887919.Audio460679.PlaylistManager.action.EXPAND";
	/**
	 * Unlike the other actions, this one is acted on in onStartCommand; onHandleIntent has no
	 * branch for it.
	 */
	public static final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460679.PlaylistManager.action.CANCEL";
	public static final String ACTION_SAVE = "com.mivorio.dev717264.app887919.Audio460679.PlaylistManager.action.SAVE";

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
	 * them.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev717264.app887919.Audio460679.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev717264.app887919.Audio460679.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev717264.app887919.Audio460679.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev717264.app887919.Audio460679.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev717264.app887919.Audio460679.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * Only EXTRA_FILENAME and EXTRA_MAX_AGE_MILLISECS are filled in by this class
	 * (createLoadIntent); the resource-id and save extras read by EXPAND must come from intents
	 * built elsewhere in this class's package.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Public so receivers can read the status name that broadcastError and PLAYLIST_NOT_LOADED put
	 * here.
	 */
	public static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";

	private static final String SHARED_PREFS_NAME = "com.mivorio.dev717264.app887919.Audio460679.PlaylistManager";
	private static final String STATUS_PREF_KEY = "STATUS";
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Volatile because onStartCommand and onDestroy read them on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Static, so the playlist outlives any one service instance and is shared by LOAD, EXPAND,
	 * SAVE and the static getter and setter.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Mirrors the last setStatus call; broadcastError copies it into EXTRA_STATUS, so setStatus
	 * must come before each broadcastError.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set to true only by ACTION_CANCEL and never cleared here, so it lasts for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;

	public Audio460679_PlaylistManager()
	{
		super("Audio460679_PlaylistManager");
	}
	
	/** 
	* Creates an intent to load the specified playlist
	* with a maximum age of zero (indicating do not check age of the playlist)
	*/ 
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio460679_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A maximum age of 0 turns off the age check in loadPlaylist; when this extra is missing,
		// onHandleIntent uses 86400000 ms (24 × 60 × 60 × 1000, one day) instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
    	return intent;
	}

	/**
	 * Returns the playlist only when the loader neither failed nor was cancelled and the file is
	 * fresh; otherwise returns null and sets STALE, ERROR_LOADING or NOT_FOUND. A cancelled loader
	 * leaves the status at LOADING, and onHandleIntent detects the cancel. Example: maxAge 60000
	 * and a timestamp 90000 ms before now give age 90000 > 60000, so the result is STALE and null.
	 * A timestamp in the future (age < 0) is also STALE.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) 
	{
		Playlist playlist = null;
		// Stored in the field before loading, so a CANCEL arriving mid-load marks this loader as
		// cancelled.
		playlistStore = new Playlist.PlaylistLoader();
		try
		{
			if (playlistStore != null)
			{
				// Taken before load, so the age is measured from when loading started.
				long now = System.currentTimeMillis();
				playlistStore.load(this, fileName);
				if ( (!playlistStore.isCancelled()) && (!playlistStore.hasFailed()) )
				{
					long age = now - playlistStore.timestamp;
					if ( !(maxAgeMilliSecs <= 0) && ( (age < 0) || (age > maxAgeMilliSecs) ) )
					{
						// We have a playlist, but it is too old.
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = playlistStore.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent sends BROADCAST_PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
				}
				else if (playlistStore.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		}
		catch (FileNotFoundException e)
		{
			// Must come before the IOException catch, because FileNotFoundException is a subclass
			// of it.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Returns the status of the current playlist. Use only for checking the status 
	 * since the status of an already running command may change.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		// UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException for
		// any string that is not a constant name; setStatus only ever stores name().
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		
    	SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
    	if (prefs != null)
    	{
        	if (prefs.contains(STATUS_PREF_KEY))
        	{
        		ret = PlaylistStatus.valueOf( prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()) );
        	}
    	}
    	return ret;
	}
	
	public static String getActionPrefix()
	{
		// Equals SHARED_PREFS_NAME plus a dot, and begins every ACTION_ and BROADCAST_ string, but
		// not the EXTRA_ keys, which lack the Audio460679 segment.
		return "com.mivorio.dev717264.app887919.Audio460679.PlaylistManager" + '.';
	}

	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty name gives ERROR_SAVING and an error broadcast with
	 * whatever name was passed, which may be null. Otherwise the playlist is wrapped in a new
	 * loader held in playlistStore, and the result is SAVED plus a saved broadcast, or
	 * ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String toFileName) 
	{
		if ((playlist == null) || (toFileName == null) || ("".equals(toFileName)) )
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(toFileName, null);
			return;
		}
		
		// While the status is SAVING, onDestroy leaves this loader alone.
		setStatus(PlaylistStatus.SAVING);
		
		playlistStore = new Playlist.PlaylistLoader(playlist);
		if (playlistStore == null)
		{
			return;
		}
		
		try
		{
			playlistStore.save(this, toFileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(toFileName);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(toFileName, null);
		}
	}

	/**
	 * Updates both the field and the persisted value, so the static readers in other components
	 * see the change.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		storeStatus(STATUS_PREF_KEY, status);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
       	intent.setAction(BROADCAST_PLAYLIST_SAVED);
       	intent.addCategory(Intent.CATEGORY_DEFAULT);
       	intent.putExtra(EXTRA_FILENAME, filename);
       	broadcaster.sendBroadcast(intent);		
	}

	private void storeStatus(String prefKey, PlaylistStatus playlistStatus)
	{
    	SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
    	if (prefs != null)
    	{
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null)
    		{
    			editor.putString(prefKey, playlistStatus.name());
    			// commit writes synchronously, which is acceptable because this runs on the worker
    			// thread; the value is stored before any broadcast that follows.
    			editor.commit();
    		}
    	}
	}

	/**
	 * The filename and playlist id are added only when non-null, so receivers must allow for
	 * either being absent.
	 */
	private void broadcastError(String filename, String playlistId) 
	{
		Intent intent = new Intent();
       	intent.setAction(BROADCAST_ERROR);
       	intent.addCategory(Intent.CATEGORY_DEFAULT);
       	intent.putExtra(EXTRA_STATUS, status.name());
       	if (filename != null)
       	{
           	intent.putExtra(EXTRA_FILENAME, filename);
       	}
       	if (playlistId != null)
       	{
           	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
       	}
       	broadcaster.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	/**
	 * These helpers read preferences on each call, so they reflect the last stored status, not
	 * live progress.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
	}
	
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast uses this; it is set here, before any intent reaches onHandleIntent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
       	// A loader that is saving is not cancelled. A load still pending or running is marked
       	// CANCELLED by setting its state directly, while the expander is stopped through cancel().
       	if (status != PlaylistStatus.SAVING)
       	{
           	if (playlistStore != null)
           	{
           		if (playlistStore.isPending() || playlistStore.isRunning())
           		{
	           		playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
           		}
           	}
       	}
       	if (playlistExpander != null)
       	{
       		if (playlistExpander.isPending() || playlistExpander.isRunning())
       		{
       			playlistExpander.cancel();
       		}
       	}
    	super.onDestroy();
    }

	@Override
    protected void onHandleIntent(Intent intent) 
    {
        if (intent != null) 
        {
            // IntentService calls this on one worker thread, in arrival order, so LOAD, EXPAND and
            // SAVE never overlap.
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) 
            {
				// Set before reading the extras, so isLoadingOrExpanding is true for the whole
				// load, including the invalid-filename path.
				setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            	if ( (filename != null) && (!"".equals(filename)) )
            	{
                	Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                	// Any of three signals counts as a cancel: this instance's flag, the loader's
                	// state, or an expander cancelled during an earlier EXPAND by this instance.
                	if (cancelled || ((playlistStore != null) && (playlistStore.isCancelled())) || ((playlistExpander != null) && (playlistExpander.isCancelled())) )
                	{
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	broadcastError(filename, null);
                    	return;
                	}
            		if (playlist != null)
            		{
            			if (playlist != null)
            			{
                        	Intent broadcastIntent = new Intent();
                        	broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        	// Set before the broadcast, so a receiver calling getLoadedPlaylist
                        	// already gets the new playlist.
                        	loadedPlaylist = playlist;
                        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        	broadcaster.sendBroadcast(broadcastIntent);
            			}
                		return;
            		}
		        	// EXTRA_STATUS is STALE, NOT_FOUND or ERROR_LOADING here. If the loader failed
		        	// without an exception, it is also ERROR_LOADING.
		        	Intent broadcastIntent = new Intent();
		        	// Unlike the loaded broadcast, this carries no playlist id.
		        	broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		        	broadcaster.sendBroadcast(broadcastIntent);
            	}
            	else
            	{
    				// Reached when the filename is null or empty; the error broadcast then omits
    				// the filename.
    				setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
            	}
            }
            else if (ACTION_EXPAND.equals(action)) 
            {
				// The model is the static loadedPlaylist; without one there is nothing to expand,
				// and the error broadcast has neither a filename nor an id.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlistModel = loadedPlaylist;
            	Playlist newPlaylist = null;
           	
            	String playlistId = null;
            	if (playlistModel != null)
            	{
                	playlistId = playlistModel.id;
            	}
            	else
            	{
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                	return;
            	}

            	Resources resources = getResources();

            	// All four ids must name string arrays; the default 0 is never a valid resource
            	// id, so getStringArray would throw Resources.NotFoundException.
            	final int filesresId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// A null filename passes the empty check. If the flag is set, savePlaylist then
            	// sees null and ends in ERROR_SAVING after the expanded broadcast.
            	final boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

            	// Checked before reading resources, so a cancel received during an earlier request
            	// in this instance skips the work.
            	if (cancelled)
            	{
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, playlistModel.id);
        			return;
            	}
    			else if (playlistModel != null)
    			{
    				if (resources != null)
    				{
        				// Stored in the field before expanding, so a CANCEL arriving now calls
        				// cancel() on this expander.
        				playlistExpander = new Playlist.PlaylistExpander(playlistModel.id, playlistModel.name);
            			if (playlistExpander != null)
            			{
                			final String[] streamUrls = resources.getStringArray(filesresId);            			
                			final String[] titles = resources.getStringArray(titlesResId);            			
                			final String[] descriptions = resources.getStringArray(descriptionsResId);
                			final String[] trackTypes = resources.getStringArray(trackTypesResId);

        					// Carry the model's settings over to the expanded playlist
		        			playlistExpander.imageUrl = playlistModel.imageUrl;
		        			playlistExpander.files = playlistModel.files;
		        			playlistExpander.filter = playlistModel.filter;
		        			playlistExpander.options = playlistModel.options;
            		        newPlaylist = playlistExpander.expand(streamUrls, titles, descriptions, trackTypes).build();
            			}
    				}
    			}
	           	// A cancel during expand wins even if a playlist was built; loadedPlaylist is then
	           	// left unchanged.
	           	if ((playlistExpander != null) && (playlistExpander.isCancelled()))
            	{
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, playlistId);
                	return;
            	}
            	if (newPlaylist != null)
            	{
            		setStatus(PlaylistStatus.EXPANDED);
              		// AudioService receives the model playlist, not newPlaylist.
              		AudioService.onPlaylistExpanded(playlistModel);
            		if (newPlaylist != null)
            		{
                    	Intent broadcastIntent = new Intent();
                    	broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                       	// Replaces the shared playlist with the expanded one, so a later SAVE
                       	// writes the expanded version.
                       	loadedPlaylist = newPlaylist;
                    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    	broadcaster.sendBroadcast(broadcastIntent);            			
            		}
            		// Saving happens after the expanded broadcast, so the status goes EXPANDED,
            		// then SAVING, then SAVED or ERROR_SAVING.
            		if (saveAfterExpanding)
            		{
            			savePlaylist(newPlaylist, filename);
            		}
            	}
            	else
            	{
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, playlistId);
            	}
            }
            else if (ACTION_SAVE.equals(action)) 
            {
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
    			setStatus(PlaylistStatus.SAVING);
            	// Saves whatever loadedPlaylist holds at this moment; null gives ERROR_SAVING.
            	savePlaylist(loadedPlaylist, filename);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
    	// Cancel requests are handled here so they take effect before the queued intents are processed
    	if (intent != null)
    	{
    	    if (ACTION_CANCEL.equals(intent.getAction()))
    	    {
    	    	// Runs on the main thread, so cancellation takes effect even while the worker
    	    	// thread is busy with another intent.
    	    	cancelled = true;
    	
    	    	if (playlistStore != null)
    	    	{
    	       		playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	    	}
    	    	if (playlistExpander != null)
    	    	{
    	    		playlistExpander.cancel();
    	    	}
    	    	// stopSelf with no start id stops the service even though intents are still
    	    	// queued; onDestroy follows.
    	    	stopSelf();
    	    }
    	}
        // The CANCEL intent is still queued by super, but onHandleIntent has no branch for it, so
        // it does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }    	

}
