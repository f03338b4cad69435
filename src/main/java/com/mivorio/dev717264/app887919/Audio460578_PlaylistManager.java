/*
 * Loads, expands and saves playlists on an IntentService worker thread, reporting each outcome
 * through local broadcasts and a status name persisted in private shared preferences. ACTION_LOAD,
 * ACTION_EXPAND and ACTION_SAVE are handled one at a time in onHandleIntent. ACTION_CANCEL is
 * acted on at once in onStartCommand on the main thread, which flags the running loader or
 * expander. The loaded or expanded playlist lives in a static field shared with other classes, so
 * EXPAND and SAVE work on whatever was last loaded, expanded or set through setCurrentPlaylist.
 * Static helpers read the persisted status, so other components can check progress without binding
 * to the service.
 */
package com.mivorio.dev717264.app887919;

import static com.mivorio.dev717264.app887919.PlaylistStatus.*;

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

public class Audio460578_PlaylistManager extends IntentService
{
	/**
	 * onHandleIntent handles the LOAD, EXPAND and SAVE actions. CANCEL is acted on in
	 * onStartCommand instead, so it can interrupt work already running on the worker thread.
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev717264.app887919.Audio460578.PlaylistManager.action.LOAD";
	
	public static final String ACTION_EXPAND = "com.mivorio.dev717264.app887919.Audio460578.PlaylistManager.action.EXPAND";
	
	public static final String ACTION_SAVE = "com.mivorio.dev717264.app887919.Audio460578.PlaylistManager.action.SAVE";
	
	public static final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460578.PlaylistManager.action.CANCEL";
	
	
	/**
	 * Carries a PlaylistStatus name in the NOT_LOADED and ERROR broadcasts.
	 */
	static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
	
	/**
	 * Zero or a negative value turns off the age check in loadPlaylist; if the extra is absent,
	 * onHandleIntent uses one day.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";

	static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";

	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";

	
	/**
	 * Each of these four IDs must name a string-array resource, because onHandleIntent passes them
	 * straight to getStringArray during expansion.
	 */
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
	
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
	
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * All broadcasts go through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers in
	 * this process see them.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev717264.app887919.Audio460578.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev717264.app887919.Audio460578.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev717264.app887919.Audio460578.PlaylistManager.broadcast.PLAYLIST_SAVED";

	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev717264.app887919.Audio460578.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	static final String BROADCAST_ERROR = "com.mivorio.dev717264.app887919.Audio460578.PlaylistManager.broadcast.ERROR";

	private LocalBroadcastManager broadcaster;

    /**
     * Static, so the playlist outlives any one service instance and can be read through
     * getCurrentPlaylist. It is written on the worker thread and by any thread that calls
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = UNKNOWN;

    /**
     * The loader is used for both loading and saving, and onStartCommand and onDestroy cancel it
     * from the main thread while the worker may be using it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set by ACTION_CANCEL and never cleared in this class, so later LOAD and EXPAND intents
     * handled by the same instance end as cancelled.
     */
    private volatile boolean cancelled;

    public Audio460578_PlaylistManager() {
		super("Audio460578_PlaylistManager");
	}
	
	/** Creates an Intent to load a playlist in a background service */
    static Intent createLoadIntent(Context context, String filename)
    {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio460578_PlaylistManager.class);
    	
    	intent.putExtra(EXTRA_FILENAME, filename);
    	
    	// Zero turns off the age check, so the file is accepted however old it is; without this
    	// extra, onHandleIntent would apply its one-day default.
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
    	
    	return intent;
    }
    /**
     * Returns null on cancel, open failure, staleness, a missing file or a read error, and sets a
     * matching status in every case except cancel. For example, with maxAgeMillis 500 and a
     * timestamp 1000 ms before now, the age is 1000, which is greater than 500, so the method sets
     * STALE. A timestamp later than now gives a negative age and is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
		Playlist result = null;
		// Stored in the field before load runs, so a cancel arriving mid-load can reach it.
		playlistLoader = new PlaylistLoader();
		if (playlistLoader == null) { return result; }
    	try
    	{
    		// Captured before the load starts, so the age is measured from when loading began.
    		long now = System.currentTimeMillis();
    		playlistLoader.load(this, filename);
    		// A cancelled open returns null without changing the status, and the caller reports
    		// CANCELLED_LOADING. A failed open sets ERROR_LOADING.
    		if (playlistLoader.isCancelled()) { return result; }
    		if (playlistLoader.hasFailed()) { setStatus(ERROR_LOADING); return result; }
    		long age = now - playlistLoader.timestamp;
    		if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
    		{
    			setStatus(STALE);
    			return result;
    		}
    		result = playlistLoader.readPlaylist(this);
    		setStatus(FRESH);
    		// AudioService is told about the playlist before onHandleIntent broadcasts
    		// PLAYLIST_LOADED.
    		AudioService.onPlaylistLoaded(result);
    	}
    	catch (FileNotFoundException e)
    	{
    		// This catch sits before the IOException one because FileNotFoundException is its
    		// subclass; it reports a missing file as NOT_FOUND rather than ERROR_LOADING.
    		setStatus(NOT_FOUND);
    	}
    	catch (IOException e)
    	{
    		e.printStackTrace();
    		setStatus(ERROR_LOADING);
    	}
		return result;
	}
    static PlaylistStatus readStatus(ContextWrapper wrapper)
	{
		PlaylistStatus result = UNKNOWN;
		SharedPreferences sharedPreferences = wrapper.getSharedPreferences("com.mivorio.dev717264.app887919.Audio460578.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
		{
			// valueOf throws IllegalArgumentException if the stored string is not a constant name.
			result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", UNKNOWN.name()));
		}
		return result;
	}
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	/**
	 * These helpers read the persisted value, so they report the last status any instance wrote,
	 * not whether a service is running now.
	 */
	static boolean isExpanding(ContextWrapper wrapper)
	{
		return readStatus(wrapper) == EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);
		return status == LOADING || status == EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);
		return status == SAVING || status == EXPANDING;
	}
	public static String getPreferencesName()
	{
		return "com.mivorio.dev717264.app887919.Audio460578.PlaylistManager.";
	}
	/** Sets the current playlist without starting the service. */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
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
		// A loader in use for a save is not touched. Otherwise a running or pending load is marked
		// cancelled, and a running or pending expansion is cancelled.
		if (status != SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) { playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED; }
	    if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) { playlistExpander.cancel(); }
		super.onDestroy();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// The cancel intent still goes on to super.onStartCommand and is queued, but
			// onHandleIntent has no branch for it.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistLoader != null) { playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED; }
			    if (playlistExpander != null) { playlistExpander.cancel(); }
			    stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	/**
	 * This method is called on a background thread (but one spawned by the
	 * IntentService superclass)
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null) { return; }
		String filename;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			// LOADING is persisted first, so isLoadingOrExpanding returns true for the whole load.
			setStatus(LOADING);
			String filenameIn = intent.getStringExtra(EXTRA_FILENAME);
			// defaults to one day
			long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			filename = filenameIn;
			if (filename == null || "".equals(filenameIn))
			{
				setStatus(ERROR_LOADING);
		    	broadcastError(filenameIn, null);
				return;
			}
	    	Playlist playlist = loadPlaylist(filenameIn, maxAgeMilliSecs);
	    	// A cancelled expander left over from an earlier EXPAND on this instance also makes
	    	// this load end as CANCELLED_LOADING.
	    	if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
	    	{
			    setStatus(CANCELLED_LOADING);
			    broadcastError(filenameIn, null);
		    	return;
	    	}
	    	if (playlist != null)
	    	{
				if (playlist != null)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    	// The static field is updated before sendBroadcast, so receivers calling
			    	// getCurrentPlaylist see the new playlist.
			    	Audio460578_PlaylistManager.currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filenameIn);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
	    	}
	    	else
	    	{
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status here can be STALE, NOT_FOUND or ERROR_LOADING.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filenameIn);
	    		broadcaster.sendBroadcast(broadcastIntent);
	    	}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			// Expansion works on currentPlaylist, so a prior LOAD or setCurrentPlaylist must have
			// filled it.
			setStatus(EXPANDING);
			Playlist playlistIn = currentPlaylist;
			if (playlistIn == null)
			{
				setStatus(ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlistIn.id;
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filenameOut = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test, and savePlaylist then rejects it with
			// ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filenameOut) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist playlistExpanded = null;
		    if (cancelled) { setStatus(CANCELLED_EXPANDING); broadcastError(null, playlistIn.id); return; }
		    else if (playlistIn != null)
		    {
		        Resources resources = getResources();
		        if (resources != null)
		        {
		        	// Stored in the field before expand runs, so onStartCommand or onDestroy can
		        	// cancel it mid-expansion. The source fields are copied from the input
		        	// playlist.
		        	playlistExpander = new PlaylistExpander(playlistIn.id, playlistIn.name);
		        	if (playlistExpander != null)
		        	{
			        	String[] files = resources.getStringArray(filesResId);
			        	String[] titles = resources.getStringArray(titlesResId);
			        	String[] descriptions = resources.getStringArray(descriptionsResId);
			        	String[] trackTypes = resources.getStringArray(trackTypesResId);
			        	playlistExpander.audioSource = playlistIn.audioSource;
			        	playlistExpander.chartTitlesUrl = playlistIn.chartTitlesUrl;
			        	playlistExpander.tagsUrl = playlistIn.tagsUrl;
			        	playlistExpander.chartUrlsUrl = playlistIn.chartUrlsUrl;
		        		playlistExpanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
		        	}
		        }
		    }
	    	// Cancellation is checked only after expand returns, so a cancelled expansion reports
	    	// CANCELLED_EXPANDING even if it produced a result.
	    	if (playlistExpander != null && playlistExpander.isCancelled())
	    	{
			    setStatus(CANCELLED_EXPANDING);
			    broadcastError(null, playlistId);
		    	return;
	    	}
	    	if (playlistExpanded != null)
	    	{
				setStatus(EXPANDED);
				// AudioService receives the input playlist, while currentPlaylist becomes the
				// expanded one just below.
				AudioService.onPlaylistExpanded(playlistIn);
				if (playlistExpanded != null)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    	Audio460578_PlaylistManager.currentPlaylist = playlistExpanded;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
				// The save runs after the expanded broadcast, so the status moves from EXPANDED to
				// SAVING and then to SAVED or ERROR_SAVING. Receivers get PLAYLIST_EXPANDED before
				// PLAYLIST_SAVED.
				if (saveAfterExpanding) { savePlaylist(playlistExpanded, filenameOut); }
	    	}
	    	else
	    	{
	    		setStatus(ERROR_EXPANDING);
	    		broadcastError(null, playlistId);
	    	}
		}
		else if (Audio460578_PlaylistManager.ACTION_SAVE.equals(action))
		{
			setStatus(SAVING);
			// Saves currentPlaylist; if it is null, savePlaylist sets ERROR_SAVING.
			Playlist playlistIn = currentPlaylist;
			String filenameIn = intent.getStringExtra(Audio460578_PlaylistManager.EXTRA_FILENAME);
			savePlaylist(playlistIn, filenameIn);
		}
	}
	private void savePlaylist(Playlist playlistIn, String filenameIn)
	{
		if (playlistIn == null || filenameIn == null || "".equals(filenameIn))
		{
			setStatus(ERROR_SAVING);
	    	broadcastError(filenameIn, null);
			return;
		}
		setStatus(SAVING);
		// The loader wraps the playlist for writing. Storing it in the field while the status is
		// SAVING keeps onDestroy from cancelling it.
		playlistLoader = new PlaylistLoader(playlistIn);
		if (playlistLoader == null) { return; }
		try
		{
			playlistLoader.save(this, filenameIn);
			setStatus(SAVED);
			broadcastPlaylistSaved(filenameIn);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(ERROR_SAVING);
	    	broadcastError(filenameIn, null);
		}
	}
	/** Sets the status and saves it to a preference in order for other parts of the app to be able to determine the status. */
	private void setStatus(PlaylistStatus status)
	{
		// The field is set first because broadcastError and the NOT_LOADED broadcast read the
		// field, not the preference.
		this.status = status;
		putStatusPreference("STATUS", status);
	}
	private void putStatusPreference(String statusPref, PlaylistStatus statusEnum)
	{
		SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev717264.app887919.Audio460578.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString(statusPref, statusEnum.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows it.
				editor.commit();
			}
		}
	}
	private void broadcastPlaylistSaved(String filenameIn)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio460578_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Audio460578_PlaylistManager.EXTRA_FILENAME, filenameIn);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	/**
	 * The status extra comes from the field, so it carries whatever setStatus last wrote. The
	 * filename and playlist ID are added only when they are not null.
	 */
	private void broadcastError(String filenameIn, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio460578_PlaylistManager.BROADCAST_ERROR);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Audio460578_PlaylistManager.EXTRA_STATUS, status.name());
		if (filenameIn != null) { broadcastIntent.putExtra(Audio460578_PlaylistManager.EXTRA_FILENAME, filenameIn); }
		if (playlistId != null) { broadcastIntent.putExtra(Audio460578_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId); }
		broadcaster.sendBroadcast(broadcastIntent);
	}
}
