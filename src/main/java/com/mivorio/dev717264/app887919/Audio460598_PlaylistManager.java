/*
 * Runs playlist work for the app as a queued background service: a LOAD intent reads a playlist
 * file, EXPAND builds a fuller playlist from string-array resources, and SAVE writes a playlist
 * back to a file. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so static helpers can report progress without a service instance. The static
 * lastPlaylist is shared between steps: a successful load or expansion stores it, and later EXPAND
 * or SAVE requests read it. Outcomes go out as local broadcasts whose actions and extras are built
 * from the two prefixes, while CANCEL is acted on as soon as it arrives rather than waiting in the
 * queue.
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

public class Audio460598_PlaylistManager extends IntentService
{	
	/**
	 * Prefix for actions and broadcasts; with its trailing dot removed it also names the
	 * preferences file that holds the status.
	 */
	private static final String A="com.mivorio.dev717264.app887919.Audio460598.PlaylistManager.";	
	
	private static final String AS="com.mivorio.dev717264.app887919.";
	
	/**
	 * EXPAND and SAVE read this, so one of them run before any successful LOAD, expansion or
	 * setLastPlaylist reports an error.
	 */
	private static Playlist lastPlaylist = null;
	
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent result = new Intent(A + "action.LOAD", null, context, Audio460598_PlaylistManager.class);
		result.putExtra(AS + "PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 makes loadPlaylist accept the file however old it is; without this extra
		// onHandleIntent falls back to 86400000 ms, which is 24 hours.
		result.putExtra(AS + "PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
			
		return result;
	}
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the service's worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(A.substring(0, A.length() - 1), Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf would throw on a name that is not a constant; saveStatus only ever stores
			// status.name().
			result = PlaylistStatus.valueOf(name);
		}
		return result;
	}
	
	public static String getPrefix()
	{
		return A;
	}
	
	static void setLastPlaylist(Playlist playlist)
	{
		lastPlaylist = playlist;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// The loader is left alone while SAVING, so a save already under way is not marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
			loader.state= Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			// CANCEL is acted on here because onHandleIntent takes intents one at a time, so a
			// cancel queued behind a running LOAD would only be seen after it finished; the intent
			// is still queued below and ignored there.
			if ((A + "action.CANCEL").equals(action))
			{				
				cancelled = true;
				if (loader != null) loader.state= Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				
				stopSelf();
			}
		}	
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if ((A + "action.LOAD").equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(AS + "PlaylistManager.extra.FILENAME");
				final long maxAge = intent.getLongExtra(AS + "PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAge);
					
					// Checked after loading, so a cancel that arrives mid-load reports
					// CANCELLED_LOADING even when a playlist was read.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						
						return;
					}
						
					// A null playlist covers stale, missing and failed files; the STATUS extra
					// carries the reason loadPlaylist recorded, such as STALE or NOT_FOUND.
					if (playlist == null)
					{	
						Intent broadcast = new Intent();
				        broadcast.setAction(A + "broadcast.PLAYLIST_NOT_LOADED");
				        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				        broadcast.putExtra(AS + "PlaylistManager.extra.STATUS", status.name());
				        broadcast.putExtra(AS + "PlaylistManager.extra.FILENAME", filename);
				        broadcaster.sendBroadcast(broadcast);
					}
					else
					{
						if (playlist != null)
						{
							// Notify the activity or UI that the playlist is ready.
					        Intent broadcast = new Intent();
					        broadcast.setAction(A + "broadcast.PLAYLIST_LOADED");
					        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					        // Kept so a later EXPAND or SAVE intent can work on this playlist.
					        lastPlaylist = playlist;
					        broadcast.putExtra(AS + "PlaylistManager.extra.FILENAME", filename);
					        broadcast.putExtra(AS + "PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					        broadcaster.sendBroadcast(broadcast);
						}
					}
				}
				else
				{					
					// Reached when the filename extra is null or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ((A + "action.EXPAND").equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = lastPlaylist;
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					
					return;
				}
				final String playlistId = playlist.id;
				// Each resource id defaults to 0, so callers must supply all four arrays for the
				// expansion to read them.
				final int filesResId = intent.getIntExtra(AS + "PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra(AS + "PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra(AS + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra(AS + "PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra(AS + "PlaylistManager.extra.FILENAME");
				// A null filename passes the empty-string test, so the flag can be true then;
				// savePlaylist rejects the null and reports ERROR_SAVING.
				final boolean saveWhenExpanded = (!"".equals(filename) && intent.getBooleanExtra(AS + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
				
				Playlist newPlaylist = null;
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else
				{
					Resources res = getResources();
					if (res != null)
					{
						// The expander gets the old playlist's id and name here and its
						// description, genre, author and image below, so only the track data comes
						// from the resources.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expander != null)
						{
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							
							expander.description = playlist.description;
							expander.genre = playlist.genre;
							expander.author = playlist.author;
							expander.imageUrl = playlist.imageUrl;
							
							newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// Checked after expand returns, because a cancel from onStartCommand can stop the
				// expander while it is still running.
				if ((expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					
					return;
				}				
				else if (newPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
				
					AudioService.onPlaylistExpanded(playlist);
					if (newPlaylist != null)
					{
						// Notify the activity or UI that the playlist is ready.
				        Intent broadcast = new Intent();
				        broadcast.setAction(A + "broadcast.PLAYLIST_EXPANDED");
				        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				        // The expanded playlist replaces the loaded one, so a later SAVE writes
				        // the expanded version.
				        lastPlaylist = newPlaylist;
				        broadcast.putExtra(AS + "PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
				        broadcaster.sendBroadcast(broadcast);
					}
					// The save runs after the expanded broadcast, so listeners receive
					// PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
					if (saveWhenExpanded)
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
			else if ((A + "action.SAVE").equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist was stored last; if there is none, savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlist = lastPlaylist;
				final String filename = intent.getStringExtra(AS + "PlaylistManager.extra.FILENAME");
				
				savePlaylist(playlist, filename);
			}
			else if ((A + "action.CANCEL").equals(action))
			{				
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	static Playlist getLastPlaylist()
	{
		return lastPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here, and isSaving below counts it as saving too.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before the load, and the age is measured against the loader's
				// timestamp; for example, with maxAge 86400000 and a timestamp 90000000 ms older,
				// age exceeds maxAge and the result is STALE with a null playlist.
				long time= System.currentTimeMillis();
				loader.load(this, filename);
				if (loader != null && !loader.isCancelled() && !loader.hasFailed())
				{
					long age = time - loader.timestamp;
					// A negative age, meaning a timestamp later than the start time, also counts
					// as stale unless maxAge is 0 or less.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge))
					{
						result = loader.readPlaylist(this);						
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told only about fresh playlists; stale or failed loads
						// return null without notifying it.
						AudioService.onPlaylistLoaded(result);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
				else if (loader.hasFailed())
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
	
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// The field feeds this instance's broadcasts and the preference feeds readStatus in other
		// components.
		saveStatus("STATUS", status);		
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
        broadcast.setAction(A + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AS + "PlaylistManager.extra.STATUS", status.name());
        if (filename != null) broadcast.putExtra(AS + "PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) broadcast.putExtra(AS + "PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(broadcast);
	}
	
	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(A.substring(0, A.length() - 1), Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit(); 
			if (editor != null)
			{
				editor.putString(key, status.name());				
				// commit writes synchronously, so a readStatus call after setStatus returns
				// already sees the new value.
				editor.commit();
			}
		}
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Any path that leaves this false, including a null playlist, an empty filename or an
		// IOException, ends in ERROR_SAVING plus an error broadcast.
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// The status is set to SAVING before this loader is stored, so onDestroy will not
			// cancel it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e)
		        {
					e.printStackTrace();
				}
			}
		}			
		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcast = new Intent();
        broadcast.setAction(A + "broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AS + "PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(broadcast);
	}
	
	public Audio460598_PlaylistManager()
	{	
		// IntentService uses this name for its worker thread.
		super("Audio460598_PlaylistManager");
	}
}
