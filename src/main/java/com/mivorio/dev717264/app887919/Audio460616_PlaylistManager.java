package com.mivorio.dev717264.app887919;

import static com.mivorio.dev717264.app887919.PlaylistStatus.*;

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
 * Background service that loads, expands and saves playlists
 */
public class Audio460616_PlaylistManager extends IntentService
{
	/** Action Name - value: "[package]Audio460616.PlaylistManager.action.LOAD" */
	static final String ACTION_LOAD =
			getActionPrefix() + "action.LOAD";
	
	/** Action Name - value: "[package]Audio460616.PlaylistManager.action.SAVE" */
	static final String ACTION_SAVE =
			getActionPrefix() + "action.SAVE";
	
	/** Action Name - value: "[package]Audio460616.PlaylistManager.action.EXPAND" */
	static final String ACTION_EXPAND =
			getActionPrefix() + "action.EXPAND";

	/** Action Name - value: "[package]Audio460616.PlaylistManager.action.CANCEL" */
	static final String ACTION_CANCEL =
			getActionPrefix() + "action.CANCEL";
	
	/** Broadcast Action Name - value: "[package]Audio460616.PlaylistManager.broadcast.PLAYLIST_LOADED" */
	static final String BROADCAST_ACTION_PLAYLIST_LOADED =
			getActionPrefix() + "broadcast.PLAYLIST_LOADED";

	/** Broadcast Action Name - value: "com.mivorio.dev717264.app887919.Audio460616.PlaylistManager.broadcast.PLAYLIST_SAVED" */
	static final String BROADCAST_ACTION_PLAYLIST_SAVED =
			getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	/** Broadcast Action Name - value: "[package]Audio460616.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" */
	static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
			getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	
	/** Broadcast Action Name - value: "[package]Audio460616.PlaylistManager.broadcast.PLAYLIST_EXPANDED" */
	static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
			getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	
	/** Broadcast Action Name - value: "[package]Audio460616.PlaylistManager.broadcast.ERROR" */
	static final String BROADCAST_ACTION_ERROR =
			getActionPrefix() + "broadcast.ERROR";

	/** Extra Name - value: "[package]PlaylistManager.extra.PLAYLIST_ID" */
	static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
	
	/** Extra Name - value: "[package]PlaylistManager.extra.FILENAME" */
	static final String EXTRA_FILENAME =
			"com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";

	/** Extra Name - value: "[package]PlaylistManager.extra.SAVE_AFTER_EXPANDING" */
	static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** Extra Name - value: "[package]PlaylistManager.extra.FILES_RES_ID" */
	static final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
	
	/** Extra Name - value: "[package]PlaylistManager.extra.TITLES_RES_ID" */
	static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
	
	/** Extra Name - value: "[package]PlaylistManager.extra.DESCRIPTIONS_RES_ID" */
	static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/** Extra Name - value: "[package]PlaylistManager.extra.TRACK_TYPES_RES_ID" */
	static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/** Extra Name - value: "[package]PlaylistManager.extra.MAX_AGE_MILLISECS" */
	static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/** Extra Name - value: "[package]PlaylistManager.extra.STATUS" */
	static final String EXTRA_STATUS =
			"com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
	
	/** The status of the most recently executed background operation */
	private volatile PlaylistStatus status = UNKNOWN;

	/** A shared BroadcastManager, used to broadcast events to parent activities */
	private LocalBroadcastManager broadcaster;

	/** The playlist loader used by the most recent load or save
	 * operation, null if none has been started
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/** The playlist expander used by the most recent expand
	 * operation, null if none has been started
	 */
	private volatile Playlist.PlaylistExpander expander;

	/** Set when a cancel request has been received */
	private volatile boolean cancelled;
	
	/** Holds the shared preferences key */
	private final static String PREFERENCES_KEY =
		"com.mivorio.dev717264.app887919.Audio460616.PlaylistManager";
	
	/** The last playlist loaded or expanded by this service.
	 * May be null.
	 */
	private static Playlist sharedPlaylist;
	
	/** Creates the service with the name of its worker thread */
	public Audio460616_PlaylistManager()
	{
		// The name passed to super names the worker thread; onHandleIntent runs every queued
		// intent there one at a time, in arrival order.
		super(Audio460616_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * All ACTION_ and BROADCAST_ names are built from this prefix, but the EXTRA_ names are
	 * spelled out in full, so changing it does not rename the extras.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev717264.app887919.Audio460616.PlaylistManager.";
	}

	/** Gets the last status of the playlist manager from the
	 * preferences
	 * 
	 * @param contextWrapper A context wrapper from which the
	 *         preferences can be retrieved
	 * 
	 * @return The last status of the playlist manager
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper)
	{
		// UNKNOWN is returned when no status has been stored yet.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp
			= contextWrapper.getSharedPreferences(PREFERENCES_KEY,
					Context.MODE_PRIVATE);
		
		if (sp != null)
		{
			if (sp.contains("STATUS"))
			{
				final String statusString =
						sp.getString("STATUS", UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored string no longer matches a
				// PlaylistStatus constant, for instance after a constant is renamed.
				result = PlaylistStatus.valueOf(statusString);
			}
		}

		return(result);
	}
	
	/**
	 * The shared playlist is static, so it outlives any one service instance; the expand and save
	 * actions read it as their input.
	 */
	static void setSharedPlaylist(final Playlist value)
	{
		sharedPlaylist = value;
	}

	static Playlist getSharedPlaylist()
	{
		return(sharedPlaylist);
	}
	
	/** Determines if the playlist manager is expanding a playlist
	 * 
	 * @param contextWrapper A context wrapper from which the
	 *         preferences can be retrieved
	 * 
	 * @return <code>true</code> if the playlist manager is expanding
	 *         a playlist, <code>false</code> otherwise
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStatus(contextWrapper);
		
		return(status == PlaylistStatus.EXPANDING);
	}
	
	/** Determines if the playlist manager is loading or expanding a playlist
	 * 
	 * @param contextWrapper A context wrapper from which the
	 *         preferences can be retrieved
	 * 
	 * @return <code>true</code> if the playlist manager is loading or
	 *         expanding a playlist, <code>false</code> otherwise
	 */
	static boolean isLoading(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStatus(contextWrapper);
		
		// EXPANDING counts as loading as well as saving.
		return(status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	/** Determines if the playlist manager is saving or expanding a playlist
	 * 
	 * @param contextWrapper A context wrapper from which the
	 *         preferences can be retrieved
	 * 
	 * @return <code>true</code> if the playlist manager is saving or expanding
	 *         a playlist, <code>false</code> otherwise
	 */
	static boolean isSaving(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStatus(contextWrapper);
		
		// EXPANDING counts as saving because an expand request may save its result afterwards when
		// EXTRA_SAVE_AFTER_EXPANDING is set.
		return(status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING );
	}
	
	/** Invoked once (regardless of the number of onHandleIntent invocations)
	 * when the service is created, before any onHandleIntent invocation.
	 * This initializes broadcaster
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Every broadcast below goes through this manager, so receivers must register with
		// LocalBroadcastManager in the same process to hear them.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/** Invoked once when the service is destroyed.  This cancels the
	 * playlist loading and expanding operations if they are in progress
	 * (but saving operations are not cancelled).
	 */
	@Override
	public void onDestroy()
	{
		// You cannot cancel a save in mid-progress
		if (status != SAVING)
		{
			// Only a loader that is still loading or saving is marked cancelled, so a finished
			// loader keeps its final state.
			if (loader != null
					&& (loader.isPending()
						|| loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		// The expander is cancelled whatever the status, since the SAVING guard above covers only
		// the loader.
		if (expander != null
				&& (expander.isRunning()
						|| expander.isPending()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/** Handles cancel requests as soon as they are received, before
	 * any queued intents are processed by onHandleIntent.
	 */
	@Override
	public int onStartCommand (final Intent intent,
				final int arg1,
				final int arg2)
	{
		// onStartCommand runs on the main thread as each intent arrives, while onHandleIntent runs
		// on the worker thread; that is why cancelled, loader and expander are volatile.
		if (intent != null)
		{
			final String action = intent.getAction();
			
			// If it was a cancel request then cancel the loader task
			if (ACTION_CANCEL.equals(action))
			{
				// This class never resets cancelled, so it stays set for the life of this service
				// instance.
				cancelled = true;

				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null)
				{
					expander.cancel();
				}

				// Shutting down
				stopSelf();
			}
		}

		// The cancel intent is still passed to super, which queues it for onHandleIntent; there it
		// matches no action and is ignored.
		return(super.onStartCommand(intent, arg1, arg2));
	}

    /** Loads, expands or saves a playlist in the background.
     *
     * @param intent Describes the command to execute.  May be null.
     */
    @Override
    protected void onHandleIntent(final Intent intent)
    {
    	if (intent != null)
    	{
	    	final String action = intent.getAction();
	    	
	    	// Process the "load playlist" command
	    	if (ACTION_LOAD.equals(action))
	    	{
	    		// Status is set before any work so that isLoading reports true while the file is
	    		// read.
	    		setStatus(LOADING);

	    		// The max-age default of 86400000 ms is 24 h × 3,600,000 ms. createLoadIntent
	    		// always sends 0, which turns the age check off.
	    		final String fileName =
	    				intent.getStringExtra(EXTRA_FILENAME);
	    		// Defaults to 24 hours
	    		final long maxAgeMillis =
	    				intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
	    		
				Playlist result = null;
    			
				// Null or empty names fail without creating a loader. broadcastError adds the
				// filename extra only when it is non-null.
				if (fileName == null || "".equals(fileName))
				{
					setStatus(ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else
				{
		    		// A cancel can arrive on the main thread while this call runs, so the cancel
		    		// checks must come after it.
		    		result = loadPlaylist(fileName, maxAgeMillis);

					// Ignore the result if the playlist manager was cancelled
					if (cancelled
							|| (loader != null
									&& loader.isCancelled())
							|| (expander != null
									&& expander.isCancelled()))
					{
						setStatus(CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (result != null)
					{
						// broadcastLoaded also makes result the shared playlist that later expand
						// and save requests use.
						broadcastLoaded(fileName, result);
					}
					else
					{
						// Send a broadcast message with the reason why the
						// playlist could not be loaded.
						final Intent _intent = new Intent();
						
						// This carries the status left by loadPlaylist, such as STALE or
						// NOT_FOUND, so receivers can tell why nothing was loaded.
						_intent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
						_intent.addCategory(Intent.CATEGORY_DEFAULT);
						_intent.putExtra(EXTRA_STATUS, status.name());
						_intent.putExtra(EXTRA_FILENAME, fileName);

						broadcaster.sendBroadcast(_intent);
					}
				}
	    	}
	    	else if (ACTION_EXPAND.equals(action))
	    	{
	    		setStatus(EXPANDING);
	    		
				Playlist result = null;
				
				// The static field is read once so that a concurrent setSharedPlaylist cannot swap
				// the base partway through.
				final Playlist base = sharedPlaylist;
				
				if (base != null)
				{
					final String baseId = base.id;
					
		    		// All four resource ID extras must be set: a missing one reads as 0, which
		    		// getStringArray rejects with Resources.NotFoundException.
		    		final int fileArrayId =	intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		    		final int titleArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    		final int descriptionArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		    		final int trackTypeArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		    		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		    		// An empty filename turns saving off even when SAVE_AFTER_EXPANDING is true. A
		    		// null filename does not, and savePlaylist then reports ERROR_SAVING.
		    		final boolean save = !"".equals(filename)
		    				&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		    		
		    		// A cancel received before expansion starts skips building entirely.
		    		if (cancelled)
		    		{
		    			setStatus(CANCELLED_EXPANDING);
						broadcastError(null, base.id);
						return;
		    		}
		    		else if (base != null)
		    		{
		    			final Resources res = getResources();
			    		
			    		if (res != null)
			    		{
				    		// The expander is stored in the field before use so onStartCommand and
				    		// onDestroy can cancel it while expand runs.
				    		expander = new Playlist.PlaylistExpander
			    					(base.id, base.name);
				    		
				    		if (expander != null)
				    		{
				    			final String[] fileArray =
				    					res.getStringArray(fileArrayId);
				    			final String[] titleArray =
				    					res.getStringArray(titleArrayId);
				    			final String[] descriptionArray =
				    					res.getStringArray(descriptionArrayId);
				    			final String[] trackTypeArray =
				    					res.getStringArray(trackTypeArrayId);
				    			
				    			// Expand the playlist
				    			expander.name = base.name;
				    			expander.mediaType = base.mediaType;
				    			expander.format = base.format;
				    			expander.extension = base.extension;
				    			// The new playlist takes folder, media type, file format and
				    			// extension from the base. A cancel during expand or build is
				    			// detected afterwards through isCancelled.
				    			result = expander.expand
				    					(fileArray, titleArray,
				    					descriptionArray, trackTypeArray)
				    					.build();
				    		}
			    		}
		    		}

					// Cancellation is checked before result, so a cancelled expansion is reported
					// as cancelled even if build returned a playlist.
					if (expander != null && expander.isCancelled())
					{
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, baseId);
					}
		    		else if (result != null)
		    		{
		    			// Notify the audio service about the base playlist
						setStatus(EXPANDED);
						// AudioService is refreshed with the base, not the expanded result, before
						// the broadcast makes result the shared playlist.
						AudioService.onPlaylistExpanded(base);
		    			
		    			// Broadcast that the playlist has been expanded
		    			broadcastExpanded(baseId, result);
		    			
		    			// Saving happens after the broadcast, so receivers hear EXPANDED first.
		    			// The status then moves to SAVING and on to SAVED or ERROR_SAVING.
		    			if (save)
		    			{
		    				savePlaylist(result, filename);
		    			}
		    		}
		    		else
		    		{
						setStatus(ERROR_EXPANDING);
						broadcastError(null, baseId);
		    		}
				}
				else
				{
					// No playlist has been loaded or expanded yet, so there is nothing to expand;
					// the error carries neither a filename nor an ID.
					setStatus(ERROR_EXPANDING);
					broadcastError(null, null);
				}
	    	}
	    	else if (ACTION_SAVE.equals(action))
	    	{
	    		// This saves whatever the last load or expand left in sharedPlaylist; with none,
	    		// savePlaylist reports ERROR_SAVING.
	    		setStatus(SAVING);
	    		
		    	final String filename = intent.getStringExtra(EXTRA_FILENAME);
    			
	    		// Save the shared playlist
    			savePlaylist(sharedPlaylist, filename);
	    	}
    	}
    }

    /** Loads a playlist
     * 
     * @param filename The filename of the playlist file which should
     *         contain serialized data for the new playlist
     * @param maxAge The maximum age, in milliseconds, of a playlist file.
     *         A value of zero means that no such check is made. 
     * @return The loaded playlist, or null if it was not loaded
     */
    private Playlist loadPlaylist(final String filename, final long maxAge)
    {
		// Each call gets a fresh loader, and the field makes it visible to cancel requests on the
		// main thread.
		loader = new Playlist.PlaylistLoader();

		Playlist result = null;
		
		if (loader != null)
		{
    		PlaylistStatus newStatus;
			
			try
			{
				// The time is taken before load so the time spent loading does not add to the
				// file's age.
				final long now = System.currentTimeMillis();

				loader.load(this, filename);

				// A cancelled loader leaves the status unchanged; a failed one sets ERROR_LOADING
	    		if (!loader.isCancelled() && !loader.hasFailed())
	    		{
					// Example: with maxAge 86400000 (24 h), a file modified 25 h ago has age
					// 90000000 and is STALE. A modification time in the future gives a negative
					// age and is STALE too. A maxAge of 0 skips the check.
					final long age = now - loader.timestamp;
					
	    			if (maxAge > 0
	    					&& (age < 0 || age > maxAge))
	    			{
		        		// A stale file is never read and the result is null, so callers tell it
		        		// from a failure only by the STALE status.
		        		setStatus(PlaylistStatus.STALE);
		        		return(result);
	    			}

	    			result = loader.readPlaylist(this);
	        		setStatus(FRESH);
	        		
	        		AudioService.onPlaylistLoaded(result);
	    		}
	    		else if (loader.hasFailed())
	    		{
	    			setStatus(ERROR_LOADING);
	    		}

	    		return(result);
			}
			catch (FileNotFoundException fnf)
			{
				// A missing file gets its own status. This catch must stay before the IOException
				// one, because FileNotFoundException extends IOException.
				newStatus = NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				newStatus = ERROR_LOADING;
			}
	        
	        // Reached only from the catch blocks, since the try block always returns.
	        setStatus(newStatus);
		}
		
    	return(result);
    }
    
    /**
     * The field feeds this instance's broadcasts, and the preferences feed the static status
     * queries, so both are updated together.
     */
    private void setStatus(final PlaylistStatus value)
    {
    	status = value;
    	putStatus("STATUS", value);
    }
    
    private void savePlaylist(final Playlist playlist,
			final String filename)
    {
		// A null playlist or a null or empty filename fails without writing, and the loader field
		// is left as it was.
		if (playlist == null
				|| filename == null
				|| "".equals(filename))
		{
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(SAVING);
			
			// The loader is replaced so a cancel acts on the save's own loader; onDestroy leaves
			// it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(SAVED);
					
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
    }

    private void putStatus(final String key,
    		final PlaylistStatus status)
    {
		// Store the status in the preferences
		final SharedPreferences sp
			= getSharedPreferences(PREFERENCES_KEY,
					Context.MODE_PRIVATE);
		
		if (sp != null)
		{
			final SharedPreferences.Editor ed = sp.edit();
			
			if (ed != null)
			{
				ed.putString(key, status.name());
				// commit blocks until the preferences are stored; this runs on the worker thread,
				// so the UI does not wait on it.
				ed.commit();
			}
		}
    }
    
    private void broadcastLoaded(final String filename,
    		final Playlist result)
    {
		// Send a broadcast message that the playlist is loaded.

		final Intent _intent = new Intent();
		_intent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
		_intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Save the loaded playlist
		sharedPlaylist = result;
		
		// Add the file name as an extra
		_intent.putExtra(EXTRA_FILENAME, filename);

		if (result != null)
		{
			_intent.putExtra(EXTRA_PLAYLIST_ID,
					result.id);
		}

		// sharedPlaylist is set before sending, so receivers can read the new playlist with
		// getSharedPlaylist.
		broadcaster.sendBroadcast(_intent);
    }

    private void broadcastExpanded(
    		final String originalPlaylistId,
    		final Playlist result)
    {
		// Save the new (expanded) playlist
		sharedPlaylist = result;
		
    	final Intent _intent = new Intent();
		_intent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
		_intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Set the ID of the expanded playlist to be
		// that of the new playlist
		if (result != null)
		{
			_intent.putExtra(EXTRA_PLAYLIST_ID, result.id);
		}

		// As with a load, sharedPlaylist already holds the expanded playlist when receivers get
		// this.
		broadcaster.sendBroadcast(_intent);
    }
    
    private void broadcastPlaylistSaved(final String filename)
    {
		// Send a broadcast message that the playlist was saved
		final Intent _intent = new Intent();
		
		_intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		_intent.addCategory(Intent.CATEGORY_DEFAULT);
		_intent.putExtra(EXTRA_FILENAME, filename);

		broadcaster.sendBroadcast(_intent);
    }

    private void broadcastError(final String filename,
    		final String playlistId)
    {
		// Send a broadcast message indicating that an
		// error has occurred
		final Intent _intent = new Intent();
		
		_intent.setAction(BROADCAST_ACTION_ERROR);
		_intent.addCategory(Intent.CATEGORY_DEFAULT);

		// The status extra is the current field value, so setStatus must be called before
		// broadcastError.
		_intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
		{
			_intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null)
		{
			_intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(_intent);
    }
    
    /**
     * Load intents built here turn off the max-age check by sending 0; only intents without the
     * extra get the 24-hour default.
     */
    static Intent createLoadIntent(final Context context,
    		final String filename)
    {
		final Intent intent = new Intent
				(ACTION_LOAD, null, context,
						Audio460616_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		final long maxAgeMillis = 0L;
		
		// Set to 0 (instead of 24 hours)
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
		
		return(intent);
    }
}
