/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to the app through local broadcasts. Progress is kept in the status
 * field and also written to shared preferences, so the static readStatus helpers can query it
 * without binding to the service. The static currentPlaylist is set by a successful load or expand
 * and is then read by EXPAND and SAVE, so one of those or setCurrentPlaylist must come first.
 * CANCEL is handled on the main thread in onStartCommand by setting volatile flags and loader
 * state, which the worker checks after each load or expand returns.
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

public class Audio460587_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives each service instance and is shared with callers; it stays null until
	 * a load or expand succeeds or setCurrentPlaylist is called.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by CANCEL and read by the worker; nothing in this class resets it to
	 * false.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Replaced on every load and save; volatile so a cancel on the main thread reaches whichever
	 * loader the worker is using now.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private static final String PREFS_NAME = "com.mivorio.dev717264.app887919.Audio460587.PlaylistManager";
	private static final String KEY_PREFIX = "com.mivorio.dev717264.app887919.Audio460587.PlaylistManager.";

    private static final String ACTION_LOAD = "com.mivorio.dev717264.app887919.Audio460587.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev717264.app887919.Audio460587.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev717264.app887919.Audio460587.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460587.PlaylistManager.action.CANCEL";
    private static final String ACTION_LOADED = "com.mivorio.dev717264.app887919.Audio460587.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_NOT_LOADED = "com.mivorio.dev717264.app887919.Audio460587.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_EXPANDED = "com.mivorio.dev717264.app887919.Audio460587.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_SAVED = "com.mivorio.dev717264.app887919.Audio460587.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.mivorio.dev717264.app887919.Audio460587.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio460587_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept a file of any age, because maxPlaylistAgeMillis
		// <= 0 short-circuits the age test.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; otherwise the stored string must be a
	 * PlaylistStatus constant name, as written by saveStatusPref.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (prefs != null)
    	{
    		if (prefs.contains("STATUS"))
    		{
    			String statusVal = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
    			status = PlaylistStatus.valueOf(statusVal);
    		}
    	}
    	
    	return status;
    }

	static boolean isLoadingOrExpanding(ContextWrapper context)
    {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

	static boolean isExpanding(ContextWrapper context)
    {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

	static boolean isSavingOrExpanding(ContextWrapper context)
    {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

	static void setCurrentPlaylist(Playlist playlist)
    {
		currentPlaylist = playlist;
    }

	static Playlist getCurrentPlaylist()
    {		
		return currentPlaylist;
    }

	public Audio460587_PlaylistManager() {
		super("Audio460587_PlaylistManager");
	}

	public static String getKeyPrefix()
    {
		return KEY_PREFIX;
    }

 	@Override
 	public void onCreate()
 	{
 		super.onCreate();
 		this.broadcastManager = LocalBroadcastManager.getInstance(this);
 	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while the worker
	 * is still busy with an earlier request; the CANCEL intent is still handed to super and later
	 * reaches onHandleIntent, where it matches no action.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) 
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// cancel the services
		if (this.status != PlaylistStatus.SAVING)
		{
			if ((loader != null) && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning()))
		{
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
            	// LOADING is persisted first so isLoadingOrExpanding reports true while the file
            	// is read.
            	setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is missing, the limit defaults to one day: 1000 * 60 * 60 * 24 =
				// 86,400,000 ms.
				final long maxPlaylistAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (1000L * 60L * 60L * 24L));
				if ((filename == null) || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
    			Playlist pl = loadPlaylist(filename, maxPlaylistAgeMillis);
				// Checked after loadPlaylist returns, because a cancelled load returns normally;
				// the cancel overrides whatever status loadPlaylist set, and even a loaded
				// playlist is dropped.
				if (cancelled || ((loader != null) && loader.isCancelled()) || ((this.expander != null) && this.expander.isCancelled()))
				{
	            	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
					return;
				}
				if (pl != null)
				{
					broadcastLoaded(pl, filename);
					return;
				}
            	// Reached when no cancel applies and no playlist came back, for example with
            	// status NOT_FOUND, STALE or ERROR_LOADING; the status goes out with the
            	// broadcast.
            	broadcastNotLoaded(filename);
            	return;
			}
			if (ACTION_EXPAND.equals(action))
			{
            	setStatus(PlaylistStatus.EXPANDING);
    			// EXPAND works on the shared playlist, so a load or setCurrentPlaylist must have
    			// run first.
    			Playlist pl = currentPlaylist;
    			if (pl == null)
    			{
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    				return;
    			}
    			Playlist expandedPlaylist = null;
    			String plId = pl.id;
    			// All four resource ids are needed by the getStringArray calls below; 0 is not a
    			// valid resource id.
    			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    			String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// Saving needs the flag and a non-empty filename; a missing filename passes this
    			// test, but savePlaylist then rejects it and broadcasts ERROR_SAVING.
    			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    			if (this.cancelled)
    			{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, pl.id);
                	expandedPlaylist = null;
                	return;
    			}
    			else
    			{
    				Resources res = getResources();
    				if (res != null)
    				{
    					// Stored in the field so CANCEL and onDestroy can stop this expansion
    					// while it runs.
    					this.expander = new Playlist.PlaylistExpander(pl.id, pl.name);
    					if (this.expander != null)
    					{
    						String[] aFileNames = res.getStringArray(filesResId);
    						String[] aTitles = res.getStringArray(titlesResId);
    						String[] aDescriptions = res.getStringArray(descriptionsResId);
    						String[] aTrackTypes = res.getStringArray(trackTypesResId);

    						this.expander.author = pl.author;
    						this.expander.genre = pl.genre;
    						this.expander.album = pl.album;
    						this.expander.imageUrl = pl.imageUrl;
    						expandedPlaylist = this.expander.expand(aFileNames, aTitles, aDescriptions, aTrackTypes).build();
    					}
    				}
    			}
    			// Checked after expand returns, since a cancel can arrive during it.
    			if ((this.expander != null) && this.expander.isCancelled())
				{
	            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, plId);
					return;
				}
            	if (expandedPlaylist != null)
            	{
                	setStatus(PlaylistStatus.EXPANDED);
            	    AudioService.onPlaylistExpanded(pl);
    				// broadcastExpanded also replaces currentPlaylist with the expanded one before
    				// the optional save below.
    				broadcastExpanded(expandedPlaylist);
    				if (saveAfterExpanding)
    					savePlaylist(expandedPlaylist, filename);
    				return;
            	}            	
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
            	broadcastError(null, plId);
				return;				
			}
			if (ACTION_SAVE.equals(action))
			{
            	setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
    			Playlist pl = currentPlaylist;
				// A null current playlist or an empty filename ends with ERROR_SAVING.
				savePlaylist(pl, filename);
				return;
			}
		}
	}

	/**
	 * Each call puts a new loader in the field so a cancel reaches it. The time is taken before
	 * loading, so age is measured from the request. With a limit of 86,400,000 ms, a timestamp 2
	 * hours old gives 7,200,000 and the playlist is FRESH; one 2 days old gives STALE and null. A
	 * timestamp in the future gives a negative age, which is also STALE. If the loader was
	 * cancelled, the status stays LOADING and null is returned.
	 */
	private Playlist loadPlaylist(final String filename, long maxPlaylistAgeMillis)
   	{
   		Playlist pl = null;
		
		loader = new Playlist.PlaylistLoader();
   		if (loader != null)
   		{
   			try
   			{
	        	long now = System.currentTimeMillis();
   				loader.load(this, filename);
   		    	// If open is cancelled, the status stays LOADING; if it fails, ERROR_LOADING is set.
   		    	// Null is returned in both cases.
   		    	if (! loader.isCancelled() && ! loader.hasFailed())
   		    	{
            	    long ageMillis = now - loader.timestamp;
					if ((maxPlaylistAgeMillis <= 0L) || ((ageMillis >= 0) && (ageMillis <= maxPlaylistAgeMillis)))
					{
   		    	    	pl = loader.readPlaylist(this);
   		            	setStatus(PlaylistStatus.FRESH);
                    	AudioService.onPlaylistLoaded(pl);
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
   		return pl;
   	}

	/**
	 * Replaces the loader field with one wrapping the playlist; onDestroy leaves it running while
	 * the status is SAVING. Every path that does not reach the success return falls through to
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist pl, final String filename)
	{
		if ((pl != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(pl);
            if (loader != null)
            {
            	try
            	{
            		loader.save(this, filename);
	            	setStatus(PlaylistStatus.SAVED);
            		broadcastSaved(filename);
            		return;
            	}
            	catch (IOException e)
            	{
					e.printStackTrace();
				}
			}
		}
    	setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}

	/**
	 * Keeps the in-memory field and the persisted copy in step; every status change in this class
	 * goes through here.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatusPref("STATUS", status);
	}

	private void saveStatusPref(String key, PlaylistStatus val)
    {
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (prefs != null)
    	{
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null)
    		{
    			editor.putString(key, val.name());
    			// commit writes synchronously on the worker thread, so the status is stored before
    			// the next step runs.
    			editor.commit();
    		}
    	}
    }

	private void broadcastLoaded(final Playlist playlist, final String filename)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(ACTION_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending so receivers that call getCurrentPlaylist see the new playlist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastError(String filename, String plId)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status so receivers can tell a cancel, a load error, an expand error
		// and a save error apart.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (plId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, plId);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastNotLoaded(final String filename)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastExpanded(final Playlist playlist)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(ACTION_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastSaved(final String filename)
    {
    	Intent intent = new Intent();
    	intent.setAction(ACTION_SAVED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	broadcastManager.sendBroadcast(intent);
    }
}
