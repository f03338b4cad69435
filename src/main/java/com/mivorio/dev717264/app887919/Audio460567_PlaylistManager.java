/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads a playlist file through a loader
 * task and checks its age against a limit. A successful result is kept in a static field that the
 * expand and save paths read. An expand builds a fuller playlist from four string-array resources
 * plus that playlist's metadata, and can save it afterwards. Every status change is written to
 * shared preferences, where the static query methods read it back. Cancel requests are caught in
 * onStartCommand, which sets a flag and stops any task in flight.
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

public class Audio460567_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives each service instance. It is set by a successful load or expand or by
	 * setCurrentPlaylist, and read by the expand and save paths, which have nothing to work on
	 * while it is null.
	 */
	private static Playlist lastPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread; error broadcasts report whatever value this holds at the time.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Set only by a cancel request and never cleared in the shown code, so every request this
	 * instance handles afterwards is reported as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	public Audio460567_PlaylistManager()
	{
		super("Audio460567_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file loaded through this
	 * intent is accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, 
				Audio460567_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}	
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) 
			{
				// LOADING is written before the filename is validated, so a missing filename still
				// goes LOADING, then ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						86400000L);
				
				if (filename != null && !"".equals(filename))
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMS);
					
					// Don't report success or failure if the load was cancelled.
					
					if (!cancelled && 
							(loadTask == null || !loadTask.isCancelled()))
					{
						// expandTask is whatever an earlier expand request left in this instance;
						// if that one was cancelled, this load is reported as cancelled too.
						if (expandTask == null || 
								!expandTask.isCancelled())
						{
							// With no cancel seen, a null result means loadPlaylist has already
							// set the reason, for example STALE or NOT_FOUND, which receivers get
							// in the status extra.
							if (playlist == null)
							{
								final Intent doneIntent = new Intent();
								
								doneIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
								doneIntent.addCategory(Intent.CATEGORY_DEFAULT);			
								doneIntent.putExtra(EXTRA_STATUS, status.name());
								doneIntent.putExtra(EXTRA_FILENAME, filename);
								
								broadcastManager.sendBroadcast(doneIntent);
							}
							else
							{
								if (playlist != null)
								{
									final Intent doneIntent = new Intent();
									
									doneIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
									doneIntent.addCategory(Intent.CATEGORY_DEFAULT);			
									
									// Stored before the broadcast, so a receiver calling
									// getCurrentPlaylist sees the new playlist.
									lastPlaylist = playlist;
									
									doneIntent.putExtra(EXTRA_FILENAME, filename);
									doneIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
									
									broadcastManager.sendBroadcast(doneIntent);
								}
							}
						}
						else
						{
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Copied to a local so that later changes to the static field cannot alter the
				// source in the middle of this request.
				final Playlist sourcePlaylist = lastPlaylist;
				
				if (sourcePlaylist != null)
				{
					final String playlistId = sourcePlaylist.id;
					// All four resource ids must be supplied; the default of 0 names no resource,
					// and getStringArray throws Resources.NotFoundException for it.
					final int filesId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; if saving was requested, savePlaylist then
					// rejects it and reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, 
									false);
					Playlist playlist;
					
					// Covers a cancel that arrived before this request started: report it and
					// return without building anything.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						playlist = null;
						return;
					}
					else if (sourcePlaylist != null)
					{
						final Resources res = getResources();
						
						if (res != null)
						{
							// The expander gets only the id and name; the remaining metadata is
							// copied onto it below, before expand runs.
							expandTask = new Playlist.PlaylistExpander(sourcePlaylist.id, 
									sourcePlaylist.name);
							
							if (expandTask != null)
							{
								final String[] files = res.getStringArray(filesId);
								final String[] titles = res.getStringArray(titlesId);
								final String[] descriptions = res.getStringArray(descriptionsId);
								final String[] trackTypes = res.getStringArray(trackTypesId);
								
								expandTask.description = sourcePlaylist.description;
								expandTask.album = sourcePlaylist.album;
								expandTask.author = sourcePlaylist.author;
								expandTask.imageUrl = sourcePlaylist.imageUrl;
								
								// The four arrays are passed as parallel lists, and build yields
								// the new playlist that replaces lastPlaylist below.
								playlist = expandTask.expand(files, titles, descriptions, trackTypes)
										.build();
							}
							else
							{
								playlist = null;
							}
						}
						else
						{
							playlist = null;
						}
					}
					else
					{
						playlist = null;
					}
				
					// A cancelled expansion is reported with the cancelled status.
					
					if (expandTask != null && 
							expandTask.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService is given the source playlist, before lastPlaylist is
						// replaced with the expanded one.
						AudioService.onPlaylistExpanded(sourcePlaylist);
						
						if (playlist != null)
						{
							final Intent doneIntent = new Intent();
							
							doneIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							doneIntent.addCategory(Intent.CATEGORY_DEFAULT);			
							
							lastPlaylist = playlist;
							
							doneIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							broadcastManager.sendBroadcast(doneIntent);
						}
						
						// The save runs after the expanded broadcast, so the stored status moves
						// on from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);              
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) 
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever lastPlaylist holds; a null playlist or a missing filename ends in
				// ERROR_SAVING and an error broadcast.
				savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) 
			{
				// Handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// We handle onStartCommand() just so we can handle cancel commands.
	
		if (intent != null && 
				ACTION_CANCEL.equals(intent.getAction()))
		{
			// onStartCommand runs on the main thread before the intent is queued, so this reaches
			// a request that is already running; super still queues the cancel intent, which
			// onHandleIntent then ignores.
			cancelled = true;
			
			// The loader is cancelled by setting its state directly, the expander through
			// cancel().
			if (loadTask != null)
				loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			
			if (expandTask != null)
				expandTask.cancel();
			
			// stopSelf stops the service, which brings onDestroy below.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * loadTask is not cancelled while status is SAVING, because savePlaylist reuses that field for
	 * the save's loader, so a save in flight is left to finish.
	 */
	@Override
	public void onDestroy()
	{
		// Cancel any load or expand that is still running when the service
		// is stopped.
		
		if (status != PlaylistStatus.SAVING && 
				loadTask != null && 
				(loadTask.isPending() || loadTask.isRunning()))
		{
			loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expandTask != null && 
				(expandTask.isPending() || expandTask.isRunning()))
		{
			expandTask.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Returns a playlist only when the load is neither cancelled nor failed and the file is young
	 * enough; otherwise returns null with the reason in status. For example, with maxAgeMS
	 * 86,400,000 and a file timestamp 90,000,000 ms before the request, the age exceeds the limit
	 * and the result is STALE. A timestamp in the future gives a negative age, which also counts
	 * as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMS)
	{
		loadTask = new Playlist.PlaylistLoader();
		Playlist playlist = null;		
		
		if (loadTask != null)
		{
			try 
			{						
				// Taken before the load, so the time spent loading is not counted in the file's
				// age.
				final long timeRequested =  System.currentTimeMillis();	
				loadTask.load(this, filename);
				
				if (!loadTask.isCancelled() && 
						!loadTask.hasFailed())
				{
					final long playlistFileAge = timeRequested - loadTask.timestamp;
					
					// A max age of 0 or less skips the age check, so the file is read whatever its
					// timestamp.
					if (maxAgeMS > 0 && 
							(playlistFileAge < 0 || 
							playlistFileAge > maxAgeMS))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loadTask.readPlaylist(this);						
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
					}	
				}
				else if (loadTask.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} 
			catch (FileNotFoundException ex) 
			{
				// This catch sits before the IOException one because FileNotFoundException is a
				// subclass; missing files get their own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) 
			{				
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Replaces loadTask with a loader wrapping the playlist and writes it to the file. On success
	 * it reports SAVED with a saved broadcast. Rejected input or an IOException leaves success
	 * false and reports ERROR_SAVING instead.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean success = false;
		
		if (playlist != null &&
				filename != null && 
				!"".equals(filename))
		{			
			// SAVING is set before the loader is created, so onDestroy leaves that loader alone.
			setStatus(PlaylistStatus.SAVING);
			loadTask = new Playlist.PlaylistLoader(playlist);
			
			if (loadTask != null)
			{				
				try 
				{					
					loadTask.save(this, filename);	
					
					setStatus(PlaylistStatus.SAVED); 
					broadcastPlaylistSaved(filename);		
					success = true;
				}
				catch (IOException ex) {
					ex.printStackTrace();		
				}
			}
			else
				return;
		}
		
		if (!success)
		{
			setStatus(PlaylistStatus.ERROR_SAVING); 
			broadcastError(filename, null);				    		        		
		}
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent doneIntent = new Intent();
					
		doneIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		doneIntent.addCategory(Intent.CATEGORY_DEFAULT);						
		doneIntent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(doneIntent);		
	}
	
	/**
	 * The broadcast carries the current status, so callers set the status first; a null filename
	 * or id is left out of the extras.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent errorIntent = new Intent();

		errorIntent.setAction(ACTION_BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);						
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		
		if (playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(errorIntent);		    
	}
	
	/**
	 * Each change goes both to the field and to preferences; commit writes synchronously on the
	 * calling thread.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}
	
	private static final String ACTION_PREFIX = "com.mivorio.dev717264.app887919.Audio460567.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev717264.app887919.PlaylistManager.extra.";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "PlaylistManager.action.CANCEL";
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Every action and broadcast string above begins with this value.
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX + "PlaylistManager.";
	}
	
	// The status is cached in shared preferences so that other components
	// can read it.
		
	private void saveStatus(String key, PlaylistStatus status)
	{
		// Must match the name computed in readStatus, or the two would use different preference
		// files.
		final String PLAYLIST_PREFS_NAME = ACTION_PREFIX + "PlaylistManager";
		
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS_NAME, 
				MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
		
	/**
	 * Returns UNKNOWN when nothing has been stored. valueOf throws IllegalArgumentException if the
	 * stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		final String PLAYLIST_PREFS_NAME = ACTION_PREFIX + "PlaylistManager";
		
		PlaylistStatus loadedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PLAYLIST_PREFS_NAME, 
				MODE_PRIVATE);
		
		if (prefs != null && 
				prefs.contains(PREF_STATUS))
		{
			loadedStatus = PlaylistStatus.valueOf(
					prefs.getString(PREF_STATUS, 
							PlaylistStatus.UNKNOWN.name()));			
		}
		
		return loadedStatus;
	}
	
	static  void setCurrentPlaylist(Playlist playlist)
	{
		lastPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist()
	{
		return lastPlaylist;
	}
	static boolean isExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING also counts as loading here.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING also counts as saving here.
	 */
	static boolean isSaving(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING;
	}
}
