/*
 * Runs playlist loading, expansion and saving as a queued background service: callers send LOAD,
 * EXPAND, SAVE or CANCEL intents, onHandleIntent handles them one at a time on a worker thread,
 * and results go out as local broadcasts carrying the filename, playlist id or status. The static
 * sharedPlaylist hands a playlist from one step to the next: a successful load or expansion stores
 * it, and EXPAND and SAVE read it, so a LOAD (or a setSharedPlaylist call) must come first. Each
 * status change is also written to shared preferences so other components can query progress
 * through readStatus and the is... helpers. CANCEL is acted on in onStartCommand by flagging the
 * running loader or expander.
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

public class Audio460626_PlaylistManager extends IntentService
{
	/**
	 * Doubles as the shared preferences file name and, through getActionPrefix, as the prefix of
	 * every action and broadcast name, e.g. ACTION_LOAD is this value followed by ".action.LOAD".
	 */
	public static final String PREFS_NAME = "com.mivorio.dev717264.app887919.Audio460626.PlaylistManager";

	public static String getActionPrefix()
    {
        return PREFS_NAME + ".";
    }

	final static String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	final static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	final static String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	final static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	final static String PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	final static String PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	final static String PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	final static String PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	final static String ERROR = getActionPrefix() + "broadcast.ERROR";

	// Extras use a prefix without the "Audio460626" part
	final static String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
	final static String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
	final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
	final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
	final static String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
	final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
	final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Written from onStartCommand on the main thread and read in onHandleIntent on the worker
	 * thread, hence volatile; loader and expander are shared across the same two threads for
	 * cancellation.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static, so the playlist stays reachable across service instances and by outside callers
	 * through getSharedPlaylist and setSharedPlaylist.
	 */
	private static Playlist sharedPlaylist = null;
	/**
	 * In-memory copy of the latest status, used for the STATUS extra of broadcasts; setStatus
	 * keeps the persisted copy in step.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;

    public Audio460626_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super(Audio460626_PlaylistManager.class.getSimpleName());
    }

	/**
	 * Create a load Intent that passes the playlist file path as an extra parameter.
	 * @param context The Activity creating this intent.
	 * @param filenamePath The path of the playlist file to load.
	 * @return A LOAD Intent.
	 */
	static Intent createLoadIntent(Context context, String filenamePath)
	{
		// Create an intent
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio460626_PlaylistManager.class);

		// Put data that the playlist loader service will need
		intent.putExtra(EXTRA_FILENAME, filenamePath);
		// A maximum age of 0 switches off the staleness check in loadPlaylist, so playlists loaded
		// through this intent are never reported STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		// Return this intent
		return intent;
	}

	/**
	 * Returns the playlist only when the file was read without cancel or failure and is within
	 * maxAgeMillis; otherwise returns null and leaves the reason in status (STALE, NOT_FOUND,
	 * ERROR_LOADING, or still LOADING after a cancel). The loader is kept in the field so
	 * onStartCommand and onDestroy can cancel it mid-read.
	 */
	private Playlist loadPlaylist(String filenamePath, long maxAgeMillis)
    {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null)
		{
			try
			{
				// Get current time now, before very-time-consuming load from file operation
				long now = System.currentTimeMillis();

				loader.load(Audio460626_PlaylistManager.this, filenamePath);
				// A cancelled header read leaves the status at LOADING and returns null; a failed one
				// sets ERROR_LOADING.
				if(!loader.isCancelled() && !loader.hasFailed())
				{
					// Check the playlist's age if a maximum age was given
					long ageMillis = now - loader.timestamp;
					// With the one-day default of 86,400,000 ms, a file stamped two days ago gives
					// ageMillis 172,800,000 and is STALE; a negative age means a timestamp later
					// than now and is rejected too.
					if(maxAgeMillis > 0L &&
							(ageMillis < 0 || ageMillis > maxAgeMillis))
					{
						// The saved playlist is outside the allowed age
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.readPlaylist(Audio460626_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the PLAYLIST_LOADED
						// broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if(loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get its own status.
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
	 * Rejects a null playlist or a null or empty path with ERROR_SAVING and an ERROR broadcast;
	 * otherwise wraps the playlist in a new loader, which also replaces the loader field, writes
	 * it, and broadcasts PLAYLIST_SAVED or ERROR.
	 */
	private void savePlaylist(Playlist playlist, String filenamePath)
	{
		if(	playlist == null ||
			filenamePath == null ||
			"".equals(filenamePath))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filenamePath, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null)
			{
				return;
			}

			try
			{
				loader.save(Audio460626_PlaylistManager.this, filenamePath);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filenamePath);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filenamePath, null);
			}
		}
	}

	/**
	 * Gives UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if the
	 * stored text is not a constant name of PlaylistStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Every status change in this class goes through here, so the field and the preferences never
	 * disagree for long.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filenamePath)
	{
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filenamePath);
		broadcaster.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString(key, status.name());
				// commit writes before returning, so a readStatus call made right after sees the
				// new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filenamePath, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells receivers which failure occurred, so setStatus has to run before this
		// call.
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filenamePath != null)
		{
			intent.putExtra(EXTRA_FILENAME, filenamePath);
		}
		if(playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * The broadcaster must exist before any intent is handled; onCreate runs before onStartCommand
	 * and onHandleIntent.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		// Get a local broadcast manager
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
    protected void onHandleIntent(Intent intent)
    {
		Playlist playlist;
		String action;
		String id;
		if(intent != null)
		{
			action = intent.getAction();
			if(ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filenamePath = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L*60L*60L*24L); // one day/24 hours
				if(filenamePath == null || "".equals(filenamePath))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filenamePath, null);
				}
				else
				{
					playlist = loadPlaylist(filenamePath, maxAgeMillis);
					// A cancel raised during the load wins over any result, even a playlist that
					// was read successfully.
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filenamePath, null);
					}
					else if(playlist != null)
					{
						if(playlist != null)
						{
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Published before the broadcast so receivers calling
							// getSharedPlaylist find the new playlist.
							sharedPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filenamePath);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(loadedIntent);
						}
					}
					else
					{
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason loadPlaylist left in status, e.g. STALE or NOT_FOUND.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filenamePath);
						broadcaster.sendBroadcast(notLoadedIntent);
					}
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion builds on the playlist from an earlier LOAD or setSharedPlaylist; with
				// none, the request ends with ERROR_EXPANDING and an ERROR broadcast without an
				// id.
				Playlist source = Audio460626_PlaylistManager.sharedPlaylist;
				if(source != null)
				{
					id = source.id;
					playlist = null;
					// Each resource id falls back to 0 when its extra is missing.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filenamePath = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a missing one is null, which is not
					// equal to "", so saving then depends on the boolean extra alone and
					// savePlaylist reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filenamePath) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					}
					else if(source != null)
					{
						Resources resources = getResources();
						if(resources != null)
						{
							// The expander keeps the source id and name and receives author, image
							// URL, album and genre below, so only the track lists come from the
							// four string arrays.
							expander = new Playlist.PlaylistExpander(source.id, source.name);
							if(expander != null)
							{
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.author = source.author;
								expander.imageUrl = source.imageUrl;
								expander.album = source.album;
								expander.genre = source.genre;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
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
					if(expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if(playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the source playlist, before sharedPlaylist is
						// replaced by the expanded one.
						AudioService.onPlaylistExpanded(source);
						if(playlist != null)
						{
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							sharedPlaylist = playlist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(expandedIntent);
						}

						if(saveAfterExpanding)
						{
							// Saving runs on the same worker thread right after the
							// PLAYLIST_EXPANDED broadcast, so a PLAYLIST_SAVED or ERROR broadcast
							// follows it.
							savePlaylist(playlist, filenamePath);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				// Saves whatever sharedPlaylist holds; savePlaylist turns a null playlist into
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				playlist = Audio460626_PlaylistManager.sharedPlaylist;
				String filenamePath = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filenamePath);
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL reaches the
     * work in progress instead of waiting behind it; the intent still goes to super and reaches
     * onHandleIntent, which does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // get the intent and check what operation needs to be performed
        if (intent != null)
        {
            String action = intent.getAction();
            // if ACTION_CANCEL is received, stop any running load or expansion
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if(expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

	@Override
	public void onDestroy()
	{
		// A loader whose status is SAVING is left alone so a write in progress is not marked
		// cancelled; a running or pending load or expansion is cancelled because the service is
		// going away.
		if(status != PlaylistStatus.SAVING &&
			loader != null &&
			(loader.isRunning() || loader.isPending()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if(expander != null &&
				(expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	static Playlist getSharedPlaylist()
	{
		return sharedPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These helpers read the persisted status rather than the field, so they answer from any
	 * context without a service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Lets other components hand a playlist to later EXPAND or SAVE requests without a LOAD.
	 */
	static void setSharedPlaylist(Playlist playlist)
	{
		Audio460626_PlaylistManager.sharedPlaylist = playlist;
	}
}
