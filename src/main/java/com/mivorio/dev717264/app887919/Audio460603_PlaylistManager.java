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

/**
 * IntentService runs onHandleIntent on one worker thread, one intent at a time in arrival order,
 * while onStartCommand runs on the main thread. Status is also persisted to shared preferences so
 * it can be read after this instance is destroyed.
 */
public class Audio460603_PlaylistManager extends IntentService {
	
	//================================================================================
	// Actions support various intent actions that this service can carry out.
	//================================================================================
	private static final String ACTION_LOAD = "com.mivorio.dev717264.app887919.Audio460603.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev717264.app887919.Audio460603.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev717264.app887919.Audio460603.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460603.PlaylistManager.action.CANCEL";
	
	//================================================================================
	// Broadcast actions support the broadcasting of significant events back to listeners.
	//================================================================================
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev717264.app887919.Audio460603.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev717264.app887919.Audio460603.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED= "com.mivorio.dev717264.app887919.Audio460603.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED= "com.mivorio.dev717264.app887919.Audio460603.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev717264.app887919.Audio460603.PlaylistManager.broadcast.ERROR";

	//================================================================================
	// Extras for passing parameters into the service.
	//================================================================================
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";

	//================================================================================
	// Extras for managing status/state of the manager.
	//================================================================================
	private static final String SHARED_PREFERENCE_NAME = "com.mivorio.dev717264.app887919.Audio460603.PlaylistManager";
	private static final String PREFERENCE_STATUS = "STATUS";
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are written on the worker thread and read from onStartCommand and onDestroy on
	 * the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the playlist can be read without a service instance, and it outlives any one
	 * instance within the process.
	 */
	private static Playlist currentPlaylist;
	
	public static String getActionPrefix()
	{
		return "com.mivorio.dev717264.app887919.Audio460603.PlaylistManager.";
	}

	/**
	 * Returns the current loaded or expanded playlist.
	 * @return The current loaded or expanded playlist.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist value)
	{
		currentPlaylist = value;
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored. A stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			if (preferences.contains(PREFERENCE_STATUS))
			{
				value = PlaylistStatus.valueOf(preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return value;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus value = readStatus(context);
		return (value == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus value = readStatus(context);
		// EXPANDING also counts as loading.
		return ((value == PlaylistStatus.LOADING) || (value == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus value = readStatus(context);
		// EXPANDING also counts as saving, since an expand may save its result afterwards.
		return ((value == PlaylistStatus.SAVING) || (value == PlaylistStatus.EXPANDING));
	}

	/**
	 * Creates a new instance of the intent required to load a playlist from the manager.
	 * @param context The current context.
	 * @param filename The name of the file to load the playlist from.
	 * @return An instance of an intent that can be used to ask the manager to load a playlist.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio460603_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so this intent always
		// reads the file whatever its age.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return loadIntent;
	}
	
	public Audio460603_PlaylistManager()
	{
		super("Audio460603_PlaylistManager");
	}

	/**
	 * Track the current status for various states.
	 * For example: unknown, loading, loaded, error, etc...
	 * The status can be retrieved even after the playlist or a playlist item is destroyed.
	 * @param value The status to save.
	 */
	private void setStatus(PlaylistStatus value)
	{
		// The field must be set before any broadcast, because broadcastError and the NOT_LOADED
		// notice copy it into EXTRA_STATUS.
		status = value;
		saveStatus(PREFERENCE_STATUS, value);
	}
	
	/**
	 * Change a preference that keeps track of state/status of the manager.
	 * @param key Name of state/status to save.
	 * @param value The status value to save.
	 */
	private void saveStatus(String key, PlaylistStatus value)
	{
		SharedPreferences preferences = this.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit() writes synchronously, so the status is stored before the caller goes on
				// to broadcast.
				editor.commit();
			}
		}
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A loader created by savePlaylist is left alone while SAVING, so destroying the service
		// does not mark a save in progress as cancelled.
		if ((status != PlaylistStatus.SAVING) &&
			(loader != null) &&
			((loader.isPending()) || (loader.isRunning())))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if ((expander != null) &&
			((expander.isPending()) || (expander.isRunning())))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Called when the service receives a new intent.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is one day: 1000 * 60 * 60 * 24 = 86,400,000 ms.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long)(1000 * 60 * 60 * 24));
				if ((filename != null) && (!"".equals(filename)))
				{
				    Playlist playlist = loadPlaylist(filename, maxAge);
			        // Cancellation is checked before the result, so a playlist read before the
			        // cancel arrived is discarded. An expander left from an earlier expand also
			        // counts.
			        if ((cancelled) || ((loader != null) && (loader.isCancelled())) ||
			        	((expander != null) && (expander.isCancelled())))
			        {
			        	setStatus(PlaylistStatus.CANCELLED_LOADING);
			        	broadcastError(filename, null);
			        }
			        else if (playlist != null)
			        {
			        	if (playlist != null)
			        	{
				        	// Save the loaded playlist as the current playlist and broadcast a PLAYLIST_LOADED notice so any waiting activities will be notified.
				        	final Intent broadcastIntent = new Intent();
				        	broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        	// Set before sending, so receivers calling getCurrentPlaylist see the
				        	// new playlist.
				        	currentPlaylist = playlist;
				        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				        	broadcastManager.sendBroadcast(broadcastIntent);
			        	}
			        }
			        else
			        {
			        	// Indicate that the playlist could not be loaded.
			        	final Intent broadcastIntent = new Intent();
			        	broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        	// Carries the status loadPlaylist left behind, such as STALE or NOT_FOUND,
			        	// so receivers can tell an outdated file from a missing one.
			        	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			        	broadcastManager.sendBroadcast(broadcastIntent);
			        }
				}
				else
				{
					// Reached for a null or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					// Keep the playlist that is being expanded, since playlist is replaced by the expanded result.
					final Playlist sourcePlaylist = playlist;
					final String playlistId = playlist.id;
					// Missing ids default to 0, and getStringArray(0) throws
					// Resources.NotFoundException, so all four must be supplied.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename still passes this test; savePlaylist then rejects it and
					// reports ERROR_SAVING.
					final boolean savePlaylist = (
							(!"".equals(filename)) &&
							(intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) == true));

					// Expand the playlist
			        if (cancelled)
			        {
			        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			        	broadcastError(null, playlist.id);
			        	playlist = null;
			        	return;
			        }
			        else if (playlist != null)
			        {
			        	Resources resources = this.getResources();
			        	if (resources != null)
			        	{
				            Playlist.PlaylistExpander expanderTemp = new Playlist.PlaylistExpander(playlist.id, playlist.name);
				            this.expander = expanderTemp;
				            if (this.expander != null)
				            {
				            	String[] listFiles = resources.getStringArray(filesResId);
				            	String[] listTitles = resources.getStringArray(titlesResId);
				            	String[] listDescriptions = resources.getStringArray(descriptionsResId);
				            	String[] listTrackTypes = resources.getStringArray(trackTypesResId);

				            	this.expander.author = playlist.author;
				            	this.expander.album = playlist.album;
				            	this.expander.imageUrl = playlist.imageUrl;
				            	this.expander.genre = playlist.genre;
				            	playlist = expander.expand(listFiles, listTitles, listDescriptions, listTrackTypes).build();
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
			        // Checked before the result, so a cancelled expand is reported as cancelled
			        // even if it returned a playlist.
			        if ((expander != null) && (expander.isCancelled()))
			        {
			        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			        	broadcastError(null, playlistId);
			        }
			        else if (playlist != null)
			        {
			        	setStatus(PlaylistStatus.EXPANDED);
			        	
			        	// Let the audio service know that the playlist has been expanded.
			        	AudioService.onPlaylistExpanded(sourcePlaylist);

				        // Replace the current playlist with this new one and broadcast a PLAYLIST_EXPANDED notice so any waiting activities will be notified.
			        	if (playlist != null)
			        	{
				        	final Intent broadcastIntent = new Intent();
				        	broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        	// Set before sending, so receivers see the expanded playlist.
				        	currentPlaylist = playlist;
				        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				        	broadcastManager.sendBroadcast(broadcastIntent);
			        	}
				        	
				        // Saving follows the EXPANDED broadcast, so status moves EXPANDED, then
				        // SAVING, then SAVED or ERROR_SAVING.
				        if (savePlaylist)
			        	{
			        		savePlaylist(playlist, filename);
			        	}
			        }
			        else
			        {
			        	// Indicate that there was an error trying to expand the playlist.
			        	setStatus(PlaylistStatus.ERROR_EXPANDING);
			        	broadcastError(null, playlistId);
			        }
				}
				else
				{
					// There is no current playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no current playlist this ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Saves the specified playlist.
	 * @param playlist The playlist to save.
	 * @param filename The name of the file to save it as.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean success = false;
		// A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and
		// an error broadcast.
		if ((playlist != null) && (filename != null) && (!"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
	    	// Replaces any loader from a load, so a later cancel or onDestroy acts on this one.
	    	loader = new Playlist.PlaylistLoader(playlist);
	    	if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					success = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		if (!success)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Handle any requests that arrive while the service is running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cancel is handled here on the main thread because onHandleIntent would only see it after
		// the current work finishes.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// Cancel the playlist that is being loaded or expanded.
				cancelled = true;
				// Flags are set directly so a load or expand already running on the worker thread
				// can notice them.
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				
				// Stop the service.
				this.stopSelf();
			}
		}
		
		// The super call still queues every intent, including cancel, which onHandleIntent then
		// ignores.
		return super.onStartCommand(intent, flags, startId);
	}

	
	/**
	 * Returns null when stale, cancelled, on loader error, or on a failed open or read; the status
	 * is set to match.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge)
	{
		Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null)
		{
			PlaylistStatus errorStatus;
			try
			{
				// Save the current time. This will be used to verify the age of the loaded playlist
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// A negative age means the file's timestamp is later than now, and it is
					// treated as stale. For example, with maxAge 86,400,000 a timestamp 90,000,000
					// ms old is stale.
					long age = now - loader.timestamp;
					if ((maxAge > 0) && ((age < 0) || (age > maxAge)))
					{
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					// The body is read only after the age check passes.
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// Let the audio service know that the playlist was loaded.
					AudioService.onPlaylistLoaded(playlist);
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
        	}
        	catch (FileNotFoundException e)
        	{
        		// This catch must stay before IOException because FileNotFoundException is its
        		// subclass.
        		errorStatus = PlaylistStatus.NOT_FOUND;
        	}
        	catch (IOException e)
        	{
        		e.printStackTrace();
        		errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(errorStatus);
		}
		
		return playlist;
	}
	
	/**
	 * Broadcast a PLAYLIST_SAVED notice so any waiting activities will be notified.
	 * @param filename Name of the file the playlist was saved as.
	 */
	private void broadcastPlaylistSaved(String filename)
	{
    	final Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Broadcast an ERROR notice so any activities that are waiting for the result of the service
	 * can be notified.
	 * @param filename Name of the file to include in the error.
	 * @param playlistId Id of the playlist.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		// Broadcast an error notification.
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Status is always included; filename and playlist id only when non-null.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

}
