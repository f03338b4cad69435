/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps the resulting playlist in a static field, and reports each outcome as a local broadcast.
 * Each step records a status both in a volatile field and in private shared preferences, so the
 * static query helpers can learn the state from any Context without the service instance. LOAD
 * reads a file through a loader and keeps it only if it is young enough. EXPAND rebuilds the
 * current playlist from four string-array resources and may then save it, and SAVE writes the
 * current playlist to a file. A CANCEL intent is caught in onStartCommand on the main thread, so
 * it can flag and cancel work the worker is still doing.
 */
package com.mivorio.dev717264.app887919;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev717264.app887919.Playlist.PlaylistExpander;
import com.mivorio.dev717264.app887919.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio460563_PlaylistManager extends IntentService 
{
	/**
	 * Incoming request actions, matched in onStartCommand and onHandleIntent; createLoadIntent
	 * builds the LOAD one.
	 */
	private static final String ACTION_LOAD =
		"com.mivorio.dev717264.app887919.Audio460563.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE =
		"com.mivorio.dev717264.app887919.Audio460563.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND =
		"com.mivorio.dev717264.app887919.Audio460563.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL =
		"com.mivorio.dev717264.app887919.Audio460563.PlaylistManager.action.CANCEL";

	/**
	 * Name of the private preferences file that holds the last status under SP_STATUS, so the
	 * status outlives the service instance and readStatus can reach it.
	 */
	private static final String PREFS = "com.mivorio.dev717264.app887919.Audio460563.PlaylistManager";
	private static final String SP_STATUS = "STATUS";
	
	/**
	 * Outgoing actions, sent only through LocalBroadcastManager and so delivered only to receivers
	 * registered in this app's process.
	 */
	public static final String ACTION_LOADED = 
		"com.mivorio.dev717264.app887919.Audio460563.PlaylistManager.broadcast.PLAYLIST_LOADED";

	public static final String ACTION_NOT_LOADED = 
		"com.mivorio.dev717264.app887919.Audio460563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String ACTION_SAVED = 
		"com.mivorio.dev717264.app887919.Audio460563.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String ACTION_EXPANDED = 
		"com.mivorio.dev717264.app887919.Audio460563.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String ACTION_ERROR = 
		"com.mivorio.dev717264.app887919.Audio460563.PlaylistManager.broadcast.ERROR";
	
	/**
	 * EXTRA_FILENAME is read from requests and echoed in broadcasts; EXTRA_STATUS carries a
	 * PlaylistStatus name in NOT_LOADED and ERROR broadcasts.
	 */
	public static final String EXTRA_FILENAME = 
		"com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
	
	/**
	 * Maximum accepted age of a loaded file in milliseconds; a LOAD without it uses 86400000 (24
	 * hours), and zero or less accepts any age.
	 */
	public static final String EXTRA_MAX_AGE = 
		"com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	public static final String EXTRA_FILES_RES_ID =
		"com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID =
		"com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_PLAYLIST_ID =
		"com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";

	public static final String EXTRA_STATUS =
		"com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";

	/**
	 * Static so the playlist outlives each service instance; it may be null until a load, expand
	 * or setCurrentPlaylist stores one.
	 */
	private static Playlist _currentPlaylist;
	
	/**
	 * The volatile fields are shared between the main thread (onStartCommand, onDestroy) and the
	 * worker thread running onHandleIntent.
	 */
	private volatile boolean _cancelled;
	
	/**
	 * Holds whichever loader ran last, for a load or a save, so cancel and onDestroy can reach it.
	 */
	private volatile PlaylistLoader loader;
	
	private volatile PlaylistExpander _expander;
	
	private volatile PlaylistStatus _status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager _broadcastManager;

	public Audio460563_PlaylistManager() 
	{
		super("Audio460563_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set here rather than in the constructor because the service's Context is usable only
		// once onCreate runs.
		_broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A load or expand still pending or running is cancelled when the service goes away; the
		// loader is left alone while the status is SAVING, so a save in progress is not marked
		// cancelled.
		if (_status != PlaylistStatus.SAVING &&
			loader != null && (loader.isPending() || loader.isRunning()))
		{
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (_expander != null && (_expander.isPending() || _expander.isRunning()))
		{
			_expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a cancel takes effect while
		// onHandleIntent is still busy with an earlier request instead of waiting behind it.
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action))
			{
				_cancelled = true;

				if (loader != null)
				{
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (_expander != null)
				{
					_expander.cancel();
				}
				
                stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void setStatus(PlaylistStatus status)
	{
		_status = status;
		// Written on every change so readStatus and the static helpers see it from any Context.
		writeStatus(SP_STATUS, status);
	}
	
	private void writeStatus(String key, PlaylistStatus status)
	{
		SharedPreferences preferences = this.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows setStatus is sent.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored; otherwise the stored string is mapped back
	 * with valueOf, so it must be a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		
		if (preferences != null && preferences.contains(SP_STATUS))
		{
			status = PlaylistStatus.valueOf(
				preferences.getString(SP_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return _currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return PlaylistStatus.EXPANDING == readStatus(context);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		
		return PlaylistStatus.LOADING == status || (PlaylistStatus.EXPANDING == status);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		
		return PlaylistStatus.SAVING == status || (PlaylistStatus.EXPANDING == status);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) 
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
				
				// A null or empty filename skips loading and reports ERROR_LOADING; for null, no
				// filename extra is added to the error broadcast.
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAge);
					
					// A cancel can arrive while loadPlaylist runs, so the flag, loader and
					// expander are all checked after it returns; a cancelled load is reported as
					// CANCELLED_LOADING even if a playlist came back.
					if (!_cancelled && (loader == null || !loader.isCancelled()) &&
						(_expander == null || !_expander.isCancelled()))
					{
						if (playlist != null)
						{
							Intent loadedIntent = new Intent();
							
							loadedIntent.setAction(ACTION_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Stored before broadcasting so a receiver calling getCurrentPlaylist
							// sees the new playlist.
							_currentPlaylist = playlist;
							
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							_broadcastManager.sendBroadcast(loadedIntent);
						}
						else
						{
							Intent notLoadedIntent = new Intent();
							
							notLoadedIntent.setAction(ACTION_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Carries the status set by loadPlaylist (NOT_FOUND, STALE,
							// ERROR_LOADING).
							notLoadedIntent.putExtra(EXTRA_STATUS, _status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							
							_broadcastManager.sendBroadcast(notLoadedIntent);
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
				
				final Playlist playlist = _currentPlaylist;
				
				if (playlist != null)
				{
					// Each id defaults to 0 when absent, and all four go to getStringArray, so a
					// caller must supply valid array resource ids.
					final int filesResId = 
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					
					final int titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						
					final int descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						
					final int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					final String filename =
						intent.getStringExtra(EXTRA_FILENAME);
					
					// True only when the flag is set and the filename is not empty; a null
					// filename still passes ("".equals(null) is false) but savePlaylist then
					// reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist expanded = null;
					
					// Catches a cancel that arrived before expansion began, before any expander is
					// built.
					if (_cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						final Resources res = this.getResources();
						
						if (res != null)
						{
							// Assigned to the field before expand runs so onStartCommand and
							// onDestroy can cancel it midway.
							_expander = new PlaylistExpander(playlist.id, playlist.name);
							
							if (_expander != null)
							{
								// Carry the current playlist's settings over to the expanded one
								_expander.currentIndex = playlist.getCurrentIndex();
								_expander.shuffleMode = playlist.shuffleMode;
								_expander.position = playlist.position;
								_expander.repeatMode = playlist.repeatMode;
								
								expanded = _expander.expand(
									res.getStringArray(filesResId),
									res.getStringArray(titlesResId),
									res.getStringArray(descriptionsResId),
									res.getStringArray(trackTypesResId)).build();
							}
						}
					}
					
					// A cancel during expand is detected here; the result is discarded and the
					// current playlist stays as it was.
					if (_expander != null && _expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					
					if (expanded != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						
						Intent expandedIntent = new Intent();
						
						expandedIntent.setAction(ACTION_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Replaced before the broadcast so receivers read the expanded playlist;
						// with saveAfterExpanding the final status becomes SAVED or ERROR_SAVING
						// instead of EXPANDED.
						_currentPlaylist = expanded;
						
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						
						_broadcastManager.sendBroadcast(expandedIntent);
						
						if (saveAfterExpanding)
						{
							savePlaylist(expanded, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist.id);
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
				
				// Saves whatever playlist is current; if none has been stored, savePlaylist
				// reports ERROR_SAVING.
				final Playlist playlist = _currentPlaylist;
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Matches the start of the action names and PREFS, not the extra keys, which use a shorter
	 * prefix.
	 */
	public static String getPrefix()
	{
		return "com.mivorio.dev717264.app887919.Audio460563.PlaylistManager.";
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(
			ACTION_LOAD, null, context, Audio460563_PlaylistManager.class);
		
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept the file however old it is.
        intent.putExtra(EXTRA_MAX_AGE, 0L); 
        
        return intent;
	}

	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		
		loader = new PlaylistLoader();
		
		if (loader != null)
		{
			try
			{
				// Time is taken before loading, so age counts from the start of the load. Example:
				// maxAge 86400000 and a timestamp 90000000 ms earlier give age 90000000, which is
				// STALE and returns null.
				long currentTime = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				// A cancelled load returns null and leaves the status unchanged; a failed one sets
				// ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long age = currentTime - loader.timestamp;
					
					// A negative age, from a timestamp later than now, is rejected as STALE unless
					// maxAge disables the check.
					if (maxAge <= 0 || age >= 0 && age <= maxAge)
					{
						playlist = loader.readPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException ex)
			{
				// FileNotFoundException is a subclass of IOException, so its catch must come first
				// to report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces the loader field, so a later cancel or onDestroy acts on this save.
			loader = new PlaylistLoader(playlist);
			
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
					
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		
		intent.setAction(ACTION_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		
		_broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Lets other code install the playlist that the next EXPAND or SAVE works on.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		_currentPlaylist = playlist;
	}
	
	/**
	 * The status extra is taken from _status, so callers set the status first; filename and
	 * playlistId are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_STATUS, _status.name());
		
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		_broadcastManager.sendBroadcast(intent);
	}
}
