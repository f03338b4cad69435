/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reporting each outcome through local broadcasts. Each step is also stored as a status in shared
 * preferences, so other components can poll it through the static readStatus-based checks without
 * a service instance. A load reads a named file with Playlist.PlaylistLoader, rejects it if older
 * than a max age, and publishes it as the static currentPlaylist. An expand rebuilds
 * currentPlaylist from four string-array resources with Playlist.PlaylistExpander and can then
 * save it, and a save writes currentPlaylist to a file. Cancel requests are handled in
 * onStartCommand on the main thread and reach the running work through the volatile fields.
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

public class Audio460726_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives each service instance and is shared with callers of
	 * getCurrentPlaylist; this service replaces it only after a successful load or expand.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Last status set by this instance; its name is sent in error and not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel request on the main thread and read by the worker thread; nothing in this
	 * class clears it.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Kept in a field so a cancel request or onDestroy can reach the load or save running on the
	 * worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander builder;
	
	public Audio460726_PlaylistManager()
	{
		super("Audio460726_PlaylistManager");
	}

	/**
	 * The caller starts the service with this intent, so the file is loaded whatever its age.
	 */
	static Intent buildLoadIntent(Context context, String fileName)
	{
		Intent intent = new Intent(LOAD_ACTION, null,
			context, Audio460726_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, fileName);
		// a max age of 0 disables the staleness check
		intent.putExtra(MAX_AGE_EXTRA, 0L);
		return intent;
	}
	
	/**
	 * A null playlist or a null or empty file name counts as a failure, and so does an
	 * IOException. Either way the result is ERROR_SAVING plus an error broadcast carrying the file
	 * name.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		boolean success = false;

		if ((playlist != null) && (fileName != null) && (! "".equals(fileName)))
		{
			setStatus(PlaylistStatus.SAVING);
			
			try
			{
				this.loader = new Playlist.PlaylistLoader(playlist);
				if (this.loader != null)
				{
					this.loader.save(this, fileName);
					success = true;
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		if (success)
		{
			setStatus(PlaylistStatus.SAVED);
			sendPlaylistSavedBroadcast(fileName);
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(fileName, null);
		}
	}

	/**
	 * Returns a playlist only when the loader finished without cancelling or failing and the file
	 * is fresh enough; otherwise it returns null with status STALE, ERROR_LOADING or NOT_FOUND. A
	 * cancelled load leaves the status at LOADING for the caller to handle.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge)
	{
		Playlist playlist = null;
		
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null)
		{
			try
			{
				// Taken before loading, so the time spent reading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				
				this.loader.load(this, fileName);
				
				if ((! this.loader.isCancelled()) && (! this.loader.hasFailed()))
				{
					long age = now - this.loader.timestamp;
					// Example: with the default maxAge of 86400000 ms, a file stamped 90000000 ms
					// before now is STALE. A timestamp in the future gives a negative age, which
					// is also rejected unless maxAge is 0 or less.
					if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge)))
					{
						playlist = this.loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (this.loader.hasFailed())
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

		return playlist;
	}
	
	private void sendPlaylistSavedBroadcast(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME_EXTRA, fileName);
		this.broadcastManager.sendBroadcast(intent);
	}

	private void sendErrorBroadcast(String fileName, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the instance field, so the broadcast carries whatever error status was set just
		// before this call.
		intent.putExtra(STATUS_EXTRA, status.name());
		if (fileName != null)
		{
			intent.putExtra(FILENAME_EXTRA, fileName);
		}
		if (playlistId != null)
		{
			intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The persisted copy is what the static checks read, so both copies must be set together.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(STATUS_PREF_NAME, status);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
	 * the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
			PREFS_NAME, Context.MODE_PRIVATE);

		if ((prefs != null) && (prefs.contains(STATUS_PREF_NAME)))
		{
			status = PlaylistStatus.valueOf(
				prefs.getString(STATUS_PREF_NAME, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private void saveStatus(String name, PlaylistStatus value)
	{
		SharedPreferences prefs =
			super.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(name, value.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows on this thread.
				prefsEditor.commit();
			}
		}
	}
	
	// Intent actions
	private static final String INTENT_PACKAGE = "com.mivorio.dev717264.app887919.Audio460726";
	private static final String INTENT_ACTION_PREFIX =
		INTENT_PACKAGE + ".PlaylistManager.action.";
	private static final String INTENT_BROADCAST_PREFIX =
		INTENT_PACKAGE + ".PlaylistManager.broadcast.";
	static final String LOAD_ACTION = INTENT_ACTION_PREFIX + "LOAD";
	static final String EXPAND_ACTION = INTENT_ACTION_PREFIX + "EXPAND";
	static final String CANCEL_ACTION = INTENT_ACTION_PREFIX + "CANCEL";
	static final String SAVE_ACTION = INTENT_ACTION_PREFIX + "SAVE";
	static final String BROADCAST_PLAYLIST_LOADED =
		INTENT_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED =
		INTENT_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED =
		INTENT_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED =
		INTENT_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR =
		INTENT_BROADCAST_PREFIX + "ERROR";

	// Intent extras
	private static final String EXTRA_PREFIX =
		"com.mivorio.dev717264.app887919.PlaylistManager.extra.";
	static final String FILENAME_EXTRA = EXTRA_PREFIX + "FILENAME";
	static final String MAX_AGE_EXTRA = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "FILES_RES_ID";
	static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String STATUS_EXTRA = EXTRA_PREFIX + "STATUS";
	static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String SAVE_AFTER_EXPANDING_EXTRA =
		EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * One day: 24 × 60 × 60 × 1000 ms, used when a load intent has no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	
	/**
	 * The same preferences file is written by saveStatus and read by readStatus.
	 */
	private static final String PREFS_NAME = INTENT_PACKAGE + ".PlaylistManager";
	private static final String STATUS_PREF_NAME = "STATUS";

	/**
	 * Returns the prefix shared by both action and broadcast names, so a receiver can match either
	 * kind.
	 */
	public static String getActionPrefix()
	{
		return INTENT_PACKAGE + ".PlaylistManager.";
	}
	
    @Override
	public void onCreate()
	{
		super.onCreate();
		// Set up before any intent is handled, because every handler path broadcasts through it.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

    /**
     * Runs on the main thread for each start request before the intent is queued, so a cancel
     * takes effect while earlier work is still running. The cancel intent is still passed on and
     * queued, but onHandleIntent has no branch for its action.
     */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (CANCEL_ACTION.equals(action))
			{
				this.cancelled = true;
				if (this.loader != null)
				{
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.builder != null)
				{
					this.builder.cancel();
				}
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
			if (LOAD_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				String fileName = intent.getStringExtra(FILENAME_EXTRA);
				// Without the extra, the one-day default applies.
				long maxAge = intent.getLongExtra(MAX_AGE_EXTRA,
					DEFAULT_MAX_AGE_MILLISECS);

				Playlist playlist;
				// A missing or empty name fails at once, without creating a loader.
				if ((fileName != null) && (! "".equals(fileName)))
				{
					playlist = loadPlaylist(fileName, maxAge);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(fileName, null);
					return;
				}
				
				// Cancellation is checked before the result, so a playlist that finished loading
				// just as a cancel arrived is discarded and currentPlaylist is kept.
				if (this.cancelled ||
					((this.loader != null) && this.loader.isCancelled()) ||
					((this.builder != null) && this.builder.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(fileName, null);
				}
				else if (playlist != null)
				{
					if (playlist != null)
					{
						Intent playlistIntent = new Intent();
						playlistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Assigned before the broadcast is sent, so receivers calling
						// getCurrentPlaylist see the new playlist.
						currentPlaylist = playlist;
						playlistIntent.putExtra(FILENAME_EXTRA, fileName);
						playlistIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
						this.broadcastManager.sendBroadcast(playlistIntent);
					}
				}
				else // !cancelled && playlist == null
				{
					// Covers the STALE, NOT_FOUND and ERROR_LOADING outcomes; receivers tell them
					// apart by the status name.
					Intent playlistIntent = new Intent();
					playlistIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
					playlistIntent.putExtra(STATUS_EXTRA, status.name());
					playlistIntent.putExtra(FILENAME_EXTRA, fileName);
					this.broadcastManager.sendBroadcast(playlistIntent);
				}
			}
			else if (EXPAND_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				boolean save = false;
				String fileName = null;
				String playlistId = (playlist != null) ? playlist.id : null;
				
				if (playlist != null)
				{
					// A missing extra gives resource ID 0, which getStringArray rejects with
					// Resources.NotFoundException.
					int fileNamesResId =
						intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					int titlesResId =
						intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					int descriptionsResId =
						intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					int trackTypesResId =
						intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					fileName = intent.getStringExtra(FILENAME_EXTRA);
					// Saving needs the flag and a name that is not empty; with a null name and the
					// flag set, save is still true and savePlaylist reports ERROR_SAVING.
					if ((! "".equals(fileName)) && (intent.getBooleanExtra(
						SAVE_AFTER_EXPANDING_EXTRA, false)))
					{
						save = true;
					}

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlist.id);
						return;
					}
					else
					{
						if (playlist != null)
						{
							Resources res = getResources();
							if (res != null)
							{
								this.builder = new Playlist.PlaylistExpander(
									playlist.id, playlist.name);
								if (this.builder != null)
								{
									String[] fileNames =
										res.getStringArray(fileNamesResId);
									String[] titles =
										res.getStringArray(titlesResId);
									String[] descriptions =
										res.getStringArray(descriptionsResId);
									String[] trackTypes =
										res.getStringArray(trackTypesResId);
									
									// Copies the metadata the expander constructor does not take,
									// so the expanded playlist keeps it.
									this.builder.description = playlist.description;
									this.builder.imageUrl = playlist.imageUrl;
									this.builder.author = playlist.author;
									this.builder.genre = playlist.genre;
									
									expandedPlaylist =
										builder.expand(fileNames, titles,
											descriptions, trackTypes).build();
								}
							}
						}
					}
					
					// A cancel can arrive while expand runs; checking it first keeps a cancelled
					// result from being published.
					if ((this.builder != null) && this.builder.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null)
						{
							Intent playlistIntent = new Intent();
							playlistIntent.setAction(
								BROADCAST_PLAYLIST_EXPANDED);
							playlistIntent.addCategory(
								Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so receivers that read
							// getCurrentPlaylist get the expanded version.
							currentPlaylist = expandedPlaylist;
							playlistIntent.putExtra(PLAYLIST_ID_EXTRA,
								expandedPlaylist.id);
							this.broadcastManager.sendBroadcast(playlistIntent);
						}
						// Runs after the expanded broadcast, moving the status from EXPANDED to
						// SAVING, then to SAVED or ERROR_SAVING.
						if (save)
						{
							savePlaylist(expandedPlaylist, fileName);
						}
					}
					else // not expanded
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			}
			else if (SAVE_ACTION.equals(action))
			{
				// Set here too because savePlaylist only sets SAVING when its inputs are valid.
				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlist = currentPlaylist;
				String fileName = intent.getStringExtra(FILENAME_EXTRA);

				savePlaylist(playlist, fileName);
			}
		}
	}
    
    @Override
    public void onDestroy()
    {
    	// The loader is left alone while status is SAVING, so a save in progress is not cancelled
    	// by shutdown; a pending or running expander is always cancelled.
    	if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) &&
    		(this.loader.isPending() || this.loader.isRunning()))
    	{
    		this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if ((this.builder != null) &&
    		(this.builder.isPending() || this.builder.isRunning()))
    	{
    		this.builder.cancel();
    	}
    	super.onDestroy();
    }
}
