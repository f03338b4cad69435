/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step's outcome is written as a PlaylistStatus name under the "STATUS" key of a private
 * SharedPreferences file, and results go to in-process listeners through LocalBroadcastManager. A
 * load reads a file through PlaylistLoader, checks its age and publishes it as the static current
 * playlist. An expand builds a new playlist from four resource string arrays plus the current
 * playlist's metadata, and may then save it; a save writes the current playlist to a file. Cancel
 * intents are handled in onStartCommand on the main thread, since onHandleIntent would only see
 * them after the queued work had finished.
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
import com.mivorio.dev717264.app887919.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio460725_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "com.mivorio.dev717264.app887919.Audio460725.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev717264.app887919.Audio460725.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460725.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.mivorio.dev717264.app887919.Audio460725.PlaylistManager.action.EXPAND";

	/**
	 * The preferences file name is this prefix without its trailing dot; readStatus and saveStatus
	 * derive it the same way, so the worker and the static readers use one file.
	 */
	private static final String PREFS_PREFIX = "com.mivorio.dev717264.app887919.Audio460725.PlaylistManager.";

	private static final String KEY_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
	private static final String KEY_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
	private static final String KEY_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String KEY_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String KEY_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
	private static final String KEY_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
	private static final String KEY_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String KEY_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String KEY_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String MESSAGE_PLAYLIST_LOADED = "com.mivorio.dev717264.app887919.Audio460725.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String MESSAGE_PLAYLIST_NOT_LOADED = "com.mivorio.dev717264.app887919.Audio460725.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String MESSAGE_PLAYLIST_EXPANDED = "com.mivorio.dev717264.app887919.Audio460725.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String MESSAGE_PLAYLIST_SAVED = "com.mivorio.dev717264.app887919.Audio460725.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String MESSAGE_ERROR = "com.mivorio.dev717264.app887919.Audio460725.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Static, so it outlives each service instance: load and expand replace it, save and expand
	 * read it, and other classes reach it through the static accessors.
	 */
	private static Playlist currentPlaylist = null;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread; a cancel reaches work in progress through them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Set by a cancel intent and never cleared within an instance, so any later load or expand on
	 * the same instance reports cancellation.
	 */
	private volatile boolean cancelled;
	
    public Audio460725_PlaylistManager() {
        super("Audio460725_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept a file of any age; without this extra,
     * onHandleIntent would apply its one-day default instead.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio460725_PlaylistManager.class);
        intent.putExtra(KEY_FILENAME, filename);
        intent.putExtra(KEY_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

	/**
	 * Returns the playlist only when the loader ends neither cancelled nor failed and the age
	 * check passes. Otherwise it returns null and leaves the reason in status: STALE,
	 * ERROR_LOADING or NOT_FOUND, or still LOADING when the loader was cancelled. The loader is
	 * stored in the field before load runs, so a cancel can reach it mid-load.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		
		this.loader = new PlaylistLoader();
		if (this.loader != null)
		{
			try
			{
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!this.loader.isCancelled() && !this.loader.hasFailed())
				{
					// The age is measured from the moment loading began. Example: maxAge
					// 86,400,000 and a timestamp 90,000,000 ms before now gives an age of
					// 90,000,000, which exceeds maxAge, so the status becomes STALE and null is
					// returned.
					long age = now - this.loader.timestamp;
					// a non-positive max age accepts any age; a negative age counts as stale
					if (maxAge <= 0L || (age >= 0L && age <= maxAge))
					{
						playlist = this.loader.readPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
	                    AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						this.setStatus(PlaylistStatus.STALE);
					}
				}
				else if (this.loader.hasFailed())
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; Enum.valueOf throws
	 * IllegalArgumentException if the stored text names no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		String statusText = null;
		
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_PREFIX.substring(0, PREFS_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			statusText = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusText);
		}

		return result;		
	}

	public static String getPrefsPrefix()
	{
		return PREFS_PREFIX;
	}
	
	/**
	 * This check and the two below read the persisted status, not a live flag, so they reflect the
	 * last value any setStatus call committed.
	 */
	static boolean isExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		status = readStatus(ctx);		
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		status = readStatus(ctx);		
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		status = readStatus(ctx);		
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		Audio460725_PlaylistManager.currentPlaylist = playlist;		
	}
	
	static Playlist getCurrentPlaylist()
	{
		return Audio460725_PlaylistManager.currentPlaylist;		
	}

	/**
	 * Updates both the field reported by the error and not-loaded broadcasts and the persisted
	 * copy; commit() writes synchronously, so static readers see the value once this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		this.saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = this.getSharedPreferences(PREFS_PREFIX.substring(0, PREFS_PREFIX.length() - 1), Context.MODE_PRIVATE);		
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
	 * Fails at once with ERROR_SAVING and an error broadcast when there is no playlist or
	 * filename. Otherwise the playlist is written through a new loader held in the field, ending
	 * with SAVED and a saved broadcast, or with ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.sendErrorBroadcast(filename, null);
		}
		else
		{
			this.setStatus(PlaylistStatus.SAVING);
			this.loader = new PlaylistLoader(playlist);
			if (this.loader != null)
			{
				try
				{
					this.loader.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					this.sendSavedBroadcast(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					this.sendErrorBroadcast(filename, null);
				}
			}					
		}
	}
	
	private void sendSavedBroadcast(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(MESSAGE_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra(KEY_FILENAME, filename);

		this.broadcastManager.sendBroadcast(broadcastIntent);		
	}

	/**
	 * The current status is always included so receivers can tell which operation ended and how;
	 * filename and playlist id are added only when non-null.
	 */
	private void sendErrorBroadcast(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(MESSAGE_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(KEY_STATUS, this.status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(KEY_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(KEY_PLAYLIST_ID, playlistId);
		}

		this.broadcastManager.sendBroadcast(broadcastIntent);		
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel can reach a
	 * load or expand already running in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				this.cancelled = true;
				if (this.loader != null)
				{
					this.loader.state = LoaderState.CANCELLED;
				}
				if (this.expander != null)
				{
					this.expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish; only a loader still pending or running outside
		// SAVING is marked cancelled.
		if (this.status != PlaylistStatus.SAVING)
		{
			if (this.loader != null && (this.loader.isPending() || this.loader.isRunning()))
			{
				this.loader.state = LoaderState.CANCELLED;
			}
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
		{
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist loadedPlaylist = null;
		Playlist playlist = null;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(KEY_FILENAME);
                // The default is one day (24 × 60 × 60 × 1000 = 86,400,000 ms) and applies only
                // when the intent carries no max-age extra.
                final long maxAgeMilliSecs = intent.getLongExtra(KEY_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                if (filename == null || "".equals(filename))
                {
                	this.setStatus(PlaylistStatus.ERROR_LOADING);
        			this.sendErrorBroadcast(filename, null);
                }
                else
                {
                	loadedPlaylist = this.loadPlaylist(filename, maxAgeMilliSecs);
                	// Cancellation wins over the result: a fully loaded playlist is dropped and
                	// reported as CANCELLED_LOADING, and a cancelled expander left from an earlier
                	// expand on this instance also counts.
                	if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))
                	{
                    	this.setStatus(PlaylistStatus.CANCELLED_LOADING);
            			this.sendErrorBroadcast(filename, null);
                	}
                	else
                	{
	                    if (loadedPlaylist != null)
	                    {
		        			if (loadedPlaylist != null)
		        			{
		            			Intent broadcastIntent = new Intent();
		            			broadcastIntent.setAction(MESSAGE_PLAYLIST_LOADED);
		            			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            			
		            			// Published before the broadcast is sent, so receivers calling
		            			// getCurrentPlaylist see the new playlist.
		            			Audio460725_PlaylistManager.currentPlaylist = loadedPlaylist;

		            			broadcastIntent.putExtra(KEY_FILENAME, filename);
		        				broadcastIntent.putExtra(KEY_PLAYLIST_ID, loadedPlaylist.id);
		        				
		                		this.broadcastManager.sendBroadcast(broadcastIntent);
		        			}
	                    }
	                    else
	                    {
	            			Intent broadcastIntent = new Intent();
	            			broadcastIntent.setAction(MESSAGE_PLAYLIST_NOT_LOADED);
	            			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            			
	            			// Carries whatever status loadPlaylist left: NOT_FOUND, STALE or
	            			// ERROR_LOADING.
	            			broadcastIntent.putExtra(KEY_STATUS, this.status.name());
	            			broadcastIntent.putExtra(KEY_FILENAME, filename);
	            			this.broadcastManager.sendBroadcast(broadcastIntent);
	                    }
                	}
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	this.setStatus(PlaylistStatus.EXPANDING);
            	// Expanding needs a current playlist from an earlier load or expand; without one
            	// it ends with ERROR_EXPANDING and no playlist id.
            	Playlist srcPlaylist = Audio460725_PlaylistManager.currentPlaylist;
            	String srcPlaylistId = null;
            	if (srcPlaylist != null)
            	{
            		srcPlaylistId = srcPlaylist.id;
            	}
            	else
            	{
            		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
        			this.sendErrorBroadcast(null, srcPlaylistId);
        			return;
            	}
            	int resIdFiles = intent.getIntExtra(KEY_FILES_RES_ID, 0);
            	int resIdTitles = intent.getIntExtra(KEY_TITLES_RES_ID, 0);
            	int resIdDescriptions = intent.getIntExtra(KEY_DESCRIPTIONS_RES_ID, 0);
            	int resIdTrackTypes = intent.getIntExtra(KEY_TRACK_TYPES_RES_ID, 0);
            	String filename = intent.getStringExtra(KEY_FILENAME);
            	boolean saveAfterExpanding = false;
            	// Only an empty filename disables saving after expansion. A null filename with the
            	// save flag set goes on to savePlaylist, which reports ERROR_SAVING.
            	if ("".equals(filename))
            	{
            		saveAfterExpanding = false;
            	}
            	else
            	{
            		saveAfterExpanding = intent.getBooleanExtra(KEY_SAVE_AFTER_EXPANDING, false);
            	}
            	
            	if (this.cancelled)
				{
	            	this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.sendErrorBroadcast(null, srcPlaylist.id);
					return;
				}
				else if (srcPlaylist != null)
				{
	            	Resources resources = getResources();
	        		if (resources != null)
	        		{
	    				// The expander is stored in the field before expand runs, so
	    				// onStartCommand or onDestroy can cancel it mid-expansion; id, title and
	    				// the fields below come from the source playlist.
	    				this.expander = new PlaylistExpander(srcPlaylist.id, srcPlaylist.title);
	    				if (this.expander != null)
	    				{
	    					String[] files = resources.getStringArray(resIdFiles);
	    					String[] titles = resources.getStringArray(resIdTitles);
	    					String[] descriptions = resources.getStringArray(resIdDescriptions);
	    					String[] trackTypes = resources.getStringArray(resIdTrackTypes);
	    					this.expander.author = srcPlaylist.author;
	    					this.expander.album = srcPlaylist.album;
	    					this.expander.imageUrl = srcPlaylist.imageUrl;
	    					this.expander.genre = srcPlaylist.genre;
	    					playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
	    				}
	        		}
				}
            	
            	// Checked after expand returns, so a cancelled expansion is reported as
            	// CANCELLED_EXPANDING whatever expand produced.
            	if (this.expander != null && this.expander.isCancelled())
            	{
	            	this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.sendErrorBroadcast(null, srcPlaylistId);
            	}
            	else
            	{
					if (playlist != null)
					{
		            	this.setStatus(PlaylistStatus.EXPANDED);
	        			// AudioService receives the source playlist here, before currentPlaylist
	        			// switches to the expanded one below.
	        			AudioService.onPlaylistExpanded(srcPlaylist);
	                    
	        			if (playlist != null)
	        			{
	            			Intent broadcastIntent = new Intent();
	            			broadcastIntent.setAction(MESSAGE_PLAYLIST_EXPANDED);
	            			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

	            			Audio460725_PlaylistManager.currentPlaylist = playlist;

	            			broadcastIntent.putExtra(KEY_PLAYLIST_ID, playlist.id);
	            			this.broadcastManager.sendBroadcast(broadcastIntent);
	        			}
	        			// The save runs after the EXPANDED broadcast and overwrites the status
	        			// with SAVING, then SAVED or ERROR_SAVING.
	        			if (saveAfterExpanding)
	        			{
	        				this.savePlaylist(playlist, filename);
	        			}
					}
					else
					{
		            	this.setStatus(PlaylistStatus.ERROR_EXPANDING);
	        			this.sendErrorBroadcast(null, srcPlaylistId);
					}
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	// savePlaylist sets SAVING again, or ERROR_SAVING at once when there is no current
            	// playlist or filename.
            	this.setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(KEY_FILENAME);
                Playlist currentPlayList = Audio460725_PlaylistManager.currentPlaylist;
            	this.savePlaylist(currentPlayList, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand
            }
        }
    }
}
