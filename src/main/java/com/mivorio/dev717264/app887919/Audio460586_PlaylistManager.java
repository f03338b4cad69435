/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step writes a PlaylistStatus both to a field
 * and to SharedPreferences, so the static helpers can query progress from any context without
 * binding to the service. The working playlist lives in a static field that outlives each service
 * instance: a successful load or expand sets it, and expand and save read it, so an expand needs a
 * loaded or set playlist first. Cancel requests are caught in onStartCommand on the main thread,
 * which flags the running loader or expander that the worker is waiting on.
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

public class Audio460586_PlaylistManager extends IntentService
{
	/**
	 * Only exposed through getPrefix; nothing shown here builds keys from it.
	 */
	private static final String PREFIX = "com.mivorio.dev717264.app887919.Audio460586.PlaylistManager.";
	
	private static final String ACTION_LOAD = "com.mivorio.dev717264.app887919.Audio460586.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev717264.app887919.Audio460586.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460586.PlaylistManager.action.CANCEL";
	
	/**
	 * Extras sent by callers and also copied into outgoing broadcasts so receivers can match a
	 * result to its file.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String PREFS_FILE_NAME = "com.mivorio.dev717264.app887919.Audio460586.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	public static final String PLAYLIST_LOADED = "com.mivorio.dev717264.app887919.Audio460586.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev717264.app887919.Audio460586.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	public static final String PLAYLIST_SAVED = "com.mivorio.dev717264.app887919.Audio460586.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	public static final String ERROR = "com.mivorio.dev717264.app887919.Audio460586.PlaylistManager.broadcast.ERROR";
	
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
	
	public static final String ACTION_EXPAND = "com.mivorio.dev717264.app887919.Audio460586.PlaylistManager.action.EXPAND";
	public static final String PLAYLIST_EXPANDED = "com.mivorio.dev717264.app887919.Audio460586.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	public static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
	
	/**
	 * Volatile because setStatus writes it on the worker thread while onDestroy reads it on the
	 * main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
	/**
	 * Static so the playlist survives between service instances; an IntentService stops once its
	 * queue empties. Failed or cancelled operations leave the previous value in place.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Set from onStartCommand on the main thread and read by the worker; once true it stays true
	 * for the rest of this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced for every load and every save, so onDestroy and onStartCommand may see a loader
	 * that is only saving.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Assigned in onCreate, which runs before any intent is handled, so every broadcast method can
	 * use it.
	 */
	private LocalBroadcastManager broadcastManager;
	
	public Audio460586_PlaylistManager()
	{
		super("Audio460586_PlaylistManager");
	}

	public static String getPrefix()
	{
		return PREFIX;
	}

	/**
	 * A missing preferences file or missing key yields UNKNOWN; otherwise the stored enum name is
	 * turned back into a constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			if (prefs.contains(PREF_STATUS))
			{
				String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			
				result = PlaylistStatus.valueOf(statusName);
			}
		}
		
		return result;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Reads only the persisted status, so it reflects the last setStatus call even from a
	 * component that never saw this service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A max age of 0 accepts a saved playlist of any age; onHandleIntent falls back to 86,400,000
	 * ms (24 hours) only when the extra is absent.
	 */
	static Intent buildLoadIntent(Context packageContext, String filename)
	{
		Intent result = new Intent(ACTION_LOAD, null, packageContext, Audio460586_PlaylistManager.class);
		
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return result;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A save in progress is left to finish, because the loader field then holds the saving loader.
	 * The expander is cancelled whatever the status.
	 */
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistLoader != null)
			{
				if (playlistLoader.isPending() || playlistLoader.isRunning())
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
	
	private void setStatus(PlaylistStatus status)
	{
		// The status is written with commit rather than apply, so the value is on disk before the
		// next step and readStatus elsewhere sees it right away.
		this.status = status;
		
		saveStatus(PREF_STATUS, status);
	}
	
	private void saveStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			
			if (prefsEditor != null)
			{
				prefsEditor.putString(key, value.name());
				
				prefsEditor.commit();
			}
		}
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcast = new Intent();
		
		broadcast.setAction(PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcast.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		
		broadcast.setAction(ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		// The current status name lets receivers tell which operation failed, since every failure
		// uses this one action.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
		{
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null)
		{
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Returns a playlist only when the file is read, not cancelled, not failed and young enough;
	 * every other path returns null with the reason in the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist result = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader != null)
		{
			try
			{
				long millisecsAtStart = System.currentTimeMillis();
				
				playlistLoader.load(this, filename);
				
				// A cancelled open leaves the status unchanged and returns null; a failed one sets
				// ERROR_LOADING.
				if ((!playlistLoader.isCancelled()) && (!playlistLoader.hasFailed()))
				{
					// Worked example: a start at 10,000 ms and a file timestamp of 4,000 ms gives
					// an age of 6,000 ms. A max age of 5,000 marks it STALE; a max age of
					// 86,400,000 accepts it.
					long age = millisecsAtStart - playlistLoader.timestamp;
					
					// a max age of zero or less accepts a playlist of any age
					if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs)))
					{
						// The playlist is only read after the age check passes, so a stale file is
						// never turned into a Playlist. AudioService is told before the caller
						// stores it as current.
						result = playlistLoader.readPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(result);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistLoader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * Saves only a non-null playlist to a non-empty filename; any other input, or an IOException
	 * while writing, ends in ERROR_SAVING plus an error broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saved;
		
		saved = false;
		
		if ((playlist != null) && (filename != null) && (!"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Reuses the loader field, which is why onDestroy checks for SAVING before cancelling
			// it.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			
			// Set before the write so only the IOException path clears it.
			saved = true;
	
			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					
					saved = false;
				}
			}
		}
		
		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(filename, null);
		}
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
	    if (intent != null)
	    {
	        final String action = intent.getAction();
	        
	        if (ACTION_LOAD.equals(action))
	        {
	        	Playlist loadedPlaylist = null;
	        	
	        	// LOADING is set before the filename is checked, so even a missing filename passes
	        	// through LOADING before ERROR_LOADING.
	        	setStatus(PlaylistStatus.LOADING);
	        	
	        	String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
	        	
	        	if ((filename == null) || ("".equals(filename)))
	        	{
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        		
	        		broadcastError(filename, null);
	        	}
	        	else
	        	{
	        		loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
	        		
		        	// Cancellation wins over any result: a loaded playlist is dropped if the
		        	// service flag, the loader or the expander field reports cancelled.
		        	if ((cancelled) || ((playlistLoader != null) && (playlistLoader.isCancelled())) || ((playlistExpander != null) && (playlistExpander.isCancelled())))
		        	{
		        		setStatus(PlaylistStatus.CANCELLED_LOADING);
		        		
		        		broadcastError(filename, null);
		        	}
		        	else if (loadedPlaylist != null)
		        	{
		        		if (loadedPlaylist != null)
		        		{
				        	Intent broadcast = new Intent();
				        	
				        	broadcast.setAction(PLAYLIST_LOADED);
				        	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				        	
				        	// The static playlist is replaced only on a successful load.
				        	currentPlaylist = loadedPlaylist;
				        	
				        	broadcast.putExtra(EXTRA_FILENAME, filename);
				        	broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
				        	
				        	broadcastManager.sendBroadcast(broadcast);
		        		}
		        	}
		        	else
		        	{
		    	        Intent broadcast = new Intent();
		    	        
		    	        broadcast.setAction(PLAYLIST_NOT_LOADED);
		    	        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    	        
		    	        // The status explains the failure: STALE, NOT_FOUND or ERROR_LOADING.
		    	        broadcast.putExtra(EXTRA_STATUS, status.name());
		    	        broadcast.putExtra(EXTRA_FILENAME, filename);
		    	        
		    	        broadcastManager.sendBroadcast(broadcast);
		        	}
	        	}
	        }
	        else if (ACTION_EXPAND.equals(action))
	        {
	        	setStatus(PlaylistStatus.EXPANDING);
	        	
	        	int filesResId;
	        	int titlesResId;
	        	int descriptionsResId;
	        	int trackTypesResId;
	        	String filename;
	        	boolean saveAfterExpanding;
	        	
	        	// Copies the static reference so a later setCurrentPlaylist cannot change which
	        	// playlist this request expands.
	        	Playlist contractedPlaylist = currentPlaylist;
	        	Playlist expandedPlaylist = null;
	        	
        		String playlistId = null;
	        	
	        	if (contractedPlaylist != null)
	        	{
	        		playlistId = contractedPlaylist.id;
	        		
		        	// An absent extra gives resource id 0 here.
		        	filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		        	titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		        	descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		        	trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		        	
		        	filename = intent.getStringExtra(EXTRA_FILENAME);
		        	
		        	saveAfterExpanding = false;
		        	
		        	// An empty filename always means no save after expanding; any other filename
		        	// takes the flag from the intent.
		        	if (!"".equals(filename))
		        	{
		        		saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		        	}
		        	
		        	// A cancel that arrived before any work started ends the request here, with
		        	// the contracted playlist id in the error broadcast.
		        	if (cancelled)
		        	{
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		
		        		broadcastError(null, contractedPlaylist.id);
		        		return;
		        	}
		        	else
		        	{
		    	    	if (contractedPlaylist != null)
		    	    	{
		        			Resources resources;
		        			
		        			resources = getResources();
		        			
		        			if (resources != null)
		        			{
		        				playlistExpander = new Playlist.PlaylistExpander(contractedPlaylist.id, contractedPlaylist.name);
		        				
		        				if (playlistExpander != null)
		        				{
		        		        	String[] filesArray = resources.getStringArray(filesResId);
		        		        	String[] titlesArray = resources.getStringArray(titlesResId);
		        		        	String[] descriptionsArray = resources.getStringArray(descriptionsResId);
		        		        	String[] trackTypesArray = resources.getStringArray(trackTypesResId);
		        		        	
		        		        	Playlist.PlaylistExpander expander = playlistExpander;
		        		        	
		        		        	// Header fields are copied from the contracted playlist before
		        		        	// expand, and only the track lists come from the four resource
		        		        	// arrays.
		        		        	expander.author = contractedPlaylist.author;
		        		        	expander.title = contractedPlaylist.title;
		        		        	expander.album = contractedPlaylist.album;
		        		        	expander.year = contractedPlaylist.year;
		        					
		        		        	expandedPlaylist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
		        				}
		        			}
		    	    	}
		        	}
		        	
		        	// Checked after expand returns, so a cancel during expansion drops the result
		        	// even if a playlist was built.
		        	if ((playlistExpander != null) && (playlistExpander.isCancelled()))
		        	{
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		
		        		broadcastError(null, playlistId);
		        	}
		        	else if (expandedPlaylist != null)
		        	{
		        		setStatus(PlaylistStatus.EXPANDED);
		        		
		        		// AudioService receives the contracted playlist, before the static field
		        		// is switched to the expanded one.
		        		AudioService.onPlaylistExpanded(contractedPlaylist);
		        		
		        		if (expandedPlaylist != null)
		        		{
				        	Intent broadcast = new Intent();
				        	
				        	broadcast.setAction(PLAYLIST_EXPANDED);
				        	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				        	
				        	currentPlaylist = expandedPlaylist;
				        	
				        	broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				        	
				        	broadcastManager.sendBroadcast(broadcast);
		        		}
		        		
	        			// Saving runs after the expanded broadcast, so the status moves on from
	        			// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
	        			if (saveAfterExpanding)
	        			{
	        				savePlaylist(expandedPlaylist, filename);
	        			}
		        	}
		        	else
		        	{
		        		setStatus(PlaylistStatus.ERROR_EXPANDING);
		        		
		        		broadcastError(null, playlistId);
		        	}
	        	}
	        	else
	        	{
	        		// There is no current playlist to expand, so the error carries neither a
	        		// filename nor an id.
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		
	        		broadcastError(null, null);
	        	}
	        }
	        else if (ACTION_SAVE.equals(action))
	        {
	        	// Saves whatever playlist is current at the time this intent is handled, including
	        	// one set by an earlier expand in the same queue.
	        	setStatus(PlaylistStatus.SAVING);
	        	
	        	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
	        }
	        else if (ACTION_CANCEL.equals(action))
	        {
	        	// cancellation is handled in onStartCommand
	        }
	    }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null)
	    {
	        final String action = intent.getAction();
	        
	        if (ACTION_CANCEL.equals(action))
	        {
	        	cancelled = true;
	        	
	        	if (playlistLoader != null)
	        	{
	        		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        	}
	        	
	        	if (playlistExpander != null)
	        	{
	        		playlistExpander.cancel();
	        	}
	        	
	        	stopSelf();
	        }
	    }
	
		return super.onStartCommand(intent, flags, startId);
	}


}
