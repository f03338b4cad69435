/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome over in-process local broadcasts. onHandleIntent dispatches on
 * the action: LOAD reads a file through Playlist.PlaylistLoader and rejects it if too old; EXPAND
 * rebuilds the current playlist from four string-array resources with Playlist.PlaylistExpander
 * and can then save it; SAVE writes the current playlist. The static currentPlaylist carries
 * results from one intent to the next. Each step's status is kept in a volatile field and also
 * committed to shared preferences, which the static is* queries read. CANCEL is handled on the
 * main thread in onStartCommand, which flags the active loader or expander; the worker checks
 * those flags after each step.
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

public class Audio460632_PlaylistManager extends IntentService
{
	/**
	 * onHandleIntent and onStartCommand compare incoming actions against these strings;
	 * createLoadIntent is the only factory here that sets one.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev717264.app887919.Audio460632.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev717264.app887919.Audio460632.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev717264.app887919.Audio460632.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460632.PlaylistManager.action.CANCEL";

	/**
	 * EXTRA_FILENAME is an input for LOAD, SAVE and EXPAND's autosave, and is also echoed back in
	 * outgoing broadcasts.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
	 * them.
	 */
	private static final String PLAYLIST_LOADED_BROADCAST_ACTION = "com.mivorio.dev717264.app887919.Audio460632.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = "com.mivorio.dev717264.app887919.Audio460632.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = "com.mivorio.dev717264.app887919.Audio460632.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	// One day.
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Assigned in onCreate, which the service lifecycle runs before any onHandleIntent or
	 * broadcast call.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and read or flag these
	 * objects while the worker thread is using them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static, so it outlives each service instance within the process; LOAD and EXPAND replace it
	 * on success, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist = null;


	public Audio460632_PlaylistManager()
	{
		super("Audio460632_PlaylistManager");
	}


	/**
	 * A max age of 0 makes loadPlaylist skip the age test, so the file is accepted however old it
	 * is.
	 */
	static Intent createLoadIntent(Context context, String autoLoad)
	{
		Intent intent = new Intent(context, Audio460632_PlaylistManager.class);
		intent.setAction(ACTION_LOAD);
		intent.putExtra(EXTRA_FILENAME, autoLoad);
		// Don't expire the playlist.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	
	/**
	 * Returns null when the file is missing, unreadable, expired, cancelled or failed. When the
	 * loader is cancelled, the status is left as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		
		// A fresh loader per call replaces the field, so a CANCEL arriving now flags this load
		// rather than an earlier one.
		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try
			{
				// Taken before the load starts, so the age is measured from the start of the call.
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				long lastModified = loader.timestamp;
				// A cancelled loader matches neither branch, so the method returns null and
				// onHandleIntent detects the cancellation through loader.isCancelled().
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long age = now - lastModified;
					
					// Example with the one-day default 86400000: a file modified two hours ago
					// gives age 7200000, which is within range, so it is read. A timestamp in the
					// future gives a negative age and is STALE unless maxAgeMillisecs is 0 or
					// less.
					if (maxAgeMillisecs <= 0 ||
						(age >= 0 && age <= maxAgeMillisecs))
					{
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the playlist in
						// currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						// Playlist has expired, so that's the end of the story.
						setStatus(PlaylistStatus.STALE);
					} 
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
		
		return playlist;
	}
	
	
	
	/**
	 * Mirrors the last setStatus call; broadcastError and the not-loaded broadcast read it to tell
	 * receivers which outcome occurred.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	private static final String PLAYLIST_MANAGER_PREFS_NAME = "com.mivorio.dev717264.app887919.Audio460632.PlaylistManager";
	private static final String STATUS_PREF = "STATUS";
	
	
	/**
	 * Reads the committed value, so it works from any context even when no service instance
	 * exists; with no stored key it returns UNKNOWN. valueOf only succeeds for enum constant
	 * names, which setStatus writes via status.name().
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
		if (settings != null && settings.contains(STATUS_PREF))
		{
			String statusString = settings.getString(STATUS_PREF, status.name());
			status = PlaylistStatus.valueOf(statusString);
		}

		return status;
	}
	
	
	/**
	 * Matches the start of the action and broadcast strings in this class, but not the extra keys,
	 * which lack the Audio460632 segment.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev717264.app887919.Audio460632.PlaylistManager.";
	}

	
	/**
	 * Set only in onStartCommand and never reset here, so any later LOAD or EXPAND handled by this
	 * instance reports cancellation.
	 */
	private boolean cancelled;
	
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// An empty or null name fails before any I/O; the error broadcast then carries
		// ERROR_SAVING and no playlist ID.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Stored in the shared loader field; onDestroy tests for SAVING status and leaves this
			// loader alone, so a save in progress is not cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			try
			{
				if (loader != null)
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	
	/**
	 * Writes the field first and then commits to preferences, so both the worker thread and the
	 * static queries see the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(STATUS_PREF, status);
	}

	private static final String PLAYLIST_SAVED_BROADCAST_ACTION = "com.mivorio.dev717264.app887919.Audio460632.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	
	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit() writes synchronously on the calling thread; here that is normally the
				// worker thread.
				editor.commit();
			}
		}
	}
	
	
	private static final String STATUS_ERROR_BROADCAST_ACTION = "com.mivorio.dev717264.app887919.Audio460632.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Receivers tell failures apart by the status extra, so every caller runs setStatus before
	 * this; filename and ID are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(STATUS_ERROR_BROADCAST_ACTION);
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
		localBroadcastManager.sendBroadcast(intent);
	}
	
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	
	/**
	 * These three queries read persisted preferences, so a status committed by an earlier instance
	 * stays visible until the next setStatus.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING	||
				status == PlaylistStatus.EXPANDING);
	}


	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	@Override
	public void onDestroy()
	{
		// The loader is flagged by assigning its state directly, which is the same marker
		// onStartCommand uses.
		if (status != PlaylistStatus.SAVING &&
			loader != null &&
		    (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null &&
		    (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}


	/**
	 * Runs on the single worker thread, so LOAD, EXPAND and SAVE requests never overlap each
	 * other.
	 */
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				// Committed before the filename is checked, so isLoadingOrExpanding reports true
				// as soon as handling begins.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra falls back to one day; createLoadIntent always passes 0.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation takes precedence over the result, so even a playlist read just
					// before the cancel is reported as CANCELLED_LOADING.
					if (cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent playlistFreshIntent = new Intent();
								playlistFreshIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
								playlistFreshIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
								// Set before the broadcast so receivers that call
								// getCurrentPlaylist already see the new playlist.
								currentPlaylist = playlist;
			
								playlistFreshIntent.putExtra(EXTRA_FILENAME, filename);
								playlistFreshIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			
								localBroadcastManager.sendBroadcast(playlistFreshIntent);
							}
						}
						else
						{
							Intent playlistNotLoadedIntent = new Intent();
							playlistNotLoadedIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
							playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
							// Tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
							playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
			
							localBroadcastManager.sendBroadcast(playlistNotLoadedIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlistToExpand = currentPlaylist;

				if (playlistToExpand != null)
				{
					String playlistToExpandID = playlistToExpand.id;
					
					// All four resource extras must be supplied: 0, the default, is never a valid
					// resource ID, and getStringArray throws Resources.NotFoundException for it.
					int filesResourceID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResourceID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResourceID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResourceID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String autosaveFilename = intent .getStringExtra(EXTRA_FILENAME);
	
					// A missing filename extra is null, and !"".equals(null) is true, so autosave
					// then rests on the flag alone; savePlaylist later rejects the null name with
					// ERROR_SAVING.
					boolean autosave =
						(!"".equals(autosaveFilename) &&
						 intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	
					Playlist expandedPlaylist = null;
					
					// A cancel that arrived earlier stops here, before any resources are read or
					// an expander is created.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}
					else
					{
						if (playlistToExpand != null)
						{
							Resources resources = getResources();
							if (resources != null)
							{
								// Stored in the field so that onStartCommand and onDestroy can
								// cancel it while expand() runs.
								expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
								
								if (expander != null)
								{
									String[] autoloadFiles = resources.getStringArray(filesResourceID);
									String[] titles = resources.getStringArray(titlesResourceID);
									String[] descriptions = resources.getStringArray(descriptionsResourceID);
									String[] trackTypes = resources.getStringArray(trackTypesResourceID);
		
									expander.author = playlistToExpand.author;
									expander.link = playlistToExpand.link;
									expander.description = playlistToExpand.description;
									expander.imageUrl = playlistToExpand.imageUrl;
		
									expandedPlaylist = expander
										.expand(autoloadFiles, titles, descriptions, trackTypes)
										.build();
								}
							}
						}
					}
					
					// Checked first, so a cancelled expansion is reported as cancelled even if
					// build() returned a playlist.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpandID);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService receives the playlist as it was before expansion;
						// currentPlaylist is replaced only a few lines later.
						AudioService.onPlaylistExpanded(playlistToExpand);
						
						if (expandedPlaylist != null)
						{
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = expandedPlaylist;
							
							playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							
							localBroadcastManager.sendBroadcast(playlistExpandedIntent);
						}
						
						// Runs after the expanded broadcast, so the status moves from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (autosave)
						{
							savePlaylist(expandedPlaylist, autosaveFilename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistToExpandID);
					}
				}
				else
				{
					// With no current playlist there is nothing to expand, so the error broadcast
					// carries neither a filename nor an ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever LOAD, EXPAND or setCurrentPlaylist last stored; if that is null,
				// savePlaylist reports ERROR_SAVING.
				Playlist playlistToSave = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlistToSave, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Handled in onStartCommand().
			}
		}
	}
	
	
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
	 * earlier intent is still in onHandleIntent. The CANCEL intent is still passed to super and
	 * queued, and onHandleIntent then does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// Asks the system to stop this service; its onDestroy then repeats the cancel
				// checks on the loader and expander.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
